package com.CalviTia.DeviceControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;

import com.CalviTia.Activities.LockGroupActivity;
import com.CalviTia.Activities.MessagingActivity;
import com.CalviTia.Activities.SpacesMainGridView;
import com.CalviTia.AppTest;
import com.CalviTia.DeviceControl.Admin.AdminReceiver;
import com.CalviTia.DeviceControl.Time.MintRecovery;
import com.CalviTia.DeviceControl.Time.MintTimeManager;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.GCMIntentService;
import com.CalviTia.buddy.MainActivity;
import com.CalviTia.buddy.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.TimeServer;

/** Jobs D1-D7: time lock, its receivers, device admin, parent lock, feature locks, lock editor, clock. */
public class DeviceJobsTest extends AppTest {

	private static TimeServer clock;
	private int lockFrom = 0, lockTo = 23;

	/** Answers still on their way (fetches, clock) would land in the next test's settings. */
	@After
	public void requestsDone() throws Exception {
		Thread.sleep(1000);
		waitFor("clock request done", () -> ServerRequests.getInternetClockAsync() == null);
		// the time manager would hand this test's context to the next test
		Field context = MintTimeManager.class.getDeclaredField("tmContext");
		context.setAccessible(true);
		context.set(null, null);
	}

	@AfterClass
	public static void stopClock() throws Exception {
		if (clock != null) {
			clock.stop();
			clock = null;
		}
	}

	@Test
	public void d1_scheduleFetchedLocksDeviceAndReportsStatus() throws Exception {
		Store.User u = student(Permissions.NONE, true);
		Robolectric.buildService(MintTimeManager.class).create().startCommand(0, 1);
		waitFor("lock status on the server", () -> status(u, false) != null && status(u, false).locked);
		assertEquals(0, status(u, false).lockType);
		assertTrue(DeviceControl.isDeviceControlMode());
		assertTrue(BuddyPreferences.getServerUTC_Latest_DailyUpdate() > 0); // the server's time, recorded
		assertNotNull(Shadows.shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void d1_recoveryServiceRestartsItselfWhileTheDeviceIsLocked() throws Exception {
		Store.User u = student(Permissions.NONE, true);
		Robolectric.buildService(MintTimeManager.class).create().startCommand(0, 1);
		waitFor("lock status on the server", () -> status(u, false) != null && status(u, false).locked);
		Robolectric.buildService(MintRecovery.class).create().startCommand(0, 1).destroy();
		Intent started;
		while ((started = Shadows.shadowOf(app).getNextStartedService()) != null
				&& !started.getComponent().getClassName().equals(MintRecovery.class.getName())) {
		}
		assertNotNull(started);
	}

	@Test
	public void d1_outsideTheLockHoursTheDeviceStaysFree() throws Exception {
		int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
		lockFrom = (hour + 2) % 24;
		lockTo = (hour + 3) % 24;
		student(Permissions.NONE, true);
		// a time-lock device leaves device control only with the app as device administrator
		Shadows.shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(
				AdminReceiver.getComponentName(app));
		Robolectric.buildService(MintTimeManager.class).create().startCommand(0, 1);
		assertFalse(DeviceControl.isDeviceControlMode());
	}

	@Test
	public void d2_airplaneClockChangeOfflineAndBootBeforeShutdownEnterBadStudentMode() throws Exception {
		student(Permissions.LOCKSIGNOUT, false);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		waitFor("airplane lock " + BuddyPreferences.isLock_SignOut() + BuddyPreferences.isTimeLock_User()
				+ BuddyPreferences.getGroupType(), DeviceControl::isBadStudentLock);

		// the user makes the app device administrator: the system tells its receiver, which ends bad
		// student mode (the role itself is left off, or each time-lock fetch would end it as well)
		new AdminReceiver().onEnabled(app, new Intent());
		assertFalse(DeviceControl.isBadStudentLock());
		offline();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		waitFor("clock change lock", DeviceControl::isBadStudentLock);

		new AdminReceiver().onEnabled(app, new Intent());
		assertFalse(DeviceControl.isBadStudentLock());
		BuddyPreferences.setTime_Device_Shutdown(System.currentTimeMillis() + 3600000L);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor("boot lock", DeviceControl::isBadStudentLock);
		assertTrue(DeviceControl.isDeviceControlMode());

		// while locked, unlocking the screen brings the app back in front
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		while (Shadows.shadowOf(app).getNextStartedActivity() != null) {
		}
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		waitFor("app in front", () -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
	}

	@Test
	public void d3_settingsAdminButtonAndAdminReceiver() throws Exception {
		student(Permissions.LOCKSIGNOUT, false);
		com.CalviTia.Activities.Settings s = Robolectric.buildActivity(com.CalviTia.Activities.Settings.class)
				.setup().get();
		s.findViewById(R.id.activateMintAdmin).performClick();
		Intent ask = Shadows.shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
		assertEquals(AdminReceiver.class.getName(), admin.getClassName());

		// the user takes the administrator role away, then gives it back
		AdminReceiver receiver = new AdminReceiver();
		assertEquals(app.getString(R.string.admin_disable_warning_lock), receiver.onDisableRequested(app, new Intent()));
		receiver.onDisabled(app, new Intent());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.admin_disabled_lock)));
		assertTrue(DeviceControl.isBadStudentLock());
		Shadows.shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
		receiver.onEnabled(app, new Intent());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.admin_enabled)));
		assertFalse(DeviceControl.isBadStudentLock());
	}

	@Test
	public void d4_parentLockPushLocksAndParentLockIsFetched() throws Exception {
		Store.User u = student(Permissions.NONE, false);
		Store.User parent = server().store().addUser("parent" + u.id, "secret", "p" + u.id + "@school.example",
				"Pa", "Rent", 5, "");
		parentPush(parent, "false");
		parentPush(parent, "true");
		waitFor("parent lock on the server", () -> status(u, true) != null && status(u, true).locked);
		assertEquals(parent.id, status(u, true).lockerId);
		assertTrue(DeviceControl.isDeviceControlMode());

		// later the time-lock fetch reads the parent lock back from the server
		BuddyPreferences.setTime_lock_FromParent(false);
		new ServerRequests(app).getTimeLock();
		waitFor("parent lock fetched", BuddyPreferences::isTime_lock_FromParent);
	}

	private void parentPush(Store.User parent, String locked) throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "103")
				.putExtra("parentId", String.valueOf(parent.id)).putExtra("name", "Pa Rent")
				.putExtra("locked", locked);
		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1)
				.get();
		waitFor("push handled", () -> Shadows.shadowOf(gcm).isStoppedBySelf());
	}

	@Test
	public void d5_permissionSetLocksSpaceCreationAndMessaging() throws Exception {
		student(Permissions.LOCKSPACECREATE | Permissions.LOCKMESSAGING | Permissions.LOCKSIGNOUT, false);
		SpacesMainGridView main = Robolectric.buildActivity(SpacesMainGridView.class,
				new Intent().putStringArrayListExtra("parents_list", new ArrayList<String>())).setup().get();
		main.findViewById(R.id.btnCreateSpace).performClick();
		assertEquals(app.getString(R.string.spaceCreation_NotAllowed), ShadowToast.getTextOfLatestToast());
		MessagingActivity messages = Robolectric.buildActivity(MessagingActivity.class).setup().get();
		assertEquals(View.INVISIBLE, messages.findViewById(R.id.btnSendMessage).getVisibility());
		assertEquals(app.getString(R.string.messaging_NotAllowed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void d6_lockGroupEditorSavesSchedule() throws Exception {
		signedIn(2);
		Store.Group g = server().store().addGroup(1, "Grade 9", 2);
		LockGroupActivity a = Robolectric.buildActivity(LockGroupActivity.class).setup().get();
		((EditText) a.findViewById(R.id.editText_groupId)).setText(String.valueOf(g.id));
		((EditText) a.findViewById(R.id.editText_groupName)).setText("Grade 9");
		((CheckBox) a.findViewById(R.id.checkBox_sat)).setChecked(true);
		TimePicker lock = a.findViewById(R.id.timePicker_lockTime);
		lock.setCurrentHour(21);
		lock.setCurrentMinute(30);
		a.findViewById(R.id.button_submit).performClick();
		waitFor("toast", () -> "result : sucess".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(g.schedule.sat);
		assertFalse(g.schedule.sun);
		assertEquals(21, g.schedule.lockHours);
		assertEquals(30, g.schedule.lockMinutes);
	}

	@Test
	public void d7_clockChangeOnlineRereadsInternetClock() throws Exception {
		student(Permissions.NONE, true);
		// three minute ticks move the kept internet time three minutes on
		for (int i = 0; i < 3; i++) {
			app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		}
		waitFor("ticks", () -> BuddyPreferences.getNetCalMills() - System.currentTimeMillis() > 150000);
		// the user sets the device clock: the app asks the internet clock again
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		waitFor("internet time read again",
				() -> Math.abs(BuddyPreferences.getNetCalMills() - System.currentTimeMillis()) < 5000);
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * A student of a new time-lock group (all day on every day, or no day), signed in and online,
	 * whose schedule and internet time were fetched as after a sign-in.
	 */
	private Store.User student(long permissionSet, boolean everyDay) throws Exception {
		Store.Group g = server().store().addGroup(1, "Locked " + System.nanoTime() % 100000, 2);
		Store.LockSchedule s = new Store.LockSchedule();
		s.sun = s.mon = s.tue = s.wed = s.thu = s.fri = s.sat = everyDay;
		s.lockHours = lockFrom;
		s.releaseHours = lockTo;
		s.releaseMinutes = lockTo == 23 ? 59 : 0;
		s.updateHours = 3;
		g.schedule = s;
		g.permissionSet = permissionSet;
		// the time manager the app runs for a student (it keeps the app context for its passes)
		Robolectric.buildService(MintTimeManager.class).create();
		Store.User u = signedIn(g.id);
		BuddyPreferences.setLicenseValid(true);
		Robolectric.buildActivity(SpacesMainGridView.class,
				new Intent().putStringArrayListExtra("parents_list", new ArrayList<String>())).setup(); // its GetGroupTypeTask stores "a student"
		waitFor("group type", () -> BuddyPreferences.getGroupType().equals("2"));
		if (clock == null) {
			clock = TimeServer.start(0);
		}
		BuddyPreferences.setTimeServerHost("127.0.0.1");
		BuddyPreferences.setTimeServerPort(clock.port());
		startQueues();
		// one fetch and the next one (which also reads the internet clock) within the same minute
		while (Calendar.getInstance().get(Calendar.SECOND) > 45) {
			Thread.sleep(500);
		}
		online();
		new ServerRequests(app).getTimeLock();
		waitFor("schedule", BuddyPreferences::isTimeLock_User);
		new ServerRequests(app).getTimeLock();
		waitFor("internet clock", () -> BuddyPreferences.getNetUTC_Latest_DailyUpdate() > 0
				&& ServerRequests.getInternetClockAsync() == null);
		return u;
	}

	private static Store.LockStatus status(Store.User u, boolean parent) {
		synchronized (server().store()) {
			return (parent ? server().store().parentLocks : server().store().lockStatus).get(u.id);
		}
	}
}
