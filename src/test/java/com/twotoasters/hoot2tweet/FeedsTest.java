/*
 * Tests the timelines shown in MainActivity's main fragment against a stub seeded for each test.
 * It covers home and mentions rows, retweets, relative times, entity marking and HTML decoding,
 * the text filter, paging at the end of the list, and the navigation menu with its header counts.
 * Rows are read through the adapter's getView with no recycled view, so rows off screen can be
 * checked too, and text returns null for a hidden view. openFeed closes the menu that the first
 * launch opens and waits for an exact row count.
 */
package com.twotoasters.hoot2tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.twotoasters.hoot2tweet.activities.MainActivity;
import com.twotoasters.hoot2tweet.twitterapi.dataobjects.Entities;
import com.twotoasters.hoot2tweet.utils.EntitiesHelper;
import com.twotoasters.hoot2tweet.utils.JSONDeserializer;
import com.twotoasters.hoot2tweet.utils.PreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import twitterstub.TwitterStubServer.User;

public class FeedsTest extends AppTestBase {

	@Test
	public void homeTimelineShowsCardsAndRefreshReloads() {
		User alice = twitter.addUser("alice", "Alice Archer"), bob = twitter.addUser("bob", "Bob Baker");
		twitter.follow(alice, bob);
		// alice follows bob, so bob's retweet of carol's tweet reaches alice's home timeline; its
		// text holds an HTML entity.
		twitter.retweet(bob, twitter.tweet(twitter.addUser("carol", "Carol Chen"), "Pie &amp; tea"));
		twitter.tweet(alice, "Hello owls").createdAt = new Date(System.currentTimeMillis() - 5 * 60000);
		MainActivity main = openFeed(alice, 2);
		// The retweet row reads "RT @carol:" with &amp; decoded to &, and names carol as author
		// while bob appears only as the retweeter; alice's own row hides the retweeted name, which
		// text gives as null.
		waitFor(() -> rows(main, R.id.text_view_tweet).equals(Arrays.asList("Hello owls", "RT @carol: Pie & tea")));
		assertEquals(Arrays.asList("Alice Archer", "Carol Chen"), rows(main, R.id.text_view_tweet_user));
		assertEquals(Arrays.asList("@alice", "@carol"), rows(main, R.id.text_view_tweet_at_user));
		assertEquals(Arrays.asList(null, "Bob Baker"), rows(main, R.id.text_view_retweeted_name));
		assertEquals("5m", text(main, 0, R.id.text_view_tweet_time));

		twitter.tweet(bob, "Fresh bread");
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> count(main) == 3);
		// Bob's new tweet is the newest, so it tops the reloaded list.
		assertEquals("@bob", text(main, 0, R.id.text_view_tweet_at_user));
	}

	@Test
	public void mentionsRowShowsMentionsTimeline() {
		User alice = twitter.addUser("alice", "Alice Archer"), bob = twitter.addUser("bob", "Bob Baker");
		twitter.tweet(alice, "Nobody mentioned");
		twitter.tweet(bob, "@alice lunch?");
		twitter.tweet(twitter.addUser("carol", "Carol Chen"), "See you @alice");
		MainActivity main = launchMain(alice);
		// Alice's home timeline holds only her own tweet before the switch.
		waitFor(() -> count(main) == 1);
		// Row 2 of the navigation menu is Mentions; row 0 is the user header.
		clickNavRow(main, 2);
		waitFor(() -> "mentions".equals(main.getMainFragment().getTag()) && count(main) == 2);
		assertFalse(main.getSlidingMenu().isMenuShowing());
		// Only the two tweets naming @alice appear, newest first, and picking the row closed the
		// menu.
		assertEquals(Arrays.asList("@carol", "@bob"), rows(main, R.id.text_view_tweet_at_user));
		assertEquals(Arrays.asList("Carol Chen", "Bob Baker"), rows(main, R.id.text_view_tweet_user));
	}

	@Test
	public void filterNarrowsRowsAndCloseRestoresThem() {
		User alice = twitter.addUser("alice", "Alice Archer"), bob = twitter.addUser("bob", "Bob Baker");
		twitter.follow(alice, bob);
		twitter.tweet(alice, "Owls at night");
		twitter.tweet(bob, "Bread in the morning");
		twitter.tweet(bob, "NIGHT shift");
		MainActivity main = openFeed(alice, 3);
		shadowOf(main).clickMenuItem(R.id.menu_filter);
		type(main, "night");
		// Matching ignores case, so "night" finds "NIGHT shift", and it looks at the author as
		// well: "bob" matches bob's tweets even where the text lacks the word.
		assertEquals(Arrays.asList("NIGHT shift", "Owls at night"), rows(main, R.id.text_view_tweet));
		type(main, "bob");
		assertEquals(Arrays.asList("NIGHT shift", "Bread in the morning"), rows(main, R.id.text_view_tweet));
		main.findViewById(R.id.image_button_filter_close).performClick();
		idleFor(50);
		assertEquals(3, count(main));
	}

	@Test
	public void navigationMenuShowsAppUserAndSwitchesFeeds() {
		User alice = twitter.addUser("alice", "Alice Archer"), bob = twitter.addUser("bob", "Bob Baker");
		twitter.follow(alice, bob);
		twitter.follow(bob, alice);
		twitter.follow(twitter.addUser("carol", "Carol Chen"), alice);
		twitter.tweet(alice, "one");
		twitter.tweet(alice, "two");
		MainActivity main = launchMain(alice);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		ListView menu = navList(main);
		View header = navRow(menu, 0);
		assertEquals("Alice Archer", ((TextView) header.findViewById(R.id.text_view_nav_name)).getText().toString());
		assertEquals("@alice", ((TextView) header.findViewById(R.id.text_view_nav_screenname)).getText().toString());
		// Header counts: two tweets by alice, one account she follows, and two followers, bob and
		// carol.
		assertEquals("2", count(header, R.id.multi_button_tweets));
		assertEquals("1", count(header, R.id.multi_button_following));
		assertEquals("2", count(header, R.id.multi_button_followers));
		assertEquals(Arrays.asList("Tweets", "Mentions", "Messages", "Search"), Arrays.asList(
				navText(menu, 1), navText(menu, 2), navText(menu, 3), navText(menu, 4)));
		assertTrue(navSelected(menu, 1));

		clickNavRow(main, 4);
		idleFor(100);
		assertEquals("search", main.getMainFragment().getTag());
		// Selecting Search moves the selected mark from Tweets to Search and closes the menu; the
		// home button reopens it.
		assertTrue(navSelected(menu, 4) && !navSelected(menu, 1));
		assertFalse(main.getSlidingMenu().isMenuShowing());
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		clickNavRow(main, 1);
		waitFor(() -> "tweets".equals(main.getMainFragment().getTag()) && count(main) == 2);

		// addTweet raises the header's tweet count from 2 to 3 while the stub still holds two
		// tweets.
		PreferencesHelper.addTweet();
		idleFor(50);
		assertEquals("3", count(header, R.id.multi_button_tweets));
		shadowOf(main).clickMenuItem(android.R.id.home);
		header.findViewById(R.id.multi_button_following).performClick();
		idleFor(100);
		assertEquals("profile", main.getMainFragment().getTag());
		assertEquals(2, main.getMainFragment().getArguments().getInt("feedToLoad"));
	}

	@Test
	public void scrollingNearTheEndAsksOlderPagesUntilOneIsEmpty() {
		User alice = twitter.addUser("alice", "Alice Archer");
		for (int i = 0; i < 205; i++)
			twitter.tweet(alice, "tweet " + i);
		MainActivity main = openFeed(alice, 200);
		// The first page holds 200 rows, newest first, so row 199 is "tweet 5" and tweets 4 to 0
		// wait for the next page.
		assertEquals("tweet 5", text(main, 199, R.id.text_view_tweet));
		scrollToEnd(main);
		waitFor(() -> count(main) == 205);
		// The second page appends the five older tweets at rows 200 to 204.
		assertEquals("tweet 4", text(main, 200, R.id.text_view_tweet));
		assertEquals("tweet 0", text(main, 204, R.id.text_view_tweet));

		View footer = scrollToEnd(main);
		// Scrolling again gets an empty page, which hides the footer and leaves the count at 205.
		waitFor(() -> count(main) == 205 && footer.getVisibility() == View.GONE);
		// An ended feed asks nothing more: the armed failure stays unused.
		twitter.failNext("home_timeline", 500);
		scrollToEnd(main);
		long end = System.currentTimeMillis() + 500;
		// Half a second of real time passes while the looper runs; no toast and an unchanged count
		// show no request was made.
		waitFor(() -> System.currentTimeMillis() > end);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(205, count(main));
	}

	@Test
	public void emptyHomeTimelineShowsAnEmptyListAndTheOwlSleeps() {
		MainActivity main = launchMain(twitter.addUser("alice", "Alice Archer"));
		shadowOf(main).clickMenuItem(android.R.id.home);
		// A user with no tweets gives zero rows, which count tells apart from the -1 of a feed not
		// yet loaded.
		waitFor(() -> count(main) == 0);
		idleFor(1000);
		assertFalse(main.isFinishing());
		View above = main.findViewById(R.id.relative_layout_above_view);
		// After a second the activity is still running, the hootie view stays hidden and the empty
		// list is visible.
		assertEquals(View.GONE, above.findViewById(R.id.hootie).getVisibility());
		assertEquals(View.VISIBLE, ((ListFragment) main.getMainFragment()).getListView().getVisibility());
	}

	@Test
	public void timeStampsShowSecondsMinutesHoursThenTheDate() {
		User alice = twitter.addUser("alice", "Alice Archer");
		long now = System.currentTimeMillis();
		Date old = new Date(now - 3 * 24 * 3600000L);
		// Ages, in screen order: one minute ahead, 30 s, 7 min 5 s, 3 h 1 min and three days back.
		// A future time shows "now" and 30 s shows 30 to 39 s as the test clock moves on. The rest
		// give "7m", "3h" and the date as d MMM in the default locale.
		long[] ages = { old.getTime(), now - 3 * 3600000L - 60000, now - 7 * 60000 - 5000, now - 30000, now + 60000 };
		for (long at : ages)
			twitter.tweet(alice, "at " + at).createdAt = new Date(at);
		MainActivity main = openFeed(alice, 5);
		List<String> stamps = rows(main, R.id.text_view_tweet_time);
		assertEquals("now", stamps.get(0));
		assertTrue(stamps.get(1), stamps.get(1).matches("3[0-9]s"));
		assertEquals(Arrays.asList("7m", "3h", new SimpleDateFormat("d MMM", Locale.getDefault()).format(old)),
				stamps.subList(2, 5));
	}

	@Test
	public void tweetTextMarksEntitiesDropsMediaAndDecodes() {
		User alice = twitter.addUser("alice", "Alice Archer");
		twitter.addUser("bob", "Bob Baker");
		twitter.tweet(alice, "Hi @bob see http://example.com/a #owls &amp; &lt;3");
		// A post with image bytes gives a row whose text keeps only "Look " and whose image view
		// is visible.
		twitter.post(alice, "Look", 0, new byte[] { 1, 2, 3 });
		MainActivity main = openFeed(alice, 2);
		waitFor(() -> "Look ".equals(text(main, 0, R.id.text_view_tweet)));
		assertEquals(View.VISIBLE, row(main, 0).findViewById(R.id.image_view_tweet_image).getVisibility());
		Spanned marked = (Spanned) ((TextView) row(main, 1).findViewById(R.id.text_view_tweet)).getText();
		assertEquals("Hi @bob see http://example.com/a #owls & <3", marked.toString());
		List<String> spans = new ArrayList<String>();
		for (ForegroundColorSpan span : marked.getSpans(0, marked.length(), ForegroundColorSpan.class)) {
			assertEquals(main.getResources().getColor(R.color.red_tt), span.getForegroundColor());
			spans.add(marked.subSequence(marked.getSpanStart(span), marked.getSpanEnd(span)).toString());
		}
		// Sorted so the check doesn't rest on the order getSpans returns; each span must also use
		// the red_tt colour.
		Collections.sort(spans);
		assertEquals(Arrays.asList("#owls", "@bob", "http://example.com/a"), spans);
	}

	@Test
	public void timeStampsReadUnderAFrenchLocale() {
		Locale before = Locale.getDefault();
		// finally puts the previous default locale back so later tests run under their own;
		// relative times still read "5m" here.
		Locale.setDefault(Locale.FRANCE);
		try {
			User alice = twitter.addUser("alice", "Alice Archer");
			twitter.tweet(alice, "Bonjour").createdAt = new Date(System.currentTimeMillis() - 5 * 60000);
			assertEquals("5m", text(openFeed(alice, 1), 0, R.id.text_view_tweet_time));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void everyMediaRangeLeavesTheText() {
		Entities two = new JSONDeserializer<Entities>(Entities.class)
				.getDeserializedResult("{\"media\":[{\"indices\":[4,9]},{\"indices\":[10,15]}]}");
		// [4,9) is "pic/a" and [10,15) is "pic/b"; cutting both out of "Two pic/a pic/b end"
		// leaves "Two ", the space between them and " end", so three spaces.
		assertEquals("Two   end", EntitiesHelper.markUpTweet("Two pic/a pic/b end", two, 0).toString());
	}

	@Test
	public void filterSearchesTheBackupAndClearingRestoresEveryRow() {
		User alice = twitter.addUser("alice", "Alice Archer");
		for (String text : new String[] { "abc", "abd", "xyz" })
			twitter.tweet(alice, text);
		MainActivity main = openFeed(alice, 3);
		List<String> all = rows(main, R.id.text_view_tweet), stamps = rows(main, R.id.text_view_tweet_time);
		shadowOf(main).clickMenuItem(R.id.menu_filter);
		type(main, "ab");
		type(main, "abc");
		assertEquals(Arrays.asList("abc"), rows(main, R.id.text_view_tweet));
		// Going back from "abc" to "ab" brings "abd" back, so each filter runs over the full
		// stored rows, not the rows the last filter left.
		type(main, "ab");
		assertEquals(Arrays.asList("abd", "abc"), rows(main, R.id.text_view_tweet));
		type(main, "");
		assertEquals(all, rows(main, R.id.text_view_tweet));
		// Clearing restores every row with the same texts and times as before filtering.
		assertEquals(stamps, rows(main, R.id.text_view_tweet_time));
	}

	/** Launches into the home feed, closes the menu the first launch opens, and waits for the rows. */
	private MainActivity openFeed(User user, int rows) {
		MainActivity main = launchMain(user);
		shadowOf(main).clickMenuItem(android.R.id.home);
		// Waits for the exact count, so a caller passing the wrong number times out.
		waitFor(() -> count(main) == rows);
		return main;
	}

	private int count(MainActivity main) {
		// Each call gives the looper 50 ms first so it can be polled in waitFor; -1 means the
		// fragment has no adapter yet.
		idleFor(50);
		ListAdapter adapter = ((ListFragment) main.getMainFragment()).getListAdapter();
		return adapter == null ? -1 : adapter.getCount();
	}

	private View row(MainActivity main, int position) {
		ListFragment feed = (ListFragment) main.getMainFragment();
		// A fresh view from the adapter rather than the ListView child, so any position can be
		// read whether or not it is on screen.
		return feed.getListAdapter().getView(position, null, feed.getListView());
	}

	/** The text of the row's view, null when the view is hidden. */
	private String text(MainActivity main, int position, int id) {
		TextView view = (TextView) row(main, position).findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private List<String> rows(MainActivity main, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0, n = count(main); i < n; i++)
			texts.add(text(main, i, id));
		return texts;
	}

	private void type(MainActivity main, String filter) {
		((EditText) main.findViewById(R.id.edit_text_filter)).setText(filter);
		// 50 ms of looper time follows each change before rows are read.
		idleFor(50);
	}

	/** Scrolls to the top and then to the last row; returns the list's footer. */
	private View scrollToEnd(MainActivity main) {
		ListView list = ((ListFragment) main.getMainFragment()).getListView();
		// Jumping to the top first turns the move to the last row into a scroll even when the list
		// already shows its end.
		list.setSelection(0);
		idleFor(50);
		list.setSelection(list.getCount() - 1);
		idleFor(50);
		// The adapter's view at the last position, the row the tests read as the footer.
		return list.getAdapter().getView(list.getCount() - 1, null, list);
	}

	private ListView navList(MainActivity main) {
		return ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_layout_sliding_menu)).getListView();
	}

	private void clickNavRow(MainActivity main, int position) {
		ListView menu = navList(main);
		// The clicked view comes from the adapter, so the click doesn't depend on which rows the
		// menu has laid out.
		menu.performItemClick(navRow(menu, position), position, position);
	}

	private View navRow(ListView menu, int position) {
		return menu.getAdapter().getView(position, null, menu);
	}

	private String navText(ListView menu, int position) {
		return ((TextView) navRow(menu, position).findViewById(R.id.text_view_sliding_menu)).getText().toString();
	}

	private boolean navSelected(ListView menu, int position) {
		return navRow(menu, position).findViewById(R.id.view_nav_selectable).isSelected();
	}

	private String count(View header, int button) {
		// Reads the upper text of a header multi button, where the counts appear.
		return ((TextView) header.findViewById(button).findViewById(R.id.text_view_multi_button_top)).getText().toString();
	}
}
