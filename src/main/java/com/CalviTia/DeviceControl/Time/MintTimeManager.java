/*
 * A sticky, bindable Android service that decides whether the device should be time-locked and
 * reports each change of that decision. onCreate prepares a partial wake lock, a ServerRequests, a
 * MintTimeUtils and a GMT device calendar. onStartCommand then runs calibration, shallMintLock and
 * a server time-lock request. shallMintLock picks a reference calendar (isUseDevCal), checks it
 * against the cloud calendar (isCalendarsAligned) and applies the weekday and lock/release times
 * from BuddyPreferences. It then switches DeviceControl mode, brings MainActivity forward, sends
 * an analytics event, runs the daily server check and queues a sendLockStatus task. Most of this
 * state is static, so every instance shares it.
 */
package com.CalviTia.DeviceControl.Time;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.CalviTia.DeviceControl.Actions.BootBroadcast;
import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.DeviceControl.Hardware.ScreenONOFF;
import com.CalviTia.Entities.LockStatus;
import com.CalviTia.Entities.Task;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Services.BlockingQueueService;
import com.CalviTia.Services.UploadDownloadQueue;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.MintTimeUtils;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.MainActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Because the lock flags, calendars and availability flag are static, an instance created with new
 * and used through shallMintLock reads and changes the same values as the running service.
 */
public class MintTimeManager extends Service {
	private static final Logger LOG = LoggerFactory.getLogger(MintTimeManager.class);
	/**
	 * Set in onCreate from the application context. shallMintLock fills it again when it is still
	 * null, which happens on an instance whose onCreate never ran.
	 */
	private static Context tmContext;
	/**
	 * Rebuilt on every time-lock pass of shallMintLock. TimeService_DailyChecked also creates it
	 * when null, and its isTimeLockUpdated flag gates the daily server call.
	 */
	private ServerRequests sr;
	
	/* ======================================================1======================================================= */
	private static PowerManager.WakeLock mWakeLock;
    /**
     * mWakeLock above and this manager are static, so all instances share one partial wake lock.
     * onStartCommand acquires it and onDestroy releases it.
     */
    private static PowerManager mPwrMgr;
    /**
     * Instance helper used for calibration, rebuilding the calendars and compareCalenders. The
     * calendars themselves are read through static MintTimeUtils getters.
     */
    private MintTimeUtils mintTimeUtils;
	/* =============================================================================================================== */
    private static int compareCals;	
	/**
	 * Assigned only in the time-lock branch of shallMintLock, just before that branch calls
	 * isMintForeground, which is the only reader.
	 */
	private AppAktvtyStatus aas;
	/**
	 * Created with new rather than by the framework. isMintForeground asks it isFinishing and
	 * isDestroyed on API 17 and above.
	 */
	private MainActivity mintMain;
	/**
	 * Holds "Locked" or "Unlocked" as the action of the analytics event sent when the lock
	 * decision flips.
	 */
	private static String analyticsAction = "";
	/**
	 * Becomes true when timeLocked flips. Only addSendLockStatusTaskToQueue clears it, after the
	 * task reaches a bound service, so an unsent change is retried on later passes.
	 */
	private static boolean lockStatusChanged = false;
	/**
	 * True from onCreate. onDestroy sets it false before restarting the service, and
	 * onStartCommand does nothing while it is false.
	 */
	private static boolean TimeServiceAvailable;
	/**
	 * Result of the last isCalendarsAligned call. It starts false and is left unchanged when
	 * compareCalenders returns 3.
	 */
	private static boolean alignCalendars = false;
	/**
	 * Kept in GMT, so the weekday, hour and minute read from it are GMT fields and not the
	 * device's local time.
	 */
	public static Calendar deviceCalendar ;
	/**
	 * Result of the last isUseDevCal comparison. It keeps its old value when compareCalenders
	 * returns 3.
	 */
	private static boolean useDevCal;
	private static boolean oldtimeLocked;
	/**
	 * timeLocked is the current lock decision. oldtimeLocked is its value at the start of a pass,
	 * used to detect a flip.
	 */
	private static boolean timeLocked;
	/**
	 * Set from the weekday flag for today on each full pass. DAY_OF_WEEK is always 1 to 7, and all
	 * seven are matched.
	 */
	private boolean dayLocker;
	/**
	 * True when the lock comes from the parent flag rather than the schedule. It decides the lock
	 * type and locker id of the queued status.
	 */
	private boolean lockStatusChangedFromParent = false;

	public boolean isLockStatusChangedFromParent() {
		return lockStatusChangedFromParent;
	}

	public void setLockStatusChangedFromParent( boolean lockStatusChangedFromParent) {
		this.lockStatusChangedFromParent = lockStatusChangedFromParent;
	}

	/**
	 * Does no setup; fields are filled in onCreate or lazily in shallMintLock.
	 */
	public MintTimeManager(){
		
	}
	
	/**
	 * The same binder is returned to every client. Its getServerInstance hands back this running
	 * service, so bound clients can call shallMintLock on it directly.
	 */
	private final IBinder timeBinder = new LocalBinder();
	
	/** Methods for clients */
	public class LocalBinder extends Binder {
		public MintTimeManager getServerInstance(){
			return MintTimeManager.this;			
		}
	}
	
	@Override
	public IBinder onBind(Intent intent){
		return timeBinder;		
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// The application context is used rather than the service, so later startService calls and
		// ServerRequests do not hold this service instance.
		tmContext = AppAktvtyStatus.getMintAppContext();
		mPwrMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off. Each onCreate
		// replaces the static lock with a new one.
		mWakeLock = mPwrMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MintTimeManagerWakeLock");
				
		mintMain = new MainActivity();

		sr = new ServerRequests(tmContext);	
		
		/*
		 * mintTimeUtil is used to handle :
		 * calibration and Calendar comparison.
		 * */
		mintTimeUtils = new MintTimeUtils();
		 
		// onStartCommand only does work while this flag is true.
		setTimeServicesAvailable(true);
		
		// Uses a GMT calendar, so the hour and minute compared with the lock settings are GMT
		// values.
		deviceCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		/* ======================================================1======================================================= */
		if (isTimeServicesAvailable()){					
			/** released at onDestroy */
			if (!mWakeLock.isHeld()) {
				mWakeLock.acquire();
			}
			// With no stored user name or password no lock check runs, but the wake lock taken
			// above is still held until onDestroy.
			if (BuddyPreferences.getUserName().isEmpty() || BuddyPreferences.getPassword().isEmpty()){
				LOG.warn(" - NoUser Found !! - No need to start Services");
			}else{				
				// Calibration runs before shallMintLock reads the MintTimeUtils calendars, and the
				// server time-lock request comes after the local decision.
				mintTimeUtils.mintRestartCalibration();
				shallMintLock();
				sr.getTimeLock();
			}
		/* =============================================================================================================== */
		}
		// START_STICKY asks the system to recreate the service after it is killed for memory.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy(){
		/* ====================================================2========================================================= */
		if (DeviceControl.isDeviceControlMode()) {
			// The flag is static. The new instance started below sets it back to true in its own
			// onCreate.
			setTimeServicesAvailable(false); // means will disable this instance
			Intent d = new Intent(tmContext, MintTimeManager.class);
			d.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			d.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			d.setAction("android.intent.action.MAIN");
			// Restarting the service only while device control mode is on keeps the lock checks
			// running while the device is locked.
			tmContext.startService(d);	
		}
		// the wake lock is only held when onStartCommand acquired it
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		super.onDestroy();
	}	
		
	/**
	 * Decides, from the time lock settings and the calendars, whether the device is locked
	 * and reports lock status changes.
	 */
	public synchronized void shallMintLock() {
		// The full schedule logic runs only for group type "2" time-lock users. Other users of
		// that group follow only the parent lock flag. Any other group type is just logged.
		boolean calendarsInitializationError = false;
		if (!BuddyPreferences.getUserName().equals("")
				|| !BuddyPreferences.getUserName().isEmpty()) {
			if (BuddyPreferences.getGroupType().equals("2")) {
				if (BuddyPreferences.isTimeLock_User()) {

					/* ====================set all Contexts and helpers==================== */
					if (tmContext == null) {
						tmContext = AppAktvtyStatus.getMintAppContext();		
					}
					
					// The helpers are rebuilt on every pass, so this method also works on an
					// instance that never went through onCreate.
					sr = new ServerRequests(tmContext);		
					
					mintMain = new MainActivity();					
					aas = new AppAktvtyStatus();
					mintTimeUtils = new MintTimeUtils();
					
					// Reset to the current time in GMT on each pass. Below it is either kept or
					// overwritten with the reference calendar's time.
					deviceCalendar = Calendar.getInstance();
					deviceCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));

					/* =================================================================== */	
					/*
					 * Now proceed with the testing ... days , hours , minutes
					 * and so on
					 */
					int net_todayis = MintTimeUtils.getNet_todayIs();
					MintTimeUtils.getNet_HOUR_OF_DAY();
					MintTimeUtils.getNet_MINUTE();
					
					int mintCloud_todayis = MintTimeUtils.getMintCloud_todayIs();
					MintTimeUtils.getMintCloud_HOUR_OF_DAY();
					MintTimeUtils.getMintCloud_MINUTE();
					
					int user_todayis = MintTimeUtils.getUser_todayIs();
					MintTimeUtils.getUser_HOUR_OF_DAY();
					MintTimeUtils.getUser_MINUTE();
										
					/*
					 * ================= Handling Calendars Initialization =================
					 */
					if ((net_todayis == 0) || (mintCloud_todayis == 0) || (user_todayis == 0)) {
					// should Re-Initialize ... exceptional case , should not ever hit .
						LOG.warn("Calendars initialization ERROR");
						// A day value of 0 from any of the three calendars means they are not
						// initialised. They are rebuilt and the lock decision is skipped, so
						// timeLocked keeps its previous value until the next pass.
						calendarsInitializationError = true;
						
						mintTimeUtils.netCalendar();
						mintTimeUtils.mintCloudCalender();
						mintTimeUtils.userCalendar();
					}					
					
					if(calendarsInitializationError == false) {
						// With automatic time on and the device clock close to the reference
						// calendar, the device clock is trusted. Otherwise calibration is switched
						// on and deviceCalendar takes the reference time.
						if (mintTimeUtils.isAutoTimeEnabled() && isUseDevCal()) {
							MintTimeUtils.setCalibrate(false);												
						} else {
							MintTimeUtils.setCalibrate(true);		
							// When automatic time is off, the && above skipped isUseDevCal. This
							// call makes it choose TempCal before TempCal is read on the next
							// line.
							isUseDevCal();
							// Only the milliseconds are copied, so deviceCalendar stays a separate
							// Calendar object and keeps its own time zone.
							deviceCalendar.setTimeInMillis(MintTimeUtils.getTempCal().getTimeInMillis());
							if (!deviceCalendar.getTimeZone().equals(TimeZone.getTimeZone("GMT"))){
								deviceCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
							}
							MintTimeUtils.setUserCalendar(deviceCalendar);
							
							MintTimeUtils.getUser_todayIs();
							MintTimeUtils.getUser_HOUR_OF_DAY();
							MintTimeUtils.getUser_MINUTE();							
						}
						
						// Hours...
						int todayis = deviceCalendar.get(Calendar.DAY_OF_WEEK);	
						int hourofDayIs = deviceCalendar.get(Calendar.HOUR_OF_DAY);
						// minutes...
						int minuteIs = deviceCalendar.get(Calendar.MINUTE);
						
						// The lock window runs from lock_Hour:lock_Min to release_Hour:release_Min
						// on days whose weekday flag is set.
						int lock_Hour = BuddyPreferences.getTimeLock_Lock_Hours();
						int lock_Min = BuddyPreferences.getTimeLock_Lock_Minutes();
						int release_Hour = BuddyPreferences.getTimeLock_Release_Hours();
						int release_Min = BuddyPreferences.getTimeLock_Release_Minutes();
						
						BuddyPreferences.getTimeLock_DailyUpdate_Hours();
						BuddyPreferences.getTimeLock_DailyUpdate_Minutes();
						
						if (todayis == Calendar.SATURDAY) {
							dayLocker = BuddyPreferences.isTimeLock_day_SAT();		
						} else if (todayis == Calendar.SUNDAY) {
							dayLocker = BuddyPreferences.isTimeLock_day_SUN();	
						} else if (todayis == Calendar.MONDAY) {
							dayLocker = BuddyPreferences.isTimeLock_day_MON();
						} else if (todayis == Calendar.TUESDAY) {
							dayLocker = BuddyPreferences.isTimeLock_day_TUS();
						} else if (todayis == Calendar.WEDNESDAY) {
							dayLocker = BuddyPreferences.isTimeLock_day_WED();
						} else if (todayis == Calendar.THURSDAY) {
							dayLocker = BuddyPreferences.isTimeLock_day_THS();
						} else if (todayis == Calendar.FRIDAY) {
							dayLocker = BuddyPreferences.isTimeLock_day_FRI();
						}					
						
						// Saved before the decision so a flip can be detected after it, which
						// triggers analytics and the status task.
						oldtimeLocked = timeLocked;
						
						/* 
						 * we check mint-cloud and User calendar alignment here
						 * */
						if(MintTimeUtils.getMintCloudCalendar() != deviceCalendar){
							// The != compares object references, not times. Alignment is
							// recomputed whenever the cloud calendar is a different object from
							// deviceCalendar; otherwise alignCalendars keeps its last value.
							isCalendarsAligned(MintTimeUtils.getMintCloudCalendar(),deviceCalendar);
						}
						// Misaligned calendars put the device into bad-student mode unless device
						// control mode is already on. This branch leaves timeLocked untouched.
						if(!isAlignCalendars()){				
							if (!DeviceControl.isDeviceControlMode()){
								/** Calendars still not aligned: it is an ERROR lock */
								LOG.warn("Calendars ERROR Lock !!! Mint Cloud Calendar is Not equal device Calendar even after adjustment");
								DeviceControl.enableBadStudentMode(AppAktvtyStatus.getMintAppContext());
							}
							
						}else{
							// A bad-student lock overrides the schedule; the else branch further
							// down forces the lock on.
							if (!DeviceControl.isBadStudentLock()){
								// Check - day - Hour - Min
								if (dayLocker) {
									if (hourofDayIs < lock_Hour) {
										//Time  < Locker Time
										 LOG.debug("-1-");
										timeLocked = false;
									} 
									
									// In the lock hour, when it differs from the release hour, the
									// lock starts at lock_Min. With lock 21:30, 21:29 is unlocked
									// and 21:30 is locked.
									if (hourofDayIs == lock_Hour && hourofDayIs != release_Hour)  {
										 LOG.debug("-2- | -3-");
										//time < Lock Minute
										if (minuteIs < lock_Min) {
											LOG.debug("-2-");
											timeLocked = false;										
										}
										//time >= Lock Minute
										if (minuteIs >= lock_Min) {
											LOG.debug("-3-");
											timeLocked = true;
										}
									} 
									
									// Any hour strictly between the lock and release hours is
									// fully locked.
									if ((hourofDayIs > lock_Hour) && hourofDayIs < release_Hour) {
										 LOG.debug("-4-");
										timeLocked = true;
									}
									
									//time is the release hour
									// but != to lock hour
									if (hourofDayIs != lock_Hour && hourofDayIs == release_Hour) {
										 // In the release hour the device stays locked until
										 // release_Min. With release 23:00, every minute of hour
										 // 23 is at or after 0, so hour 23 is unlocked.
										 LOG.debug("-5- | -6-");
										//Time Minute < Release Minute
										if (minuteIs < release_Min) {
											LOG.debug("-5-");
											timeLocked = true;
										} 
										//Time Minute >= Release Minute
										if (minuteIs >=release_Min) {
											LOG.debug("-6-");
											timeLocked = false;
										}
									}
									
									if (hourofDayIs > release_Hour) {
										 LOG.debug("-7-");
										// time > Release
										timeLocked = false;
									} 
									
									// When lock and release share an hour, only minutes from
									// lock_Min up to, but not including, release_Min lock. With
									// 21:10–21:40: 21:05 is unlocked, 21:20 locked, 21:45
									// unlocked.
									if ((hourofDayIs == release_Hour)&&(hourofDayIs == lock_Hour)) {
										 LOG.debug("-8- | -9- | -10-");
										//time minute < lock minute 
										if (minuteIs < lock_Min) {
											 LOG.debug("-8-");
											timeLocked = false;
										}
										// Time minute >= lock minute && < Release minute
										if (minuteIs >= lock_Min && minuteIs < release_Min) {
											LOG.debug("-9-");
											timeLocked = true;
										}
										// Time minute >= Release minute 
										if (minuteIs >= release_Min) {
				 							LOG.debug("-10-");
											timeLocked = false;
										}
									} 
								} else {
									LOG.debug("-11-");
									 
									timeLocked = false;
								}
								
								// The parent flag turns an unlocked schedule into a parent lock
								// and keeps device control mode on. Without that flag, device
								// control mode is switched off.
								if(!timeLocked){
									if(BuddyPreferences.isTime_lock_FromParent()){
										if (!DeviceControl.isDeviceControlMode()){	
											DeviceControl.setDeviceControlMode(true);
											LOG.debug("-12 1/2-");
										}else{
											LOG.debug("-12 2/2-");
										}
										lockStatusChangedFromParent = true;
										timeLocked = true;
									}else{
										if(DeviceControl.isDeviceControlMode()){
											DeviceControl.setDeviceControlMode(false);
										}
										LOG.debug("-13-");
										lockStatusChangedFromParent = false;
										timeLocked = false;
									}
								} else {
									// A schedule lock is not a parent lock. Device control mode is
									// switched on if a restart left it off.
									lockStatusChangedFromParent = false;
									if (!DeviceControl.isDeviceControlMode()){
										// restarted
										DeviceControl.setDeviceControlMode(true);
										LOG.debug("-14 1/2-");
										timeLocked = true;
									} else {
										LOG.debug("-14 2/2-");
									}
									timeLocked = true;
								}
							}else {
								// Bad-student lock: the device stays locked with device control
								// mode on, and it is reported as a non-parent lock.
								if (!DeviceControl.isDeviceControlMode()) {
									LOG.debug("-15 1/2-");
									DeviceControl.setDeviceControlMode(true);
								} else {
									LOG.debug("-15 2/2-");
								}
								lockStatusChangedFromParent = false;
								timeLocked = true;	
							}						
						}
						
						/* =======================Forcing Mint to be ROOT as ForeGround Running APP ===================== */
						isMintForeground();
						/* ==============================Lock status change and Daily Check============================================================================== */
						if(timeLocked != oldtimeLocked) {
							// Reporting happens only on a flip, so passes that keep the same
							// decision send nothing.
							lockStatusChanged = true;
							if(timeLocked) {
								analyticsAction = "Locked";
							} else {
								analyticsAction = "Unlocked";
							} 
							// Minutes are not zero-padded; hour 21 and minute 5 give " Time :
							// 21:5".
							String time = " Time : " + hourofDayIs + ":" + minuteIs;
							LOG.info("Google Analytics Actions , analyticsAction : " + analyticsAction);
							/** Enable google analytics **/
							/* ----------------------------------------------------------------------------------------------- */
							LOG.info("Google Analytics Actions , Time Control lock : " + analyticsAction + time);
							EasyTracker easyTracker = EasyTracker.getInstance(tmContext);
							// The event uses "Time Control lock" as both category and label, with
							// the action Locked or Unlocked and no value.
							easyTracker.send(MapBuilder.createEvent("Time Control lock", 
							     analyticsAction,
							     "Time Control lock",
							     null).build());
							/* ----------------------------------------------------------------------------------------------- */
						}
						
						// The daily server check runs only on passes where the calendars were
						// initialised.
						TimeService_DailyChecked();
					}
					
					/* =======================================================================	*/
					LOG.debug("lockStatusChanged " + lockStatusChanged);
					// If no queue service is bound, the queue services are restarted first. The
					// status task is queued only when a bound service exists; otherwise
					// lockStatusChanged stays true for a later pass.
					checkBoundService();
					/* ======================================================= */
					if (lockStatusChanged && ExecuteBind.mBoundService != null) {
						LOG.debug("addSendLockStatusTaskToQueue -1-");
						addSendLockStatusTaskToQueue (lockStatusChangedFromParent);
					}
				} else {
					// For a non-time-lock user the parent flag alone locks the device and forces
					// device control mode on. lockStatusChangedFromParent is set only when the
					// decision flips.
					if(BuddyPreferences.isTime_lock_FromParent()){
						LOG.debug("Although it is not a time lock user, the user is locked from parent");
						oldtimeLocked = timeLocked;
						timeLocked = BuddyPreferences.isTime_lock_FromParent();
						DeviceControl.setDeviceControlMode(true); 
						if(timeLocked != oldtimeLocked) {
							lockStatusChanged = true;
							lockStatusChangedFromParent = true;
						}
						checkBoundService();
						/* ======================================================= */
						if (lockStatusChanged && ExecuteBind.mBoundService != null) {
							LOG.debug("addSendLockStatusTaskToQueue -2-");
							addSendLockStatusTaskToQueue (lockStatusChangedFromParent);
						}
					}else{
						// The parent flag has just read false in this branch, so timeLocked and
						// device control mode follow that value. lockStatusChangedFromParent is
						// not reset here, so a queued task keeps the lock type left by the
						// previous pass.
						LOG.debug("THIS USER IS A FREE USER -> NOT IN A TIME CONTROL GROUP");		
						oldtimeLocked = timeLocked;
						timeLocked  = BuddyPreferences.isTime_lock_FromParent();
						DeviceControl.setDeviceControlMode(BuddyPreferences.isTime_lock_FromParent()); 
						if(timeLocked != oldtimeLocked) {
							lockStatusChanged = true;
						}
						checkBoundService();
						/* ======================================================= */
						if (lockStatusChanged && ExecuteBind.mBoundService != null) {
							LOG.debug("addSendLockStatusTaskToQueue -3-");
							addSendLockStatusTaskToQueue (lockStatusChangedFromParent);
						}
					}
				}
			} else {
				// Any group type other than "2" gets no lock decision at all.
				LOG.warn("This user is of Group Type : " +  BuddyPreferences.getGroupType());
			}
		}
	}
	
	/**
	 * Wraps a single LockStatus in a "sendLockStatus" Task. A parent lock uses type 1 with the
	 * parent id; other locks use type 0 with the group id as a string. The locked value is
	 * timeLocked at the moment of the call.
	 */
	private void addSendLockStatusTaskToQueue(boolean lockStatusChangedFromParent) {
		Task task = new Task();
		task.setType("sendLockStatus");
		ArrayList<Object> objects = new ArrayList<Object>();
		LockStatus lockStatus = new LockStatus();
		if(lockStatusChangedFromParent){
			lockStatus.setLockType(1);
			lockStatus.setLockerId(BuddyPreferences.getParentId());
		}else{
			lockStatus.setLockType(0);
			lockStatus.setLockerId(String.valueOf(BuddyPreferences.getGroupId()));
		}
		lockStatus.setLocked(timeLocked);	
		objects.add(lockStatus);
		task.setObjects(objects);
		// The priority is the current epoch time in milliseconds, as a string.
		task.setPriority(String.valueOf(System.currentTimeMillis()));
		LOG.debug(String.format("Adding sendLockStatus task to queue %s",
				lockStatus.toString()));
		if(ExecuteBind.mBoundService != null){
			LOG.debug("ExecuteBind.mBoundService != null -2-");
			ExecuteBind.mBoundService.addTask(task);
			// The change is marked as reported only after the task reaches the bound service.
			lockStatusChanged = false;						
		}else{
			// With no bound service the task is dropped, and lockStatusChanged stays true, so the
			// next pass builds it again.
			AppAktvtyStatus.restoreMintToForeground();
			checkBoundService();
		}
	}
	
	/** Restore MainActivity To the Front */
	private void isMintForeground() {
		// Acts only while device control mode is on, the device is locked and the app is not in
		// the foreground. The first time after boot it forces MainActivity and counts the boot;
		// after that it restores the app only while the screen is on.
		if(DeviceControl.isDeviceControlMode()){
			if (timeLocked) {
				if (!aas.getBoolean_Foreground()) {				
					if (!BootBroadcast.isBooted()) {
						AppAktvtyStatus.forceMintMain();
						BootBroadcast.setBootCount(BootBroadcast.getBootCount() + 1);// counted from Boot
						BootBroadcast.setBooted(true);
					} else {
						boolean isScreenONOFF = ScreenONOFF.isScreenStatus();
						if(isScreenONOFF){
							// Activity.isDestroyed exists only from API 17, so older versions
							// check just the static mainOnDestroyAtDeviceControlMode flag.
							if(Build.VERSION.SDK_INT >= 17){
								if (!mintMain.isFinishing()
										&&!mintMain.isDestroyed()
										&& MainActivity.mainOnDestroyAtDeviceControlMode ==false) {
									AppAktvtyStatus.restoreMintToForeground();
								}
							}else{
								MintTimeManager.LOG.debug("@MintTimeManager- API<17 MainActivity MainActivity.mainOnDestroyAtDeviceControlMode : " + MainActivity.mainOnDestroyAtDeviceControlMode);
								if (MainActivity.mainOnDestroyAtDeviceControlMode == false) {
									MintTimeManager.LOG.debug("@MintTimeManager- API<17 Periodical check for restoreMintToForeground ? ");
									AppAktvtyStatus.restoreMintToForeground();
								}
							}
						}
					}		    			
				}
			}
		}
	}
	
	/**
	 * Time Service Daily Checked once a day at the daily update time:
	 * requests the time lock from the server, or locks the device
	 * when the server is not reachable.
	 */
	private synchronized void TimeService_DailyChecked(){
		/* =================================================================== */
		Calendar.getInstance();
		// The daily window is judged on the internet calendar in GMT, not on deviceCalendar.
		Calendar cal = mintTimeUtils.getInternetCalendar();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		int hourofDayIs = cal.get(Calendar.HOUR_OF_DAY);
		int minuteIs = cal.get(Calendar.MINUTE);
		
		/* =================================================================== */
		
		int daily_Hour = BuddyPreferences.getTimeLock_DailyUpdate_Hours();
		int daily_Min = BuddyPreferences.getTimeLock_DailyUpdate_Minutes();
		
		if (hourofDayIs == daily_Hour) {
			// The call window is three minutes long. Daily update 03:15 matches 03:15, 03:16 and
			// 03:17, and isTimeLockUpdated limits the work to while it is still false.
			if(minuteIs == daily_Min || minuteIs == (daily_Min +1) ||minuteIs == (daily_Min +2)){				
				if(sr == null){
					sr = new ServerRequests(AppAktvtyStatus.getMintAppContext());
				}
				
				if(sr.isTimeLockUpdated() == false){
					LOG.info("Periodic call for Server TimeService");
					// When the server is not alive for a time-lock user with lock-on-sign-out set,
					// the call counter is reset and bad-student mode locks the device instead of
					// calling the server.
					if(!sr.isAlive() && BuddyPreferences.isTimeLock_User() && BuddyPreferences.isLock_SignOut()){
						LOG.debug("Periodic call for Server TimeService Failed , Will Lock the Device");
						ServerRequests.timeServerCallCount = 0;
						DeviceControl.enableBadStudentMode(AppAktvtyStatus.getMintAppContext());
					}else{				
						sr.getTimeLock();
					}				
				}
			}else{
				// Later in the same hour the flag is cleared, so the window fires again the next
				// day.
				if(sr.isTimeLockUpdated() == true){					
					LOG.info("Resetting Periodic call for Server TimeService");
					sr.setTimeLockUpdated(false);
				}			
			}
			/* ======================================================== */
		}else if((hourofDayIs > daily_Hour || hourofDayIs < daily_Hour) && sr.isTimeLockUpdated()){				
			// In any other hour the flag is cleared as well.
			sr.setTimeLockUpdated(false);
		}
	}
	
	/**
	 * Picks the most recently updated calendar as the reference calendar and
	 * checks whether the device calendar is close enough to it.
	 */
	private boolean isUseDevCal(){
		// The calendar whose daily update time is later becomes TempCal. A later internet update
		// is used only when its weekday and hour match the cloud calendar; equal times pick the
		// cloud calendar.
		if(BuddyPreferences.getServerUTC_Latest_DailyUpdate() > BuddyPreferences.getNetUTC_Latest_DailyUpdate()){
			/*
			 * Server calendar chosen as it has been updated latest
			 */
			MintTimeUtils.setTempCal(MintTimeUtils.getMintCloudCalendar());
		}else if(BuddyPreferences.getServerUTC_Latest_DailyUpdate() < BuddyPreferences.getNetUTC_Latest_DailyUpdate()){
			/*
			 * Internet calendar chosen as it has been updated latest,
			 * unless its day or hour differs from the Mint cloud calendar
			 */
			if(MintTimeUtils.getInternetCalendar().get(Calendar.DAY_OF_WEEK) != MintTimeUtils.getMintCloudCalendar().get(Calendar.DAY_OF_WEEK)){
				MintTimeUtils.setTempCal(MintTimeUtils.getMintCloudCalendar());
			}else if(MintTimeUtils.getInternetCalendar().get(Calendar.HOUR_OF_DAY) != MintTimeUtils.getMintCloudCalendar().get(Calendar.HOUR_OF_DAY)){
				MintTimeUtils.setTempCal(MintTimeUtils.getMintCloudCalendar());
			}else{
				MintTimeUtils.setTempCal(MintTimeUtils.getInternetCalendar());				
			}
		}else if(BuddyPreferences.getServerUTC_Latest_DailyUpdate() == BuddyPreferences.getNetUTC_Latest_DailyUpdate()){
			/* Same update time: the Mint cloud calendar is used */
			MintTimeUtils.setTempCal(MintTimeUtils.getMintCloudCalendar());
		}
		
		// A result of 3 from compareCalenders leaves useDevCal unchanged, as noted below.
		compareCals= mintTimeUtils.compareCalenders(deviceCalendar, MintTimeUtils.getTempCal());
		
		// When compareCalenders fails (3), useDevCal is not touched and keeps its value from the
		// previous call.
		if (compareCals != 3) {
			if(deviceCalendar.get(Calendar.DAY_OF_WEEK) == MintTimeUtils.getTempCal_todayIs()){
				if(deviceCalendar.get(Calendar.HOUR_OF_DAY) == MintTimeUtils.getTempCal_HOUR_OF_DAY()){
					// The device clock is trusted within five minutes on the same weekday and
					// hour. Device 14:07 against 14:03 gives extraTime 4, so it is used. Device
					// 14:58 against 15:01 is only three minutes apart but in a different hour, so
					// it is rejected.
					int extraTime = deviceCalendar.get(Calendar.MINUTE) - MintTimeUtils.getTempCal_MINUTE();
					if(deviceCalendar.get(Calendar.MINUTE) == MintTimeUtils.getTempCal_MINUTE()){
						/* Device Calendar used if the days, hours and minutes are the same */
						setUseDevCal(true);
					}else if(extraTime >= -5 && extraTime <= 5 ){
						/* Device Calendar used if the hours and days are the same and the minutes between -5 , 5 minutes of the same minutes*/
						setUseDevCal(true);
					}else{
						setUseDevCal(false);
					}
				}else{
					setUseDevCal(false);
				}
			}else{
				setUseDevCal(false);
			}
		}
		return useDevCal;
	}	
	
	
	/**
	 * @param useDevCal the useDevCal to set
	 */
	private static void setUseDevCal(boolean useDevCal) {
		MintTimeManager.useDevCal = useDevCal;
	}
	
	
	/**
	 * @return the time service availability
	 */
	public boolean isTimeServicesAvailable() {
		return TimeServiceAvailable;
	}

	/**
	 * @param timeServiceAvailability the time service availability to set
	 */
	private void setTimeServicesAvailable(boolean timeServiceAvailability) {
		TimeServiceAvailable = timeServiceAvailability;
	}
	
	/**
	 * To check if deviceCalendar and mintCloudCalendar are aligned 
	 * @return the alignCalendars
	 */
	private static boolean isAlignCalendars() {
		return alignCalendars;
	}

	/**
	 * @param alignCalendars the alignCalendars to set
	 */
	private static void setAlignCalendars(boolean alignCalendars) {
		MintTimeManager.alignCalendars = alignCalendars;
	}


	/**
	 * @param calendar1 
	 * @param calendar2
	 * Compare calendar1 and calendar2 to be on the same day, hour and minute
	 * @return the alignCalendars
	 */
	private boolean isCalendarsAligned(Calendar calendar1 , Calendar calendar2) {
		// Unlike isUseDevCal there is no tolerance here: weekday, hour and minute must all match.
		// A one-minute difference counts as misaligned, and shallMintLock then enables bad-student
		// mode unless device control mode is already on.
		compareCals= mintTimeUtils.compareCalenders(calendar1, calendar2);
		// When compareCalenders fails (3), alignCalendars is not touched and keeps its last value.
		// It starts as false. Equal calendars (0) are aligned.
		if (compareCals != 3) {
			// day
			if(calendar1.get(Calendar.DAY_OF_WEEK) == calendar2.get(Calendar.DAY_OF_WEEK)){
				// hour
				if(calendar1.get(Calendar.HOUR_OF_DAY) == calendar2.get(Calendar.HOUR_OF_DAY)){
					//minute
					if(calendar1.get(Calendar.MINUTE) == calendar2.get(Calendar.MINUTE)){
						/** If  calendar1 and calendar2 are aligned */
						setAlignCalendars(true);
					}else{						
						setAlignCalendars(false);
					}
				}else{
					setAlignCalendars(false);
				}
			}else{
				setAlignCalendars(false);
			}
		}
		return isAlignCalendars();
	}
	
	/**
	 * Starts the queue services again when no bound service is available
	 */
	private void checkBoundService() {
		if (ExecuteBind.mBoundService != null) {
			LOG.debug("ExecuteBind.mBoundService != null -1-");
		} else {
			// When all three services report started but none is bound, nothing is restarted and
			// only this warning is logged.
			LOG.warn("checkBoundService - ExecuteBind.mBoundService == null");
			/* In case the service was stopped because of memory */
			if (BlockingQueueService.serviceStarted == false
					|| UploadDownloadQueue.serviceStarted == false
					|| XMPPService.serviceStarted == false) {
				// tmContext is still null when no pass has set it (a MintTimeManager made with new
				// before the service ran), so the app context stands in.
				ExecuteBind newContext = new ExecuteBind(tmContext != null ? tmContext : AppAktvtyStatus.getMintAppContext());
				newContext.execute(true, true, false);
			}
		}
	}	
	
}
