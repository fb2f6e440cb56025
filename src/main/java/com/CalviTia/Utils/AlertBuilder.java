/*
 * Shows user messages: a modal dialog with one OK button, and toasts centred on screen with short,
 * long or caller-given durations. showToastEveryThreeSeconds is the throttled entry point. It
 * reads and updates the shared AppAktvtyStatus.latestToastTime so that at most one toast appears
 * per three seconds, and it stays silent while AppAktvtyStatus reports the UI hidden. The
 * back-thread variant posts the toast to the main looper through a lazily created static Handler,
 * and only while BuddyPreferences reports the main activity running.
 */
package com.CalviTia.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.R;

public class AlertBuilder {
    /**
     * These three values are matched against ToastType after toLowerCase(), so they must stay
     * lowercase to ever be selected.
     */
    public static final String TOAST_TYPE_FromBackThread = "back";
    public static final String TOAST_TYPE_LONG = "long";
    public static final String TOAST_TYPE_SHORT = "short";
    /**
     * Created on the first back-thread toast and bound to the main looper, then reused by every
     * later call.
     */
    private static Handler handler;

    public static void displayAlert(String title, String message, Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(ctx.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface in, int m) {
                    }
                });
        // With cancelling off, the back key and outside taps do not close the dialog; only the OK
        // button, whose listener is empty, dismisses it.
        builder.setCancelable(false);
        builder.show();
    }

    public static void showToast(Context ctx, String msg) {
        Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showLongToast(Context ctx, String msg) {
        Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    public static void showToastFromBackThread(final Context context, final String text, final int duration) {
        // When the main activity is not running, the toast is dropped without any feedback.
        if (BuddyPreferences.isMainActivityRunning()) {// Do that when the application is being shown on the screen {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // 0 and 1 equal Toast.LENGTH_SHORT and Toast.LENGTH_LONG; any other value is
                    // passed straight to Toast.makeText.
                    if (duration == 0)
                        showToast(context, text);
                    else if (duration == 1)
                        showLongToast(context, text);
                    else
                        showCustomDurationToast(context, text, duration);
                }
            });
        }

    }


    /**
     * Show a value every 3 seconds to avoid confusing the users.
     */
    public static void showToastEveryThreeSeconds(Context context, String text, int duration, String ToastType) {


        // 1] Handle System Time Reset
        if (AppAktvtyStatus.latestToastTime > System.currentTimeMillis())
            AppAktvtyStatus.latestToastTime = System.currentTimeMillis();

        // 2] Handle Toast in 3 Seconds
        if (System.currentTimeMillis() >= AppAktvtyStatus.latestToastTime + 3000) {
            // Example: latestToastTime 10000 ms. A call at 12000 is skipped; a call at 13000 shows
            // a toast. If the stored time lies in the future after a clock reset, it is clamped to
            // now, which still suppresses toasts for the next 3 s.
            if (!AppAktvtyStatus.isTRIM_MEMORY_UI_HIDDEN()) {
                context = AppAktvtyStatus.verifyContext(context);
                // A null ToastType throws here. An unknown type shows nothing, but the timestamp
                // below is still refreshed.
                switch (ToastType.toLowerCase()) {
                    case TOAST_TYPE_LONG:
                        showLongToast(context, text);
                        break;
                    case TOAST_TYPE_SHORT:
                        showToast(context, text);
                        break;
                    case TOAST_TYPE_FromBackThread:
                        showToastFromBackThread(context, text, duration);
                        break;
                    case "custom":
                        showCustomDurationToast(context, text, duration);
                        break;
                }
                // This is also refreshed for the back-thread type when that call drops the toast,
                // so the next 3 s stay quiet either way.
                AppAktvtyStatus.latestToastTime = System.currentTimeMillis();
            }

        }

    }

    public static void showCustomDurationToast(Context ctx, String msg, int duration) {
        Toast toast = Toast.makeText(ctx, msg, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
