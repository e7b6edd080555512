package com.twotoasters.hoot2tweet.utils;

import android.os.Bundle;

import com.twotoasters.hoot2tweet.HootieApplication;

/*
 * It is our way of manipulating the counters stored with the app user.  Just a dumpy class.
 * It automatically manipulates with user, so no need to getAppUser, setAppUser. :D 
 */
public class PreferencesHelper {

	public static void addTweet() {
		changeUserPreferenceInt("numberOfTweets", 1);
	}

	public static void removeTweet() {
		changeUserPreferenceInt("numberOfTweets", -1);
	}

	public static void addFollowing() {
		changeUserPreferenceInt("numberOfFollowing", 1);
	}

	public static void removeFollowing() {
		changeUserPreferenceInt("numberOfFollowing", -1);
	}

	/**
	 * This is a read-modify-write on the app user bundle. A missing key reads as 0, so a first
	 * removeTweet stores -1. There is no lower bound.
	 */
	private static void changeUserPreferenceInt(String key, int difference) {
		Bundle userBundle = HootieApplication.getInstance().getAppUser();
		int number = userBundle.getInt(key);
		number = number + difference;
		userBundle.putInt(key, number);
		HootieApplication.getInstance().setAppUser(userBundle);
	}
}
