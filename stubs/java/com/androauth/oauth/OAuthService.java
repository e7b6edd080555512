package com.androauth.oauth;

import com.androauth.api.TwitterApi;

/**
 * Stand-in for the OAuth client's service factory.
 */
public abstract class OAuthService {
	public static OAuth10Service newInstance(TwitterApi api, String apiKey, String apiSecret, OAuth10Service.OAuth10ServiceCallback callback) {
		return new OAuth10Service(api, apiKey, apiSecret, callback);
	}
}
