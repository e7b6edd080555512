/*
 * Maps a user profile from JSON and packs it into an Android Bundle under the public string key
 * constants. Most getters return the parsed field unchanged, but three derive their result: the
 * profile image url loses "_normal", the banner url gains "/web", and getShortUrl strips a scheme
 * prefix from url. getUserBundle reads through these getters, so the Bundle holds the derived
 * values, not the raw ones.
 */
package com.twotoasters.hoot2tweet.twitterapi.dataobjects;

import android.os.Bundle;

import org.codehaus.jackson.annotate.JsonProperty;

public class User {

	static final String TAG = User.class.getSimpleName();

	/**
	 * Bundle keys written by getUserBundle; EntitiesHelper also uses USER_ID and USER_ID_STR when
	 * it builds its own profile Bundle.
	 */
	public static final String USER_ID = "userId";
	public static final String USER_ID_STR = "userIdStr";
	public static final String USER_NAME = "userName";
	public static final String SCREEN_NAME = "screenName";
	public static final String PROFILE_IMAGE = "profileImage";
	public static final String PROFILE_BACKGROUND_IMAGE = "profileBackgroundImage";
	public static final String PROFILE_BANNER_IMAGE = "profileBanner";
	public static final String NUMBER_OF_TWEETS = "numberOfTweets";
	public static final String NUMBER_OF_FOLLOWERS = "numberOfFollowers";
	public static final String NUMBER_OF_FOLLOWING = "numberOfFollowing";
	public static final String DESCRIPTION = "description";
	public static final String LOCATION = "location";
	public static final String URL = "url";
	public static final String SHORT_URL = "shortUrl";
	public static final String FOLLOWING = "following";

	@JsonProperty(value = "id")
	private long id;
    @JsonProperty(value = "id_str")
    private String id_str;

	@JsonProperty(value = "name")
	private String name;

	@JsonProperty(value = "screen_name")
	private String screen_name;

	@JsonProperty(value = "profile_image_url_https")
	private String profile_image_url_https;

	@JsonProperty(value = "profile_background_image_url_https")
	private String profile_background_image_url_https;

	@JsonProperty(value = "followers_count")
	private int followers_count;

	@JsonProperty(value = "statuses_count")
	private int statuses_count;

	@JsonProperty(value = "description")
	private String description;

	@JsonProperty(value = "location")
	private String location;

	@JsonProperty(value = "url")
	private String url;

	@JsonProperty(value = "profile_banner_url")
	private String profile_banner_url;

	@JsonProperty(value = "following")
	private boolean following;

	@JsonProperty(value = "friends_count")
	private int friends_count;

	/**
	 * Builds a new Bundle on each call. String values may be null when the JSON lacked the key,
	 * while the ints and the boolean default to 0 and false. NUMBER_OF_FOLLOWING is filled from
	 * friends_count.
	 */
	public Bundle getUserBundle() {
		Bundle buns = new Bundle();
		buns.putLong(USER_ID, getId());
		buns.putString(USER_ID_STR, getIdStr());
		buns.putString(USER_NAME, getName());
		buns.putString(SCREEN_NAME, getScreen_name());
		buns.putString(PROFILE_IMAGE, getProfile_image_url_https());
		buns.putString(PROFILE_BACKGROUND_IMAGE, getProfileBackground());
		buns.putString(PROFILE_BANNER_IMAGE, getProfile_banner_url());
		buns.putInt(NUMBER_OF_FOLLOWERS, getFollowers_count());
		buns.putInt(NUMBER_OF_FOLLOWING, getFriends_count());
		buns.putInt(NUMBER_OF_TWEETS, getStatuses_count());
		buns.putString(DESCRIPTION, getDescription());
		buns.putString(LOCATION, getLocation());
		buns.putString(URL, getUrl());
		buns.putString(SHORT_URL, getShortUrl());
		buns.putBoolean(FOLLOWING, getFollowing());

		return buns;
	}

	public long getId() {
		return id;
	}
	
	public String getIdStr() {
	    return id_str;
	}

	public String getName() {
		return name;
	}

	public String getScreen_name() {
		return screen_name;
	}

	public String getProfileBackground() {
		return profile_background_image_url_https;
	}

	/**
	 * Null and the empty string both give null, so callers check only one case; any other value
	 * gets "/web" appended, e.g. "/banners/1" becomes "/banners/1/web".
	 */
	public String getProfile_banner_url() {
		return profile_banner_url == null ? null : (profile_banner_url
				.equals("") ? null : profile_banner_url + "/web");
	}

	/**
	 * A null url stays null instead of throwing from replace, and every "_normal" occurrence is
	 * removed, not only the last.
	 */
	public String getProfile_image_url_https() {

		// remove the _normal from the url which downloads the bigger image from
		// Twitter.
		return profile_image_url_https == null ? null
				: profile_image_url_https.replace("_normal", "");
	}

	public int getStatuses_count() {
		return statuses_count;
	}

	public int getFollowers_count() {
		return followers_count;
	}

	public boolean getFollowing() {
		return following;
	}

	public int getFriends_count() {
		return friends_count;
	}

    public String getId_str() {
        return id_str;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public String getUrl() {
        return url;
    }

    public String getShortUrl() {
        String[] splitters = { "http://www.", "https://www.", "http://",
                "https://" };
        String full = url;
        for (String string : splitters) {
            String[] shortUrl = null;
            if (url != null) {
                // split takes a regular expression, so each "." in a prefix matches any character.
                shortUrl = url.split(string);
            }
            if (shortUrl != null && shortUrl.length > 1) {
                full = shortUrl[shortUrl.length - 1];
                break;
            }
        }

        return full;
    }

}
