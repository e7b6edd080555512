/*
 * Loads the user's received and sent direct messages in two separate requests, then builds one row
 * per conversation partner for the adapter and a combined list of every message. Each request
 * callback stores its list and calls setMessageList and combineMessages. Both return early until
 * both lists are non-null, so whichever answer arrives last does the building. Row states (new,
 * read, replied) come from a MessageDbHelper that stores a latest message id per partner; it is
 * opened in onResume and closed in onPause. Tapping a row gathers that partner's messages, passes
 * them to the fragment listener and marks the row read.
 */
package com.twotoasters.hoot2tweet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androauth.oauth.OAuth10Request;
import com.androauth.oauth.OAuth20Token;
import com.androauth.oauth.OAuthRequest;
import com.twotoasters.android.hoot.HootResult;
import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.adapters.MessagesAdapter;
import com.twotoasters.hoot2tweet.database.MessageDbHelper;
import com.twotoasters.hoot2tweet.twitterapi.DirectMessages;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;
import com.twotoasters.hoot2tweet.utils.JSONDeserializer;
import com.twotoasters.hoot2tweet.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessagesFragment extends BaseFragment {
	public static final String MESSAGE_LIST = "messageList";
    static final String TAG = "MessagesFragment";
    /**
     * Null means the conversation list may be built; setNewListAdapter never replaces an existing
     * adapter, so callers clear this before rebuilding.
     */
    MessagesAdapter mAdapter;
    MessageDbHelper db = null;
    List<DirectMessages> messagesReceived = null;
    List<DirectMessages> messagesSent = null;
    /**
     * Received and sent messages together, in reverse idComparator order; onTextClick picks one
     * partner's conversation from it.
     */
    List<DirectMessages> messagesAll = null;
    /**
     * One message per partner; index i here matches index i in mStates and in the users list given
     * to the adapter.
     */
    List<DirectMessages> latestMessages = null;
    List<Integer> mStates = null;
    
    @Override
    void onCreateMethods() {
        getScrollHelper().setNoFooter(true);
        requestMessages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_messages, container, false);
    }
    
    private void requestMessages() {
    	// Clearing first makes the null checks in setMessageList and combineMessages wait for
    	// fresh answers to both requests.
    	resetData();
    	requestReceivedMessages();
    	requestSentMessages();
    }
    
    private void requestReceivedMessages() {
    	Map<String, String> queryParameters = new HashMap<String, String>();
    	queryParameters.put("skip_status", "true");
        OAuth10Request directMessagesRequest = getTwitterHelper().apiDirectMessagesReceived(queryParameters, new OAuthRequest.OnRequestCompleteListener() {

            @Override
            public void onSuccess(HootResult result) {
        		messagesReceived = deserializeDirectMessages(result);
        		setMessageList();
        		combineMessages();
            }

			@Override
			public void onNewAccessTokenReceived(OAuth20Token newToken) {

			}

            @Override
            public void onFailure(HootResult result) {
                requestFail(result.getResponseCode(), true);
            }
        });
        directMessagesRequest.get();
    }
    
    private void requestSentMessages() {
    	Map<String, String> queryParameters = new HashMap<String, String>();
    	// Asks for up to 200 sent messages; the received request sets no count.
    	queryParameters.put("count", "200");
        OAuth10Request directMessagesRequest = getTwitterHelper().apiDirectMessagesSent(queryParameters, new OAuthRequest.OnRequestCompleteListener() {

            @Override
            public void onSuccess(HootResult result) {
            	messagesSent = deserializeDirectMessages(result);
            	setMessageList();
            	combineMessages();
            }

			@Override

			public void onNewAccessTokenReceived(OAuth20Token newToken) {

			}

            @Override
            public void onFailure(HootResult result) {
                requestFail(result.getResponseCode(), false);
            }
        });
        directMessagesRequest.get();
    }
    
    /**
     * The flag picks which list to request again on a 503. A 429 or any other code only shows a
     * toast and leaves that list null, so nothing is built until a later refresh.
     */
    private void requestFail(int responseCode, boolean received){
    	switch(responseCode){
    		// A 503 asks again for the failed list alone; the other list is kept.
    		case 429:
                ToastHelper.postToast(R.string.hoot_request_fail_429);
                break;
    		case 503:
    			if (received)
    				requestReceivedMessages();
    			else
    				requestSentMessages();
    			break;
    		default:
    			ToastHelper.postToast(R.string.hoot_request_fail);
    			break;
    	}
    }

	private List<DirectMessages> deserializeDirectMessages(HootResult result) {
		JSONDeserializer<DirectMessages[]> deserializer = new JSONDeserializer<DirectMessages[]>(DirectMessages[].class);
		DirectMessages[] data = deserializer.getDeserializedResult(result.getResponseString());
		// An unreadable answer counts as a failure, and the list stays unbuilt.
		if (data == null) {
			ToastHelper.postToast(R.string.hoot_request_fail);
			return null;
		}
        return DirectMessages.toArrayList(data);
	}
	
	/**
	 * Received messages are scanned first, so a partner who has written to the user is shown by
	 * the first received message from them in list order. Sent messages only add partners not seen
	 * yet. Example: received from A and B, sent to A and C gives rows A, B (both received) and C
	 * (sent).
	 */
	protected synchronized void setMessageList() {
		if(messagesReceived == null || messagesSent == null)
			return;
		Set<String> partnerIds = new HashSet<String>();	
		latestMessages = new ArrayList<DirectMessages>();
		for(DirectMessages m : messagesReceived){
			if(!partnerIds.contains(m.getSender().getIdStr())){
				partnerIds.add(m.getSender().getIdStr());
				latestMessages.add(m);
			}
		}
		boolean latestMessagesUpdated = false;
		for(DirectMessages m : messagesSent){
			if(!partnerIds.contains(m.getRecipient().getIdStr())){
				partnerIds.add(m.getRecipient().getIdStr());
				latestMessages.add(m);
				latestMessagesUpdated = true;					
			}
		}
		// Re-sorted only when a sent message added a row; otherwise the received list's order is
		// kept.
		if(latestMessagesUpdated)
			Collections.sort(latestMessages, Collections.reverseOrder(DirectMessages.idComparator));
		setNewListAdapter();
	}
	
	private void setNewListAdapter() {
		if(latestMessages == null || mAdapter != null)
			return;
		// Keeps the scroll position so the new adapter opens where the old one was.
		int position = 0;
        if (getListAdapter() != null)
        	position = getListView().getFirstVisiblePosition();
        List<User> users = new ArrayList<User>();
        for(DirectMessages m : latestMessages){
        	// The partner is the sender when the user is the recipient, otherwise the recipient.
        	if(HootieApplication.getInstance().getAppUserId() == m.getRecipient_id()){
        		users.add(m.getSender());
        	}else{
        		users.add(m.getRecipient());
        	}
        }
        mAdapter = new MessagesAdapter(this, latestMessages, users, getStates());	
        switchListAdapter(mAdapter, position);
	}

	protected void combineMessages() {
		if(messagesReceived == null || messagesSent == null)
			return;
		messagesAll = new ArrayList<DirectMessages>();
		messagesAll.addAll(messagesReceived);
		messagesAll.addAll(messagesSent);
		Collections.sort(messagesAll, Collections.reverseOrder(DirectMessages.idComparator));
	}
	
	/**
	 * Builds mStates so that index i describes latestMessages[i]. A partner is then marked
	 * REPLIED when a sent message to them is at least as new as the id stored for them.
	 */
	private List<Integer> getStates(){
		mStates = new ArrayList<Integer>();
		for(DirectMessages m : latestMessages)
			mStates.add(getState(m));
		int size = latestMessages.size();
		for(DirectMessages m : messagesSent){
			// Example: with id 50 stored for partner P, a sent message to P with id 52 marks P's
			// row REPLIED. Only a row whose sender is P can match, so a row built from a sent
			// message stays as is.
			if(m.getId() >= db.getLatestMessageId(m.getRecipient_id()))
				for(int i = 0; i < size; i++){
					if(latestMessages.get(i).getSender_id() == m.getRecipient_id()){
						updateState(i, MessagesAdapter.REPLIED);
						break;
					}
				}
		}
		return mStates;
	}

	/**
	 * A message the user sent is REPLIED. A received one whose id is not above the stored id for
	 * its sender is READ. A newer one is NEW, and its id is written to the helper for that sender.
	 * UNKNOWN is kept only for a null message.
	 */
	private int getState(DirectMessages m) {
		int state = MessagesAdapter.UNKNOWN;
		if(m != null){
			if(m.getSender_id() == HootieApplication.getInstance().getAppUserId()){
				state = MessagesAdapter.REPLIED;
			}else if(m.getId() <= db.getLatestMessageId(m.getSender_id())){
				state = MessagesAdapter.READ;
			}else{
				db.insertMessageId(m.getSender_id(), m.getId());
				state = MessagesAdapter.NEW;
			}
		}
		return state;
	}

	/**
	 * Expects messages to be non-empty, because get(0) throws otherwise. Only conversations whose
	 * first message came from someone else are marked seen.
	 */
	private void updateStateAndDB(int position, List<DirectMessages> messages) {
		long senderId = messages.get(0).getSender_id();
		if(senderId != HootieApplication.getInstance().getAppUserId())
		{
			updateState(position, MessagesAdapter.READ);
			db.insertMessageId(senderId, messages.get(0).getId());
		}
	}

	private void updateState(int position, int state) {
		// getStates rebuilds from latestMessages, so that list must already be set here.
		if(mStates == null)
			getStates();
		mStates.set(position, state);
		if(mAdapter != null)
				mAdapter.setStates(mStates);
	}
	
	/**
	 * When the tapped name is the user's own, only sent messages addressed to themselves are kept.
	 * Otherwise every message with that screen name on either side is taken from messagesAll,
	 * which must be loaded, in its order. The row is marked read after the listener gets the list.
	 */
	@Override
	public void onTextClick(String user, int position) {
		List<DirectMessages> messages = new ArrayList<DirectMessages>();
		if(HootieApplication.getInstance().getAppUserScreenName().equals(user)){
			for(DirectMessages m : messagesSent)
				if(m.getSender_screen_name().equals(user) 
					&& m.getRecipient_screen_name().equals(user))
					messages.add(m);
		}else{
			for(DirectMessages m : messagesAll)
				if(m.getSender_screen_name().equals(user) 
					|| m.getRecipient_screen_name().equals(user))
					messages.add(m);
		}
		getFragmentListener().onUpdateConversationsActionFragment(messages, user);
		updateStateAndDB(position, messages);	
	}
	
    @Override
    public void updateMainFeed() {
        wakeHootie();
        animator.detachAdapter(getListView(), getActivity());
        resetData();
        requestMessages();
    }
    
    /**
     * mStates is not cleared here; getStates replaces it on the next build.
     */
    private void resetData() {
    	messagesAll = null;
    	messagesReceived = null;
    	messagesSent = null;
    	latestMessages = null;
    	mAdapter = null;
	}

    @Override
    public void requestMoreData() {
    }
    
    @Override
    public boolean isToolbarEnabled() {
    	return false;
    }

    @Override
    public void setFilter(String filter) {
        if (mAdapter != null)
            mAdapter.setFilter(filter);
    }

    @Override
    public void removeFilter() {
        if (mAdapter != null)
            mAdapter.removeFilter();
    }
    
    @Override
	public void onResume() {
		// The helper is created once and reopened on every resume; getState and getStates need it
		// open.
		if(db == null){
			db = new MessageDbHelper(getActivity());
		}
		db.open();
		super.onResume();
	}
    
    @Override
	public void onPause() {
		if (db != null) {
			db.close();
		}
		super.onPause();
	}

	@Override
	protected void removeDeleteFlag(String tweetId) {
		mAdapter.removeDeleteFlag(tweetId);
	}

	@Override
	public void messageSent(DirectMessages message) {
		// The sent list is null until it has loaded.
		if (messagesSent != null)
			messagesSent.add(message);	
		// Dropping the adapter lets setMessageList build a new one that includes the sent message.
		mAdapter = null;
		setMessageList();
		combineMessages();
		super.messageSent(message);
	}
	
	/**
	 * Removes every message with this id string from all three lists. The i-- after a removal
	 * re-checks the index the next element moved into. The conversation list and the combined list
	 * are then rebuilt.
	 */
	public synchronized void removeMessage(String messageToRemove) {
		if(messagesAll != null)
		for(int i = 0; i < messagesAll.size(); i++)
			if(messagesAll.get(i).getId_str().equals(messageToRemove)){
				messagesAll.remove(i);
				i--;
			}
		if(messagesReceived != null)
		for(int i = 0; i < messagesReceived.size(); i++)
			if(messagesReceived.get(i).getId_str().equals(messageToRemove)){
				messagesReceived.remove(i);
				i--;
			}
		if(messagesSent != null)
		for(int i = 0; i < messagesSent.size(); i++)
			if(messagesSent.get(i).getId_str().equals(messageToRemove)){
				messagesSent.remove(i);
				i--;
			}
		mAdapter = null;
		setMessageList();
		combineMessages();
	}

}
