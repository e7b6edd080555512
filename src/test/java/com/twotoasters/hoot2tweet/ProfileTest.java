/*
 * Checks ProfileFragment, opened either as the main fragment from the navigation header (the app
 * user's profile) or as the action fragment from a home-feed avatar (another user). It covers the
 * header fields and counts, follow and unfollow with their revert on refusal, switching between
 * the tweets, following and followers feeds, cursor paging and error toasts. seed builds alice and
 * bob following each other with one tweet each, and start seeds and launches MainActivity. Both
 * opening helpers wait until the fragment's adapter has rows. In these tests the first feed item
 * sits at adapter position 2, below the profile rows.
 */
package com.twotoasters.hoot2tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.twotoasters.hoot2tweet.activities.MainActivity;
import com.twotoasters.hoot2tweet.fragments.ProfileFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import twitterstub.TwitterStubServer.User;

public class ProfileTest extends AppTestBase {
	/**
	 * Set by seed; tests that need other users add them on the stub themselves.
	 */
	User alice, bob;
	MainActivity main;

	/** alice (the app user) and bob follow each other; each has one tweet in alice's home feed. */
	private void seed() {
		alice = twitter.addUser("alice", "Alice Archer");
		bob = twitter.addUser("bob", "Bob Baker");
		bob.location = "Portland, OR";
		bob.description = "I bake bread.";
		twitter.follow(alice, bob);
		twitter.follow(bob, alice);
		twitter.tweet(alice, "hello");
		twitter.tweet(bob, "fresh bread");
	}

	private void start() {
		seed();
		main = launchMain(alice);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String count(View root, int button) {
		// A multi button's count is the text of its top text view.
		return text(root.findViewById(button), R.id.text_view_multi_button_top);
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row through the adapter with no view to reuse, so it reads adapter data
		// even for rows that are not laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static int rows(ProfileFragment profile) {
		// Reports 0 while no adapter is set, so waits can poll before the first page arrives.
		return profile.getListAdapter() == null ? 0 : profile.getListAdapter().getCount();
	}

	private ListView nav() {
		return (ListView) main.findViewById(R.id.frame_layout_sliding_menu).findViewById(android.R.id.list);
	}

	/** Taps the avatar on the home feed row by the user. */
	private void tapAvatar(User user) {
		ListView home = (ListView) main.findViewById(R.id.above_view).findViewById(android.R.id.list);
		// More than one row means both seeded tweets have arrived.
		waitFor(() -> home.getAdapter() != null && home.getAdapter().getCount() > 1);
		// Footer rows are excluded; rows are matched by the "@screenName" text, and the method
		// returns without tapping if none match.
		for (int i = 0; i < home.getCount() - home.getFooterViewsCount(); i++) {
			View row = row(home, i);
			if (text(row, R.id.text_view_tweet_at_user).equals("@" + user.screenName)) {
				// The row was built through getView, not taken from the screen, but its click
				// listener still runs.
				row.findViewById(R.id.image_view_tweet_avatar).performClick();
				idleFor(100);
				return;
			}
		}
	}

	private ProfileFragment openFromAvatar(User user) {
		tapAvatar(user);
		// Another user's profile is shown as the action fragment.
		ProfileFragment profile = (ProfileFragment) main.getActionFragment();
		waitFor(() -> rows(profile) > 0);
		return profile;
	}

	/** Waits for the toast, then for the app's delayed swap of the list adapter. */
	private void toasted(String text) {
		waitFor(() -> ShadowToast.showedToast(text));
		// The idle period covers the app's delayed adapter swap after the toast.
		idleFor(400);
	}

	/** Taps the navigation header. */
	private ProfileFragment openOwn() {
		// Position 0 of the navigation list is the header; the own profile replaces the main
		// fragment.
		nav().performItemClick(row(nav(), 0), 0, 0);
		idleFor(100);
		ProfileFragment profile = (ProfileFragment) main.getMainFragment();
		waitFor(() -> rows(profile) > 0);
		return profile;
	}

	private void tap(ProfileFragment profile, int button) {
		// findViewById on the list returns the first laid-out view with this id, which is in the
		// profile rows at the top.
		profile.getListView().findViewById(button).performClick();
	}

	@Test
	public void ownProfileFromNavigationHeader() {
		start();
		tapAvatar(alice);
		// Tapping one's own avatar only toasts and opens no action fragment.
		assertTrue(ShadowToast.showedToast("That's you!"));
		assertNull(main.getActionFragment());

		ProfileFragment profile = openOwn();
		ListView list = profile.getListView();
		assertEquals("Alice Archer", text(list, R.id.text_view_profile_name));
		assertEquals("@alice", text(list, R.id.text_view_profile_at_user));
		// Each count is 1: alice has one tweet, follows bob and is followed by bob; on her own
		// profile the follow button is hidden.
		assertEquals("1", count(list, R.id.multi_button_tweets));
		assertEquals("1", count(list, R.id.multi_button_following));
		assertEquals("1", count(list, R.id.multi_button_followers));
		assertEquals(View.GONE, list.findViewById(R.id.button_profile_follow).getVisibility());
		assertEquals("hello", text(row(list, 2), R.id.text_view_tweet));
	}

	@Test
	public void unfollowAndFollowFromAnotherProfile() {
		start();
		ProfileFragment profile = openFromAvatar(bob);
		ListView list = profile.getListView();
		assertEquals("Bob Baker", text(list, R.id.text_view_profile_name));
		assertEquals("Portland, OR", text(list, R.id.text_view_location));
		assertEquals("I bake bread.", text(list, R.id.text_view_description));
		assertEquals("fresh bread", text(row(list, 2), R.id.text_view_tweet));
		TextView follow = (TextView) list.findViewById(R.id.button_profile_follow);
		assertEquals("Following", follow.getText().toString());

		follow.performClick();
		// The label flips at once, before the stub answers; the wait then checks both the stub's
		// state and the navigation header's following count (0, then 1).
		assertEquals("Follow", follow.getText().toString());
		waitFor(() -> !twitter.follows(alice, bob) && count(nav(), R.id.multi_button_following).equals("0"));

		follow.performClick();
		assertEquals("Following", follow.getText().toString());
		waitFor(() -> twitter.follows(alice, bob) && count(nav(), R.id.multi_button_following).equals("1"));
	}

	@Test
	public void followersPageByCursorToTheEnd() {
		start();
		// The app sends no count, so the replacement's pages hold 20 of bob's 26 followers.
		for (int i = 0; i < 25; i++)
			twitter.follow(twitter.addUser("fan" + i, "Fan " + i), bob);
		ProfileFragment profile = openFromAvatar(bob);
		ListView list = profile.getListView();
		tap(profile, R.id.multi_button_followers);
		waitFor(() -> rows(profile) == 20);
		// Selecting the last row triggers loading the next page.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> rows(profile) == 26);
		// next_cursor_str "0": no further request, which would bring the first page again.
		list.setSelection(2);
		idleFor(200);
		list.setSelection(list.getCount() - 1);
		idleFor(1000);
		assertEquals(26, rows(profile));
	}

	@Test
	public void followerRowWithoutStatusRecycledForATweetShowsEveryButton() {
		start();
		// bob's followers are alice and quiet, two rows at positions 2 and 3, and quiet's row
		// comes first.
		twitter.follow(twitter.addUser("quiet", "Quiet Quinn"), bob);
		ProfileFragment profile = openFromAvatar(bob);
		ListView list = profile.getListView();
		tap(profile, R.id.multi_button_followers);
		waitFor(() -> rows(profile) == 2);
		View recycled = row(list, 2);
		assertEquals("@quiet", text(recycled, R.id.text_view_tweet_at_user));
		// quiet's row is reused as the view for the next row; buttons that a row with no status
		// hides must be visible again.
		View row = list.getAdapter().getView(3, recycled, list);
		for (int button : new int[] { R.id.button_toolbar_2, R.id.button_toolbar_4, R.id.button_toolbar_5 })
			assertEquals(View.VISIBLE, row.findViewById(button).getVisibility());
	}

	@Test
	public void buttonsSwitchFeeds() {
		start();
		ProfileFragment profile = openFromAvatar(bob);
		ListView list = profile.getListView();
		View buttons = profile.getView().findViewById(R.id.include_profile_buttons);
		assertTrue(buttons.findViewById(R.id.multi_button_tweets).isSelected());

		// Tweets is the selected feed at first; tapping following shows @alice at position 2 and
		// moves the selection.
		tap(profile, R.id.multi_button_following);
		waitFor(() -> rows(profile) > 0 && text(row(list, 2), R.id.text_view_tweet_at_user).equals("@alice"));
		assertTrue(buttons.findViewById(R.id.multi_button_following).isSelected());
		assertFalse(buttons.findViewById(R.id.multi_button_tweets).isSelected());

		// The tweets already loaded come back without a new request.
		twitter.failNext("user_timeline", 500);
		tap(profile, R.id.multi_button_tweets);
		waitFor(() -> text(row(list, 2), R.id.text_view_tweet).equals("fresh bread"));
		assertTrue(buttons.findViewById(R.id.multi_button_tweets).isSelected());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void endedEmptyFeedShowsAgainWithTheOwlAsleep() {
		// Only alice exists, so her followers feed is empty: zero rows, with the owl loading
		// indicator gone.
		alice = twitter.addUser("alice", "Alice Archer");
		twitter.tweet(alice, "hello");
		main = launchMain(alice);
		ProfileFragment profile = openOwn();
		View owl = main.findViewById(R.id.relative_layout_above_view).findViewById(R.id.hootie);
		tap(profile, R.id.multi_button_followers);
		waitFor(() -> rows(profile) == 0 && owl.getVisibility() == View.GONE);
		tap(profile, R.id.multi_button_tweets);
		waitFor(() -> rows(profile) == 1);
		// Returning to the already-ended empty followers feed must show it again at once: still
		// zero rows, owl hidden, list visible.
		tap(profile, R.id.multi_button_followers);
		idleFor(1000);
		assertEquals(0, rows(profile));
		assertEquals(View.GONE, owl.getVisibility());
		assertEquals(View.VISIBLE, profile.getListView().getVisibility());
	}

	@Test
	public void unreadablePagesEndLoadingAndAreAskedAgain() {
		start();
		ProfileFragment profile = openOwn();
		View owl = main.findViewById(R.id.relative_layout_above_view).findViewById(R.id.hootie);
		// A 200 from failNext gives, as the test's name puts it, a page the app cannot read;
		// loading must still end with the owl hidden and zero rows.
		twitter.failNext("friends/list", 200);
		tap(profile, R.id.multi_button_following);
		waitFor(() -> owl.getVisibility() == View.GONE);
		twitter.failNext("followers/list", 200);
		tap(profile, R.id.multi_button_followers);
		waitFor(() -> owl.getVisibility() == View.GONE);
		assertEquals(0, rows(profile));
		// Tapping following again asks anew, and this time it gets alice's one friend.
		tap(profile, R.id.multi_button_following);
		waitFor(() -> rows(profile) == 1);
	}

	@Test
	public void failedRequestsToastByCode() {
		start();
		ProfileFragment profile = openOwn();
		// Lays the list's footer out: under Robolectric its collapse animation runs even off screen.
		profile.getListView().setSelection(3);
		idleFor(200);
		// A 404 on users/lookup during refresh toasts "User not found", and the profile keeps its
		// rows.
		twitter.failNext("users/lookup", 404);
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> ShadowToast.showedToast("User not found") && rows(profile) > 0);

		// Each code maps to a toast: 401 names the user as protected; 429 and 500 are prefixed
		// with the feed's name ("Following", "Followers").
		twitter.failNext("followers/list", 401);
		tap(profile, R.id.multi_button_followers);
		toasted("Alice Archer has protected tweets");
		twitter.failNext("friends/list", 429);
		tap(profile, R.id.multi_button_following);
		toasted("Following - Rate limit reached, try again later");
		twitter.failNext("followers/list", 500);
		tap(profile, R.id.multi_button_followers);
		toasted("Followers - Request failed Code:500");
	}

	@Test
	public void refusedFollowAndUnfollowRevert() {
		seed();
		User carol = twitter.addUser("carol", "Carol Chen");
		// bob retweets carol, so carol appears in alice's home feed without alice following her,
		// which gives an avatar to tap.
		twitter.retweet(bob, twitter.tweet(carol, "hi all"));
		main = launchMain(alice);
		ProfileFragment profile = openFromAvatar(carol);
		TextView follow = (TextView) profile.getListView().findViewById(R.id.button_profile_follow);

		twitter.failNext("friendships/create", 403);
		follow.performClick();
		// The label flips at once; after the 403 toast it reverts to Follow, the fragment's
		// "following" argument stays false, and the header count stays at 1.
		assertEquals("Following", follow.getText().toString());
		toasted("Could not follow this user");
		assertEquals("Follow", follow.getText().toString());
		assertFalse(profile.getArguments().getBoolean("following") || twitter.follows(alice, carol));
		assertEquals("1", count(nav(), R.id.multi_button_following));

		follow.performClick();
		// A successful follow brings the following count to 2.
		waitFor(() -> twitter.follows(alice, carol) && count(nav(), R.id.multi_button_following).equals("2"));
		twitter.failNext("friendships/destroy", 403);
		follow.performClick();
		// A refused unfollow reverts the label to Following, keeps the argument and the stub's
		// follow, and leaves the count at 2.
		toasted("Could not unfollow this user");
		assertEquals("Following", follow.getText().toString());
		assertTrue(profile.getArguments().getBoolean("following") && twitter.follows(alice, carol));
		assertEquals("2", count(nav(), R.id.multi_button_following));
	}
}
