/*
 * Uses each battery-changed broadcast as a recurring trigger to bring the app back to the
 * foreground when device control is on for a group "2" user and the main activity is not running
 * or its UI is hidden. Restore attempts are counted in AppAktvtyStatus and depend on
 * ScreenONOFF.isScreenStatus reporting an on, unlocked screen.
 */
package com.CalviTia.DeviceControl.Hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.AppAktvtyStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatteryChange extends BroadcastReceiver {

  private static final Logger LOG = LoggerFactory.getLogger(BatteryChange.class);

  @Override
  public void onReceive(Context batteryContext, Intent batteryIntent) {


    if (BuddyPreferences.getUserName().equals("") &&
        BuddyPreferences.getUserName().isEmpty()) {
      LOG.warn(" - NoUser Found !! - No need to start Services");

    } else {

      if (BuddyPreferences.getGroupType().equals("2")) {
        if (Intent.ACTION_BATTERY_CHANGED.equals(batteryIntent.getAction()) &&
            (BuddyPreferences.isDeviceControlStatus() || DeviceControl.isDeviceControlMode())) {

          if (!BuddyPreferences.isMainActivityRunning() || AppAktvtyStatus.isTRIM_MEMORY_UI_HIDDEN()) {

            // Trace: counts 0, 1 and 2 each restore and increment; the next qualifying broadcast
            // sees 3, forces the main page and resets to 0, so the cycle starts over.
            if (AppAktvtyStatus.getRestoreRetryCount() < 3) {

              // With the screen off or locked the count is not incremented, so attempts wait for a
              // usable screen.
              if (ScreenONOFF.isScreenStatus()) {
                LOG.warn("Mint BatteryChange Restorer Mint, RetryCount :  " + AppAktvtyStatus
                    .getRestoreRetryCount());
                // On the second attempt, pending restoration tasks are cancelled before restoring
                // again.
                if (AppAktvtyStatus.getRestoreRetryCount() == 1) {
                  AppAktvtyStatus.cancelAllRestorationAsyncs();
                  AppAktvtyStatus.restoreMintToForeground();
                } else {
                  AppAktvtyStatus.restoreMintToForeground();
                }
                AppAktvtyStatus
                    .setRestoreRetryCount(AppAktvtyStatus.getRestoreRetryCount() + 1);
              }
            } else {
              LOG.error("Mint BatteryChange Will try Forcing Mint to Main Page");
              AppAktvtyStatus.setRestoreRetryCount(0);
              AppAktvtyStatus.forceMintMain();


            }
          }
        }
      } else {
        LOG.debug("This user type is : " + BuddyPreferences.getGroupType());
      }
    }


  }


}
