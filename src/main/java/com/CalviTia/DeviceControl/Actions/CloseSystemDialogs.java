/*
 * Closes system dialogs and the notification shade when a close-system-dialogs broadcast arrives,
 * as long as a user is stored and device control is on, either by preference or by the current
 * mode. It skips broadcasts with no extras, and broadcasts whose MINT_ACTION_CLOSE_SYSTEM_DIALOGS
 * extra is true. It acts only while the keyguard is unlocked, adding a restore overlay before
 * closing the dialogs.
 */
package com.CalviTia.DeviceControl.Actions;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.AppAktvtyStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseSystemDialogs extends BroadcastReceiver {

	private static final Logger LOG = LoggerFactory.getLogger(CloseSystemDialogs.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BuddyPreferences.getUserName().equals("") || BuddyPreferences.getUserName().isEmpty()) {
			LOG.warn(" - NoUser Found !! - No need to start Services");
		} else {
			// Close dialogs and window shade
			try {
				// A null action throws a NullPointerException here, which the catch below logs.
				if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
					if (BuddyPreferences.isDeviceControlStatus() || DeviceControl.isDeviceControlMode()) {
						// ignore broadcasts sent by this app itself
						if (intent.getExtras() != null && !intent.getExtras().getBoolean("MINT_ACTION_CLOSE_SYSTEM_DIALOGS")) {
							KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
							LOG.debug("listening to someone else intent");
							// When the keyguard is locked nothing is done, so the lock screen and
							// its dialogs are left alone.
							if (!keyguardManager.isKeyguardLocked()) {
								AppAktvtyStatus.addMiniRestoreWhiteHead();
								DeviceControl.closeSysDialogs();
							}
						}
					}
				}
			} catch (NullPointerException ne) {
				LOG.warn("NullPointerException" + ne);
			}
		}
	}
}
