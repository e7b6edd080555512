/*
 * Maps one page of a cursored user list. The page carries the cursors to the neighbouring pages,
 * each as a number and as a string, and an array of users, each with their latest status.
 * getStatuses flattens that array into a parallel array of statuses. The constants are the request
 * parameter keys. FriendsList extends this class unchanged, so both lists parse and flatten the
 * same way.
 */
package com.twotoasters.hoot2tweet.twitterapi;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

import org.codehaus.jackson.annotate.JsonProperty;

public class FollowersList {
    public static final String SCREEN_NAME = "screen_name";
    public static final String USER_ID = "user_id";
    public static final String CURSOR = "cursor";
    public static final String SKIP_STATUS = "skip_status";
    public static final String INCLUDE_USER_ENTITIES = "include_user_entities";
    /**
     * The cursors point to the neighbouring pages. In the Twitter API a next cursor of 0 marks the
     * last page.
     */
    @JsonProperty("previous_cursor")
    private long previous_cursor;
    @JsonProperty("next_cursor")
    private long next_cursor;
    /**
     * These hold the same cursors as text, for clients that cannot store 64-bit numbers exactly.
     */
    @JsonProperty("previous_cursor_str")
    private String previous_cursor_str;
    @JsonProperty("next_cursor_str")
    private String next_cursor_str;
    @JsonProperty("users")
    private Users[] users;

    public long getPrevious_cursor() {
        return previous_cursor;
    }

    public long getNext_cursor() {
        return next_cursor;
    }

    public String getPrevious_cursor_str() {
        return previous_cursor_str;
    }

    public String getNext_cursor_str() {
        return next_cursor_str;
    }

    public Users[] getUsers() {
        return users;
    }

    /**
     * Collects the status of each user into an array of the same length.
     * 
     * @param friends
     * @return Status[]
     */
    public static Users.Status[] getStatuses(Users[] friends) {

        // Slot i of the result holds friend i's status: three users give three statuses, and an
        // empty array gives an empty one. A user whose status is absent leaves null in its slot.
        Users.Status[] statuses = new Users.Status[friends.length];

        for (int i = 0; i < friends.length; i++) {
            statuses[i] = friends[i].getStatus();
        }
        return statuses;
    }

    /**
     * A user together with their latest status.
     */
    public static class Users extends User {

        /**
         * Typed as the nested Status, so Jackson parses each user's embedded status with the
         * Statuses mapping.
         */
        @JsonProperty("status")
        Status status;

        public Status getStatus() {
            return status;
        }

        public static class Status extends Statuses {

        }
    }
}
