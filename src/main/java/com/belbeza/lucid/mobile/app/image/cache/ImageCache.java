/*
 * Generic bitmap cache contract, implemented by LruBitmapCache.
 */
package com.belbeza.lucid.mobile.app.image.cache;

public interface ImageCache<K,V> {
	public void clear();
	public V get(K key);
    public V put(K key, V value);
	public V remove(K key);
}
