/*
 * Stand-in for the GCM client library (com.google.android.gcm.GCMRegistrar, gcm.jar), which no
 * registry serves here. Registration contacts no push service: the registration id is made on the
 * device, kept in SharedPreferences and delivered to the app's GCMIntentService.onRegistered the
 * way a registration answer arrives.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    /**
     * Keeps the id already made on this device, or makes one, then hands the answer to the app's
     * intent service.
     */
    public static void register(Context context, String... senderIds) {
        String registrationId = getRegistrationId(context);
        if (registrationId.isEmpty()) {
            registrationId = UUID.randomUUID().toString();
            getPrefs(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
        }
        GCMBaseIntentService.LOG.info("registered for senders " + Arrays.toString(senderIds) + ": " + registrationId);
        Intent answer = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        answer.putExtra(GCMConstants.EXTRA_REGISTRATION_ID, registrationId);
        GCMBroadcastReceiver.runIntentInService(context, answer);
    }

    /**
     * The stored registration id, or "" when the device is not registered.
     */
    public static String getRegistrationId(Context context) {
        return getPrefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return getPrefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
