/*
 * Routes the user on from a tapped notification, using the extras "spaceID", "notificationType"
 * and "feedType" from the launching intent. If XMPPService reports an active session, it simply
 * finishes. Otherwise it checks whether the main activity is running. If it is, type 101 opens the
 * announcements popup and type 102 opens messaging, each after starting a counter-reset task, and
 * any other type opens the feeds screen. If the main activity is not running, it starts
 * MainActivity and hands it every extra plus a "fromPushNotification" flag.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.CalviTia.AsyncTasks.ResetNoOfAnnouncements;
import com.CalviTia.AsyncTasks.ResetNoOfMessages;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.MainActivity;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyTransparentActivity extends Activity {
    final Logger LOG = LoggerFactory.getLogger(DummyTransparentActivity.class);
    private String spaceId;
    private int currentNotificationType;
    Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dummy_activity_transparent);
        LOG.info("starting dummy transparent activity");
        this.ctx = this;
        // Constructed before the static BuddyPreferences.isMainActivityRunning() is read below;
        // the instance itself is not kept.
        new BuddyPreferences(ctx);

        spaceId=getIntent().getStringExtra("spaceID");

        // A missing extra yields 0, which matches neither 101 nor 102, so it lands in the feeds
        // branch or is forwarded as 0 to MainActivity.
        currentNotificationType = getIntent().getIntExtra("notificationType", 0);

        LOG.debug(String.format("Notification Type %d", currentNotificationType));
        // Read once from a static flag on XMPPService; a session in progress suppresses all
        // navigation, and the notification only closes this screen.
        boolean inSession = XMPPService.currentlyInASession;

        if(inSession)
        {
            LOG.info("inSession (finishing activity)");
            finish();
        }
        else
        {
            LOG.debug("Main activity isMainActivityRunning " + BuddyPreferences.isMainActivityRunning());
            if(BuddyPreferences.isMainActivityRunning())
            {
                LOG.info("not in session, opening feeds new activity");
                // 101: school announcement notification
                if (currentNotificationType == 101)
                {
                    // The announcement counter reset is started asynchronously and is not awaited,
                    // so the popup may open before the reset completes.
                    new ResetNoOfAnnouncements(ctx, null).execute();

                    Intent resultIntent = new Intent(this, SchoolAnnouncementsPopup.class);
                    startActivity(resultIntent);
                }
                // 102: message notification
                else if (currentNotificationType == 102)
                {
                    new ResetNoOfMessages(ctx, null).execute();

                    Intent intent = new Intent();
                    // The "finishMessages" broadcast is sent before MessagingActivity is started,
                    // so it goes out ahead of the new screen.
                    intent.setAction("finishMessages");
                    sendBroadcast(intent);

                    Intent resultIntent = new Intent(this, MessagingActivity.class);
                    startActivity(resultIntent);
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setAction("finishTabs");
                    sendBroadcast(intent);

                    Intent resultIntent = new Intent(this, FeedsNewActivity.class);
                    // spaceID may be null if the notification carried none; feedType defaults to 0
                    // when absent.
                    resultIntent.putExtra("spaceID",spaceId);
                    resultIntent.putExtra("feedType", getIntent().getIntExtra("feedType",0));
                    startActivity(resultIntent);
                }

            }
            else
            {
                LOG.info("MainActivity destroyed, opening MainActivity");
                // The main activity is not running, so routing is handed to MainActivity with the
                // notification type and ids intact; it is not decided here.
                Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.putExtra("fromPushNotification", true);
                resultIntent.putExtra("notificationType", currentNotificationType);
                resultIntent.putExtra("spaceID", spaceId);
                resultIntent.putExtra("feedType", getIntent().getIntExtra("feedType",0));
                startActivity(resultIntent);
            }
        }
    }

    /**
     * Only logs; no state is refreshed on resume.
     */
    @Override
    protected void onResume() {
        LOG.debug("Onresume dummy");
        super.onResume();
    }
}
