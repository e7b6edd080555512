/*
 * Holds the parameter keys for following a user by screen_name or user_id, plus the follow flag,
 * and reuses User's JSON mapping.
 */
package com.twotoasters.hoot2tweet.twitterapi;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

public class FriendshipsCreate extends User {

    public static final String FOLLOW = "follow";
    public static final String SCREEN_NAME = "screen_name";
    public static final String USER_ID = "user_id";

}
