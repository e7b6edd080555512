/*
 * Runs the whole app once under Robolectric against a TwitterStubServer. It signs the user in by
 * posting the sign-in form itself, follows the app into MainActivity and lets the home timeline
 * load. It then draws the window into a PNG and prints what the screen shows. The stub's base url
 * must be set as a system property before any activity is built, and waitFor drives the main
 * looper between steps.
 */
package com.twotoasters.hoot2tweet;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.twotoasters.hoot2tweet.activities.LaunchActivity;
import com.twotoasters.hoot2tweet.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import twitterstub.TwitterStubServer;

/**
 * The start command: the app against the local Twitter replacement, signed in as -Dstart.user
 * through the sign-in page, then a PNG of the home timeline.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	static final String TAG = "StartApp";

	@Test
	public void start() throws Exception {
		TwitterStubServer twitter = new TwitterStubServer();
		System.setProperty("twitter.base.url", twitter.start(0));
		twitter.seed();
		// Any name the seeded stub refuses ends the run at the check on the Location header.
		String user = System.getProperty("start.user", "hootie");

		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		WebView webView = (WebView) launch.findViewById(R.id.webview_twitter_login);
		waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
		// The user types the screen name into the sign-in page and presses "Authorize app".
		String page = shadowOf(webView).getLastLoadedUrl();
		HttpURLConnection post = (HttpURLConnection) new URL(page.substring(0, page.indexOf('?'))).openConnection();
		// Redirects stay off so the stub's Location header, which carries oauth_verifier on
		// success, can be read here rather than followed.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		post.getOutputStream().write(("oauth_token=" + Uri.parse(page).getQueryParameter("oauth_token") + "&screen_name=" + user).getBytes("UTF-8"));
		String location = post.getHeaderField("Location");
		if (location == null || !location.contains("oauth_verifier"))
			throw new IllegalStateException("Sign-in refused for " + user + ": " + post.getResponseCode() + " " + location);
		// Handing the redirect url to the WebView's client is how the app receives the verifier,
		// as if the page had navigated there.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location);

		waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
		Intent next = shadowOf(launch).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ListView list = (ListView) main.findViewById(R.id.above_view).findViewById(android.R.id.list);
		// A non-empty adapter means the home timeline request has come back.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// The first launch opens the navigation menu; the home button closes it.
		shadowOf(main).clickMenuItem(android.R.id.home);
		// Lets the avatars arrive and the rows settle.
		for (int i = 0; i < 50; i++)
			waitFor(() -> true);

		// The fifty rounds above each sleep 10 ms and advance the looper 50 ms, about 2.5 s of
		// looper time before the window is drawn.
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The PNG goes two directories above the folder robolectric.properties was loaded from;
		// toURI turns escaped characters in that location back into a file path.
		File buildDir = new File(ClassLoader.getSystemResource("robolectric.properties").toURI()).getParentFile().getParentFile();
		File png = new File(buildDir, "hoot2tweet-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder shows = new StringBuilder(main.getClass().getSimpleName() + ", signed in as @" + user
				+ (main.getSlidingMenu().isMenuShowing() ? ", navigation menu open" : "") + "\nAction bar:");
		describeActionBar(screen, shows);
		shows.append("\nHome timeline:");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.text_view_tweet_user);
			// Rows without a tweet_user view are skipped, so only tweet cards are listed.
			if (name != null)
				shows.append("\n  ").append(name.getText()).append(" ").append(((TextView) row.findViewById(R.id.text_view_tweet_at_user)).getText())
						.append(": ").append(((TextView) row.findViewById(R.id.text_view_tweet)).getText());
		}
		System.out.println("Screen written to " + png.getAbsolutePath() + "\n" + shows);
		twitter.stop();
	}

	/** The visible action bar items by their titles, and the overflow button. */
	static void describeActionBar(View view, StringBuilder shows) {
		// Walks the whole view tree, skipping any view that isn't visible along with its children;
		// action items and the overflow button are recognised by simple class name, and a matched
		// view's children are not visited.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view.getClass().getSimpleName().equals("ActionMenuItemView"))
			shows.append(" [").append(((TextView) view).getText()).append("]");
		else if (view.getClass().getSimpleName().equals("OverflowMenuButton"))
			shows.append(" [overflow]");
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describeActionBar(((ViewGroup) view).getChildAt(i), shows);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Unlike AppTestBase.waitFor, at least one round always runs before the condition is read,
		// so waitFor(() -> true) advances the looper once; past 20 s of real time it throws.
		long end = System.currentTimeMillis() + 20000;
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("timed out");
		} while (!condition.getAsBoolean());
	}
}
