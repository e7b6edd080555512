/*
 * Tests the Messages feed against a stub that start seeds: hootie exchanges messages with alice,
 * gets one from bob and sends one to carol. Each list row is read back as "@partner: text mark",
 * with the mark taken from the row's icon resource, so assertions compare plain strings. Helpers
 * find lists by their fragment container, open a conversation in the secondary sliding menu and
 * delete through a card's toolbar.
 */
package com.twotoasters.hoot2tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.twotoasters.hoot2tweet.activities.MainActivity;
import com.twotoasters.hoot2tweet.database.MessageDbHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twitterstub.TwitterStubServer;

public class DirectMessagesTest extends AppTestBase {
	TwitterStubServer.User me, alice, bob, carol;
	MainActivity main;

	/** hootie talks with alice both ways, hears from bob, writes to carol; then opens Messages. */
	ListView start() {
		me = twitter.addUser("hootie", "Hootie Owl");
		alice = twitter.addUser("alice", "Alice Archer");
		bob = twitter.addUser("bob", "Bob Baker");
		carol = twitter.addUser("carol", "Carol Chen");
		twitter.tweet(me, "hello");
		twitter.message(alice, me, "Lunch on Friday?");
		twitter.message(me, alice, "Sure, noon");
		twitter.message(bob, me, "The slides");
		twitter.message(alice, me, "See you then");
		twitter.message(me, carol, "Hi Carol");
		main = launchMain(me);
		ListView nav = list(R.id.frame_layout_sliding_menu);
		// Rows are matched by label, and the click passes the child at the same index, which holds
		// while the menu list is not scrolled.
		for (int i = 0; i < nav.getCount(); i++)
			if ("Messages".equals(nav.getItemAtPosition(i)))
				nav.performItemClick(nav.getChildAt(i), i, i);
		return shown(R.id.above_view);
	}

	ListView list(int id) {
		ListFragment f = (ListFragment) main.getSupportFragmentManager().findFragmentById(id);
		// Null while the fragment or its view is missing, so callers can poll it inside waitFor.
		return f == null || f.getView() == null ? null : f.getListView();
	}

	ListView shown(int id) {
		waitFor(() -> list(id) != null && list(id).getChildCount() > 0);
		return list(id);
	}

	/** Reloads from the action bar and waits for the new rows. */
	ListView refresh() {
		// Compared by identity: a reload installs a new adapter, so the wait ends once the new one
		// is in place.
		Object before = ((ListFragment) main.getMainFragment()).getListAdapter();
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> ((ListFragment) main.getMainFragment()).getListAdapter() != before);
		return shown(R.id.above_view);
	}

	/** Each row as "@partner: text mark". */
	List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			ImageView mark = (ImageView) row.findViewById(R.id.image_view_lil_tweeter);
			// A hidden icon counts as no mark; otherwise the drawable's source resource picks new,
			// read or replied.
			int res = mark.getVisibility() != View.VISIBLE ? 0 : shadowOf(mark.getDrawable()).getCreatedFromResId();
			rows.add(((TextView) row.findViewById(R.id.text_view_tweet_at_user)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.text_view_tweet)).getText()
					+ (res == R.drawable.ic_item_message_new ? " new" : res == R.drawable.ic_item_message_read ? " read"
							: res == R.drawable.ic_item_message_replied ? " replied" : ""));
		}
		return rows;
	}

	ListView openConversation(ListView messages, int row) {
		messages.getChildAt(row).findViewById(R.id.relative_layout_card).performClick();
		// The conversation list appears in the secondary sliding menu frame, not in above_view.
		idleFor(1000);
		return shown(R.id.frame_layout_sliding_menu_secondary);
	}

	/** Taps the conversation row, then its toolbar's delete. */
	View delete(ListView conversation, int row) {
		View card = conversation.getChildAt(row);
		card.findViewById(R.id.relative_layout_card).performClick();
		idleFor(500);
		card.findViewById(R.id.button_toolbar_1).performClick();
		return card;
	}

	@Test
	public void messagesShowOneRowPerPartnerNewestFirst() {
		ListView list = start();
		// Newest first by each partner's latest message: carol's was sent last and shows replied,
		// while alice's "See you then" and bob's message were received and unseen, so they show
		// new.
		assertEquals("[@carol: Hi Carol replied, @alice: See you then new, @bob: The slides new]", rows(list).toString());
	}

	@Test
	public void tappingARowOpensTheConversationAndMarksItRead() {
		ListView messages = start();
		ListView conversation = openConversation(messages, 1);
		// The conversation lists both directions, newest first, and opening it turns the Messages
		// row's mark from new to read.
		assertEquals("[@alice: See you then, @hootie: Sure, noon, @alice: Lunch on Friday?]", rows(conversation).toString());
		assertEquals("@alice: See you then read", rows(messages).get(1));
		assertEquals("[@bob: The slides]", rows(openConversation(messages, 2)).toString());
	}

	@Test
	public void ownConversationHoldsOnlyNotesToSelf() {
		start();
		twitter.message(me, me, "Note to self");
		// After the note to self, hootie is the newest partner at row 0, and its conversation
		// leaves out the messages with others.
		ListView conversation = openConversation(refresh(), 0);
		assertEquals("[@hootie: Note to self]", rows(conversation).toString());
	}

	@Test
	public void deletingAMessageRemovesItFromTheLists() {
		ListView messages = start();
		// Row 0 of alice's conversation is its newest message, "See you then"; after the delete
		// the alice row falls back to "Lunch on Friday?" marked read, and the stub goes from five
		// messages to four.
		delete(openConversation(messages, 1), 0);
		waitFor(() -> rows(list(R.id.above_view)).contains("@alice: Lunch on Friday? read"));
		assertEquals(4, twitter.messages().size());
		assertTrue(twitter.messages().stream().noneMatch(m -> m.text.equals("See you then")));
	}

	@Test
	public void failedDeleteRestoresTheRowAndToasts() {
		ListView messages = start();
		twitter.failNext("direct_messages/destroy", 500);
		View card = delete(openConversation(messages, 1), 1);
		// The disable overlay shows as soon as the delete is sent, before the failing reply
		// arrives.
		assertEquals(View.VISIBLE, card.findViewById(R.id.view_disable).getVisibility());
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		idleFor(500);
		assertEquals(main.getString(R.string.hoot_request_fail_message_destroy), ShadowToast.getTextOfLatestToast());
		// After the 500, the overlay is gone again and the stub still holds all five messages.
		assertEquals(View.GONE, card.findViewById(R.id.view_disable).getVisibility());
		assertEquals(5, twitter.messages().size());
	}

	@Test
	public void marksLastAcrossReloads() {
		start();
		// Rows shown as new before the reload come back read; a later message sent to bob turns
		// bob's row to replied while its text stays the received "The slides".
		assertEquals("[@carol: Hi Carol replied, @alice: See you then read, @bob: The slides read]", rows(refresh()).toString());
		twitter.message(me, bob, "Got them");
		assertEquals("@bob: The slides replied", rows(refresh()).get(2));
	}

	@Test
	public void rateLimitToastsAndOverCapacityAsksAgain() {
		start();
		twitter.failNext("direct_messages/sent", 503);
		twitter.failNext("direct_messages.json", 503);
		long asked = twitter.requests("direct_messages");
		assertEquals(3, refresh().getChildCount());
		// The 503s are asked again: each list fails once and then succeeds, two lists times two
		// requests, so the count covering both grows by four.
		assertEquals(asked + 4, twitter.requests("direct_messages"));
		twitter.failNext("direct_messages.json", 429);
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// A 429 reply gets its own toast rather than the general failure text.
		assertEquals(main.getString(R.string.hoot_request_fail_429), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unreadableOrFailedListsToastAndAMessageCanStillBeSent() {
		start();
		// A failure armed with status 200, the unreadable case in the test's name, gets the
		// general failure toast.
		twitter.failNext("direct_messages.json", 200);
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(main.getString(R.string.hoot_request_fail), ShadowToast.getTextOfLatestToast());
		twitter.failNext("direct_messages/sent", 500);
		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		shadowOf(main).clickMenuItem(R.id.menu_direct_message);
		idleFor(100);
		((TextView) main.findViewById(R.id.edittext_message_to)).setText("@bob");
		((TextView) main.findViewById(R.id.edittext_message)).setText("Psst");
		main.findViewById(R.id.image_button_message_send).performClick();
		waitFor(() -> ShadowToast.showedToast(main.getString(R.string.BoomToasted)));
		// Sending still works after the failed reload: the stub's sixth message, at index 5, is
		// the one just typed.
		assertEquals("Psst", twitter.messages().get(5).text);
	}

	@Test
	public void insertMessageIdUpdatesTheStoredId() {
		MessageDbHelper db = new MessageDbHelper(HootieApplication.getInstance());
		db.open();
		// -1 stands for a partner with no stored id; a second insert for the same partner replaces
		// its id, 100 becoming 300, and leaves partner 8 alone.
		assertEquals(-1, db.getLatestMessageId(7));
		db.insertMessageId(7, 100);
		db.insertMessageId(8, 200);
		db.insertMessageId(7, 300);
		assertEquals(300, db.getLatestMessageId(7));
		assertEquals(200, db.getLatestMessageId(8));
		db.close();
	}

	@Test
	public void signOutLeavesAnEmptyMessageTable() {
		start();
		shadowOf(main).clickMenuItem(R.id.menu_signout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(100);
		MessageDbHelper db = new MessageDbHelper(HootieApplication.getInstance());
		db.open();
		// Confirming sign-out clears the table, so bob and alice read -1.
		assertEquals(-1, db.getLatestMessageId(bob.id));
		assertEquals(-1, db.getLatestMessageId(alice.id));
		db.close();
	}
}
