/*
 * Drives the real MainActivity by hand from the command line. main starts the stub service, waits
 * for its port, and runs the one JUnit test, whose loop turns each input line into a UI action,
 * lets Host.settle drain the app's loopers and prints the resulting screen. The screen text covers
 * the action bar, the panel's texts and images, the list rows, a showing dialog, a toast newer
 * than the last one printed and the first notification.
 */
package com.belrabex.savedtracks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the music-service stand-in (stubs/MusicService.java, given this start's
 * arguments), then MainActivity under Robolectric with its `server` preference pointing there, and
 * prints what the screen shows. Each line typed on standard input is a user's action:
 * search WORDS, clear, tap ROW, menu ITEM-ID, click VIEW-ID, type TEXT (into the dialog's field),
 * downloads (DownloadManager finishes what it was given).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	private MainActivity activity;
	private int toasts;

	/**
	 * The last all-digit argument wins: arguments "x 9000 7000" give port 7000; every argument is
	 * also passed to the stub.
	 */
	public static void main(String[] args) throws Exception {
		String port = "8080";
		for (String arg : args) {
			port = arg.matches("\\d+") ? arg : port;
		}
		// Read inside Robolectric's sandbox, which has its own copy of this class.
		System.setProperty("server", "http://localhost:" + port);
		List<String> command = new ArrayList<String>(List.of("java", "stubs/MusicService.java"));
		command.addAll(List.of(args));
		Process service = new ProcessBuilder(command).inheritIO().start();
		// Tries to connect up to 101 times, 100 ms apart, and rethrows the last connection error
		// once tries reaches 100.
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket("localhost", Integer.parseInt(port))) {
				break;
			} catch (Exception e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// Failures are printed instead of thrown so the stub is still destroyed.
		JUnitCore.runClasses(AppStart.class).getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		service.destroy();
		// exit ends the JVM even if non-daemon threads are still running.
		System.exit(0);
	}

	@Test
	public void run() throws Exception {
		activity = Host.start(System.getProperty("server"));
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			try {
				// The line splits at its first space only, so "search a b" gives the command
				// search and the rest "a b".
				act(line.trim().split(" ", 2));
			} catch (Exception e) {
				System.out.println("! " + e);
			}
			Host.settle();
			show();
		}
	}

	private void act(String[] words) throws Exception {
		String rest = words.length > 1 ? words[1] : "";
		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_search).getActionView();
		// The latest dialog may already be dismissed, which click and show check with isShowing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		switch (words[0]) {
		case "search":
			// Submitting runs the app's search; clear sets the text without submitting.
			search.setQuery(rest, true);
			break;
		case "clear":
			search.setQuery("", false);
			break;
		case "tap":
			shadowOf((ListView) activity.findViewById(R.id.lvMain)).performItemClick(Integer.parseInt(rest));
			break;
		case "menu":
			shadowOf(activity).clickMenuItem(id(rest));
			break;
		case "click":
			(dialog != null && dialog.isShowing() ? dialog.findViewById(id(rest)) : activity.findViewById(id(rest))).performClick();
			break;
		case "type":
			((EditText) dialog.findViewById(R.id.editT2)).setText(rest);
			break;
		case "downloads":
			Host.finishDownloads();
			break;
		default:
			// Unknown commands are echoed with "?".
			System.out.println("? " + words[0]);
		}
	}

	private static int id(String name) throws Exception {
		// Maps a name such as imageView1 to its id through R.id by reflection; an unknown name
		// throws NoSuchFieldException.
		return R.id.class.getField(name).getInt(null);
	}

	private void show() {
		StringBuilder screen = new StringBuilder("== action bar:");
		for (int i = 0; i < shadowOf(activity).getOptionsMenu().size(); i++) {
			MenuItem item = shadowOf(activity).getOptionsMenu().getItem(i);
			screen.append(" [").append(item.getTitle()).append(" ").append(image(item.getIcon())).append("]");
		}
		screen.append("\n== panel:");
		describe(activity.findViewById(R.id.rela), screen);
		ListView list = (ListView) activity.findViewById(R.id.lvMain);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items item = (items) list.getAdapter().getItem(i);
			screen.append("\n  ").append(i).append(". ").append(item.title).append(" | ").append(item.singers())
					.append(" | ").append(item.tracktime());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			screen.append("\n== dialog:");
			describe(dialog.getWindow().getDecorView(), screen);
		}
		// toasts counts those already printed, so each toast appears once.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			screen.append("\n== toast: ").append(ShadowToast.getTextOfLatestToast());
		}
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		if (!shadowOf(manager).getAllNotifications().isEmpty()) {
			android.app.Notification notification = shadowOf(manager).getAllNotifications().get(0);
			screen.append("\n== notification: ").append(shadowOf(notification).getContentTitle()).append(" | ")
					.append(shadowOf(notification).getContentText()).append(" | ").append(shadowOf(notification).getContentInfo());
		}
		System.out.println(screen);
	}

	/**
	 * Walks the tree depth first and prints only leaf text views and image views, in layout order.
	 */
	private void describe(View view, StringBuilder screen) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), screen);
			}
		} else if (view instanceof TextView) {
			screen.append(" [").append(((TextView) view).getText()).append("]");
		} else if (view instanceof ImageView) {
			screen.append(" [").append(image(((ImageView) view).getDrawable())).append("]");
		}
	}

	private String image(Drawable drawable) {
		// Resource drawables print their entry name, others such as decoded bitmaps print
		// "picture", and null prints "no image".
		int res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
		return drawable == null ? "no image" : res > 0 ? activity.getResources().getResourceEntryName(res) : "picture";
	}
}
