/*
 * Base for the app tests. Before each test it starts a TwitterStubServer, points the app at it and
 * clears the app's static state by reflection; after each test it stops the server. Subclasses
 * drive the main looper with waitFor and idleFor. They reach MainActivity through launchMain,
 * which stores a token and follows the next activity that LaunchActivity starts.
 */
package com.twotoasters.hoot2tweet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.twotoasters.hoot2tweet.activities.LaunchActivity;
import com.twotoasters.hoot2tweet.activities.MainActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import twitterstub.TwitterStubServer;

/**
 * Runs each test against a fresh local Twitter replacement. The app reads twitter.base.url once,
 * so every test's server takes the same port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Zero until the first server starts, then the port parsed from its base url, which every
	 * later test reuses.
	 */
	private static int port;
	protected TwitterStubServer twitter;

	static {
		// A kept-alive connection to the last test's server must not carry this test's requests.
		System.setProperty("http.keepAlive", "false");
	}

	@Before
	public void startTwitter() throws Exception {
		twitter = new TwitterStubServer();
		String base = twitter.start(port);
		port = Integer.parseInt(base.replaceAll(".*:(\\d+)/$", "$1"));
		System.setProperty("twitter.base.url", base);
		// The app keeps these in statics; each test gets a new application.
		for (String[] f : new String[][] { { "HootieApplication", "prefs" }, { "HootieApplication", "twitterHelper" },
				{ "activities.MainActivity", "messageBox" }, { "utils.ToastHelper", "context" },
				{ "utils.model.images.ImageCacheManager", "mInstance" } }) {
			// The named fields are static, hence the null target; renaming one in the app makes
			// forName or getDeclaredField throw and fails every test. Only ToastHelper.context
			// gets the new application instead of null.
			Field field = Class.forName("com.twotoasters.hoot2tweet." + f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, f[1].equals("context") ? HootieApplication.getInstance() : null);
		}
	}

	@After
	public void stopTwitter() {
		twitter.stop();
	}

	/**
	 * Runs the main looper, 50 ms of its clock a round, until the condition holds: the app's
	 * requests come back and its delayed list swaps run.
	 */
	protected void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// The condition is read first, so one that already holds returns without moving the clock;
		// after 10 s of real time the failed assertTrue fails the test.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idleFor(50);
		}
	}

	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Stores the user's token as a finished sign-in leaves it. */
	protected void storeToken(TwitterStubServer.User user) {
		// commit writes synchronously, so the LaunchActivity built next already sees the token;
		// the secret is a fixed value.
		HootieApplication.getInstance().getApplicationPreferences().edit()
				.putString("accessToken", twitter.signIn(user)).putString("accessSecret", "secret").commit();
	}

	/** Launches the app with the user's stored token and follows it into MainActivity. */
	protected MainActivity launchMain(TwitterStubServer.User user) {
		storeToken(user);
		ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
		return followToMain(launch.get());
	}

	protected MainActivity followToMain(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		// peek leaves the intent in place, and only an intent for MainActivity passes the
		// assertion.
		Intent next = shadowOf(from).peekNextStartedActivity();
		assertTrue(next != null && next.getComponent().getClassName().equals(MainActivity.class.getName()));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Gives work the new activity posted during setup 100 ms of looper time to run.
		idleFor(100);
		return main;
	}
}
