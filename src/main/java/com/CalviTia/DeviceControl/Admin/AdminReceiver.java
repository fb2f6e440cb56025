package com.CalviTia.DeviceControl.Admin;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminReceiver extends DeviceAdminReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(AdminReceiver.class);

    /**
     * Logs every received action before the default handling.
     *
     * @param context context
     * @param intent  intent
     */

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.debug("onReceive intent.getAction : "+ intent.getAction());

        super.onReceive(context, intent);
    }

    /**
     * Called when Administration is enabled; leaves BadStudent mode for a
     * signed-in user with lock sign-out.
     *
     * @param context context
     * @param intent  intent
     */
    @Override
    public void onEnabled(Context context, Intent intent) {
        LOG.error("onEnabled");

        // An empty user name or password counts as no signed-in user: only a toast is shown and
        // BadStudent mode is left as it is.
        if (BuddyPreferences.getUserName().isEmpty() || BuddyPreferences.getPassword().isEmpty()) {
            AlertBuilder.showLongToast(context, context.getString(R.string.admin_ForNoUser));
            LOG.warn(" - NoUser Found !! - No need to start Services");


        } else {

            LOG.debug("BuddyPreferences - Lock_SignOut : " + BuddyPreferences.isLock_SignOut());

            // Lock sign-out decides whether granting the administrator role lifts BadStudent mode;
            // without it, only a notice is shown.
            if (BuddyPreferences.isLock_SignOut()) {
                AlertBuilder.showLongToast(context, context.getString(R.string.admin_enabled));
                DeviceControl.disableBadStudentMode(context);
            }else{
                AlertBuilder.showLongToast(context, context.getString(R.string.admin_NoSchoolRules));
            }
        }


        // Default handling runs after the toast in every branch, including the no-user one.
        super.onEnabled(context, intent);
    }

    /**
     * Returns the warning shown when the user asks to remove the administrator
     * role; a stronger one for a signed-in user with lock sign-out.
     */
    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        String message = context.getString(R.string.admin_disable_warning);
        // With no signed-in user, the generic warning from above is returned unchanged.
        if (BuddyPreferences.getUserName().isEmpty() || BuddyPreferences.getPassword().isEmpty()) {

        } else if (BuddyPreferences.isLock_SignOut()) {
            LOG.error("onReceive onDisableRequested - bad Student");
            message = context.getString(R.string.admin_disable_warning_lock);
        }


        return message;
    }

    /**
     * When admin is removed, BadStudent mode is enabled for a signed-in user
     * with lock sign-out.
     */
    @Override
    public void onDisabled(Context context, Intent intent) {
        if (BuddyPreferences.getUserName().isEmpty() || BuddyPreferences.getPassword().isEmpty()) {
            AlertBuilder.showLongToast(context, context.getString(R.string.admin_disabled));
            LOG.warn(" - NoUser Found !! - No need to start Services");

        } else {
            // Mirror of onEnabled: losing the administrator role turns BadStudent mode on, but
            // only for a signed-in user with lock sign-out.
            if (BuddyPreferences.isLock_SignOut()) {
                AlertBuilder.showLongToast(context, context.getString(R.string.admin_disabled_lock));
                DeviceControl.enableBadStudentMode(context);
            }else{
                AlertBuilder.showLongToast(context, context.getString(R.string.admin_disabled));
            }
        }
    }

    /**
     * Component name of this receiver, using the app context if none is given
     *
     * @param context context
     * @return component name
     */

    public static ComponentName getComponentName(Context context) {
        ComponentName cN;
        // A null context falls back to the app context kept by AppAktvtyStatus.
        if (context == null) {
            context = AppAktvtyStatus.getMintAppContext();
        }

        // Only the package name is taken from the context, so every context of this app yields the
        // same component.
        cN = new ComponentName(context.getApplicationContext(), AdminReceiver.class);
        return cN;
    }


    /**
     * Check if this app has Administration active
     *
     * @return isAdminActive
     */
    public static boolean isUserAdmin() {
        // The policy manager comes from AppAktvtyStatus, so this works without a caller context.
        DevicePolicyManager mCompnentName = AppAktvtyStatus.getMintAdminPolicyManager();
        return mCompnentName.isAdminActive(getComponentName(AppAktvtyStatus.getMintAppContext()));
    }
}
