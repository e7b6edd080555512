/*
 * Volley's disk image cache. getBitmap decodes the stored bytes of a url's entry, and putBitmap
 * compresses a bitmap into one; both use a key made from the url. The entry's single value slot
 * holds the image compressed in the format and quality given at construction.
 */
package com.twotoasters.hoot2tweet.utils.model.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Disk image cache in the app's cache directory under uniqueName, bounded by diskCacheSize bytes.
 * When the cache can't be opened it stays null, which ImageCacheManager reports as not
 * initialized.
 */
public class DiskLruImageCache implements ImageCache {

	static final String TAG = "DiskLruImageCache";

	/**
	 * Changing APP_VERSION makes DiskLruCache discard what it stored under the old value; a
	 * VALUE_COUNT of one matches the single stream index 0 used below.
	 */
	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;

	private DiskLruCache mDiskCache;
	private CompressFormat mCompressFormat;
	private int mCompressQuality;

	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
			CompressFormat compressFormat, int quality) {
		mCompressFormat = compressFormat;
		mCompressQuality = quality;
		try {
			mDiskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), APP_VERSION,
					VALUE_COUNT, diskCacheSize);
		} catch (IOException e) {
			Log.e(TAG, "Could not open the disk cache", e);
		}
	}

	@Override
	public Bitmap getBitmap(String url) {
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskCache.get(createKey(url));
			return snapshot == null ? null : BitmapFactory.decodeStream(snapshot.getInputStream(0));
		} catch (IOException e) {
			Log.e(TAG, "Could not read " + url, e);
			return null;
		} finally {
			// Closing the snapshot releases the entry's stream on every path, including a decode
			// that returns null.
			if (snapshot != null)
				snapshot.close();
		}
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		try {
			// null while another put of the same key is being written
			DiskLruCache.Editor editor = mDiskCache.edit(createKey(url));
			if (editor == null)
				return;
			OutputStream out = editor.newOutputStream(0);
			boolean written = bitmap.compress(mCompressFormat, mCompressQuality, out);
			out.close();
			// A failed compress aborts the edit, so no half-written entry becomes readable.
			if (written) {
				editor.commit();
			} else {
				editor.abort();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not write " + url, e);
		}
	}

	/**
	 * DiskLruCache takes only [a-z0-9_-] keys, so the key is the url's hash code.
	 */
	private String createKey(String url) {
		// For example, the url "a" has hash code 97 and key "97"; a negative hash code keeps its
		// leading minus, which the allowed set admits.
		return String.valueOf(url.hashCode());
	}
}
