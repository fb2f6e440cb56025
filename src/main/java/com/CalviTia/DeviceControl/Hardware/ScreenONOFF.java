/*
 * Tracks whether the screen is usable and drives time-lock checks when the screen turns on for
 * group "2" users. onReceive stores the shared static screenStatus from screen on and off
 * broadcasts and, on screen on, either starts the MintTimeManager service or asks the running
 * manager whether to lock. isScreenStatus, which BatteryChange calls, recomputes the flag from
 * PowerManager and KeyguardManager, so a screen that is on but locked counts as false and
 * overwrites whatever onReceive last stored.
 */
package com.CalviTia.DeviceControl.Hardware;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.CalviTia.DeviceControl.Time.MintTimeManager;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.AppAktvtyStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenONOFF extends BroadcastReceiver {

    private final static Logger LOG = LoggerFactory.getLogger(ScreenONOFF.class);

    /**
     * Static so the value written by onReceive is shared with the static isScreenStatus and other
     * classes; starts false.
     */
    private static boolean screenStatus = false;
    /**
     * Counts broadcasts handled for group "2" users; it only decides whether the first-time
     * message is logged.
     */
    private static int screenStatusCount = 0;

    MintTimeManager mintTimeMngr;

    @Override
    public void onReceive(Context contextScreenONOFF, Intent intentScreenONOFF) {


        LOG.debug("ScreenONOFF Receiver +++STARTED+++");
        // A new instance is made for each broadcast, so nothing carries over in this field between
        // calls.
        mintTimeMngr = new MintTimeManager();

        LOG.debug("ScreenONOFF actionCaught :" + intentScreenONOFF.getAction());
        if (!BuddyPreferences.getUserName().isEmpty()) {
            if (BuddyPreferences.getGroupType().equals("2")) {

                if (screenStatusCount == 0) {
                    LOG.debug("This is the first time to recive the receiver ");
                }

                if (intentScreenONOFF.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    setScreenStatus(true);
                    LOG.debug("Screen is ON");

                    // Start the time service if it isn't running, otherwise let it check the lock
                    if (!mintTimeMngr.isTimeServicesAvailable()) {
                        LOG.debug("ScreenONOFF Receiver is Starting MintTimeManager");
                        Intent mintTimeMangerIntent = new Intent(contextScreenONOFF, MintTimeManager.class);
                        contextScreenONOFF.startService(mintTimeMangerIntent);
                    } else {
                        mintTimeMngr.shallMintLock();
                    }


                }

                // A separate check rather than an else: an action that is neither on nor off
                // leaves the status unchanged but still increments the count.
                if (intentScreenONOFF.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    setScreenStatus(false);
                    LOG.debug("Screen is OFF");
                }

                screenStatusCount++;

            } else {
                LOG.debug("This user type is : " + BuddyPreferences.getGroupType());
            }
        } else {
            LOG.debug(" - NoUser Found !! - No need to start Services");
        }
        LOG.debug("ScreenONOFF Receiver ---END/FIN---");
    }

    public static boolean isScreenStatus() {

        PowerManager pMngr = (PowerManager) AppAktvtyStatus.getMintAppContext().getSystemService(Context.POWER_SERVICE);
        // Holds the PowerManager screen-on value first and ends as on-and-unlocked.
        boolean isPhoneIdle = pMngr.isScreenOn();

        if (!isPhoneIdle) {
            LOG.debug("AkLCb PowerManager - If the screen is off ");
        } else {
            KeyguardManager myKM = (KeyguardManager) AppAktvtyStatus.getMintAppContext().getSystemService(Context.KEYGUARD_SERVICE);
            // A showing keyguard turns an on screen into false.
            if (myKM.inKeyguardRestrictedInputMode()) {
                // if the screen is ON & it is locked
                LOG.debug("AkLCb KeyguardManager - the screen is ON & it is locked");
                isPhoneIdle = false;
            } else {
                LOG.debug("AkLCb KeyguardManager - the screen is ON &  it is Not locked");
                // if the screen is ON & it is not locked
                isPhoneIdle = true;
            }
        }

        // The comparison only guards the log; the stored flag always ends equal to the computed
        // value, e.g. after ACTION_SCREEN_ON stored true, a still-locked screen gives false here.
        if (screenStatus != isPhoneIdle) {
            LOG.debug("AkLCb screenStatus !=isScreenOn of (PowerManager)");
            screenStatus = isPhoneIdle;
        }

        return screenStatus;
    }

    /**
     * Writes the flag directly; the next isScreenStatus call replaces it with the live value.
     */
    public static void setScreenStatus(boolean screenStatus) {
        ScreenONOFF.screenStatus = screenStatus;
    }

}
