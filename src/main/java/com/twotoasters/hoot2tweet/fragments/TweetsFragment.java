/*
 * Shows the signed-in user's home timeline, fetched in pages of up to 200 tweets through the
 * Twitter helper's signed home-timeline request. Each successful page moves maxID to the oldest
 * tweet received and passes the tweets and their users to the adapter. A null or empty page marks
 * the feed as ended, so later scroll requests fetch nothing. A refresh resets the adapter and
 * starts again from the newest page, while filtering is passed to the adapter and pauses paging.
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
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;
import com.twotoasters.hoot2tweet.utils.JSONDeserializer;
import com.twotoasters.hoot2tweet.utils.ToastHelper;

import java.util.HashMap;
import java.util.Map;

public class TweetsFragment extends BaseFragment {

	static final String TAG = "TweetsFragment";
	
	HomeTimeline[] data;
	TweetAdapter adapter;
	private String recipient = null;
	@Override
	void onCreateMethods() {
		feedRequest();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tweet, container, false);
	}
	
	private void feedRequest() {
		if (!getScrollHelper().isFeedEnded()) {
			Map<String, String> queryParameters = new HashMap<String, String>();
			queryParameters.put("count", "200");
			// A maxID of 0 means no page has loaded yet, so max_id is left out; after that it is
			// one below the oldest id shown, for example 999 after 1000, because Twitter's max_id
			// is inclusive and would return that tweet again.
			if (maxID != 0) {
				queryParameters.put("max_id", Long.toString(maxID - 1));
			}
			OAuth10Request request = getTwitterHelper().apiStatusesHomeTimeline(queryParameters, new OAuthRequest.OnRequestCompleteListener() {
				
				@Override
				public void onSuccess(HootResult result) {
					JSONDeserializer<HomeTimeline[]> deserializer = new JSONDeserializer<HomeTimeline[]>(HomeTimeline[].class);
					HomeTimeline[] data = deserializer.getDeserializedResult(result.getResponseString());
					if (data == null || data.length == 0) {
						getScrollHelper().setFeedEnded(true);
						getScrollHelper().endOfFeed();
					} else {
						User[] users = HomeTimeline.getUsers(data);
						// The last element is the oldest, since the timeline comes back newest
						// first.
						maxID = data[data.length - 1].getId();
						adapter = updateAdapter(adapter, data, users, isSwitchAdapter);	
					}
				}
				
				@Override
				public void onNewAccessTokenReceived(OAuth20Token token) {
				}
				
				@Override
				public void onFailure(HootResult result) {
					// 429 is HTTP Too Many Requests, which gets its own rate-limit message; every
					// other failure gets the generic one.
					if (result.getResponseCode() == 429) {
						ToastHelper.postToast(getResources().getString(R.string.hoot_request_fail_429));
					} else {
						ToastHelper.postToast(getResources().getString(R.string.hoot_request_fail));
					}
				}
			});
			request.get();
		}
	}
	
	@Override
	public void updateMainFeed() {
		super.updateMainFeed();
		// The adapter is reset before the request so the fresh first page replaces the old rows
		// instead of being appended after them.
		adapter = (TweetAdapter) resetAdapter(adapter);
		feedRequest();
	}

	@Override
	public String getRecipient() {
		return recipient;
	}
	
	@Override
	protected void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	@Override
	public void requestMoreData() {
		super.requestMoreData();
		// While a filter is active no more pages are fetched, so the filtered results cover only
		// the tweets already loaded.
		if (!adapter.isFiltered()) {
			feedRequest();
		}
	}
	

	
	@Override
	public void setFilter(String text) {
		// The adapter is null until the first page arrives, and in that case the base class is not
		// told about the filter either.
		if (adapter != null) {
			adapter.setFilter(text);
			super.setFilter(text);
		}
	}
	
	@Override
	public void removeFilter() {
		if (adapter != null) {
			adapter.removeFilter();
			super.removeFilter();
		}
	}

	@Override
	protected void removeDeleteFlag(String id) {
		adapter.removeDeleteFlag(id);
	}
	
}
