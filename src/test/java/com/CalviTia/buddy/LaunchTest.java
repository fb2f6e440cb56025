package com.CalviTia.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.CalviTia.Activities.DummyActivity;
import com.CalviTia.Activities.DummyTransparentActivity;
import com.CalviTia.Activities.FeedsNewActivity;
import com.CalviTia.Activities.MessagingActivity;
import com.CalviTia.Activities.SchoolAnnouncementsPopup;
import com.CalviTia.Activities.SignIn;
import com.CalviTia.Activities.SpacesMainGridView;
import com.CalviTia.AppTest;
import com.CalviTia.Entities.Space;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.BuddyPreferences;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMConstants;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;

public class LaunchTest extends AppTest {

	/** Waits for the next started activity of the class (others started before it are skipped). */
	public static Intent started(Class<?> screen) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(screen.getSimpleName(), () -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	@Before
	public void bound() {
		bindable();
	}

	@Test
	public void a1_signedOutLaunchShowsSignIn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SignIn.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void a1_signedInLaunchReadsLicenceAndShowsExpiredGrid() throws Exception {
		online();
		signedIn(2);
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent grid = started(SpacesMainGridView.class);
		assertEquals(2, grid.getStringArrayListExtra("parents_list").size());
		assertFalse(BuddyPreferences.isLicenseValid());
		SpacesMainGridView g = Robolectric.buildActivity(SpacesMainGridView.class, grid).setup().get();
		assertEquals(View.VISIBLE, g.findViewById(R.id.layout_expired_main).getVisibility());
	}

	@Test
	public void a1_tapOnTheRunningNotificationBringsTheAppBackOnce() throws Exception {
		signedIn(2);
		startQueues(); // each service the app starts shows the running notification
		app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN); // the user leaves the app
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(nm).getNotification(1337).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void a1_signOutFlagAndPushExtrasRoute() throws Exception {
		signedIn(2);
		MainActivity.signOut = true;
		Robolectric.buildActivity(MainActivity.class).setup();
		started(SignIn.class);
		assertEquals("", BuddyPreferences.getPassword());

		signedIn(2);
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fromPushNotification", true)
				.putExtra("notificationType", 2).putExtra("spaceID", "7").putExtra("feedType", 2)).setup();
		Intent feeds = started(FeedsNewActivity.class);
		assertEquals("7", feeds.getStringExtra("spaceID"));
		assertTrue(feeds.getIntExtra("feedType", 0) == 2);
	}

	/** The next started service of the class. */
	static Intent service(Class<?> cls) {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (cls.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		throw new AssertionError("no start of " + cls.getSimpleName());
	}

	/** A push as GCM delivers it: the receiver hands it to GCMIntentService, which handles it. */
	private void push(String... extras) {
		Intent push = new Intent(GCMConstants.INTENT_FROM_GCM_MESSAGE);
		for (int i = 0; i < extras.length; i += 2) {
			push.putExtra(extras[i], extras[i + 1]);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		new GCMBroadcastReceiver().onReceive(app, push);
		Robolectric.buildIntentService(GCMIntentService.class, service(GCMIntentService.class)).create()
				.handleIntent();
	}

	/** Taps the notification: the screen DummyTransparentActivity opens. */
	private Intent tap(int id) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(id);
		nm.cancelAll();
		Intent dummy = shadowOf(n.contentIntent).getSavedIntent();
		return shadowOf(Robolectric.buildActivity(DummyTransparentActivity.class, dummy).setup().get())
				.getNextStartedActivity();
	}

	/** Launched, and the push registration it starts run as the system runs it. */
	private static void launch() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildIntentService(GCMIntentService.class, service(GCMIntentService.class)).create()
				.handleIntent();
	}

	/** Signed in and launched: registered for pushes, the grid's spaces (My Spaces, Shared with me) stored. */
	private Store.User launched() throws Exception {
		online();
		Store.User u = signedIn(3);
		launch();
		started(SpacesMainGridView.class);
		return u;
	}

	/** A new device (signed out, no cloud id) launched, then the user signs in through SignIn. */
	public static void signInOnNewDevice(Store.User u) throws Exception {
		launch();
		SignIn s = Robolectric.buildActivity(SignIn.class, started(SignIn.class)).setup().get();
		((EditText) s.findViewById(R.id.etSignInEmail)).setText(u.userName);
		((EditText) s.findViewById(R.id.etSignInPassword)).setText(u.password);
		s.findViewById(R.id.btnSignIn).performClick();
		Robolectric.buildActivity(DummyActivity.class, started(DummyActivity.class)).setup();
		started(SpacesMainGridView.class);
	}

	@Test
	public void p1_cloudIdRegisteredStoredAndSentAtSignIn() throws Exception {
		online();
		Store.User u = server().store().addUser("new" + System.nanoTime() % 100000, "secret", "n@x.example", "N",
				"New", 3, deviceId());
		signInOnNewDevice(u);
		assertFalse(BuddyPreferences.getCloudId().isEmpty());
		assertEquals(BuddyPreferences.getCloudId(), u.cloudId);
	}

	@Test
	public void p2_spacePushesOpenTheSpaceFeeds() throws Exception {
		launched();
		Store.User teacher = server().store().addUser("teach" + System.nanoTime() % 100000, "secret", "t@x.example",
				"Tom", "Hill", 2, "");
		Store.Space s = new Store.Space();
		s.id = 800000 + (int) (System.nanoTime() % 100000);
		s.ownerId = teacher.id;
		s.parentId = teacher.mySpaces;
		s.name = "Science";
		s.timestamp = System.currentTimeMillis();
		s.groupShares.put(3, 6204L);
		server().store().spaces.put(s.id, s);
		String sid = String.valueOf(s.id);
		push("type", "1", "alert", "new space", "username", teacher.userName, "userId", "" + teacher.id, "spaceid", sid);
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().isEmpty()); // the licence stand-in refused: pushes are dropped

		BuddyPreferences.setLicenseValid(true);
		push("type", "1", "alert", "new space", "username", teacher.userName, "userId", "" + teacher.id, "spaceid", sid);
		Space local = Navigator.getInstance(app).getSpaceByServerID(sid);
		assertEquals(BuddyPreferences.getSharedWithMeId(), local.getLocalParentSpaceId());
		Intent feeds = tap(s.id);
		assertEquals(FeedsNewActivity.class.getName(), feeds.getComponent().getClassName());
		assertEquals(String.valueOf(local.getLocalSpaceId()), feeds.getStringExtra("spaceID"));
		assertEquals(1, feeds.getIntExtra("feedType", 0));

		for (String type : new String[] { "2", "3", "4", "5", "6" }) {
			push("type", type, "alert", "news", "username", teacher.userName, "userId", "" + teacher.id, "spaceid", sid);
			assertEquals(Integer.parseInt(type), tap(s.id).getIntExtra("feedType", 0));
		}
		push("type", "100", "title", "Test", "body", "on Monday", "senderId", "" + teacher.id, "sender", "Tom",
				"spaceId", sid);
		feeds = tap(s.id);
		assertEquals(FeedsNewActivity.class.getName(), feeds.getComponent().getClassName());
		assertEquals(String.valueOf(local.getLocalSpaceId()), feeds.getStringExtra("spaceID"));
	}

	@Test
	public void p2_schoolAnnouncementMessageAndParentLockPushes() throws Exception {
		launched();
		BuddyPreferences.setLicenseValid(true);
		push("type", "101", "title", "Trip", "body", "Friday", "organizationId", "1", "organization", "Demo School");
		assertEquals(SchoolAnnouncementsPopup.class.getName(), tap(1).getComponent().getClassName());
		push("type", "102", "body", "hello", "senderId", "4242", "sender", "Tom", "sessionId", "s1");
		assertEquals(MessagingActivity.class.getName(), tap(4242).getComponent().getClassName());
		push("type", "103", "parentId", "77", "name", "Mum", "locked", "true");
		assertEquals("77", BuddyPreferences.getParentId());
		assertTrue(BuddyPreferences.isTime_lock_FromParent());
	}

	@Test
	public void p2_messagePushFetchesTheSendersPicture() throws Exception {
		launched();
		BuddyPreferences.setLicenseValid(true);
		Store.User tom = server().store().addUser("tom" + System.nanoTime() % 100000, "secret", "t@x.example", "Tom",
				"Hill", 2, "");
		tom.avatar = new byte[] { (byte) 0x89, 'P', 'N', 'G' };
		push("type", "102", "body", "hello", "senderId", "" + tom.id, "sender", "Tom", "sessionId", "s1");
		String name = app.getString(R.string.app_name);
		assertTrue(new File(Environment.getExternalStorageDirectory(), name + "/" + BuddyPreferences.getUserName()
				+ "/UserImages/img" + tom.id + ".png" + name).exists());
	}
}
