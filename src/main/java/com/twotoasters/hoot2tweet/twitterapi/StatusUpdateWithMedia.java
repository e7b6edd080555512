/*
 * Adds the media[] and possibly_sensitive keys to StatusUpdate's keys and JSON mapping.
 */
package com.twotoasters.hoot2tweet.twitterapi;

public class StatusUpdateWithMedia extends StatusUpdate {
    public static final String MEDIA = "media[]";
    public static final String POSSIBLY_SENSITIVE = "possibly_sensitive";
}
