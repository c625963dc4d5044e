// Stand-in for the APK expansion downloader library's DownloaderServiceMarshaller (not available
// from any reachable repository). No download service exists here, so the proxy does nothing.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Makes the client's handle on the download service.
 */
public class DownloaderServiceMarshaller {

	public static IDownloaderService CreateProxy(Messenger msg) {
		// Every call is dropped and sent to no service.
		return new IDownloaderService() {

			@Override
			public void requestContinueDownload() {
			}

			@Override
			public void setDownloadFlags(int flags) {
			}

			@Override
			public void onClientUpdated(Messenger clientMessenger) {
			}
		};
	}

}
