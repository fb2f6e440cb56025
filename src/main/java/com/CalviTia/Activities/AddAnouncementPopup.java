/*
 * Popup for writing an announcement for a space whose id and name arrive as intent extras.
 * onCreate builds helpers, dims the window, inflates the layout, then finds views, reads extras
 * and attaches listeners, in that order because the later steps need the views. Save checks both
 * fields and runs SaveAnnouncement, which posts through ServerRequests, logs an analytics event
 * and closes on a "true" reply, or else shows an alert and re-enables the inputs. A text watcher
 * keeps a countdown of characters left from 503.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CalviTia.Entities.Announcement;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddAnouncementPopup extends Activity {
	private Context ctx;
	private ServerRequests sr;
	private Button btnSaveAnnouncement;
	private EditText etAnnouncementTitle, etAnnouncementBody;
	private TextView txtSpaceName, txtCharacterLeftNo;
	private ProgressBar progressAddAnnouncement;
	private String spaceId = "";
	private String spaceName;
	Navigator nav ;
	private static final Logger LOG = LoggerFactory.getLogger(AddAnouncementPopup.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initializeVariables();
		// Window attributes are changed before setContentView; flags is assigned rather than
		// combined, so FLAG_DIM_BEHIND replaces any flags already set, and dimAmount 0.5 darkens
		// what lies behind by half.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.dimAmount=0.5f;
		lp.flags= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		setContentView(R.layout.add_announcement_popup);

		// Views must be found before the extras fill txtSpaceName and before listeners are
		// attached to them.
		initializeControls();
		getIntentExtras();
		setListeners();
	}

	private void initializeVariables() {
		ctx=this;
		sr = new ServerRequests(ctx);
		nav = Navigator.getInstance(ctx);

	}

	private void initializeControls() {
		etAnnouncementTitle=(EditText)findViewById(R.id.etAnnouncementTitle);
		etAnnouncementBody=(EditText)findViewById(R.id.etAnnouncementBody);
		btnSaveAnnouncement=(Button)findViewById(R.id.btnSaveAnnouncement);
		txtSpaceName = (TextView)findViewById(R.id.announcementSpaceName);
		txtCharacterLeftNo = (TextView)findViewById(R.id.txtCharactersNo);
		// The counter starts at the same 503 that the body watcher subtracts from.
		txtCharacterLeftNo.setText("503");
		progressAddAnnouncement = (ProgressBar)findViewById(R.id.progressAddAnnouncements);
	}

	private void getIntentExtras() {
		spaceId = getIntent().getStringExtra("spaceId");
		spaceName = getIntent().getStringExtra("spaceName");
		LOG.debug(String.format("spaceId %s, spaceName %s", spaceId, spaceName));
		txtSpaceName.setText(spaceName);

	}

	private void setListeners() {
		btnSaveAnnouncement.setOnClickListener(btnSaveAnnouncementClickListener);
		etAnnouncementBody.addTextChangedListener(announcementBodyWatcher);
	}

	private View.OnClickListener btnSaveAnnouncementClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) 
		{
			// Both fields are trimmed, so whitespace-only input is rejected; with an empty
			// spaceId, the click does nothing.
			if(etAnnouncementTitle.getText().toString().trim().isEmpty() || etAnnouncementBody.getText().toString().trim().isEmpty())
				AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.announcementEmpty), ctx);
			else if(!spaceId.isEmpty())
			{
				Announcement announcement = new Announcement();
				announcement.setCreatorId(BuddyPreferences.getUserID());
				announcement.setCreatorName(BuddyPreferences.getDisplayName());
				announcement.setSpaceId(spaceId);
				announcement.setTitle(etAnnouncementTitle.getText().toString().trim());
				announcement.setBody(etAnnouncementBody.getText().toString().trim());
				new SaveAnnouncement(announcement).execute();
			}
		}
	};

	private TextWatcher announcementBodyWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Recomputed from the whole body length on each change: a 20-character body shows 483,
			// and past 503 the value goes negative.
			txtCharacterLeftNo.setText("" +  (503 - etAnnouncementBody.getText().toString().length()));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private class SaveAnnouncement extends AsyncTask<String, String, String>
	{
		private Announcement announcement;
		/**
		 * Runs on the UI thread before execute; showing progress and disabling every input
		 * prevents a second save while the request runs.
		 */
		public SaveAnnouncement(Announcement _announcement)
		{
			announcement = _announcement;
			progressAddAnnouncement.setVisibility(View.VISIBLE);
			btnSaveAnnouncement.setEnabled(false);
			etAnnouncementTitle.setEnabled(false);
			etAnnouncementBody.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) 
		{
			LOG.debug(String.format("SaveAnnouncement started with announcement: %s", announcement.toString()));
			return sr.addAnnouncement(announcement);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			LOG.debug(String.format("SaveAnnouncement ended with result: %s", result));
			// Success requires the exact reply "true"; null or any other string leads to the error
			// branch.
			if(result != null && result.equals("true"))
			{

				// The event action carries the space name and the label carries the user name,
				// with no value.
				EasyTracker.getInstance(ctx).send(MapBuilder
						.createEvent("Add Announcement",      // Event category (required)
								"SpaceName: "+spaceName,  // Event action (required)
								"UserName: "+ BuddyPreferences.getUserName(),   // Event label
								null)            // Event value
								.build()
								);
				progressAddAnnouncement.setVisibility(View.VISIBLE);
				finish();
			}
			else
			{
				AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.sorryErrorOccurred), ctx);
				progressAddAnnouncement.setVisibility(View.GONE);
				btnSaveAnnouncement.setEnabled(true);
				etAnnouncementTitle.setEnabled(true);
				etAnnouncementBody.setEnabled(true);
			}
		}
	}
}
