/*
 * Catches any uncaught throwable, logs it and saves state through SerializeDeSerialize. It then
 * either brings the app back to the foreground when device control is active, or relaunches
 * MainActivity as a new task. Last, it passes the throwable on to the handler that was the default
 * when this object was built. The context comes from AppAktvtyStatus, not from the constructor
 * argument.
 */
package com.CalviTia.Utils;

import android.content.Context;
import android.content.Intent;

import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.MainActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	@SuppressWarnings("deprecation")
	private final Logger LOG = LoggerFactory.getLogger(ExceptionHandler.class);

	private Thread.UncaughtExceptionHandler defaultUEH ;
	private Context ctx;

	public static boolean mintCrashed=false;
	
	private SerializeDeSerialize sRdSr;

	
	

	public ExceptionHandler(Context app) {
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		ctx= AppAktvtyStatus.getMintAppContext();
		sRdSr=SerializeDeSerialize.getInstance(ctx);
		
	}

	@Override
	@SuppressWarnings("deprecation")
	public void uncaughtException(Thread t, Throwable e) {
		// Writing the given error message

		LOG.error("=========================CRASH==================================");
		LOG.error("CRASH Error : ", e);
		sRdSr.serialize();
		if(BuddyPreferences.isDeviceControlStatus() || DeviceControl.isDeviceControlMode()){
			AppAktvtyStatus.addMiniRestoreWhiteHead();
			AppAktvtyStatus.restoreMintToForeground();
			mintCrashed=true;
		}else{
			Intent i = new Intent(ctx, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}
		
		MainActivity.signOut=false;
		// Delegating last lets the previous handler's crash handling run after state is saved and
		// the relaunch is requested.
		defaultUEH.uncaughtException(t, e);
	}

}
