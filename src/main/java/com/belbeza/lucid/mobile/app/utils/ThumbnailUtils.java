package com.belbeza.lucid.mobile.app.utils;

import com.belbeza.lucid.mobile.core.utils.FilenameUtils;

public class ThumbnailUtils {

	public static final String THUMB_SUFFIX = "_TN.jpg";
	
	/**
	 * "leaf.png" becomes "leaf_TN.jpg"; the original extension is dropped.
	 */
	public static String getThumbFilename(String imageFilename) {
		return FilenameUtils.removeExtension(imageFilename) + THUMB_SUFFIX;  
	}
	
	/**
	 * Without the suffix only the extension is stripped, so "leaf_TN.jpg" maps to "leaf" and the
	 * image extension is not restored.
	 */
	public static String getImageFilename(String thumbFilename) {
		String imageFilename;
		if (thumbFilename.contains(THUMB_SUFFIX)) {
			imageFilename = FilenameUtils.removeExtension(thumbFilename);
			// the suffix is located in the original name, as removing the extension cuts it short
			imageFilename = imageFilename.substring(0, thumbFilename.indexOf(THUMB_SUFFIX));
		} else {
			imageFilename = FilenameUtils.removeExtension(thumbFilename);	
		}
		return imageFilename;
	}

}
