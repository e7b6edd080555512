/*
 * List adapter for direct-message cards that keeps four parallel lists, messages, users, markup
 * text and states, all indexed by row position, so every change must touch each of them at the
 * same index. The constructor fills markUp with plain copies of the text and then starts
 * AsyncMarkUp, which replaces those entries on a worker thread with hyperlinked text when there is
 * no states list or with colored markup when there is one. getView binds a row from these lists
 * and wires the toolbar, delete, conversation and profile handlers from AdapterBase. Filtering
 * copies the lists into backups on first use and rebuilds the shown lists from backup rows whose
 * text, name or screen name contain the filter, ignoring case; removeFilter swaps the backups back
 * in.
 */
package com.twotoasters.hoot2tweet.adapters;

import android.annotation.SuppressLint;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.fragments.BaseFragment;
import com.twotoasters.hoot2tweet.twitterapi.DirectMessages;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;
import com.twotoasters.hoot2tweet.utils.EntitiesHelper;
import com.twotoasters.hoot2tweet.utils.ThreadPoolAsyncTask;
import com.twotoasters.hoot2tweet.utils.model.images.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

public class MessagesAdapter extends AdapterBase {
	static final String TAG = "MessagesAdapter";

	/**
	 * Entry i of messages, users, markUp and states describes one row; getView reads users and
	 * markUp at every position of messages, so they must be at least as long.
	 */
	List<DirectMessages> messages;
	List<User> users;
	List<SpannableStringBuilder> markUp;
	/**
	 * Holds one value per row, read by checkState; null or empty means no state icons, and whether
	 * it is null also decides the markup style in AsyncMarkUp.
	 */
	List<Integer> states;

	/**
	 * These hold the full unfiltered lists while isFiltered is true and stay null until the first
	 * filter.
	 */
	List<DirectMessages> backupMessages;
	List<User> backupUsers;
	List<SpannableStringBuilder> backupMarkUp;
	List<Integer>backupStates;

	private BaseFragment parentFragment;
	private EntitiesHelper entitiesHelper;

	private boolean isFiltered = false;
	private String filter;

	// states of interest
	public static final int NEW = 0;
	public static final int READ = 1;
	public static final int REPLIED = 2;
	public static final int UNKNOWN = 3;

	/* ***********************************************************
	 *
	 * Constructors
	 *
	 ************************************************************ */

	public MessagesAdapter(BaseFragment parentFragment, List<DirectMessages> messages,
			List<User> users) {
		// init markup
		markUp = new ArrayList<SpannableStringBuilder>();

		// With no states list, AsyncMarkUp builds hyperlinked text and the state icons stay
		// hidden.
		init(parentFragment, messages, users);
	}

	public MessagesAdapter(BaseFragment parentFragment, List<DirectMessages> messages,
			List<User> users, List<Integer> states) {
		// init markup
		markUp = new ArrayList<SpannableStringBuilder>();

		// states must be set before init starts the markup task, which picks its path by it.
		this.states = states;
		init(parentFragment, messages, users);
	}

	private void init(BaseFragment parentFragment, List<DirectMessages> messages,
			List<User> users) {
		this.parentFragment = parentFragment;
		// The fragment also serves as the AdapterListener that receives every click and delete.
		this.listener = parentFragment;
		this.messages = messages;
		this.users = users;

		// add markup to messages array.
		for (int i = markUp.size(); i < messages.size(); i++) {
			// The loop starts at markUp.size(), which is zero here, so each message gets a plain
			// entry and markUp matches messages in length before the task runs.
			SpannableStringBuilder str = new SpannableStringBuilder(messages.get(i).getText());
			markUp.add(str);
		}

		// add async to preparse url
		AsyncMarkUp thread = new AsyncMarkUp();
		// Entries are replaced in place, so a row shows the marked-up text the next time getView
		// binds it.
		thread.execute();
	}

	/* ***********************************************************
	 *
	 * Misc
	 *
	 ************************************************************ */

	private BaseFragment getParentFragment() {
		return parentFragment;
	}

	private EntitiesHelper getEntitiesHelper() {

		// Built on first use, which happens inside AsyncMarkUp on its worker thread.
		if (entitiesHelper == null) {
			entitiesHelper = new EntitiesHelper(getParentFragment());
		}

		return entitiesHelper;
	}

	public void setStates(List<Integer> states) {
		// The new list must be empty, null or as long as messages, because checkState reads it by
		// row position; markup is not rebuilt.
		this.states = states;
		notifyDataSetChanged();
	}

	/* ***********************************************************
	 *
	 * Base Adapter Methods
	 *
	 ************************************************************ */

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card, null);

			// holder stuff...
			holder = new ViewHolder(convertView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Recycled views are reset here, so the overlay appears only at positions stored by a
		// delete tap.
		holder.disable.setVisibility(deletedPositions.values().contains(position) ? View.VISIBLE
				: View.GONE);

		// me mode
		setMe(holder, users.get(position), parent);

		// remove retweet stuff, not being used
		hideRetweetViews(holder);

		// show the toolbar only for the selected row
		if (position == selectedPosition) {
			holder.toolbar.setVisibility(View.VISIBLE);
			// Resets the height to WRAP_CONTENT so the selected row's toolbar is drawn at its
			// natural size when the row is rebound.
			holder.toolbar.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else if (holder.toolbar.getVisibility() == View.VISIBLE) {
			holder.toolbar.setVisibility(View.GONE);
		}

		// if enabled
		if (listener.isToolbarEnabled()) {
			// hide unused toolbar buttons
			holder.buttonTool2.setVisibility(View.GONE);
			holder.buttonTool3.setVisibility(View.GONE);
			holder.buttonTool4.setVisibility(View.GONE);
			holder.buttonTool5.setVisibility(View.GONE);

			// delete listener
			holder.buttonTool1.setImageResource(R.drawable.ic_toolbar_delete);
			// Only the first toolbar button is used, and it deletes this message by its id string.
			holder.buttonTool1.setOnClickListener(delete(messages.get(position).getId_str(), holder,
					position));

			// getCount is the loop bound used when collapsing the toolbars of the other visible
			// rows.
			View.OnClickListener timeStamp = showToolbar(parent, holder, getCount(), position);

			// add listeners
			holder.layout.setOnClickListener(timeStamp);
			holder.text.setOnClickListener(timeStamp);
		} else {
			// Without the toolbar, a tap reports the sender's screen name and the row to the
			// listener to open the conversation.
			View.OnClickListener onTextClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onTextClick(users.get(position).getScreen_name(), position);
				}
			};
			
			// view conversation
			holder.text.setOnClickListener(onTextClick);
			holder.layout.setOnClickListener(onTextClick);
		}

		populateItem(holder, position, parent);

		// read, unread, responded,
		checkState(holder, position);

		// profile clicks
		View.OnClickListener profileClick = getProfileClickListener(users.get(position));
		// The avatar, name, screen name and timestamp all open the row user's profile.
		holder.image.setOnClickListener(profileClick);
		holder.name.setOnClickListener(profileClick);
		holder.screenName.setOnClickListener(profileClick);
		holder.timeStamp.setOnClickListener(profileClick);

		return convertView;
	}

	private void hideRetweetViews(ViewHolder holder) {
		holder.retweet.setVisibility(View.GONE);
		holder.retweetName.setVisibility(View.GONE);
		holder.retweetScreenName.setVisibility(View.GONE);
	}

	private void populateItem(ViewHolder holder, int position, ViewGroup parent) {
		// Shows the plain copy until AsyncMarkUp has replaced this entry.
		holder.text.setText(markUp.get(position));
		holder.timeStamp.setText(getTimeStamp(messages, position));

		holder.name.setText(users.get(position).getName());

		holder.screenName.setText("@" + users.get(position).getScreen_name());
		holder.image.setImageUrl(users.get(position).getProfile_image_url_https(),
				ImageCacheManager.getInstance().getImageLoader());
	}

	private void checkState(ViewHolder holder, int position) {

		// INVISIBLE rather than GONE keeps the icon's space, so the card layout does not shift.
		if (states == null || states.size() == 0) {
			holder.lilTweeter.setVisibility(View.INVISIBLE);
		} else {
			holder.lilTweeter.setVisibility(View.VISIBLE);

			// The icon is made visible first, so UNKNOWN must hide it again, and any other value
			// leaves whatever image the recycled view had.
			switch (states.get(position)) {
				case MessagesAdapter.NEW:
					holder.lilTweeter.setImageResource(R.drawable.ic_item_message_new);
					break;
				case MessagesAdapter.READ:
					holder.lilTweeter.setImageResource(R.drawable.ic_item_message_read);
					break;
				case MessagesAdapter.REPLIED:
					holder.lilTweeter.setImageResource(R.drawable.ic_item_message_replied);
					break;
				case MessagesAdapter.UNKNOWN:
					holder.lilTweeter.setVisibility(View.INVISIBLE);
					break;
				default:
					break;
			}
		}
	}

	/* ***********************************************************
	 *
	 * Overriden
	 *
	 ************************************************************ */

	@Override
	void callParentalDelete(String id) {
		listener.onDeleteMessage(id);
	}

	@Override
	protected synchronized void deleteItem(int position) {
		// This does not notify the list view, so the caller must call notifyDataSetChanged.
		// While filtered, the row also leaves the backups that removeFilter restores.
		if (isFiltered) {
			// The filtered list holds the same objects as the backups, so indexOf finds this row's
			// backup entry.
			int i = backupMessages.indexOf(messages.get(position));
			backupUsers.remove(i);
			backupMessages.remove(i);
			backupMarkUp.remove(i);
			if (backupStates != null) {
				backupStates.remove(i);
			}
		}
		users.remove(position);
		messages.remove(position);
		markUp.remove(position);
		// An empty states list stands for no icons and has no entry to remove.
		if (states != null && !states.isEmpty()) {
			states.remove(position);
		}
	}
	
	@Override
	public synchronized void setFilter(String newFilter) {
		// A null or empty filter behaves exactly like removeFilter.
		if (newFilter == null || newFilter.equals("")) {
			removeFilter();
		} else {
			filter = newFilter;

			// Backups are taken only on the first filter, so a later call, such as "ab" after "a",
			// searches all rows and not just the earlier results.
			if (!isFiltered) {
				// backup data
				backupMessages = new ArrayList<DirectMessages>(messages);
				backupUsers = new ArrayList<User>(users);
				backupMarkUp = new ArrayList<SpannableStringBuilder>(markUp);
				backupStates = states != null 
						? new ArrayList<Integer>( states ) 
								: null;

				isFiltered = true;
			}

			// clear current arrays
			messages = new ArrayList<DirectMessages>();
			users = new ArrayList<User>();
			markUp = new ArrayList<SpannableStringBuilder>();
			// With no backup states this stays an empty list, which checkState treats as no icons.
			states = new ArrayList<Integer>();

			int count = backupMessages.size();

			for ( int i = 0; i < count; i++ ) {

				if ( containsFilter( newFilter, i ) ) {
					messages.add( backupMessages.get( i ) );
					users.add(backupUsers.get( i ) );
					markUp.add( backupMarkUp.get( i ) );
					
					if ( backupStates != null ) {
						states.add( backupStates.get( i ) );
					}
				}
			}

			// displayed new items;
			notifyDataSetChanged();
		}
	}
	
	@SuppressLint("DefaultLocale")
	private boolean containsFilter( String f, int i ) {
		// Compares case-insensitively against the backup row i, so every call checks the full data
		// set.
		return backupMarkUp.get(i).toString().toLowerCase().contains(f.toLowerCase())
				|| backupUsers.get(i).getName().toLowerCase().contains(f.toLowerCase())
				|| backupUsers.get(i).getScreen_name().toLowerCase().contains(f.toLowerCase());
	}

	@Override
	public synchronized void removeFilter() {
		if (isFiltered) {
			// set them back
			messages = backupMessages;
			users = backupUsers;
			markUp = backupMarkUp;
			// This may bring back null when the adapter was built without states.
			states = backupStates;
			isFiltered = false;
			filter = null;

			// updated that data changed
			notifyDataSetChanged();
		}
	}

	@Override
	public boolean isFiltered() {
		return isFiltered;
	}

	@Override
	public String getFilter() {
		return filter;
	}

	/* ***********************************************************
	 *
	 * Async Tasks
	 *
	 ************************************************************ */

	private class AsyncMarkUp extends ThreadPoolAsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... args) {
			// Locked like deleteItem, setFilter and removeFilter, which change or replace the lists.
			synchronized (MessagesAdapter.this) {
				for (int i = 0; i < messages.size(); i++) {
					// The bound on markUp.size() skips rows whose markup entry is missing, and
					// null messages or texts keep their plain copy.
					if (messages.get(i) != null && messages.get(i).getText() != null && i < markUp.size()) {
						// The style is chosen from states as it is when the task runs: hyperlinks
						// through the fragment's EntitiesHelper, or static markup colored red_tt.
						if (states == null) {
							markUp.set(i, getEntitiesHelper().hyperUpTweet(messages.get(i).getText(),
									messages.get(i).getEntities()));
						} else {
							markUp.set(i, EntitiesHelper.markUpTweet(messages.get(i).getText(),
									messages.get(i).getEntities(),
									HootieApplication.getInstance().getResources().getColor(R.color.red_tt)));
						}
					}
				}
			}
			return null;
		}
	}
}
