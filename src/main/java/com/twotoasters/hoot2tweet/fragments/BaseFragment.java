/*
 * Base for the app's tweet list screens: it holds the list adapter, swaps adapters behind a detach
 * and attach animation, and turns row actions into activity callbacks or Twitter API posts made
 * through the shared TwitterHelper. When it detaches a list it calls the activity's
 * onWakeHootie(true), and it calls onWakeHootie(false) once a list is attached again. Subclasses
 * supply onCreateMethods, which runs from onCreate and again from onResume when nothing was kept,
 * and removeDeleteFlag, which runs when a delete fails. onPause saves the adapter and scroll
 * position so that onResume can restore the list or reload it.
 */
package com.twotoasters.hoot2tweet.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListAdapter;

import com.androauth.oauth.OAuth10Request;
import com.androauth.oauth.OAuth20Token;
import com.androauth.oauth.OAuthRequest;
import com.twotoasters.android.hoot.HootResult;
import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.adapters.AdapterBase;
import com.twotoasters.hoot2tweet.adapters.TweetAdapter;
import com.twotoasters.hoot2tweet.listeners.AdapterListener;
import com.twotoasters.hoot2tweet.listeners.FragmentListener;
import com.twotoasters.hoot2tweet.twitterapi.DirectMessages;
import com.twotoasters.hoot2tweet.twitterapi.Favorites;
import com.twotoasters.hoot2tweet.twitterapi.Retweet;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Entities;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Statuses;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;
import com.twotoasters.hoot2tweet.utils.CustomAnimator;
import com.twotoasters.hoot2tweet.utils.JSONDeserializer;
import com.twotoasters.hoot2tweet.utils.PreferencesHelper;
import com.twotoasters.hoot2tweet.utils.ScrollHelper;
import com.twotoasters.hoot2tweet.utils.ToastHelper;
import com.twotoasters.hoot2tweet.utils.TwitterHelper;
import com.twotoasters.jazzylistview.JazzyListView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class BaseFragment extends ListFragment implements AdapterListener{
	static final String TAG = "BaseFragment";
	/**
	 * Keys in the fragment's arguments bundle where onPause stores the first visible row and the
	 * list's top offset.
	 */
	static final String POSITION = "position", TOP = "top"; 
	/**
	 * resetAdapter sets this back to 0 along with the scroll helper's feed-ended state.
	 */
	protected long maxID = 0;
	private Bundle appUser;
	private FragmentListener listener;
	private boolean hasPaused;
	private ScrollHelper scrollHelper;
	/**
	 * Set in onPause and read in onResume to decide whether to restore the list or rerun
	 * onCreateMethods.
	 */
	private AdapterBase storeAdapter;
	CustomAnimator animator = HootieApplication.getInstance().getAnimator();
	/**
	 * resetAdapter sets isSwitchAdapter to true and requestMoreData sets it to false; the two
	 * other flags stop onPause from cancelling requests and stop onResume from reloading or
	 * waking.
	 */
	boolean isSwitchAdapter = false;
	boolean dontWakeHootieOnResume = false;
	boolean dontCancelRequest = false;
	ProfileFragment profileFragment;

	@Override
	public void onCreate(Bundle savedInstanceState){
		// Retaining the instance keeps fields such as adapters and the scroll helper when the
		// activity is re-created.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
		onCreateMethods();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		checkJazzy();
		getListView().setScrollingCacheEnabled(false);
		
		super.onActivityCreated(savedInstanceState);		
	}
	
	// Turns off the list transition effect on older platform versions
	private void checkJazzy(){
		// This applies to API level 10 and below; the cast requires the layout's list to be a
		// JazzyListView.
		if(Build.VERSION_CODES.GINGERBREAD_MR1 >= Build.VERSION.SDK_INT)((JazzyListView)getListView()).setTransitionEffect(0);
	}
		
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
	}
	
	abstract void onCreateMethods();
	
	/**
	 * Creates the adapter on first use, appends the rows, refreshes, and then attaches it. For
	 * example, a null adapter plus 20 statuses gives a new TweetAdapter with 20 rows that gets
	 * switched in, because the list has no adapter yet.
	 */
	protected TweetAdapter updateAdapter(TweetAdapter adapter, Statuses[] newData, User[] users, boolean switchAdapter){
		if(adapter == null){
			adapter = new TweetAdapter(this);
		}
		adapter.addData(newData, users);
		adapter.notifyDataSetChanged();
		if(switchAdapter || getListAdapter() == null)switchListAdapter(adapter);
		return adapter;
	}
	
	protected TweetAdapter updateAdapter(TweetAdapter adapter, Statuses[] newData, User[] users){
		return updateAdapter(adapter, newData, users, true);		  
	}
	
	public void switchListAdapter(final AdapterBase adapter){
	  switchListAdapter(adapter, 0);			
	}

	/**
	 * There are three cases. If the adapter is already attached, only the attach animation reruns.
	 * If it is a new adapter, the current one animates out and the new one is set after the detach
	 * duration, so its rows appear only once the exit animation ends. If there is no adapter or no
	 * list, the adapter is set directly. IllegalStateException is caught because the list view can
	 * no longer be fetched once the fragment has gone.
	 */
	public void switchListAdapter(final AdapterBase adapter, final int position){
		try{
		  Adapter currentAdapter = getListAdapter();
		  if(currentAdapter == adapter){
			  animator.attachAdapter(getListView(), getActivity());
			  sleepHootie();
		  }else if(adapter != null && getListView() != null){
			  if(getListAdapter() != null){
				  animator.detachAdapter(getListView(), getActivity());
				  wakeHootie();
			  }
			  new Handler().postDelayed(new Runnable(){
				  public void run(){
					  try{
						  getScrollHelper().setInfiniteFooter();	
						  setListAdapter(adapter);
						  animator.attachAdapter(getListView(), getActivity());
						  // A new adapter already starts at the top, so position 0 needs no
						  // selection.
						  if(position != 0) getListView().setSelection(position);
						  sleepHootie();
					  }catch(IllegalStateException e){
						  Log.e(TAG, "Hoot Request was successful but fragment is no longer visible");
					  }	
				  }
				  
			  }, animator.getDetachDuration(getActivity()));		      

		  }else setListAdapter(adapter);
		  
		}catch(IllegalStateException e){
			Log.e(TAG, "Hoot Request was successful but fragment is no longer visible");
		}
	}
	
	public void removeSelection(){
		// The cast assumes that every adapter set on this list extends AdapterBase.
		AdapterBase adapter = (AdapterBase)getListAdapter();
		if(adapter != null && getListView() != null){
			adapter.removeSelection(getListView());
		}
	}
	
	public String getFilter(){
		AdapterBase adapter = (AdapterBase)getListAdapter();
		return adapter != null ? adapter.getFilter() : null;
	}
	
	
	protected ScrollHelper getScrollHelper(){
		return scrollHelper == null ? scrollHelper = new ScrollHelper(this) : scrollHelper;		
	}
	
	protected Bundle getAppUser(){
		return appUser == null ? appUser = HootieApplication.getInstance().getAppUser() : appUser;
	}
	
	/**
	 * Returns null here; subclasses that know a single recipient override it.
	 */
	public String getRecipient(){
		return null;
	}
	
	/**
	 * Builds reply targets from the selected row of a TweetAdapter, so a row must be selected. The
	 * targets are the author's screen name and every mention other than the author and the
	 * signed-in user, taken from the "screenName" key of the app user bundle. The HashSet drops
	 * duplicates.
	 */
	protected Set<String> getRecipients(){
		Set<String> screenNames = new HashSet<String>();
		
		TweetAdapter adapter = (TweetAdapter)getListAdapter();
		int position = adapter.getSelection();
		User user = adapter.getUser(position);
		Statuses status = adapter.getStatuses(position);
		screenNames.add("@"+status.getId_str());
		screenNames.add(user.getScreen_name());
		for(Entities.UserMentions mention : status.getEntities().getUserMentions()){
			if(!mention.getScreenName().equals(user.getScreen_name()) && !mention.getScreenName().equals(getAppUser().getString("screenName")))screenNames.add(mention.getScreenName());
		}
		
		return screenNames;
	}
	
	protected void setRecipient(String screenName){}
	
	
	/**
	 * Always returns null so that callers can clear their adapter field, which makes the next
	 * updateAdapter call build a fresh one. It also clears the paging state and animates the
	 * current list out.
	 */
	protected AdapterBase resetAdapter(AdapterBase adapter){
	    maxID = 0;
	    isSwitchAdapter = true;
	    getScrollHelper().setFeedEnded(false);
		wakeHootie(); 
		animator.detachAdapter(getListView(), getActivity());
		return null;
	}
	
	public void requestMoreData(){
		isSwitchAdapter = false;
	}

	public void setFilter(String filter){
		// The footer is hidden only for a non-empty filter; null or "" shows it again.
		if(filter != null && !filter.equals("")){
			getScrollHelper().setHideFooter(true);
		}else getScrollHelper().setHideFooter(false);
	}
	
	public void removeFilter(){
		getScrollHelper().setHideFooter(false);
	}
	
	protected FragmentListener getFragmentListener(){
		// The host activity must implement FragmentListener. The cached reference is cleared in
		// onPause, so it is fetched again after the fragment resumes.
		return listener == null ? listener = (FragmentListener)getActivity() : listener;	
	}

	protected TwitterHelper getTwitterHelper(){
		return HootieApplication.getInstance().getTwitterHelper();
	}
	
	protected void wakeHootie(){
		getFragmentListener().onWakeHootie(true);
	}

	protected void sleepHootie(){
		getFragmentListener().onWakeHootie(false);
	}
	
	public void updateMainFeed(){}
	
	public void updateActionFeed(){}
	
	public void messageSent(DirectMessages data){}
	
	@Override
	public void onRequestUpdate(){}
	@Override
	public void onProfileClick(Bundle appUser) {

		long currentUserId = HootieApplication.getInstance().getAppUserId();
		long recipientId = appUser.getLong("userId");

		// Tapping the signed-in user's own profile only shows a toast; any other user opens that
		// user's tweets feed.
		if(currentUserId != recipientId ){
			getFragmentListener().onUpdateProfileActionFragment(appUser, ProfileFragment.TWEETS_FEED);
		} else {
			ToastHelper.postToast(R.string.profile_is_app_user);
		}
	}
	
	public void onSearchRequest(String searchText) {
		getFragmentListener().onSearchRequest(searchText);
	}
	

	@Override
	public boolean isToolbarEnabled() {
		return getFragmentListener().isSlidingMenuEnabled();
	}
	
	@Override
	public void onTextClick(String screenName, int position){}
	
	@Override
	public void onReply(User appUser){
		getFragmentListener().showTweetMessageBox(getRecipients());
	}
	
	@Override
	public void onRetweet(View v, long statusId){
		// The selected state of the view blocks a second retweet of the same row; nothing here
		// clears it.
		if(!v.isSelected()){
			v.setSelected(true);
			retweet(Long.toString(statusId));
		}
	}
	
	@Override
	public void onDeleteTweet(final String idStr){
		deleteTweet(idStr);
	}
	
	@Override
	public void onDeleteMessage(final String idStr){}
	
	@Override
	public void onFavorite(View v, final Statuses status){
		// The view's state flips first, and the new state picks create or destroy and is copied
		// into the status, so a rebound row shows the same state.
		v.setSelected(!v.isSelected());
		favoriteStatus(status.getId_str(), v.isSelected());
		status.setFavorited(v.isSelected());
	}
	
	@Override
	public void onShare(String screenName, String tweetId) {
		String url = "http://twitter.com/" + screenName + "/status/" + tweetId + " " ;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, url);
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
	}
	
	@Override
	 public void onTweetDetails(User appUser, Statuses status) {
		getFragmentListener().onTweetDetails(appUser, status);
	}
	
	@Override
	public void onScrollToItem(int position) {
		// smoothScrollToPosition counts header rows, so the adapter position is shifted. With one
		// header, item 4 scrolls to 5, with 6 as the bound.
		int headerAdjustment=getListView().getHeaderViewsCount();
		getListView().smoothScrollToPosition(position+headerAdjustment, position+headerAdjustment+1);
	}
	
	@Override
	public void onTwitterWebsite(String screenName, String tweetId) {
		Uri uri = Uri.parse("https://twitter.com/" + screenName + "/statuses/" + tweetId);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
		
	}
	
	public void onTwitterWebsite() {
		Uri uri = Uri.parse("http://www.twitter.com/");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
		
	}
	
	/**
	 * On failure, removeDeleteFlag lets the subclass restore the row it marked. On success, the
	 * tweet count kept by PreferencesHelper is lowered.
	 */
	private void deleteTweet(final String idStr) {
		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("id", idStr);

		OAuth10Request request = getTwitterHelper().apiStatusesDestroy(postParameters, new OAuthRequest.OnRequestCompleteListener() {

			@Override
			public void onSuccess(HootResult hootResult) {
				ToastHelper.toastSuccess();
				PreferencesHelper.removeTweet();
			}
			
			@Override
			public void onNewAccessTokenReceived(OAuth20Token accessToken) {}
			
			@Override
			public void onFailure(HootResult hootResult) {
				removeDeleteFlag(idStr);
				ToastHelper.postToast(R.string.tweet_fail_delete);
			}
		});
		
		request.post();
		
	}
	
	/**
	 * Create and destroy share one listener. The favourites count from the response appears in the
	 * toast only after a create.
	 */
	protected void favoriteStatus(final String tweetId, final boolean favorite) {
		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("id", tweetId);

		OAuthRequest.OnRequestCompleteListener requestListener = new OAuthRequest.OnRequestCompleteListener() {
			
			@Override
			public void onSuccess(HootResult hootResult) {
				JSONDeserializer<Favorites> deserializer = new JSONDeserializer<Favorites>(Favorites.class);
				Favorites data = deserializer.getDeserializedResult(hootResult.getResponseString());
				
				if(favorite){
					int favesCount = data.getFavouritesCount();
					ToastHelper.postToast(getResources().getQuantityString(R.plurals.favorites_create, favesCount, favesCount));
				} else {
					ToastHelper.postToast(R.string.favorites_destroy);
				}
			}
			
			@Override
			public void onNewAccessTokenReceived(OAuth20Token accessToken) {}
			
			@Override
			public void onFailure(HootResult hootResult) {
				ToastHelper.postToast(R.string.hoot_request_fail);
			}
		};
		
		OAuth10Request request;
		
		if(favorite){
			request = getTwitterHelper().apiFavoritesCreate(postParameters, requestListener);
		} else {
			request = getTwitterHelper().apiFavoritesDestroy(postParameters, requestListener);
		}
		
		request.post();
		
	}
	
	protected void retweet(String tweetId){
		
		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("id", tweetId);

		OAuth10Request request = getTwitterHelper().apiStatusesRetweet(postParameters, new OAuthRequest.OnRequestCompleteListener() {

			@Override
			public void onSuccess(HootResult hootResult) {
				JSONDeserializer<Retweet> deserializer = new JSONDeserializer<Retweet>(Retweet.class);
				Retweet data = deserializer.getDeserializedResult(hootResult.getResponseString());
				
				int retweets = data.getRetweet_count();
				
				ToastHelper.postToast(getResources().getQuantityString(R.plurals.retweet_success, retweets, retweets));
				PreferencesHelper.addTweet();
			}
			
			@Override
			public void onNewAccessTokenReceived(OAuth20Token accessToken) {}
			
			@Override
			public void onFailure(HootResult hootResult) {
				// A 403 response gets its own retweet message; every other failure gets the
				// general tweet failure toast.
				if (hootResult.getResponseCode() == 403){
					ToastHelper.postToast(R.string.retweet_fail);
				} else {
					ToastHelper.toastFailTweet();
				}
				
			}
		});
		
		request.post();
	}
	
	protected abstract void removeDeleteFlag(String idStr);


	
	@Override
	public void onPause() {
	    // Requests still running are cancelled unless the subclass set dontCancelRequest.
	    hasPaused = true;
	    if(!dontCancelRequest)getTwitterHelper().cancelAllRequests();

	    if(getListAdapter() != null) {
	    	storeAdapter = ((AdapterBase) getListAdapter());
	    } else {
	    	storeAdapter = null;
	    }
		listener = null;

	    // getArguments must be non-null, so this fragment has to be created with an arguments
	    // bundle.
	    getArguments().putInt(POSITION, getListView().getFirstVisiblePosition());
	    getArguments().putInt(TOP, getListView().getTop());
	    
		super.onPause();
	}


	@Override
	public void onResume() {
		// A list with rows, or a filtered list, is restored. The adapter is taken off while a
		// fresh ScrollHelper adds the infinite footer if it is missing and allowed, and is then
		// put back at the saved row.
		if (getListAdapter() != null && (getListView().getCount() > 0 || storeAdapter.isFiltered())) {
			ListAdapter adapter = getListAdapter();
			setListAdapter(null);

			if (getListView().getFooterViewsCount() == 0 && !(getScrollHelper().isNoFooter())) {
				scrollHelper = new ScrollHelper(this);
				getScrollHelper().setInfiniteFooter();
			}
			
			setListAdapter(adapter);
			
			getListView().setVisibility(View.VISIBLE);
			getListView().setSelection(getArguments().getInt(POSITION));
			sleepHootie();
		}
		
		// After a pause, a missing or empty unfiltered adapter means there is no data, so the list
		// is hidden and the first load runs again.
		if ((storeAdapter == null || (storeAdapter.getCount() == 0 && !storeAdapter.isFiltered())) && !dontWakeHootieOnResume && hasPaused) {
			Log.i(TAG, "Adapter null, calling onCreateMethods");
			getListView().setVisibility(View.GONE);
			onCreateMethods();
    	}
		
		// This branch runs only on a resume with no earlier pause.
		if(!dontWakeHootieOnResume && !hasPaused){
			wakeHootie();
			hasPaused = false;
		}
		
		super.onResume();
	}
	

	
}
