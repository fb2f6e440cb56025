/*
 * Shows two per-space settings, automatic download and push notifications, using the space loaded
 * by the InsideSpaceMainActivity superclass. Each checkbox click writes its new state through
 * Navigator, keyed by the numeric local space id taken from the launching intent. The screen also
 * restyles the inherited tab buttons and closes itself when a "finishTabs" broadcast arrives. When
 * the space has a server id, it starts a task that fills the inherited percentage and progress
 * views.
 */
package com.CalviTia.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.CalviTia.AsyncTasks.GetSpaceAchievmentTask;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceSettingsActivity extends InsideSpaceMainActivity {

	final Logger LOG = LoggerFactory.getLogger(SpaceSettingsActivity.class);

	CheckBox checkDownloadAutomatically, checkPushNotif;
	String localSpaceId;
	Navigator nav;
	IntentFilter filter;
	Context ctx = this;

	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiver finish tab :onReceive started");
			finish();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The id comes from the launching intent and is handed to the superclass before
		// super.onCreate, after the layout is set. The inherited fields space, btnFeeds and the
		// progress views are used only after super.onCreate returns.
		localSpaceId = getIntent().getStringExtra("spaceID");
		super.setLocalSpaceId(localSpaceId);

		setContentView(R.layout.space_settings);

		super.onCreate(savedInstanceState);
		nav = Navigator.getInstance(ctx);

		btnFeeds.setBackgroundDrawable(ctx.getResources().getDrawable(
				R.drawable.feeds_selector));
		btnBrowse.setBackgroundDrawable(ctx.getResources().getDrawable(
				R.drawable.space_browse_selector));
		btnCommunity.setBackgroundDrawable(ctx.getResources().getDrawable(
				R.drawable.community_selector));

		checkDownloadAutomatically = (CheckBox) findViewById(R.id.checkDownloadAutomatically);

		checkPushNotif = (CheckBox) findViewById(R.id.checkPushNotif);

		// The stored value is a string. Boolean.parseBoolean returns true only for "true",
		// ignoring case, so null or any other text leaves the box unchecked.
		checkDownloadAutomatically.setChecked(Boolean.parseBoolean(space
				.getDownloadAutomatically()));
		checkPushNotif.setChecked(space.isEnablePushNotif());

		checkDownloadAutomatically.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Runs after the click has toggled the box, so isChecked gives the new state. The
				// id is parsed on each click and must be numeric.
				nav.updateSpaceDownloadAutomaticallyByLocalID(
						Integer.parseInt(localSpaceId),
						((CheckBox) v).isChecked());

				LOG.debug(String.format("Setting downloadAutomatically to %b",
						((CheckBox) v).isChecked()));
			}
		});

		checkPushNotif.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nav.updateSpaceEnablePushNotifByLocalID(
						Integer.parseInt(localSpaceId), ((CheckBox) v).isChecked());

				LOG.debug(String.format(
						"Setting enable Push Notifications to %b",
						((CheckBox) v).isChecked()));
			}
		});

		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		filter = new IntentFilter("finishTabs");
		registerReceiver(this.myReceiver, filter);

		// Achievement progress is requested only for spaces with a non-empty server id.
		if (space.getServerSpaceId() != null
				&& !space.getServerSpaceId().isEmpty()) {
			GetSpaceAchievmentTask task = new GetSpaceAchievmentTask(space,
					txtPercentage, spaceProgress, ctx);
			task.execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LOG.trace("onResume started");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop.
		EasyTracker.getInstance(ctx).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(ctx).activityStop(this);
	}
}
