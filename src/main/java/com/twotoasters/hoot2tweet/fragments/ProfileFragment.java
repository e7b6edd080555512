/*
 * Shows a user's profile with three paged feeds: that user's tweets, the accounts they follow and
 * their followers. The fragment's arguments Bundle is the shared state: the user fields, the
 * selected feed under FEED_TO_LOAD and the following flag are all read from it and written back
 * into it. Each feed has its own TweetAdapter, paging state and loader, and all three loaders end
 * in updateAdapter or toastFail. In portrait the profile and buttons are list header views, with a
 * sticky copy of the buttons. In landscape they live in the fragment layout.
 */
package com.twotoasters.hoot2tweet.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;

import com.androauth.oauth.OAuth10Request;
import com.androauth.oauth.OAuth20Token;
import com.androauth.oauth.OAuthRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.twotoasters.android.hoot.HootResult;
import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.adapters.TweetAdapter;
import com.twotoasters.hoot2tweet.customview.FontView;
import com.twotoasters.hoot2tweet.customview.MultiButton;
import com.twotoasters.hoot2tweet.twitterapi.FollowersList;
import com.twotoasters.hoot2tweet.twitterapi.FriendsList;
import com.twotoasters.hoot2tweet.twitterapi.UserTimeline;
import com.twotoasters.hoot2tweet.twitterapi.UsersLookup;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;
import com.twotoasters.hoot2tweet.utils.JSONDeserializer;
import com.twotoasters.hoot2tweet.utils.PreferencesHelper;
import com.twotoasters.hoot2tweet.utils.ToastHelper;
import com.twotoasters.hoot2tweet.utils.model.images.ImageCacheManager;

import java.util.HashMap;
import java.util.Map;

public class ProfileFragment extends BaseFragment {
	static final String TAG = "ProfileFragment";

	/**
	 * Arguments key holding the selected feed; it is one of the three feed constants below, and an
	 * unset key reads as 0, which is TWEETS_FEED.
	 */
	public static final String FEED_TO_LOAD = "feedToLoad";

	public static final int TWEETS_FEED = 0;
	public static final int FOLLOWERS_FEED = 1;
	public static final int FOLLOWING_FEED = 2;

	/**
	 * One adapter per feed, so switching feeds keeps already loaded pages; getAdapterTag tells
	 * them apart by object identity.
	 */
	TweetAdapter tweetsAdapter = new TweetAdapter(this);
	TweetAdapter followingAdapter = new TweetAdapter(this);
	TweetAdapter followersAdapter = new TweetAdapter(this);

	/**
	 * Paging cursors start at "-1" for the first page and hold the API's next cursor afterwards;
	 * "0" marks the last page (see isLastCursor).
	 */
	private String followersCursor = "-1";
	private String followingCursor = "-1";
	/**
	 * Id of the oldest tweet loaded so far; 0 means no tweet page has been fetched yet.
	 */
	public long tweetsMaxID = 0;

	/*
	 * Lifecycle methods
	 */

	@Override
	void onCreateMethods() {
		// With a known user name, refresh the info and load the feed; otherwise the user info request resets everything.
		if (getArguments().getString("userName") != null) {
			requestUserInfo(false);
			loadFeed(getCurrentFeed());
		}
		else {
			requestUserInfo(true);
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// refreshDisplay runs first because setupOrientation clears the list adapter; restoreFeed
		// then reattaches the current feed's adapter if it already holds rows.
		if (getArguments().getString("userName") != null) {
			refreshDisplay();
			restoreFeed();
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		/*
		 * Ensures the list view remembers its scroll position
		 */
		getScrollHelper().setRetainedScroll(true);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		HootieApplication.getInstance().getApplicationPreferences().unregisterOnSharedPreferenceChangeListener(userListener);
		super.onPause();
	}

	@Override
	public void onResume() {
		// The preference listener is only needed when this profile is the app user's own, since it
		// copies the app user's stored counts into the arguments; onPause unregisters it in every
		// case.
		if (HootieApplication.getInstance().getAppUserId() == getArguments().getLong("userId"))
			HootieApplication.getInstance().getApplicationPreferences().registerOnSharedPreferenceChangeListener(userListener);
		super.onResume();
	}

	private void refreshDisplay() {
		setupOrientation();
	}

	/*
	 * Orientation Setup
	 */

	private void setupOrientation() {
		// Clearing the adapter lets setupHeadersFooters add header views, which older ListView
		// versions accept only while no adapter is set.
		setListAdapter(null);
		if (isLandscape()) {
			setupProfile(getView());
			setupButtons(getView());
			getScrollHelper().setOverrideScroll(false);
		}
		else {
			setupHeadersFooters();
			setupProfile(getListView());
			setupButtons(getListView());
			// In portrait, buttons are bound twice: once inside the list header and once on the
			// sticky copy that the scroll listener shows after the header scrolls away.
			setupButtons(getView().findViewById(R.id.include_profile_buttons));
		}
	}

	private void setupHeadersFooters() {
		getScrollHelper().setOverrideScroll(true);
		// Header views survive on the ListView across refreshes, so they are added only once; a
		// later refresh just rebinds the existing headers.
		if (getListView().getHeaderViewsCount() == 0) {
			// If no header, initialize headerViews otherwise user is already present on list.
			View listProfileButtons = getLayoutInflater(getArguments()).inflate(R.layout.view_profile_buttons, null);
			View listProfile = getLayoutInflater(getArguments()).inflate(R.layout.view_header_profile, null);

			getListView().addHeaderView(listProfile);
			getListView().addHeaderView(listProfileButtons);
			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (getView() != null) {
						View stickyHeaders = getView().findViewById(R.id.include_profile_buttons);
						if (stickyHeaders != null) {
							// firstVisibleItem is 0 while the profile header is at the top, so the
							// sticky buttons appear exactly when the header row has scrolled off.
							if (firstVisibleItem > 0)
								stickyHeaders.setVisibility(View.VISIBLE);
							else if (firstVisibleItem == 0)
								stickyHeaders.setVisibility(View.GONE);

							getScrollHelper().footerScrollListener(firstVisibleItem, visibleItemCount, totalItemCount);
						}
					}
				}

			});
		}
	}

	/**
	 * Binds profile fields from the arguments Bundle into whichever view holds them: the list
	 * (portrait headers) or the fragment view (landscape).
	 */
	private void setupProfile(View parent) {
		final Bundle userBundle = getArguments();
		final FontView name = (FontView) parent.findViewById(R.id.text_view_profile_name);
		final FontView screenName = (FontView) parent.findViewById(R.id.text_view_profile_at_user);
		final FontView location = (FontView) parent.findViewById(R.id.text_view_location);
		final FontView description = (FontView) parent.findViewById(R.id.text_view_description);
		final FontView webLink = (FontView) parent.findViewById(R.id.texti_view_profile_website);
		final NetworkImageView background = (NetworkImageView) parent.findViewById(R.id.image_view_profile_background);
		background.setDefaultImageResId(R.drawable.bg_profile_default);
		final NetworkImageView image = (NetworkImageView) parent.findViewById(R.id.image_view_profile_picture);
		image.setDefaultImageResId(R.drawable.item_pic_loading);
		final Button follow = (Button) parent.findViewById(R.id.button_profile_follow);

		name.setText(userBundle.getString("userName"));
		screenName.setText("@" + userBundle.get("screenName"));

		String loc = userBundle.getString("location");
		if (loc != null) {
			location.setText(loc);
			location.setVisibility(View.VISIBLE);
		}
		else
			location.setVisibility(View.GONE);

		String url = userBundle.getString("shortUrl");
		if (url != null) {
			webLink.setText(url);
			webLink.setVisibility(View.VISIBLE);
		}
		else
			webLink.setVisibility(View.GONE);

		String descText = userBundle.getString("description");
		if (descText != null) {
			description.setText(descText);
			description.setVisibility(View.VISIBLE);
		}
		else
			description.setVisibility(View.GONE);

		// The background prefers the banner URL; a background image is used only if its URL
		// contains "profile_background"; with neither, the view is made invisible rather than
		// showing the default image.
		String bannerUrl = userBundle.getString("profileBanner");
		String backgroundUrl = userBundle.getString("profileBackgroundImage");
		String avatarUrl = userBundle.getString("profileImage");

		if (bannerUrl != null && !bannerUrl.equals(getString(R.string.na)))
			background.setImageUrl(bannerUrl, ImageCacheManager.getInstance().getImageLoader());
		else if (backgroundUrl != null && !backgroundUrl.equals(getString(R.string.na)) && backgroundUrl.contains("profile_background"))
			background.setImageUrl(backgroundUrl, ImageCacheManager.getInstance().getImageLoader());
		else
			background.setVisibility(View.INVISIBLE);

		image.setImageUrl(avatarUrl, ImageCacheManager.getInstance().getImageLoader());

		// The link text shows the "shortUrl" value, but a click opens the "url" value.
		webLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(userBundle.getString("url"));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		// The follow button is hidden on the app user's own profile.
		follow.setVisibility(HootieApplication.getInstance().getAppUserId() != userBundle.getLong("userId") ? View.VISIBLE : View.GONE);
		follow.setSelected(userBundle.getBoolean("following"));
		follow.setText(userBundle.getBoolean("following") ? getString(R.string.profile_following_button) : getString(R.string.profile_follow_button));
		follow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button and the stored flag flip at once, before the request answers; the
				// failure callbacks of createFriendship and destroyFriendship flip them back
				// through updateFollowing.
				if (getArguments().getBoolean("following")) {
					follow.setSelected(false);
					follow.setText(getString(R.string.profile_follow_button));
					getArguments().putBoolean("following", false);
					destroyFriendship();
				}
				else {
					follow.setSelected(true);
					follow.setText(getString(R.string.profile_following_button));
					getArguments().putBoolean("following", true);
					createFriendship();
				}
			}
		});
	}

	private void setupButtons(View v) {
		final Bundle userBundle = getArguments();

		MultiButton buttonTweets = (MultiButton) v.findViewById(R.id.multi_button_tweets);
		MultiButton buttonFollowing = (MultiButton) v.findViewById(R.id.multi_button_following);
		MultiButton buttonFollowers = (MultiButton) v.findViewById(R.id.multi_button_followers);

		// Counts default to 0 when the Bundle lacks them, for example before the user lookup has
		// answered.
		buttonTweets.setTextTop(Integer.toString(userBundle.getInt("numberOfTweets", 0)));
		buttonFollowing.setTextTop(Integer.toString(userBundle.getInt("numberOfFollowing", 0)));
		buttonFollowers.setTextTop(Integer.toString(userBundle.getInt("numberOfFollowers", 0)));

		setButtonSelection(v);

		buttonTweets.setOnClickListener(buttonListener(TWEETS_FEED));
		buttonFollowing.setOnClickListener(buttonListener(FOLLOWING_FEED));
		buttonFollowers.setOnClickListener(buttonListener(FOLLOWERS_FEED));
	}

	private View.OnClickListener buttonListener(final int feedToLoad) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the feed already shown does nothing; otherwise both button sets are
				// resynced, since only one of them was tapped.
				if (getListAdapter() != getAdapterByTag(feedToLoad)) {
					switchFeed(feedToLoad);

					setButtonSelection(getView().findViewById(R.id.include_profile_buttons));

					// A header count above 0 means portrait layout, where the list holds its own
					// copy of the buttons.
					if (getListView().getHeaderViewsCount() > 0)
						setButtonSelection(getListView());

				}
			}
		};
	}

	private void setButtonSelection(View v) {
		// Selection follows the stored FEED_TO_LOAD, so switchFeed must store the feed before this
		// runs.
		int feed = getArguments().getInt(FEED_TO_LOAD, TWEETS_FEED);
		MultiButton buttonTweets = (MultiButton) v.findViewById(R.id.multi_button_tweets);
		MultiButton buttonFollowing = (MultiButton) v.findViewById(R.id.multi_button_following);
		MultiButton buttonFollowers = (MultiButton) v.findViewById(R.id.multi_button_followers);

		buttonTweets.setSelected(false);
		buttonFollowing.setSelected(false);
		buttonFollowers.setSelected(false);

		switch (feed) {
		case TWEETS_FEED:
			buttonTweets.setSelected(true);
			break;
		case FOLLOWERS_FEED:
			buttonFollowers.setSelected(true);
			break;
		case FOLLOWING_FEED:
			buttonFollowing.setSelected(true);
			break;
		}
	}

	@Override
	protected TweetAdapter updateAdapter(TweetAdapter adapter, Statuses[] statuses, User[] users) {
		// Any active filter is dropped before new rows arrive. The base class update is used only
		// for the first page of the feed being shown; pages for a hidden feed, or later pages, go
		// through the four-argument overload with false.
		clearFilter();
		return getCurrentFeed() == getAdapterTag(adapter) && adapter.getCount() == 0 ? super.updateAdapter(adapter, statuses, users)
				: updateAdapter(adapter, statuses, users, false);
	}

	/*
	 * Api Data Operations
	 */

	private void loadFeed(int feedToLoad) {
		// The feed is stored first so that getCurrentFeed, used by updateAdapter and toastFail in
		// the callbacks, matches the feed being loaded.
		setFeedToLoad(feedToLoad);
		switch (feedToLoad) {
		case TWEETS_FEED:
			loadTweetFeed();
			break;
		case FOLLOWERS_FEED:
			loadFollowersFeed();
			break;
		case FOLLOWING_FEED:
			loadFollowingFeed();
			break;
		}
	}

	private void restoreFeed() {
		TweetAdapter adapter = getAdapterByTag(getCurrentFeed());
		int position = getScrollHelper().getRetainedPosition();
		if (adapter != null && adapter.getCount() > 0) {
			// The saved scroll position is reused unless the layout is portrait and that position
			// equals 2, in which case the adapter is attached without a position.
			if (isLandscape() || position != 2)
				switchListAdapter(adapter, getScrollHelper().getRetainedPosition());
			else
				switchListAdapter(adapter);
		}
	}

	private void switchFeed(int feedToLoad) {
		TweetAdapter adapter = getAdapterByTag(feedToLoad);
		// An empty adapter means the feed was never fetched or ended with no rows. The old list is
		// detached first, so the first page is awaited with the owl awake, or an ended feed's
		// endOfFeed shows its empty list at once. A filled adapter is swapped in without any request.
		if (adapter == null || adapter.getCount() == 0) {
			wakeHootie();
			animator.detachAdapter(getListView(), getActivity());
			loadFeed(feedToLoad);
		}
		else {
			setFeedToLoad(feedToLoad);
			switchListAdapter(adapter);
		}
	}

	private void setFeedToLoad(int feedToLoad) {
		getArguments().putInt(FEED_TO_LOAD, feedToLoad);
	}

	/**
	 * Called for the next page; while the current adapter is filtered no page is requested.
	 */
	@Override
	public void requestMoreData() {
		if (!getAdapterByTag(getCurrentFeed()).isFiltered())
			loadFeed(getCurrentFeed());
	}

	public void loadTweetFeed() {
		// Once an empty page has set the ended flag, later calls send nothing until resetAdapters
		// clears it.
		if (!getScrollHelper().isFeedEnded()) {
			Map<String, String> queryParameters = new HashMap<String, String>();
			String userId = getArguments().getString("userIdStr");
			queryParameters.put("user_id", userId);
			queryParameters.put("count", "100");
			// max_id is inclusive, so asking below the oldest loaded id avoids repeating it: with
			// 500 as the oldest loaded id the next request sends max_id 499.
			if (tweetsMaxID != 0)
				queryParameters.put("max_id", Long.toString(tweetsMaxID - 1));

			OAuth10Request request = getTwitterHelper().apiStatusesUserTimeline(queryParameters, new OAuthRequest.OnRequestCompleteListener() {
				@Override
				public void onSuccess(HootResult result) {
					JSONDeserializer<UserTimeline[]> deserializer = new JSONDeserializer<UserTimeline[]>(UserTimeline[].class);
					UserTimeline[] data = deserializer.getDeserializedResult(result.getResponseString());
					// An empty or unreadable page marks the tweet feed as ended for good;
					// followers and following end instead through a "0" cursor.
					if (data == null || data.length == 0) {
						getScrollHelper().setFeedEnded(true);
						getScrollHelper().endOfFeed();
					}
					else {
						User[] users = UserTimeline.getUsers(data);
						// The last element is the oldest tweet of a timeline page, which becomes
						// the bound for the next request.
						tweetsMaxID = data[data.length - 1].getId();
						tweetsAdapter = updateAdapter(tweetsAdapter, data, users);
					}
				}

				@Override
				public void onNewAccessTokenReceived(OAuth20Token accessToken) {}

				@Override
				public void onFailure(HootResult result) {
					toastFail(result, "Tweets");
				}
			});
			request.get();
		}
	}

	public void loadFollowingFeed() {
		// After the last page the request is skipped and only the loading state is closed.
		if (isLastCursor(followingCursor)) {
			getScrollHelper().endOfFeed();
		}
		else {
			Map<String, String> queryParameters = new HashMap<String, String>();
			String userId = getArguments().getString("userIdStr");
			queryParameters.put("user_id", userId);
			queryParameters.put("skip_status", "false");
			queryParameters.put("cursor", followingCursor);

			OAuth10Request request = getTwitterHelper().apiFriendsList(queryParameters, new OAuthRequest.OnRequestCompleteListener() {
				@Override
				public void onSuccess(HootResult result) {
					JSONDeserializer<FriendsList> deserializer = new JSONDeserializer<FriendsList>(FriendsList.class);
					FriendsList data = deserializer.getDeserializedResult(result.getResponseString());
					// An unreadable page ends the loading state and keeps the cursor for a retry.
					if (data == null) {
						getScrollHelper().endOfFeed();
						return;
					}
					Statuses[] statuses = FriendsList.getStatuses(data.getUsers());
					// The cursor is stored before the adapter update, so a page request made
					// during that update asks for the next page.
					followingCursor = data.getNext_cursor_str();
					followingAdapter = updateAdapter(followingAdapter, statuses, data.getUsers());
				}

				@Override
				public void onNewAccessTokenReceived(OAuth20Token accessToken) {}

				@Override
				public void onFailure(HootResult result) {
					toastFail(result, "Following");
				}
			});
			request.get();
		}
	}

	/**
	 * Works like loadFollowingFeed with its own cursor and adapter.
	 */
	public void loadFollowersFeed() {
		if (isLastCursor(followersCursor)) {
			getScrollHelper().endOfFeed();
		}
		else {
			Map<String, String> queryParameters = new HashMap<String, String>();
			String userId = getArguments().getString("userIdStr");
			queryParameters.put("user_id", userId);
			queryParameters.put("skip_status", "false");
			queryParameters.put("cursor", followersCursor);

			OAuth10Request request = getTwitterHelper().apiFollowersList(queryParameters, new OAuthRequest.OnRequestCompleteListener() {
				@Override
				public void onSuccess(HootResult result) {
					JSONDeserializer<FollowersList> deserializer = new JSONDeserializer<FollowersList>(FollowersList.class);
					FollowersList data = deserializer.getDeserializedResult(result.getResponseString());
					// An unreadable page ends the loading state and keeps the cursor unchanged, so
					// the same page is requested again next time.
					if (data == null) {
						getScrollHelper().endOfFeed();
						return;
					}
					Statuses[] statuses = FollowersList.getStatuses(data.getUsers());
					followersCursor = data.getNext_cursor_str();
					followersAdapter = updateAdapter(followersAdapter, statuses, data.getUsers());
				}

				@Override
				public void onNewAccessTokenReceived(OAuth20Token accessToken) {}

				@Override
				public void onFailure(HootResult result) {
					toastFail(result, "Followers");
				}
			});
			request.get();
		}
	}

	/*
	 * General Helpers
	 */

	private int getAdapterTag(TweetAdapter adapter) {
		// Anything that is neither the tweets nor the followers adapter counts as FOLLOWING_FEED,
		// including an adapter object that resetAdapters has replaced.
		return adapter == tweetsAdapter ? TWEETS_FEED : adapter == followersAdapter ? FOLLOWERS_FEED : FOLLOWING_FEED;
	}

	/**
	 * Returns null for a number outside the three feed constants.
	 */
	private TweetAdapter getAdapterByTag(int adapterTag) {
		TweetAdapter adapter = null;
		switch (adapterTag) {
		case TWEETS_FEED:
			adapter = tweetsAdapter;
			break;
		case FOLLOWING_FEED:
			adapter = followingAdapter;
			break;
		case FOLLOWERS_FEED:
			adapter = followersAdapter;
			break;
		}
		return adapter;
	}

	private int getCurrentFeed() {
		return getArguments().getInt(FEED_TO_LOAD);
	}

	/**
	 * The API returns "0" as the next cursor after the final page.
	 */
	private boolean isLastCursor(String cursor) {
		return cursor.equals("0");
	}

	/**
	 * With resetAdapter true the looked-up user replaces the current one through setCurrentUser,
	 * which drops all loaded feeds and reloads; with false the fields are merged into the
	 * arguments and only the display is rebound.
	 */
	private void requestUserInfo(final boolean resetAdapter) {
		Map<String, String> queryParameters = new HashMap<String, String>();
		String userId = getArguments().getString("userIdStr");
		queryParameters.put("user_id", userId);
		queryParameters.put("include_entities", "false");

		OAuth10Request request = getTwitterHelper().apiUsersLookup(queryParameters, new OAuthRequest.OnRequestCompleteListener() {
			@Override
			public void onSuccess(HootResult result) {
				JSONDeserializer<UsersLookup[]> deserializer = new JSONDeserializer<UsersLookup[]>(UsersLookup[].class);
				UsersLookup[] data = deserializer.getDeserializedResult(result.getResponseString());

				if (resetAdapter && data != null) {
					setCurrentUser(data[0].getUserBundle());
				}
				else if (data != null) {
					getArguments().putAll(data[0].getUserBundle());
					refreshDisplay();
				}

				// When the looked-up user is the app user, the application's stored copy is
				// refreshed from the merged arguments.
				if (data != null && data[0].getId() == HootieApplication.getInstance().getAppUserId())
					HootieApplication.getInstance().setAppUser(getArguments());

			}

			@Override
			public void onNewAccessTokenReceived(OAuth20Token accessToken) {}

			@Override
			public void onFailure(HootResult result) {
				toastFail(result, "Request User Information");
			}
		});

		request.get();
	}

	private void createFriendship() {
		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("user_id", getArguments().getString("userIdStr"));

		OAuth10Request request = getTwitterHelper().apiFriendshipsCreate(postParameters, new OAuthRequest.OnRequestCompleteListener() {
			@Override
			public void onSuccess(HootResult result) {
				// On success the app user's following count goes up through PreferencesHelper,
				// which can also fire userListener.
				ToastHelper.toastSuccess();
				PreferencesHelper.addFollowing();
				updateFollowing(true);
			}

			@Override
			public void onNewAccessTokenReceived(OAuth20Token accessToken) {}

			@Override
			public void onFailure(HootResult result) {
				// A 403 gets its own message; any other code is shown with its number. Either way
				// the button returns to "not following".
				int code = result.getResponseCode();
				switch (code) {
				case 403:
					ToastHelper.postToast(R.string.hoot_request_fail_403_create_friendship);
					break;
				default:
					ToastHelper.postToast(Integer.toString(code) + ": " + getString(R.string.hoot_request_fail));
					break;
				}
				updateFollowing(false);
			}
		});

		request.post();

	}

	private void destroyFriendship() {
		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("user_id", getArguments().getString("userIdStr"));

		OAuth10Request request = getTwitterHelper().apiFriendshipsDestroy(postParameters, new OAuthRequest.OnRequestCompleteListener() {
			@Override
			public void onSuccess(HootResult result) {
				// Mirrors createFriendship: on success the stored following count goes down, on
				// failure the button returns to "following".
				ToastHelper.toastSuccess();
				PreferencesHelper.removeFollowing();
				updateFollowing(false);
			}

			@Override
			public void onNewAccessTokenReceived(OAuth20Token accessToken) {}

			@Override
			public void onFailure(HootResult result) {
				int code = result.getResponseCode();
				switch (code) {
				case 403:
					ToastHelper.postToast(R.string.hoot_request_fail_403_destroy_friendship);
					break;
				default:
					ToastHelper.postToast(Integer.toString(code) + ": " + getString(R.string.hoot_request_fail));
					break;
				}
				updateFollowing(true);
			}
		});

		request.post();

	}

	/**
	 * Shared failure path of the feed loaders and the user lookup. It closes the loading state
	 * first and, after the message, reattaches the current feed's adapter, so a list detached by
	 * switchFeed is not left empty.
	 */
	private void toastFail(HootResult result, String tag) {
		int code = result.getResponseCode();
		getScrollHelper().endOfFeed();
		switch (code) {
		case 401:
			// For a 401 the message is prefixed with the profile's display name.
			ToastHelper.postToast(getArguments().getString("userName") + getString(R.string.hoot_request_fail_401));
			break;
		case 404:
			ToastHelper.postToast(getString(R.string.hoot_request_fail_404_user_lookup));
			break;
		case 429:
			ToastHelper.postToast(tag + " - " + getString(R.string.hoot_request_fail_429));
			break;
		default:
			ToastHelper.postToast(tag + " - " + getString(R.string.hoot_request_fail) + " Code:" + Integer.toString(code));
			break;
		}
		switchListAdapter(getAdapterByTag(getCurrentFeed()));
	}

	/**
	 * Updates the follow button and the stored following flag. The app user's following count is
	 * moved by PreferencesHelper on success only.
	 */
	private void updateFollowing(boolean following) {
		// The listener is told to refresh the main feed first, since follow changes affect what it
		// shows.
		getFragmentListener().onUpdateMainFeed();

		getArguments().putBoolean("following", following);
		getView().findViewById(R.id.button_profile_follow).setSelected(following);
		((Button) getView().findViewById(R.id.button_profile_follow)).setText(following ? R.string.profile_following_button : R.string.profile_follow_button);
	}

	// Overrides and Events

	@Override
	public void updateMainFeed() {
		// On the app user's own profile the header info is fetched again as well, without
		// resetting, since resetAdapters below already reloads.
		if (getArguments().getLong("userId") == HootieApplication.getInstance().getAppUserId())
			requestUserInfo(false);

		// Detach the list adapter and reload the feeds.
		wakeHootie();
		animator.detachAdapter(getListView(), getActivity());
		// resetAdapters ends in requestMoreData, so the feed currently selected is fetched again
		// from its first page.
		resetAdapters();
		super.updateMainFeed();
	}

	@Override
	public void onProfileClick(Bundle userBundle) {
		super.onProfileClick(userBundle);
	}

	/**
	 * Action updates are treated like main feed updates: a full reload.
	 */
	@Override
	public void updateActionFeed() {
		updateMainFeed();
	}

	public long getCurrentUserId() {
		return getArguments().getLong("userId");
	}

	/**
	 * Merges a new user's fields over the existing ones, so a key absent from the new Bundle keeps
	 * the previous user's value.
	 */
	public void setCurrentUser(Bundle userBundle) {
		getArguments().putAll(userBundle);

		// Detach the list adapter and reload the feeds.
		animator.detachAdapter(getListView(), getActivity());
		resetAdapters();

		refreshDisplay();
	}

	/**
	 * Fresh adapter objects replace the old ones, and the paging state returns to first-page
	 * values. The ended flag is cleared before requestMoreData, otherwise loadTweetFeed would send
	 * nothing.
	 */
	private void resetAdapters() {
		tweetsAdapter = new TweetAdapter(this);
		followersAdapter = new TweetAdapter(this);
		followingAdapter = new TweetAdapter(this);
		followersCursor = "-1";
		followingCursor = "-1";
		tweetsMaxID = 0;
		getScrollHelper().setFeedEnded(false);
		requestMoreData();
	}

	/**
	 * Replies and messages from this screen go to the shown profile's screen name.
	 */
	@Override
	public String getRecipient() {
		return getArguments().getString("screenName");
	}

	private boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The filter applies only to the adapter of the current feed; the other two stay unfiltered.
	 */
	@Override
	public void setFilter(String filter) {
		super.setFilter(filter);
		getAdapterByTag(getCurrentFeed()).setFilter(filter);
	}
	
	@Override
	public void removeFilter() {
		super.removeFilter();
		getAdapterByTag(getCurrentFeed()).removeFilter();
	}

	/**
	 * The listener is told first, then this fragment and its current adapter drop the filter.
	 */
	public void clearFilter() {
		getFragmentListener().onClearFilterRequest();
		removeFilter();
	}
	
	/**
	 * Only the adapter of the current feed is updated; the same id in another feed's adapter is
	 * left as it is.
	 */
	@Override
	protected void removeDeleteFlag(String idStr) {
		getAdapterByTag(getCurrentFeed()).removeDeleteFlag(idStr);
	}

	SharedPreferences.OnSharedPreferenceChangeListener userListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Only changes to these two keys refresh the profile; any other preference key is
			// ignored.
			String keys[] = { "numberOfTweets", "numberOfFollowing" };
			for (String singleKey : keys) {
				if (singleKey.equals(key)) {
					getArguments().putAll(HootieApplication.getInstance().getAppUser());

					// Update profile
					int firstPosition = getListView().getFirstVisiblePosition();
					View v = getListView().getChildAt(0);
					int topOffset = v != null ? v.getTop() : 0;

					refreshDisplay();
					setListAdapter(getAdapterByTag(getCurrentFeed()));

					getListView().setSelectionFromTop(firstPosition, topOffset);

					// One matching key is enough; returning skips the remaining key checks.
					return;
				}
			}
		}
	};
}
