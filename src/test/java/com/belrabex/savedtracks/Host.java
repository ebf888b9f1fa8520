package com.belrabex.savedtracks;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the part of the device that Robolectric leaves out, for the tests and the start alike:
 * media decoding (every source plays for DURATION ms), one folder for external storage and its
 * public folders, and DownloadManager's fetching of what it was asked to download.
 */
public class Host {

	public static final int DURATION = 180000;

	private static int downloaded;

	/** Robolectric's request shadow refuses public folders that are not Android's own from SDK 29 on;
	 * Android still accepts them for an app with legacy storage, as this one targets 22. */
	@Implements(DownloadManager.Request.class)
	public static class LegacyRequest extends ShadowDownloadManager.ShadowRequest {
		@RealObject
		private DownloadManager.Request request;

		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			setDestinationFromBase(Environment.getExternalStoragePublicDirectory(dirType), subPath);
			return request;
		}
	}

	/** Points the app at the music service and prepares the device; then starts MainActivity and
	 * waits until it shows the saved list. */
	public static MainActivity start(String server) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		Path storage = RuntimeEnvironment.getTempDirectory().createIfNotExists("storage");
		ShadowEnvironment.setExternalStorageDirectory(storage);
		ShadowEnvironment.setExternalStoragePublicDirectory(storage);
		downloaded = 0;
		Context context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("server", server).commit();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		settle();
		return activity;
	}

	/** Runs the main looper until every looper, the worker's too, has nothing left to do now. */
	public static void settle() {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			boolean idle = true;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				idle &= looper == Looper.getMainLooper() || shadowOf(looper).isIdle();
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (idle && shadowOf(Looper.getMainLooper()).isIdle()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalStateException("the app did not settle");
	}

	/** Fetches each download that was asked for into its destination and tells the app it is done. */
	public static void finishDownloads() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
		for (; downloaded < manager.getRequestCount(); downloaded++) {
			ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(downloaded));
			try (InputStream in = new URL(request.getUri().toString()).openStream()) {
				Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
					.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) downloaded));
		}
		settle();
	}
}
