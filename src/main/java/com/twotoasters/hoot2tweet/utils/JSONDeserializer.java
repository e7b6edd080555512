/*
 * One deserializer per target class; it builds its Jackson mapper on first use and keeps it for
 * later calls on the same instance.
 */
package com.twotoasters.hoot2tweet.utils;

import android.util.Log;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Maps a JSON response onto klazz (arrays too). Keys the data objects don't map are ignored;
 * text that can't be read gives null.
 */
public class JSONDeserializer<T> {

	static final String TAG = "JSONDeserializer";

	private Class<T> klazz;
	private ObjectMapper mapper;

	public JSONDeserializer(Class<T> klazz) {
		this.klazz = klazz;
	}

	private ObjectMapper getMapper() {
		if (mapper == null) {
			mapper = new ObjectMapper();
			// Without this, an extra key in a response would make readValue throw, and the result
			// would be null.
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		}
		return mapper;
	}

	public T getDeserializedResult(String json) {
		try {
			return getMapper().readValue(json, klazz);
		} catch (Exception e) {
			Log.e(TAG, "Could not read " + klazz.getSimpleName(), e);
			return null;
		}
	}
}
