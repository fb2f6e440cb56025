/*
 * Stand-in for the GCM client library (com.google.android.gcm.GCMConstants, gcm.jar), which no
 * registry serves here: the actions and extras of the Intents a push and a registration answer
 * arrive in.
 */
package com.google.android.gcm;

public final class GCMConstants {
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
}
