package com.CalviTia.buddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.view.View;

import com.CalviTia.Activities.FeedsNewActivity;
import com.CalviTia.Activities.SignIn;
import com.CalviTia.Activities.SpacesMainGridView;
import com.CalviTia.AppTest;
import com.CalviTia.Networking.status.NetworkStateMonitor;
import com.CalviTia.Services.BlockingQueueService;
import com.CalviTia.Services.UploadDownloadQueue;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceUuidFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

	/** The three services bound as the system binds them (created, not started). */
	@Before
	public void bound() {
		bindServices();
	}

	public static void bindServices() {
		bind(BlockingQueueService.class, Robolectric.buildService(BlockingQueueService.class).create().get().onBind(null));
		bind(UploadDownloadQueue.class, Robolectric.buildService(UploadDownloadQueue.class).create().get().onBind(null));
		bind(XMPPService.class, Robolectric.buildService(XMPPService.class).create().get().onBind(null));
	}

	private static void bind(Class<?> service, IBinder binder) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
				new ComponentName(app, service), binder);
	}

	/** The connectivity broadcast the system sends; the monitor's probe reaches the stub server. */
	public static void online() throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("online", () -> NetworkStateMonitor.mintConnected);
	}

	/** The device id this device signs in with, made as on a first start. */
	public static String deviceId() throws Exception {
		new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid();
		waitFor("device id", () -> !BuddyPreferences.getUuID().isEmpty());
		return BuddyPreferences.getUuID();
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
		deviceId();
		signedIn(2);
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent grid = started(SpacesMainGridView.class);
		assertEquals(2, grid.getStringArrayListExtra("parents_list").size());
		assertFalse(BuddyPreferences.isLicenseValid());
		SpacesMainGridView g = Robolectric.buildActivity(SpacesMainGridView.class, grid).setup().get();
		assertEquals(View.VISIBLE, g.findViewById(R.id.layout_expired_main).getVisibility());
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
}
