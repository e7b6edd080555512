/*
 * Shows one direct-message conversation from a list of messages given to it, rebuilding the
 * MessagesAdapter and its senders after every change. Its setup turns off the scroll footer,
 * request cancelling in onPause and the reload in onResume, and requestMoreData does nothing, so
 * it never pages. Deleting a message posts to the direct-message destroy endpoint and tells the
 * activity on success; on failure it clears the row's delete flag.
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
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.activities.MainActivity;
import com.twotoasters.hoot2tweet.adapters.MessagesAdapter;
import com.twotoasters.hoot2tweet.twitterapi.DirectMessages;
import com.twotoasters.hoot2tweet.utils.ToastHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationListFragment extends BaseFragment {
	
	List<DirectMessages> messages;
	MessagesAdapter adapter;
	String screenName;
	
	
	@Override
	void onCreateMethods() {
		getScrollHelper().setNoFooter(true);
		dontCancelRequest = true;
		dontWakeHootieOnResume = true;
		setupConversation();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_conversation_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Replaces the message list and the recipient that getRecipient returns, and then rebuilds the
	 * list.
	 */
	public void changeConversation(List<DirectMessages> messages, String screenName) {
		this.messages = messages;
		this.screenName = screenName;
		setupConversation();
	}
	
	private void setupConversation() {
		// Senders are worked out again from the whole list on every rebuild.
		adapter = new MessagesAdapter(this, messages, DirectMessages.getSenders(messages));
		setListAdapter(adapter);
	}
	
	

	@Override
	public void requestMoreData() {}
	
	@Override
	public String getRecipient() {
		return screenName;
	}

	@Override
	public void setFilter(String searchText) {
		// The adapter is null until the first setupConversation call, so filter calls before that
		// do nothing.
		if(adapter != null){
			adapter.setFilter(searchText);
		}

	}

	@Override
	public void removeFilter() {
		if(adapter != null){
			adapter.removeFilter();
		}
	}
	
	@Override
	public void onDeleteMessage(final String idStr){
		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("id", idStr);

		OAuth10Request request = getTwitterHelper().apiDirectMessagesDestroy(postParameters, new OAuthRequest.OnRequestCompleteListener() {
			
			@Override
			public void onSuccess(HootResult hootResult) {
				ToastHelper.toastSuccess();
				// The callback can arrive after the fragment has left its activity, so the
				// listener is used only while an activity is attached.
				if(getActivity() != null){
					getFragmentListener().onMessageDelete(idStr);
				}
			}
			
			@Override
			public void onNewAccessTokenReceived(OAuth20Token accessToken) {}
			
			@Override
			public void onFailure(HootResult hootResult) {
				ToastHelper.postToast(R.string.hoot_request_fail_message_destroy);
				removeDeleteFlag(idStr);
			}
		});
		request.post();
	}
	
	@Override
	protected void removeDeleteFlag(String idStr){
		adapter.removeDeleteFlag(idStr);
	}
	
	private void updateListData(DirectMessages message) {
		// The new message goes to index 0, which puts it at the top. The list must be non-null and
		// allow changes.
		messages.add(0,message);
		setupConversation();
	}
	
	@Override
	public void messageSent(DirectMessages data){
		updateListData(data);
		super.messageSent(data);
	}
	
	@Override
	public void updateActionFeed(){
		getFragmentListener().onUpdateMainFeed();
		// The host must be MainActivity; showContent brings the main content back from the sliding
		// menu.
		MainActivity ma = (MainActivity)getActivity();
		ma.getSlidingMenu().showContent();
		super.updateActionFeed();
	}

}
