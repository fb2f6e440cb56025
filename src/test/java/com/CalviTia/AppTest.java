package com.CalviTia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.CalviTia.Activities.SpaceBrowseExpandableActivity;
import com.CalviTia.AsyncTasks.GetAllSpacesTask;
import com.CalviTia.DAL.AnnotationsRepository;
import com.CalviTia.DAL.ContentRepository;
import com.CalviTia.DAL.FavoritesRepository;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Managers.SessionManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.DigestHttpCon;
import com.CalviTia.Networking.status.NetworkStateMonitor;
import com.CalviTia.Services.BlockingQueueService;
import com.CalviTia.Services.UploadDownloadQueue;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceUuidFactory;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.NewUploadUtils;
import com.CalviTia.Utils.SerializeDeSerialize;
import com.CalviTia.Utils.SpaceViewHelper;
import com.CalviTia.buddy.R;
import com.fenranix.annotation.AnnotationManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.slf4j.LoggerFactory;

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
	private final List<ServiceController<?>> services = new ArrayList<>();

	protected static synchronized StubServer server() {
		if (server == null) {
			server = StubServer.start(0);
		}
		return server;
	}

	/**
	 * Each test is a new process on a new device (its own Android ID): the app's singletons and
	 * statics would keep the context, database and preferences of the test before.
	 */
	@Before
	public void pointAppAtStubServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		for (Class<?> c : new Class<?>[] { Navigator.class, AnnotationManager.class, ContentRepository.class,
				AnnotationsRepository.class, FavoritesRepository.class, FileManager.class, DigestHttpCon.class,
				SpaceViewHelper.class, SerializeDeSerialize.class, NewUploadUtils.class, SessionManager.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		Field uuid = DeviceUuidFactory.class.getDeclaredField("uuid");
		uuid.setAccessible(true);
		uuid.set(null, null);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "id" + System.nanoTime());
		LoggerContext logs = (LoggerContext) LoggerFactory.getILoggerFactory();
		logs.reset(); // logging as at start, not as a Settings screen of the test before set it (to a file, at TRACE)
		new ContextInitializer(logs).autoConfig();
		new BuddyPreferences(app);
		BuddyPreferences.setBaseURL(server().baseUrl());
	}

	/**
	 * Lets the test's background tasks end, then leaves no service, started flag or network state to
	 * the tests that follow.
	 */
	@After
	public void forgetServices() throws Exception {
		CountDownLatch serialTasksDone = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(serialTasksDone::countDown);
		serialTasksDone.await(30, TimeUnit.SECONDS);
		long end = System.currentTimeMillis() + 10000;
		while (!tasksDone() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper(); // what the last task posted back, such as the probe's result
		stopQueues();
		NetworkStateMonitor.mintConnected = false;
	}

	/** No background task (AsyncTask) of the app runs or waits to run. */
	protected static boolean tasksDone() {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
	}

	/** The connectivity broadcast the system sends; the monitor's probe reaches the stub server. */
	public static void online() throws Exception {
		online(true);
	}

	private static void online(boolean reached) throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(reached ? "online" : "offline",
				() -> NetworkStateMonitor.mintConnected == reached && !NetworkStateMonitor.pinging);
	}

	/** The server goes out of reach: the connectivity probe fails. */
	public static void offline() throws Exception {
		BuddyPreferences.setBaseURL("http://127.0.0.1:1/");
		online(false);
		BuddyPreferences.setBaseURL(server().baseUrl());
	}

	/**
	 * The queue, download and XMPP services, started and bound as the app asks for them at sign-in
	 * (ExecuteBind): each service the app starts runs its start command, so its consumer runs.
	 */
	protected void startQueues() throws Exception {
		bindable();
		new ExecuteBind(app).execute(true, true, true);
		Set<String> started = new HashSet<>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			started.add(i.getComponent().getClassName());
		}
		for (ServiceController<?> s : services) {
			if (started.contains(s.get().getClass().getName())) {
				s.startCommand(0, 1);
			}
		}
		waitFor("bound", () -> ExecuteBind.mBoundService != null && ExecuteBind.mBoundDownloadService != null
				&& ExecuteBind.mBoundXMPPService != null);
	}

	/** The queue, download and XMPP services, created, for the system to bind when the app asks. */
	protected void bindable() {
		for (Class<? extends Service> c : Arrays.asList(BlockingQueueService.class, UploadDownloadQueue.class,
				XMPPService.class)) {
			ServiceController<?> s = Robolectric.buildService(c).create();
			services.add(s);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, c),
					new ComponentName(app, c), s.get().onBind(null));
		}
	}

	/** The services stop (their queues are saved) and the app forgets them, as in a new process. */
	protected void stopQueues() {
		for (ServiceController<?> s : services) {
			s.destroy();
		}
		services.clear();
		ExecuteBind.mBoundService = null;
		ExecuteBind.mBoundDownloadService = null;
		ExecuteBind.mBoundXMPPService = null;
		BlockingQueueService.serviceStarted = false;
		UploadDownloadQueue.serviceStarted = false;
		XMPPService.serviceStarted = false;
	}

	/** The device id the app makes on first use (DeviceUuidFactory); the server binds the account to it. */
	public static String deviceId() throws Exception {
		new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid();
		waitFor("device id", () -> !BuddyPreferences.getUuID().isEmpty());
		return BuddyPreferences.getUuID();
	}

	/** A user of the seeded school's group, new on the server and signed in on this device. */
	protected Store.User signedIn(int groupId) throws Exception {
		String name = "user" + (++users) + "x" + System.nanoTime() % 100000;
		return signInAs(server().store().addUser(name, "secret", name + "@school.example", "First", "Last", groupId,
				deviceId()));
	}

	/** The user signed in on this device, as sign-in leaves it. */
	protected static Store.User signInAs(Store.User u) {
		BuddyPreferences.setUserName(u.userName);
		BuddyPreferences.setPassword(u.password);
		BuddyPreferences.setUserID(String.valueOf(u.id));
		BuddyPreferences.setUserEmail(u.email);
		BuddyPreferences.setFirstName(u.firstName);
		BuddyPreferences.setLastName(u.lastName);
		BuddyPreferences.setGroupId(u.groupId);
		return u;
	}

	/**
	 * The spaces sync the app runs at sign-in (GetAllSpacesTask), to its end, where it opens the
	 * spaces grid; the server's space as the sync stored it.
	 */
	protected static Space synced(Object serverSpaceId) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new GetAllSpacesTask(Robolectric.buildActivity(Activity.class).setup().get()).execute();
		waitFor("the spaces sync's end", () -> {
			Intent i = shadowOf(app).getNextStartedActivity();
			return i != null && i.hasExtra("parents_list");
		});
		return Navigator.getInstance(app).getSpaceByServerID(String.valueOf(serverSpaceId));
	}

	/**
	 * The space's browse screen lists its contents (it fetches them from the server); the "sync all"
	 * of its menu downloads them. The space's first content, downloaded.
	 */
	protected static Content downloaded(String localSpace) throws Exception {
		Navigator nav = Navigator.getInstance(RuntimeEnvironment.getApplication());
		SpaceBrowseExpandableActivity browse = Robolectric.buildActivity(SpaceBrowseExpandableActivity.class,
				new Intent().putExtra("spaceID", localSpace)).setup().get();
		waitFor("the contents listed", () -> !nav.getContentsByLocalParentId(localSpace).isEmpty());
		browse.onMenuClick(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSyncAllMenu).performClick();
		waitFor("the contents downloaded", () -> nav.getContentsByLocalParentId(localSpace).stream()
				.allMatch(c -> c.getContentStatus().equals("true")));
		return nav.getContentsByLocalParentId(localSpace).get(0);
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
