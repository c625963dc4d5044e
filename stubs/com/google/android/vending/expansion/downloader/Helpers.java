// Stand-in for the APK expansion downloader library's Helpers (not available from any reachable
// repository). Plain file work on the application's OBB directory; the state messages use
// android.R.string ids, since the library's own strings are not here.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

/**
 * File name and progress helpers for expansion files.
 */
public class Helpers {

	/**
	 * Returns e.g. "main.3.com.example.app.obb" for version 3.
	 */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/**
	 * Full path of the named file in the OBB directory.
	 */
	public static String generateSaveFileName(Context c, String fileName) {
		return c.getObbDir().getPath() + File.separator + fileName;
	}

	/**
	 * True if the named file is in the OBB directory with the given size. A file of another size
	 * is deleted if deleteFileOnMismatch is set.
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(generateSaveFileName(c, fileName));
		if (file.exists()) {
			if (file.length() == fileSize) {
				return true;
			}
			if (deleteFileOnMismatch) {
				file.delete();
			}
		}
		return false;
	}

	/**
	 * Returns e.g. "42%"; "" while the total is unknown.
	 */
	public static String getDownloadProgressPercent(long overallProgress, long overallTotal) {
		if (overallTotal == 0) {
			return "";
		}
		return Long.toString(overallProgress * 100 / overallTotal) + "%";
	}

	public static int getDownloaderStringResourceIDFromState(int state) {
		switch (state) {
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				return android.R.string.httpErrorBadUrl;
			// Every other state gives android's unknownName, where the library has its own message
			// for each state.
			default:
				return android.R.string.unknownName;
		}
	}

}
