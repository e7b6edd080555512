/*
 * Declares the callbacks that an implementer receives for actions on list items, such as text
 * taps, profile opens, tweet details, favorites, retweets, deletions, links, replies, sharing,
 * scrolling and refresh requests. Every method returns nothing except isToolbarEnabled, which lets
 * the caller ask whether the toolbar is on.
 */
package com.twotoasters.hoot2tweet.listeners;

import android.os.Bundle;
import android.view.View;

import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

public interface AdapterListener {
    public void onTextClick(String tag, int startLocation);

    public void onProfileClick(Bundle args);

    public void onTweetDetails(User user, Statuses status);

    public void onFavorite(View view, Statuses status);

    public void onRetweet(View view, long id);

    public void onDeleteTweet(String screenName);

    public void onTwitterWebsite(String url, String screenName);

    public void onReply(User user);

    public void onScrollToItem(int position);

    public void onRequestUpdate();

    public void onDeleteMessage(String tag);

    public void onShare(String subject, String text);

    public boolean isToolbarEnabled();

}
