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

/**
 * Same flow as MintDateChanged, but reacts only to ACTION_TIME_CHANGED, the system action for a
 * manual clock set.
 */
public class MintTimeChanged extends BroadcastReceiver {

	/** The Constant LOG. */
	private static final Logger LOG = LoggerFactory
			.getLogger(MintTimeChanged.class);
	com.CalviTia.Utils.MintTimeUtils mintTimeUtils;
	MintTimeManager mintTimeMngr;
	ServerRequests sr;

	@Override
	public void onReceive(Context context, Intent intent) {

		mintTimeUtils = new MintTimeUtils();
		mintTimeMngr = new MintTimeManager();
		sr = new ServerRequests(context);

		// An empty user name means nobody is signed in, so only a log line is written.
		if (!(BuddyPreferences.getUserName().equals(""))) {
			
			// Monitoring starts only if a user is Signed-IN
			if (BuddyPreferences.getGroupType().equals("2")) {
				if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
					
					// Cloud time replaces the user calendar first, so the lock check and
					// calibration work from it.
					MintTimeUtils.setUserCalendar(MintTimeUtils.getMintCloudCalendar());
	
					// If User Changes Time: START Mint Cloud Time Utils (if not
					// working already)
					if (!mintTimeMngr.isTimeServicesAvailable()) {
	
						LOG.warn("MintTimeChanged is Starting MintTimeManager");
						Intent mintTimeMangerIntent = new Intent(context,
								MintTimeManager.class);
						context.startService(mintTimeMangerIntent);
					}
	
					// If Mint Server is not Alive, make sure LOCK is Enabled and
					// activated Time is Checked
					if (!sr.isAlive() && BuddyPreferences.isTimeLock_User()
							&& BuddyPreferences.isLock_SignOut()) {
						
								LOG.warn("action.TIME_SET while OFFLINE, Lock mint will be Activated");
								// The server call counter is zeroed whenever the offline lock is
								// applied.
								ServerRequests.timeServerCallCount = 0;
								DeviceControl.enableBadStudentMode(context);
								
								LOG.warn("action.TIME_SET isTimeLock_User : "+ BuddyPreferences.isTimeLock_User());
								LOG.warn("action.TIME_SET isLock_SignOut : "+ BuddyPreferences.isLock_SignOut());
								LOG.warn("action.TIME_SET Lock Status : "+ BuddyPreferences.isDeviceControlStatus());
								LOG.warn("action.TIME_SET Lock Status -2- : "+ DeviceControl.isDeviceControlMode());
					} else {
						
								LOG.warn("action.TIME_SET while ONLINE, Calling Mint Server Time Lock API");
								// Also reached when offline if the user is not a time-lock user or
								// lacks the sign-out lock.
								sr.getTimeLock();
								
								LOG.warn("action.TIME_SET isTimeLock_User : "+ BuddyPreferences.isTimeLock_User());
								LOG.warn("action.TIME_SET isLock_SignOut : "+ BuddyPreferences.isLock_SignOut());
								LOG.warn("action.TIME_SET Lock Status : "+ BuddyPreferences.isDeviceControlStatus());
								LOG.warn("action.TIME_SET Lock Status -2- : "+ DeviceControl.isDeviceControlMode());
					}
	
					// Set Auto Calibrate True when Time Changes Intentionally
					MintTimeUtils.setCalibrate(true);

					// Figure out how many days the user has shifted the clock
					mintTimeUtils.daysShiftCalibration();
				}
			} else {
				LOG.warn("This user type is : " + BuddyPreferences.getGroupType());
			}
		} else {
			LOG.warn(" - NoUser Found !! - No need to start Services");
		}
	}
}
