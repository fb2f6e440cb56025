/*
 * Decides whether the device is in a controlled, locked state and applies the effects of switching
 * that state on or off. The result is kept in a static flag and mirrored into BuddyPreferences
 * through setDeviceControlStatus. isDeviceControlMode re-derives the state from stored
 * preferences, setDeviceControlMode applies a requested change but can refuse to unlock, and the
 * per-feature lock checks combine preference flags with that state. Users whose group type is "1"
 * are exempt throughout, and the bad-student methods set a preference flag and then re-run these
 * checks.
 */
package com.CalviTia.DeviceControl;

import android.content.Context;
import android.content.Intent;

import com.CalviTia.DeviceControl.Admin.AdminReceiver;
import com.CalviTia.DeviceControl.Time.MintTimeManager;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceControl {

	private static final Logger LOG = LoggerFactory.getLogger(DeviceControl.class);

	/**
	 * Holds the last computed or requested state; isDeviceControlMode returns it unchanged when
	 * none of its rules decide.
	 */
	private static boolean deviceControlMode = false;

	private static boolean deviceAdminPresent = false;

	public static boolean isDeviceControlMode() {

		// An empty user name returns false without persisting it, unlike every other branch.
		if (BuddyPreferences.getUserName().isEmpty()) {
			LOG.warn(" - NoUser Found !! - No need to start Services");
			deviceControlMode = false;
		} else if(BuddyPreferences.getGroupType().equals("1")) {
			deviceControlMode = false;
			BuddyPreferences.setDeviceControlStatus(deviceControlMode);
		}else if (isBadStudentLock()){ //check first if user is bad student or not.
			deviceControlMode = true;
			BuddyPreferences.setDeviceControlStatus(deviceControlMode);
		} else if (!BuddyPreferences.isTimeLock_User()) {
			deviceControlMode = false;
			BuddyPreferences.setDeviceControlStatus(deviceControlMode);
		}else if (isBadStudentLock()){
			deviceControlMode = true;
			BuddyPreferences.setDeviceControlStatus(deviceControlMode);
		} else if (BuddyPreferences.isTimeLock_User() && !AdminReceiver.isUserAdmin() &&  BuddyPreferences.isLock_SignOut()) {
			deviceControlMode = true;
			BuddyPreferences.setDeviceControlStatus(deviceControlMode);
		} else if (BuddyPreferences.isLockSound() && deviceControlMode) {
			DeviceControl.silentSound();
			BuddyPreferences.setDeviceControlStatus(deviceControlMode);
		} else {
			BuddyPreferences.setDeviceControlStatus(deviceControlMode);
		}

		return deviceControlMode;
	}

	public static void setDeviceControlMode(boolean deviceControlMode) {
		LOG.debug("DeviceControl changed to : " + deviceControlMode);
		DeviceControl.deviceControlMode = deviceControlMode;

		if (deviceControlMode) {

			if(BuddyPreferences.getGroupType().equals("1")) {
				DeviceControl.deviceControlMode = false;
				BuddyPreferences.setDeviceControlStatus(DeviceControl.deviceControlMode);

			}else {
				AlertBuilder.showLongToast(
						AppAktvtyStatus.getMintAppContext(),
						String.format(AppAktvtyStatus
								.getMintAppContext().getResources()
								.getString(R.string.dc_status_Activated)));

				if (isSound_Locked()) {
					silentSound();
					superSilentSound(true);

				}
				BuddyPreferences.setDeviceControlStatus(deviceControlMode);

			}		
		}
		// A request to turn control off is forced back to true for a time-lock user without admin
		// rights or for a bad student, who then see a repeated toast while the app is brought back
		// to the foreground.
		if (!deviceControlMode) {

			if(BuddyPreferences.getGroupType().equals("1")) {
				DeviceControl.deviceControlMode = false;
				BuddyPreferences.setDeviceControlStatus(deviceControlMode);

			}else {

				if (BuddyPreferences.isTimeLock_User()
						&& !AdminReceiver.isUserAdmin()) {
					AlertBuilder
					.showToastEveryThreeSeconds(
							AppAktvtyStatus.getMintAppContext(),
							String.format(AppAktvtyStatus
									.getMintAppContext()
									.getResources()
									.getString(
											R.string.dc_lock_noyAdmin)),
							1, "long");
					DeviceControl.deviceControlMode = true; // Re-Starting ---
					// Locking.
					BuddyPreferences.setDeviceControlStatus(DeviceControl.deviceControlMode);
					AppAktvtyStatus.restoreMintToForeground();
				} else if (isBadStudentLock()){
					AlertBuilder
					.showToastEveryThreeSeconds(
							AppAktvtyStatus.getMintAppContext(),
							String.format(AppAktvtyStatus
									.getMintAppContext()
									.getResources()
									.getString(
											R.string.dc_lock_badStudent)),
							1, "long");
					DeviceControl.deviceControlMode = true; // Re-Starting ---
					// Locking.
					BuddyPreferences.setDeviceControlStatus(DeviceControl.deviceControlMode);
					AppAktvtyStatus.restoreMintToForeground();
				}else if (!BuddyPreferences.isTimeLock_User()) // Unlocking
					// the device.
				{
					// A real unlock is reached only by a user without time lock, or by a time-lock
					// user with admin rights who is not a bad student; the restore heads are
					// removed there.
					AppAktvtyStatus.removeDefaultRestoreHeads();
					BuddyPreferences.setDeviceControlStatus(deviceControlMode);
				} else {

					AlertBuilder
					.showLongToast(
							AppAktvtyStatus.getMintAppContext(),
							String.format(AppAktvtyStatus
									.getMintAppContext()
									.getResources()
									.getString(
											R.string.dc_status_Deactivated)));

					AppAktvtyStatus.removeDefaultRestoreHeads();
					BuddyPreferences.setDeviceControlStatus(deviceControlMode);
				}			
			}
		}

	}

	public static void silentSound() {	
	}

	public static void superSilentSound(Boolean soundStatus) {
	}	

	public static boolean isSound_Locked() {
		return false;
	}	

	public static boolean isMessage_Send_Locked() {
		// The group test short-circuits first; otherwise isDeviceControlMode runs, which also
		// persists the status, so checking a lock has that side effect.
		return !BuddyPreferences.getGroupType().equals("1") && BuddyPreferences.isLock_Messaging_Send()
				&& isDeviceControlMode();
	}	

	public static boolean isSession_AutoAccept_Locked() {
		return !BuddyPreferences.getGroupType().equals("1") && BuddyPreferences.isLock_Session_AutoAccept()
				&& isDeviceControlMode();
	}

	public static boolean isSession_Creation_Locked() {
		return !BuddyPreferences.getGroupType().equals("1") && BuddyPreferences.isLock_Session_Create()
				&& isDeviceControlMode();
	}

	public static boolean isSpace_Creation_Locked() {
		// Unlike the message and session checks, space locks depend only on the preference flag
		// and not on the control state.
		return !BuddyPreferences.getGroupType().equals("1") && BuddyPreferences.isLock_Space_Create();
	}

	public static boolean isSpace_Sharing_Locked() {
		return !BuddyPreferences.getGroupType().equals("1") && BuddyPreferences.isLock_Space_Share();		
	}
	
	
	public static boolean isBadStudentLock() {
		return !BuddyPreferences.getGroupType().equals("1") && BuddyPreferences.isLock_SignOut() && BuddyPreferences.isBadStudent();		
	}
	
	public static void enableBadStudentMode(Context context){
		if(!BuddyPreferences.getGroupType().equals("1")){
			LOG.warn("enableBadStudentMode Situation , This is a bad student");
			if(context == null){
				context = AppAktvtyStatus.getMintAppContext();
			}
			BuddyPreferences.setBadStudent(true);
			// With the bad-student flag now set, the re-derived mode is already true whenever a
			// user name is set and sign-out locking is on, so setDeviceControlMode runs only in
			// the other cases.
			if(!isDeviceControlMode()){
				DeviceControl.setDeviceControlMode(true);
			}
			AppAktvtyStatus.updateMintAdminStatus();
			AppAktvtyStatus.restoreMintToForeground();
		}
	}
	
	public static void disableBadStudentMode(Context context){
		if(context == null){
			context = AppAktvtyStatus.getMintAppContext();
		}
		// Clears the flag even for group "1" users, then calls shallMintLock on a new
		// MintTimeManager before refreshing the admin status.
		BuddyPreferences.setBadStudent(false);
		MintTimeManager mintTimeManager = new MintTimeManager();
		mintTimeManager.shallMintLock();
		AppAktvtyStatus.updateMintAdminStatus();
	}
	
	
	public static void closeSysDialogs(){
		if(!BuddyPreferences.getGroupType().equals("1")){
			// Broadcasts the platform close-system-dialogs action with an extra that marks it as
			// sent from here; group "1" users are skipped.
			Intent closeDialog = new Intent( Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			closeDialog.putExtra("MINT_ACTION_CLOSE_SYSTEM_DIALOGS", true);
			AppAktvtyStatus.getMintAppContext().sendBroadcast(closeDialog);
			LOG.debug("Forcibly Closing System Dialogs ");
		}
	}

	public static boolean isDeviceAdminPresent() {
		return deviceAdminPresent;
	}

	public static void setDeviceAdminPresent(boolean deviceAdmin) {
		// Only stored here; this class reads it nowhere except through the getter.
		DeviceControl.deviceAdminPresent = deviceAdmin;
	}

}
