/*
 * Robolectric tests of actions on one tweet: retweet, favourite, delete, share and open, from the
 * row's toolbar and from the details panel, plus the details' links and reply chain. Before each
 * test, seed makes alice follow bob and post own. start then adds bob's tweet and launches the app
 * as alice, while tests that need other tweets call launchMain themselves. openRow finds a shown
 * row by its text and opens its toolbar, and details opens that row's details in the right sliding
 * panel. toast reads and clears the latest toast so each check waits for a fresh one, and server
 * side effects are read back from TwitterStubServer.
 */
package com.twotoasters.hoot2tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.twotoasters.hoot2tweet.activities.MainActivity;
import com.twotoasters.hoot2tweet.adapters.TweetAdapter;
import com.twotoasters.hoot2tweet.fragments.DetailsFragment;
import com.twotoasters.hoot2tweet.fragments.ProfileFragment;
import com.twotoasters.hoot2tweet.fragments.TweetsFragment;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import twitterstub.TwitterStubServer;

public class TweetActionsTest extends AppTestBase {
	TwitterStubServer.User alice, bob;
	TwitterStubServer.Tweet own, bread;
	/**
	 * Set by start, or directly by tests that launch with their own data.
	 */
	MainActivity main;

	/** alice follows bob; both have tweeted. */
	@Before
	public void seed() {
		alice = twitter.addUser("alice", "Alice Archer");
		bob = twitter.addUser("bob", "Bob Baker");
		twitter.follow(alice, bob);
		own = twitter.tweet(alice, "my own words");
	}

	/** bob tweets text and alice opens the app. */
	private void start(String text) {
		bread = twitter.tweet(bob, text);
		main = launchMain(alice);
	}

	/** The home feed's row showing text, its toolbar opened by a tap. */
	private View openRow(String text) {
		// The row is looked up among the list's attached children, so waitFor covers both the
		// feed's load and its layout.
		ListView list = ((TweetsFragment) main.getMainFragment()).getListView();
		waitFor(() -> row(list, text) != null);
		View row = row(list, text);
		// Tapping the card toggles its toolbar; idleFor lets it finish opening before its
		// visibility is checked.
		row.findViewById(R.id.relative_layout_card).performClick();
		idleFor(1000);
		assertEquals(View.VISIBLE, row.findViewById(R.id.linear_layout_tweet_toolbar).getVisibility());
		return row;
	}

	private View row(ListView list, String text) {
		// Children without a tweet text view are skipped; null means no shown row has exactly this
		// text.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tweet = (TextView) list.getChildAt(i).findViewById(R.id.text_view_tweet);
			if (tweet != null && tweet.getText().toString().equals(text))
				return list.getChildAt(i);
		}
		return null;
	}

	/** Opens the details panel of bob's row and waits for the fresh copy, which knows bob's new location. */
	private DetailsFragment details(String text) {
		// Changed after launch, so a filled location in the details proves they show a freshly
		// fetched copy rather than the row's.
		bob.location = "Portland, OR";
		openRow(text).findViewById(R.id.button_toolbar_5).performClick();
		idleFor(100);
		waitFor(() -> main.getActionFragment() instanceof DetailsFragment && text(R.id.text_view_details_location).length() > 0);
		// The details open in the sliding menu's secondary panel.
		assertTrue(main.getSlidingMenu().isSecondaryMenuShowing());
		return (DetailsFragment) main.getActionFragment();
	}

	private View header(int id) {
		return main.getActionFragment().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) header(id)).getText().toString();
	}

	/** Taps the text view where word is drawn. */
	private void tap(TextView view, String word) {
		Layout layout = view.getLayout();
		// Aims one character into the word so the point lies inside it, not on its edge: in "bread
		// for @carol", "@carol" starts at 10, so the offset is 11, the 'c'.
		int offset = view.getText().toString().indexOf(word) + 1;
		float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
		// One pixel below the line's top keeps the touch inside that line; the paddings turn
		// layout coordinates into view coordinates.
		float y = layout.getLineTop(layout.getLineForOffset(offset)) + view.getTotalPaddingTop() + 1;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	private String toast() {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		String text = ShadowToast.getTextOfLatestToast();
		// Reset so the next call waits for a new toast instead of returning this one again.
		ShadowToast.reset();
		return text;
	}

	private int tweetCount() {
		// The signed-in user's tweet count as kept by the app, compared before and after an
		// action.
		return HootieApplication.getInstance().getAppUser().getInt("numberOfTweets");
	}

	@Test
	public void retweetFromToolbar() {
		start("bread is out");
		int count = tweetCount();
		openRow("bread is out").findViewById(R.id.button_toolbar_2).performClick();
		assertEquals(main.getResources().getQuantityString(R.plurals.retweet_success, 1, 1), toast());
		// Index 2 follows own and bread, so it is the retweet just made by alice of bob's tweet.
		TwitterStubServer.Tweet rt = twitter.tweets().get(2);
		assertEquals(alice, rt.user);
		assertEquals("bread is out", rt.retweetOf.text);
		assertEquals(count + 1, tweetCount());
	}

	@Test
	public void secondRetweetFromDetailsIsRefused() {
		start("bread is out");
		details("bread is out");
		shadowOf(main).clickMenuItem(R.id.menu_retweet);
		assertEquals(main.getResources().getQuantityString(R.plurals.retweet_success, 1, 1), toast());
		shadowOf(main).clickMenuItem(R.id.menu_retweet);
		// Retweeting the same tweet a second time fails, and the server still holds three tweets:
		// own, bread and one retweet.
		assertEquals(main.getString(R.string.retweet_fail), toast());
		assertEquals(3, twitter.tweets().size());
	}

	@Test
	public void favouriteFromToolbar() {
		start("bread is out");
		View star = openRow("bread is out").findViewById(R.id.button_toolbar_3);
		star.performClick();
		assertEquals(main.getResources().getQuantityString(R.plurals.favorites_create, 1, 1), toast());
		assertTrue(twitter.favorited(alice, bread));
		assertTrue(star.isSelected());
	}

	@Test
	public void detailsStarTurnsFavouriteOnAndOff() {
		start("bread is out");
		details("bread is out");
		View star = header(R.id.image_view_detail_favorite);
		star.performClick();
		assertEquals(main.getResources().getQuantityString(R.plurals.favorites_create, 1, 1), toast());
		assertTrue(twitter.favorited(alice, bread));
		star.performClick();
		// A second tap on the details star removes the favourite with its own message and clears
		// the star.
		assertEquals(main.getString(R.string.favorites_destroy), toast());
		assertFalse(twitter.favorited(alice, bread));
		assertFalse(star.isSelected());
	}

	@Test
	public void deleteOwnTweet() {
		start("bread is out");
		int count = tweetCount();
		View row = openRow("my own words");
		// On alice's own row the same toolbar slot deletes instead of retweeting; view_disable
		// greys the row at once, before the answer.
		row.findViewById(R.id.button_toolbar_2).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.view_disable).getVisibility());
		assertEquals(main.getString(R.string.BoomToasted), toast());
		assertFalse(twitter.tweets().contains(own));
		assertEquals(count - 1, tweetCount());
	}

	@Test
	public void failedDeleteRestoresTheRow() {
		start("bread is out");
		twitter.failNext("statuses/destroy", 500);
		View row = openRow("my own words");
		row.findViewById(R.id.button_toolbar_2).performClick();
		assertEquals(main.getString(R.string.tweet_fail_delete), toast());
		idleFor(100);
		// The row is looked up again after the failure; its overlay is gone and the tweet still
		// exists on the server.
		assertEquals(View.GONE, row(((TweetsFragment) main.getMainFragment()).getListView(), "my own words").findViewById(R.id.view_disable).getVisibility());
		assertTrue(twitter.tweets().contains(own));
	}

	@Test
	public void shareOffersTheTweetUrl() {
		start("bread is out");
		openRow("bread is out").findViewById(R.id.button_toolbar_4).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text holds the tweet's web address, built from bob's screen name and the
		// tweet id.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("twitter.com/bob/status/" + bread.id));
	}

	@Test
	public void timeStampOpensTheTweetOnTheWebsite() {
		start("bread is out");
		openRow("bread is out").findViewById(R.id.text_view_tweet_time).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://twitter.com/bob/statuses/" + bread.id, view.getDataString());
	}

	@Test
	public void detailsShowAFreshCopyAndMentionsOpenProfiles() {
		TwitterStubServer.User carol = twitter.addUser("carol", "Carol Chen");
		twitter.tweet(carol, "thanks");
		start("bread for @carol");
		// Favourited after launch, like the location change, so the selected star must come from
		// the copy fetched for details.
		twitter.favorite(alice, bread);
		details("bread for @carol");
		assertEquals("Bob Baker", text(R.id.text_view_details_name));
		assertEquals("@bob", text(R.id.text_view_details_screenname));
		assertEquals("Portland, OR", text(R.id.text_view_details_location));
		assertTrue(header(R.id.image_view_detail_favorite).isSelected());
		// The timestamp text ends with the creation date in d MMM yyyy form.
		assertTrue(text(R.id.text_view_details_timestamp).endsWith(new SimpleDateFormat("d MMM yyyy").format(bread.createdAt)));

		header(R.id.text_view_details_timestamp).performClick();
		assertEquals("https://twitter.com/bob/statuses/" + bread.id, shadowOf(main).getNextStartedActivity().getDataString());

		// Tapping the mention opens carol's profile in the action panel, with her id passed as the
		// userId argument.
		tap((TextView) header(R.id.text_view_details_tweet), "@carol");
		idleFor(1000);
		assertTrue(main.getActionFragment() instanceof ProfileFragment);
		assertEquals(carol.id, main.getActionFragment().getArguments().getLong("userId"));
	}

	@Test
	public void unreadableDetailsToast() {
		twitter.reply(bob, "second", own.id);
		main = launchMain(alice);
		// The armed answer keeps code 200, yet opening the details must still end in the
		// hoot_request_fail toast; showedToast checks any toast shown, not only the latest.
		twitter.failNext("statuses/show", 200);
		openRow("second").findViewById(R.id.button_toolbar_5).performClick();
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.hoot_request_fail)));
	}

	@Test
	public void detailsWalkUpTheReplyChain() {
		TwitterStubServer.Tweet first = twitter.tweet(bob, "first");
		// Builds the chain: first by bob, second by alice replying to it, third by bob replying to
		// second.
		twitter.reply(bob, "third", twitter.reply(alice, "second", first.id).id);
		main = launchMain(alice);
		DetailsFragment details = details("third");
		TweetAdapter replies = (TweetAdapter) details.getListAdapter();
		waitFor(() -> row(details.getListView(), "first") != null);
		// The details of third list the tweets it answers, nearest first; waiting for first
		// ensures the walk reached the top before counting.
		assertEquals(2, replies.getCount());
		assertEquals("second", replies.getStatuses(0).getText());
	}
}
