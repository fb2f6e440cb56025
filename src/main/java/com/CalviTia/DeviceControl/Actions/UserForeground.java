/*
 * Puts the app back in the foreground when an Intent.ACTION_USER_FOREGROUND broadcast arrives
 * while device control mode is on. It first covers the screen with transparent layers and
 * refreshes the network state. Then it cancels pending restoration tasks and restores the app.
 * UserPresent runs the same steps for the unlock broadcast.
 */
package com.CalviTia.DeviceControl.Actions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Networking.status.NetworkStateMonitor;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.AppAktvtyStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserForeground extends BroadcastReceiver{

	private static final Logger LOG = LoggerFactory.getLogger(UserForeground.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		// A user counts as absent only when the stored name is empty.
		if (BuddyPreferences.getUserName().equals("") && BuddyPreferences.getUserName().isEmpty()) {
			LOG.warn(" - NoUser Found !! - No need to start Services");
		} else {
			try{
				LOG.debug("onReceive intent.getAction : " + intent.getAction());
				if (intent.getAction().equals(Intent.ACTION_USER_FOREGROUND)){
					if(DeviceControl.isDeviceControlMode()){
						//we add this additional layer so that user should not interact with mint while unlocking
						AppAktvtyStatus.addAllTransparentLayer();
						NetworkStateMonitor.NetworkState(context);
						// Queued restoration work is cancelled before restoreMintToForeground
						// starts a new one.
						AppAktvtyStatus.cancelAllRestorationAsyncs();
						AppAktvtyStatus.restoreMintToForeground();
					}
				}
			}catch(NullPointerException ne){
				LOG.warn("NullPointerException",ne);
			}	
		}
	}
}
