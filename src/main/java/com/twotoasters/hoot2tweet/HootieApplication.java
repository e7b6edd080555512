/*
 * Holds process-wide state for the app. onCreate stores the running Application in a static field,
 * so getInstance returns null until the platform has created it, and then starts RequestManager
 * with it. The preferences, animator, TwitterHelper and OAuth service are each built by their
 * getter on first use and reused after that; the first three live in static fields. The signed-in
 * user's profile is written to the private preferences file by setAppUser and read back by
 * getAppUser and the two single-value getters. Display width and height are read from the
 * resources once and then cached.
 */
package com.twotoasters.hoot2tweet;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.androauth.api.TwitterApi;
import com.androauth.oauth.OAuth10Service;
import com.androauth.oauth.OAuth10Token;
import com.androauth.oauth.OAuthService;
import com.twotoasters.android.hoot.HootResult;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;
import com.twotoasters.hoot2tweet.utils.CustomAnimator;
import com.twotoasters.hoot2tweet.utils.TwitterHelper;
import com.twotoasters.hoot2tweet.utils.model.RequestManager;
import com.twotoasters.hoot2tweet.utils.model.images.ImageCacheManager;

public class HootieApplication extends Application{

    static final String TAG = "TwitterExampleApplication";
    static final String APPLICATION_PREFS = "TwitterExample.prefs";
    private static SharedPreferences prefs;
    private static CustomAnimator animator;
    private static int widthDIP;
    private static int heightDIP;
    /**
     * Disk image cache size in bytes: 1024 * 1024 * 10 = 10,485,760.
     */
    private static int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 10;
    private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;
    private static int DISK_IMAGECACHE_QUALITY = 100;
    private static HootieApplication instance;




    private static TwitterHelper twitterHelper;

    private static final String APIKEY 		= "YOUR_API_KEY";
    private static final String APISECRET 	= "YOUR_API_SECRET";



    private OAuth10Service service;

    public static HootieApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before init runs, so getInstance already returns this object for any code that
        // init reaches.
        instance = this;
        init();
    }

    private void init() {
        RequestManager.init(this);
    }


    public SharedPreferences getApplicationPreferences() {
        // Loaded once and cached.
        return prefs == null ? prefs = getSharedPreferences(APPLICATION_PREFS, Context.MODE_PRIVATE) : prefs;
    }

    public CustomAnimator getAnimator() {
        return animator == null ? animator = new CustomAnimator() : animator;
    }

    /**
     * The helper receives this Application, and activities reach it through
     * getInstance().getTwitterHelper(), so they all share one helper.
     */
    public TwitterHelper getTwitterHelper() {
        return twitterHelper == null ? twitterHelper = new TwitterHelper(this) : twitterHelper;
    }

    public OAuth10Service getOAuthService(){


        // Kept in an instance field and built on the first call from the Twitter API definition
        // and the key and secret constants.
        return service == null ? service = OAuthService.newInstance(new TwitterApi(), APIKEY, APISECRET, new OAuth10Service.OAuth10ServiceCallback() {

            public void onOAuthRequestTokenReceived() {

            }

            public void onOAuthAccessTokenReceived(OAuth10Token token) {

			}

            public void onOAuthRequestTokenFailed(HootResult hootResult) {

            }

            public void onOAuthAccessTokenFailed(HootResult hootResult) {

            }

        }) : service;


    }


    public void setAppUser(User userData) {

        // Converts the user through getUserBundle, so the keys that bundle sets must match the
        // ones read by the overload below. A null userData throws NullPointerException here.
        setAppUser(userData.getUserBundle());
    }


    public void setAppUser(Bundle buns) {

        // Bundle getters return 0 or null for absent keys, so missing numbers are stored as 0 and
        // missing strings as null.
        SharedPreferences.Editor editor = getApplicationPreferences().edit();
        editor.putLong("userId", buns.getLong("userId"));
        editor.putString("userIdStr", buns.getString("userIdStr"));
        editor.putString("userName", buns.getString("userName"));
        editor.putString("screenName", buns.getString("screenName"));
        editor.putString("profileImage", buns.getString("profileImage"));
        editor.putInt("numberOfFollowers", buns.getInt("numberOfFollowers"));
        editor.putInt("numberOfFollowing", buns.getInt("numberOfFollowing"));
        editor.putInt("numberOfTweets", buns.getInt("numberOfTweets"));
        editor.putString("profileBackgroundImage", buns.getString("profileBackgroundImage"));
        editor.putString("profileBanner", buns.getString("profileBanner"));
        editor.putString("url", buns.getString("url"));
        editor.putString("location", buns.getString("location"));
        editor.putString("shortUrl", buns.getString("shortUrl"));


        // commit writes synchronously before returning, so a getAppUser call that follows sees the
        // new values.
        editor.commit();
    }

    /**
     * Builds a fresh Bundle from the stored profile. Strings not yet stored fall back to the
     * R.string.na text, and userId and the counts fall back to 0. url, location and shortUrl are
     * stored by setAppUser but are not copied into this bundle.
     */
    public Bundle getAppUser() {

        Bundle buns = new Bundle();

        SharedPreferences prefs = getApplicationPreferences();
        String na = getResources().getString(R.string.na);
        buns.putLong("userId", prefs.getLong("userId", 0));
        buns.putString("userIdStr", prefs.getString("userIdStr", na));
        buns.putString("userName", prefs.getString("userName", na));
        buns.putString("screenName", prefs.getString("screenName", na));
        buns.putString("profileImage", prefs.getString("profileImage", na));
        buns.putString("profileBackgroundImage", prefs.getString("profileBackgroundImage", na));
        buns.putString("profileBanner", prefs.getString("profileBanner", na));
        buns.putInt("numberOfFollowers", prefs.getInt("numberOfFollowers", 0));
        buns.putInt("numberOfFollowing", prefs.getInt("numberOfFollowing", 0));
        buns.putInt("numberOfTweets", prefs.getInt("numberOfTweets", 0));

        return buns;
    }

    public long getAppUserId() {
        // Returns 0 when no user has been stored.
        return getApplicationPreferences().getLong("userId", 0);
    }

    public String getAppUserScreenName() {
        // Returns the empty default when no screen name has been stored.
        return getApplicationPreferences().getString("screenName", "");
    }

    public int getDisplayWidth() {
        // Zero marks the value as not yet read, so the first call fills it from the display
        // metrics in pixels and later calls reuse the cached value.
        if (widthDIP == 0)
            widthDIP = getResources().getDisplayMetrics().widthPixels;

        return widthDIP;
    }

    public int getDisplayHeight() {
        // Cached the same way as the width, from heightPixels.
        if (heightDIP == 0)
            heightDIP = getResources().getDisplayMetrics().heightPixels;

        return heightDIP;
    }


    private void createImageCache() {
        ImageCacheManager.getInstance().init(this, this.getPackageCodePath(), DISK_IMAGECACHE_SIZE, DISK_IMAGECACHE_COMPRESS_FORMAT,
                DISK_IMAGECACHE_QUALITY, ImageCacheManager.CacheType.MEMORY);
    }

}
