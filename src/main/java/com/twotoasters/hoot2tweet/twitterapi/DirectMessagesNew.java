/*
 * Holds the parameter keys for sending a direct message, addressed by user_id or screen_name,
 * together with its text.
 */
package com.twotoasters.hoot2tweet.twitterapi;

public class DirectMessagesNew extends DirectMessages {
    public static final String USER_ID = "user_id";
    public static final String SCREEN_NAME = "screen_name";
    public static final String TEXT = "text";
}
