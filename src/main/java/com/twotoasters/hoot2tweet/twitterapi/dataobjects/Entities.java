/*
 * Jackson data objects for the entity lists of a tweet or direct message. Each list holds position
 * ranges in the text and, depending on the kind, a screen name and id, the tag text or a media
 * url. Jackson fills the annotated fields directly. The getters hand out the lists themselves, so
 * a change a caller makes to one shows in this object.
 */
package com.twotoasters.hoot2tweet.twitterapi.dataobjects;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The entities of a tweet or direct message. Indices are [start, end) offsets into the text as
 * received. A list the JSON leaves out stays empty.
 */
public class Entities {

	public static final String TAG = Entities.class.getSimpleName();

	@JsonProperty(value = "user_mentions")
	private List<UserMentions> user_mentions = new ArrayList<UserMentions>();

	@JsonProperty(value = "hashtags")
	private List<Hashtag> hashtags = new ArrayList<Hashtag>();

	@JsonProperty(value = "urls")
	private List<UrlsEntity> urls = new ArrayList<UrlsEntity>();

	@JsonProperty(value = "media")
	private List<MediaEntity> media = new ArrayList<MediaEntity>();

	public List<UserMentions> getUserMentions() {
		return user_mentions;
	}

	public List<Hashtag> getHashtag() {
		return hashtags;
	}

	public List<UrlsEntity> getUrls() {
		return urls;
	}

	public List<MediaEntity> getMedia() {
		return media;
	}

	public static class UserMentions {

		/**
		 * Two values, start and end, read as the class comment describes; null when the entity has
		 * no indices key.
		 */
		@JsonProperty(value = "indices")
		private int[] indices;

		@JsonProperty(value = "screen_name")
		private String screen_name;

		@JsonProperty(value = "id")
		private long id;

		@JsonProperty(value = "id_str")
		private String id_str;

		public int[] getIndices() {
			return indices;
		}

		public String getScreenName() {
			return screen_name;
		}

		public long getId() {
			return id;
		}

		public String getIdStr() {
			return id_str;
		}
	}

	public static class Hashtag {

		@JsonProperty(value = "indices")
		private int[] indices;

		@JsonProperty(value = "text")
		private String text;

		public int[] getIndices() {
			return indices;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * Maps only the range, so any other key of a url entity depends on the mapper's unknown-key
	 * setting.
	 */
	public static class UrlsEntity {

		@JsonProperty(value = "indices")
		private int[] indices;

		public int[] getIndices() {
			return indices;
		}
	}

	public static class MediaEntity {

		@JsonProperty(value = "indices")
		private int[] indices;

		/**
		 * The range of a media entity is cut out of the shown text, as
		 * FeedsTest.everyMediaRangeLeavesTheText checks.
		 */
		@JsonProperty(value = "media_url")
		private String media_url;

		public int[] getIndices() {
			return indices;
		}

		public String getMediaUrl() {
			return media_url;
		}
	}
}
