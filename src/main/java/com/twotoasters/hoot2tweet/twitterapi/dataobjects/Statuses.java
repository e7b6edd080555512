/*
 * Maps one status from JSON into fields by their @JsonProperty names, with getters to read them
 * and a single setter for the favourite flag. When the status is a retweet, the original status
 * sits nested under "retweeted_status" and is parsed into RetweetedStatus. That subclass has every
 * field of a status plus its author. The created_at text stays a plain string until a caller
 * parses it with the formatter from getDateFormatter.
 */
package com.twotoasters.hoot2tweet.twitterapi.dataobjects;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonProperty;

public class Statuses {

	public static final String TAG = Statuses.class.getSimpleName();

	@JsonProperty(value = "id")
	private long id;

	@JsonProperty(value = "id_str")
	private String id_str;

	@JsonProperty(value = "created_at")
	private String created_at;

	/**
	 * The only field with a setter; setFavorited overwrites the parsed value in memory.
	 */
	@JsonProperty(value = "favorited")
	protected boolean favorited;

	@JsonProperty(value = "favourites_count")
	private int favourites_count;

	@JsonProperty(value = "in_reply_to_status_id")
	private long in_reply_to_status_id;

	@JsonProperty(value = "in_reply_to_status_id_str")
	private String in_reply_to_status_id_str;

	@JsonProperty(value = "retweeted")
	private boolean retweeted;

	@JsonProperty(value = "retweet_count")
	private int retweet_count;

	@JsonProperty(value = "text")
	private String text;

	@JsonProperty(value = "entities")
	private Entities entities;
	
	@JsonProperty (value = "retweeted_status")
	private RetweetedStatus retweetedStatus;

	public long getId() {
		return id;
	}

	public String getId_str() {
		return id_str;
	}

	public String getCreated_at() {
		return created_at;
	}

	public boolean getFavorited() {
		return favorited;
	}

	public int getFavouritesCount() {
		return favourites_count;
	}

	public String getText() {
		return text;
	}

	public Entities getEntities() {
		return entities;
	}

	public long getIn_reply_to_status_id() {
		return in_reply_to_status_id;
	}

	public String getIn_reply_to_status_id_str() {
		return in_reply_to_status_id_str;
	}

	public boolean getRetweeted() {
		return retweeted;
	}

	public int getRetweet_count() {
		return retweet_count;
	}

	public void setFavorited(boolean isFavorite) {
		favorited = isFavorite;
	}
	
	public RetweetedStatus getRetweetedStatus() {
		return retweetedStatus;
	}
		
	/**
	 * Reuses every mapping of the outer class for the nested original status, and adds its author
	 * under "user", which the outer class does not map.
	 */
	public static class RetweetedStatus extends Statuses {
		@JsonProperty (value = "user")
		User user;
		public User getUser() {
			return user;
		}
		
		/**
		 * Declares nothing of its own, so it behaves exactly as User.
		 */
		public static class Users extends User {
			
		}
	}

	/**
	 * A new formatter is built on every call because SimpleDateFormat is not thread-safe, so one
	 * shared instance would need locking. It always parses in GMT and with English day and month
	 * names, whatever the device zone and language.
	 */
	public static SimpleDateFormat getDateFormatter() {

		SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss +SSSS yyyy",
				Locale.US);

		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		return formatter;
	}


}
