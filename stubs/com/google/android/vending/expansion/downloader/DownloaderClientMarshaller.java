// Stand-in for the APK expansion downloader library's DownloaderClientMarshaller (not available
// from any reachable repository). There is no store to download from here: no download is ever
// required and the stub never connects to a service.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

/**
 * Starts the download service when needed and makes the client stub.
 */
public class DownloaderClientMarshaller {

	public static final int NO_DOWNLOAD_REQUIRED = 0;

	public static IStub CreateStub(IDownloaderClient itf, Class<?> downloaderService) {
		// the messenger ignores every message; no service sends any
		final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()));
		return new IStub() {

			@Override
			public Messenger getMessenger() {
				return messenger;
			}

			@Override
			public void connect(Context c) {
			}

			@Override
			public void disconnect(Context c) {
			}
		};
	}

	public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		// Always 0 here, unlike the library, which checks the expansion files and may start the
		// service.
		return NO_DOWNLOAD_REQUIRED;
	}

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
			Class<?> serviceClass) throws NameNotFoundException {
		return NO_DOWNLOAD_REQUIRED;
	}

}
