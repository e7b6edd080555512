/*
 * Prepends one DirectMessages entry to an array; the stored class takes no part in it.
 */
package com.twotoasters.hoot2tweet.utils;

import com.twotoasters.hoot2tweet.twitterapi.DirectMessages;

public class ArrayHelper<T> {

	@SuppressWarnings("unused")
	Class<T> klazz;

	public ArrayHelper(Class<T> klazz) {
		this.klazz = klazz;
	}

	public DirectMessages[] addToArray(DirectMessages message, DirectMessages[] array) {
		
		// The new array is one longer, with message at index 0 and the old entries shifted up by
		// one.
		DirectMessages[] newArray = new DirectMessages[array.length + 1];
		newArray[0] = message;
		for (int i = 1; i < newArray.length; i++) {
			newArray[i] = array[i - 1];
		}

		return newArray;
	}

}
