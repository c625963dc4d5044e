/*
 * Configures the LucidPlayer base for this app: the public key comes from LucidPlayerConfig, a
 * fixed salt array is handed out, and license, expansion-file and EULA requirements are all
 * reported as off, with isResourceInExpansionFile answering false for every filename.
 */
package com.belbeza.mobile.denali_species;

import com.belbeza.lucid.mobile.LucidPlayer;
import com.belbeza.lucid.mobile.LucidPlayerConfig;
import com.belbeza.lucid.mobile.app.download.XAPKFile;

public class DenaliSpecies extends LucidPlayer {

	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };

	@Override
	public final String getAppPublicKey() {
		return LucidPlayerConfig.appPublicKey();
	}

	@Override
	public final byte[] getAppSalt() {
		return SALT;
	}

	@Override
	public boolean getAppNeedsLicense() {
		return false;
	}

	@Override
	public boolean getAppNeedsExpansionFile() {
		return false;
	}

	@Override
	public boolean getAppNeedsEula() {
		return false;
	}

	@Override
	public final XAPKFile[] getXAPKFiles() {
		return new XAPKFile[1];
	}

	@Override
	public final boolean isResourceInExpansionFile(String filename) {
		return false;
	}

}
