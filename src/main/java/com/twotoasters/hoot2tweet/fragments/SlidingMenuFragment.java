/*
 * Shows the app's navigation drawer as a list: a header with the signed-in user's avatar, names
 * and tweet, following and follower counts, followed by the menu rows. A click on a row or on the
 * header becomes a tweets, mentions, messages, search or profile fragment. That fragment is reused
 * by tag from the fragment manager when one exists, and is handed to the hosting activity through
 * its FragmentListener. The highlighted row is kept in a static field of the adapter, set on each
 * click and restored from the activity's main fragment tag when the activity is created. While the
 * fragment is resumed, a preferences listener rebuilds the header whenever one of the counts
 * changes.
 */
package com.twotoasters.hoot2tweet.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;
import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.activities.MainActivity;
import com.twotoasters.hoot2tweet.customview.FontView;
import com.twotoasters.hoot2tweet.customview.MultiButton;
import com.twotoasters.hoot2tweet.listeners.FragmentListener;
import com.twotoasters.hoot2tweet.utils.model.images.ImageCacheManager;

public class SlidingMenuFragment extends ListFragment {

	
	/**
	 * These are the tags under which fragments are stored in the fragment manager; setSelection
	 * maps the main fragment's tag back to a row, and PROFILE has no row of its own.
	 */
	public static final String LOGIN = "login";
	public static final String TWEETS = "tweets";
	public static final String PROFILE = "profile";
	public static final String MENTIONS = "mentions";
	public static final String MESSAGES = "messages";
	public static final String SEARCH = "search";
	
	static final String TAG = "SlidingMenuFragment";
	/**
	 * The header is inflated once and rebound on every getHeader call, so the preferences listener
	 * can update the header that is already attached to the list.
	 */
	View header;
	Bundle userBundle;
	FragmentListener listener;
	SlidingMenuAdapter adapter;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sliding_menu, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// refreshDisplay must run first because it creates the adapter that setSelection writes
		// to; without it that field would still be null.
		refreshDisplay();
		setSelection();
		super.onActivityCreated(savedInstanceState);
	}

	private void refreshDisplay() {
		// The header is added while no adapter is attached, because older ListView versions reject
		// addHeaderView after setAdapter; the header then takes list position 0.
		this.setListAdapter(null);
		getListView().addHeaderView(getHeader());
		setListAdapter(getAdapter());
	}

	
	/**
	 * The adapter is built once from the string array resource, so the row count follows that
	 * array, while icons exist only for positions 0 to 3.
	 */
	private SlidingMenuAdapter getAdapter() {
		if (adapter == null) {
			String[] slidingMenu = getResources().getStringArray(R.array.SlidingMenu);
			adapter = new SlidingMenuAdapter(slidingMenu);	
		}
		return adapter;
	}
	
	
	public static class SlidingMenuAdapter extends BaseAdapter {
		/**
		 * Because the field is static, the highlight is shared by every adapter instance and
		 * survives a newly created fragment; -1 highlights no row.
		 */
		private static int selectedPosition = -1;
		private String[] array;
		
		SlidingMenuAdapter(String[] array) {
			this.array = array;
		}
		
		@Override
		public int getCount() {
			return array.length;
		}

		@Override
		public Object getItem(int position) {
			return array[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void setSelection(int position) {
			selectedPosition = position;
			// The redraw clears the old row's highlight as well as drawing the new one.
			notifyDataSetChanged();
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			// A recycled row keeps its child views in a ViewHolder tag, so findViewById runs only
			// when a row is first inflated.
			if (v == null) {
				holder = new ViewHolder();
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sliding_menu, null);
				holder.text = (FontView) v.findViewById(R.id.text_view_sliding_menu);
				holder.icon = (ImageView) v.findViewById(R.id.image_view_nav_icon);
				holder.selector = v.findViewById(R.id.view_nav_selectable);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			holder.text.setText(array[position]);
			// The same flag picks the pressed icon and sets the selected state of the selector
			// view.
			boolean showSelected = position == selectedPosition;
			holder.icon.setImageResource(getImage(showSelected, position, parent));
			holder.selector.setSelected(showSelected);
			return v;
		}
		
	    /**
	     * This picks the pressed or the normal icon for the four known rows; any other position
	     * leaves resId at 0.
	     */
	    private int getImage(boolean pressed, int position, ViewGroup parent) {
	    	int resId = 0;
	    	switch (position) {
	    	case 0:
	    		resId = pressed ? R.drawable.ic_menu_tweets_pressed : R.drawable.ic_menu_tweets;
	    		break;
	    	case 1:
	    		resId = pressed ? R.drawable.ic_menu_mentions_pressed : R.drawable.ic_menu_mentions;
	    		break;
	    	case 2:
	    		resId = pressed ? R.drawable.ic_menu_messages_pressed : R.drawable.ic_menu_messages;
	    		break;
	    	case 3:
	    		resId = pressed ? R.drawable.ic_menu_search_pressed : R.drawable.ic_menu_search;
	    		break;
	    	}
			return resId;
	    }

	    private static class ViewHolder {
	    	FontView text;
	    	ImageView icon;
	    	View selector;
	    }
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The header occupies list position 0, so shifting by one makes menu rows start at 0 and
		// turns a header click into -1, which opens the profile on its tweets.
		position = position - 1;
		Fragment newFragment = null;
		String tag = null;
		// The highlight moves before the switch; for a header click, profileClick sets -1 again.
		adapter.setSelection(position);
		switch (position) {
		case -1:
			profileClick(ProfileFragment.TWEETS_FEED);
			break;
		case 0:
			tag = TWEETS;
			newFragment = getFragment(new TweetsFragment(), tag);
			break;
		case 1:
			tag = MENTIONS;
			newFragment = getFragment(new MentionsFragment(), tag);
			break;
		case 2:
			tag = MESSAGES;
			newFragment = getFragment(new MessagesFragment(), tag);
			break;
		case 3:
			tag = SEARCH;
			newFragment = getFragment(new SearchFragment(), tag);
			break;
		}
		// newFragment stays null for a header click and for rows past 3, so launchFragment does
		// nothing; the profile is launched inside profileClick instead.
		launchFragment(newFragment, tag);
	}

	private FragmentListener getFragmentListener() {
		if (listener == null) {
			// The host activity is cast on first use, so it must implement FragmentListener or a
			// ClassCastException follows.
			listener = (FragmentListener) getActivity();
		}
		return listener;
		
	}
	
	/**
	 * If a fragment is already registered under the tag, it is returned and the instance passed in
	 * is dropped, so the existing fragment keeps its state.
	 */
	private Fragment getFragment(Fragment fragment, String tag) {
		Fragment f = getFragmentManager().findFragmentByTag(tag);
		if (f == null) {
			f = fragment;
		}
		return f;
	}
	
	private void launchFragment(Fragment newFragment, String tag) {
		// A detached fragment has no activity to hand the request to.
		if (newFragment != null && getActivity() != null) {
			getFragmentListener().onSlidingMenuRequest(newFragment, tag);
		}
	}
	
	private void setSelection() {
		// The host must be a MainActivity; tags that match no row, such as PROFILE, leave the
		// current selection unchanged.
		MainActivity activity = (MainActivity) getActivity();
		if (activity.getMainFragment() != null) {
			String tag = activity.getMainFragment().getTag();
			if (tag.equals(TWEETS)) {
				adapter.setSelection(0);
			} else if (tag.equals(MENTIONS)) {
				adapter.setSelection(1);
			} else if (tag.equals(MESSAGES)) {
				adapter.setSelection(2);
			} else if (tag.equals(SEARCH)) {
				adapter.setSelection(3);
			}
		}
	}
	
	private Bundle getUser() {
		if (userBundle == null) {
			// The user is fetched from the application only when the cache is empty, which the
			// preferences listener arranges after a count changes.
			userBundle = HootieApplication.getInstance().getAppUser();
		}
		return userBundle;
	}
	
	private View getHeader() {
		final Bundle user = getUser();
		if (header == null) {
			header = LayoutInflater.from(getActivity()).inflate(R.layout.view_header_nav, null);
		}
		NetworkImageView avatar = (NetworkImageView) header.findViewById(R.id.image_view_nav_avatar);
		avatar.setImageUrl(user.getString("profileImage"), ImageCacheManager.getInstance().getImageLoader());
		FontView name = (FontView) header.findViewById(R.id.text_view_nav_name);
		FontView screenName = (FontView) header.findViewById(R.id.text_view_nav_screenname);
		name.setText(user.getString("userName"));
		screenName.setText("@" + user.getString("screenName"));
		
		MultiButton tweetButton = (MultiButton) header.findViewById(R.id.multi_button_tweets);
		MultiButton followingButton = (MultiButton) header.findViewById(R.id.multi_button_following);
		MultiButton followersButton = (MultiButton) header.findViewById(R.id.multi_button_followers);
		
		tweetButton.setTextTop(Integer.toString(user.getInt("numberOfTweets")));
		followingButton.setTextTop(Integer.toString(user.getInt("numberOfFollowing")));
		followersButton.setTextTop(Integer.toString(user.getInt("numberOfFollowers")));
		
		// Each count button opens the profile on its matching feed.
		tweetButton.setOnClickListener(profileListener(ProfileFragment.TWEETS_FEED));
		followingButton.setOnClickListener(profileListener(ProfileFragment.FOLLOWING_FEED));
		followersButton.setOnClickListener(profileListener(ProfileFragment.FOLLOWERS_FEED));
		
		
		return header;
	}
	
	private View.OnClickListener profileListener(final int feedToLoad) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				profileClick(feedToLoad);
			}};
	}
	
	private void profileClick(int feedToLoad) {
		// feedToLoad is written into the cached user bundle itself, which then becomes, or is
		// merged into, the profile fragment's arguments.
		getUser().putInt("feedToLoad", feedToLoad);
		String tag = SlidingMenuFragment.PROFILE;
		ProfileFragment newFragment = (ProfileFragment) getFragment(new ProfileFragment(), tag);
		if (newFragment.getArguments() == null) {
			newFragment.setArguments(getUser());
		} else {
			// A reused profile fragment already has arguments, so the user fields, including the
			// new feedToLoad, are merged into them.
			newFragment.getArguments().putAll(getUser());
		}
		// -1 leaves every menu row unhighlighted while the profile is shown.
		adapter.setSelection(-1);
		launchFragment(newFragment, tag);
	}
	
	SharedPreferences.OnSharedPreferenceChangeListener userListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only tweet, following and follower count changes rebuild the header; other keys are ignored.
			for (String s : new String[] { "numberOfTweets", "numberOfFollowing", "numberOfFollowers"}) {
				if (s.equals(key)) {
					// Clearing the cache makes getHeader fetch the user again, and since the
					// header is already inflated, the new counts are written into the view on
					// screen.
					userBundle = null;
					getHeader();
					break;
				}
			}
		}
	};

	@Override
	public void onPause() {
		// The listener is registered only between onResume and onPause, so no header rebuild runs
		// while the fragment is paused.
		HootieApplication.getInstance().getApplicationPreferences().unregisterOnSharedPreferenceChangeListener(userListener);
		super.onPause();
	}

	@Override
	public void onResume() {
		HootieApplication.getInstance().getApplicationPreferences().registerOnSharedPreferenceChangeListener(userListener);
		super.onResume();
	}
}
