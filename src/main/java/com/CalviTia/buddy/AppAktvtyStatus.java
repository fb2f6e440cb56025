package com.CalviTia.buddy;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.CalviTia.DeviceControl.Actions.CloseSystemDialogs;
import com.CalviTia.DeviceControl.Actions.MintTickTock;
import com.CalviTia.DeviceControl.Actions.UserForeground;
import com.CalviTia.DeviceControl.Admin.AdminReceiver;
import com.CalviTia.DeviceControl.Hardware.BatteryChange;
import com.CalviTia.DeviceControl.Hardware.ScreenONOFF;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExceptionHandler;
import com.CalviTia.Utils.IntentsController;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Application. It opens the preferences, installs the crash handler, registers the receivers
 * that only work when registered at run time, and follows which activity is in front. Its statics
 * serve device control: bringing Mint back to the front, and the overlay "heads" drawn over other
 * apps (a transparent layer that takes every touch, a small white head that restores Mint).
 */
public class AppAktvtyStatus extends Application {

	private static final Logger LOG = LoggerFactory.getLogger(AppAktvtyStatus.class);

	private static Context mintAppContext;

	/** The activity last resumed; kept while it lives, so a tap on the notification can reopen it. */
	public static Activity resumedActivity;

	/** When AlertBuilder last showed a toast (epoch ms). */
	public static long latestToastTime = 0;

	private static boolean TRIM_MEMORY_UI_HIDDEN = false;
	private static int startedActivities = 0;
	private static int restoreRetryCount = 0;
	private static DevicePolicyManager mintAdminPolicyManager;

	private static Handler mainHandler;
	private static final List<Runnable> restorations = new ArrayList<Runnable>();

	private static View transparentLayerHead;
	private static View miniRestoreWhiteHead;

	public AppAktvtyStatus() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mintAppContext = getApplicationContext();
		mainHandler = new Handler(Looper.getMainLooper());
		new BuddyPreferences(this);
		mintAdminPolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		IntentsController.getInstance();

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				startedActivities++;
			}

			@Override
			public void onActivityResumed(Activity activity) {
				resumedActivity = activity;
				TRIM_MEMORY_UI_HIDDEN = false;
				// Mint is in front again: the layer that kept the user away is no longer needed.
				if (transparentLayerHead != null) {
					removeTransparentLayerHead();
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
				startedActivities--;
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				if (resumedActivity == activity) {
					resumedActivity = null;
				}
			}
		});

		// These broadcasts reach only receivers registered at run time.
		registerReceiver(new MintTickTock(), new IntentFilter(Intent.ACTION_TIME_TICK));
		IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screen.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(new ScreenONOFF(), screen);
		registerReceiver(new BatteryChange(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(new UserForeground(), new IntentFilter(Intent.ACTION_USER_FOREGROUND));
		registerReceiver(new CloseSystemDialogs(), new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		LOG.info("AppAktvtyStatus created");
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
			TRIM_MEMORY_UI_HIDDEN = true;
		}
	}

	public static Context getMintAppContext() {
		return mintAppContext;
	}

	/**
	 * A live activity or any non-activity context is answered as it is; a finishing activity (or
	 * null) is replaced by the activity in front, else by the app context.
	 */
	public static Context verifyContext(Context context) {
		if (context instanceof Activity) {
			if (!((Activity) context).isFinishing()) {
				return context;
			}
		} else if (context != null) {
			return context;
		}
		if (resumedActivity != null && !resumedActivity.isFinishing()) {
			return resumedActivity;
		}
		return mintAppContext;
	}

	/** True after the system said the app's UI went out of sight, until an activity resumes. */
	public static boolean isTRIM_MEMORY_UI_HIDDEN() {
		return TRIM_MEMORY_UI_HIDDEN;
	}

	/** True while one of the app's activities is visible. */
	public boolean getBoolean_Foreground() {
		return startedActivities > 0 && !TRIM_MEMORY_UI_HIDDEN;
	}

	public static int getRestoreRetryCount() {
		return restoreRetryCount;
	}

	public static void setRestoreRetryCount(int count) {
		restoreRetryCount = count;
	}

	public static DevicePolicyManager getMintAdminPolicyManager() {
		if (mintAdminPolicyManager == null) {
			mintAdminPolicyManager = (DevicePolicyManager) mintAppContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		}
		return mintAdminPolicyManager;
	}

	/** Reads again whether Mint is a device administrator. */
	public static void updateMintAdminStatus() {
		mintAdminPolicyManager = (DevicePolicyManager) mintAppContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		LOG.info("Mint admin active: " + AdminReceiver.isUserAdmin());
	}

	// ------------------------------------------------------------------ bringing Mint back

	/**
	 * Brings the screen the user was on back in front (MainActivity when there is none), from the
	 * main thread. Until it runs, cancelAllRestorationAsyncs can call it off.
	 */
	public static void restoreMintToForeground() {
		Runnable restore = new Runnable() {
			@Override
			public void run() {
				synchronized (restorations) {
					restorations.remove(this);
				}
				Class<?> target = MainActivity.class;
				if (resumedActivity != null && !resumedActivity.isFinishing()) {
					target = resumedActivity.getClass();
				}
				LOG.debug("restoring " + target.getSimpleName() + " to the foreground");
				Intent intent = new Intent(mintAppContext, target);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				IntentsController.startMintActivity(mintAppContext, intent);
			}
		};
		synchronized (restorations) {
			restorations.add(restore);
		}
		mainHandler.post(restore);
	}

	/** Starts MainActivity afresh on top of a cleared task, so it routes to the main screen. */
	public static void forceMintMain() {
		LOG.warn("forcing Mint to its main screen");
		Intent intent = new Intent(mintAppContext, MainActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		IntentsController.startMintActivity(mintAppContext, intent);
	}

	/** Calls off the restorations that have not run yet. */
	public static void cancelAllRestorationAsyncs() {
		synchronized (restorations) {
			for (Runnable restore : restorations) {
				mainHandler.removeCallbacks(restore);
			}
			restorations.clear();
		}
	}

	// ------------------------------------------------------------------ overlay heads

	/** Covers the screen with a transparent layer that takes every touch, until Mint is in front. */
	public static void addAllTransparentLayer() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (transparentLayerHead == null) {
					View layer = new View(mintAppContext);
					layer.setBackgroundColor(Color.TRANSPARENT);
					if (addHead(layer, headParams(WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.MATCH_PARENT))) {
						transparentLayerHead = layer;
					}
				}
			}
		});
	}

	public static void removeTransparentLayerHead() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				removeHead(transparentLayerHead);
				transparentLayerHead = null;
			}
		});
	}

	/** A small white head in the top corner; a tap on it brings Mint back. */
	public static void addMiniRestoreWhiteHead() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (miniRestoreWhiteHead == null) {
					View head = new View(mintAppContext);
					head.setBackgroundColor(Color.WHITE);
					head.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							restoreMintToForeground();
						}
					});
					int size = Math.round(48 * mintAppContext.getResources().getDisplayMetrics().density);
					if (addHead(head, headParams(size, size))) {
						miniRestoreWhiteHead = head;
					}
				}
			}
		});
	}

	/** The heads kept while the device is under control: the mini restore head. */
	public static void addDefaultRestoreHeads() {
		addMiniRestoreWhiteHead();
	}

	/** Takes every head off the screen (device control is over). */
	public static void removeDefaultRestoreHeads() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				removeHead(miniRestoreWhiteHead);
				miniRestoreWhiteHead = null;
				removeHead(transparentLayerHead);
				transparentLayerHead = null;
			}
		});
	}

	@SuppressWarnings("deprecation")
	private static WindowManager.LayoutParams headParams(int width, int height) {
		int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		return params;
	}

	/** Adds a view over other apps; false when the system refuses (no overlay permission). */
	private static boolean addHead(View head, WindowManager.LayoutParams params) {
		try {
			((WindowManager) mintAppContext.getSystemService(Context.WINDOW_SERVICE)).addView(head, params);
			return true;
		} catch (RuntimeException e) {
			LOG.warn("overlay head refused", e);
			return false;
		}
	}

	private static void removeHead(View head) {
		if (head == null) {
			return;
		}
		try {
			((WindowManager) mintAppContext.getSystemService(Context.WINDOW_SERVICE)).removeView(head);
		} catch (RuntimeException e) {
			LOG.warn("overlay head already gone", e);
		}
	}
}
