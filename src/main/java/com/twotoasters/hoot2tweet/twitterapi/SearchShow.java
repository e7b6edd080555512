/*
 * Maps a single status fetched by id, adding the author from the user JSON field. It holds the
 * keys for the id, trim_user, include_my_retweet and include_entities parameters.
 */
package com.twotoasters.hoot2tweet.twitterapi;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

import org.codehaus.jackson.annotate.JsonProperty;

public class SearchShow extends Statuses {

    public static final String ID = "id";
    public static final String TRIM_USER = "trim_user";
    public static final String INCLUDE_MY_RETWEET = "include_my_retweet";
    public static final String INCLUDE_ENTITIES = "include_entities";

    @JsonProperty("user")
    User user;

    /**
     * Returns the author parsed with this status, so callers don't need a second user lookup.
     */
    public User getUser() {
        return this.user;
    }

    public static class Users extends User {

    }

}
