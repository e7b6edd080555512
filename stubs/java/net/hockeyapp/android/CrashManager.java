package net.hockeyapp.android;

import android.content.Context;

/**
 * Stand-in for the crash-report service's client. It does nothing.
 */
public class CrashManager {
	public static void register(Context context, String appId) {
	}
}
