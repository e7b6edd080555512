/*
 * Maps a user returned by a lookup together with their latest status, held in the nested Status,
 * and holds the lookup parameter keys. getStatuses turns an array of looked-up users into a
 * parallel array of their statuses.
 */
package com.twotoasters.hoot2tweet.twitterapi;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

import org.codehaus.jackson.annotate.JsonProperty;

public class UsersLookup extends User {

    public static final String USER_ID = "user_id";
    public static final String SCREEN_NAME = "screen_name";
    public static final String INCLUDE_ENTITIES = "include_entities";
    @JsonProperty("status")
    private Status status;

    public Status getStatus() {
        return status;
    }

    /**
     * Collects the status of each looked-up user into an array of the same length.
     * 
     * @param users
     * @return Status[]
     */
    public static UsersLookup.Status[] getStatuses(UsersLookup[] users) {

        // Slot i holds user i's status, so the output is as long as the input. A user with no
        // status in the response leaves null in its slot.
        Status[] statuses = new Status[users.length];

        for (int i = 0; i < users.length; i++) {
            statuses[i] = users[i].getStatus();
        }
        return statuses;
    }

    public static class Status extends Statuses {

    }
}
