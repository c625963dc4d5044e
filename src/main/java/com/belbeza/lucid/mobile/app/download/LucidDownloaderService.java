/*
 * Configures the expansion-file downloader service. The public key and salt come from the
 * LucidPlayer singleton, and LucidDownloaderReceiver is named as the class that gets its alarms.
 */
package com.belbeza.lucid.mobile.app.download;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.belbeza.lucid.mobile.LucidPlayer;

public class LucidDownloaderService extends DownloaderService {

	@Override
	public String getPublicKey() {
		return LucidPlayer.getInstance().getAppPublicKey();
	}

	@Override
	public byte[] getSALT() {
		return LucidPlayer.getInstance().getAppSalt();
	}

	@Override
	public String getAlarmReceiverClassName() {
		return LucidDownloaderReceiver.class.getName();
	}

}
