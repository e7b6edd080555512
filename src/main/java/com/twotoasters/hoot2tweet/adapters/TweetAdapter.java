/*
 * Backs a list of tweet cards with parallel arrays of statuses and users, plus a marked-up text
 * list and a timestamp list, all indexed by the same row position. addData appends rows and seeds
 * each new row with plain text. It then starts a background task that swaps in highlighted markup
 * and re-applies any pending filter on the UI thread. getView binds a recycled card and wires
 * click handlers that call back into the parent fragment, which serves as the listener. Filtering
 * replaces the live lists with matching subsets and keeps the full lists in backup fields until
 * removeFilter puts them back.
 */
package com.twotoasters.hoot2tweet.adapters;

import android.annotation.SuppressLint;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.fragments.BaseFragment;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;
import com.twotoasters.hoot2tweet.utils.EntitiesHelper;
import com.twotoasters.hoot2tweet.utils.ImageHelper;
import com.twotoasters.hoot2tweet.utils.ThreadPoolAsyncTask;
import com.twotoasters.hoot2tweet.utils.model.images.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

public class TweetAdapter extends AdapterBase {

    public static final String SELECTED_POSITION = "selected_position";
    static final String TAG = "TweetAdapter";

    private BaseFragment parentFragment;
    private Statuses[] statuses = new Statuses[0];
    private User[] users  = new User[0];
    private String filter;
    /**
     * Static, so it is shared by every adapter instance; 0 means the colour has not been loaded
     * yet.
     */
    private static int color;

    /**
     * One entry per status, in the same order: plain text at first, then replaced by highlighted
     * text once AsyncMarkUp reaches that index.
     */
    private List<SpannableStringBuilder> markUp =  new ArrayList <SpannableStringBuilder>();
    /**
     * setFilter does nothing but store the filter text until this is true, so filtered rows always
     * copy finished markup.
     */
    private boolean hasMarkUpFinished;
    private List<String> timeStamps = new ArrayList<String>();

    /**
     * While isFiltered is true, the backup fields hold the full lists and the live fields hold
     * only the matching rows.
     */
    private boolean isFiltered;
    private List<SpannableStringBuilder> backupMarkUp;
    private Statuses[] backupStatuses;
    private User[] backupUsers;
    private List<String> backupTimeStamps;


    public TweetAdapter(final BaseFragment parentFragment) {
        this.parentFragment = parentFragment;
        this.listener = parentFragment;
    }

    private BaseFragment getParentFragment() {
        return parentFragment;
    }

    /**
     * Resources are read only while the fragment is added. While it is detached this returns 0,
     * and a later call tries again.
     */
    private int getColor() {
        if (color == 0 && getParentFragment() != null && getParentFragment().isAdded()) {
            color = getParentFragment().getResources().getColor(R.color.red_tt);
        }
        return color;
    }

    @Override
    public int getCount() {
        // users is briefly null while setFilter rebuilds the lists, so the count is reported as 0
        // then.
        return (users == null ? 0 : users.length);
    }

    @Override
    public Object getItem(final int position) {
        // The item is the row's own user, not the retweeted author.
        return users[position];
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public User getUser(final int position) {
        return users[position];
    }

    public Statuses getStatuses(final int position) {
        return statuses[position];
    }

    @Override
    public View getView(final int position, View vi, final ViewGroup parent) {
        ViewHolder holder;

        // A view with no ViewHolder tag is inflated fresh instead of being reused.
        if (vi == null || vi.getTag() == null) {
            vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card, null);
            holder = new ViewHolder(vi);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder)vi.getTag();
        }

        // The toolbar opens only on the selected row, and only when the listener allows it. Other
        // rows hide a toolbar left over from recycling.
        if (position == selectedPosition && listener.isToolbarEnabled()) {
            holder.toolbar.setVisibility(View.VISIBLE);
            holder.toolbar.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else if (holder.toolbar.getVisibility() == View.VISIBLE) {
            holder.toolbar.setVisibility(View.GONE);
        }

        // Rows listed in deletedPositions get the disable overlay.
        if (deletedPositions.values().contains(position)) {
            holder.disable.setVisibility(View.VISIBLE);
        } else {
            holder.disable.setVisibility(View.GONE);
        }

        setMe(holder, users[position], parent);
        // For a retweet the card body shows the original tweet and its author. The retweeter is
        // added by setupRetweet.
        populateItem(holder, getRetweetStatus(position), getRetweetUser(position), position, parent);
        setupRetweet(position, holder);
        setupToolbar(holder, statuses[position], users[position], parent, position);

        View.OnClickListener toolbarListener = showToolbar(parent, holder, getCount(), position);
        holder.layout.setOnClickListener(toolbarListener);
        holder.text.setOnClickListener(toolbarListener);

        // The avatar and the names open the displayed author's profile, which is the original
        // author for a retweet.
        View.OnClickListener profile = getProfileClickListener(getRetweetUser(position));
        holder.image.setOnClickListener(profile);
        holder.name.setOnClickListener(profile);
        holder.screenName.setOnClickListener(profile);

        // The timestamp handler gets the row's own status and user, not the retweeted ones.
        holder.timeStamp.setOnClickListener(getTimeStampClickListener(statuses[position], users[position]));

        return vi;
    }

    private void setupToolbar(final ViewHolder holder, final Statuses status, final User user, final ViewGroup parent, final int position) {
        // Reply is wired even when the row has no status.
        holder.buttonTool1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                listener.onReply(user);
            }
        });

        if (status != null) {
            // A recycled row may have had them hidden for an entry without status.
            holder.buttonTool2.setVisibility(View.VISIBLE);
            holder.buttonTool4.setVisibility(View.VISIBLE);
            holder.buttonTool5.setVisibility(View.VISIBLE);
            // On the user's own tweet the second button deletes instead of retweeting.
            if (getMe() == user.getId()) {
                holder.buttonTool2.setImageResource(R.drawable.ic_toolbar_delete);
                holder.buttonTool2.setOnClickListener(delete(status.getId_str(), holder, position));
            } else {
                holder.buttonTool2.setSelected(status.getRetweeted());
                holder.buttonTool2.setImageResource(R.drawable.selector_toolbar_reweet);
                holder.buttonTool2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        listener.onRetweet(v, status.getId());
                    }
                });
            }

            holder.buttonTool3.setSelected(status.getFavorited());
            // Favourite is hidden on retweet rows.
            holder.buttonTool3.setVisibility(isRetweet(position)?View.GONE:View.VISIBLE);
            holder.buttonTool3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    listener.onFavorite(v, status);
                }
            });

            holder.buttonTool4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    listener.onShare(user.getScreen_name(), status.getId_str());
                }
            });

            holder.buttonTool5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Details open the original tweet and its author when the row is a retweet.
                    listener.onTweetDetails(getRetweetUser(position), getRetweetStatus(position));
                }
            });
        } else {
            // Without a status only the reply button stays visible.
            holder.buttonTool2.setVisibility(View.GONE);
            holder.buttonTool3.setVisibility(View.GONE);
            holder.buttonTool4.setVisibility(View.GONE);
            holder.buttonTool5.setVisibility(View.GONE);
        }
    }

    private void populateItem(final ViewHolder holder, final Statuses status, final User user, final int position, final ViewGroup parent) {
        if (status != null && markUp != null && status.getCreated_at() != null) {
            // Falls back to the raw text when no markup entry exists yet for this position.
            holder.text.setText(markUp.size() > position?markUp.get(position):status.getText());
            // Timestamps are used only when their list is the same length as statuses; otherwise
            // the field is blanked rather than showing a timestamp from another row.
            if (timeStamps.size() == statuses.length) {
                holder.timeStamp.setText(timeStamps.get(position));
            } else {
                holder.timeStamp.setText("");
            }
        } else {
            holder.text.setText("");
            holder.timeStamp.setText("");
        }

        // Only the first media entry is shown, with the feed size suffix added to its URL.
        if (status != null && status.getEntities().getMedia().size() > 0) {
            holder.tweetImage.setVisibility(View.VISIBLE);
            String url = status.getEntities().getMedia().get(0).getMediaUrl() + ImageHelper.getMaxFeedImageSize();
            holder.tweetImage.setImageUrl(url, ImageCacheManager.getInstance().getImageLoader());
        } else {
            holder.tweetImage.setVisibility(View.GONE);
        }

        // user is the displayed author passed from getView, so for a retweet this is the original
        // author.
        holder.name.setText(user.getName());
        holder.screenName.setText("@" + user.getScreen_name());

        String url = user.getProfile_image_url_https();
        holder.image.setDefaultImageResId(R.drawable.item_pic_loading);
        holder.image.setImageUrl(url, ImageCacheManager.getInstance().getImageLoader());
    }

    private void setupRetweet(final int position, final ViewHolder holder) {
        // The retweet header shows only when the row's user differs from the displayed author. The
        // header names the row's own user and links to that profile.
        if (users[position].getId() == getRetweetUser(position).getId()) {
            holder.retweet.setVisibility(View.GONE);
            holder.retweetScreenName.setVisibility(View.GONE);
            holder.retweetName.setVisibility(View.GONE);
        } else {
            holder.retweet.setVisibility(View.VISIBLE);
            holder.retweetScreenName.setVisibility(View.VISIBLE);
            holder.retweetName.setVisibility(View.VISIBLE);
            holder.retweetScreenName.setText("@" + users[position].getScreen_name());
            holder.retweetName.setText(users[position].getName());

            final View.OnClickListener retweet = getProfileClickListener(users[position]);
            holder.retweetName.setOnClickListener(retweet);
            holder.retweetScreenName.setOnClickListener(retweet);
        }
    }

    private User getRetweetUser(final int position) {
        // Falls back to the row's user when the retweeted status carries no user.
        return isRetweet(position) && statuses[position].getRetweetedStatus().getUser() != null ? statuses[position].getRetweetedStatus().getUser() : users[position];
    }

    private Statuses getRetweetStatus(final int position) {
        return isRetweet(position) ? statuses[position].getRetweetedStatus() : statuses[position];
    }

    private boolean isRetweet(final int position) {
        // A row with a null status is never treated as a retweet.
        return statuses[position] != null && statuses[position].getRetweetedStatus() != null;
    }

    @Override
    void callParentalDelete(final String idStr) {
        // Passes the tweet's id string on to the listener.
        listener.onDeleteTweet(idStr);
    }

    public void addData(final Statuses status, final User user) {
        addData(status, user, true);
    }

    public void addData(final Statuses status, final User user, final boolean setMarkup) {
        // Wraps the single entries into one-element arrays for the array overload.
        Statuses[] statuses = { status };
        User[] users = { user };
        addData(statuses, users, setMarkup);
    }

    public void addData(final Statuses[] statuses, final User[] users) {
        addData(statuses, users, true);
    }


    /**
     * Appends by copying into new, longer arrays: with 3 existing and 2 new statuses, indices 0 to
     * 2 keep the old entries and 3 to 4 take new ones. It is synchronized so it does not overlap
     * AsyncMarkUp's writes to markUp.
     */
    public synchronized void addData(final Statuses[] statuses, final User[] users, final boolean setMarkup) {
        // A null array, left by setFilter, counts as empty.
        if (this.statuses == null) {
            this.statuses = new Statuses[0];
        }
        int i;
        int mStatsSize = this.statuses.length;
        int statsSize = mStatsSize + statuses.length;
        Statuses[] tempStats = new Statuses[statsSize];
        for (i = 0; i < statsSize; i++) {
            if (i < mStatsSize) {
                tempStats[i] = this.statuses[i];
            } else {
                tempStats[i] = statuses[i - mStatsSize];
            }
        }
        this.statuses = tempStats;

        if (this.users == null) {
            this.users = new User[0];
        }
        int mUsersSize = this.users.length;
        int usersSize = mUsersSize + users.length;
        User[] tempUsers = new User[usersSize];

        for (i = 0; i < usersSize; i++) {
            if (i < mUsersSize) {
                tempUsers[i] = this.users[i];
            } else {
                tempUsers[i] = users[i - mStatsSize];
            }
        }

        this.users = tempUsers;

        // Only rows past the current markUp size are seeded. With 3 markup entries and 5 statuses,
        // indices 3 and 4 get plain text and the task is given the range (3, 5).
        if (setMarkup) {
            int initSize = markUp.size();
            for (i = markUp.size(); i < this.statuses.length; i++) {
                if (this.statuses[i] != null && this.statuses[i].getText() != null) {
                    SpannableStringBuilder string = new SpannableStringBuilder(this.statuses[i].getText());
                    markUp.add(string);
                } else {
                    SpannableStringBuilder string = new SpannableStringBuilder("");
                    markUp.add(string);
                }
            }
            AsyncMarkUp thread = new AsyncMarkUp();
            thread.execute(initSize, this.statuses.length);

            // The timestamp list is rebuilt for every status, not just the new ones.
            initTimestamps();
        }
    }

    /**
     * Replaces the list with one getTimeStamp result per status, in status order.
     */
    public void initTimestamps() {
        timeStamps = new ArrayList<String>();
        for (Statuses status : statuses) {
            timeStamps.add(getTimeStamp(status));
        }
    }

    /**
     * Removes the row from statuses, users, markUp and timeStamps and shifts later entries down by
     * one. Removing position 2 from 5 keeps old indices 0, 1, 3 and 4.
     */
    @Override
    protected void deleteItem(final int position) {
        int i;
        // Each array becomes one shorter; position must be a valid index.
        int size = statuses.length - 1;
        Statuses[] newStats = new Statuses[size];
        for (i = 0; i < size; i++) {
            if (i < position) {
                newStats[i] = statuses[i];
            } else if (i >= position) {
                newStats[i] = statuses[i + 1];
            }
        }
        this.statuses = newStats;

        size = users.length - 1;
        User[] newUser = new User[size];
        for (i = 0; i < size; i++) {
            if (i < position) {
                newUser[i] = users[i];
            } else if (i >= position) {
                newUser[i] = users[i + 1];
            }
        }
        this.users = newUser;

        // List.remove(int) shifts later entries down, keeping both lists aligned with the arrays.
        markUp.remove(position);
        timeStamps.remove(position);
    }

    @Override
    public void setFilter(final String filter) {
        this.filter = filter;

        // Before markup finishes the filter is only stored. AsyncMarkUp calls back here when it is
        // done.
        if (hasMarkUpFinished) {
            if (filter == null || filter.equals("")) {
                removeFilter();
            } else {
                // Backups are taken only on the first filter, so a changed filter always searches
                // the full set and not the previous subset.
                if (!isFiltered) {
                    backupStatuses = statuses;
                    backupUsers = users;
                    backupMarkUp = markUp;
                    backupTimeStamps = timeStamps;

                    isFiltered = true;
                }
                // Nulling the arrays makes addData start again from empty arrays.
                statuses = null;
                users = null;
                markUp = new ArrayList<SpannableStringBuilder>();
                timeStamps = new ArrayList<String>();

                // With 5 backup rows where rows 1 and 4 match, the live lists end up with those
                // two rows at indices 0 and 1.
                int size = backupStatuses.length;
                for (int i = 0; i < size; i++) {
                    if (containsFilter(filter, i)) {
                        // setMarkup is false, so no new markup task starts; the finished markup
                        // and the timestamp for the row are copied from the backups.
                        addData(backupStatuses[i], backupUsers[i], false);
                        markUp.add(backupMarkUp.get(i));
                        timeStamps.add(backupTimeStamps.get(i));
                    }
                }

                notifyDataSetChanged();
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private boolean containsFilter(final String filter, final int index) {
        return backupUsers[index].getName().toLowerCase().contains(filter.toLowerCase())
                || backupUsers[index].getScreen_name().toLowerCase().contains(filter.toLowerCase())
                || backupStatuses[index].getText().toLowerCase().contains(filter.toLowerCase());
    }

    @Override
    public void removeFilter() {
        // Does nothing unless a filter is active. It restores the full lists and drops the backup
        // references.
        if (isFiltered) {
            statuses = backupStatuses;
            users = backupUsers;
            markUp = backupMarkUp;
            timeStamps = backupTimeStamps;
            isFiltered = false;
            filter = null;

            backupMarkUp = null;
            backupStatuses = null;
            backupUsers = null;
            backupTimeStamps = null;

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

    /**
     * Takes a start index and an exclusive end index and marks up the tweets in that range of
     * statuses.
     */
    private class AsyncMarkUp extends ThreadPoolAsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(final Integer... position) {
            // Clearing the flag makes any setFilter call during this run only store the filter
            // text.
            hasMarkUpFinished = false;

            int start = position[0];
            int end = position[1];
            // The colour is read once, before the loop.
            int color = getColor();

            for (int i=start; i<end; i++) {
                if (statuses[i] != null && statuses[i].getText() != null) {
                    // Locked like addData, which may add to markUp meanwhile.
                    synchronized (TweetAdapter.this) {
                        // Replaces the plain-text seed at the same index, so row positions stay
                        // unchanged.
                        markUp.set(i, EntitiesHelper.markUpTweet(statuses[i].getText(), statuses[i].getEntities(), color));
                    }
                }
            }
            hasMarkUpFinished = true;

            // Re-applies a filter that was set while markup was still running.
            setFilter();
            return null;
        }

        private void setFilter() {
            // Posted to the UI thread because setFilter notifies the list. It is skipped when the
            // filter is empty or the fragment has no activity.
            if (filter != null && !filter.equals("") && getParentFragment() != null && getParentFragment().getActivity() != null) {
                getParentFragment().getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        TweetAdapter.this.setFilter(filter);
                    }
                });
            }
        }

    }
}
