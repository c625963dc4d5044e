package com.belbeza.lucid.mobile.app.image.loader;

/**
 * Builds cache keys for decoded images from a path and a size.
 */
public class ImageCacheUtils {

	/**
	 * The key joins the path and the size, e.g. "key/images/leaf.jpg_320x240", so one image
	 * decoded at two sizes gets two cache entries.
	 */
	public static String generateKey(String path, ImageSize size) {
		return path + "_" + size.getWidth() + "x" + size.getHeight();
	}

}
