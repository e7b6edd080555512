/*
 * Turns tweet text and its entity ranges into styled text. markUpTweet colours mentions, hashtags
 * and urls, while hyperUpTweet makes mentions and hashtags clickable and sends clicks to the
 * fragment given to the constructor. Both then delete media ranges and decode HTML entities, in
 * that order. These edits come after every span is set, because the entity indices apply to the
 * text as passed in, and deleting or decoding first would shift the positions.
 */
package com.twotoasters.hoot2tweet.utils;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.twotoasters.hoot2tweet.fragments.BaseFragment;
import com.twotoasters.hoot2tweet.fragments.ProfileFragment;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Entities;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.User;

public class EntitiesHelper {

	static final String TAG = EntitiesHelper.class.getSimpleName();
	BaseFragment parentFragment;

	public EntitiesHelper(BaseFragment parentFragment) {
		this.parentFragment = parentFragment;
	}

	public static SpannableStringBuilder markUpTweet(String text,
			Entities entity, int color) {
		SpannableStringBuilder tweet = new SpannableStringBuilder(text);
		// Index 0 of each range is the start and index 1 the exclusive end.
		for (final Entities.UserMentions mentions : entity.getUserMentions()) {
			tweet.setSpan(
					new ForegroundColorSpan(color),
					mentions.getIndices()[0],
					mentions.getIndices()[1], 0);

		}
		for (final Entities.Hashtag hashtag : entity.getHashtag()) {
			tweet.setSpan(
					new ForegroundColorSpan(color),
					hashtag.getIndices()[0],
					hashtag.getIndices()[1], 0);
		}
		for (final Entities.UrlsEntity url : entity.getUrls()) {
			tweet.setSpan(new ForegroundColorSpan(color), url.getIndices()[0],
					url.getIndices()[1], 0);
		}
		removeMedia(tweet, entity);
		return removeSymbols(tweet);
	}

	/**
	 * Deletes each media range from start (inclusive) to end (exclusive), moved back by the
	 * lengths of the ranges already deleted before it.
	 */
	public static void removeMedia(SpannableStringBuilder tweet, Entities entity) {
		// Example: for media at 10..20 and 30..35, the first delete removes 10..20 and sets
		// removed to 10, so the second deletes 20..25. This holds only when media come in
		// ascending, non-overlapping order.
		int removed = 0;
		for (final Entities.MediaEntity media : entity.getMedia()) {
			tweet.delete(media.getIndices()[0] - removed, media.getIndices()[1] - removed);
			removed += media.getIndices()[1] - media.getIndices()[0];
		}
	}

	/**
	 * Decodes five HTML entities in place, one pass per entity. "&amp;" goes last, so "&amp;lt;"
	 * becomes "&lt;" and is not decoded again.
	 */
	public static SpannableStringBuilder removeSymbols(
			SpannableStringBuilder tweet) {
		String[] filters = { "&quot;", "&apos;", "&lt;", "&gt;", "&amp;" };
		String[] masks = { "\"", "'", "<", ">", "&" };
		int size;
		String ss;
		int filterSize;
		for (int n = 0; n < filters.length; n++) {
			size = tweet.length();
			filterSize = filters[n].length();
			// After a match, i moves past the single replacement character, so it is not scanned
			// again; "&amp;amp;" becomes "&amp;" in this pass.
			for (int i = 0; i <= size - filterSize; i++) {
				ss = tweet.subSequence(i, i + filterSize).toString();

				if (ss.equals(filters[n])) {
					tweet.replace(i, i + filterSize, masks[n]);
					size = tweet.length(); // The replacement is shorter, so
											// we have to make sure not to
											// look outside the text
				}
			}

		}

		return tweet;
	}

	public SpannableStringBuilder hyperUpTweet(String text, Entities entity) {
		SpannableStringBuilder tweet = new SpannableStringBuilder(text);
		for (final Entities.UserMentions mentions : entity.getUserMentions()) {
			// Each span captures its own final loop variable, so a click reports that span's
			// mention. INCLUSIVE_INCLUSIVE lets text inserted at either edge join the span. Url
			// ranges get no span here.
			tweet.setSpan(new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					onUserMentionsClick(mentions);

				}
			}, mentions.getIndices()[0], mentions.getIndices()[1],
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		}
		for (final Entities.Hashtag hashtag : entity.getHashtag()) {
			tweet.setSpan(new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					onHashtagClick(hashtag);
				}

			}, hashtag.getIndices()[0], hashtag.getIndices()[1],
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		removeMedia(tweet, entity);
		return removeSymbols(tweet);
	}

	private void onUserMentionsClick(Entities.UserMentions mentions) {
		Bundle userBundle = new Bundle();
		// Uses the same User keys as getUserBundle but fills only the ids, plus the feed choice
		// under "feedToLoad".
		userBundle.putInt("feedToLoad", ProfileFragment.TWEETS_FEED);
		userBundle.putLong(User.USER_ID, mentions.getId());
		userBundle.putString(User.USER_ID_STR, mentions.getIdStr());
		parentFragment.onProfileClick(userBundle);

	}

	private void onHashtagClick(Entities.Hashtag hashtag) {
		// Prefixes "#" to the hashtag text to form the search query.
		parentFragment.onSearchRequest("#" + hashtag.getText());
	}

}
