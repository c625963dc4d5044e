package com.belbeza.lucid.mobile.app.expansion;

import android.content.Context;

import com.belbeza.lucid.mobile.app.download.XAPKFile;

import java.io.File;
import java.io.IOException;

/**
 * Opens the expansion files in the app's OBB folder as one LiteZipResourceFile.
 */
public class LZFileSupport {

	/**
	 * A version below zero means that file is absent. The files are named as XAPKFile names them,
	 * e.g. "main.3.&lt;package&gt;.obb". When both exist the patch is laid over the main file;
	 * when only one exists it is opened alone. Returns null when neither file exists.
	 */
	public static LiteZipResourceFile getExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {

		File obbDir = ctx.getObbDir();
		File mainFile = null;
		File patchFile = null;

		if (mainVersion >= 0) {
			mainFile = new File(obbDir, new XAPKFile(XAPKFile.TYPE_MAIN, mainVersion, 0).toString());
			// A missing file is treated as absent, the same as a negative version.
			if (!mainFile.exists()) {
				mainFile = null;
			}
		}

		if (patchVersion >= 0) {
			patchFile = new File(obbDir, new XAPKFile(XAPKFile.TYPE_PATCH, patchVersion, 0).toString());
			if (!patchFile.exists()) {
				patchFile = null;
			}
		}

		if (mainFile == null) {
			// A patch on its own is opened in place of the main file; with neither there is
			// nothing to open.
			return (patchFile != null) ? new LiteZipResourceFile(patchFile.getPath()) : null;
		}

		// An IOException from opening either file goes to the caller; a null return means only
		// that no file exists.
		LiteZipResourceFile zipFile = new LiteZipResourceFile(mainFile.getPath());
		if (patchFile != null) {
			zipFile.setPatchFile(patchFile.getPath());
		}
		return zipFile;
	}

}
