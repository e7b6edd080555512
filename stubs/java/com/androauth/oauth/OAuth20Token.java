package com.androauth.oauth;

/**
 * Stand-in for the OAuth client's OAuth 2.0 token. The app only names it as a parameter type of
 * OnRequestCompleteListener.onNewAccessTokenReceived; nothing here makes one.
 */
public class OAuth20Token {
}
