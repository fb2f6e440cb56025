/*
 * Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.EasyTracker), which no
 * registry serves here. One tracker per process; activity starts are kept as screen-view hits,
 * nothing leaves the device.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {

    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context ctx) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    /**
     * Records a screen view named after the activity's class.
     */
    public void activityStart(Activity activity) {
        send(new MapBuilder().set("&t", "appview").set("&cd", activity.getClass().getName()).build());
    }

    public void activityStop(Activity activity) {
        LOG.debug("activityStop: " + activity.getClass().getName());
    }
}
