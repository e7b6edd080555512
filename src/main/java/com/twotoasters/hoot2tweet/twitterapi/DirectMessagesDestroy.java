/*
 * Holds the parameter keys for deleting a direct message, and reuses DirectMessages' JSON mapping.
 */
package com.twotoasters.hoot2tweet.twitterapi;

public class DirectMessagesDestroy extends DirectMessages {
    public static final String INCLUDE_ENTITIES = "include_entities";
    public static final String ID = "id";
}
