/*
 * Checks whether an activity would answer an intent, either from a bare action with a caller's
 * Context or from a full intent through the application singleton's package manager.
 */
package com.twotoasters.hoot2tweet.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.twotoasters.hoot2tweet.HootieApplication;

public class IntentHelper {

	static final String TAG = "IntentHelper";

	/**
	 * True when some activity answers a plain intent with this action.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		// MATCH_DEFAULT_ONLY counts only activities that accept the default category.
		return !context.getPackageManager()
				.queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * True when some activity can handle the intent.
	 */
	public static boolean resolveIntent(Intent intent) {
		return intent.resolveActivity(HootieApplication.getInstance().getPackageManager()) != null;
	}
}
