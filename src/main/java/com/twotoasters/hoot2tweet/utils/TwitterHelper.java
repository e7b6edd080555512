package com.twotoasters.hoot2tweet.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.androauth.oauth.OAuth10Request;
import com.androauth.oauth.OAuth10Token;
import com.androauth.oauth.OAuthRequest;
import com.androauth.oauth.OAuthRequest.OnRequestCompleteListener;
import com.twotoasters.hoot2tweet.HootieApplication;
import com.twotoasters.hoot2tweet.database.MessageDbHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.WeakHashMap;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Builds OAuth 1.0 requests for the Twitter REST 1.1 API, signed with the token kept in the
 * application preferences, and keeps track of each request so it can be cancelled later.
 */
public class TwitterHelper {
	static final String TAG = "TwitterHelper";
	Context context;
	
	/* Preference to determine whether a user has connected an account via OAuth */
	private static final String ACCESS_TOKEN = "accessToken";
	private static final String ACCESS_SECRET = "accessSecret";
	
	/* Base Twitter API URL, under the twitter.base.url setting */
	private static final String apiUrl = System.getProperty("twitter.base.url", "https://api.twitter.com/") + "1.1/";
	
	/**
	 * Keys are held weakly, so a request no caller still references can drop out of the map and
	 * will not be reached by cancelAllRequests. The String value is stored but never read.
	 */
	WeakHashMap<OAuth10Request, String> requestMap = new WeakHashMap<OAuth10Request, String>();
	
	public TwitterHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Helper method for retrieving existing AccessToken.
	 * @return OAuth10Token
	 */
	public OAuth10Token getExistingAccessToken() {
		// Preferences come from the application singleton, not from the Context given to the
		// constructor.
		SharedPreferences prefs = HootieApplication.getInstance().getApplicationPreferences();
		
		//if user has an access token already, set it
		String accessToken = prefs.getString(ACCESS_TOKEN, null);
		String accessSecret = prefs.getString(ACCESS_SECRET, null);
		
		// A token is always returned. When nothing has been saved, both fields are null, so
		// callers must check the fields rather than the return value to tell whether an account is
		// connected.
		OAuth10Token token = new OAuth10Token();
		token.setAccessToken(accessToken);
		token.setUserSecret(accessSecret);
		return token;
	}
	
	/**
	 * Helper method for saving AuthToken.
	 * @param accessToken Token holding the access token and user secret.
	 */
	public void setAccessToken(OAuth10Token accessToken) {
		SharedPreferences prefs = HootieApplication.getInstance().getApplicationPreferences();
		// The token and the secret are written in two separate synchronous commits, one per key.
		prefs.edit().putString(ACCESS_TOKEN, accessToken.getAccessToken()).commit();
		prefs.edit().putString(ACCESS_SECRET, accessToken.getUserSecret()).commit();
	}
	
	/**
	 * Removes the stored token and secret and drops the message table. After this,
	 * getExistingAccessToken returns a token whose fields are null.
	 */
	public void clearAccessToken() {
		SharedPreferences.Editor editor = HootieApplication.getInstance().getApplicationPreferences().edit(); 
	    editor.remove(ACCESS_TOKEN);
	    editor.remove(ACCESS_SECRET);
	    editor.commit();
	    
	    // The database helper uses the Context passed to the constructor, unlike the preference
	    // access above.
	    MessageDbHelper db = new MessageDbHelper(context);
	    db.open();
	    db.dropTable();
	    db.close();
	    
	    Log.i(TAG, "User data and cache has been removed");
	}
	
	/**
	 * Get a properly formed OAuthRequest for the Twitter REST1.1 API. Includes handling of adding the request
	 * to the requestMap for the purpose of cancelling pending requests.
	 */
	private OAuth10Request getOAuthRequest(String requestUrl, Map<String, String> queryParameters, OnRequestCompleteListener requestListener) {
		final String baseUrl = apiUrl + requestUrl;
		// The token is re-read from preferences for every request, so a token saved or cleared
		// later applies to the next request built.
		OAuth10Request request = OAuthRequest.newInstance(baseUrl, getExistingAccessToken(), HootieApplication.getInstance().getOAuthService(), requestListener);
		// With a null map the request gets no parameters. apiStatusesUpdateWithMedia relies on
		// this and sets a multipart body instead.
		if (queryParameters != null)
			request.setRequestParams(queryParameters);
		// Registration happens before the request reaches the caller, so cancelAllRequests can
		// reach it even before it is sent.
		requestMap.put(request, request.toString());
		return request;
	}
	
	/**
	 * Cancels every request still in the map. Entries are not removed, so a later call cancels
	 * them again.
	 */
	public void cancelAllRequests() {
		Log.i(TAG, "Canceling all requests");
		Iterator<Entry<OAuth10Request, String>> i = requestMap.entrySet().iterator();
		while(i.hasNext()) {
			 Map.Entry<OAuth10Request, String> entry = i.next();
			 OAuth10Request request = entry.getKey();
			 request.cancel();
		}

	}
	
	/**
	 * Returns a new OAuth10Request() to DELETE a direct message with the specified ID
	 * @param postParameters - Map of post parameters
	 */
	public OAuth10Request apiDirectMessagesDestroy(Map<String, String> postParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "direct_messages/destroy.json";
		return getOAuthRequest(requestUrl, postParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to get the most recent DMs received by the current user.
	 * @param queryParameters - Map of query params
	 */
	public OAuth10Request apiDirectMessagesReceived(Map<String, String> queryParameters, OnRequestCompleteListener requestListener) { 
		final String requestUrl = "direct_messages.json";
		return getOAuthRequest(requestUrl, queryParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to POST a direct message to the specified user
	 * @param postParameters - Map of post parameters
	 */
	public OAuth10Request apiDirectMessagesNew(Map<String, String> postParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "direct_messages/new.json";
		return getOAuthRequest(requestUrl, postParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to get the most recent DMs sent by the current user.
	 * @param queryParameters - Map of query parameters
	 */
	public OAuth10Request apiDirectMessagesSent(Map<String, String> queryParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "direct_messages/sent.json";
		return getOAuthRequest(requestUrl, queryParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to FAVORITE the Status specified by the ID parameter.
	 * @param postParameters - Map of post parameters
	 */
	public OAuth10Request apiFavoritesCreate(Map<String, String> postParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "favorites/create.json";
		return getOAuthRequest(requestUrl, postParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to UN-FAVORITE the Status specified by the ID parameter.
	 * @param postParameters - Map of post parameters
	 */
	public OAuth10Request apiFavoritesDestroy(Map<String, String> postParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "favorites/destroy.json";
		return getOAuthRequest(requestUrl, postParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to get list of followers for a user. 
	 * @param queryParameters - Map of query parameters
	 */
	public OAuth10Request apiFollowersList(Map<String, String> queryParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "followers/list.json";
		return getOAuthRequest(requestUrl, queryParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to FOLLOW a user specified by ID
	 * @param postParameters - Map of post parameters
	 */
	public OAuth10Request apiFriendshipsCreate(Map<String, String> postParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "friendships/create.json";
		return getOAuthRequest(requestUrl, postParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to UNFOLLOW a user specified by ID
	 * @param postParameters - Map of post parameters
	 */
	public OAuth10Request apiFriendshipsDestroy(Map<String, String> postParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "friendships/destroy.json";
		return getOAuthRequest(requestUrl, postParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to get list of friends for a user.
	 * @param queryParameters - Map of query parameters
	 */
	public OAuth10Request apiFriendsList(Map<String, String> queryParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "friends/list.json";
		return getOAuthRequest(requestUrl, queryParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to search tweets.
	 * @param queryParameters - Map of query parameters
	 */
	public OAuth10Request apiSearchTweets(Map<String, String> queryParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "search/tweets.json";
		return getOAuthRequest(requestUrl, queryParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to DESTROY a status specified by the ID parameter
	 * @param postParameters - Map of post parameters
	 */
	public OAuth10Request apiStatusesDestroy(Map<String, String> postParameters, OnRequestCompleteListener requestListener) {
		// postParameters must not be null. The id is placed in the path and also stays in the
		// parameters. With no "id" key, the path becomes "statuses/destroy/null.json".
		final String requestUrl = "statuses/destroy/" + postParameters.get("id") + ".json";
		return getOAuthRequest(requestUrl, postParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to get tweets from people user is following
	 * @param queryParameters - Map of query parameters
	 */
	public OAuth10Request apiStatusesHomeTimeline(Map<String, String> queryParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "statuses/home_timeline.json";
		return getOAuthRequest(requestUrl, queryParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to get Tweets from users that mention logged in user (@LoggedInUsername)
	 * @param queryParameters - Map of query parameters
	 */
	public OAuth10Request apiStatusesMentionsTimeline(Map<String, String> queryParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "statuses/mentions_timeline.json";
		return getOAuthRequest(requestUrl, queryParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to RETWEET a status specified by the ID parameter
	 * @param postParameters - Map of post parameters
	 */
	public OAuth10Request apiStatusesRetweet(Map<String, String> postParameters, OnRequestCompleteListener requestListener) {
		// The same rule as for destroy applies: the "id" entry fills the path segment and is also
		// sent as a parameter.
		final String requestUrl = "statuses/retweet/" + postParameters.get("id") + ".json";
		return getOAuthRequest(requestUrl, postParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to SHOW a status specified by the ID parameter
	 * @param queryParameters - Map of query parameters
	 */
	public OAuth10Request apiStatusesShow(Map<String, String> queryParameters, OnRequestCompleteListener requestListener) {
		// queryParameters must not be null; its "id" entry becomes part of the path, for example
		// "statuses/show/42.json".
		final String requestUrl = "statuses/show/" + queryParameters.get("id") + ".json";
		return getOAuthRequest(requestUrl, queryParameters, requestListener);
	}

	/**
	 * Returns a new OAuth10Request() to get tweets by specified user
	 * @param queryParameters - Map of query parameters
	 */
	public OAuth10Request apiStatusesUserTimeline(Map<String, String> queryParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "statuses/user_timeline.json";
		return getOAuthRequest(requestUrl, queryParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to UPDATE statusUpdate with params from postParameters
	 * @param postParameters - Map of post parameters
	 */
	public OAuth10Request apiStatusesUpdate(Map<String, String> postParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "statuses/update.json";
		return getOAuthRequest(requestUrl, postParameters, requestListener);
	}
	
	/**
	 * Returns a new OAuth10Request() to UPDATE StatusUpdateWithMedia with params contained in the multipartEntity
	 * @param multipartEntity - Multipart entity holding the post parameters and media
	 */
	public OAuth10Request apiStatusesUpdateWithMedia(MultipartEntity multipartEntity, OnRequestCompleteListener requestListener) {
		final String requestUrl = "statuses/update_with_media.json";
		// Null parameters are passed, so the text fields travel inside the multipart entity set
		// below.
		OAuth10Request request = getOAuthRequest(requestUrl, null, requestListener);
		request.setMultipartEntity(multipartEntity);
		return request;
	}
	
	
	public OAuth10Request apiUsersLookup(Map<String, String> queryParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "users/lookup.json";
		return getOAuthRequest(requestUrl, queryParameters, requestListener);
	}
	
	public OAuth10Request apiVerifyCredentials(Map<String, String> queryParameters, OnRequestCompleteListener requestListener) {
		final String requestUrl = "account/verify_credentials.json";
		return getOAuthRequest(requestUrl, queryParameters, requestListener);
	}
	
}
