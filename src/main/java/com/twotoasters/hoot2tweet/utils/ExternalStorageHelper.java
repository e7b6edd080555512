/*
 * Gives the app's external cache directory, which the platform returns as null while external
 * storage is unavailable.
 */
package com.twotoasters.hoot2tweet.utils;

import android.content.Context;

import java.io.File;

public class ExternalStorageHelper {

	static final String TAG = "ExternalStorageHelper";

	/**
	 * The app's cache directory on external storage, where the camera app can write.
	 */
	public static File getCacheDir(Context context) {
		return context.getExternalCacheDir();
	}
}
