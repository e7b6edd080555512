/*
 * Static holder of one Volley request queue; init must run before getRequestQueue, which returns
 * null until then, and a second init replaces the queue.
 */
package com.twotoasters.hoot2tweet.utils.model;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the app.
 */
public class RequestManager {

	private static RequestQueue mRequestQueue;

	public static void init(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
	}

	public static RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
}
