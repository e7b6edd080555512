/*
 * Holds the parameter keys for unfollowing a user by user_id or screen_name, on top of User's
 * mapping.
 */
package com.twotoasters.hoot2tweet.twitterapi;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

public class FriendshipsDestroy extends User {

    public static final String USER_ID = "user_id";
    public static final String SCREEN_NAME = "screen_name";
}
