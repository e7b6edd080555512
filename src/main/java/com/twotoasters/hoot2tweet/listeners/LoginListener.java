package com.twotoasters.hoot2tweet.listeners;

/**
 * Receives the outcome of a login attempt.
 */
public interface LoginListener {

    /**
     * Reports whether the login attempt was successful.
     * 
     * @param loginSuccess
     *            - true if login was successful, false if otherwise.
     */
    public void setLoginSuccess(boolean loginSuccess);

    /**
     * A separate callback from setLoginSuccess; it carries no result flag.
     */
    public void notOnline();
}
