/*
 * Describes one expansion file by type, version and file size, and builds its name in the form
 * type.version.package.obb. The fields are final and set only in the constructor.
 */
package com.belbeza.lucid.mobile.app.download;

import com.belbeza.lucid.mobile.LucidPlayer;

public class XAPKFile {

	//================
	// Statics
	//================
	public static final byte TYPE_MAIN = 0b00000000;
	public static final byte TYPE_PATCH = 0b00000001;
	public static final char FILE_SEP = '.';
	public static final String FILE_EXT = "obb";
	//================

	//================
	// Members
	//================
	private final byte mType;
	private final int mVersion;
	private final long mFileSize;
	//================

	//================
	// Constructor
	//================
	public XAPKFile(byte type, int version, long fileSize) {
		this.mType = type;
		this.mVersion = version;
		this.mFileSize = fileSize;
	}
	//================

	//================
	// Methods
	//================
	public boolean isMain() {
		return (mType == TYPE_MAIN);
	}

	public boolean isPatch() {
		return (mType == TYPE_PATCH);
	}

	//================
	// Getters & Setters
	//================
	public byte getType() {
		return mType;
	}

	public int getVersion() {
		return mVersion;
	}

	public long getFileSize() {
		return mFileSize;
	}
	//================

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		// Any type other than TYPE_MAIN is written as "patch", even though isPatch is true only
		// for TYPE_PATCH. For example, a patch file of version 3 in package pkg is named
		// "patch.3.pkg.obb".
		sb.append(isMain() ? "main" : "patch").append(FILE_SEP);
		sb.append(mVersion).append(FILE_SEP);
		// The package name is read from the LucidPlayer singleton each time, so toString needs
		// that instance to be available.
		sb.append(LucidPlayer.getInstance().getPackageName()).append(FILE_SEP);
		sb.append(FILE_EXT);

		return sb.toString();
	}
}
