/*
 * Stand-in for the GCM client library (com.google.android.gcm.GCMBroadcastReceiver, gcm.jar), which
 * no registry serves here. The manifest names it for the RECEIVE and REGISTRATION actions; it
 * hands the Intent, extras and all, to the app's intent service <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        GCMBaseIntentService.LOG.debug("GCMBroadcastReceiver action: " + intent.getAction());
        runIntentInService(context, intent);
    }

    /**
     * Starts <package>.GCMIntentService with the Intent's action and extras.
     */
    static void runIntentInService(Context context, Intent intent) {
        String className = context.getPackageName() + ".GCMIntentService";
        intent.setClassName(context.getPackageName(), className);
        context.startService(intent);
    }
}
