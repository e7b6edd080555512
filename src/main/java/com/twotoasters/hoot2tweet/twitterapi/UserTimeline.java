/*
 * Maps one status of a single user's timeline, adding the author from the user JSON field, and
 * holds the request keys. These select the user by id or screen name, bound the range with
 * since_id and max_id, set count, and toggle replies, retweets, contributors and trim_user. The
 * class extends Statuses, not Timeline, so it has its own getUsers for arrays of this type.
 */
package com.twotoasters.hoot2tweet.twitterapi;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

import org.codehaus.jackson.annotate.JsonProperty;

public class UserTimeline extends Statuses {

    public static final String USER_ID = "user_id";
    public static final String SCREEN_NAME = "screen_name";
    public static final String SINCE_ID = "since_id";
    public static final String COUNT = "count";
    public static final String MAX_ID = "max_id";
    public static final String TRIM_USER = "trim_user";
    public static final String EXCLUDE_REPLIES = "exclude_replies";
    public static final String CONTRIBUTOR_DETAILS = "contributor_details";
    public static final String INCLUDE_RTS = "include_rts";

    /**
     * Filled from the user JSON object of each status. On a user's own timeline this is usually
     * the same account for every entry.
     */
    @JsonProperty("user")
    User user;

    public User getUser() {
        return this.user;
    }

    /**
     * Collects the author of each user timeline status into an array of the same length.
     * 
     * @param statuses
     * @return User[]
     */
    public static User[] getUsers(UserTimeline[] statuses) {

        // Slot i holds the author of status i. An empty array gives an empty result, and a null
        // entry throws NullPointerException when getUser is called on it.
        User[] users = new User[statuses.length];

        for (int i = 0; i < statuses.length; i++) {
            users[i] = statuses[i].getUser();

        }
        return users;
    }

    public static class Users extends User {

    }
}
