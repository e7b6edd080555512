/*
 * Sign-in runs in order: setApiCallback, then start for the request token and authorize address,
 * then getOAuthAccessToken with the callback address, which reuses the consumer that start
 * created. Token failures give code 401 when not authorized, else 0.
 */
package com.androauth.oauth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.androauth.api.TwitterApi;
import com.twotoasters.android.hoot.HootResult;

import oauth.signpost.OAuth;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * Stand-in for the OAuth client's OAuth 1.0a sign-in service. The token exchanges are done by
 * signpost off the main thread; the callback is answered on the main thread.
 */
public class OAuth10Service extends OAuthService {
	static final String TAG = "OAuth10Service";

	public interface OAuth10ServiceCallback {
		void onOAuthRequestTokenReceived();

		void onOAuthAccessTokenReceived(OAuth10Token token);

		void onOAuthRequestTokenFailed(HootResult result);

		void onOAuthAccessTokenFailed(HootResult result);
	}

	final String apiKey;
	final String apiSecret;
	final DefaultOAuthProvider provider;
	OAuth10ServiceCallback oAuthCallback;
	String apiCallback;
	DefaultOAuthConsumer consumer;
	String authorizeUrl;

	OAuth10Service(TwitterApi api, String apiKey, String apiSecret, OAuth10ServiceCallback callback) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		oAuthCallback = callback;
		provider = new DefaultOAuthProvider(api.getRequestTokenUrl(), api.getAccessTokenUrl(), api.getAuthorizeUrl());
	}

	public void setoAuthCallback(OAuth10ServiceCallback callback) {
		oAuthCallback = callback;
	}

	public void setApiCallback(String callbackUrl) {
		apiCallback = callbackUrl;
	}

	/** The authorize address for the current request token; null until start() has got one. */
	public String getAuthorizeUrl() {
		return authorizeUrl;
	}

	/** Gets a new request token, then calls onOAuthRequestTokenReceived or onOAuthRequestTokenFailed. */
	public void start() {
		final DefaultOAuthConsumer requestConsumer = consumer = new DefaultOAuthConsumer(apiKey, apiSecret);
		new Thread(() -> {
			try {
				authorizeUrl = provider.retrieveRequestToken(requestConsumer, apiCallback);
				answer(() -> oAuthCallback.onOAuthRequestTokenReceived());
			} catch (OAuthException e) {
				HootResult result = failure(e);
				answer(() -> oAuthCallback.onOAuthRequestTokenFailed(result));
			}
		}).start();
	}

	/**
	 * Returns false when the callback address carries no verifier. Otherwise exchanges it for the
	 * access token, then calls onOAuthAccessTokenReceived or onOAuthAccessTokenFailed.
	 */
	public boolean getOAuthAccessToken(String callbackUrl) {
		final String verifier = Uri.parse(callbackUrl).getQueryParameter(OAuth.OAUTH_VERIFIER);
		if (verifier == null)
			return false;
		final DefaultOAuthConsumer accessConsumer = consumer;
		new Thread(() -> {
			try {
				provider.retrieveAccessToken(accessConsumer, verifier);
				OAuth10Token token = new OAuth10Token();
				token.setAccessToken(accessConsumer.getToken());
				token.setUserSecret(accessConsumer.getTokenSecret());
				answer(() -> oAuthCallback.onOAuthAccessTokenReceived(token));
			} catch (OAuthException e) {
				HootResult result = failure(e);
				answer(() -> oAuthCallback.onOAuthAccessTokenFailed(result));
			}
		}).start();
		return true;
	}

	private static HootResult failure(OAuthException e) {
		Log.e(TAG, "Token exchange failed", e);
		return new HootResult(e instanceof OAuthNotAuthorizedException ? 401 : 0, e.getMessage());
	}

	private static void answer(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
