/*
 * Maps a search response whose statuses array holds the matching tweets, and lists the query
 * parameter keys, with q as the search text. Each result is parsed into the nested Status, which
 * adds the author to the Statuses fields. getUsers then turns the result array into a parallel
 * array of authors. The nested Users class adds nothing to User.
 */
package com.twotoasters.hoot2tweet.twitterapi;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

import org.codehaus.jackson.annotate.JsonProperty;

public class SearchTweets {

    public static final String QUERY = "q";
    public static final String GEOCODE = "geocode";
    public static final String LANG = "lang";
    public static final String LOCALE = "locale";
    public static final String RESULT_TYPE = "result_type";
    public static final String COUNT = "count";
    public static final String UNTIL = "until";
    public static final String SINCE_ID = "since_id";
    public static final String MAX_ID = "max_id";
    public static final String INCLUDE_ENTITIES = "include_entities";
    public static final String SRC = "src";

    /**
     * Typed as the nested Status rather than plain Statuses, so that getUser is available on each
     * search result.
     */
    @JsonProperty("statuses")
    private Status[] statuses;

    public Status[] getStatuses() {
        return statuses;
    }

    /**
     * Collects the author of each status into an array of the same length.
     * 
     * @param statuses
     * @return User[]
     */
    public static User[] getUsers(Status[] statuses) {

        // Slot i holds the author of status i: two results give two users, and the same author
        // appears once per tweet. An empty statuses array gives an empty array.
        User[] users = new User[statuses.length];

        for (int i = 0; i < statuses.length; i++) {
            users[i] = statuses[i].getUser();

        }
        return users;
    }

    /**
     * A search result status together with its author.
     */
    public static class Status extends Statuses {

        /**
         * Filled from each result's user JSON object.
         */
        @JsonProperty("user")
        User user;

        public User getUser() {
            return this.user;
        }

    }

    public static class Users extends User {

    }
}
