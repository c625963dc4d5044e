/*
 * Adapts the support LruCache to ImageCache, measuring entries in bytes so the capacity is a
 * memory budget rather than an item count.
 */
package com.belbeza.lucid.mobile.app.image.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.belbeza.lucid.mobile.core.utils.L;

public class LruBitmapCache implements ImageCache<String, Bitmap> {
	
	private static final String LOG_TAG = LruBitmapCache.class.getSimpleName();
	
	private LruCache<String, Bitmap> mImageCache;

	/**
	 * Capacity is in bytes because sizeOf reports each bitmap's byte size. ImageLoader passes
	 * either the configured size or one eighth of the maximum heap.
	 */
	public LruBitmapCache(int capacity) {
		L.d("LruBitmapCache", "capacity: " + capacity);
		mImageCache = new LruCache<String, Bitmap>(capacity) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// For example, a 100x50 ARGB_8888 bitmap has 400 row bytes, so it is charged 20000
				// bytes.
				int size = bitmap.getRowBytes() * bitmap.getHeight();
				L.d(LOG_TAG, "sizeOf, key: " + key + ", size: " + size);
				return size;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				L.d(LOG_TAG, "entryRemoved, key: " + key + ", evicted: " + evicted);
			}
		};
	}

	@Override
	public void clear() {
		// Every entry is removed, and each removal passes through entryRemoved.
		mImageCache.evictAll();
	}

	@Override
	public Bitmap get(String key) {
		return(mImageCache.get(key));
	}

	@Override
	public Bitmap put(String key, Bitmap value) {
		return(mImageCache.put(key, value));
	}

	@Override
	public Bitmap remove(String key) {
		return(mImageCache.remove(key));
	}
}
