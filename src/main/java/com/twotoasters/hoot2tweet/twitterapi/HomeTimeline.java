/*
 * Uses the Timeline mapping and adds the exclude_replies key for home timeline requests.
 */
package com.twotoasters.hoot2tweet.twitterapi;

public class HomeTimeline extends Timeline {

    public static final String EXCLUDE_REPLIES = "exclude_replies";

}
