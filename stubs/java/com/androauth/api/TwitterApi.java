/*
 * OAuth endpoints, based on the twitter.base.url property.
 */
package com.androauth.api;

/**
 * Stand-in for the OAuth client's description of Twitter's OAuth 1.0a endpoints. Their base is
 * the twitter.base.url setting, as for the API itself.
 */
public class TwitterApi {
	final String baseUrl = System.getProperty("twitter.base.url", "https://api.twitter.com/");

	public String getRequestTokenUrl() {
		return baseUrl + "oauth/request_token";
	}

	public String getAuthorizeUrl() {
		return baseUrl + "oauth/authorize";
	}

	public String getAccessTokenUrl() {
		return baseUrl + "oauth/access_token";
	}
}
