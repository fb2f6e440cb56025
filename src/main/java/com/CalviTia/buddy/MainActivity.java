package com.CalviTia.buddy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.CalviTia.Activities.FeedsNewActivity;
import com.CalviTia.Activities.MessagingActivity;
import com.CalviTia.Activities.SchoolAnnouncementsPopup;
import com.CalviTia.Activities.SignIn;
import com.CalviTia.AsyncTasks.GetUserLicenseInfo;
import com.CalviTia.AsyncTasks.ResetNoOfAnnouncements;
import com.CalviTia.AsyncTasks.ResetNoOfMessages;
import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Services.BlockingQueueService;
import com.CalviTia.Services.UploadDownloadQueue;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.IntentsController;
import com.google.android.gcm.GCMRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The launcher. It shows nothing itself: it routes. It registers for pushes when no cloud id is
 * stored. Signed out (or asked to sign out) it opens SignIn; signed in it starts the services and
 * reads the licence (GetUserLicenseInfo), which opens the spaces grid. Opened from a push, it opens
 * the push's screen instead. It stays under the screens it opens, as the root of the task.
 */
public class MainActivity extends Activity {

	private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);

	/** The sender GCMIntentService registers for. */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/** Set before starting this activity to sign the user out (the password is dropped). */
	public static boolean signOut = false;

	/** True once MainActivity is destroyed; the services rebind only while false. */
	public static boolean mainOnDestroy = false;

	/** Whether device control was on when the last MainActivity was destroyed. */
	public static boolean mainOnDestroyAtDeviceControlMode = false;

	/** Set on an extra instance that only passed the back from the grid on; its end changes no flag. */
	private boolean passedOn = false;

	/** The next return to this activity routes again (it left with moveTaskToBack, or opened a push's screen). */
	private boolean routeOnReturn = false;

	/** A screen was opened from here (by the route or the tasks it started) since the last route. */
	private boolean screenAbove = false;

	public MainActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BuddyPreferences(this);
		BuddyPreferences.setMainActivityRunning(true);
		mainOnDestroy = false;
		// A re-creation (rotation, process restart) keeps the screens already opened.
		if (savedInstanceState == null) {
			handle(getIntent(), true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handle(intent, false);
	}

	/**
	 * Back from the spaces grid comes here as a plain intent (SpacesMainGridView.backToMain): no
	 * action, no extras, no routing flags, to this activity under the grid or to a new one above it.
	 * Outside device control it leaves the app, as back from a first screen does; anything else
	 * (the launcher, a push, a sign-out, a restart) routes.
	 */
	private void handle(Intent intent, boolean fresh) {
		int routingFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
		boolean plain = intent.getAction() == null && intent.getExtras() == null
				&& (intent.getFlags() & routingFlags) == 0;
		if (plain && (!fresh || !isTaskRoot()) && !signOut
				&& !DeviceControl.isDeviceControlMode()) {
			LOG.debug("back from the main screen: leaving the app");
			moveTaskToBack(true);
			if (isTaskRoot()) {
				routeOnReturn = true;
			} else {
				passedOn = true;
				finish();
			}
			return;
		}
		route(intent);
	}

	private void route(Intent intent) {
		routeOnReturn = false;
		screenAbove = false;
		if (BuddyPreferences.getCloudId().isEmpty()) {
			GCMRegistrar.register(this, SENDER_ID);
		}
		if (signOut) {
			LOG.info("signing out");
			signOut = false;
			BuddyPreferences.setPassword("");
			openSignIn();
			return;
		}
		if (BuddyPreferences.getUserName().isEmpty() || BuddyPreferences.getPassword().isEmpty()) {
			LOG.info("no user signed in");
			openSignIn();
			return;
		}

		if (!BlockingQueueService.serviceStarted || !UploadDownloadQueue.serviceStarted
				|| !XMPPService.serviceStarted) {
			new ExecuteBind(getApplicationContext()).execute(true, true, true);
		}

		if (intent.getBooleanExtra("fromPushNotification", false)) {
			openPushTarget(intent);
			routeOnReturn = true;
			return;
		}
		// Offline licence check, time lock and XMPP login, then the spaces grid.
		new GetUserLicenseInfo(this, false).execute();
	}

	private void openSignIn() {
		IntentsController.startMintActivity(this, new Intent(this, SignIn.class));
	}

	/** The screen DummyTransparentActivity opens for the push type. */
	private void openPushTarget(Intent intent) {
		int notificationType = intent.getIntExtra("notificationType", 0);
		LOG.debug("opening the screen of push type " + notificationType);
		Intent target;
		if (notificationType == 101) {
			new ResetNoOfAnnouncements(this, null).execute();
			target = new Intent(this, SchoolAnnouncementsPopup.class);
		} else if (notificationType == 102) {
			new ResetNoOfMessages(this, null).execute();
			target = new Intent(this, MessagingActivity.class);
		} else {
			target = new Intent(this, FeedsNewActivity.class);
			target.putExtra("spaceID", intent.getStringExtra("spaceID"));
			target.putExtra("feedType", intent.getIntExtra("feedType", 0));
		}
		IntentsController.startMintActivity(this, target);
	}

	/** SignIn, the push's screen and the spaces grid (opened by GetUserLicenseInfo) all pass here. */
	@Override
	public void startActivity(Intent intent, Bundle options) {
		screenAbove = true;
		super.startActivity(intent, options);
	}

	/**
	 * Back here. After a push's screen or a leave, route to the main screen; under device control
	 * always; when the screens opened from here were closed, the user backed out of the app; else
	 * (back from Home while the licence is read) the route goes on.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (routeOnReturn || DeviceControl.isDeviceControlMode()) {
			route(new Intent());
		} else if (screenAbove) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (!passedOn) {
			BuddyPreferences.setMainActivityRunning(false);
			mainOnDestroy = true;
			mainOnDestroyAtDeviceControlMode = DeviceControl.isDeviceControlMode();
		}
	}
}
