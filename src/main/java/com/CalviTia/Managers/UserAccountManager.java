/*
 * Sign-out and local account wipe. checkPassword shows a password dialog on an Activity context
 * and accepts the user, master or group-admin password. Unless sign-out is locked, it then asks
 * for confirmation with a warning chosen from the task and download queues. Confirming shows a
 * progress dialog and calls signOut, which runs UnregisterCloud in the background. When that
 * finishes, the progress dialog is closed and MainActivity is relaunched with the sign-in flag
 * set. deleteUserAccount clears notifications, databases, the app folder, preferences and queues,
 * but signOut's task is built so that it does not call it.
 */
package com.CalviTia.Managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.CalviTia.Badging.BadgeManager;
import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Entities.Content;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AES;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.GCMIntentService;
import com.CalviTia.buddy.MainActivity;
import com.CalviTia.buddy.R;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAccountManager {

    final Logger LOG = LoggerFactory.getLogger(UserAccountManager.class);

    Context ctx;
    Navigator nav;
    FileManager fileMngr;
    ServerRequests sr;
    MainActivity mainAct;

    /**
     * Written by checkPassword and read later by UnregisterCloud to set MainActivity.signOut.
     */
    boolean viewSignInPage;

    /**
     * Created when the warning's OK is pressed and dismissed in UnregisterCloud.onPostExecute.
     */
    ProgressDialog pdSignOut;

    public UserAccountManager(Context cx) {
        ctx = cx;

        nav = Navigator.getInstance(ctx);
        fileMngr = FileManager.getInstance(nav, ctx);
        sr = new ServerRequests(ctx);
        mainAct = new MainActivity();
    }

    /**
     * ctx must be an Activity, because the inflater comes from a cast to Activity.
     */
    public void checkPassword(final boolean viewSignInPage) {
        this.viewSignInPage = viewSignInPage;

        final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

        // Get the layout inflater
        LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
        View v = inflater.inflate(R.layout.signout_enter_pw, null);

        Button btnConfirm = (Button) v.findViewById(R.id.btnSignoutPasswordOk);
        Button btnCancel = (Button) v.findViewById(R.id.btnSignoutPasswordCancel);
        final EditText etPassword = (EditText) v.findViewById(R.id.etSignOutPassword);

        final AlertDialog dialog = alert.create();
        dialog.setView(v);

        dialog.setTitle(ctx.getString(R.string.enter_password));
        dialog.setCanceledOnTouchOutside(true);

        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                if (!etPassword.getText().toString().trim().isEmpty()) {

                    String password = etPassword.getText().toString().trim();
                    // Three passwords are accepted. The user password and the group-admin password
                    // are compared as trimmed plain text, while the master password is compared
                    // after passing the entry through AES.eString.
                    if (etPassword.getText().toString().trim().equals(BuddyPreferences.getPassword()) ||
                            AES.eString(password).equals(BuddyPreferences.getMasterPassword()) ||
                            etPassword.getText().toString().trim().equals(BuddyPreferences.getGroupAdminPassword())) {

                        InputMethodManager imm = (InputMethodManager) ctx
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        // Only the user's own password is blocked in device-control or locked
                        // sign-out mode. The master or admin password goes on to the warning even
                        // then.
                        if (etPassword.getText().toString().trim().equals(BuddyPreferences.getPassword()) && (DeviceControl.isDeviceControlMode() ||
                                BuddyPreferences.isLock_SignOut())) {
                            imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                            dialog.dismiss();
                            AlertBuilder.showToast(ctx, ctx.getString(R.string.dc_signout));
                            return;
                        } else {
                            imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                            dialog.dismiss();
                        }

                        Content content = nav.getContentByContentStatus("inProgress");
                        String alertMessage = "";

                        // The abort warning is chosen only when a queue is non-empty and some
                        // content is "inProgress". Every other case, including unbound services,
                        // gets the reload warning.
                        if ((ExecuteBind.mBoundService != null && ExecuteBind.mBoundService.getQueueSize() != 0)
                                || (ExecuteBind.mBoundDownloadService != null && ExecuteBind.mBoundDownloadService
                                .getQueueSize() != 0)) {
                            if (content != null) {
                                alertMessage = ctx.getString(R.string.signOutAlertAbort);
                            } else {
                                if (ExecuteBind.mBoundService == null) {
                                    LOG.trace("ExecuteBind.mBoundService == null");
                                }
                                alertMessage = ctx.getString(R.string.signOutAlertReload);
                            }
                        } else {
                            if (ExecuteBind.mBoundService == null) {
                                LOG.trace("ExecuteBind.mBoundService == null");
                            }
                            alertMessage = ctx.getString(R.string.signOutAlertReload);
                        }
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(ctx.getString(R.string.warning));
                        builder.setMessage(alertMessage);
                        builder.setPositiveButton(ctx.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The progress dialog is not cancelable, so it stays until
                                        // the unregister task finishes.
                                        pdSignOut = ProgressDialog.show(ctx,
                                                ctx.getString(R.string.signingOut),
                                                ctx.getString(R.string.pleaseWait), true,
                                                false);
                                        signOut(viewSignInPage);
                                    }
                                });
                        builder.setNegativeButton(ctx.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        // The user must choose OK or Cancel, and Cancel does nothing beyond
                        // closing the dialog.
                        builder.setCancelable(false);
                        builder.show();
                    } else {
                        AlertBuilder.showToast(ctx, ctx.getString(R.string.invalidPw));
                    }
                } else {
                    AlertBuilder.showToast(ctx, ctx.getString(R.string.pleaseEnterPw));
                }

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The argument is not read. The flag applied after sign-out is the viewSignInPage field last
     * set by checkPassword.
     */
    public void signOut(boolean viewSignInPage) {
        BuddyPreferences.setTimeLock_User(false);
        // Passing false means the account data is kept and only the cloud unregister and relaunch
        // happen.
        new UnregisterCloud(false).execute();
    }

    /**
     * Notification state is cleared first, then the local databases and the app folder on external
     * storage, then preferences, and finally any pending task and download queues.
     */
    public void deleteUserAccount() {
        BadgeManager.setBadgeCount(ctx,0); // removing all notifications
        GCMIntentService.notificationsGenAnnouncements = new ArrayList<>();
        GCMIntentService.notificationsSpaces = new ArrayList<>();
        GCMIntentService.notificationsPM = new ArrayList<>();

        nav.deleteContentDatabase();
        nav.deleteAnnotsDatabase();
        nav.deleteFavsDatabase();


        // delete folders
        String directory = Environment.getExternalStorageDirectory() + "/" + ctx.getString(R.string.app_name) + "/";
        // The whole folder named after the app on external storage is removed recursively.
        fileMngr.deleteRecursive(new File(directory));

        BuddyPreferences.clearPrefs();

        LOG.info("deleting user account");
        if (ExecuteBind.mBoundService != null)
            ExecuteBind.mBoundService.clearQueue();
        if (ExecuteBind.mBoundDownloadService != null) {
            ExecuteBind.mBoundDownloadService.clearQueue();

            try {
                // Any exception from interrupting the download thread is logged so the wipe can
                // finish.
                ExecuteBind.mBoundDownloadService.thread.interrupt();
            } catch (Exception e) {
                LOG.warn("Warning ", e);
            }
        }

    }

    /**
     * Runs the unregister request off the UI thread, then finishes sign-out on the UI thread in
     * onPostExecute.
     */
    private class UnregisterCloud extends AsyncTask<String, String, String> {

        private boolean deleteUserAccount = true;

        public UnregisterCloud(boolean _deleteUserAccount) {
            deleteUserAccount = _deleteUserAccount;
        }

        @Override
        protected String doInBackground(String... params) {
            // Uses the stored user ID. The returned string is ignored afterwards, so sign-out
            // continues whatever the server replies.
            return sr.unregisterCloudId(BuddyPreferences.getUserID());
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (pdSignOut != null) {
                pdSignOut.dismiss();
            }
            // The wipe runs here on the UI thread, before MainActivity is relaunched.
            if (deleteUserAccount)
                deleteUserAccount();
            Intent i = new Intent(ctx.getApplicationContext(), MainActivity.class);
            // CLEAR_TOP removes activities above an existing MainActivity instance, and the static
            // signOut flag is set before the start so that instance can read it.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            MainActivity.signOut = viewSignInPage;
            ctx.startActivity(i);
        }
    }

}
