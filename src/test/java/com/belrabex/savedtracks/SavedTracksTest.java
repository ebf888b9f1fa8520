/*
 * Exercises MainActivity's saved list and player with the server at port 1, where nothing answers.
 * Each test starts from a saveitems.json of three tracks, two of which have files in the
 * savedtracks folder of Host's storage directory, then drives views, menu items and the main
 * looper's clock. Host.settle after each action lets the worker and main looper drain before the
 * assertions run.
 */
package com.belrabex.savedtracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SavedTracksTest {

	/**
	 * Durations 61000, 125000 and 9000 ms show as 1:01, 2:05 and 0:09; the artists of One show as
	 * "Ann, Bob". Three has no file.
	 */
	private static final String SAVED = "[{\"id\":\"1\",\"title\":\"One\",\"durationMs\":61000,\"storageDir\":\"d1\","
			+ "\"artists\":[{\"id\":\"a\",\"name\":\"Ann\"},{\"id\":\"b\",\"name\":\"Bob\"}]},"
			+ "{\"id\":\"2\",\"title\":\"Two\",\"durationMs\":125000,\"storageDir\":\"d2\",\"artists\":[{\"id\":\"c\",\"name\":\"Cy\"}]},"
			+ "{\"id\":\"3\",\"title\":\"Three\",\"durationMs\":9000,\"storageDir\":\"d3\",\"artists\":[{\"id\":\"c\",\"name\":\"Cy\"}]}]";

	private MainActivity activity;
	private File folder;

	@Before
	public void setUp() throws Exception {
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "saveitems.json").toPath(), SAVED.getBytes());
		Path storage = RuntimeEnvironment.getTempDirectory().createIfNotExists("storage");
		folder = Files.createDirectories(storage.resolve("savedtracks")).toFile();
		// Files are named "title - artists.mp3"; 3670016 bytes is 3.5 MiB and shows as 4MB,
		// 1572864 bytes is 1.5 MiB and shows as 2MB.
		Files.write(new File(folder, "One - Ann, Bob.mp3").toPath(), new byte[3670016]);
		Files.write(new File(folder, "Two - Cy.mp3").toPath(), new byte[1572864]);
		activity = Host.start("http://localhost:1");
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsTheSavedListAndLoadsItsFirstTrack() {
		ListView list = (ListView) activity.findViewById(R.id.lvMain);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("One", ((TextView) row.findViewById(R.id.t1)).getText().toString());
		assertEquals("Ann, Bob", ((TextView) row.findViewById(R.id.t2)).getText().toString());
		assertEquals("1:01", ((TextView) row.findViewById(R.id.t3)).getText().toString());
		assertEquals("One", text(R.id.textView1));
		assertEquals("Ann, Bob", text(R.id.textView2));
		assertEquals("1:01", text(R.id.textView3));
		assertEquals("4MB", text(R.id.trt4));
		// Starting loads the first row into the panel without playing it and starts MyService.
		assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}

	private MediaPlayer player() throws Exception {
		return player(activity);
	}

	static MediaPlayer player(MainActivity activity) throws Exception {
		// mediaPlayer is private to the activity, so it is read by reflection.
		java.lang.reflect.Field field = MainActivity.class.getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(activity);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		Host.settle();
	}

	private void tap(int position) {
		shadowOf((ListView) activity.findViewById(R.id.lvMain)).performItemClick(position);
		Host.settle();
	}

	private void finishTrack() {
		// Advancing the clock by the whole duration makes the shadow player finish the track and
		// fire completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.DURATION));
		Host.settle();
	}

	@Test
	public void tappingASavedRowPlaysItsFileAndShowsItsSize() throws Exception {
		tap(1);
		assertEquals(DataSource.toDataSource(new File(folder, "Two - Cy.mp3").getPath()), shadowOf(player()).getDataSource());
		assertTrue(player().isPlaying());
		assertEquals("Two", text(R.id.textView1));
		assertEquals("2MB", text(R.id.trt4));
	}

	@Test
	public void playerControls() throws Exception {
		assertFalse(player().isPlaying());
		click(R.id.imageView1);
		assertTrue(player().isPlaying());
		click(R.id.imageView1);
		assertFalse(player().isPlaying());

		// imageView2 steps back, wrapping from One to the last row Three; imageView3 steps
		// forward, wrapping from Three to One.
		click(R.id.imageView2);
		assertEquals("Three", text(R.id.textView1));
		click(R.id.imageView3);
		assertEquals("One", text(R.id.textView1));

		SeekBar bar = (SeekBar) activity.findViewById(R.id.songProgressBar1);
		// Progress 50 must seek to half of Host.DURATION, 90000 ms.
		bar.setProgress(50);
		activity.onStopTrackingTouch(bar);
		Host.settle();
		assertEquals(Host.DURATION / 2, player().getCurrentPosition());
	}

	@Test
	public void theEndOfATrackRepeatsShufflesOrGoesOn() throws Exception {
		// With neither repeat nor shuffle on, the end of One plays the next row.
		click(R.id.imageView1);
		finishTrack();
		assertEquals("Two", text(R.id.textView1));

		click(R.id.imageView4);
		finishTrack();
		assertEquals("Two", text(R.id.textView1));
		assertTrue(player().isPlaying());

		// Shuffle turns repeat off: the end of the track picks another one.
		click(R.id.imageView5);
		finishTrack();
		assertNotEquals("Two", text(R.id.textView1));

		// Repeat turns shuffle off again.
		String current = text(R.id.textView1);
		click(R.id.imageView4);
		finishTrack();
		assertEquals(current, text(R.id.textView1));
	}

	@Test
	public void deletingASavedTrackRemovesItsFileRowAndSavedEntry() throws Exception {
		// Row 1 is Two, so the download action on a saved, playing track deletes it and moves the
		// panel to One.
		tap(1);
		shadowOf(activity).clickMenuItem(R.id.download);
		Host.settle();
		assertFalse(new File(folder, "Two - Cy.mp3").exists());
		assertEquals(activity.getString(R.string.yesdel), ShadowToast.getTextOfLatestToast());
		assertEquals(2, ((ListView) activity.findViewById(R.id.lvMain)).getAdapter().getCount());
		String saved = new String(Files.readAllBytes(new File(activity.getFilesDir(), "saveitems.json").toPath()));
		assertFalse(saved.contains("\"Two\""));
		assertTrue(saved.contains("\"Three\""));
		assertEquals("One", text(R.id.textView1));
	}

	@Test
	public void theDownloadActionWithNothingToSaveOpensTheStorePage() {
		// Without a tapped track there is nothing to save, so the action opens a view intent
		// ending in the app's package id.
		shadowOf(activity).clickMenuItem(R.id.download);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getData().toString().endsWith("id=com.belrabex.savedtracks"));
	}
}
