/*
 * Reports whether the mobile, Wi-Fi or WiMAX network is connected, according to
 * ConnectivityManager.
 */
package com.twotoasters.hoot2tweet.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {
	// Online if the mobile, wifi or wimax network is connected.
	public static boolean isNetworkOnline(Context context) {
		boolean status = false;
		// Any exception, such as a null context or a missing connectivity service, is printed and
		// leaves the result false.
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = cm
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo wiMaxInfo = cm
					.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

			// Types are checked in order, and a null NetworkInfo (that type is absent on the
			// device) is skipped.
			if (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else if (wifiInfo != null
					&& wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			} else if (wiMaxInfo != null
					&& wiMaxInfo.getState() == NetworkInfo.State.CONNECTED) {
				status = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
}
