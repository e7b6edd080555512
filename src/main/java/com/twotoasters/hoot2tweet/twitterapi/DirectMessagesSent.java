/*
 * Holds the parameter keys for fetching sent direct messages. It adds a page key next to the id
 * bounds and count, but has no skip_status.
 */
package com.twotoasters.hoot2tweet.twitterapi;

public class DirectMessagesSent extends DirectMessages {
    public static final String SINCE_ID = "since_id";
    public static final String MAX_ID = "max_id";
    public static final String COUNT = "count";
    public static final String PAGE = "page";
    public static final String INCLUDE_ENTITIES = "include_entities";

}
