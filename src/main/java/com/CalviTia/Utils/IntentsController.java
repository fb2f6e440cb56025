/*
 * Launches activities for the app from a single shared, lazily created controller. getInstance
 * creates that controller and captures an application-wide Context in a static field.
 * startMintActivity uses this Context when it is given a null Context. Both launch methods add
 * FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS when device control is on. Both catch and log every exception
 * instead of passing it back to the caller.
 */
package com.CalviTia.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.buddy.AppAktvtyStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntentsController {
    /**
     * volatile makes a fully constructed instance visible to other threads once the double-checked
     * lock in getInstance publishes it.
     */
    private static volatile IntentsController singletonInstance = null;
    private static Context icCtx;
    private static Intent icIntent = null;
    private static AppAktvtyStatus aas;

    private static final Logger LOG = LoggerFactory.getLogger(IntentsController.class);

    /**
     * Private, so the only way to create the instance is getInstance. The stored Context comes
     * from AppAktvtyStatus at first construction and is not refreshed afterwards.
     */
    private IntentsController() {
        setIcCtx(AppAktvtyStatus.getMintAppContext());

        icIntent = new Intent();
        aas = new AppAktvtyStatus();

        LOG.info("IntentsController() : Constructed");
    }

    public static IntentsController getInstance() {

        // Double-checked locking: the unlocked null test keeps later calls cheap, and the second
        // test inside the lock stops two threads from both constructing.
        if (singletonInstance == null) {
            synchronized (IntentsController.class) {
                if (singletonInstance == null) {
                    singletonInstance = new IntentsController();
                    LOG.info("IntentsController Instance() - singletonInstance - Created");
                }
            }
        } else {
            getIcCtx();
            // On later calls the static intent and status object are recreated if something has
            // set them to null, so the instance keeps working.
            if (icIntent == null)
                icIntent = new Intent();
            if (aas == null)
                aas = new AppAktvtyStatus();
        }
        return singletonInstance;
    }

    public static Context getIcCtx() {
        return icCtx;
    }

    private static void setIcCtx(Context icCtx) {
        IntentsController.icCtx = icCtx;
    }


    /**
     * Fire-and-forget launch: the caller gets no result or exception back, only log entries when
     * the launch fails.
     */
    public static void startMintActivity(Context context, Intent intent) {

        try {
            if (context == null) {
                // Falls back to the Context stored at construction; if getInstance has never run,
                // this is null and the NullPointerException from startActivity is caught and
                // logged below.
                context = getIcCtx();
            }
            LOG.debug("startMintActivity (context, intent) -1- intent : " + intent);
            LOG.debug("startMintActivity (context, intent) -1- intent.getFlags() : " + intent.getFlags());
            // The caller's intent is changed in place; with either device-control switch on, the
            // launched activity is left out of the recent-tasks list.
            if (BuddyPreferences.isDeviceControlStatus() || DeviceControl.isDeviceControlMode()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }

            context.startActivity(intent);
        } catch (ActivityNotFoundException ax) {
            LOG.error("ActivityNotFoundException IntentsController (context, intent)");
            LOG.error("ActivityNotFoundException IntentsController (context, intent) Cause: : " + ax.getCause());
            LOG.error("ActivityNotFoundException IntentsController (context, intent) Message " + ax.getMessage());
            LOG.error("ActivityNotFoundException : " + ax);
        } catch (NullPointerException nx) {
            LOG.error("NullPointerException IntentsController (context, intent)");
            LOG.error("NullPointerException IntentsController (context, intent) Cause: : " + nx.getCause());
            LOG.error("NullPointerException IntentsController (context, intent) Message " + nx.getMessage());
            LOG.error("NullPointerException : " + nx);
            nx.printStackTrace();
        } catch (IllegalStateException ix) {
            LOG.error("IllegalStateException IntentsController (context, intent)");
            LOG.error("IllegalStateException IntentsController (context, intent) Cause: : " + ix.getCause());
            LOG.error("IllegalStateException IntentsController (context, intent) Message " + ix.getMessage());
            LOG.error("IllegalStateException : " + ix);
        } catch (Exception x) {
            LOG.error("Exception IntentsController (context, intent)");
            LOG.error("Exception IntentsController (context, intent) Cause: : " + x.getCause());
            LOG.error("Exception IntentsController (context, intent) Message " + x.getMessage());
            LOG.error("Exception : " + x);
            x.printStackTrace();
        }

    }

    /**
     * Same flag handling and logging as startMintActivity, but it has no fallback for a null
     * activity. A null activity ends in the NullPointerException handler. The result comes back to
     * the activity's onActivityResult with requestCode.
     */
    public static void startMintActivityForResult(Activity activity, Intent intent, int requestCode) {
        try {
            LOG.debug("startMintActivityForResult (activity, context, intent) -2- intent : " + intent);
            LOG.debug("startMintActivityForResult (activity, context, intent) -2- intent.getFlags() : " + intent.getFlags());
            if (BuddyPreferences.isDeviceControlStatus() || DeviceControl.isDeviceControlMode()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
            LOG.debug("startMintActivityForResult (activity, context, intent) -2- intent : " + intent);

            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ax) {
            LOG.error("ActivityNotFoundException IntentsController (intent)");
            LOG.error("ActivityNotFoundException IntentsController (intent) Cause: : " + ax.getCause());
            LOG.error("ActivityNotFoundException IntentsController (intent) Message " + ax.getMessage());
            LOG.error("ActivityNotFoundException : " + ax);
        } catch (NullPointerException nx) {
            LOG.error("NullPointerException IntentsController (intent)");
            LOG.error("NullPointerException IntentsController (intent) Cause: : " + nx.getCause());
            LOG.error("NullPointerException IntentsController (intent) Message " + nx.getMessage());
            LOG.error("NullPointerException : " + nx);
            nx.printStackTrace();
        } catch (IllegalStateException ix) {
            LOG.error("IllegalStateException IntentsController (intent)");
            LOG.error("IllegalStateException IntentsController (intent) Cause: : " + ix.getCause());
            LOG.error("IllegalStateException IntentsController (intent) Message " + ix.getMessage());
            LOG.error("IllegalStateException : " + ix);
        } catch (Exception x) {
            LOG.error("Exception IntentsController (intent)");
            LOG.error("Exception IntentsController (intent) Cause: : " + x.getCause());
            LOG.error("Exception IntentsController (intent) Message " + x.getMessage());
            LOG.error("Exception : " + x);
            x.printStackTrace();
        }

    }
}
