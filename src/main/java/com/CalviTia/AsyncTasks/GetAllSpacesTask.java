/*
 * Loads the user's space tree from the server, stores it locally and then opens either the spaces
 * grid or the sign-in screen. The constructor shows a blocking progress dialog. The background
 * step walks the tree: it takes the default space, then the two top spaces under it (My Spaces and
 * Shared with me), then each of their children. Along the way it saves spaces through Navigator
 * and SpaceManager and records the key local IDs in BuddyPreferences. Any failure sets a shared
 * error flag. onPostExecute reads that flag together with the stored IDs to pick the next screen
 * and to notify the optional listener.
 */
package com.CalviTia.AsyncTasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.CalviTia.Activities.SignIn;
import com.CalviTia.Activities.SpacesMainGridView;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.SpaceContentDTO;
import com.CalviTia.Listners.SpacesUpdatedListener;
import com.CalviTia.Managers.SpaceManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.buddy.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAllSpacesTask extends AsyncTask<String, String, String> {

	final Logger LOG = LoggerFactory.getLogger(GetAllSpacesTask.class);
	private Context ctx;
	ServerRequests serverRequest;
	ProgressDialog pd;
	BuddyPreferences dp;
	Navigator nav;
	/**
	 * Written in doInBackground and read in onPostExecute; every failure path sets it and nothing
	 * resets it.
	 */
	boolean error = false;
	/**
	 * Filled only on success, with the local IDs of My Spaces and then Shared with me, in that
	 * order.
	 */
	ArrayList<String> parentsIds;
	private SpacesUpdatedListener spacesUpdatedListener = null;

	long localSpaceID;

	/**
	 * A null listener leaves the field null, so both callbacks are skipped.
	 */
	public GetAllSpacesTask(Context context,
			SpacesUpdatedListener spacesUpdatedListener) {
		this(context);
		if (spacesUpdatedListener != null) {
			this.spacesUpdatedListener = spacesUpdatedListener;
		}
	}

	public GetAllSpacesTask(Context context) {
		this.ctx = context;
		dp = new BuddyPreferences(ctx);
		nav = Navigator.getInstance(ctx);
		serverRequest = new ServerRequests(ctx);
		LOG.info("Getting all spaces");
		parentsIds = new ArrayList<>();
		// The cast requires an Activity context. If the activity is finishing, pd stays null, and
		// onPostExecute then does nothing at all, not even navigation.
		if (!((Activity) ctx).isFinishing()) {
			pd = ProgressDialog.show(ctx, ctx.getString(R.string.loading),
					ctx.getString(R.string.pleaseWait), true, false);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		try {


			// Get default space
			Space defaultSpace = serverRequest.getDefaultSpace();
			if (defaultSpace == null) {
				error = true;
			} else {
				// The default space is the root, so its parent is stored as the string "null".
				defaultSpace.setLocalParentSpaceId("null");
				// Stored only when not yet known locally; otherwise the default-space ID saved by
				// an earlier run is kept.
				if (nav.getSpaceByServerID(defaultSpace.getServerSpaceId()) == null) {
					localSpaceID = nav.addSpace(defaultSpace);

					BuddyPreferences.setDefaultSpaceID(String
							.valueOf(localSpaceID));
				}
				LOG.debug(String.format("defaultSpaceID: %s",
						BuddyPreferences.getDefaultSpaceID()));
				// Get the two parents
				ArrayList<SpaceContentDTO> dtoList = serverRequest
						.getSpacesInfoByParentID(defaultSpace.getServerSpaceId()
								.trim());

				// Index 0 is taken as My Spaces and index 1 as Shared with me. With fewer than two
				// entries the run counts as failed and the no-spaces flag is set to 1.
				if (dtoList.size() > 1) {
					SpaceManager.manageSpaceContentDTO(dtoList, nav, ctx);

					// These lookups rely on manageSpaceContentDTO having just stored both spaces;
					// a missing one raises NullPointerException, which the catch below turns into
					// an error.
					BuddyPreferences.setMySpacesId(String.valueOf(nav
							.getSpaceByServerID(dtoList.get(0).getSpaceId())
							.getLocalSpaceId()));
					BuddyPreferences.setSharedWithMeId(String.valueOf(nav
							.getSpaceByServerID(dtoList.get(1).getSpaceId())
							.getLocalSpaceId()));
					LOG.debug(String.format("MySpaces ID: %s",
							BuddyPreferences.getMySpacesId()));
					LOG.debug(String.format("Shared with me ID: %s",
							BuddyPreferences.getSharedWithMeId()));
					// Get the children

					ArrayList<SpaceContentDTO> childMySpaces = serverRequest
							.getSpacesInfoByParentID(nav.getSpaceByLocalID(
									Integer.parseInt(BuddyPreferences
											.getMySpacesId())).getServerSpaceId());
					ArrayList<SpaceContentDTO> childSharedSpaces = serverRequest
							.getSpacesInfoByParentID(nav.getSpaceByLocalID(
									Integer.parseInt(BuddyPreferences
											.getSharedWithMeId()))
									.getServerSpaceId());

					if (childMySpaces != null) {
						SpaceManager.manageSpaceContentDTO(childMySpaces, nav,
								ctx);
					}
					if (childSharedSpaces != null) {
						SpaceManager.manageSpaceContentDTO(childSharedSpaces,
								nav, ctx);
					}

					// The flag becomes 2 only when at least one child list is non-empty; with no
					// children it is left unchanged.
					if ((childMySpaces != null && childMySpaces.size() > 0)
							|| (childSharedSpaces != null && childSharedSpaces.size() > 0)) {
						// there shud be spaces in server
						BuddyPreferences.setNoSpacesInServer(2);
					}

					parentsIds.add(BuddyPreferences.getMySpacesId());
					parentsIds.add(BuddyPreferences.getSharedWithMeId());
				} else {
					error = true;
					// there's no shared with me in his drop down list
					BuddyPreferences.setNoSpacesInServer(1);
				}
			}

		} catch (Exception e) {
			// Spaces saved before the exception stay stored; only the flag records the failure.
			error = true;
			LOG.warn("Getting all spaces failed", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// Everything below depends on the dialog having been created in the constructor.
		if (pd != null) {

			if (!((Activity) ctx).isFinishing()) {
				pd.dismiss();
			}

			// Check if any error or missing value of spaces
			if (BuddyPreferences.getDefaultSpaceID().trim().isEmpty()
					|| BuddyPreferences.getMySpacesId().trim().isEmpty()
					|| BuddyPreferences.getSharedWithMeId().trim().isEmpty()) {
				error = true;
			}

			if (!error) {
				LOG.trace(String.format(
						"GetAllSpacesTask ended with parentsIdsList: %s",
						parentsIds));
				// Start spaces activity
				Intent i = new Intent(ctx, SpacesMainGridView.class);
				i.putStringArrayListExtra("parents_list", parentsIds);
                // The welcome flag is set only when the license reads "free" (ignoring case and
                // surrounding spaces) and exactly 10 trial days are left.
                if (BuddyPreferences.getLicenseType().trim().toLowerCase().equals("free") &&
                        BuddyPreferences.getTrialDaysLeft() == 10){
                    i.putExtra("showWelcomeScreen", true);
                }
				ctx.startActivity(i);
				if (spacesUpdatedListener != null) {
					spacesUpdatedListener.spacesUpadated(true);
				}
			} else {
				AlertBuilder.showLongToast(ctx,
						ctx.getString(R.string.requestTimedOut));
				if (spacesUpdatedListener != null) {
					spacesUpdatedListener.spacesUpadated(false);
				}
				// go to sign in
				Intent intent = new Intent(ctx, SignIn.class);
				// FLAG_ACTIVITY_SINGLE_TOP reuses a sign-in screen that is already on top instead
				// of stacking another one.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				IntentsController.startMintActivity(ctx, intent);
			}
		}

	}

}
