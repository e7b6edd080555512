/*
 * Keeps one shared image cache and a Volley ImageLoader built on it, so callers can read and write
 * bitmaps by URL or request images through the loader. The first getInstance call creates the
 * instance and runs init with the application, a 10 MB size, PNG at quality 100 and the MEMORY
 * cache type. init must run before getBitmap or putBitmap are used.
 */
package com.twotoasters.hoot2tweet.utils.model.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageCache;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.utils.model.RequestManager;

/**
 * @class ImageCacheManager
 * 
 * Wrapper manager class for disk and memory cache
 */
public class ImageCacheManager {
	private ImageCache mImageCache;
	private ImageLoader mImageLoader;

	/**
	 * 1024 * 1024 * 10 = 10,485,760, passed as cacheSize to whichever cache init builds.
	 */
	private static int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 10;
	private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
	private static int DISK_IMAGECACHE_QUALITY = 100;

	public enum CacheType {
		DISK, MEMORY
	}

	private static ImageCacheManager mInstance;

	public static ImageCacheManager getInstance() {
		if (mInstance == null) {
			mInstance = new ImageCacheManager();

			final HootieApplication application = HootieApplication.getInstance();
			
			mInstance.init(application, application.getPackageCodePath(), DISK_IMAGECACHE_SIZE, DISK_IMAGECACHE_COMPRESS_FORMAT, DISK_IMAGECACHE_QUALITY, CacheType.MEMORY);
		}

		return mInstance;
	}

	/**
	 * DISK builds a DiskLruImageCache that uses the name, format and quality; MEMORY and any other
	 * type end with a BitmapLruImageCache of cacheSize. Calling init again replaces both the cache
	 * and the loader.
	 */
	public void init(Context context, String uniqueName, int cacheSize, CompressFormat compressFormat, int quality, CacheType type) {
		switch (type) {
			case DISK:
				mImageCache = new DiskLruImageCache(context, uniqueName, cacheSize, compressFormat, quality);
				break;
			case MEMORY:
				mImageCache = new BitmapLruImageCache(cacheSize);
			default:
				mImageCache = new BitmapLruImageCache(cacheSize);
				break;
		}
		
		// The loader sends its network requests through RequestManager's queue and stores the
		// results in mImageCache.
		mImageLoader = new ImageLoader(RequestManager.getRequestQueue(), mImageCache);
	}

	public Bitmap getBitmap(String url) {
		try {
			return mImageCache.getBitmap(createKey(url));
		} catch (NullPointerException e) {
			// A null cache, as before init, surfaces as IllegalStateException, but a
			// NullPointerException raised inside the cache is also reported this way.
			throw new IllegalStateException("Disk Cache Not initialized");
		}
	}

	public void putBitmap(String url, Bitmap bitmap) {
		try {
			mImageCache.putBitmap(createKey(url), bitmap);
		} catch (NullPointerException e) {
			throw new IllegalStateException("Disk Cache Not initialized");
		}
	}

	public void getImage(String url, ImageListener listener) {
		mImageLoader.get(url, listener);
	}
	
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	/**
	 * Creates a unique cache key based on a url value
	 */
	private String createKey(String url) {
		// The key is the url itself, so distinct URLs never share one cache entry.
		return url;
	}
}
