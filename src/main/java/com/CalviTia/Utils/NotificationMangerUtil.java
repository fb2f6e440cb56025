/*
 * Builds a status-bar notification that cannot be cleared and that sends a broadcast with action
 * "notee" when tapped. A receiver registered here catches that broadcast and, only while the app's
 * UI is reported hidden, brings the last resumed activity (or MainActivity) back to the front. A
 * single shared instance keeps the registered receiver and a flag, so repeated calls to
 * createMintNotification register at most one receiver. unregisterNotiicationBrodcast releases it
 * and clears the flag, after which the next build registers again.
 */
package com.CalviTia.Utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.MainActivity;
import com.CalviTia.buddy.R;

public class NotificationMangerUtil {

    /**
     * Created on the first getInstance call and then shared, so every caller sees the same
     * receiver and flag.
     */
    private static NotificationMangerUtil notificationMangerUtil;

    private  Notification                    note;
    private BroadcastReceiver noteBroadCastReceiver;
    private Intent returnIntent;
    private boolean registerdFlag=false;
    private static final int REQUEST_CODE_MINT_NOTIFICATION = 2211;
    private NotificationMangerUtil(){
    }

    public static NotificationMangerUtil getInstance() {
        if(notificationMangerUtil==null){
            notificationMangerUtil = new NotificationMangerUtil();
        }

        return notificationMangerUtil;
    }

    public Notification createMintNotification(final Context context){
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        note = new Notification(R.drawable.mint_logo, context.getString(R.string.app_name) +" started" ,
                System.currentTimeMillis());
        // FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all action.
        note.flags |= Notification.FLAG_NO_CLEAR;

        Log.d("d", "BuddyPreferences.isMainActivityRunning()"+BuddyPreferences.isMainActivityRunning()
        +"   AppAktvtyStatus.isTRIM_MEMORY_UI_HIDDEN() "+AppAktvtyStatus.isTRIM_MEMORY_UI_HIDDEN());

        Intent notificationIntent= new Intent();
        // The broadcast intent names no component, only the action "notee", so it is delivered
        // through the filter registered below.
        notificationIntent.setFlags(0);
        notificationIntent.setAction("notee");
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String Action_name = intent.getAction();
                Log.d("d","note  AppAktvtyStatus.isTRIM_MEMORY_UI_HIDDEN()  : "+AppAktvtyStatus.isTRIM_MEMORY_UI_HIDDEN());
                // Bring the app back to the front when the notification is tapped while its UI is hidden
                if (Action_name.equals("notee")
                        && AppAktvtyStatus.isTRIM_MEMORY_UI_HIDDEN()) {
                    Intent noteIntent;
                    // The activity last recorded as resumed is preferred so the user returns to
                    // the screen they left; when none is recorded, MainActivity is opened.
                    if(AppAktvtyStatus.resumedActivity!=null){
                        noteIntent = new Intent(context, AppAktvtyStatus.resumedActivity.getClass());
                    }else {
                        noteIntent = new Intent(context, MainActivity.class);
                    }
                    // NEW_TASK is required to start an activity from a receiver's context;
                    // CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of stacking a
                    // new one.
                    noteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(noteIntent);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("note");
        filter.addAction("notee");
        // Registration is skipped while registerdFlag is true; the flag is set once the
        // receiver is registered and cleared when it is unregistered.
        if(!registerdFlag){
            // On later calls the receiver built above is discarded, and the first registered one
            // keeps handling taps.
            noteBroadCastReceiver = receiver;
            returnIntent=context.registerReceiver(noteBroadCastReceiver,filter);
            registerdFlag = true;
        }

        // With request code 0 and flags 0, later calls get back the matching PendingIntent that
        // already exists for the same "notee" intent.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0,
                notificationIntent, 0);
        note.contentIntent = contentIntent;
        note.setLatestEventInfo(context, context.getString(R.string.app_name),context.getString(R.string.app_name) + " is running" , contentIntent);
        return note;

    }

    /**
     * Does nothing for a null context or before any receiver is stored. The flag is cleared even
     * when the receiver was already unregistered, which raises IllegalArgumentException.
     */
    public void unregisterNotiicationBrodcast(Context context){
        if(context!=null && noteBroadCastReceiver!=null){
            try {
                context.unregisterReceiver(noteBroadCastReceiver);
                registerdFlag=false;
            }catch (IllegalArgumentException e){
                e.printStackTrace();
                registerdFlag=false;
            }

        }
    }

}
