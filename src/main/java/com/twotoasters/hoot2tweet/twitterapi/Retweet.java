/*
 * Adds the author, read from the user JSON field, to the Statuses mapping, and holds the id and
 * trim_user parameter keys for retweet requests.
 */
package com.twotoasters.hoot2tweet.twitterapi;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

import org.codehaus.jackson.annotate.JsonProperty;

public class Retweet extends Statuses {

    public static final String ID = "id";
    public static final String TRIM_USER = "trim_user";

    @JsonProperty("user")
    User user;

    public User getUser() {
        return this.user;
    }

    /**
     * An empty subclass of User that adds no fields.
     */
    public static class Users extends User {

    }

}
