/*
 * Exercises MainActivity's network side against a MockWebServer that answers in queue order. Each
 * test therefore enqueues responses in exactly the order the app will request them, and
 * takeRequest returns the requests in that same order. The app starts with a one-track saved list
 * and the mock server's URL in its server preference; Host stands in for media playback, storage
 * and downloads.
 */
package com.belrabex.savedtracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/**
	 * One found track with id 7 and storageDir s7; its dotted title shows how file names are
	 * built.
	 */
	private static final String FOUND = "{\"text\":\"b\",\"tracks\":{\"items\":[{\"id\":\"7\",\"title\":\"A.B\","
			+ "\"durationMs\":200000,\"storageDir\":\"s7\",\"artists\":[{\"id\":\"x\",\"name\":\"Cy\"}]}]}}";

	private final MockWebServer server = new MockWebServer();
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "saveitems.json").toPath(),
				"[{\"id\":\"1\",\"title\":\"One\",\"durationMs\":1000,\"storageDir\":\"s1\",\"artists\":[{\"name\":\"Ann\"}]}]".getBytes());
		server.start();
		activity = Host.start(server.url("/").toString());
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	/**
	 * No content type is set; Gson parses the body as it comes.
	 */
	private MockResponse json(int code, String body) {
		return new MockResponse().setResponseCode(code).setBody(body);
	}

	private MockResponse png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A real 4x4 PNG, so BitmapFactory yields a BitmapDrawable.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
		return new MockResponse().setBody(new Buffer().write(out.toByteArray()));
	}

	private MockResponse captcha(String key) {
		// The img-url points back at the server, so the picture is the next queued response.
		return json(403, "{\"captcha\":{\"img-url\":\"" + server.url("/c.png") + "\",\"key\":\"" + key + "\"}}");
	}

	private SearchView searchView() {
		return (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_item_search).getActionView();
	}

	private void search(String query) {
		searchView().setQuery(query, true);
		Host.settle();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.lvMain);
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		Host.settle();
	}

	private String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private void answer(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editT2)).setText(text);
		dialog.findViewById(R.id.btRight).performClick();
		Host.settle();
	}

	/** Searches, taps the track found and answers its stream link; returns the link. */
	private String stream() throws Exception {
		server.enqueue(json(200, FOUND));
		search("b");
		String host = server.getHostName() + ":" + server.getPort();
		server.enqueue(json(200, "{\"host\":\"" + host + "\",\"path\":\"/s7/t.mp3\",\"ts\":\"55\",\"s\":\"ab\"}"));
		shadowOf(list()).performItemClick(0);
		Host.settle();
		return "http://" + host + "/get-mp3/ab/55/s7/t.mp3";
	}

	@Test
	public void searchShowsTheTracksFoundAndClearingShowsTheSavedList() throws Exception {
		server.enqueue(json(200, FOUND));
		search("a.b cy");
		// The space in the query is encoded as %20.
		assertEquals("/search?text=a.b%20cy", server.takeRequest().getPath());
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("A.B", ((items) list().getAdapter().getItem(0)).title);

		// Clearing without submitting restores the saved list and toasts savedaudios.
		searchView().setQuery("", false);
		Host.settle();
		assertEquals(activity.getString(R.string.savedaudios), ShadowToast.getTextOfLatestToast());
		assertEquals("One", ((items) list().getAdapter().getItem(0)).title);
	}

	@Test
	public void tappingAFoundTrackStreamsItsLink() throws Exception {
		String link = stream();
		// The first request is the search, skipped here.
		server.takeRequest();
		assertEquals("/download-info/s7", server.takeRequest().getPath());
		MediaPlayer player = SavedTracksTest.player(activity);
		assertEquals(DataSource.toDataSource(link), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertEquals("A.B", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("A.B", shadowOf(notification).getContentTitle());
		assertEquals("Cy", shadowOf(notification).getContentText());
		// 3:00 is the player's duration, Host.DURATION, not the 200000 ms durationMs, which would
		// give 3:20.
		assertEquals("3:00", shadowOf(notification).getContentInfo());
	}

	@Test
	public void savingAStreamedTrackDownloadsItAndKeepsItInTheSavedList() throws Exception {
		String link = stream();
		menu(R.id.download);
		ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
		assertEquals(link, request.getUri().toString());
		File saved = new File(request.getDestination().getPath());
		// The dot in A.B becomes an underscore in the saved file name.
		assertEquals("savedtracks/A_B - Cy.mp3", saved.getParentFile().getName() + "/" + saved.getName());
		// The download icon switches to the favourite icon once the track is being saved.
		assertEquals(R.drawable.ic_favorite_white_36dp,
				shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.download).getIcon()).getCreatedFromResId());

		// Deleting a saved track waits for the pending download.
		searchView().setQuery("", false);
		shadowOf(list()).performItemClick(1);
		menu(R.id.download);
		// Row 1 of the saved list is the new track; deleting it while its download is pending
		// toasts waitdown with the pending count, 1.
		assertEquals(activity.getString(R.string.waitdown) + " 1", ShadowToast.getTextOfLatestToast());

		// finishDownloads fetches the request's URL, so this body becomes the file's content, and
		// the toast reports 0 downloads still pending.
		server.enqueue(new MockResponse().setBody("mp3"));
		Host.finishDownloads();
		assertEquals("mp3", new String(Files.readAllBytes(saved.toPath())));
		assertEquals(activity.getString(R.string.wassaved) + " 0", ShadowToast.getTextOfLatestToast());

		// A restart keeps the two-row saved list and loads A.B into the panel.
		activity = Host.start(server.url("/").toString());
		assertEquals("A.B", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		assertEquals(2, list().getAdapter().getCount());

		// Deleting the saved track played from the second row while a one-row search is shown.
		shadowOf(list()).performItemClick(1);
		server.enqueue(json(200, FOUND));
		search("b");
		menu(R.id.download);
		assertEquals(activity.getString(R.string.nodel), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list().getAdapter().getCount());
		assertFalse(new String(Files.readAllBytes(new File(activity.getFilesDir(), "saveitems.json").toPath())).contains("One"));
	}

	@Test
	public void theDownloadActionWaitsForTheChosenTracksOwnLink() throws Exception {
		stream();
		// Track 8's download-info is tapped without settling, and nothing is queued for it yet, so
		// its request waits in the worker.
		server.enqueue(json(200, FOUND.replace("\"7\"", "\"8\"")));
		search("b");
		shadowOf(list()).performItemClick(0);
		shadowOf(activity).clickMenuItem(R.id.download);
		ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		// The download action must not fall back to track 7's link while track 8's link is still
		// pending.
		assertEquals(0, manager.getRequestCount());

		// Queuing the answer lets the waiting request finish, after which the download uses track
		// 8's link.
		server.enqueue(json(200, "{\"host\":\"h\",\"path\":\"/s8/t.mp3\",\"ts\":\"5\",\"s\":\"c\"}"));
		Host.settle();
		menu(R.id.download);
		assertEquals("http://h/get-mp3/c/5/s8/t.mp3", shadowOf(manager.getRequest(0)).getUri().toString());
	}

	@Test
	public void detailsShowLyricsAndCoverOrTheirPlaceholders() throws Exception {
		// The cover URL points back at the server, so the PNG queued next is the cover.
		server.enqueue(json(200, "{\"track\":{\"lyricsAvailable\":true,\"ogImage\":\"" + server.url("/cover.png")
				+ "\"},\"lyric\":[{\"fullLyrics\":\"la la\"}]}"));
		server.enqueue(png());
		menu(R.id.textload);
		// The saved track's id 1 is the track parameter.
		assertEquals("/track?track=1", server.takeRequest().getPath());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("la la", text(dialog, R.id.lyrtext));
		assertEquals("One - Ann", text(dialog, R.id.trackanartist));
		assertTrue(((ImageView) dialog.findViewById(R.id.textimview)).getDrawable() instanceof BitmapDrawable);

		// With no ogImage the dialog falls back to the noim drawable, and an empty lyric list
		// shows an empty text.
		server.enqueue(json(200, "{\"track\":{\"lyricsAvailable\":false},\"lyric\":[]}"));
		menu(R.id.textload);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("", text(dialog, R.id.lyrtext));
		ImageView cover = (ImageView) dialog.findViewById(R.id.textimview);
		assertEquals(R.drawable.noim, shadowOf(cover.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aCaptchaIsShownAndARightAnswerLetsTheSearchGoOn() throws Exception {
		// Expected requests: search gets captcha k1, then picture; answer 12 gets captcha k2 and
		// its picture; answer 34 passes and sets a cookie, then the parked search runs again and
		// gets FOUND.
		server.enqueue(captcha("k1"));
		server.enqueue(png());
		search("b");
		assertTrue(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_imageview)).getDrawable() instanceof BitmapDrawable);

		server.enqueue(captcha("k2"));
		server.enqueue(png());
		answer("12");
		// An empty 200 body still counts as success, so the parked search is replayed.
		server.enqueue(json(200, "").addHeader("Set-Cookie", "pass=ok; Path=/"));
		server.enqueue(json(200, FOUND));
		answer("34");
		assertEquals("/search?text=b", server.takeRequest().getPath());
		server.takeRequest();
		assertEquals("/checkcaptcha?key=k1&rep=12", server.takeRequest().getPath());
		server.takeRequest();
		assertEquals("/checkcaptcha?key=k2&rep=34", server.takeRequest().getPath());
		assertEquals("/search?text=b", server.takeRequest().getPath());
		assertEquals("A.B", ((items) list().getAdapter().getItem(0)).title);
	}

	@Test
	public void cookiesAreSentBackAlsoAfterARestartUnlessExpired() throws Exception {
		// The header sent next is exactly pass=ok, so the Max-Age=0 cookie old is never sent.
		server.enqueue(json(200, FOUND).addHeader("Set-Cookie", "pass=ok; Path=/").addHeader("Set-Cookie", "old=1; Max-Age=0"));
		search("b");
		server.takeRequest();
		server.enqueue(json(200, FOUND).addHeader("Set-Cookie", "pass=new; Path=/"));
		search("b");
		// pass=new has the same name, domain and path as pass=ok and replaces it, so the third
		// search sends only pass=new.
		assertEquals("pass=ok", server.takeRequest().getHeader("Cookie"));
		server.enqueue(json(200, FOUND));
		search("b");
		assertEquals("pass=new", server.takeRequest().getHeader("Cookie"));

		// The restart builds a new cookie jar from preferences, which must still hold pass=new.
		activity = Host.start(server.url("/").toString());
		server.enqueue(json(200, FOUND));
		search("b");
		assertEquals("pass=new", server.takeRequest().getHeader("Cookie"));
	}

	@Test
	public void anUnreachableServiceShowsNoConnection() throws Exception {
		// A refused connection is an IOException, so the app toasts nocon and keeps the saved
		// list.
		server.shutdown();
		search("b");
		assertEquals(activity.getString(R.string.nocon), ShadowToast.getTextOfLatestToast());
		assertEquals("One", ((items) list().getAdapter().getItem(0)).title);
	}
}
