/*
 * Shows one tweet in full, with its author's details in a list header and, below it, the chain of
 * tweets it replies to. The caller must pass the tweet in through setTweet before onCreate,
 * because getTweet reads its id at once to fetch a fresh copy; that copy replaces user and status
 * and the header is filled again. onActivityCreated adds the header before the list adapter is
 * set. getReplies then walks up the reply chain one request at a time, adding each parent tweet to
 * the adapter. The click listeners, getRecipient, getRecipients and onRetweet all read the current
 * user and status.
 */
package com.twotoasters.hoot2tweet.fragments;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androauth.oauth.OAuth10Request;
import com.androauth.oauth.OAuth20Token;
import com.androauth.oauth.OAuthRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.twotoasters.android.hoot.HootResult;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.adapters.TweetAdapter;
import com.twotoasters.hoot2tweet.customview.FontView;
import com.twotoasters.hoot2tweet.twitterapi.SearchShow;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Entities;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;
import com.twotoasters.hoot2tweet.utils.EntitiesHelper;
import com.twotoasters.hoot2tweet.utils.JSONDeserializer;
import com.twotoasters.hoot2tweet.utils.ToastHelper;
import com.twotoasters.hoot2tweet.utils.model.images.ImageCacheManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DetailsFragment extends BaseFragment
{
	static final String TAG = DetailsFragment.class.getSimpleName();
	/**
	 * Author and tweet on show; both are replaced when the fresh copy from getTweet arrives.
	 */
	User user;
	Statuses status;
	EntitiesHelper entitiesHelper;
	/**
	 * Holds only the reply chain; the shown tweet itself sits in the list header.
	 */
	TweetAdapter adapter = new TweetAdapter(this);
	Statuses[] statuses;
	User[] users;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Needs status already set by setTweet, since the request is keyed on its id.
		getTweet();
		dontWakeHootieOnResume = true;
	}

	@Override
	void onCreateMethods()
	{
		getScrollHelper().setNoFooter(true);
		// Reads status, so setTweet must have run before this is called.
		getReplies();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With a null root, the layout's own root layout params are not applied from a container.
		return inflater.inflate(R.layout.fragment_details, null, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The header is only built when a tweet was given; otherwise the list is left without it.
		if (user != null && status != null)
		{
			// Runs before super so the header and adapter are in place when the base class sets up
			// the list.
			attachHeader();
			setupDetails();
		}
		super.onActivityCreated(savedInstanceState);
	}

	// ///////////////////////////////////////////////////////////////////////
	// Custom methods
	// ///////////////////////////////////////////////////////////////////////

	private EntitiesHelper getEntitiesHelper()
	{
		// Created lazily and then reused by every later setupDetails call.
		if (entitiesHelper == null)
		{
			entitiesHelper = new EntitiesHelper(this);
		}
		return entitiesHelper;
	}

	public void setTweet(User user, Statuses status)
	{
		this.user = user;
		this.status = status;
		// Without a view, nothing is drawn yet; onActivityCreated fills the header once the view
		// exists.
		if (getView() != null)
		{
			setupDetails();
		}

	}

	private void attachHeader()
	{
		// The adapter is cleared before addHeaderView and set again after it, because older
		// ListView versions refuse a header once an adapter is set.
		setListAdapter(null);
		View detailsHeader = getLayoutInflater(getArguments()).inflate(R.layout.view_header_details, null);
		getListView().addHeaderView(detailsHeader);

		setListAdapter(adapter);
	}

	private void setupDetails()
	{
		// getTweet's callback can arrive before the view exists or after it is gone, so drawing is
		// skipped without a view.
		if (getView() != null)
		{
			NetworkImageView avatar = (NetworkImageView) getView().findViewById(R.id.image_view_details_avatar);
			FontView name = (FontView) getView().findViewById(R.id.text_view_details_name);
			FontView screenName = (FontView) getView().findViewById(R.id.text_view_details_screenname);
			NetworkImageView tweetImage = (NetworkImageView) getView().findViewById(R.id.image_view_tweet_image);

			// onClicks
			avatar.setOnClickListener(profileClick());
			name.setOnClickListener(profileClick());
			screenName.setOnClickListener(profileClick());
			// Tapping the tweet image opens the same status page as tapping the timestamp.
			tweetImage.setOnClickListener(timestampClick());

			FontView location = (FontView) getView().findViewById(R.id.text_view_details_location);
			FontView tweet = (FontView) getView().findViewById(R.id.text_view_details_tweet);
			FontView timestamp = (FontView) getView().findViewById(R.id.text_view_details_timestamp);
			ImageView favorite = (ImageView) getView().findViewById(R.id.image_view_detail_favorite);
			ImageView twitter = (ImageView) getView().findViewById(R.id.image_view_details_lil_tweeter);

			avatar.setImageUrl(user.getProfile_image_url_https(), ImageCacheManager.getInstance().getImageLoader());
			name.setText(user.getName());
			screenName.setText("@" + user.getScreen_name());
			location.setText(user.getLocation());
			// hyperUpTweet turns the tweet text and its entities into linked text;
			// LinkMovementMethod on the next line makes those links respond to taps.
			tweet.setText(getEntitiesHelper().hyperUpTweet(status.getText(), status.getEntities()));
			tweet.setMovementMethod(LinkMovementMethod.getInstance());

			timestamp.setText(buildTimeStamp(status.getCreated_at()));

			// Only the first media item is shown; the ":medium" suffix asks for that size of the
			// image.
			if (status.getEntities().getMedia().size() > 0)
			{
				String url = status.getEntities().getMedia().get(0).getMediaUrl() + ":medium";
				tweetImage.setImageUrl(url, ImageCacheManager.getInstance().getImageLoader());
			}

			// The star's selected state mirrors the tweet's favorited flag.
			favorite.setSelected(status.getFavorited());
			favorite.setOnClickListener(favoriteClick());

			twitter.setOnClickListener(twitterClick());

			timestamp.setOnClickListener(timestampClick());
		}
	}

	private View.OnClickListener profileClick()
	{
		return new View.OnClickListener()
		{
			// Click the profile image or name to get to the profile page
			@Override
			public void onClick(View v)
			{
				// Reads user when clicked, not when the listener was made, so it follows a
				// refreshed user.
				onProfileClick(user.getUserBundle());
			}
		};
	}

	private View.OnClickListener favoriteClick()
	{
		return new View.OnClickListener()
		{
			// Click the star to favorite a tweet
			@Override
			public void onClick(View v)
			{
				onFavorite(v, status);
				// After favoriting, the main feed is asked to refresh so it shows the new state.
				getFragmentListener().onUpdateMainFeed();
			}
		};
	}

	private View.OnClickListener twitterClick()
	{
		return new View.OnClickListener()
		{
			// Launch the twitter website
			@Override
			public void onClick(View v)
			{
				onTwitterWebsite();
			}
		};
	}

	private View.OnClickListener timestampClick()
	{
		return new View.OnClickListener()
		{
			// open the twitter website at the detailed status page
			@Override
			public void onClick(View v)
			{
				// Opens the status page from the author's screen name and the tweet id.
				onTwitterWebsite(user.getScreen_name(), status.getId_str());
			}
		};
	}

	/**
	 * Builds "time   day", e.g. created at 21:05 on 07 Mar 2014 with a 12-hour clock: "09:05 PM
	 * " becomes "9:05 PM   ", "07 Mar 2014" becomes "7 Mar 2014", giving "9:05 PM   7 Mar 2014".
	 */
	private String buildTimeStamp(String created_at)
	{
		SimpleDateFormat dayFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
		Date date = null;
		try
		{
			// created_at is parsed with the same formatter the Statuses class provides for tweet
			// dates.
			date = Statuses.getDateFormatter().parse(created_at);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		SimpleDateFormat timeFormatter;

		// Follows the device's 12/24-hour setting; the three trailing spaces separate time from
		// day.
		if (DateFormat.is24HourFormat(getActivity()))
		{
			timeFormatter = new SimpleDateFormat("HH':'mm   ", Locale.getDefault());
		}
		else
		{
			timeFormatter = new SimpleDateFormat("hh':'mm aa   ", Locale.getDefault());
		}

		String timeStamp = removeZero(timeFormatter.format(date));
		String dayStamp = removeZero(dayFormatter.format(date));

		return timeStamp + dayStamp;
	}

	// Cleans up the beginning of the time stamps
	private String removeZero(String timeStamp)
	{

		// Removes just one leading "0", so "09" becomes "9" while "10" is left alone.
		if (timeStamp.subSequence(0, 1).equals("0"))
		{
			return timeStamp.substring(1, timeStamp.length());
		}
		return timeStamp;
	}

	private void getTweet()
	{
		// Set up the parameters for the feed request
		Map<String, String> queryParameters = new HashMap<String, String>();
		queryParameters.put("id", status.getId_str());

		// Fetches the tweet again by id; the callback below does the work once the answer comes.
		OAuth10Request request = getTwitterHelper().apiStatusesShow(queryParameters, new OAuthRequest.OnRequestCompleteListener()
		{

			@Override
			public void onSuccess(HootResult result)
			{
				JSONDeserializer<SearchShow> deserializer = new JSONDeserializer<SearchShow>(SearchShow.class);
				SearchShow data = deserializer.getDeserializedResult(result.getResponseString());
				// An unreadable answer counts as a failure.
				if (data == null)
				{
					ToastHelper.postToast(R.string.hoot_request_fail);
					return;
				}
				// setup the related tweets
				status = data;
				user = data.getUser();
				setupDetails();
			}

			@Override
			public void onFailure(HootResult result)
			{
				ToastHelper.postToast(R.string.hoot_request_fail);
			}

			@Override
			public void onNewAccessTokenReceived(OAuth20Token result)
			{
			}
		});
		request.get();
	}

	// if a tweet replies to another tweet we'll pull it in
	private void getReplies()
	{
		// A tweet that replies to nothing has no chain, so no request is made.
		if (status.getIn_reply_to_status_id_str() != null)
		{
			getReplies(status.getIn_reply_to_status_id_str());
		}
	}

	/**
	 * Fetches one parent tweet and, if that tweet replies to another, calls itself with the next
	 * id, so the chain loads one request at a time until a tweet replies to nothing.
	 */
	private void getReplies(final String replyToID)
	{
		Map<String, String> queryParameters = new HashMap<String, String>();
		queryParameters.put("id", replyToID);
		OAuth10Request request = getTwitterHelper().apiStatusesShow(queryParameters, new OAuthRequest.OnRequestCompleteListener()
		{

			@Override
			public void onSuccess(HootResult result)
			{
				JSONDeserializer<SearchShow> deserializer = new JSONDeserializer<SearchShow>(SearchShow.class);
				SearchShow singleReply = deserializer.getDeserializedResult(result.getResponseString());
				if (singleReply == null)
				{
					ToastHelper.postToast(R.string.hoot_request_fail);
					return;
				}
				// setup the related tweets
				if (singleReply.getIn_reply_to_status_id_str() != null)
				{
					// false marks a middle link; the list is not redrawn yet.
					adapter.addData(singleReply, singleReply.getUser(), false);
					getReplies(singleReply.getIn_reply_to_status_id_str());
				}
				else
				{
					// true marks the top of the chain, and the list is redrawn once with every
					// link added.
					adapter.addData(singleReply, singleReply.getUser(), true);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(HootResult result)
			{
				// A failed request ends the walk; links already added stay in the adapter.
				ToastHelper.postToast(R.string.hoot_request_fail);
			}

			@Override
			public void onNewAccessTokenReceived(OAuth20Token result)
			{
			}
		});
		request.get();
	}

	// ///////////////////////////////////////////////////////////////////////
	// BaseFragment abstract method overrides
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public String getRecipient()
	{
		// The recipient is the author of the shown tweet.
		return user.getScreen_name();
	}

	@Override
	protected Set<String> getRecipients()
	{
		Set<String> screenNames = new HashSet<String>();
		screenNames.add("@" + status.getId_str());
		screenNames.add(user.getScreen_name());
		// Adds each mentioned screen name except the author's; the set drops repeats of the same
		// name.
		for (Entities.UserMentions mention : status.getEntities().getUserMentions())
		{
			if (!mention.getScreenName().equals(user.getScreen_name()))
			{
				screenNames.add(mention.getScreenName());
			}
		}
		return screenNames;
	}

	public void onRetweet()
	{
		retweet(status.getId_str());
	}

	// ///////////////////////////////////////////////////////////////////////
	// Listener Interface Method overrides
	// ///////////////////////////////////////////////////////////////////////

	@Override
	public void requestMoreData()
	{
		// Details don't show more
	}

	@Override
	public void setFilter(String filter)
	{
		// No filtering on details page
	}

	@Override
	public void removeFilter()
	{
		// No filtering on details page
	}

	@Override
	protected void removeDeleteFlag(final String idStr)
	{
		// Passed on to the adapter, so it only affects reply tweets in the list.
		adapter.removeDeleteFlag(idStr);
	}

}
