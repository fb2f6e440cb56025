package com.CalviTia;

import static org.junit.Assert.fail;

import android.app.Application;

import com.CalviTia.Utils.BuddyPreferences;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Store;
import stubserver.StubServer;

/**
 * Base of the job tests: the app (AppAktvtyStatus) under Robolectric, its settings pointed at the
 * stub server of stubs/server, which runs once per test JVM on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static StubServer server;
	private static int users;

	protected Application app;

	protected static synchronized StubServer server() {
		if (server == null) {
			server = StubServer.start(0);
		}
		return server;
	}

	@Before
	public void pointAppAtStubServer() {
		app = RuntimeEnvironment.getApplication();
		BuddyPreferences.setBaseURL(server().baseUrl());
	}

	/** A user of the seeded school's group, new on the server and signed in on this device. */
	protected Store.User signedIn(int groupId) {
		String name = "user" + (++users) + "x" + System.nanoTime() % 100000;
		if (BuddyPreferences.getUuID().isEmpty()) {
			BuddyPreferences.setUuID("device-" + name);
		}
		Store.User u = server().store().addUser(name, "secret", name + "@school.example", "First", "Last", groupId,
				BuddyPreferences.getUuID());
		BuddyPreferences.setUserName(u.userName);
		BuddyPreferences.setPassword(u.password);
		BuddyPreferences.setUserID(String.valueOf(u.id));
		BuddyPreferences.setUserEmail(u.email);
		BuddyPreferences.setFirstName(u.firstName);
		BuddyPreferences.setLastName(u.lastName);
		BuddyPreferences.setGroupId(groupId);
		return u;
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}
}
