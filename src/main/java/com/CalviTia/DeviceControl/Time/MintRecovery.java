package com.CalviTia.DeviceControl.Time;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.AppAktvtyStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps MintTimeManager running and restarts itself while device control mode is on. State is
 * static, so every instance shares it.
 */
public class MintRecovery extends Service {

	/** The Local Binder */
	private final IBinder restartBinder = new LocalBinder();

	/** The instance Context */
	private static Context recoveryContext;

	/** The Constant LOG. */
	private static final Logger LOG = LoggerFactory
			.getLogger(MintRecovery.class);

	/** The Power Management Reference */
	private static PowerManager mPwrMgr;

	/** The Power Wake Lock */
	private static PowerManager.WakeLock mWakeLock;

	/**
	 * The Mint Recovery Enabler : -> this flag represents and query the working
	 * instance of Mint Recovery
	 */
	private static boolean MintRecoveryAvailable;

	/** The Mint Time Manager instances */
	private static MintTimeManager mntTimeMngr, mintTmMngr;

	@Override
	public IBinder onBind(Intent intent) {

		return restartBinder;
	}

	/**
	 * The Local Binder! : -> A binder instance for onBind Method
	 */
	public class LocalBinder extends Binder {

		public MintRecovery getServerInstance() {

			return MintRecovery.this;
		}
	}

	@Override
	public void onCreate() {

		super.onCreate();

		mntTimeMngr = new MintTimeManager();
		mintTmMngr = new MintTimeManager();
		// The app context is kept statically and used for every service start made here, including
		// the one from onDestroy.
		recoveryContext = AppAktvtyStatus.getMintAppContext();

		mPwrMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPwrMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"MintRecoveryWakeLock");

		// This flag gates all of onStartCommand. Until onCreate has run, start commands do
		// nothing.
		setMintRecoveryAvailable(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);

		// A redelivery only happens because of START_REDELIVER_INTENT below. It is logged and
		// otherwise treated like a fresh start.
		if (flags == START_FLAG_REDELIVERY) {
			LOG.warn(">>>> START_FLAG_REDELIVERY <<<<");
			LOG.warn(">>>> MintRecovery - onStartCommand - START_FLAG_REDELIVERY <<<<");
		}

		/*
		 * While Mint Recovery is available, hold the wake lock and make sure
		 * the Time Manager is running
		 */
		if (isMintRecoveryAvailable()) {
			// The partial wake lock keeps the CPU running with the screen off. It is released only
			// in onDestroy.
			mWakeLock.acquire();

			// If MintRecovery Started, Make Sure MintTimeManager is running ->
			// If not -> Start or Restart MintTimeManager
			if (!BuddyPreferences.getUserName().isEmpty()
					&& !BuddyPreferences.getPassword().isEmpty()) {

				// MintTimeManager is started only when it reports itself unavailable, which avoids
				// duplicate starts.
				if (!mintTmMngr.isTimeServicesAvailable()) {
					LOG.debug("MintRecovery is Starting MintTimeManager");
					Intent mintRecoveryIntent = new Intent(recoveryContext,
							MintTimeManager.class);
					recoveryContext.startService(mintRecoveryIntent);
				}
			}

			else {
				LOG.warn(" - NoUser Found !! - No need to start Services");
			}

		}

		// If the process is killed, the system recreates the service and redelivers the last
		// intent.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {

		/*
		 * While device control mode is active, Mint Recovery restarts itself
		 */

		LOG.debug("MintRecovery Service under Destruction... :( ");

		// The service restarts itself only in device control mode. Otherwise it simply stops.
		if (DeviceControl.isDeviceControlMode()) {

			// The new instance's onCreate sets this flag back to true.
			setMintRecoveryAvailable(false);

			Intent restartIntent = new Intent(this, MintRecovery.class);
			restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			restartIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			restartIntent.setAction(Intent.ACTION_MAIN);

			LOG.debug("!!! RESTARTING !!!! MintRecovery Service to itslef :P ");
			recoveryContext.startService(restartIntent);
		}

		// The wake lock is released after the restart request, so it is freed on both paths.
		mWakeLock.release();
		super.onDestroy();
	}

	/**
	 * Checks if MintRecovery is Available
	 * 
	 * @return true -> If Available
	 */
	public static boolean isMintRecoveryAvailable() {
		return MintRecoveryAvailable;
	}

	/**
	 * Sets the mint recovery available.
	 * 
	 * @param mintRecoveryAvailable
	 *            the new mint recovery available
	 */
	public static void setMintRecoveryAvailable(boolean mintRecoveryAvailable) {
		MintRecoveryAvailable = mintRecoveryAvailable;
	}
}
