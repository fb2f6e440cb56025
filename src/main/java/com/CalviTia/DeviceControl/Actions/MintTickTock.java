/*
 * Runs on each Intent.ACTION_TIME_TICK broadcast, which the system sends once a minute. For a
 * stored user it advances the app's calendars by one minute and starts MintTimeManager if its time
 * services are not available. Then it either brings the app back to the foreground or runs the
 * time-lock check. In device control mode the restore takes priority, and shallMintLock runs only
 * while the main activity is running and its UI is not hidden. In every mode, shallMintLock runs
 * only for time-lock users.
 */
package com.CalviTia.DeviceControl.Actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.DeviceControl.Time.MintTimeManager;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.MintTimeUtils;
import com.CalviTia.buddy.AppAktvtyStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MintTickTock extends BroadcastReceiver{
    private static final Logger LOG = LoggerFactory.getLogger(MintTickTock.class);

    /**
     * These helpers are created per receiver instance, not once for the whole app.
     */
    MintTimeManager mintTmMngr = new MintTimeManager();
    MintTimeUtils mintTimeUtils = new MintTimeUtils();

    @Override
    public void onReceive(Context mTickTockCtx, Intent mTickTockIntent) {
        // Putting the constant first means a null action simply fails the test instead of
        // throwing.
        if(!BuddyPreferences.getUserName().equals("") &&(Intent.ACTION_TIME_TICK.equals(mTickTockIntent.getAction()))){
            if(!BuddyPreferences.getUserName().isEmpty()){
                // The calendars move forward one minute per tick, which matches the broadcast
                // interval.
                mintTimeUtils.addOneMinuteToCalenders();

                if(!mintTmMngr.isTimeServicesAvailable()){
                    LOG.debug("MintTickTock is Starting MintTimeManager");
                    Intent mintTimeMangerIntent = new Intent(mTickTockCtx, MintTimeManager.class);
                    mTickTockCtx.startService(mintTimeMangerIntent);
                }
                if(DeviceControl.isDeviceControlMode()){
                    // The app is restored when its main activity is not marked as running, or when
                    // a TRIM_MEMORY_UI_HIDDEN state shows its UI is in the background.
                    if (!BuddyPreferences.isMainActivityRunning() || AppAktvtyStatus.isTRIM_MEMORY_UI_HIDDEN()){
                        LOG.debug("MintTickTock is Starting Mint Main Activity");
                        AppAktvtyStatus.restoreMintToForeground();
                    }else{
                        if(BuddyPreferences.isTimeLock_User()){
                            mintTmMngr.shallMintLock();
                        }
                    }
                }else{
                    if(BuddyPreferences.isTimeLock_User()){
                        mintTmMngr.shallMintLock();
                    }
                }
            }else{
                LOG.warn(" - NoUser Found !! - No need to start Services");
            }
        }
    }
}
