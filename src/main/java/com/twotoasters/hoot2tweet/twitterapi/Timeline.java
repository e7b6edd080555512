/*
 * Maps one status of a timeline, adding the author from the user JSON field, and holds the shared
 * timeline parameter keys. getUsers maps a parsed array of timeline statuses onto a parallel array
 * of authors. HomeTimeline extends this class, and Java array covariance lets a HomeTimeline[] be
 * passed to getUsers directly.
 */
package com.twotoasters.hoot2tweet.twitterapi;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

import org.codehaus.jackson.annotate.JsonProperty;

public class Timeline extends Statuses {

    public static final String COUNT = "count";
    public static final String SINCE_ID = "since_id";
    public static final String MAX_ID = "max_id";
    public static final String INCLUDE_ENTITIES = "include_entities";
    public static final String TRIM_USER = "trim_user";
    public static final String CONTRIBUTOR_DETAILS = "contributor_details";

    @JsonProperty("user")
    User user;

    public User getUser() {
        return this.user;
    }

    /**
     * Collects the author of each timeline status into an array of the same length.
     * 
     * @param statuses
     * @return User[]
     */
    public static User[] getUsers(Timeline[] statuses) {
        // Slot i holds the author of status i, so three tweets by one user give that user three
        // times. An empty array gives an empty array.
        User[] users = new User[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            users[i] = statuses[i].getUser();
        }

        return users;
    }

    public static class Users extends User {

    }
}
