/*
 * Loads the signed-in user's mentions timeline into a tweet list, 200 tweets a page, and pages
 * further back as the user scrolls. feedRequest keeps the oldest id seen in maxID and asks for
 * tweets older than it; an empty or unreadable page marks the feed ended so no more requests are
 * sent. updateMainFeed resets the adapter and starts again from the newest page. While a filter is
 * active, scrolling does not load more pages.
 */
package com.twotoasters.hoot2tweet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androauth.oauth.OAuth10Request;
import com.androauth.oauth.OAuth20Token;
import com.androauth.oauth.OAuthRequest;
import com.twotoasters.android.hoot.HootResult;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.adapters.TweetAdapter;
import com.twotoasters.hoot2tweet.twitterapi.HomeTimeline;
import com.twotoasters.hoot2tweet.twitterapi.Timeline;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;
import com.twotoasters.hoot2tweet.utils.JSONDeserializer;
import com.twotoasters.hoot2tweet.utils.ToastHelper;

import java.util.HashMap;
import java.util.Map;

public class MentionsFragment extends BaseFragment
{
	static final String TAG = MentionsFragment.class.getSimpleName();
	/**
	 * Null until the first page is turned into an adapter, which is why setFilter and removeFilter
	 * check it.
	 */
	TweetAdapter adapter;
	private String recipient = null;

	// ///////////////////////////////////////////////////////////////////////
	// Fragment Overrides
	// ///////////////////////////////////////////////////////////////////////

	@Override
	void onCreateMethods()
	{
		feedRequest();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_mentions, container, false);
	}

	// ///////////////////////////////////////////////////////////////////////
	// Private methods
	// ///////////////////////////////////////////////////////////////////////

	private void feedRequest()
	{
		// Once a page came back empty, no more requests are sent.
		if (!getScrollHelper().isFeedEnded())
		{

			// Set up the parameters for the feed request
			Map<String, String> queryParameters = new HashMap<String, String>();
			queryParameters.put("count", "200");
			if (maxID != 0)
			{
				// max_id includes the given id, so one less skips the oldest tweet already shown;
				// with an oldest id of 1000, max_id is 999. While maxID is 0, no max_id is sent
				// and the newest page is fetched.
				queryParameters.put("max_id", Long.toString(maxID - 1));
			}
			OAuth10Request request = getTwitterHelper().apiStatusesMentionsTimeline(queryParameters, new OAuthRequest.OnRequestCompleteListener()
			{

				@Override
				public void onSuccess(HootResult result)
				{
					JSONDeserializer<Timeline[]> deserializer = new JSONDeserializer<Timeline[]>(Timeline[].class);
					Timeline[] data = deserializer.getDeserializedResult(result.getResponseString());
					if (data == null || data.length == 0)
					{
						getScrollHelper().setFeedEnded(true);
						getScrollHelper().endOfFeed();
					} else
					{
						User[] users = HomeTimeline.getUsers(data);
						// The last tweet in the page is the oldest one, and it sets where the next
						// page starts.
						maxID = data[data.length - 1].getId();
						adapter = updateAdapter(adapter, data, users, isSwitchAdapter);

					}
				}

				@Override
				public void onFailure(HootResult result)
				{
					// 429 is the rate-limit status and gets its own message.
					if(result.getResponseCode() == 429)
					{
						ToastHelper.postToast(getResources().getString(R.string.hoot_request_fail_429));
					}
					else
					{
						ToastHelper.postToast(getResources().getString(R.string.hoot_request_fail));
					}
				}

				@Override
				public void onNewAccessTokenReceived(OAuth20Token result)
				{
				}
			});
			request.get();
		}
	}

	// ///////////////////////////////////////////////////////////////////////
	// BaseFragment Override methods
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public void updateMainFeed()
	{
		super.updateMainFeed();
		// Clears the list; the request then starts from the newest page again.
		adapter = (TweetAdapter) resetAdapter(adapter);
		feedRequest();

	}

	@Override
	public String getRecipient()
	{
		return recipient;
	}

	@Override
	protected void setRecipient(final String screenName)
	{
		this.recipient = screenName;
	}

	// ///////////////////////////////////////////////////////////////////////
	// Listener Interface Method overrides
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public void requestMoreData()
	{
		super.requestMoreData();
		// A filtered list only narrows what is loaded, so no more pages are fetched while it is
		// active.
		if (!adapter.isFiltered())
		{
			feedRequest();
		}
	}

	@Override
	public void setFilter(String filter)
	{
		if (adapter != null)
		{
			adapter.setFilter(filter);
			super.setFilter(filter);
		}
	}

	@Override
	public void removeFilter()
	{
		if (adapter != null)
		{
			adapter.removeFilter();
			super.removeFilter();
		}
	}

	@Override
	protected void removeDeleteFlag(final String idStr)
	{
		adapter.removeDeleteFlag(idStr);
	}

}
