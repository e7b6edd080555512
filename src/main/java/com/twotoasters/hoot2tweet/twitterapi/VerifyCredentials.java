/*
 * Holds the skip_status and include_entities keys for checking credentials, and reads the response
 * with User's mapping.
 */
package com.twotoasters.hoot2tweet.twitterapi;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

public class VerifyCredentials extends User {

    public static final String SKIP_STATUS = "skip_status";
    public static final String INCLUDE_ENTITIES = "include_entities";

}
