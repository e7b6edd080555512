package net.hockeyapp.android;

import android.content.Context;

/**
 * Stand-in for the app-update service's client. It does nothing.
 */
public class UpdateManager {
	public static void register(Context context, String appId) {
	}
}
