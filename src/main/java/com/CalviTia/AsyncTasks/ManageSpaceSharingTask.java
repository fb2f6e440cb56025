/*
 * Toggles whether one space is shared with a single user or a group. The constructor shows a
 * blocking progress dialog. doInBackground then shares or unshares on the server, choosing by the
 * entity's current shared flag. onPostExecute dismisses the dialog, shows a toast and broadcasts
 * UI refresh actions. The background step saves the direction and the resolved space in fields,
 * and the UI step reads them to pick its message and analytics event. Error code "2" is treated as
 * success throughout.
 */
package com.CalviTia.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.CalviTia.Entities.CommunityEntity;
import com.CalviTia.Entities.ServerResponse;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.UserAchievements;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

public class ManageSpaceSharingTask extends AsyncTask<String, String, ServerResponse> {

	CommunityEntity userOrGroup;
	ProgressDialog pd;
	String serverSpaceId;
	Context ctx;
	ServerRequests sr;
	Space space;
	Navigator nav;
	ArrayList<UserAchievements> sharedUsers;
	EasyTracker easyTracker;
	boolean unshare;

	public ManageSpaceSharingTask(Context context, String SpaceId,
			CommunityEntity userOrGroup) {
		this.userOrGroup = userOrGroup;
		this.ctx = context;
		// The dialog is created in the constructor, so the task must be built on the UI thread. It
		// cannot be cancelled, and onPostExecute always dismisses it.
		pd = ProgressDialog.show(ctx, ctx.getString(R.string.loading),
				ctx.getString(R.string.pleaseWait), true, false);
		this.serverSpaceId = SpaceId;
		sr = new ServerRequests(context);
		nav = Navigator.getInstance(ctx);
		easyTracker = EasyTracker.getInstance(ctx);
	}

	@Override
	protected ServerResponse doInBackground(String... params) {
		ServerResponse response = null;

		// When the server is unreachable, response stays null and onPostExecute shows the
		// no-internet toast.
		if (sr.isAlive()) {
			space = null;
			space = nav.getSpaceByServerID(serverSpaceId);

			boolean isUser = false;
			// Type 0 is sent as a single user; any other type is sent as a group.
			if (userOrGroup.getType() == 0)
				isUser = true;
			if (userOrGroup.isShared()) {
				unshare = true;
				response = sr.unShareSpaceToUserOrGroup(
						BuddyPreferences.getUserID(), userOrGroup.getId(),
						serverSpaceId, isUser);
				if (response == null)
					response = null;
				else {
					// The local shared flag flips on any non-null response, even when the error
					// code is not "2".
					userOrGroup.setShared(false);
					// The local space is marked as not shared only after a successful unshare that
					// leaves the community list non-null and empty. A null list leaves the flag as
					// it was.
					sharedUsers = sr.getSpaceCommunity(
							BuddyPreferences.getUserID(),
							serverSpaceId);

					// Check if Space is still shared with other Users/Groups
					if (response.getErrorCode().equals("2")
							&& sharedUsers != null && sharedUsers.size() == 0
							&& space != null)
						nav.updateSpaceIsSharedByLocalID(
								space.getLocalSpaceId(), "false");
				}
			}

			else {
				unshare = false;
				// Sharing always grants VIEWER permission.
				response = sr.shareSpaceToUserOrGroup(
						BuddyPreferences.getUserID(), userOrGroup.getId(),
						serverSpaceId, Permissions.VIEWER, isUser);
				if (response == null)
					response = null;
				else {

					userOrGroup.setShared(true);

					if (response.getErrorCode().equals("2") && space != null) {
						// Mark the Space as shared
						nav.updateSpaceIsSharedByLocalID(space.getLocalSpaceId(),
								"true");
					}
				}
			}
		}

		return response;

	}

	@Override
	protected void onPostExecute(ServerResponse result) {
		super.onPostExecute(result);

		pd.dismiss();

		if (result != null) {
			if (result.getErrorCode().equals("2")) {
				if (unshare)
					AlertBuilder.showToast(ctx,
							ctx.getString(R.string.spaceUnsharedSucc));
				else {
					// The analytics event is sent only for a successful share whose space was
					// found locally.
					if (space != null)
						easyTracker.send(MapBuilder.createEvent(
								"Share Space",
								"Space Name: " + space.getName(),
								"Space ID: " + space.getServerSpaceId(),
								null).build());

					AlertBuilder.showToast(ctx,
							ctx.getString(R.string.spaceSharedSucc));
				}
			} else
				AlertBuilder.showToast(ctx,
						ctx.getString(R.string.sorrySomethingWentWrong));

			// All four broadcasts go out for any non-null result, including failures, so listeners
			// refresh either way.
			Intent ii = new Intent();
			ii.setAction("updateUI");
			ctx.sendBroadcast(ii);

			Intent intent1 = new Intent();
			intent1.setAction("refreshUsersView");
			ctx.sendBroadcast(intent1);

			Intent intentRefresh = new Intent();
			intentRefresh.setAction("refreshShareList");
			ctx.sendBroadcast(intentRefresh);

			Intent i = new Intent();
			i.setAction("finishUserPopup");
			ctx.sendBroadcast(i);

		} else
			AlertBuilder.showToast(ctx,
					ctx.getString(R.string.noInternetPlsCheck));
	}
}
