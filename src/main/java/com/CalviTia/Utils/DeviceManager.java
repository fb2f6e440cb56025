package com.CalviTia.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facts about the device (model, screen, app version) and the app's locale switch.
 */
public class DeviceManager {

	private static final Logger LOG = LoggerFactory.getLogger(DeviceManager.class);

	/** Manufacturer and model, e.g. "samsung GT-P3110". */
	public static String getDeviceName() {
		String model = Build.MODEL;
		if (model != null && Build.MANUFACTURER != null && !model.startsWith(Build.MANUFACTURER)) {
			return Build.MANUFACTURER + " " + model;
		}
		return model;
	}

	/** Screen width in pixels. */
	public static int getDeviceWidth(Context ctx) {
		return ctx.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * The screen size class of Configuration: 1 small, 2 normal (phones), 3 large, 4 xlarge.
	 */
	public static int getResolution(Context ctx) {
		return ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/** Height of the system status bar in pixels, 0 when the system does not say. */
	public static int getStatusBarHeight(Activity activity) {
		Resources res = activity.getResources();
		int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? res.getDimensionPixelSize(resourceId) : 0;
	}

	/** versionCode of the installed app, 0 when it cannot be read. */
	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LOG.warn("version code not found", e);
			return 0;
		}
	}

	/**
	 * Switches the resources of ctx (and the default locale) to the language code ("en", "tr",
	 * "ar"). An empty code leaves the locale as it is.
	 */
	@SuppressWarnings("deprecation")
	public static void changeLocale(String language, Context ctx) {
		if (language == null || language.isEmpty()) {
			return;
		}
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Resources res = ctx.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
