/*
 * Serves input streams for named entries from a main zip archive and an optional patch archive.
 * Each archive is opened once and kept in a map keyed by its filename. Lookups try the patch
 * first, so a patch entry overrides a main entry with the same name. ImageLoader reaches this
 * class through LucidPlayer when expansion files are enabled.
 */
package com.belbeza.lucid.mobile.app.expansion;

import com.belbeza.lucid.mobile.core.utils.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LiteZipResourceFile {

	static final String LOG_TAG = LiteZipResourceFile.class.getSimpleName();
	
	private String mFilename;
	private String mPatchFilename;

	/**
	 * Holds only archives that existed and were readable when added, so a name recorded in
	 * mFilename or mPatchFilename may have no map entry.
	 */
	private Map<String, ZipFile> mZipFiles = new HashMap<String, ZipFile>();

	public LiteZipResourceFile(String main) throws IOException {
		mFilename = main;
		addZipFile(main);
	}

	/**
	 * Returns null instead of throwing when neither archive has the entry or neither archive could
	 * be opened, so callers must check the result.
	 */
	public InputStream getInputStream(String name) throws IOException {
		
		if( mPatchFilename != null ){
			ZipFile zipFile = mZipFiles.get(mPatchFilename);
			if( zipFile != null ){
				ZipEntry entry = zipFile.getEntry(name);
				if (entry != null) {
					return zipFile.getInputStream(entry);
				}
			}
		}
		
		ZipFile zipFile = mZipFiles.get(mFilename);
		if( zipFile != null ){
			ZipEntry entry = zipFile.getEntry(name);
			if (entry != null) {
				return zipFile.getInputStream(entry);
			}
		}

		L.d(LOG_TAG, "resource not found in expansion files: " + name);
		return (null);
	}

	public void setPatchFile(String patch) throws IOException {
		// The name is stored even if the file is missing, and in that case lookups simply fall
		// back to the main archive.
		mPatchFilename = patch;
		addZipFile(patch);
	}

	/**
	 * A missing or unreadable file is skipped without error. A file that exists but is not a valid
	 * zip makes the ZipFile constructor throw IOException.
	 */
	private void addZipFile(String filename) throws IOException {

		File file = new File(filename);
		if (file.exists() && file.canRead()) {
			ZipFile zf = new ZipFile(file, ZipFile.OPEN_READ);
			mZipFiles.put(filename, zf);
		}
	}
}
