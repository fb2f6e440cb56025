/*
 * Handles the boot-completed broadcast for a stored user and checks whether the wall clock was
 * moved back while the device was off. It compares the current time with the shutdown time that
 * MintShutDown saved. A clock at or before that time goes to bootBadStudent. Otherwise the
 * calendars are recalibrated, the boot time is stored, MintTimeManager is started if needed, and
 * either MainActivity is launched or shallMintLock runs. The static booted flag and bootCount are
 * shared with MintShutDown, which resets them on shutdown.
 */
package com.CalviTia.DeviceControl.Actions;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.DeviceControl.Time.MintTimeManager;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.MintTimeUtils;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.MainActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootBroadcast extends BroadcastReceiver {
	private static final Logger LOG = LoggerFactory.getLogger(BootBroadcast.class);

	private BuddyPreferences bPrefs;
	private MintTimeManager mintTimeMngr;
	private MintTimeUtils mintTimeUtils;
	private ServerRequests sr;
	/**
	 * After a boot this is incremented and then clamped, so it is 0 or 1 unless setBootCount
	 * stores another value.
	 */
	private static int bootCount = 0;
	private static boolean booted = false;

	@SuppressLint("DefaultLocale")
	@Override
	public void onReceive(Context mBootCtx, Intent mBootIntent) {
		LOG.info("MintBootBroadcastReceiver +++STARTED+++");
		bPrefs = new BuddyPreferences(mBootCtx);
		mintTimeMngr = new MintTimeManager();
		mintTimeUtils = new MintTimeUtils();

		try {

			// This check sits inside the try, so a null user name throws a NullPointerException
			// that the catch below logs, and nothing is started.
			if (BuddyPreferences.getUserName().equals("") || BuddyPreferences.getUserName().isEmpty()) {
				LOG.warn(" - NoUser Found !! - No need to start Services");
			} else {
				// The action is lowercased, so it matches Intent.ACTION_BOOT_COMPLETED in any
				// letter case; a null action throws and is caught below.
				if ("android.intent.action.boot_completed".equals(mBootIntent.getAction().toLowerCase())) {
					sr = new ServerRequests(mBootCtx);
					LOG.info("MintBoot System.currentTimeMillis() : " + System.currentTimeMillis());
					LOG.info("MintBoot System.currentTimeMillis() When Shut Down the Device: " + BuddyPreferences.getTime_Device_Shutdown());
					LOG.info("MintBoot SystemClock.elapsedRealtime() : " + SystemClock.elapsedRealtime());
					// For example, with a saved shutdown time of 1,000,000 ms and a clock reading
					// 900,000 ms at boot, the clock went backwards and the bad-student path runs;
					// equal values take that path too.
					if (System.currentTimeMillis() <= BuddyPreferences.getTime_Device_Shutdown()) {
						LOG.error("MintBoot current time is less than shut down time");
						// The shared server-call counter is reset before bootBadStudent runs, as
						// MintShutDown also does.
						ServerRequests.timeServerCallCount = 0;
						bootBadStudent(mBootCtx);
					} else {
						// first of all calibrate all time pillars.
						mintTimeUtils.netCalendar();
						mintTimeUtils.mintCloudCalender();
						mintTimeUtils.userCalendar();

						// record the boot time so that the reboot calibration starts from it
						BuddyPreferences.setTime_Device_Boot(System.currentTimeMillis());
						mintTimeUtils.rebootCalibration();

						// The service is started only when its time services are not available, so
						// a running instance is not started again.
						if (!mintTimeMngr.isTimeServicesAvailable()) {
							LOG.warn("MintBootBroadCast is Starting MintTimeManager");
							Intent mintTimeMangerIntent = new Intent(mBootCtx, MintTimeManager.class);
							mBootCtx.startService(mintTimeMangerIntent);
						}

						if (DeviceControl.isDeviceControlMode()) {

							LOG.info("MintBoot BuddyPreferences.isMainActivityRunning() : " + BuddyPreferences.isMainActivityRunning());
							// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
							// from a receiver context, not from an activity.
							if (!BuddyPreferences.isMainActivityRunning()) {
								LOG.trace("MintBootBroadCast Starting Main Activity");
								Intent mainIntent = new Intent(mBootCtx, MainActivity.class);
								mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// For Bring back the Main Activity in Front and stop starting new Main activity.
								mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								mainIntent.setAction(Intent.ACTION_MAIN);
								mBootCtx.startActivity(mainIntent);
							}

						} else {
							LOG.debug("MintBootBroadCast mintTimeMngr.shallMintLock()");
							LOG.debug("MintBoot -2- isDeviceControlMode() : " + DeviceControl.isDeviceControlMode());
							mintTimeMngr.shallMintLock();
						}
						booted = true;
						bootCount++;
						// The clamp keeps the count at 1, so a second boot without a shutdown
						// reset in between still leaves 1, not 2.
						if (bootCount > 1) {
							bootCount = 1;
						}
						LOG.info("MintBoot booted : " + booted);
						LOG.info("MintBoot bootCount : " + bootCount);
						LOG.warn("<<<<<<<<<<<<<< MintBoot MintBoot MintBoot >>>>>>>>>>>>>>");

						// sr was created earlier in this branch, so it is non-null here; when the
						// server is not alive, bootBadStudent decides between bad-student mode and
						// a time-lock request.
						if (!sr.isAlive()) {
							bootBadStudent(mBootCtx);
						}
					}

				}
			}
		} catch (NullPointerException nx) {
			LOG.warn("MintBootBroadcastReceiver NullPointerException Cause : ", nx.getCause());
			LOG.warn("MintBootBroadcastReceiver NullPointerException Message : ", nx.getMessage());
			LOG.warn("MintBootBroadcastReceiver NullPointerException : ", nx);
		}
		LOG.info("MintBootBroadCast BroadcastReceiver ---END/FIN---");
	}

	/**
	 * These static synchronized accessors lock on the class object, so MintShutDown's setters and
	 * these getters do not interleave.
	 */
	public static synchronized boolean isBooted() {
		return booted;
	}

	public static synchronized void setBooted(boolean _booted) {
		booted = _booted;
	}

	public static synchronized int getBootCount() {
		return bootCount;
	}

	public static synchronized void setBootCount(int _bootCount) {
		bootCount = _bootCount;
	}

	/**
	 * This falls back to the app context when none is given and creates sr if needed. Bad-student
	 * mode is enabled only when the server is not alive and both the time-lock-user and
	 * lock-sign-out preferences are set; in any other case getTimeLock is called.
	 */
	private synchronized void bootBadStudent(Context context) {
		if (context == null) context = AppAktvtyStatus.getMintAppContext();
		if (sr == null) sr = new ServerRequests(context);
		if (!sr.isAlive() && BuddyPreferences.isTimeLock_User() && BuddyPreferences.isLock_SignOut()) {
			ServerRequests.timeServerCallCount = 0;
			DeviceControl.enableBadStudentMode(context);
		} else sr.getTimeLock();
	}
}
