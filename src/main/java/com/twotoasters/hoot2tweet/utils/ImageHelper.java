/*
 * Sizes, decodes, crops and scales bitmaps, and creates files for photos. The device's memory
 * class picks the largest image size, cached in a static field after the first call, and a coarse
 * feed size label. Decoding reads only the bounds first, derives a sample size from sampleScale,
 * then decodes the reduced bitmap. sampleScale also drives scaleBitmapInPixels, while cropBitmap
 * trims around the centre to an aspect ratio.
 */
package com.twotoasters.hoot2tweet.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageHelper {

	static final String TAG = ImageHelper.class.getSimpleName();

	private static final String JPEG_FILE_PREFIX = "Hootie";
	private static final String JPEG_FILE_SUFFIX = ".jpg";

	// The max size of a picture is determined by the memory class of your
	// device.
	private static int maxSize;

	private static int getVMHeapSize() {

		ActivityManager activityManager = (ActivityManager) HootieApplication
				.getInstance().getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);

		return activityManager.getMemoryClass();
	}

	public static int getMaxImageSizeForMemClass() {
		// The memory class is in MB: up to 32 gives 480, up to 48 gives 640, up to 64 gives 800,
		// and anything larger gives 1024.
		if (maxSize == 0) {

			int memClass = getVMHeapSize();

			if (memClass <= 32) {
				maxSize = 480;

			} else if (memClass <= 48) {
				maxSize = 640;

			} else if (memClass <= 64) {
				maxSize = 800;

			} else {
				maxSize = 1024;
			}

			Log.i(TAG,
					"The VM Heap size of this device is "
							+ Integer.toString(memClass)
							+ "MB. The max picture size will be "
							+ Integer.toString(maxSize) + "px");
		}

		return maxSize;

	}

	public static String getMaxFeedImageSize() {

		// Queries the memory class on every call rather than reading maxSize; above 32 it returns
		// ":medium", otherwise ":small".
		return getVMHeapSize() > 32 ? ":medium" : ":small";
	}

	public static File createImageFile(Context context) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
		File albumF = ExternalStorageHelper.getCacheDir(context);
		// createTempFile puts a unique number between the name and ".jpg", so two calls within the
		// same second still get distinct files.
		File imageF = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX,
				albumF);
		return imageF;
	}

	public static Bitmap decodeBitmapFromFile(String imagePath, Context context, int maxSize) {
		Bitmap bitmap;

		if (imagePath == null) {

			Log.e(TAG, "Photo not found.");
			Toast.makeText(context, R.string.image_helper_file_not_found, Toast.LENGTH_LONG).show();

			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);

		// sampleScale gives maxSize over the larger side, which is inverted here into a divisor.
		// Example: 3000x2000 with 800 gives 0.267, then 3.75, rounded up to 4. An image already
		// smaller than maxSize gives a divisor below 1, which ends as 1.
		float scale = sampleScale(options.outWidth, options.outHeight, maxSize);
		scale = 1 / scale;

		// Round the sample size up so the result never exceeds maxSize
		if ((scale - ((int) scale) > 0)) {
			scale += 1;
		}
		options.inSampleSize = (int) scale;
		options.inJustDecodeBounds = false;

		bitmap = BitmapFactory.decodeFile(imagePath, options);
		return bitmap;
	}

	public static String getPath(Uri uri, Context context) {
		String path = null;
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection,
				null, null, null);
		int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		if (cursor.moveToFirst()) {
			path = cursor.getString(column_index);
		}
		cursor.close();
		return path;
	}

	/**
	 * Returns maxDimension over the larger side, which exceeds 1 for small images. A maxDimension
	 * of 0 makes both ratios 0, so 1 is returned.
	 */
	public static float sampleScale(int width, int height, int maxDimension) {

		float sampleRatio = 1;
		float heightRatio = ((float) maxDimension) / height;
		float widthRatio = ((float) maxDimension) / width;
		if ((heightRatio == 0) || (widthRatio == 0)) {
			return sampleRatio;
		} else if (heightRatio < widthRatio) {
			sampleRatio = heightRatio;
		} else {
			sampleRatio = widthRatio;
		}
		return sampleRatio;
	}

	public static byte[] getImageBytes(Bitmap bitmap) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();

	}

	/**
	 * Crops a rectangular bitmap into the given ratio, and outputs it too.
	 * 
	 * @param rawBitmap
	 *            The original bitmap to crop.
	 * @param cropRatio
	 *            The ratio to crop to.
	 * @return The bitmap cropped to the given ratio.
	 */
	public static Bitmap cropBitmap(Bitmap rawBitmap, float cropRatio) {

		int height = rawBitmap.getHeight();
		int width = rawBitmap.getWidth();

		float bitmapRatio = (float) width / height;

		Bitmap bitmap;
		// If the real ration is less than the crop ratio, it means that width
		// needs to be the base, because at some point it will have to crop
		// height.
		// n=width, n/cropRatio = correspondingHeight.

		// Vertical Stretch
		if (bitmapRatio < cropRatio) {
			// Example: 300x600 with ratio 1 has 0.5 < 1, so the height becomes 300 and the crop
			// starts at y=150.
			float correspondingHeight = width / cropRatio;
			bitmap = Bitmap.createBitmap(rawBitmap, 0,
					(int) (height - correspondingHeight) / 2, width,
					(int) correspondingHeight);

		} else {
			// Horizontal Stretch
			float correspondingWidth = height * cropRatio;
			// Example: 400x300 with ratio 1 gives width 300, starting at x=50.
			bitmap = Bitmap.createBitmap(rawBitmap,
					(int) (width - correspondingWidth) / 2, 0,
					(int) correspondingWidth, height);
		}

		return bitmap;

	}

	public static Bitmap scaleBitmap(int maxDimension, Bitmap bitmap,
			Context context) {

		// maxDimension is in dp; at density 2, 100 becomes 200 pixels.
		float maxDIP = maxDimension * context.getResources().getDisplayMetrics().density;

		return scaleBitmapInPixels(maxDIP, bitmap);
	}

	public static Bitmap scaleBitmapInPixels(float maxDimension, Bitmap bitmap) {
		float height = bitmap.getHeight();
		float width = bitmap.getWidth();

		float sampleRatio = sampleScale((int) width, (int) height,
				(int) maxDimension);

		// Because the ratio can exceed 1, small bitmaps are enlarged: 100x50 with 200 gives ratio
		// 2 and a 200x100 result.
		bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * sampleRatio),
				(int) (height * sampleRatio), true);
		return bitmap;
	}

	public static int getDIP(int pixels) {
		// Uses the system density, so no Context is needed; 10 at density 1.5 returns 15,
		// truncated.
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

		return (int) (pixels * metrics.density);
	}

}
