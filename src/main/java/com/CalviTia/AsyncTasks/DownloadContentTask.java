/*
 * Queues a download of a clicked content item with the bound download service and refreshes the UI
 * afterwards. The single method first checks that the server is alive and looks up the local
 * space. For anything but a "Link" item, it then marks the item's status, builds a Task whose URL
 * joins the base URL, user ID, server space ID and server content ID, and hands it to the service.
 * When the other service is bound, it may also switch the user to the browse tab. Any reachable
 * server ends with an "updateUI" broadcast, and an unreachable one shows an alert instead.
 */
package com.CalviTia.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.CalviTia.Activities.InsideSpaceMainActivity;
import com.CalviTia.Activities.SpaceBrowseExpandableActivity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadContentTask {

	final Logger LOG = LoggerFactory.getLogger(AddFavorites.class);
	String localSpaceId;
	Context ctx;
	ProgressDialog pd;
	ServerRequests sr;
	Navigator nav;
	Content clickedContent;

	/**
	 * localSpaceId must parse as an integer, or the lookup below throws NumberFormatException; the
	 * space it finds supplies the server space ID for the URL.
	 */
	public void DownloadContentTasks(Content clickedContent,
			String localSpaceId, Context ctx) {

		this.clickedContent = clickedContent;
		this.localSpaceId = localSpaceId;
		this.ctx = ctx;
		sr = new ServerRequests(ctx);
		nav = Navigator.getInstance(ctx);

		// Check if server is alive
		if (sr.isAlive()) {

			Space space = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));

			LOG.trace("content clicked to be downloaded");
			// Link items are never queued; they only get the closing "updateUI" broadcast.
			if (!clickedContent.getApplicationType().equals("Link")) {

				// Add waiting status icon to content
				nav.updateContentDownloadUploadStatus(
						clickedContent.getLocalContentId(), "Download");
				// Sets the direction and the "waiting" state before queueing, so the UI refresh at
				// the end already shows the item as pending.
				nav.updateContentStatusWithLocalID(
						clickedContent.getLocalContentId(), "waiting");

				// create task and add it to the queue
				Task task = new Task(
						"download",
						BuddyPreferences
								.getBaseURL()
								.concat("api/Contents/ChunkDownloadContent/")
								.concat(BuddyPreferences.getUserID())
								.concat("/")
								.concat(space.getServerSpaceId())
								.concat("/")
								.concat(clickedContent.getServerContentID()),
						clickedContent.getName(),
						clickedContent.getServerContentID());
				task.setSpaceID(localSpaceId);
				// Priority is the click time in milliseconds, written as a string, so each later
				// click carries a larger value.
				task.setPriority(String
						.valueOf(System.currentTimeMillis()));

				// Without a bound download service, the "waiting" state is overwritten with
				// "false" and a toast is shown; the tab switch below still runs, because it checks
				// a different binding.
				if (ExecuteBind.mBoundDownloadService != null) {
					ExecuteBind.mBoundDownloadService.addTask(task);
				} else {
					LOG.error("*****************mBoundDownloadService is null*************");
					nav.updateContentStatusWithLocalID(
							clickedContent.getLocalContentId(), "false");
					AlertBuilder.showLongToast(ctx,
							ctx.getString(R.string.syncContentError));
				}

				if (ExecuteBind.mBoundService != null) {
					// Switches only when the stored tab differs from browse, so downloads started
					// from the browse tab don't restart the activity.
					if (!BuddyPreferences.getSpaceCurrentTab().equals(
							String.valueOf(InsideSpaceMainActivity.TAB_BROWSE))) {
						// Set shared preference flag
						BuddyPreferences.setSpaceCurrentTab(String.valueOf(InsideSpaceMainActivity.TAB_BROWSE));

						Intent in = new Intent(ctx,
								SpaceBrowseExpandableActivity.class);
						in.putExtra("spaceID", localSpaceId);
						ctx.startActivity(in);

						// finish previous activity
						Intent iTabs = new Intent();
						// Sent after the new activity has been started, so the screen being
						// replaced closes behind it.
						iTabs.setAction("finishTabs");
						ctx.sendBroadcast(iTabs);
					}

				}
			} 

			
			// Sent whenever the server was alive, including for Link items and for failed
			// queueing.
			Intent intent = new Intent();
			intent.setAction("updateUI");
			ctx.sendBroadcast(intent);
		} else {
			AlertBuilder.displayAlert(ctx.getString(R.string.error),
					ctx.getString(R.string.noInternetPlsCheck), ctx);
		}

	}

}
