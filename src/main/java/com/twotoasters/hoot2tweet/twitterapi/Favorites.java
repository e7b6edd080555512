/*
 * Adds the tweet's author, read from the user JSON field, to the Statuses mapping, and holds the
 * id and include_entities parameter keys for favorite requests.
 */
package com.twotoasters.hoot2tweet.twitterapi;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

import org.codehaus.jackson.annotate.JsonProperty;

public class Favorites extends Statuses {
    public static final String ID = "id";
    public static final String INCLUDE_ENTITIES = "include_entities";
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
