/*
 * Opens the owning fragment's message box in direct-message or tweet mode by filling a Bundle of
 * display flags and prefilled text for openMessageBox, and posts direct messages, tweets, retweets
 * and media tweets through the application's TwitterHelper. Each send builds a parameter map,
 * passes it with a completion listener, then calls post(). The listener later reports the outcome
 * with a toast and usually unlocks the fragment's message box. Successful tweets, retweets and
 * media tweets also bump the stored tweet counter.
 */
package com.twotoasters.hoot2tweet.utils;

import android.os.Bundle;
import android.view.View;

import com.androauth.oauth.OAuth10Request;
import com.androauth.oauth.OAuth20Token;
import com.androauth.oauth.OAuthRequest;
import com.twotoasters.android.hoot.HootResult;
import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.R;
import com.twotoasters.hoot2tweet.fragments.MessageBoxFragment;
import com.twotoasters.hoot2tweet.twitterapi.DirectMessages;
import com.twotoasters.hoot2tweet.twitterapi.Retweet;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.TwitterErrors;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Private to the Message Box Fragment to help manage the Message Box's different
 * functionality. It interfaces with the TwitterHelper and allows the MessageBox
 * to set up requests through a handle instead of too many getters.
 */
public class MessageBoxHelper {

	static final String TAG = "MessageBoxHelper";
	/**
	 * Every callback reaches the UI through this fragment, so it must stay usable until the
	 * requests it started have completed.
	 */
	private MessageBoxFragment parentalFragment;

	public MessageBoxHelper(MessageBoxFragment fragy) {
		parentalFragment = fragy;
	}

	/**
	 * Looked up on each use from the application singleton rather than cached in a field.
	 */
	private TwitterHelper getTwitterHelper() {
		return HootieApplication.getInstance().getTwitterHelper();
	}

	private MessageBoxFragment getParentalFragment() {
		return parentalFragment;
	}

	public void openDirectMessage() {
		openDirectMessage(null);
	}

	public void openDirectMessage(String screenName) {
		// The keys here are read by openMessageBox. For example, screenName "alice" gives toText
		// "@alice" with the recipient field locked, while null leaves it empty and editable.
		Bundle buns = new Bundle();
		buns.putString("messageHint", getParentalFragment().getResources()
				.getString(R.string.message_message));
		buns.putString("messageText", "");
		buns.putBoolean("hideImageButton", true);
		buns.putBoolean("isDirectMessage", true);
		buns.putInt("toVisibility", View.VISIBLE);
		if (screenName == null) {
			buns.putBoolean("isMessageToLocked", false);
			buns.putString("toText", "");
		} else {
			buns.putBoolean("isMessageToLocked", true);
			buns.putString("toText", "@" + screenName);
		}
		parentalFragment.openMessageBox(buns);
	}

	public void openTweetMessageBox() {
		// The typed local picks the Set overload, where null yields empty message text and no
		// replyId key.
		Set<String> screenNames = null;
		openTweetMessageBox(screenNames);
	}

	public void openTweetMessageBox(String status) {
		Set<String> hashtags = new HashSet<String>();
		// A status containing "@" is treated as a reply id by the Set overload rather than as a
		// mention.
		hashtags.add(status);
		openTweetMessageBox(hashtags);
	}

	/*
	 * Either pre-set the set or instantiate the messages.
	 */
	public void openTweetMessageBox(Set<String> screenNames) {
		Bundle buns = new Bundle();
		buns.putString("messageHint", getParentalFragment().getResources()
				.getString(R.string.message_tweet));
		buns.putInt("toVisibility", View.GONE);
		buns.putBoolean("hideImageButton", false);
		buns.putBoolean("isDirectMessage", false);

		// Entries with "@" supply the reply id from the text after the first "@", so "x@123" gives
		// "123". If several entries contain "@", the last one in HashSet order wins. Every other
		// entry becomes a mention, so {"bob"} gives "@bob ".
		if (screenNames != null) {
			String messageText = "";
			// Preset to null so the key is present even when no entry carries a reply id.
			buns.putString("replyId", null);
			for (String name : screenNames) {
				if (name.contains("@")) {
					buns.putString("replyId", name.split("@")[1]);
				} else {
					messageText = messageText + "@" + name + " ";
				}
			}

			buns.putString("messageText", messageText);
		} else {
			buns.putString("messageText", "");
		}

		parentalFragment.openMessageBox(buns);
	}

	public void setActionbarToX() {
		parentalFragment.getFragmentListener().onCancelModeRequest();
	}

	/**
	 * Sending messages went through!
	 */
	protected void messageSent(DirectMessages message) {
		ToastHelper.toastSuccess();
	}

	protected void tweetSent() {
		ToastHelper.toastSuccess();
	}

	public void sendDirectMessage(String screenName, String text) {
		// These map entries become the POST parameters for the request that TwitterHelper builds.
		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("screen_name", screenName);
		postParameters.put("text", text);

		OAuth10Request request = getTwitterHelper().apiDirectMessagesNew(
				postParameters, new OAuthRequest.OnRequestCompleteListener() {

					public void onSuccess(HootResult result) {
						JSONDeserializer<DirectMessages> deserializer = new JSONDeserializer<DirectMessages>(
								DirectMessages.class);
						DirectMessages message = deserializer
								.getDeserializedResult(result
										.getResponseString());

						// The deserialized message goes to the fragment listener before the box is
						// unlocked.
						getParentalFragment().getFragmentListener()
								.onMessageSent(message);
						ToastHelper.toastSuccess();
						getParentalFragment().unlockMessageBox();
					}

					public void onNewAccessTokenReceived(OAuth20Token token) {
					}

					public void onFailure(HootResult result) {
						getParentalFragment().unlockMessageBox();
						getParentalFragment().onMessageFailed();

						// Only the first error entry's message is shown, appended to the generic
						// failure text; a body without errors leaves the generic text alone.
						JSONDeserializer<TwitterErrors> deserializer = new JSONDeserializer<TwitterErrors>(
								TwitterErrors.class);
						TwitterErrors errors = deserializer
								.getDeserializedResult(result
										.getResponseString());
						String error = getParentalFragment().getString(
								R.string.hoot_request_fail_message);
						if (errors != null && errors.getErrors() != null && errors.getErrors().length > 0)
							error += ": " + errors.getErrors()[0].getMessage();

						ToastHelper.postToast(error);
					}
				});
		// The listener above only runs once this post is issued.
		request.post();
	}

	public void sendTweet(String message, String replyId) {
		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("status", message);

		// Only replies carry in_reply_to_status_id; plain tweets send status alone.
		if (replyId != null)
			postParameters.put("in_reply_to_status_id", replyId);

		OAuth10Request request = getTwitterHelper().apiStatusesUpdate(
				postParameters, new OAuthRequest.OnRequestCompleteListener() {

					public void onSuccess(HootResult result) {
						tweetSent();

						// Increments the "numberOfTweets" counter on the stored app user.
						PreferencesHelper.addTweet();
						getParentalFragment().unlockMessageBox();
					}

					public void onNewAccessTokenReceived(OAuth20Token token) {
					}

					public void onFailure(HootResult result) {
						getParentalFragment().unlockMessageBox();
						ToastHelper.toastFailTweet();
						parentalFragment.onMessageFailed();

					}
				});
		request.post();
	}
	
	public void retweet(String retweetId) {
		Map<String, String> postParameters = new HashMap<String, String>();
		postParameters.put("id", retweetId);

		OAuth10Request request = getTwitterHelper().apiStatusesRetweet(
				postParameters, new OAuthRequest.OnRequestCompleteListener() {

					public void onSuccess(HootResult result) {
						JSONDeserializer<Retweet> deserializer = new JSONDeserializer<Retweet>(
								Retweet.class);
						Retweet retweet = deserializer
								.getDeserializedResult(result
										.getResponseString());
						
						// The count chooses the plural form and also fills the placeholder. For
						// example, 3 selects the locale's form for 3 and formats it with 3.
						int retweetCount = retweet.getRetweet_count();
						
						ToastHelper
						.postToast(getParentalFragment()
								.getResources()
								.getQuantityString(
										R.plurals.retweet_success, 
										retweetCount,
										retweetCount
										)
								);
						PreferencesHelper.addTweet();
					}

					public void onNewAccessTokenReceived(OAuth20Token token) {
					}

					public void onFailure(HootResult result) {
						// A 403 response gets its own retweet message, while any other failure
						// code shows the generic tweet-failed toast.
						if(result.getResponseCode() == 403){
							ToastHelper.postToast(R.string.retweet_fail);
						}else{
							ToastHelper.toastFailTweet();
						}
					}
				});
		request.post();
	}

	public void sendTweetWithMedia(MultipartEntity multipart) {
		OAuth10Request request = HootieApplication.getInstance()
				.getTwitterHelper()
				.apiStatusesUpdateWithMedia(multipart,
						new OAuthRequest.OnRequestCompleteListener() {
							public void onSuccess(HootResult result) {
								// On success, the bitmaps held for the upload are released after
								// the box is unlocked.
								ToastHelper.postToast(R.string.BoomToasted);
								PreferencesHelper.addTweet();
								getParentalFragment().unlockMessageBox();
								getParentalFragment().releaseBitmaps();
							}

							public void onFailure(HootResult result) {
								getParentalFragment().unlockMessageBox();
								ToastHelper
										.postToast(R.string.hoot_request_fail);
								getParentalFragment().onMessageFailed();
							}

							public void onNewAccessTokenReceived(
									OAuth20Token token) {
							}

						});
		request.post();

	}

}
