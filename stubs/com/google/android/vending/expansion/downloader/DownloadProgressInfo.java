// Stand-in for the APK expansion downloader library's DownloadProgressInfo (not available from
// any reachable repository). The two fields InitActivity reads.
package com.google.android.vending.expansion.downloader;

/**
 * Progress of the whole download, in bytes.
 */
public class DownloadProgressInfo {

	public long mOverallTotal;
	public long mOverallProgress;

}
