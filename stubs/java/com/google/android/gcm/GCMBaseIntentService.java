/*
 * Stand-in for the GCM client library (com.google.android.gcm.GCMBaseIntentService, gcm.jar), which
 * no registry serves here. No push service is contacted: GCMRegistrar makes the registration id on
 * the device, and a push is an Intent with the RECEIVE action and the message extras that
 * GCMBroadcastReceiver hands to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GCMBaseIntentService extends IntentService {
    static final Logger LOG = LoggerFactory.getLogger(GCMBaseIntentService.class);

    private final String[] senderIds;

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
        this.senderIds = senderIds;
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /**
     * Returning true would ask for a retry; nothing here retries, so the answer is only logged.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    /**
     * Dispatches the Intent the receiver or GCMRegistrar handed over: a registration answer goes to
     * onRegistered, a message to onMessage.
     */
    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        LOG.debug("onHandleIntent action: " + action + " senders: " + Arrays.toString(senderIds));
        if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            onRegistered(context, intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID));
        } else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            onMessage(context, intent);
        }
    }
}
