/*
 * Caches bitmaps by string id through soft references, so the garbage collector may reclaim a
 * bitmap, after which get returns null.
 */
package com.twotoasters.hoot2tweet.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryCache {
	private ConcurrentHashMap<String, SoftReference<Bitmap>> cache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

	public boolean contains(String id) {
		boolean contains = false;
		try {
			if (get(id) != null)
				contains = true;
		} catch (NullPointerException ex) {

		}

		return contains;
	}

	/**
	 * ConcurrentHashMap rejects a null key, so a null id throws inside and null is returned;
	 * contains and put likewise swallow that exception.
	 */
	public Bitmap get(String id) {
		try {

			Bitmap bitmap = null;
			if (!cache.containsKey(id))
				return null;
			SoftReference<Bitmap> ref = cache.get(id);
			bitmap = ref.get();
			return bitmap;
		} catch (NullPointerException ex) {
			return null;
		}
	}

	public void put(String id, Bitmap bitmap) {
		try {

			cache.put(id, new SoftReference<Bitmap>(bitmap));

		} catch (NullPointerException ex) {

		}
	}

	public void clear() {
		cache.clear();
	}

	/**
	 * An entry whose bitmap was reclaimed counts as absent and is replaced.
	 */
	public void putIfAbsent(String id, Bitmap bitmap) {
		try {

			if (!contains(id)) {
				put(id, bitmap);
			}

		} catch (Exception ex) {

		}
	}
}
