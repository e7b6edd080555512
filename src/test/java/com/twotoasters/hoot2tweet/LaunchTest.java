package com.twotoasters.hoot2tweet;

import static org.junit.Assert.assertEquals;

import com.twotoasters.hoot2tweet.activities.MainActivity;

import org.junit.Test;

import twitterstub.TwitterStubServer;

public class LaunchTest extends AppTestBase {

	@Test
	public void storedTokenIsVerifiedAndOpensMain() {
		TwitterStubServer.User alice = twitter.addUser("alice", "Alice Archer");
		twitter.tweet(alice, "hello");
		MainActivity main = launchMain(alice);
		assertEquals("alice", HootieApplication.getInstance().getAppUserScreenName());
		assertEquals(alice.id, HootieApplication.getInstance().getAppUserId());
	}
}
