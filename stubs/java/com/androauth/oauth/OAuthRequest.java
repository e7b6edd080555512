package com.androauth.oauth;

import com.twotoasters.android.hoot.HootResult;

/**
 * Stand-in for the OAuth client's request factory and its listener.
 */
public abstract class OAuthRequest {
	public interface OnRequestCompleteListener {
		void onSuccess(HootResult result);

		void onFailure(HootResult result);

		void onNewAccessTokenReceived(OAuth20Token token);
	}

	public static OAuth10Request newInstance(String url, OAuth10Token token, OAuth10Service service, OnRequestCompleteListener listener) {
		return new OAuth10Request(url, token, service, listener);
	}
}
