/*
 * Handles broadcasts by asking the expansion-file downloader library to start
 * LucidDownloaderService if a download is still needed. LucidDownloaderService names this receiver
 * as its alarm receiver, so the library's alarms arrive here.
 */
package com.belbeza.lucid.mobile.app.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.belbeza.lucid.mobile.core.utils.L;

public class LucidDownloaderReceiver extends BroadcastReceiver {

	//================
	// Statics
	//================
	private static final String LOG_TAG = LucidDownloaderReceiver.class.getSimpleName();
	//================

	@Override
	public void onReceive(Context context, Intent intent) {
		L.d(LOG_TAG, "onReceive, intent: " + intent);
		try {
			// The status this call returns is ignored, so the receiver does nothing further
			// whether or not a download starts.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, LucidDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's package info cannot be found, the error is only logged and the
			// broadcast is dropped.
			L.e(LOG_TAG, "onReceive, exception: " + e.getMessage(), e);
		}
	}

}
