/*
 * Holds the parameter keys for deleting a status by id, using the Statuses mapping for the
 * response.
 */
package com.twotoasters.hoot2tweet.twitterapi;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;

public class StatusesDestroy extends Statuses {

    public static final String ID = "id";
    public static final String TRIM_USER = "trim_user";

}
