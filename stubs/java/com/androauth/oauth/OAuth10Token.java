package com.androauth.oauth;

/**
 * Stand-in for the OAuth client's OAuth 1.0a token: the access token and its secret.
 */
public class OAuth10Token {
	String accessToken;
	String userSecret;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getUserSecret() {
		return userSecret;
	}

	public void setUserSecret(String userSecret) {
		this.userSecret = userSecret;
	}
}
