/*
 * Robolectric tests of the search panel, run against the TwitterStubServer in the inherited
 * twitter field. Each test seeds users and tweets, launches MainActivity as one user and opens a
 * SearchFragment, either from the sliding menu or from a hashtag in a tweet's details. Queries go
 * in through the edit box's editor action. The tests then poll with waitFor until the adapter
 * holds an exact number of rows, and compare them as "screen_name: text" strings, newest first.
 * Error paths are checked through the latest Robolectric toast.
 */
package com.twotoasters.hoot2tweet;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.twotoasters.hoot2tweet.activities.MainActivity;
import com.twotoasters.hoot2tweet.adapters.TweetAdapter;
import com.twotoasters.hoot2tweet.fragments.SearchFragment;
import com.twotoasters.hoot2tweet.fragments.SlidingMenuFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import twitterstub.TwitterStubServer;

public class SearchTest extends AppTestBase {

	/** Taps the menu row "Search" and returns the main SearchFragment it opens. */
	private SearchFragment openSearch(MainActivity main) {
		ListView menu = ((SlidingMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_layout_sliding_menu)).getListView();
		// Position and id 4 are the menu's Search row; idleFor lets the fragment swap run before
		// getMainFragment is read.
		menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
		idleFor(100);
		return (SearchFragment) main.getMainFragment();
	}

	private void search(SearchFragment search, String query) {
		EditText box = (EditText) search.getView().findViewById(R.id.edit_text_search);
		box.setText(query);
		// Sends the keyboard's search action, so this path goes through the editor listener rather
		// than the image button.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private List<String> rows(ListFragment fragment) {
		List<String> texts = new ArrayList<String>();
		TweetAdapter adapter = (TweetAdapter) fragment.getListAdapter();
		// A fragment with no adapter yet yields an empty list, so polling can begin before the
		// first answer arrives.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			texts.add(adapter.getUser(i).getScreen_name() + ": " + adapter.getStatuses(i).getText());
		return texts;
	}

	/**
	 * An exact count matters: waiting for 0 after a search with results needs the old rows gone,
	 * not just any list.
	 */
	private List<String> waitForRows(ListFragment fragment, int count) {
		// The new list is swapped in after the old one's detach animation.
		waitFor(() -> rows(fragment).size() == count);
		return rows(fragment);
	}

	@Test
	public void searchBoxListsMatchingTweets() {
		TwitterStubServer.User alice = twitter.addUser("alice", "Alice Archer");
		TwitterStubServer.User bob = twitter.addUser("bob", "Bob Baker");
		twitter.tweet(alice, "Tea is ready");
		twitter.tweet(alice, "Green tea today");
		twitter.tweet(bob, "Coffee for me");
		twitter.tweet(bob, "More TEA please");
		SearchFragment search = openSearch(launchMain(alice));
		assertEquals(View.VISIBLE, search.getView().findViewById(R.id.relative_layout_search_box).getVisibility());
		search(search, "tea");
		// Matching ignores case (Tea, tea, TEA) and leaves out Coffee for me; bob's last tweet
		// leads because rows run newest first.
		List<String> rows = waitForRows(search, 3);
		assertEquals("bob: More TEA please", rows.get(0));
		assertEquals("alice: Green tea today", rows.get(1));
		assertEquals("alice: Tea is ready", rows.get(2));
	}

	@Test
	public void atNameLooksTheUserUp() {
		TwitterStubServer.User alice = twitter.addUser("alice", "Alice Archer");
		TwitterStubServer.User bob = twitter.addUser("bob", "Bob Baker");
		twitter.tweet(bob, "Old news");
		twitter.tweet(bob, "Latest from bob");
		twitter.tweet(alice, "news about bob");
		SearchFragment search = openSearch(launchMain(alice));
		search(search, "@bob");
		// Only bob's latest tweet shows, not Old news and not alice's tweet that merely contains
		// bob, so @name looks the user up instead of searching text.
		assertEquals("[bob: Latest from bob]", waitForRows(search, 1).toString());

		search(search, "@nobody");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main(search).getString(R.string.hoot_request_fail_404_user_lookup), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyBoxToastsAndAsksNothing() {
		TwitterStubServer.User alice = twitter.addUser("alice", "Alice Archer");
		twitter.tweet(alice, "Tea is ready");
		SearchFragment search = openSearch(launchMain(alice));
		// Arms one 500 answer for the next search/tweets call; a request from the empty box would
		// use it up.
		twitter.failNext("search/tweets", 500);
		search.getView().findViewById(R.id.image_button_search).performClick();
		assertEquals(main(search).getString(R.string.serach_empty), ShadowToast.getTextOfLatestToast());
		// The failure is still pending, so the empty box sent no request.
		search(search, "tea");
		// The latest toast is still the empty box message when the search starts, so wait for it
		// to change.
		waitFor(() -> !main(search).getString(R.string.serach_empty).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(main(search).getString(R.string.hoot_request_fail_search), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scrollingPagesByMaxIdUntilAnEmptyPage() throws Exception {
		TwitterStubServer.User alice = twitter.addUser("alice", "Alice Archer");
		for (int i = 0; i < 205; i++)
			twitter.tweet(alice, "tea " + i);
		SearchFragment search = openSearch(launchMain(alice));
		search(search, "tea");
		// The 205 tweets run from tea 0 to tea 204, and the first page holds 200 newest first, so
		// row 199 is tea 204 - 199 = tea 5.
		assertEquals("alice: tea 5", waitForRows(search, 200).get(199));

		// Reaching the bottom asks for the next page, which brings the last five, tea 4 down to
		// tea 0.
		scrollToEnd(search);
		List<String> rows = waitForRows(search, 205);
		assertEquals("alice: tea 4", rows.get(200));
		assertEquals("alice: tea 0", rows.get(204));

		// The next page is empty and ends the feed: later scrolls ask nothing.
		scrollToEnd(search);
		// The list's adapter includes the footer after the 205 rows, so position 205 gives the
		// footer view; it going GONE marks the end of the feed.
		View footer = search.getListView().getAdapter().getView(205, null, search.getListView());
		waitFor(() -> footer.getVisibility() == View.GONE);
		// Any further request would hit this armed failure and toast. The real sleep lets a
		// background request thread finish and idleFor runs its answer, so a null toast and 205
		// rows show none was sent.
		twitter.failNext("search/tweets", 500);
		scrollToEnd(search);
		Thread.sleep(300);
		idleFor(1000);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertEquals(205, rows(search).size());
	}

	@Test
	public void searchWithNoMatchAfterOneWithMatchesShowsAnEmptyList() {
		TwitterStubServer.User alice = twitter.addUser("alice", "Alice Archer");
		twitter.tweet(alice, "Tea is ready");
		SearchFragment search = openSearch(launchMain(alice));
		search(search, "tea");
		waitForRows(search, 1);
		search(search, "zebra");
		waitForRows(search, 0);
		idleFor(1000);
		// After an empty result the hootie view stays hidden and the list stays visible.
		View above = main(search).findViewById(R.id.relative_layout_above_view);
		assertEquals(View.GONE, above.findViewById(R.id.hootie).getVisibility());
		assertEquals(View.VISIBLE, search.getListView().getVisibility());
	}

	@Test
	public void hashtagInDetailsSearchesInTheRightPanel() {
		TwitterStubServer.User alice = twitter.addUser("alice", "Alice Archer");
		TwitterStubServer.User bob = twitter.addUser("bob", "Bob Baker");
		twitter.tweet(bob, "I drink #coffee too");
		twitter.tweet(bob, "coffee without a tag");
		twitter.tweet(alice, "Brewing #coffee now");
		MainActivity main = launchMain(alice);
		ListFragment tweets = (ListFragment) main.getMainFragment();
		// Alice follows no one, so her home feed holds only her own tweet.
		waitForRows(tweets, 1);
		View row = tweets.getListAdapter().getView(0, null, tweets.getListView());
		row.findViewById(R.id.relative_layout_card).performClick();
		row.findViewById(R.id.button_toolbar_5).performClick();
		idleFor(100);
		TextView text = (TextView) main.getActionFragment().getView().findViewById(R.id.text_view_details_tweet);
		Spanned spanned = (Spanned) text.getText();
		// The first clickable span in the details text is the #coffee tag; clicking it starts a
		// search in the right panel.
		spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
		idleFor(1000);

		SearchFragment search = (SearchFragment) main.getActionFragment();
		assertEquals(View.GONE, search.getView().findViewById(R.id.relative_layout_search_box).getVisibility());
		List<String> rows = waitForRows(search, 2);
		// Both tagged tweets appear, newest first, while coffee without a tag does not, so the
		// query is the tag itself.
		assertEquals("alice: Brewing #coffee now", rows.get(0));
		assertEquals("bob: I drink #coffee too", rows.get(1));
	}

	private MainActivity main(SearchFragment search) {
		return (MainActivity) search.getActivity();
	}

	/**
	 * Selects the top row first so the jump to the last row is always a change of position, even
	 * when the list already sits at the end.
	 */
	private void scrollToEnd(SearchFragment search) {
		ListView list = search.getListView();
		list.setSelection(0);
		idleFor(100);
		list.setSelection(list.getCount() - 1);
		idleFor(100);
	}
}
