/*
 * Reacts to airplane-mode broadcasts for a signed-in user of group type "2" who has both lock
 * sign-out and time lock set. When the system reports airplane mode as on, it resets
 * ServerRequests.timeServerCallCount, enables BadStudent mode through DeviceControl and tries to
 * switch airplane mode back off. The mode is read through Settings.Global from API 17 and through
 * Settings.System before that, always using the app context from AppAktvtyStatus rather than the
 * broadcast context.
 */
package com.CalviTia.DeviceControl.Hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.AppAktvtyStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Airplane extends BroadcastReceiver {
    private final Logger LOG = LoggerFactory.getLogger(Airplane.class);

    @Override
    @Deprecated
    public void onReceive(Context airContext, Intent airIntent) {
        LOG.debug("Airplane onReceive intent.getAction : "+ airIntent.getAction());
        // An empty stored user name means nobody is signed in, so the broadcast is only logged.
        if (BuddyPreferences.getUserName().equals("") && BuddyPreferences.getUserName().isEmpty()) {
            LOG.warn(" - NoUser Found !! - No need to start Services");

        } else {

            if (airIntent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                try {
                    // Group type is compared as a string; any value other than "2" is only logged.
                    if (BuddyPreferences.getGroupType().equals("2")) {
                        if (BuddyPreferences.isLock_SignOut() && BuddyPreferences.isTimeLock_User()) {
                            // The state is read back from the settings rather than from the
                            // intent's "state" extra.
                            boolean status = airPlaneModeStatus();
                            LOG.warn("Airplane Mode changed to  : " + status);

                            if (status) {
                                LOG.warn("Airplane Activated, Lock mint will be Activated");
                                ServerRequests.timeServerCallCount = 0;
                                DeviceControl.enableBadStudentMode(airContext);
                                // Runs after BadStudent mode is enabled; on API 17 and above this
                                // call changes nothing, so the device stays in airplane mode.
                                changeAirPlaneMode(false);
                            }
                        }
                    } else {
                        LOG.debug("This user type is : " + BuddyPreferences.getGroupType());
                    }
                } catch (Exception ex) {
                    LOG.error("Airplane Exception : " + ex);
                }
            }
        }
    }

    public boolean airPlaneModeStatus() {
        if (Build.VERSION.SDK_INT >= 17) {
            // A missing setting defaults to 0 and reads as off; only the value 1 counts as on.
            return Settings.Global.getInt(AppAktvtyStatus.getMintAppContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        } else {
            return Settings.System.getInt(AppAktvtyStatus.getMintAppContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
        }
    }

    // Only below API 17 can the setting be written; newer versions are left unchanged
    private void changeAirPlaneMode(boolean airplaneModeStatus) {
        try {
            if (Build.VERSION.SDK_INT < 17) {

                boolean currnetAirplaneModeStatus = false;
                currnetAirplaneModeStatus = (Settings.System.getInt(AppAktvtyStatus.getMintAppContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1);
                LOG.debug("current Airplane Mode Status  : " + currnetAirplaneModeStatus);

                // Writes and broadcasts only when the value differs, e.g. asked for false while
                // the setting is 1, it writes 0 and sends ACTION_AIRPLANE_MODE_CHANGED with state
                // false.
                if (currnetAirplaneModeStatus != airplaneModeStatus) {
                    Settings.System.putInt(AppAktvtyStatus.getMintAppContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, airplaneModeStatus == true ? 1 : 0);
                    Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                    intent.putExtra("state", airplaneModeStatus);
                    // This broadcast reaches this receiver again, but the mode then reads as off,
                    // so the lock branch does not repeat.
                    AppAktvtyStatus.getMintAppContext().sendBroadcast(intent);
                }
            }
        } catch (NullPointerException ex) {
            LOG.warn("NullPointerException : " + ex);
        } catch (Exception ex) {
            LOG.warn("Exception : " + ex);
        }
    }


}
