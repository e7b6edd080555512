/*
 * Adds the author, from the user JSON field, to the Statuses mapping, and holds the parameter keys
 * for posting a tweet. These cover the status text, a reply target, a location through lat and
 * long or place_id, display_coordinates and trim_user. StatusUpdateWithMedia extends this class
 * for media posts.
 */
package com.twotoasters.hoot2tweet.twitterapi;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

import org.codehaus.jackson.annotate.JsonProperty;

public class StatusUpdate extends Statuses {

    public static final String STATUS = "status";
    public static final String IN_REPLY_TO_STATUS_ID = "in_reply_to_status_id";
    /**
     * Latitude and longitude are sent as a pair under these two keys.
     */
    public static final String LAT = "lat";
    public static final String LONG = "long";
    public static final String PLACE_ID = "place_id";
    public static final String DISPLAY_COORDINATES = "display_coordinates";
    public static final String TRIM_USER = "trim_user";

    @JsonProperty("user")
    User user;

    public User getUser() {
        return this.user;
    }

    public static class Users extends User {

    }
}
