/*
 * Runs Twitter searches and shows the results through a TweetAdapter. Text beginning with "@"
 * looks up users by the screen name after it; any other text is a tweet search, paged with max_id.
 * A search comes from the edit box when the fragment is the main one, or from a string in its
 * arguments. The last tweet query is kept so requestMoreData can fetch the next page. maxID, held
 * in the base class, is 0 for a first page and afterwards the id of the last status received.
 */
package com.twotoasters.hoot2tweet.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.androauth.oauth.OAuth10Request;
import com.androauth.oauth.OAuth20Token;
import com.androauth.oauth.OAuthRequest;
import com.twotoasters.android.hoot.HootResult;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.adapters.TweetAdapter;
import com.twotoasters.hoot2tweet.twitterapi.SearchTweets;
import com.twotoasters.hoot2tweet.twitterapi.UsersLookup;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;
import com.twotoasters.hoot2tweet.utils.JSONDeserializer;
import com.twotoasters.hoot2tweet.utils.KeyboardHelper;
import com.twotoasters.hoot2tweet.utils.ToastHelper;

import java.util.HashMap;
import java.util.Map;

public class SearchFragment extends BaseFragment {
    static final String TAG = "SearchFragment";

    TweetAdapter adapter;
    EditText searchEditText;
    public static final String BUNDLED_SEARCH = "bundledSearch";
    /**
     * The last tweet-search query, reused by requestMoreData for the next page.
     */
    private String search;
    
    @Override
    void onCreateMethods() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, null, false);
        sleepHootie();
        dontWakeHootieOnResume = true;
        return v;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Only the main fragment gets the search box; otherwise the box is hidden and the list
		// animator is detached.
		if(getArguments().getBoolean("isMainFragment"))
			setupSearchBox();
		else
			hideSearchBox();
		String bundledSearch = getArguments().getString(BUNDLED_SEARCH);
		if(bundledSearch != null){
			search(bundledSearch);
			// The argument is cleared after use, so a later onActivityCreated with the same
			// arguments does not search again.
			getArguments().putString(BUNDLED_SEARCH, null);
		}
		super.onActivityCreated(savedInstanceState);
	}

	private TweetAdapter getAdapter() {
        if (adapter == null)
            adapter = new TweetAdapter(this);
        return adapter;
    }

    private void setupSearchBox() {
    	getView().findViewById(R.id.relative_layout_search_box).setVisibility(View.VISIBLE);
    	getListView().setVisibility(View.VISIBLE);
    	searchEditText = (EditText) getView().findViewById(R.id.edit_text_search);
    	searchEditText.requestFocus();
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns false in both cases, so the editor's own handling of the action still
				// runs.
				if(actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN))
					searchByEditBox();
				return false;
			}
		});
		
		getView().findViewById(R.id.image_button_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchByEditBox();
			}
		});
		KeyboardHelper.openKeyboard(getActivity().getApplicationContext());
    }
    
    private void hideSearchBox(){
    	getView().findViewById(R.id.relative_layout_search_box).setVisibility(View.GONE);
    	animator.detachAdapter(getListView(), getActivity());
    }
    
    private void searchByEditBox() {
		if(searchEditText != null && searchEditText.getText().toString() != null && !searchEditText.getText().toString().equals("")){
			KeyboardHelper.closeKeyboard(getActivity(), getView());
			adapter = (TweetAdapter) resetAdapter(adapter);
			wakeHootie();
			String s = searchEditText.getText().toString();
			// The first character chooses the request. Example: "@alice" goes to searchUsers,
			// which reads the box itself and sends "alice".
			if(s.subSequence(0, 1).equals("@"))
				searchUsers();
			else
				search(s);
		}else{
			ToastHelper.postToast(R.string.serach_empty);
		}
	}
    
    private void search() {
      	if(search != null)
      		search(search);
	}

	private void search(String s) {
		search = s;
		// The query is stored before the check, so requestMoreData can use it later. A null query
		// or an ended feed sends nothing.
		if(getScrollHelper().isFeedEnded() || s == null)
			return;
        Map<String, String> queryParameters = new HashMap<String, String>();
        queryParameters.put("count", "200");
        queryParameters.put("q", s);
        queryParameters.put("include_entities", "true");
        // Example: if the last status received had id 1000, max_id is 999, so the next page starts
        // just below it.
        if (maxID != 0L)
            queryParameters.put("max_id", Long.toString(maxID - 1));
        
        OAuth10Request searchRequest = getTwitterHelper().apiSearchTweets(queryParameters, new OAuthRequest.OnRequestCompleteListener() {

            @Override
            public void onSuccess(HootResult result) {
            	JSONDeserializer<SearchTweets> deserializer = new JSONDeserializer<SearchTweets>(SearchTweets.class);
                SearchTweets data = deserializer.getDeserializedResult(result.getResponseString());
                // An unreadable answer or an empty page marks the feed ended, and later search
                // calls then return at once.
                if(data == null || data.getStatuses().length == 0){
                	getScrollHelper().setFeedEnded(true);
                	getScrollHelper().endOfFeed();
                	return;
                }
                SearchTweets.Status[] statuses = data.getStatuses();
        		User[] users = SearchTweets.getUsers(statuses);
                if (data != null && statuses != null){
                	// A first page gets a new adapter with the footer shown; later pages are
                	// appended to the current adapter.
                	if (maxID == 0L) {
                		adapter = new TweetAdapter(SearchFragment.this);
                        getScrollHelper().setNoFooter(false);
                        adapter.addData(statuses, users);
                        switchListAdapter(adapter);
                    } else {
                        getAdapter().addData(statuses, users);
                        adapter.notifyDataSetChanged();
                    }
                }
                // The last status of this page sets the limit for the next request.
                maxID = statuses[statuses.length - 1].getId();
                sleepHootie();
            }

			@Override
			public void onNewAccessTokenReceived(OAuth20Token newToken) {

			}

            @Override
            public void onFailure(HootResult result) {
                ToastHelper.postToast(R.string.hoot_request_fail_search);
                getListView().setVisibility(View.VISIBLE);
                sleepHootie();
            }
        });
        searchRequest.get();
    }

	public void searchUsers() {
		wakeHootie();
        Map<String, String> queryParameters = new HashMap<String, String>();
        String s = searchEditText.getText().toString();
        // Drops the leading "@" before sending the screen name.
        queryParameters.put("screen_name", s.substring( 1, s.length()) );
        queryParameters.put("include_entities", "true");
        
        OAuth10Request searchRequest = getTwitterHelper().apiUsersLookup(queryParameters, new OAuthRequest.OnRequestCompleteListener() {

            @Override
            public void onSuccess(HootResult result) {
            	JSONDeserializer<UsersLookup[]> deserializer = new JSONDeserializer<UsersLookup[]>(UsersLookup[].class);
                UsersLookup[] data = deserializer.getDeserializedResult(result.getResponseString());
                UsersLookup.Status[] statuses = UsersLookup.getStatuses(data);
                if (data != null && statuses != null) {
                    adapter = new TweetAdapter(SearchFragment.this);
                    // The lookup is not paged, so no footer is shown.
                    getScrollHelper().setNoFooter(true);
                    adapter.addData(statuses, data);
                    switchListAdapter(adapter);
                }
                sleepHootie();
            }

			@Override
			public void onNewAccessTokenReceived(OAuth20Token newToken) {

			}

            @Override
            public void onFailure(HootResult result) {
                ToastHelper.postToast(R.string.hoot_request_fail_404_user_lookup);
                getListView().setVisibility(View.VISIBLE);
                sleepHootie();
            }
        });
        searchRequest.get();
	}
	
	@Override
    public void requestMoreData() {
        super.requestMoreData();
        // Continues the stored query from the current maxID.
        search();
    }
	
    @Override
    public void setFilter(String filter) {
    }

    @Override
    public void removeFilter() {
    }

	@Override
	protected void removeDeleteFlag(String tweetId) {
		adapter.removeDeleteFlag(tweetId);
	}

}
