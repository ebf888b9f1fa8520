package com.belrabex.savedtracks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The started service that MainActivity's notifstart starts beside its ongoing notification.
 */
public class MyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
