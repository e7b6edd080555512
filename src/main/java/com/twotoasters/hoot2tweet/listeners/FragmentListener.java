/*
 * Declares the callbacks that fragments use to reach their host. They cover showing tweet details,
 * refreshing feeds, swapping the sliding menu content, updating action fragments with messages or
 * profile data, opening the tweet box for a set of receivers, search and filters, sent and deleted
 * messages, screen wake and cancel mode. Every method is void except isSlidingMenuEnabled, which
 * answers a query.
 */
package com.twotoasters.hoot2tweet.listeners;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.twotoasters.hoot2tweet.twitterapi.DirectMessages;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

import java.util.List;
import java.util.Set;

public interface FragmentListener {
    /**
     * The second argument is declared as a Statuses, so callers pass the chosen status here, not a
     * User.
     */
    public void onTweetDetails(User topLevelUser, Statuses selectedUser);

    public void onUpdateMainFeed();

    public void onSlidingMenuRequest(Fragment frag, String tag);

    public void onUpdateConversationsActionFragment(List<DirectMessages> dM, String screenName);

    public void onUpdateProfileActionFragment(Bundle args, int followersCount);

    public void onUpdateActionFeed();

    /**
     * Receivers is a Set, so a screen name passed twice reaches the implementer once.
     */
    public void showTweetMessageBox(Set<String> receivers);

    public void onSearchRequest(String query);

    public void onClearFilterRequest();

    public boolean isSlidingMenuEnabled();

    public void onMessageSent(DirectMessages directMessage);

    public void onMessageDelete(String tag);

    public void onWakeHootie(boolean screenOnState);

    public void onDismissCancelMode();

    public void onCancelModeRequest();

}
