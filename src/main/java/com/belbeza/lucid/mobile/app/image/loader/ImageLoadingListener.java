/*
 * Callbacks for load progress; ImageLoader calls onLoadingComplete after cache hits and finished
 * decodes.
 */
package com.belbeza.lucid.mobile.app.image.loader;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageLoadingListener {
	public void onLoadingStarted(String path, ImageView view);
	public void onLoadingComplete(String path, ImageView view, Bitmap bitmap);
}
