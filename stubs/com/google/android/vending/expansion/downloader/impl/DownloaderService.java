// Stand-in for the APK expansion downloader library's DownloaderService (not available from any
// reachable repository). An abstract Service with the three members LucidDownloaderService
// overrides; it downloads nothing and cannot be bound.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the expansion file download service.
 */
public abstract class DownloaderService extends Service {

	/**
	 * Base64 public key of the application, used for the licence check.
	 */
	public abstract String getPublicKey();

	/**
	 * Salt for the obfuscator.
	 */
	public abstract byte[] getSALT();

	/**
	 * Class name of the receiver that alarms are sent to.
	 */
	public abstract String getAlarmReceiverClassName();

	/**
	 * Cannot be bound, unlike the library, which returns its messenger's binder.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
