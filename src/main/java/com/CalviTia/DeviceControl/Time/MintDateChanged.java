/*
 * Reacts to system date and time change broadcasts for a signed-in user whose group type is "2".
 * It copies the cloud calendar into the user calendar and starts MintTimeManager if its time
 * services are not running. If the server is unreachable and the user has both the time-lock and
 * lock-on-sign-out preferences, it enables device control mode; otherwise it asks the server for
 * the time lock. It then sets the calibrate flag and runs the days-shift calibration, sharing
 * state only through static members of the helper classes.
 */
package com.CalviTia.DeviceControl.Time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.MintTimeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MintDateChanged extends BroadcastReceiver {

	/** The Constant LOG. */
	private static final Logger LOG = LoggerFactory
			.getLogger(MintDateChanged.class);
	/**
	 * These three helpers are recreated on every broadcast, so no state carries over from one
	 * onReceive call to the next.
	 */
	com.CalviTia.Utils.MintTimeUtils mintTimeUtils;
	MintTimeManager mintTimeMngr;
	ServerRequests sr;

	@Override
	public void onReceive(Context context, Intent intent) {

		mintTimeUtils = new MintTimeUtils();
		mintTimeMngr = new MintTimeManager();
		sr = new ServerRequests(context);
		
		// An empty user name means nobody is signed in, and the receiver only logs.
		if (!(BuddyPreferences.getUserName().equals(""))) {
			// Monitoring starts only if a user is Signed-IN
			if (BuddyPreferences.getGroupType().equals("2")) {
					// The literal string is a separate action from the ACTION_TIME_CHANGED
					// constant, whose value is "android.intent.action.TIME_SET", so three actions
					// are accepted.
					if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)
							|| intent.getAction().equals("android.intent.action.TIME_CHANGED")
							|| intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {

						// The clone gives the user calendar its own Calendar object, so later
						// changes to either calendar leave the other untouched.
						MintTimeUtils.setUserCalendar((java.util.Calendar) MintTimeUtils
								.getMintCloudCalendar().clone());
	
						// If User Changes Date and Time: START Mint Cloud Time
						// Utils
						if (!mintTimeMngr.isTimeServicesAvailable()) {
	
							LOG.debug("MintDateChanged is Starting MintTimeManager");
							Intent mintTimeMangerIntent = new Intent(context,
									MintTimeManager.class);
							context.startService(mintTimeMangerIntent);
						}
	
						// Offline time lock users get locked; otherwise the Time Lock is checked with the server
						
						if (!sr.isAlive() && BuddyPreferences.isTimeLock_User() &&  BuddyPreferences.isLock_SignOut()) {
						
								LOG.warn("MintDateChanged while offline, Lock mint will be Activated");
								
								ServerRequests.timeServerCallCount = 0;
								 DeviceControl.enableBadStudentMode(context);
								 
								 LOG.warn("MintDateChanged isTimeLock_User : "+ BuddyPreferences.isTimeLock_User());
								 LOG.warn("MintDateChanged isLock_SignOut : "+ BuddyPreferences.isLock_SignOut());
								 LOG.warn("MintDateChanged Lock Status : "+ BuddyPreferences.isDeviceControlStatus());
								 LOG.warn("MintDateChanged Lock Status -2- : "+ DeviceControl.isDeviceControlMode());
						} else {
							
								LOG.warn("MintDateChanged while Online, Calling Mint Server Time Lock API");
								// This branch runs whenever the server answers, or when either
								// preference is false, so users without the time lock also trigger
								// the server call.
								sr.getTimeLock();
								
								 LOG.warn("MintDateChanged isTimeLock_User : "+ BuddyPreferences.isTimeLock_User());
								 LOG.warn("MintDateChanged isLock_SignOut : "+ BuddyPreferences.isLock_SignOut());
								 LOG.warn("MintDateChanged Lock Status : "+ BuddyPreferences.isDeviceControlStatus());
								 LOG.warn("MintDateChanged Lock Status -2- : "+ DeviceControl.isDeviceControlMode());
						}
	
						// Set Auto Calibrate True when Time Changes Intentionally
						MintTimeUtils.setCalibrate(true);
						mintTimeUtils.daysShiftCalibration();
					}
				} 
			else {
					// Other group types are logged and skip all time handling.
					LOG.warn("This user type is : "+BuddyPreferences.getGroupType()	) ;
				}
			} else {
				LOG.warn(" - NoUser Found !! - No need to start Services");
			}
	}
}
