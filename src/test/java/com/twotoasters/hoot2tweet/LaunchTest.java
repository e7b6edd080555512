/*
 * Checks the app's start-up paths against a TwitterStubServer: a stored token is verified, sign-in
 * runs through the OAuth authorize page, a refused sign-in is reloaded, offline and rate-limited
 * checks are handled, and sign-out is confirmed. Each test seeds users and tweets on the stub,
 * builds a LaunchActivity or calls launchMain, then reads the outcome from the application's
 * preferences, HootieApplication's user fields, Robolectric shadows and toasts. The private
 * helpers chain together: signIn calls authorizePage to wait for the LoginFragment's WebView to
 * load the authorize URL, then authorize to post that page's form over HTTP and read the 302
 * Location. It hands that Location to the WebView client as a navigation and finishes with
 * followToMain.
 */
package com.twotoasters.hoot2tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.twotoasters.hoot2tweet.activities.LaunchActivity;
import com.twotoasters.hoot2tweet.activities.MainActivity;
import com.twotoasters.hoot2tweet.database.MessageDbHelper;
import com.twotoasters.hoot2tweet.fragments.LoginFragment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import twitterstub.TwitterStubServer;

public class LaunchTest extends AppTestBase {

	/**
	 * Once MainActivity is up, the application must hold alice's screen name and the id the stub
	 * gave her, which only a successful check against the stub can supply.
	 */
	@Test
	public void storedTokenIsVerifiedAndOpensMain() {
		TwitterStubServer.User alice = twitter.addUser("alice", "Alice Archer");
		twitter.tweet(alice, "hello");
		MainActivity main = launchMain(alice);
		assertEquals("alice", HootieApplication.getInstance().getAppUserScreenName());
		assertEquals(alice.id, HootieApplication.getInstance().getAppUserId());
	}

	@Test
	public void signInThroughTwitterOpensMain() throws Exception {
		TwitterStubServer.User alice = twitter.addUser("alice", "Alice Archer");
		twitter.tweet(alice, "hello");
		// The LaunchActivity starts with no stored token, so it must fall through to the login
		// page before signIn can post the form.
		MainActivity main = signIn(Robolectric.buildActivity(LaunchActivity.class).setup().get(), "alice");
		assertEquals(alice.screenName, HootieApplication.getInstance().getAppUserScreenName());
		// The stub's access tokens begin with the user id and a dash, so this prefix ties the
		// saved token to alice without knowing the rest of it.
		assertTrue(prefs().getString("accessToken", "").startsWith(alice.id + "-"));
		// The navigation header's name comes from the stub's display name, not the screen name.
		assertEquals("Alice Archer", ((TextView) main.findViewById(R.id.text_view_nav_name)).getText().toString());
	}

	@Test
	public void refusedSignInReloadsAuthorizePage() throws Exception {
		twitter.addUser("alice", "Alice Archer");
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		WebView webView = authorizePage(launch);
		String page = shadowOf(webView).getLastLoadedUrl();
		// Posting with deny=Cancel makes the stub redirect without an oauth_verifier, which the
		// next assertion confirms.
		String location = authorize(page, "screen_name=alice&deny=Cancel");
		assertFalse(location.contains("oauth_verifier"));
		// The browser has left the sign-in page for the form's answer.
		webView.loadUrl("about:blank");
		// Loading about:blank first means the equality check below can only pass if the app itself
		// loads the authorize page again; otherwise the last loaded URL would still be that page
		// and the test would pass with no reload.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);
		idleFor(100);
		assertEquals(page, shadowOf(webView).getLastLoadedUrl());
		// A refusal must save no token and start no activity.
		assertNull(prefs().getString("accessToken", null));
		assertNull(shadowOf(launch).getNextStartedActivity());
	}

	@Test
	public void offlineShowsNoConnectionAndTapRetries() {
		TwitterStubServer.User alice = twitter.addUser("alice", "Alice Archer");
		twitter.tweet(alice, "hello");
		storeToken(alice);
		// The mobile NetworkInfo is kept before both networks are nulled, so it can be restored
		// later to let the retry succeed.
		ConnectivityManager cm = (ConnectivityManager) HootieApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		TextView loading = (TextView) launch.findViewById(R.id.text_view_loading);
		assertEquals(launch.getString(R.string.loading_no_connection), loading.getText().toString());
		assertEquals(View.VISIBLE, launch.findViewById(R.id.text_view_loading_tap).getVisibility());

		// A tap while still offline must leave the no-connection text in place.
		launch.findViewById(R.id.hootie).performClick();
		assertEquals(launch.getString(R.string.loading_no_connection), loading.getText().toString());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// Once mobile is back, the tap starts a new check and hides the tap hint; the check then
		// goes through to MainActivity.
		launch.findViewById(R.id.hootie).performClick();
		assertEquals(View.GONE, launch.findViewById(R.id.text_view_loading_tap).getVisibility());
		followToMain(launch);
		assertEquals("alice", HootieApplication.getInstance().getAppUserScreenName());
	}

	@Test
	public void leavingDuringTheCheckShowsNoOfflineStateAndReturningChecksAgain() {
		TwitterStubServer.User alice = twitter.addUser("alice", "Alice Archer");
		twitter.tweet(alice, "hello");
		storeToken(alice);
		ActivityController<LaunchActivity> launch;
		// The replacement answers nothing while its lock is held, so the check is still pending.
		synchronized (twitter) {
			launch = Robolectric.buildActivity(LaunchActivity.class).setup().pause();
		}
		// Even after 31000 ms of idle time, the paused screen must not switch to the no-connection
		// text; resuming it must check again and reach MainActivity.
		idleFor(31000);
		TextView loading = (TextView) launch.get().findViewById(R.id.text_view_loading);
		assertFalse(loading.getText().toString().equals(launch.get().getString(R.string.loading_no_connection)));
		followToMain(launch.resume().get());
	}

	@Test
	public void rateLimitedCheckStillOpensMain() {
		TwitterStubServer.User alice = twitter.addUser("alice", "Alice Archer");
		twitter.tweet(alice, "hello");
		// Only the next verify_credentials call fails with 429; the app still opens MainActivity
		// and toasts that the user was not updated.
		twitter.failNext("verify_credentials", 429);
		launchMain(alice);
		assertEquals(HootieApplication.getInstance().getString(R.string.loading_user_not_updated), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedTokenShowsLogin() {
		// The stub never issued the token "unknown", so the check is refused: the login page is
		// shown, login_failed is toasted and no activity starts.
		prefs().edit().putString("accessToken", "unknown").putString("accessSecret", "secret").commit();
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		authorizePage(launch);
		assertEquals(launch.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(launch).getNextStartedActivity());
	}

	@Test
	public void signOutAsksThenClearsSession() {
		TwitterStubServer.User alice = twitter.addUser("alice", "Alice Archer");
		twitter.tweet(alice, "hello");
		MainActivity main = launchMain(alice);
		// Drains any intent already recorded, so the null check after the negative button reflects
		// only the dialog.
		shadowOf(main).getNextStartedActivity();
		MessageDbHelper db = new MessageDbHelper(main);
		db.open();
		// A stored message id of 7 marks the per-user data that the positive answer must clear;
		// after clearing, getLatestMessageId reports -1.
		db.insertMessageId(alice.id, 7);

		shadowOf(main).clickMenuItem(R.id.menu_signout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleFor(100);
		assertTrue(prefs().contains("accessToken"));
		assertEquals(7, db.getLatestMessageId(alice.id));
		assertNull(shadowOf(main).getNextStartedActivity());

		shadowOf(main).clickMenuItem(R.id.menu_signout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(100);
		assertFalse(prefs().contains("accessToken"));
		assertEquals(-1, db.getLatestMessageId(alice.id));
		db.close();
		assertTrue(main.isFinishing());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
		// The LaunchActivity built from the sign-out intent must show the login page, since the
		// token is gone.
		authorizePage(Robolectric.buildActivity(LaunchActivity.class, next).setup().get());
	}

	@Test
	public void signInAsAnotherUserAfterSignOutMarksOnlyTheirTweetsAsOwn() throws Exception {
		TwitterStubServer.User dora = twitter.addUser("dora", "Dora Dale"), eli = twitter.addUser("eli", "Eli Eaton");
		// eli follows dora, so eli's timeline holds both tweets (2 rows) while dora's holds only
		// her own (1 row); each time, only the signed-in user's tweet must be drawn as own.
		twitter.follow(eli, dora);
		twitter.tweet(dora, "dora's tweet");
		twitter.tweet(eli, "eli's tweet");
		MainActivity main = signIn(Robolectric.buildActivity(LaunchActivity.class).setup().get(), "dora");
		assertEquals(Arrays.asList("dora's tweet"), ownTweets(main, 1));
		shadowOf(main).getNextStartedActivity();
		shadowOf(main).clickMenuItem(R.id.menu_signout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(100);
		// The next LaunchActivity is built from the intent that sign-out started, as the app would
		// do.
		main = signIn(Robolectric.buildActivity(LaunchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get(), "eli");
		assertEquals(Arrays.asList("eli's tweet"), ownTweets(main, 2));
	}

	/** The texts of the home timeline's rows drawn as own (grey card), once it shows this many. */
	private List<String> ownTweets(MainActivity main, int rows) {
		ListFragment feed = (ListFragment) main.getMainFragment();
		// The assertion waits for exactly this row count, so a timeline that is still loading
		// cannot yield a short list.
		waitFor(() -> feed.getListAdapter() != null && feed.getListAdapter().getCount() == rows);
		List<String> own = new ArrayList<String>();
		for (int i = 0; i < rows; i++) {
			// Each row is built afresh through getView with no view to reuse, so all rows are read
			// even if the list has not laid them out.
			View row = feed.getListAdapter().getView(i, null, feed.getListView());
			// Own rows are matched by comparing the card's ColorDrawable colour with
			// R.color.black_me; the cast assumes the card's background is a plain colour.
			if (((ColorDrawable) row.findViewById(R.id.relative_layout_card).getBackground()).getColor() == main.getResources().getColor(R.color.black_me))
				own.add(((TextView) row.findViewById(R.id.text_view_tweet)).getText().toString());
		}
		return own;
	}

	/** Signs in on Twitter's sign-in page in the launch screen and follows into MainActivity. */
	private MainActivity signIn(LaunchActivity launch, String screenName) throws Exception {
		WebView webView = authorizePage(launch);
		String page = shadowOf(webView).getLastLoadedUrl();
		// The page must point at the stub's authorize endpoint under the twitter.base.url system
		// property; the URL is given as the failure message.
		assertTrue(page, page.startsWith(System.getProperty("twitter.base.url") + "oauth/authorize?oauth_token="));
		// The form's redirect is delivered as if the WebView were navigating to it, which is how
		// the LoginFragment picks up the verifier.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, authorize(page, "screen_name=" + screenName));
		return followToMain(launch);
	}

	/** Waits for the LoginFragment in the launch screen to load Twitter's sign-in page. */
	private WebView authorizePage(LaunchActivity launch) {
		// The idle period lets the launch screen's own start-up work run before the fragment is
		// checked.
		idleFor(100);
		assertTrue(launch.getSupportFragmentManager().findFragmentById(R.id.frame_layout_launch) instanceof LoginFragment);
		WebView webView = (WebView) launch.findViewById(R.id.webview_twitter_login);
		// Waits until the WebView has loaded any URL at all; callers read that URL as the
		// authorize page.
		waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
		return webView;
	}

	/** Posts the sign-in page's form as the browser would and returns where Twitter sends it. */
	private String authorize(String page, String fields) throws Exception {
		// The query is stripped to get the form's endpoint, and the oauth_token from the page's
		// query is posted back with the given fields.
		HttpURLConnection post = (HttpURLConnection) new URL(page.substring(0, page.indexOf('?'))).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read instead of
		// the page they point to.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		post.getOutputStream().write(("oauth_token=" + Uri.parse(page).getQueryParameter("oauth_token") + "&" + fields).getBytes("UTF-8"));
		// Any status other than 302 means the stub did not accept the form, and the test fails
		// here.
		assertEquals(302, post.getResponseCode());
		return post.getHeaderField("Location");
	}

	/**
	 * These are the application's own preferences, so keys such as accessToken written or read
	 * here are the ones the app uses.
	 */
	private SharedPreferences prefs() {
		return HootieApplication.getInstance().getApplicationPreferences();
	}
}
