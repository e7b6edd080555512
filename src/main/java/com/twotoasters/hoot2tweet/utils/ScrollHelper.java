package com.twotoasters.hoot2tweet.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.adapters.TweetAdapter;
import com.twotoasters.hoot2tweet.fragments.BaseFragment;

/**
 * ScrollHelper is for fragments that
 * have a list that needs endless scrolling. Attach this to the fragment and
 * call {@link setInfiniteFooter} inside the fragment's
 * {@link setListAdapter}. Please also add the fragment listener inside the
 * Fragment that connects it to this helper. Scroll Helper will also
 * handle other scrolling needs.
 */

public class ScrollHelper {

	private static final String SCROLL_POSITION = "scrollPosition";
	private boolean 			isFooterShowing = false,
										overrideScroll = false,
										isEnded = false,
										noFooter,
										hideFooter = false;
	private RelativeLayout		footer;
	private BaseFragment		parent;
	
	static final int HOOTIE_DURATION = 2;
	static final String TAG = "InfiniteScrollHelper";
	

	public ScrollHelper(BaseFragment parentFragment) {
		this.parent = parentFragment;
	}

	/**
	 * Sets up the infinite scrolling footer for the parent fragment's
	 * list view.
	 */
	public void setInfiniteFooter() throws IllegalStateException {
		// The footer is added only while the list has no footer views. Later calls re-show the
		// existing footer with fresh layout params instead of adding another.
		if (this.parent.getListView().getFooterViewsCount() == 0 && !isNoFooter()) {

			if(parent.getListAdapter() == null){
				parent.getListView().setAdapter(new TweetAdapter(parent));
			}
			parent.getListView().addFooterView(getFooter());
			// The footer starts hidden; the scroll listener reveals it near the end of the list.
			getFooter().setVisibility(View.GONE);
			// When overrideScroll is set, the fragment supplies its own listener and calls the
			// public footerScrollListener instead.
			if (!overrideScroll) {
				parent.getListView().setOnScrollListener(
						new AbsListView.OnScrollListener() {

							public void onScrollStateChanged(AbsListView view,
									int scrollState) {
							}

							public void onScroll(AbsListView view,
									int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {
								footerScrollListener(firstVisibleItem,
										visibleItemCount, totalItemCount,
										false);
							}
						});
			}
			
		} else if (getFooter() != null && !isNoFooter()) {
			getFooter().setVisibility(View.VISIBLE);
			getFooter().setLayoutParams(
					new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
							AbsListView.LayoutParams.WRAP_CONTENT));
		}
	}

	public void setNoFooter(boolean noFooter) {
		this.noFooter = noFooter;
	}

	public boolean isNoFooter() {
		return this.noFooter;
	}

	/**
	 * When you return to this fragment (after the new fragment on top of this
	 * has finished or cancelled), you wish to have your position retained from
	 * your last visit. Simply call this in your fragment's onResume and boom ;D
	 * 
	 * @param retainScroll
	 */
	public void setRetainedScroll(boolean retainScroll) {
		if (retainScroll) {
			ListView v = this.parent.getListView();
			// The stored position excludes header rows and getRetainedPosition adds them back.
			// With 2 headers and first visible 5, it stores 3 and later returns 5.
			int position = v.getFirstVisiblePosition() - v.getHeaderViewsCount();
			this.parent.getArguments().putInt(SCROLL_POSITION, position);
		} else {
			this.parent.getArguments().putInt(SCROLL_POSITION, 0);
		}
	}

	/**
	 * Returns, singularly, based on the position of the list as it matches to
	 * onResume.
	 */
	public int getRetainedPosition() {
		ListView listView = this.parent.getListView();
		int position = this.parent.getArguments().getInt(SCROLL_POSITION)
				+ listView.getHeaderViewsCount();

		// The profile buttons are shown only when the restored position is past the headers. The
		// parent view must contain include_profile_buttons.
		if (position > listView.getHeaderViewsCount()) {
			this.parent.getView().findViewById(R.id.include_profile_buttons)
					.setVisibility(View.VISIBLE);
		} 

		return position;
	}

	/**
	 * Overrides the scrolling listener. This is needed *only* if another
	 * scrolling thing needs to happen.
	 * 
	 * @param overrideScrollListener
	 */
	public void setOverrideScroll(boolean overrideScrollListener) {
		this.overrideScroll = overrideScrollListener;
	}

	public boolean isScrollOverrode() {
		return this.overrideScroll;
	}

	/**
	 * Only really used for the scrolling listener if necessary! If requesting
	 * more in your fragment, please override {@link requestMoreData} in the
	 * fragment.
	 * 
	 * This also sets the override scrolling function to be true. Make sure you
	 * make this in your override!
	 * 
	 * @param firstVisibleItem
	 *            The current first visible item of the listView
	 * @param visibleItemCount
	 *            The number of visible items.
	 * @param totalItemCount
	 *            The total item count.
	 * 
	 */
	public void footerScrollListener(int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		footerScrollListener(firstVisibleItem, visibleItemCount,
				totalItemCount, true);
	}

	/**
	 * Only really used for the scrolling listener if necessary!
	 * 
	 * @param isOverriding
	 *            If the overrideScrolling needs to be true or false.
	 * 
	 * @param firstVisibleItem
	 *            The current first visible item of the listView
	 * @param visibleItemCount
	 *            The number of visible items.
	 * @param totalItemCount
	 *            The total item count.
	 * 
	 */
	private void footerScrollListener(int firstVisibleItem,
			int visibleItemCount, int totalItemCount, boolean isOverriding) {

		// Every scroll event rewrites the override flag: the internal listener passes false, the
		// public overload passes true.
		setOverrideScroll(isOverriding);

		if (hideFooter) {
			getFooter().setVisibility(View.GONE);
		} else {
			boolean isHere;
			// Lists of 10 items or fewer never count as near the end. Otherwise, first 85 plus
			// visible 6 plus 10 gives 101, which is at least 100 total, so it counts as near.
			if (totalItemCount > 10) {
				if ((firstVisibleItem + visibleItemCount + 10) >= totalItemCount) {
					isHere = true;
				} else {
					isHere = false;
				}
			} else {
				isHere = false;
			}

			// isFooterShowing latches, so requestMoreData fires once per approach to the end and
			// re-arms only after scrolling back out of range. A first visible item of 0 never
			// triggers a load.
			if (isHere && !isFooterShowing && firstVisibleItem != 0) {
				if (getFooter().getVisibility() != View.VISIBLE) {
					getFooter().setVisibility(View.VISIBLE);
					getFooter().setLayoutParams(
							new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
									AbsListView.LayoutParams.WRAP_CONTENT));
				}
				isFooterShowing = true;
				this.parent.requestMoreData();
				System.gc();
			} else if (!isHere && isFooterShowing) {
				isFooterShowing = false;
			} else if (isHere && !isFooterShowing && getFooter() != null) {
				getFooter().setVisibility(View.GONE);
			}
		}
	}

	public RelativeLayout getFooter() {
		// The footer is inflated once, from the application context, with no parent; it gets list
		// layout params at once, so endOfFeed can collapse it before it is added. Later calls
		// return the same view.
		if (this.footer == null) {
			this.footer = (RelativeLayout) LayoutInflater.from(
					HootieApplication.getInstance()).inflate(
					R.layout.view_footer, null);
			this.footer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
		}
		return this.footer;
	}

	/**
	 * Should the footer just be hidden all together?
	 * 
	 * @param isHidden
	 */
	public void setHideFooter(boolean isHidden) {
		this.hideFooter = isHidden;
	}
	
	/**
	 * Collapses the footer, showing the user that the feed has indeed ended. An empty first page
	 * (no list yet, or one detached by a reset) shows an empty list and ends the loading.
	 */
	public void endOfFeed() {
		if (parent.getListAdapter() == null || parent.getListView().getVisibility() != View.VISIBLE) {
			TweetAdapter empty = new TweetAdapter(parent);
			parent.setListAdapter(empty);
			parent.switchListAdapter(empty);
		}
		HootieApplication.getInstance().getAnimator().collapse(getFooter(), HOOTIE_DURATION);
	}
	
	/**
	 * Signifies that the feed has indeed ended and will have to now behave accordingly.
	 * @param isEnded Might want to pass true.
	 */
	public void setFeedEnded(boolean isEnded) {
		this.isEnded = isEnded; 
	}
	
	/**
	 * Tells you if the feed has indeed ended, collapsing the footer if so.
	 * @return true if the feed has ended, false otherwise.
	 */
	public boolean isFeedEnded() {
		// Each call while the feed is ended collapses the footer again, so this getter has a side
		// effect.
		if(isEnded) {
			endOfFeed();
		}
		
		return isEnded;
	}
}
