/*
 * Volley's in-memory image cache, keyed by url, with LruCache doing the eviction.
 */
package com.twotoasters.hoot2tweet.utils.model.images;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Memory image cache bounded by maxSize bytes of bitmap pixels; the least recently used go first.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageCache {

	static final String TAG = "BitmapLruImageCache";

	public BitmapLruImageCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Measures an entry in bytes, so maxSize is a byte count: a 100 by 100 ARGB_8888 bitmap
		// has 400 row bytes and weighs 40000.
		return value.getRowBytes() * value.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
