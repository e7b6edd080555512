/*
 * Shared base for the list adapters that draw tweet and message cards. It holds the one selected
 * row, the positions of rows marked deleted and the listener that receives clicks, and it builds
 * the click handlers that subclasses attach in getView. A card tap through showToolbar first
 * collapses any open toolbar among the visible children. It then records or clears the selection,
 * toggles this card's toolbar and, when the animation ends, asks the listener to scroll to the
 * selected row. A delete tap passes the id to the subclass through callParentalDelete and
 * remembers the row's position so the card shows its disable overlay. Timestamps are parsed with
 * the Statuses date formatter and shortened by buildTimeStamp, while subclasses supply the data,
 * the filtering and the row removal.
 */
package com.twotoasters.hoot2tweet.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.customview.FontView;
import com.twotoasters.hoot2tweet.listeners.AdapterListener;
import com.twotoasters.hoot2tweet.twitterapi.DirectMessages;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;
import com.twotoasters.hoot2tweet.utils.CustomAnimator;
import com.twotoasters.hoot2tweet.utils.ImageHelper;
import java.util.concurrent.TimeUnit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// the purpose of this class is to avoid multiple implementations of
// the very similar functionality for each adapter

public abstract class AdapterBase extends BaseAdapter {
	/**
	 * Passed as the duration to every expand and collapse call made by this class.
	 */
	public static final int ANIMATION_DURATION = 5;
	public static final String TAG = "AdapterBase";
	/**
	 * The subclass must assign this before any click handler or toolbar animation runs, because
	 * those call it with no null check.
	 */
	AdapterListener listener;

	CustomAnimator animator = new CustomAnimator();

	/**
	 * Maps the id of an item whose delete was tapped to its row position at that moment;
	 * subclasses show the disable overlay for the stored positions, and removeDeleteFlag drops an
	 * entry by id.
	 */
	Map<String, Integer> deletedPositions = new HashMap<String, Integer>();

	/**
	 * A value of -1 means no row is selected; otherwise it is the position whose toolbar should be
	 * open.
	 */
	protected int selectedPosition = -1;

	/**
	 * Caches one card's child views and is stored as the row view's tag, which is how
	 * removeSelection and animateToolbar reach the toolbars of visible rows.
	 */
	protected static class ViewHolder {
		RelativeLayout layout;
		FontView name, screenName, timeStamp, text, retweetName,
				retweetScreenName;

		ImageView retweet, lilTweeter;

		NetworkImageView image, tweetImage;

		ImageButton buttonTool1, buttonTool2, buttonTool3, buttonTool4,
				buttonTool5;

		View disable;

		LinearLayout toolbar;

		public ViewHolder(View convertView) {
			layout = (RelativeLayout) convertView.findViewById(R.id.relative_layout_card);

			buttonTool1 = (ImageButton) convertView.findViewById(R.id.button_toolbar_1);
			buttonTool2 = (ImageButton) convertView.findViewById(R.id.button_toolbar_2);
			buttonTool3 = (ImageButton) convertView.findViewById(R.id.button_toolbar_3);
			buttonTool4 = (ImageButton) convertView.findViewById(R.id.button_toolbar_4);
			buttonTool5 = (ImageButton) convertView.findViewById(R.id.button_toolbar_5);

			text = (FontView) convertView.findViewById(R.id.text_view_tweet);
			toolbar = (LinearLayout) convertView.findViewById(R.id.linear_layout_tweet_toolbar);

			// tweet data stuff
			image = (NetworkImageView) convertView.findViewById(R.id.image_view_tweet_avatar);
			name = (FontView) convertView.findViewById(R.id.text_view_tweet_user);
			screenName = (FontView) convertView.findViewById(R.id.text_view_tweet_at_user);
			timeStamp = (FontView) convertView.findViewById(R.id.text_view_tweet_time);
			retweet = (ImageView) convertView.findViewById(R.id.image_view_retweeted);
			retweetName = (FontView) convertView.findViewById(R.id.text_view_retweeted_name);
			retweetScreenName = (FontView) convertView.findViewById(R.id.text_view_retweeted_screenname);

			lilTweeter = (ImageView) convertView.findViewById(R.id.image_view_lil_tweeter);

			tweetImage = (NetworkImageView) convertView.findViewById(R.id.image_view_tweet_image);
			disable = convertView.findViewById(R.id.view_disable);
			// trying to hard called the layout params because I want the tweet
			// image to be a square and there is no way of doing this in xml
			int w = HootieApplication.getInstance().getDisplayWidth();
			int h = 0;
			if (w < 800) {
				h = w - ImageHelper.getDIP(112);
			} else {
				h = ImageHelper.getDIP(800) - ImageHelper.getDIP(112);
			}
			// reset height/width now
			tweetImage.getLayoutParams().height = h;
			tweetImage.getLayoutParams().width = h;
			// Each new card starts with no tweet image shown.
			tweetImage.setVisibility(View.GONE);
		}
	}

	/* **********************************************************
	 * 
	 * BaseAdapter required methods
	 *
	 ************************************************************ */

	@Override
	public int getCount() {
		// These are placeholder results, and a subclass overrides getCount, getItem and getView
		// with its own data.
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, so it moves whenever rows are deleted or filtered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/* ***********************************************************
	 *
	 * Custom adapter methods
	 *
	 ************************************************************ */
	
	public void removeSelection(ListView list) {
		// getChildAt only returns visible children, so the null check skips loop indexes beyond
		// them, and only toolbars that are currently expanded get toggled shut.
		if (getSelection() != -1) {
			ViewHolder holder;
			for(int i = 0; i < list.getCount(); i++ ) {
				View child = list.getChildAt(i);
				if ( child != null ) {
					holder = (ViewHolder) child.getTag();
					if (holder != null) {
						if ( animator.isExpanded(holder.toolbar)) {
							animator.smartExpander(holder.toolbar, AdapterBase.ANIMATION_DURATION);
						}
					}
				}
			}
		}
		// The selection is cleared even when none was set.
		removeSelection();
	}

	public void removeSelection() {
		selectedPosition = -1;
	}

	public int getSelection() {
		return selectedPosition;
	}

	protected void setSelection(int position) {
		selectedPosition = position;
	}

	protected void setMe(ViewHolder holder, User user, ViewGroup parent) {

		// Both branches set a color because recycled row views keep the background of the item
		// they showed before.
		holder.layout.setBackgroundColor(user.getId() == getMe() ? parent.getResources()
				.getColor(R.color.black_me) : Color.parseColor("#FFFFFF"));
	}

	protected long getMe() {
		// Read each time, so that the user signed in now is the one whose tweets are marked.
		return HootieApplication.getInstance().getAppUserId();
	}

	public void removeDeleteFlag(String id) {
		deletedPositions.remove(id);
		notifyDataSetChanged();
	}

	public View.OnClickListener delete(final String id, final ViewHolder holder, final int position) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// user of adapter must call the adapterlistener and call their
				// respective actiontask to delete these items from
				// the server
				callParentalDelete(id);
				
				// The overlay is tied to this position until removeDeleteFlag is called with the
				// same id.
				deletedPositions.put(id, position);

				// Shows the overlay at once on the tapped card, without waiting for the list to
				// redraw.
				holder.disable.setVisibility(View.VISIBLE);
				// remove toolbar
				animator.collapse(holder.toolbar, AdapterBase.ANIMATION_DURATION);
				// reset selection
				removeSelection();
			}
		};
	}

	protected View.OnClickListener getTimeStampClickListener(final Statuses status, final User user) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the status only when both the status and its author are known, passing the
				// screen name and the status id as text.
				if (status != null && user != null) {
					listener.onTwitterWebsite(user.getScreen_name(), Long.toString(status.getId()));
				}
			}
		};
	}

	protected View.OnClickListener getProfileClickListener(final User user) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user is not checked for null here, so callers must pass a real one.
				listener.onProfileClick(user.getUserBundle());
			}
		};
	}

	public View.OnClickListener showToolbar(final ViewGroup parent, final ViewHolder holder,
			final int listSize, final int position) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// if enabled above cells collapse
				if (listener.isToolbarEnabled()) {
					animateToolbar(parent, holder, listSize, position);
				}
			}
		};
	}

	private void animateToolbar(final ViewGroup parent, final ViewHolder holder,
			final int listSize, final int position) {
		ViewHolder temp;
		// collapse above views
		for (int i = 0; i < listSize; i++) {
			// Loops over listSize indexes; indexes past the visible children return null and are
			// skipped.
			View view = parent.getChildAt(i);

			if (view != null) {
				temp = (ViewHolder) view.getTag();
				if (temp != null) {
					if (animator.isExpanded(temp.toolbar)) {
						animator.smartExpander(temp.toolbar, AdapterBase.ANIMATION_DURATION);
					}
				}
			}
		}

		// expand this view
		if (!animator.isExpanded(holder.toolbar)) {
			setSelection(position);
		} else {
			setSelection(-1);
		}
		
		smartExpandToolbar(holder);
	}
	
	protected void smartExpandToolbar(final ViewHolder holder) {
		animator.smartExpander(holder.toolbar, AdapterBase.ANIMATION_DURATION,
				new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Scrolls only if a row is still selected when the animation ends, so closing a
				// toolbar does not move the list.
				if (getSelection() != -1) {
					listener.onScrollToItem(getSelection());
				}
			}
		});
	}

	/* ***********************************************************
	 *
	 * Helper functions
	 *
	 ************************************************************ */

	protected String getTimeStamp(Statuses status) {

		String timeStamp = null;

		// A missing status or creation time gives an empty string, but a time that fails to parse
		// leaves the result null after the stack trace is printed.
		if (status != null && status.getCreated_at() != null) {

			SimpleDateFormat formatter = Statuses.getDateFormatter();

			try {
				Date date = formatter.parse(status.getCreated_at());
				timeStamp = buildTimeStamp(date);

			} catch (ParseException e) {

				e.printStackTrace();
			}

		} else {
			timeStamp = "";
		}

		return timeStamp;
	}

	protected String getTimeStamp(List<DirectMessages> messages, int position) {

		String timeStamp = null;

		// The row is read with get(position), so position must be inside the list; the result
		// rules are the same as for the status version.
		if (messages.get(position) != null && messages.get(position).getCreated_at() != null) {

			SimpleDateFormat formatter = Statuses.getDateFormatter();

			try {
				Date date = formatter.parse(messages.get(position).getCreated_at());

				timeStamp = buildTimeStamp(date);

			} catch (ParseException e) {

				e.printStackTrace();
			}

		} else {
			timeStamp = "";
		}

		return timeStamp;
	}

	private String buildTimeStamp(Date date) {
		Calendar tweetCal = Calendar.getInstance();
		tweetCal.setTime(date);
		Calendar currentCal = Calendar.getInstance();

		String timeStamp;

		// Each difference is truncated to whole units, so 90 seconds gives diffSeconds 90 and
		// diffMinutes 1, which the chain below turns into "1m".
		long diffHours = TimeUnit.MILLISECONDS.toHours(
				currentCal.getTimeInMillis() - tweetCal.getTimeInMillis());

		long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(
				currentCal.getTimeInMillis() - tweetCal.getTimeInMillis());

		long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(
				currentCal.getTimeInMillis() - tweetCal.getTimeInMillis());

		SimpleDateFormat originalSDF = new SimpleDateFormat("dd MMM hh:mm:ss",
				Locale.getDefault());

		// A creation time later than the device clock gives negative differences and is shown as
		// "now".
		if (diffSeconds < 0 || diffMinutes < 0 || diffHours < 0) {
			timeStamp = "now";
		} else if (diffSeconds < 60) {
			timeStamp = Long.toString(diffSeconds) + "s";
		} else if (diffMinutes < 60) {
			timeStamp = Long.toString(diffMinutes) + "m";
		} else if (diffHours < 24) {
			// For example, 3 hours 5 minutes gives "3h", while anything from 24 hours on falls
			// through to the day and month form.
			timeStamp = Long.toString(diffHours) + "h";
		} else {
			SimpleDateFormat simpleSDF = new SimpleDateFormat("dd MMM", Locale.getDefault());
			timeStamp = simpleSDF.format(tweetCal.getTime());
		}
		// drop a leading zero, e.g. from the day of month, but not the whole number of "0s"
		if (timeStamp.length() > 2 && timeStamp.subSequence(0, 1).equals("0")) {
			timeStamp = timeStamp.substring(1, timeStamp.length());
		}
		return timeStamp;
	}

	/* ***********************************************************
	 *
	 * Abstract methods
	 *
	 ************************************************************ */

	abstract void callParentalDelete(String id);

	/**
	 * setFilter narrows the shown rows, getFilter and isFiltered report the current state, and
	 * removeFilter brings back all rows.
	 */
	public abstract void setFilter(String newFilter);

	public abstract String getFilter();

	public abstract void removeFilter();

	public abstract boolean isFiltered();

	/**
	 * Removes the row at position from the subclass's data.
	 */
	protected abstract void deleteItem(int position);
}
