package com.twotoasters.hoot2tweet.utils;

import android.content.Context;
import android.widget.Toast;

import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.R;

/*
 * This is our one-stop-shop to make toasts.
 * 
 * Use to make a toast quick and fast.
 */
public class ToastHelper {
	/**
	 * This is captured once when the class loads, so the application instance must already exist
	 * before any toast is posted.
	 */
	private static Context context = HootieApplication.getInstance().getApplicationContext();
	
	/*
	 * Posts a toast of any message. 
	 */
	public static void postToast(String m) {
		Toast.makeText(context,m, Toast.LENGTH_LONG).show();
	}
	
	/*
	 * Posts a toast of any message 
	 */
	public static void postToast(int m) {
		Toast.makeText(context,m, Toast.LENGTH_LONG).show();
	}
	
	/*
	 * Toasts when a GET or POST request was successful.
	 */
	public static void toastSuccess(){
		postToast(R.string.BoomToasted);
	}

	/*
	 * Toasts when a GET or POST request has failed for any particular reason.  
	 */
	public static void toastFailTweet(){
		postToast(R.string.tweet_failed);
	}
}
