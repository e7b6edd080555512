package com.twotoasters.hoot2tweet.twitterapi;

/**
 * Same structure as FollowersList.
 */
public class FriendsList extends FollowersList {

}
