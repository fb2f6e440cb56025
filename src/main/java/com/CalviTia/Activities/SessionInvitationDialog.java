/*
 * Shows an incoming session invitation and answers it over an XMPP connection held in a static
 * field. onCreate reads the inviter, room, space name and server space id from the launching
 * intent. When session auto-accept is locked, it skips the dialog and accepts at once. Accepting
 * opens the matching local space, fetching the space list first if that space is missing, while a
 * background task joins the room after a one-second pause. setConn must supply the connection
 * before accept or decline can reach the server, and the static opened flag is raised in onCreate
 * and cleared in onDestroy.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.CalviTia.AsyncTasks.GetAllSpacesTask;
import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Entities.Space;
import com.CalviTia.Fragments.SessionStudentsFragment;
import com.CalviTia.Listners.SpacesUpdatedListener;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.Networking;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.buddy.R;

import org.jivesoftware.smack.Connection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *         This is an activity used to give invitation notification for session.
 */
public class SessionInvitationDialog extends Activity implements
        SpacesUpdatedListener {
    final Logger LOG = LoggerFactory.getLogger(SessionInvitationDialog.class);
    Context ctx;
    Navigator nav;
    String inviter, room, spaceName, serverSpaceId;
    TextView tvInvitation;

    /**
     * Shared by every instance; while null, both accept and decline skip the server call.
     */
    private static Connection conn;
    /**
     * Exposed through isAlreadyOpened so other code can tell whether an invitation dialog is
     * currently alive.
     */
    private static boolean alreadyOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.ctx = this;
        inviter = getIntent().getStringExtra("inviter");
        room = getIntent().getStringExtra("room");
        spaceName = getIntent().getStringExtra("spaceName");
        serverSpaceId = getIntent().getStringExtra("spaceId");

        nav = Navigator.getInstance(ctx);

        // Set before the branch, so the auto-accept path also counts as opened.
        setAlreadyOpened(true);

        // In the locked case no layout is set; the activity has no visible content and finishes
        // only when AcceptInvitationTask succeeds.
        if (!DeviceControl.isSession_AutoAccept_Locked()) {
            setContentView(R.layout.session_inv_dialog);

            tvInvitation = (TextView) findViewById(R.id.tvInvitation);
            tvInvitation.setText(inviter + " " + getString(R.string.isInviting)
                    + " " + spaceName);

            // Stops a tap outside the dialog from dismissing it without an answer.
            setFinishOnTouchOutside(false);
        } else {
            acceptSession();
        }
    }

    /**
     * Called when decline button is clicked.
     *
     * @param v
     *            The decline button.
     */
    public void onDeclineClick(View v) {
        if (Networking.isNetworkAvailable(ctx))
            declineSession();
        else
            AlertBuilder.showLongToast(ctx,
                    ctx.getString(R.string.noInternetPlsCheck));
    }

    private void declineSession() {
        // The rejection and finish() run as a posted message on the main thread rather than
        // inline.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            public void run() {
                // Needs both a bound service and a connection; if either is missing, no rejection
                // is sent but finish() still closes the dialog.
                if (ExecuteBind.mBoundXMPPService != null && conn != null)
                    ExecuteBind.mBoundXMPPService.rejectRoomInvitation(getConn(), room,
                            inviter,
                            BuddyPreferences.getDisplayName() + " "
                                    + getString(R.string.invRejected));
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        LOG.error("onBackPressed() -> SessionInvitationDialog");
        // Back counts as a decline without any network check, and super is not called, so the
        // activity closes only through finish().
        declineSession();
    }

    /**
     * Called when accept button is clicked.
     *
     * @param v
     *            The accept button.
     */
    public void onAcceptClick(View v) {
        if (Networking.isNetworkAvailable(ctx))
            acceptSession();
        else
            AlertBuilder.showLongToast(ctx,
                    ctx.getString(R.string.noInternetPlsCheck));
    }

    /**
     * Takes one of two paths: if the space is known locally, it opens the space now; otherwise it
     * fetches the space list and opens the space in spacesUpadated.
     */
    private void acceptSession() {
        Space space = nav.getSpaceByServerID(serverSpaceId);
        if (space != null) {
            nav.updateSpaceIsNewByLocalID(space.getLocalSpaceId(), false);

            Intent intent = new Intent();
            // finishTabs (with keepSession) and closeFile are broadcast to close open space
            // screens before the invited space opens.
            intent.setAction("finishTabs");
            intent.putExtra("keepSession", true);
            sendBroadcast(intent);

            Intent intentClose = new Intent();
            intentClose.setAction("closeFile");
            sendBroadcast(intentClose);

            // Resets the stored tab to browse and the space percentage to 0 so the space starts
            // fresh.
            BuddyPreferences.setSpaceCurrentTab(String.valueOf(InsideSpaceMainActivity.TAB_BROWSE));
            InsideSpaceMainActivity.spacePercentage = 0;

            // Open space details.
            Intent i = new Intent(ctx, SpaceBrowseExpandableActivity.class);
            i.putExtra("spaceID", String.valueOf(space.getLocalSpaceId()));
            i.putExtra("lock", true);
            // The space opens with lock set and mode 2.
            i.putExtra("mode", 2);
            IntentsController.startMintActivity(ctx, i);

            SessionStudentsFragment.setInitiatorUsersList(null);
        }
        else
        {
            // This activity serves as the listener, so the task reports back through
            // spacesUpadated.
            new GetAllSpacesTask(this, this).execute();
        }
        // Joining the room runs on both paths, whether or not the space was found.
        new AcceptInvitationTask().execute();
    }

    @Override
    public void spacesUpadated(boolean spacesState) {
        // Repeats the lookup after the refresh; if the space is still unknown, nothing opens,
        // though the join task still runs.
        Space space = nav.getSpaceByServerID(serverSpaceId);
        if (space != null) {
            nav.updateSpaceIsNewByLocalID(space.getLocalSpaceId(), false);

            Intent intent = new Intent();
            intent.setAction("finishTabs");
            intent.putExtra("keepSession", true);
            sendBroadcast(intent);

            Intent intentClose = new Intent();
            intentClose.setAction("closeFile");
            sendBroadcast(intentClose);

            BuddyPreferences.setSpaceCurrentTab(String.valueOf(InsideSpaceMainActivity.TAB_BROWSE));
            InsideSpaceMainActivity.spacePercentage = 0;

            // Open space details.
            Intent i = new Intent(ctx, SpaceBrowseExpandableActivity.class);
            i.putExtra("spaceID", String.valueOf(space.getLocalSpaceId()));
            i.putExtra("lock", true);
            i.putExtra("mode", 2);
            IntentsController.startMintActivity(ctx, i);

            SessionStudentsFragment.setInitiatorUsersList(null);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static flag so a new invitation can be recognised as not showing.
        setAlreadyOpened(false);

        super.onDestroy();
    }

    public Connection getConn() {
        return conn;
    }

    public static void setConn(Connection conn) {
        SessionInvitationDialog.conn = conn;
    }

    public static boolean isAlreadyOpened() {
        return alreadyOpened;
    }

    public static void setAlreadyOpened(boolean alreadyOpened) {
        SessionInvitationDialog.alreadyOpened = alreadyOpened;
    }

    private class AcceptInvitationTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // Waits one second before joining; an interruption is only logged and the join
                // goes ahead.
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            boolean done = false;
            // done stays false when the service or connection is missing, so onPostExecute treats
            // that as a failed join.
            if (ExecuteBind.mBoundXMPPService != null && conn != null)
                done = ExecuteBind.mBoundXMPPService.acceptRoomInvitation(getConn(), room,
                        BuddyPreferences.getDisplayName());

            LOG.debug("accept room invitation: done:" + done);
            return done;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // On failure, finishTabs is sent without keepSession and a toast appears, but the
            // activity is not finished.
            if (!result) {
                Intent intent = new Intent();
                intent.setAction("finishTabs");
                sendBroadcast(intent);
                AlertBuilder.showLongToast(ctx,
                        ctx.getString(R.string.failedJoinRoom));
            } else {
                LOG.debug("finishing session invitation dialog");
                finish();
            }
        }
    }

}
