package com.twotoasters.android.hoot;

/**
 * Stand-in for the HTTP library's response: the status code (0 when no answer came) and the body.
 */
public class HootResult {
	int responseCode;
	String responseString;

	public HootResult(int responseCode, String responseString) {
		this.responseCode = responseCode;
		this.responseString = responseString;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseString() {
		return responseString;
	}
}
