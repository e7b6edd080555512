/*
 * Checks MainActivity's message box against a TwitterStubServer: tweets, replies from a row
 * toolbar and from a tweet's details, photo attachments, direct messages, the character counter,
 * the lock while sending, and failure handling. Small helpers drive views by id (type, send, menu,
 * tool), and waitFor or idleFor let background requests finish before assertions read the stub's
 * tweets() and messages() lists or the latest toast. choosePhoto writes a PNG to the cache and
 * registers Gallery under the "media" authority, so the picked content Uri resolves to that file's
 * path. Every test sets main first, and all the helpers read it.
 */
package com.twotoasters.hoot2tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.twotoasters.hoot2tweet.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twitterstub.TwitterStubServer.Tweet;
import twitterstub.TwitterStubServer.User;

public class MessageBoxTest extends AppTestBase {
	MainActivity main;

	/** Answers a gallery pick's content Uri with the picture's file path, as the media store does. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so that choosePhoto can set it before Robolectric creates the provider; every
		 * query returns it, whatever the Uri or arguments.
		 */
		static String path;

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// A single DATA column is enough for resolving a content Uri to a file path.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { path });
			return c;
		}
		public String getType(Uri u) { return "image/png"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Creates alice, and for each name a user whose screen and display name are that name,
	 * followed by alice, then posts alice's "first" tweet. Because of that tweet, a new post shows
	 * up at index 1 of the stub's tweets().
	 */
	private User alice(String... others) {
		User alice = twitter.addUser("alice", "Alice Archer");
		for (String name : others)
			twitter.follow(alice, twitter.addUser(name, name));
		twitter.tweet(alice, "first");
		return alice;
	}

	private <T extends View> T view(int id) {
		// The cast is unchecked; the caller's variable decides the view type.
		return (T) main.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void menu(int id) {
		shadowOf(main).clickMenuItem(id);
		// The idle period lets the work started by the menu item run before the next step.
		idleFor(100);
	}

	private void type(String s) {
		((EditText) view(R.id.edittext_message)).setText(s);
	}

	private void send() {
		view(R.id.image_button_message_send).performClick();
	}

	private boolean toasted(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	private ListView rows(ListFragment fragment, int count) {
		// Waits until at least this many rows are laid out, because callers index children with
		// getChildAt.
		waitFor(() -> fragment.getListView().getChildCount() >= count);
		return fragment.getListView();
	}

	/** Selects the row and taps its toolbar button. */
	private void tool(ListView list, int row, int button) {
		// The first tap on the card selects the row so that its toolbar can be tapped; each step
		// idles 500 ms to let that happen.
		list.getChildAt(row).findViewById(R.id.relative_layout_card).performClick();
		idleFor(500);
		list.getChildAt(row).findViewById(button).performClick();
		idleFor(500);
	}

	/** Attach → choose a photo, answered the way a gallery answers: a content Uri of a small PNG. */
	private void choosePhoto() throws Exception {
		File png = new File(main.getCacheDir(), "pick.png");
		// A 40x30 bitmap; the photo test checks the width 40 on the uploaded bytes to show this
		// file was sent.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.path = png.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		ComponentName gallery = new ComponentName("gallery", "gallery.Pick");
		IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
		filter.addDataType("image/*");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(gallery);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(gallery, filter);

		view(R.id.image_button_attach).performClick();
		// Position 1 of the attach dialog is the entry that starts the chooser asserted below.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The chooser is answered with RESULT_OK and the picked Uri as the returned data.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
	}

	@Test
	public void tweetPostsStatusAndCountsIt() {
		User alice = alice();
		main = launchMain(alice);
		int before = HootieApplication.getInstance().getAppUser().getInt("numberOfTweets");
		menu(R.id.menu_tweet);
		assertTrue(main.getMessageBox().isOpen());
		assertEquals(View.VISIBLE, view(R.id.relative_layout_message).getVisibility());
		assertEquals(View.GONE, view(R.id.edittext_message_to).getVisibility());
		type("Hello owls");
		// "Hello owls" is 10 characters, so 140 - 10 = 130 are left.
		assertEquals("130 characters left", text(R.id.text_view_message_characters_left));
		send();
		waitFor(() -> toasted(main.getString(R.string.BoomToasted)));
		// Two tweets: alice's "first" plus the new one; an inReplyToId of 0 shows it is not a
		// reply.
		assertEquals(2, twitter.tweets().size());
		Tweet t = twitter.tweets().get(1);
		assertEquals("Hello owls", t.text);
		assertEquals(alice, t.user);
		assertEquals(0, t.inReplyToId);
		assertEquals(before + 1, HootieApplication.getInstance().getAppUser().getInt("numberOfTweets"));
		// After success the box is closed and unlocked, ready for the next message.
		assertFalse(main.getMessageBox().isOpen());
		assertFalse(main.getMessageBox().isLocked());
		// the refreshed home timeline shows it on top
		menu(R.id.menu_refresh);
		ListView list = ((ListFragment) main.getMainFragment()).getListView();
		// Waits for the refreshed list to have more than one row with the new text in the first.
		waitFor(() -> list.getChildCount() > 1 && "Hello owls".equals(((TextView) list.getChildAt(0).findViewById(R.id.text_view_tweet)).getText().toString()));
	}

	@Test
	public void replyFromRowToolbarCarriesReplyId() {
		User alice = alice("bob", "carol");
		// bob's tweet mentions carol and alice, so the reply must address bob and carol but not
		// alice herself.
		Tweet bobs = twitter.tweet(twitter.user("bob"), "@carol @alice lunch?");
		main = launchMain(alice);
		tool(rows((ListFragment) main.getMainFragment(), 2), 0, R.id.button_toolbar_1);
		String prefilled = text(R.id.edittext_message);
		assertTrue(prefilled, prefilled.contains("@bob ") && prefilled.contains("@carol "));
		// "@bob " (5) plus "@carol " (7) makes exactly 12 characters, so nothing else, alice's own
		// mention included, is prefilled.
		assertEquals(12, prefilled.length());
		type(prefilled + "yes");
		send();
		waitFor(() -> twitter.tweets().size() == 3);
		// The sent tweet replies to bob's tweet by id.
		assertEquals(bobs.id, twitter.tweets().get(2).inReplyToId);
	}

	@Test
	public void replyFromDetailsActionBarCarriesReplyId() {
		User alice = alice("bob");
		// bob replies to alice's "first", so the top home row is his reply and the details view
		// shows two rows (the reply and the tweet it answers).
		Tweet reply = twitter.reply(twitter.user("bob"), "@alice agreed", twitter.tweets().get(0).id);
		main = launchMain(alice);
		// Toolbar button 5 on the top row opens that tweet's details as the action fragment.
		tool(rows((ListFragment) main.getMainFragment(), 2), 0, R.id.button_toolbar_5);
		rows((ListFragment) main.getActionFragment(), 2);
		menu(R.id.menu_reply);
		String prefilled = text(R.id.edittext_message);
		// The reply id must travel only in inReplyToId, never in the prefilled text.
		assertTrue(prefilled, prefilled.contains("@bob ") && !prefilled.contains("" + reply.id));
		send();
		waitFor(() -> twitter.tweets().size() == 3);
		assertEquals(reply.id, twitter.tweets().get(2).inReplyToId);
	}

	@Test
	public void photoFromGalleryPostsWithMedia() throws Exception {
		main = launchMain(alice());
		menu(R.id.menu_tweet);
		type("Look");
		choosePhoto();
		// "Look" is 4 characters and the photo takes 23 more: 140 - 4 - 23 = 113.
		assertEquals("113 characters left", text(R.id.text_view_message_characters_left));
		send();
		waitFor(() -> twitter.tweets().size() == 2);
		Tweet t = twitter.tweets().get(1);
		// The posted text begins with the typed text followed by a link starting "http"; the media
		// bytes decode to the 40-pixel-wide PNG.
		assertTrue(t.text, t.text.startsWith("Look http"));
		Bitmap sent = BitmapFactory.decodeByteArray(t.media, 0, t.media.length);
		assertEquals(40, sent.getWidth());
		waitFor(() -> toasted(main.getString(R.string.BoomToasted)));
	}

	@Test
	public void directMessageIsSentAndListed() {
		User alice = alice("bob", "carol");
		twitter.message(twitter.user("carol"), alice, "hi");
		main = launchMain(alice);
		// Position 3 of the navigation list opens the fragment tagged "messages", which holds
		// carol's message as its one row.
		ListView nav = (ListView) main.findViewById(R.id.frame_layout_sliding_menu).findViewById(android.R.id.list);
		nav.performItemClick(null, 3, 3);
		waitFor(() -> "messages".equals(main.getMainFragment().getTag()));
		ListFragment messages = (ListFragment) main.getMainFragment();
		rows(messages, 1);
		menu(R.id.menu_direct_message);
		// A direct message shows the recipient field and hides the attach button.
		assertEquals(View.VISIBLE, view(R.id.edittext_message_to).getVisibility());
		assertEquals(View.GONE, view(R.id.image_button_attach).getVisibility());
		((EditText) view(R.id.edittext_message_to)).setText("@bob");
		type("Psst");
		send();
		waitFor(() -> toasted(main.getString(R.string.BoomToasted)));
		// Index 1, because index 0 is carol's message to alice; afterwards the messages list grows
		// to 2 rows.
		assertEquals("bob", twitter.messages().get(1).recipient.screenName);
		assertEquals("Psst", twitter.messages().get(1).text);
		assertEquals(2, messages.getListAdapter().getCount());
	}

	@Test
	public void counterSwitchesWithPhotoAndRefusesOverLimit() throws Exception {
		main = launchMain(alice());
		menu(R.id.menu_tweet);
		assertEquals("140 characters left", text(R.id.text_view_message_characters_left));
		// A string of 120 'a's, made by replacing the NUL characters of a new char array: 140 -
		// 120 = 20 left.
		type(new String(new char[120]).replace('\0', 'a'));
		assertEquals("20 characters left", text(R.id.text_view_message_characters_left));
		choosePhoto();
		// The photo reserves 23 characters: 20 - 23 = -3, over the limit.
		assertEquals("-3 characters left", text(R.id.text_view_message_characters_left));
		send();
		// Sending over the limit is refused with a toast, and the box stays open.
		assertTrue(toasted(main.getString(R.string.message_character_count_error)));
		assertTrue(main.getMessageBox().isOpen());
		view(R.id.image_button_attach).performClick();
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// With a photo attached, the attach dialog has three entries; position 2 removes the
		// photo, and the count returns to 20.
		assertEquals(3, items.getCount());
		items.performItemClick(null, 2, 2);
		assertEquals("20 characters left", text(R.id.text_view_message_characters_left));
		menu(R.id.menu_cancel);
		assertFalse(main.getMessageBox().isOpen());
		// After cancelling and idling, the stub still holds only "first", so nothing was posted.
		idleFor(1000);
		assertEquals(1, twitter.tweets().size());
	}

	@Test
	public void boxIsLockedWhileSending() {
		main = launchMain(alice());
		menu(R.id.menu_tweet);
		type("one");
		send();
		assertTrue(main.getMessageBox().isLocked());
		// The menu is clicked without idling, while the first send is still in flight, so the box
		// is locked: message_chill is toasted and the box is not reopened.
		shadowOf(main).clickMenuItem(R.id.menu_tweet);
		assertTrue(toasted(main.getString(R.string.message_chill)));
		assertFalse(main.getMessageBox().isOpen());
		waitFor(() -> !main.getMessageBox().isLocked());
		menu(R.id.menu_tweet);
		assertTrue(main.getMessageBox().isOpen());
		// Once unlocked, the box reopens with an empty text field.
		assertEquals("", text(R.id.edittext_message));
	}

	@Test
	public void failedTweetReopensWithTextKept() {
		main = launchMain(alice());
		// Only the next statuses/update fails, with a 500.
		twitter.failNext("statuses/update", 500);
		menu(R.id.menu_tweet);
		type("Try again");
		send();
		waitFor(() -> toasted(main.getString(R.string.tweet_failed)));
		idleFor(1000);
		// After the failure the box is shown again with its text, and it is unlocked, so sending
		// again posts "Try again".
		assertEquals(View.VISIBLE, view(R.id.relative_layout_message).getVisibility());
		assertEquals("Try again", text(R.id.edittext_message));
		assertFalse(main.getMessageBox().isLocked());
		send();
		waitFor(() -> twitter.tweets().size() == 2);
		assertEquals("Try again", twitter.tweets().get(1).text);
	}

	@Test
	public void refusedDirectMessageToastsServerMessage() {
		main = launchMain(alice());
		menu(R.id.menu_direct_message);
		((EditText) view(R.id.edittext_message_to)).setText("@nobody");
		type("Hello?");
		send();
		// The stub knows no user "nobody"; the toast is hoot_request_fail_message followed by ": "
		// and the server's message.
		waitFor(() -> toasted(main.getString(R.string.hoot_request_fail_message) + ": Cannot find specified user."));
		idleFor(1000);
		// The box reopens with the recipient kept, and the stub stores no message.
		assertEquals(View.VISIBLE, view(R.id.relative_layout_message).getVisibility());
		assertEquals("@nobody", text(R.id.edittext_message_to));
		assertTrue(twitter.messages().isEmpty());
	}

	@Test
	public void unansweredDirectMessageToastsTheFailure() {
		main = launchMain(alice("bob"));
		menu(R.id.menu_direct_message);
		((EditText) view(R.id.edittext_message_to)).setText("@bob");
		type("Hello?");
		// Stopping the stub before sending leaves the request unanswered; the toast is the bare
		// failure message, with no server text, and the box is unlocked.
		twitter.stop();
		send();
		waitFor(() -> toasted(main.getString(R.string.hoot_request_fail_message)));
		assertFalse(main.getMessageBox().isLocked());
	}
}
