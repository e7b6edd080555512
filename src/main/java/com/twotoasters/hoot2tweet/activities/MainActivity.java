/*
 * Hosts a main fragment in the content area and a SlidingMenu with a navigation fragment on the
 * left and an action fragment in the right pane, plus one message box fragment shared by all
 * instances. Fragments call back through the FragmentListener methods, which swap fragments into
 * these containers and then call slowMenu to open or close a pane after a short posted delay. The
 * visible action bar items follow a mode set by setActionbarMode, which invalidates the options
 * menu so that onCreateOptionsMenu and onPrepareOptionsMenu rebuild it. A filter action view sends
 * typed text to whichever fragment is showing, and most mode changes clear it. Signing out clears
 * the stored access token and returns to LaunchActivity.
 */
package com.twotoasters.hoot2tweet.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.customview.FontView;
import com.twotoasters.hoot2tweet.customview.Hootie;
import com.twotoasters.hoot2tweet.fragments.BaseFragment;
import com.twotoasters.hoot2tweet.fragments.ConversationListFragment;
import com.twotoasters.hoot2tweet.fragments.DetailsFragment;
import com.twotoasters.hoot2tweet.fragments.MessageBoxFragment;
import com.twotoasters.hoot2tweet.fragments.MessagesFragment;
import com.twotoasters.hoot2tweet.fragments.ProfileFragment;
import com.twotoasters.hoot2tweet.fragments.SearchFragment;
import com.twotoasters.hoot2tweet.fragments.SlidingMenuFragment;
import com.twotoasters.hoot2tweet.fragments.TweetsFragment;
import com.twotoasters.hoot2tweet.listeners.FragmentListener;
import com.twotoasters.hoot2tweet.twitterapi.DirectMessages;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;
import com.twotoasters.hoot2tweet.utils.KeyboardHelper;
import com.twotoasters.hoot2tweet.utils.MessageBoxHelper;
import com.twotoasters.hoot2tweet.utils.TwitterHelper;

import java.util.List;
import java.util.Set;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class MainActivity extends SherlockFragmentActivity implements FragmentListener {
	static final String TAG = "MainActivity";
	/**
	 * Static, so it outlives a recreated activity and is shared by every instance; getMessageBox
	 * creates it once and attaches it to the current activity when needed.
	 */
	private static MessageBoxFragment messageBox;
	/**
	 * Argument key: true for a fragment placed in the above_view container, false for one placed
	 * in the right pane.
	 */
	public static final String IS_MAIN_FRAGMENT = "isMainFragment";
	/**
	 * Tags under which action fragments are committed, so they can be found again with
	 * findFragmentByTag.
	 */
	public static final String CONVERSATION_ACTION_FRAGMENT = "conversationActionFragment";
	private static final String PROFILE_ACTION_FRAGMENT = "profileActionFragment";
	private static final String MESSAGE_BOX = "messageBox";
	private static final String TWEET_DETAILS = "tweetDetails";
	/**
	 * Saved-state key recording whether the right pane was open, read back in
	 * loadSaveInstanceState.
	 */
	private static final String IS_SECONDARY_MENU_SHOWING = "isSecondaryMenuShowing";
	/**
	 * Preference key for the time of the first launch; a stored 0 (the default) means no launch
	 * has been recorded yet.
	 */
	private static final String IS_FIRST_TIME = "isFristTime";
	/**
	 * setActionbarMode stores every mode except STANDARD and CANCEL in currentActionbarMode, and
	 * onPrepareOptionsMenu switches on it; NAVIGATION has no case there, so that switch makes no
	 * item visible for it.
	 */
	public static final int ACTIONBAR_MODE_STANDARD = 0;
	public static final int ACTIONBAR_MODE_CANCEL = 1;
	public static final int ACTIONBAR_MODE_ACTION_FRAG = 2;
	public static final int ACTIONBAR_MODE_DIRECT_MESSAGE = 3;
	public static final int ACTIONBAR_MODE_NAVIGATION = 4;
	public static final int ACTIONBAR_MODE_TWEETING = 5;
	public static final int ACTIONBAR_MODE_DETAILS = 6;
	public static final int ACTIONBAR_MODE_SEARCH = 7;

	/**
	 * Request codes for slowMenu: OPEN_ACTION shows the right pane, CLOSE_NAV returns to the
	 * content.
	 */
	private static final int OPEN_ACTION = 2;
	private static final int CLOSE_NAV = 1;
	
	 Fragment mainFragment = null;
	 Fragment actionFragment = null;
	 /**
	  * Static, so a recreated activity starts from the last mode instead of STANDARD.
	  */
	 private static int currentActionbarMode = ACTIONBAR_MODE_STANDARD;
	 
	 TwitterHelper twitterHelper;
	
	 SlidingMenu slidingMenu;
	 /**
	  * Filled from saved state in onCreate before setupNavigationMenu and setupActionFragment read
	  * it.
	  */
	 boolean isSecondaryMenuShowing = false;
	 private final static String APP_ID = "YOUR_HOCKEYAPP_APP_ID";
	 
	@Override
	public void onBackPressed() {
		// The open message box takes the back press first, then an open pane; only when neither is
		// open does the activity handle it.
		if (getMessageBox().isOpen()) {
			getMessageBox().closeMessageBox();
		} else if (getSlidingMenu() != null & (getSlidingMenu().isMenuShowing() || getSlidingMenu().isSecondaryMenuShowing())) {
			getSlidingMenu().showContent();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_main);

		// This local hides the field; on recreation the fragment manager has already restored the
		// main fragment, so a new TweetsFragment is added only on a fresh start.
		Fragment mainFragment = getMainFragment();
		
		if (mainFragment == null) {
			mainFragment = new TweetsFragment();
			Bundle buns = new Bundle();
			buns.putBoolean(IS_MAIN_FRAGMENT, true);
			mainFragment.setArguments(buns);
			// The tag "tweets" is what setMainActionbar and onSlidingMenuRequest compare against.
			getSupportFragmentManager().beginTransaction().add(R.id.above_view, mainFragment, "tweets").commit();
			setActionbarMode(ACTIONBAR_MODE_TWEETING);
		}
		//restore state if the activity is being recreated.
		if (savedInstanceState != null) {
			// Runs before the menu setup below, because both setup methods depend on
			// isSecondaryMenuShowing.
			loadSaveInstanceState(savedInstanceState);
		}
		// While the message box is open, sliding is turned off so neither pane can be dragged over
		// it.
		if (getMessageBox().isOpen()) {			
			getSlidingMenu().setSlidingEnabled(false);
		}
		setupNavigationMenu();
		setupActionFragment();
		
		//check for first login
		if (getIsFirstTime()) {
			getSlidingMenu().showMenu();
			onWakeHootie(false);
		}

	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
	   // Only the right pane's open state is saved; the fragments themselves are restored by the
	   // fragment manager.
	   outState.putBoolean(IS_SECONDARY_MENU_SHOWING, getSlidingMenu().isSecondaryMenuShowing());
	   super.onSaveInstanceState(outState);
	}
	
	private void loadSaveInstanceState(Bundle savedInstanceState) {
		
		isSecondaryMenuShowing = savedInstanceState.getBoolean(IS_SECONDARY_MENU_SHOWING, false);
		// Passing true forces the action-fragment action bar without checking whether the pane is
		// showing.
		setSmartActionMode(isSecondaryMenuShowing);
	}
	
	public Fragment getMainFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.above_view);
	}
	
	public Fragment getActionFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.frame_layout_sliding_menu_secondary);
	}
	
	/**
	 * Returns true only when the stored value is 0, and on that call writes the current time, so
	 * every later call returns false.
	 */
	private boolean getIsFirstTime() {
		boolean firstLogin = false;
		if (HootieApplication.getInstance().getApplicationPreferences().getLong(IS_FIRST_TIME, 0) == 0) {
			HootieApplication.getInstance().getApplicationPreferences().edit().putLong(IS_FIRST_TIME, System.currentTimeMillis()).commit();
			firstLogin = true;
		}
		return firstLogin;
	}
	
	public MessageBoxFragment getMessageBox() {
		// Lazily creates the shared box with an empty argument bundle; when it is not attached to
		// this activity, it is put into the message box frame by replace.
		if (MainActivity.messageBox == null) {
			MainActivity.messageBox = new MessageBoxFragment();
			MainActivity.messageBox.setArguments(new Bundle());
		}
		if (!MainActivity.messageBox.isAdded()) {
			getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout_messagebox, MainActivity.messageBox, MESSAGE_BOX).commit();
		}
		return MainActivity.messageBox;
	}
	
	/**
	 * Goes through getMessageBox, so the box is created and attached first if needed.
	 */
	public MessageBoxHelper getMessageBoxHelper() {
		return getMessageBox().getMessageBoxHelper();
	}
	
	public SlidingMenu getSlidingMenu() {
		// Cached on first use; it needs setContentView to have run, or findViewById returns null.
		if (slidingMenu == null)
			slidingMenu = (SlidingMenu)findViewById(R.id.sliding_menu);
		return slidingMenu;
	}
	
	private void setupNavigationMenu() {

		// With sliding enabled, a fresh navigation fragment fills the left frame; otherwise the
		// left fragment is removed only when the right pane was open at save time.
		if(isSlidingMenuEnabled()) {
			getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout_sliding_menu, new SlidingMenuFragment()).commit();
		} else if (getSupportFragmentManager().findFragmentById(R.id.frame_layout_sliding_menu) != null && isSecondaryMenuShowing) {
			getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.frame_layout_sliding_menu)).commit();
		}
		
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindWidthRes(R.dimen.slidingmenu_width_left);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// Opening the left menu switches the action bar to navigation mode and hides the keyboard
		// of the content view.
		sm.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				setNavActionbar();
				KeyboardHelper.closeKeyboard(MainActivity.this, getSlidingMenu().getContent());
			}
		});
	}
	
	private void setupActionFragment() {
		// Inflates the right pane layout; LEFT_RIGHT mode is set only when a restored action
		// fragment exists and the pane was open, otherwise the menu keeps only the left width.
		SlidingMenu sm = getSlidingMenu();
		sm.setSecondaryShadowDrawable(R.drawable.shadowright);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset_right);
		sm.setSecondaryMenu(getLayoutInflater().inflate(R.layout.sliding_menu_secondary, null));
		//check to see if we need to expand the slidingMenu.
		if (isSecondaryMenuShowing && getActionFragment() != null) {
			sm.setMode(SlidingMenu.LEFT_RIGHT);
		} else {
			sm.setBehindWidthRes(R.dimen.slidingmenu_width_left);
		}
		// The normal close handling tears down the action fragment; refreshActionFragment replaces
		// it for a single close.
		sm.setOnClosedListener(slidingClosedListener());
		sm.setOnOpenedListener(actionOpenedListener);
		
	}
	
	/**
	 * Returns a new listener on each call, so refreshActionFragment can reinstall it after its
	 * one-shot listener. On close, it removes any action fragment with its keyboard, goes back to
	 * left-only mode, puts back a navigation fragment if the left frame is empty, and recomputes
	 * the action bar for the main fragment.
	 */
	private SlidingMenu.OnClosedListener slidingClosedListener() {
		return new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				Fragment actionFrag = getActionFragment();
				if (actionFrag != null) {
					KeyboardHelper.closeKeyboard(MainActivity.this, getSlidingMenu().getSecondaryMenu());
					getSupportFragmentManager().beginTransaction().remove(actionFrag).commit();
				}
				getSlidingMenu().setMode(SlidingMenu.LEFT);
				getSlidingMenu().setBehindWidthRes(R.dimen.slidingmenu_width_left);
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_layout_sliding_menu);
				if (fragment == null)
					getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout_sliding_menu, new SlidingMenuFragment()).commit();
				setMainActionbar();
			}
		};
	}
	/**
	 * Hides the content keyboard whenever either pane finishes opening.
	 */
	private SlidingMenu.OnOpenedListener actionOpenedListener = new SlidingMenu.OnOpenedListener() {
		@Override
		public void onOpened() {
			KeyboardHelper.closeKeyboard(MainActivity.this, getSlidingMenu().getContent());
		}
	};
	
	/**
	 * Swaps a fragment in the open right pane: the content is shown, and a one-shot close listener
	 * reopens the right pane instead of removing its fragment, then reinstalls the normal
	 * listener. When sliding is disabled, nothing happens.
	 */
	private void refreshActionFragment() {
		if (getSlidingMenu().isSlidingEnabled()) {
			getSlidingMenu().setOnClosedListener(new SlidingMenu.OnClosedListener() {
				@Override
				public void onClosed() {
					getSlidingMenu().showSecondaryMenu();
					getSlidingMenu().setOnClosedListener(slidingClosedListener());
				}
			});
			// Starts the close; the one-shot listener above runs when it finishes.
			getSlidingMenu().showContent();
		}
	}
	
	@Override
	public void onSlidingMenuRequest(Fragment fragment, String tag) {
		// Called from the navigation menu. Any action fragment is removed first; a different tag
		// replaces the main fragment, the same "profile" tag updates the shown user in place, and
		// any other repeated tag only closes the menu.
		Fragment actionFrag = getActionFragment();
		if (actionFrag != null) {
			getSupportFragmentManager().beginTransaction().remove(actionFrag).commit();
		}
		if(!getMainFragment().getTag().equals(tag)) {	
			//a different main fragment was requested
			Bundle buns = new Bundle();
			buns.putBoolean(IS_MAIN_FRAGMENT, true);
			
			// The caller's arguments are added after the flag, so a caller bundle that has
			// IS_MAIN_FRAGMENT overrides the true set above.
			if (fragment.getArguments() != null)
				buns.putAll(fragment.getArguments());
			fragment.setArguments(buns);
			
			getSupportFragmentManager().beginTransaction().replace(R.id.above_view, fragment, tag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
		} else if (tag.equals("profile")) {
			//if the fragment bundle is holding a different user
			ProfileFragment profFrag = (ProfileFragment)getMainFragment();
			profFrag.setCurrentUser(fragment.getArguments());
		}
		
		// Closing is posted 50 ms later through slowMenu, after the transaction has been queued.
		slowMenu(CLOSE_NAV);
	}
	
	@Override
	public void onTweetDetails(User user, Statuses status) {
		// Acts only while sliding is enabled. A DetailsFragment is put into the right pane under
		// TWEET_DETAILS, the pane is opened, and setTweet is then called on that instance right
		// after its commit is queued.
		if (getSlidingMenu().isSlidingEnabled()) {
			Bundle buns = new Bundle();
			buns.putBoolean(IS_MAIN_FRAGMENT, false);
			
			getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset_right);

			DetailsFragment detailsFragment;
			if (getActionFragment() != null && getActionFragment().equals(TWEET_DETAILS)) {
				detailsFragment = (DetailsFragment) getActionFragment();
			} else {
				detailsFragment = new DetailsFragment();
			}
			detailsFragment.setArguments(buns);
			getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout_sliding_menu_secondary, detailsFragment, TWEET_DETAILS).commit();
			slowMenu(OPEN_ACTION);
			detailsFragment.setTweet(user, status);
		}
	}
	
	//////FRAGMENT LISTENER METHODS//////
	
//onProfile
	@Override
	public void onUpdateProfileActionFragment(Bundle userBundle, int feedToLoad) {
		// Acts only while sliding is enabled. With no profile fragment under
		// PROFILE_ACTION_FRAGMENT, a new one is put in the right pane and opened; with one showing
		// another user, the pane is refreshed and the user switched; for the same user nothing
		// changes.
		if (getSlidingMenu().isSlidingEnabled()) {
			ProfileFragment fragment = (ProfileFragment)getSupportFragmentManager().findFragmentByTag(PROFILE_ACTION_FRAGMENT);

			final Bundle buns = new Bundle();
		
			buns.putBoolean(IS_MAIN_FRAGMENT, false);
			buns.putInt("feedToLoad", feedToLoad);
			// userBundle is copied after feedToLoad, so its own feedToLoad or IS_MAIN_FRAGMENT
			// entries win.
			buns.putAll(userBundle);

			if (fragment == null) {
				fragment = new ProfileFragment();
				fragment.setArguments(buns);
		
				getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset_right);
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout_sliding_menu_secondary, fragment, PROFILE_ACTION_FRAGMENT).commit();
				slowMenu(OPEN_ACTION);
			} else if (fragment.getCurrentUserId() != userBundle.getLong("userId")) {
				refreshActionFragment();
				final ProfileFragment finalFrag = fragment;
				// The new user is applied 600 ms later on this thread's looper, after
				// refreshActionFragment has started closing the pane.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finalFrag.setCurrentUser(buns);
					}
				}, 600);
			}
		}
	}

//onConversations
	@Override
	public void onUpdateConversationsActionFragment(List<DirectMessages> conversation,
			String fromScreenName) {
		// Acts only while sliding is enabled; the conversation is handed to the fragment whether
		// it was just created or already existed, and the pane is then opened or refreshed.
		if (getSlidingMenu().isSlidingEnabled()) {
			Bundle buns = new Bundle();
			buns.putBoolean(IS_MAIN_FRAGMENT, false);
			ConversationListFragment conversationListFragment = (ConversationListFragment)getSupportFragmentManager().findFragmentByTag(CONVERSATION_ACTION_FRAGMENT);
			getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset_right);
			// An added fragment is active: it takes no new arguments and stays in place.
			if (conversationListFragment == null) {
				conversationListFragment = new ConversationListFragment();
				conversationListFragment.setArguments(buns);
				//put the conversation fragment into the secondary menu.
				getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout_sliding_menu_secondary, conversationListFragment, CONVERSATION_ACTION_FRAGMENT).commit();
			}
			conversationListFragment.changeConversation(conversation, fromScreenName);
			slowMenu(OPEN_ACTION);
		}
	}
	
	@Override
	public void onSearchRequest(String search) {
		// Acts only while sliding is enabled; the search text goes to the fragment as
		// "bundledSearch", and the fragment is committed under the "search" tag that
		// setActionActionbar checks.
		if (getSlidingMenu().isSlidingEnabled()) {
			Bundle buns = new Bundle();
			buns.putBoolean(IS_MAIN_FRAGMENT, false);
			buns.putString("bundledSearch", search);

			getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset_right);
			SearchFragment searchFragment;
			if (getActionFragment() != null && getActionFragment().equals("search")) {
				searchFragment = (SearchFragment)getActionFragment();
			} else {
				searchFragment = new SearchFragment();
			}
			searchFragment.setArguments(buns);
			getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout_sliding_menu_secondary, searchFragment, "search").commit();
			slowMenu(OPEN_ACTION);
		}
	}
	
	@Override
	public void onUpdateMainFeed() {
		// The main fragment must be a BaseFragment, or this cast throws; a missing one is skipped.
		BaseFragment fragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.above_view);
		if(fragment != null) {
			fragment.updateMainFeed();
		}
	}
	
	@Override
	public void onUpdateActionFeed() {
		// Only the profile action fragment is found by this tag, so other right-pane fragments are
		// not refreshed here.
		BaseFragment fragment = (BaseFragment)getSupportFragmentManager().findFragmentByTag(PROFILE_ACTION_FRAGMENT);
		if (fragment != null) {
			fragment.updateActionFeed();	
		}
	}
	
	@Override
	public void showTweetMessageBox(Set<String> recipients) {
		// Opens the tweet box addressed to the given recipients through the message box helper.
		getMessageBoxHelper().openTweetMessageBox(recipients);
	}
	
	/**
	 * Set only by setActionbarMode; it picks the cancel menu in onCreateOptionsMenu and skips the
	 * item setup in onPrepareOptionsMenu.
	 */
	private boolean isCancelMode = false;
	@Override
	public void onCancelModeRequest() {
		// Turning sliding off also clears the selection in the current fragment.
		setActionbarMode(ACTIONBAR_MODE_CANCEL);
		setSlidingEnabled(false);
	}
	
	@Override
	public void onDismissCancelMode() {
		// The mode is recomputed from which pane is open, and the filter text is put back into the
		// action view.
		setSmartActionMode();
		setSlidingEnabled(true);
		restoreFilter();
	}
	
	private void setSlidingEnabled(boolean enable) {
		//we don't want to deselect if we're enabling the slide.
		if (!enable) {
			BaseFragment fragment;
			if (getActionFragment() != null)
				fragment = (BaseFragment)getActionFragment();
			else
				fragment = (BaseFragment)getMainFragment();
			fragment.removeSelection();
		}
		getSlidingMenu().setSlidingEnabled(enable);
	}

	@Override
	public void onMessageSent(DirectMessages message) {
		//tell the action fragment and main fragment about the message.
		BaseFragment fragment;
		// The right pane's fragment is told only while that pane is open; the main fragment is
		// always told, so both must be BaseFragments.
		if (getSlidingMenu().isSecondaryMenuShowing()) {
			fragment = (BaseFragment) getActionFragment();
			fragment.messageSent(message);
		} 
		fragment = (BaseFragment) getMainFragment();
		fragment.messageSent(message);
		
	}
		
	@Override
	public void onMessageDelete(String idStr) {
		Fragment fragment = getMainFragment();
		// The "tag" fallback keeps equals from being called on a null tag; messages are removed
		// only when the main fragment is tagged "messages".
		String tag = "tag";
		if (fragment != null && fragment.getTag() != null) {
			tag = fragment.getTag();
		}
		if (tag.equals("messages")) {
			((MessagesFragment) fragment).removeMessage(idStr);
		}
	}
	
	

	private void slowMenu(final int openSlidingMenu) {
		// With sliding disabled, the menu is set to LEFT_RIGHT with the right offset and turned
		// off, and no pane is shown.
		if (!getSlidingMenu().isSlidingEnabled()) {
			getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset_right);
			getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
			getSlidingMenu().setEnabled(false);
		} else {
			//if it's already showing then we just replace the object.
			if (openSlidingMenu == OPEN_ACTION && getSlidingMenu().isSecondaryMenuShowing()) {
				refreshActionFragment();
			} else {
				Runnable run = new Runnable() {
					@Override
					public void run() {
						switch (openSlidingMenu) {
						case OPEN_ACTION:
							getSlidingMenu().setBehindOffsetRes(R.dimen.slidingmenu_offset_right);
							getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
							getSlidingMenu().showSecondaryMenu();
							// The filter is disabled while the action bar mode changes, and
							// restoreFilter skips a disabled filter; it is enabled again right
							// after.
							filter.setEnabled(false);
							setActionActionbar();
							filter.setEnabled(true);
							break;
						case CLOSE_NAV:
							getSlidingMenu().showContent();
							break;
						default:
							// Any code other than OPEN_ACTION or CLOSE_NAV is only logged.
							Log.e(TAG, "Bad slowMenuAction call");
							break;
						}
						
					}
				};
				// The change runs 50 ms later, after the current call returns.
				new Handler().postDelayed(run, 50);
			}
		}
	}
	
	@Override
	public boolean isSlidingMenuEnabled() {
		// Reports whether the sliding menu currently allows sliding.
		return getSlidingMenu().isSlidingEnabled();
	}
	
	@Override
	public void onWakeHootie(boolean wakeHootie) {
		
		// Shows or hides the owl and loading text in the content area and in the right pane.
		Hootie hootie = (Hootie)findViewById(R.id.relative_layout_above_view).findViewById(R.id.hootie);
		FontView loading = (FontView)findViewById(R.id.relative_layout_above_view).findViewById(R.id.text_view_loading);
		// Waking is left out of the content area while the right pane is open or holds a fragment;
		// hiding always applies to it.
		if ((getSlidingMenu().isSecondaryMenuShowing() || getActionFragment() != null) && wakeHootie) {
			//do nothing
		} else {
			hootie.wakeUpHootie(wakeHootie);	
			hootie.setVisibility(wakeHootie ? View.VISIBLE :  View.GONE);
			loading.setVisibility(wakeHootie ? View.VISIBLE : View.GONE);
		}
		
		Hootie actiHoot = (Hootie)getSlidingMenu().getSecondaryMenu().findViewById(R.id.hootie);
		FontView actiLoad = (FontView)getSlidingMenu().getSecondaryMenu().findViewById(R.id.text_view_loading);
		// In the right pane the owl follows the flag only when an action fragment exists;
		// otherwise it and the loading text stay hidden.
		if (getActionFragment() != null) {
			actiHoot.setVisibility(wakeHootie ? View.VISIBLE : View.GONE);
			actiLoad.setVisibility(wakeHootie ? View.VISIBLE : View.GONE);
			actiHoot.wakeUpHootie(wakeHootie);
		} else {
			actiHoot.setVisibility(View.GONE);
			actiLoad.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getSupportMenuInflater();
		// Cancel mode uses its own menu; onPrepareOptionsMenu does no item setup for it.
		if (!isCancelMode) {
			menuInflater.inflate(R.menu.main, menu);
		} else {
			menuInflater.inflate(R.menu.cancel_menu, menu);
		}
		return true;
	}
	
	MenuItem filter;
	EditText editTextFilter;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (!isCancelMode) {
            // Items are read by position 0 to 5, so the order in the main menu resource must match
            // these names; filter is kept in a field for the filter code.
            MenuItem tweet =  menu.getItem(0);
            MenuItem directMessage =  menu.getItem(1);
            MenuItem retweet =  menu.getItem(2);
            MenuItem reply = menu.getItem(3);
            MenuItem refresh = menu.getItem(4);
            filter = menu.getItem(5);
            // Each case only turns items on for the current mode.
            switch (currentActionbarMode) {
            case ACTIONBAR_MODE_DETAILS:
                directMessage.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                directMessage.setVisible(true); 
                retweet.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                retweet.setVisible(true);
                reply.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                reply.setVisible(true);
                break;
            case ACTIONBAR_MODE_TWEETING:
            	tweet.setVisible(true);
            	refresh.setVisible(true);
            	filter.setVisible(true);
            	break;
            case ACTIONBAR_MODE_ACTION_FRAG:
            	directMessage.setVisible(true);
            	reply.setVisible(true);
            	refresh.setVisible(true);
            	filter.setVisible(true);
            	break;
            case ACTIONBAR_MODE_SEARCH:
            	directMessage.setVisible(true);
            	tweet.setVisible(true);
            	break;
            case ACTIONBAR_MODE_DIRECT_MESSAGE:
                directMessage.setVisible(true);
                refresh.setVisible(true);
            	filter.setVisible(true);
                break;
            }
            // Runs on every prepare, because the filter item and its action view may be new after
            // the menu is rebuilt.
            setupFilter();
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			// Home closes any open pane, or opens the left menu when none is open and sliding is
			// enabled.
			if (getSlidingMenu().isSecondaryMenuShowing() || getSlidingMenu().isMenuShowing()) {
				getSlidingMenu().showContent();
			} else {
				if (getSlidingMenu().isSlidingEnabled()) {
					getSlidingMenu().showMenu();
				}
			}
			break;
		}
		case R.id.menu_cancel:
			BaseFragment fragment;
			// The keyboard is closed in the view of the fragment that is showing, then the message
			// box is closed.
			if (!getSlidingMenu().isSecondaryMenuShowing()) {
				fragment = (BaseFragment) getMainFragment();
			} else {
				fragment = (BaseFragment)getActionFragment();
			}
			KeyboardHelper.closeKeyboard(this, fragment.getView());
			getMessageBox().closeMessageBox();
			break;
		case R.id.menu_tweet:
			getMessageBoxHelper().openTweetMessageBox();
			break;
		case R.id.menu_direct_message: {
			// The recipient comes from the right pane's fragment while it is open, otherwise from
			// the main fragment.
			if (getSlidingMenu().isSecondaryMenuShowing()) {
				fragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.frame_layout_sliding_menu_secondary);
			} else {
				fragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.above_view);
			}

			getMessageBoxHelper().openDirectMessage(fragment.getRecipient());
			break;
		}
		case R.id.menu_retweet:
			// The cast expects a DetailsFragment in the right pane; retweet is made visible only
			// in the details mode.
			DetailsFragment df = (DetailsFragment)getActionFragment();
			df.onRetweet();
			break;
		case R.id.menu_reply: {
			BaseFragment frag = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.frame_layout_sliding_menu_secondary);
			// A details fragment handles its own reply; any other right-pane fragment opens the
			// tweet box addressed to its recipient.
			if (frag instanceof DetailsFragment)
				frag.onReply(null);
			else
				getMessageBoxHelper().openTweetMessageBox(frag.getRecipient());
			break;
		}
		case R.id.menu_refresh:
			// Collapsing clears the filter text before the refresh.
			filter.collapseActionView();
			KeyboardHelper.closeKeyboard(this, getSlidingMenu().getContent());
			//get the fragment that was refreshed.
			if (getSlidingMenu().isSecondaryMenuShowing()) {
				fragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.frame_layout_sliding_menu_secondary);
				fragment.updateActionFeed();
			} else {
				fragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.above_view);
				fragment.updateMainFeed();
			}
			break;
		case R.id.menu_filter:
			filter.expandActionView();
			break;
		case R.id.menu_signout:
			signOutConfirmationDialog().show();
			break;
		}
		// Every handled item still passes to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
	
	//////FILTER//////
	private void setupFilter() {
		// Wiring is done only when the filter item is visible: the close button collapses it and
		// clears the visible fragment's filter with null; Enter, Done or a null key event hides
		// the keyboard; expanding attaches the text watcher and collapsing detaches it.
		if (filter.isVisible()) {			
			ImageButton b = (ImageButton)filter.getActionView().findViewById(R.id.image_button_filter_close);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					filter.collapseActionView();
					setFilter(null);
					KeyboardHelper.closeKeyboard(MainActivity.this, getSlidingMenu().getContent());
				}
			});

			
			editTextFilter = (EditText)filter.getActionView().findViewById(R.id.edit_text_filter);
			editTextFilter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                boolean handled = false;
	                if (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
	                        actionId == EditorInfo.IME_ACTION_DONE) {
	    				KeyboardHelper.closeKeyboard(MainActivity.this, getSlidingMenu().getContent());
	                    handled = true;
	                }
	                return handled;
	            }});
			filter.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					KeyboardHelper.openKeyboard(MainActivity.this);
					editTextFilter.requestFocus();	
					// Removing before adding keeps repeated expands from stacking the same
					// watcher.
					editTextFilter.removeTextChangedListener(filterTextWatcher);
					editTextFilter.addTextChangedListener(filterTextWatcher);
					return true;  // Return true to expand action view
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// The watcher is detached before the text is cleared, so the empty text is not
					// sent to setFilter.
					editTextFilter.removeTextChangedListener(filterTextWatcher);
					editTextFilter.setText("");
					KeyboardHelper.closeKeyboard(MainActivity.this, getSlidingMenu().getContent());
					return true;  // Return true to collapse action view
				}
			});
			restoreFilter();
		}
	}
	

	
	/**
	 * After each edit the whole current text goes to setFilter.
	 */
	TextWatcher filterTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void afterTextChanged(Editable s) {
        	setFilter(s.toString());
        }
    };

	private void setFilter (String filter) {
		// The right pane's fragment gets the filter when that pane is open; the main fragment gets
		// it only while the left menu is closed, so with the left menu open nothing is filtered.
		if (getSlidingMenu().isSecondaryMenuShowing() && getActionFragment() != null) {
			BaseFragment fragment = (BaseFragment)getActionFragment();
			if (fragment != null)
				fragment.setFilter(filter);
		} else if (!getSlidingMenu().isMenuShowing()) {
			BaseFragment fragment = (BaseFragment)getMainFragment();
			if (fragment != null)
				fragment.setFilter(filter);
		} 
	}
	
	private void restoreFilter() {
		// Nothing happens when the filter item does not exist yet, is disabled, or the visible
		// fragment has no filter or an empty one; otherwise the view is expanded and refilled.
		if (filter != null && filter.isEnabled()) {
			if (getFilter() != null && !getFilter().equals("")) {
				filter.expandActionView();
				EditText et = (EditText)filter.getActionView().findViewById(R.id.edit_text_filter);
				et.setText(getFilter());
			}
		}
	}
	
	private String getFilter() {
		String filter = null;
		// Chooses the fragment like setFilter, except that it reads the main fragment even while
		// the left menu is open.
		if (getSlidingMenu().isSecondaryMenuShowing() && getActionFragment() != null) {
			BaseFragment fragment = (BaseFragment)getActionFragment();
			filter = fragment.getFilter();
		} else if (getMainFragment() != null) {
			BaseFragment fragment = (BaseFragment)getMainFragment();
			filter = fragment.getFilter();
		}
		return filter;
	}

	@Override
	public void onClearFilterRequest() {
		// editTextFilter is set only by setupFilter, so this acts only after the filter has been
		// wired; collapsing then clears the text through the collapse listener.
		if (filter != null && editTextFilter != null) {
			filter.collapseActionView();
		}
	}
	
	//////ACTIONBAR//////
	
	public void setActionActionbar() {
		//get the name of the action fragment
		BaseFragment fragment = (BaseFragment)getActionFragment();
		// "tag" stands in for a missing fragment or tag, which falls through to the general
		// action-fragment mode. An open message box takes priority over the tag.
		String tag = "tag";
		if (fragment != null && fragment.getTag() != null)
			tag = fragment.getTag();

		if (getMessageBox().isOpen()) {
			setActionbarMode(ACTIONBAR_MODE_CANCEL);
		} else if (tag.equals(TWEET_DETAILS)) {
			setActionbarMode(ACTIONBAR_MODE_DETAILS);
		} else if (tag.equals("search")) {
			setActionbarMode(ACTIONBAR_MODE_SEARCH);
		} else if (tag.equals(CONVERSATION_ACTION_FRAGMENT)) {
			setActionbarMode(ACTIONBAR_MODE_DIRECT_MESSAGE);
		} else {
			setActionbarMode(ACTIONBAR_MODE_ACTION_FRAG);
		}
	}
	
	public void setNavActionbar() {
		// Navigation mode has no case in onPrepareOptionsMenu, so the switch there makes no item
		// visible for it.
		setActionbarMode(ACTIONBAR_MODE_NAVIGATION);
	}
	
	public void setMainActionbar() {

		// The main fragment is picked by its tag, with "tag" as a fallback; a tag that matches no
		// branch, such as that fallback, leaves the mode as it was.
		BaseFragment fragment = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.above_view);
		String tag = "tag";
		if (fragment != null && fragment.getTag() != null) {
			tag = fragment.getTag();
		}
		if (getMessageBox().isOpen()) {
			setActionbarMode(ACTIONBAR_MODE_CANCEL);
		} else if (tag.equals("tweets") || tag.equals("profile") || tag.equals("mentions")) {
			setActionbarMode(ACTIONBAR_MODE_TWEETING);
		} else if (tag.equals("messages")) {
			setActionbarMode(ACTIONBAR_MODE_DIRECT_MESSAGE);
		} else if (tag.equals("search")) {
			setActionbarMode(ACTIONBAR_MODE_SEARCH);
		} 
	}
	
	public void setSmartActionMode(boolean forceActionMode) {
		// true forces the action-fragment bar, as when the right pane was open before recreation.
		if (forceActionMode) {
			setActionActionbar();
		} else {
			setSmartActionMode();	
		}
	}
	
	public void setSmartActionMode() {
		// Open right pane, then open left menu, then the main content, in that order of priority.
		if (getSlidingMenu().isSecondaryMenuShowing()) {
			setActionActionbar();
		} else if (getSlidingMenu().isMenuShowing()) {
			setNavActionbar();
		} else {
			setMainActionbar();
		}
	}
	
	private void setActionbarMode(int actionbarMode) {
		// isCancelMode is reset on every call. STANDARD changes nothing else, and CANCEL keeps
		// currentActionbarMode, so leaving cancel mode can restore the previous items.
		isCancelMode = false;
		switch (actionbarMode) {
		case ACTIONBAR_MODE_STANDARD:
			break;
		case ACTIONBAR_MODE_CANCEL:
			isCancelMode = true;
			break;
		default:
			currentActionbarMode = actionbarMode;
			break;	
		}

		//clear the filter.
		if (!isCancelMode) {
			onClearFilterRequest();
		}
		// Rebuilds the options menu, running onCreateOptionsMenu and onPrepareOptionsMenu again.
		supportInvalidateOptionsMenu();
	}
	
	@Override
	public void supportInvalidateOptionsMenu() {
		// The watcher is detached before the menu is rebuilt; it is attached again only when the
		// filter expands.
		if (editTextFilter != null)
			editTextFilter.removeTextChangedListener(filterTextWatcher);
		super.supportInvalidateOptionsMenu();
	}
	

	//////UTILS//////
	private AlertDialog.Builder signOutConfirmationDialog() {
		// Builds but does not show the sign-out dialog; the caller calls show.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.main_activity_sign_out_confirmation_title));
		dialog.setMessage(getResources().getString(R.string.main_activity_sign_out_confirmation_message));
		dialog.setPositiveButton(getResources().getString(R.string.main_activity_sign_out_confirmation_message_positive_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
	            // Confirming clears the stored access token, starts LaunchActivity and finishes
	            // this activity; cancelling only dismisses the dialog.
	            twitterHelper = new TwitterHelper(MainActivity.this);
	            twitterHelper.clearAccessToken();
				Intent intent = new Intent(MainActivity.this, LaunchActivity.class);
				startActivity(intent);
				finish();
			}});
		dialog.setNegativeButton(getResources().getString(R.string.main_activity_sign_out_confirmation_message_negative_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}});
		return dialog;
	}
	
    private void checkForCrashes() {
        // Registers this activity with HockeyApp's crash manager under APP_ID.
        CrashManager.register(this, APP_ID);
    }

    private void checkForUpdates() {
        // Registers this activity with HockeyApp's update manager under APP_ID.
        UpdateManager.register(this, APP_ID);
    }

	@Override
	protected void onPause() {
		// Detaches the watcher so that text changes while paused do not reach setFilter.
		if (editTextFilter != null)
			editTextFilter.removeTextChangedListener(filterTextWatcher);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Only the open left menu sets the navigation bar here; any other state keeps its mode.
		if (getSlidingMenu().isMenuShowing() && !getSlidingMenu().isSecondaryMenuShowing()) {
			setNavActionbar();
		}
		super.onResume();
	}
	
}
