// Stand-in for the APK expansion downloader library's IDownloaderService (not available from any
// reachable repository). The members InitActivity calls.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Controls the download service.
 */
public interface IDownloaderService {

	/** Allows downloading over a cellular connection. */
	int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

	void requestContinueDownload();

	void setDownloadFlags(int flags);

	void onClientUpdated(Messenger clientMessenger);

}
