/*
 * Records the moment of shutdown and clears the boot state that BootBroadcast reads on the next
 * start. It resets the booted flag, the boot count, the stored boot time, the main-activity flag
 * and the server-call counter, and it marks time-lock calibration as needed. The saved shutdown
 * time is what BootBroadcast compares the clock against after boot.
 */
package com.CalviTia.DeviceControl.Actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MintShutDown extends BroadcastReceiver {
    private static final Logger LOG = LoggerFactory.getLogger(MintShutDown.class);
    public static boolean poweringoff = false;

    @Override
    public void onReceive(Context mShutDownCtx, Intent mShutDownIntent) {
        // No intent action is checked, so every broadcast sent to this receiver is handled as a
        // shutdown once a user name is stored.
        if (!BuddyPreferences.getUserName().equals("") || !BuddyPreferences.getUserName().isEmpty()) {
            LOG.debug("MintShutDownBroadCast actionCaught :" + mShutDownIntent.getAction());
            poweringoff = true;
            BootBroadcast.setBooted(false);
            BootBroadcast.setBootCount(0);
            BuddyPreferences.setTime_Device_Shutdown(System.currentTimeMillis());
            BuddyPreferences.setTimeLock_Calibrate(true);
            BuddyPreferences.setMainActivityRunning(false);
            ServerRequests.timeServerCallCount = 0;
            BuddyPreferences.setTime_Device_Boot(0);
            LOG.warn("<<<<<<<<<<<<<< MintShutDown MintShutDown MintShutDown >>>>>>>>>>>>>>");
        }
    }
}
