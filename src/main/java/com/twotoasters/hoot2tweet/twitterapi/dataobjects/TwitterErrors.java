/*
 * Jackson shape of an error response; getErrors is null when the body has no errors key, and keys
 * other than message, such as code, are not mapped.
 */
package com.twotoasters.hoot2tweet.twitterapi.dataobjects;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Twitter's error body: {"errors":[{"code":..,"message":..}]}.
 */
public class TwitterErrors {

	public static final String TAG = TwitterErrors.class.getSimpleName();

	@JsonProperty(value = "errors")
	private TwitterError[] errors;

	public TwitterError[] getErrors() {
		return errors;
	}

	public static class TwitterError {

		@JsonProperty(value = "message")
		private String message;

		public String getMessage() {
			return message;
		}
	}
}
