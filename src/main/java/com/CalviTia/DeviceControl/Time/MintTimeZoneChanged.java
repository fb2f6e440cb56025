/*
 * Re-checks the device time lock when the system reports a time-zone change. It acts only for a
 * signed-in user whose stored group type is "2", and only for the timezone-changed action. It
 * first resets the user calendar to a copy of the cloud calendar, then asks ServerRequests whether
 * the server is alive. If it is not alive and both the time-lock and sign-out-lock preferences are
 * on, it resets the time server call counter and switches the device into the restricted mode
 * locally. Otherwise it asks the server for the time-lock state. Both paths log the resulting
 * preference and lock flags.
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

public class MintTimeZoneChanged extends BroadcastReceiver {
    private static final Logger LOG = LoggerFactory.getLogger(MintTimeZoneChanged.class);

    MintTimeUtils mintTimeUtils;
    ServerRequests sr ;
    @Override
    public void onReceive(Context mTimeZoneCtx, Intent mTimeZoneIntent) {

        // An empty stored user name means no one has signed in, so the receiver only logs and
        // returns.
        if(!BuddyPreferences.getUserName().equals("")){
            // group type "2" is the student group
            if(BuddyPreferences.getGroupType().equals("2")){
                // Broadcasts with any other action reach this receiver and pass through with no
                // effect.
                if (mTimeZoneIntent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)){
                    sr = new ServerRequests(mTimeZoneCtx);
                    mintTimeUtils = new MintTimeUtils();
                    // Calendar.clone gives a separate object, so later changes to the user
                    // calendar leave the cloud calendar untouched.
                    MintTimeUtils.setUserCalendar((java.util.Calendar) MintTimeUtils.getMintCloudCalendar().clone());

                    // The else branch runs whenever this whole condition fails. An offline device
                    // with either preference turned off still calls getTimeLock.
                    if(!sr.isAlive() && BuddyPreferences.isTimeLock_User() && BuddyPreferences.isLock_SignOut()){
                        LOG.warn("TIMEZONE_CHANGED while offline, Lock mint will be Activated");
                        ServerRequests.timeServerCallCount = 0;
                        DeviceControl.enableBadStudentMode(mTimeZoneCtx);
                        LOG.warn("TIMEZONE_CHANGED isTimeLock_User : " + BuddyPreferences.isTimeLock_User());
                        LOG.warn("TIMEZONE_CHANGED isLock_SignOut : " + BuddyPreferences.isLock_SignOut());
                        LOG.warn("TIMEZONE_CHANGED Lock Status : " + BuddyPreferences.isDeviceControlStatus());
                        LOG.warn("TIMEZONE_CHANGED Lock Status -2- : " + DeviceControl.isDeviceControlMode());

                    }else{
                        LOG.warn("TIMEZONE_CHANGED while Online, Calling Mint Server Time Lock API");
                        sr.getTimeLock();
                        LOG.warn("TIMEZONE_CHANGED isTimeLock_User : " + BuddyPreferences.isTimeLock_User());
                        LOG.warn("TIMEZONE_CHANGED isLock_SignOut : " + BuddyPreferences.isLock_SignOut());
                        LOG.warn("TIMEZONE_CHANGED Lock Status : " + BuddyPreferences.isDeviceControlStatus());
                        LOG.warn("TIMEZONE_CHANGED Lock Status -2- : " + DeviceControl.isDeviceControlMode());

                    }
                }

            }else{
                // Users of any group type other than "2" only get this log line; no lock check is
                // made for them.
                LOG.warn("This user type is : " + BuddyPreferences.getGroupType());
            }
        }else{
            LOG.warn(" - NoUser Found !! - No need to start Services");
        }

    }



}
