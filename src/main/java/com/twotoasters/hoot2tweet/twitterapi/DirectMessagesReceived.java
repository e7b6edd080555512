/*
 * Holds the parameter keys for fetching received direct messages: since_id and max_id bound the id
 * range, count sets the page size, and there are two flags for the response content.
 */
package com.twotoasters.hoot2tweet.twitterapi;

public class DirectMessagesReceived extends DirectMessages {
    public static final String SINCE_ID = "since_id";
    public static final String MAX_ID = "max_id";
    public static final String COUNT = "count";
    public static final String INCLUDE_ENTITIES = "include_entities";
    public static final String SKIP_STATUS = "skip_status";
}
