package com.CalviTia.Activities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CalviTia.Badging.BadgeManager;
import com.CalviTia.Entities.Announcement;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchoolAnnouncementsPopup extends Activity {

	static final Logger LOG = LoggerFactory.getLogger(SchoolAnnouncementsPopup.class);
	private Context ctx;
	private ArrayList<Announcement> announcementsArrayList;
	private Navigator nav;
	private ServerRequests sr;
	private ProgressBar progressSchoolAnnouncements;
	private TextView txtAnnouncementIndex, txtBody, txtTitle, txtCreationDate,
			txtschoolName, txtNoOfUnreadAnnouncements, txtschoolAdmin;
	private ImageView imgViewNext, imgViewPrevious, imgViewAnnouncementReadFlag;

	private int currentIndex = 0;


	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeVariables();

		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(R.layout.school_announcements_popup, null);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.dimAmount = 0.5f;
		// This assignment replaces every window flag with FLAG_DIM_BEHIND only, and that flag is
		// what makes the 0.5 dimAmount take effect.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		setContentView(R.layout.school_announcements_popup);
		setFinishOnTouchOutside(true);
		initializeControls();
		setClickListeners();

		// The badge count is cleared as soon as the popup opens, before the fetch completes.
		BadgeManager.clearMintBadgeCount(ctx);
		new GetSchoolAnnouncements().execute();

	}

	private void initializeVariables() {
		ctx = this;
		sr = new ServerRequests(ctx);
		nav = Navigator.getInstance(this);
		announcementsArrayList = new ArrayList<Announcement>();
	}

	private void initializeControls() {
		txtAnnouncementIndex = (TextView) findViewById(R.id.announcementIndex);
		txtBody = (TextView) findViewById(R.id.announcementBody);
		txtBody.setMovementMethod(new ScrollingMovementMethod());
		txtTitle = (TextView) findViewById(R.id.announcementTitle);
		txtCreationDate = (TextView) findViewById(R.id.announcementDate);
		txtschoolName = (TextView) findViewById(R.id.schoolAdminName);

		imgViewNext = (ImageView) findViewById(R.id.nextAnnouncement);
		imgViewPrevious = (ImageView) findViewById(R.id.previousAnnouncement);
		txtNoOfUnreadAnnouncements = (TextView) findViewById(R.id.announcementNoOfUnread);
		imgViewAnnouncementReadFlag = (ImageView) findViewById(R.id.announcementReadFlag);
		txtschoolAdmin = (TextView) findViewById(R.id.schoolAdminTxtView);
		progressSchoolAnnouncements = (ProgressBar) findViewById(R.id.progressSchoolAnnouncements);

	}

	private void setClickListeners() {
		imgViewNext.setOnClickListener(btnNextClickListener);
		imgViewPrevious.setOnClickListener(btnPreviousClickListener);
	}

	private class GetSchoolAnnouncements extends AsyncTask<String, String, ArrayList<Announcement>>{
		
		public GetSchoolAnnouncements() {
			progressSchoolAnnouncements.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ArrayList<Announcement> doInBackground(String... params) {
			// Runs off the UI thread and reloads the local list first. Up to 100 announcements are
			// requested: anchored on the first stored entry's creation timestamp when the local
			// list has entries, otherwise "0" with the flag false.
			LOG.debug("GetSchoolAnnouncements Task started");
			getAnnouncementsFromDb();
			if (announcementsArrayList.size() > 0) {
				return sr.getAdminAnnouncements(100,
						announcementsArrayList.get(0).getCreationTimeStamp(),
						true);
			} else {
				return sr.getAdminAnnouncements(100, "0", false);
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Announcement> result) {
			super.onPostExecute(result);
			LOG.debug("GetSchoolAnnouncements Task ended with result: " + result);
			// New announcements go into the store, and the list is then reloaded from it, so the
			// UI always shows stored entries with their read flags. On a null or empty result the
			// cached entries are still displayed.
			if (result != null && result.size()>0) {
				for (int i = 0; i < result.size(); i++) {
					nav.addAnnouncement(result.get(i));
				}
				getAnnouncementsFromDb();
			}
			countUnreadAnnouncements();
			loadDataToUI(currentIndex);
			if(announcementsArrayList.size() > 0 ){
				txtschoolAdmin.setVisibility(View.VISIBLE);
			}
			progressSchoolAnnouncements.setVisibility(View.GONE);	
		}

	}


	private void getAnnouncementsFromDb() {
		announcementsArrayList = new ArrayList<Announcement>();
		announcementsArrayList = nav.getSchoolAnnouncements("-1");
	}

	
	/**
	 * Does nothing on an empty list, leaving earlier text in place. Otherwise index must lie in
	 * [0, size).
	 */
	private void loadDataToUI(int index) {
		if (announcementsArrayList.size() > 0) {
			txtAnnouncementIndex.setText((index + 1) + " "
					+ getString(R.string.of) + " "
					+ announcementsArrayList.size());
			txtBody.setText(announcementsArrayList.get(index).getBody());
			txtTitle.setText(announcementsArrayList.get(index).getTitle());
			txtCreationDate.setText(announcementsArrayList.get(index)
					.getCreationDate());
			txtschoolName.setText(announcementsArrayList.get(index)
					.getCreatorName());
			if (announcementsArrayList.get(index).isRead()) {
				imgViewAnnouncementReadFlag.setImageDrawable(getResources()
						.getDrawable(R.drawable.school_announcement_read));
			} else {
				imgViewAnnouncementReadFlag.setImageDrawable(getResources()
						.getDrawable(R.drawable.school_announcement_unread));
			}
		}
	}

	/**
	 * Zero unread clears the label instead of showing "(0 ...)".
	 */
	private void countUnreadAnnouncements() {
		int count = 0;
		for (int i = 0; i < announcementsArrayList.size(); i++) {
			if (announcementsArrayList.get(i).isRead() == false) {
				count = count + 1;
			}
		}
		if (count == 0) {
			txtNoOfUnreadAnnouncements.setText("");
		} else {
			txtNoOfUnreadAnnouncements.setText("(" + count + " "
					+ getString(R.string.unread) + ")");
		}
	}

	private View.OnClickListener btnNextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Set read flag for the current announcement
			setAnnouncementReadFlag(true);

			// Update unread count
			countUnreadAnnouncements();

			// Show next announcement
			currentIndex = currentIndex + 1;
			// Wraps past the last entry back to the first. With 3 entries the index goes 2 to 3,
			// then resets to 0.
			if (currentIndex == announcementsArrayList.size()) {
				currentIndex = 0;
			}
			loadDataToUI(currentIndex);
		}
	};

	private View.OnClickListener btnPreviousClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Set read flag for the current announcement
			setAnnouncementReadFlag(true);

			// Update unread count
			countUnreadAnnouncements();

			// Show previous announcement
			currentIndex = currentIndex - 1;
			// check if it's the first announcement, loop to the last
			if (currentIndex < 0) {
				// With 3 entries the index goes 0 to -1, then becomes 2.
				currentIndex = announcementsArrayList.size() - 1;
			}
			loadDataToUI(currentIndex);
		}
	};
	
	/**
	 * The store is written only when the flag actually changes. The in-memory copy changes only
	 * when exactly one row was updated, so the list and the store stay in agreement.
	 */
	private void setAnnouncementReadFlag(boolean isRead) {
		if (announcementsArrayList.size() > 0) {
			if (isRead != announcementsArrayList.get(currentIndex).isRead()) {
				int numberOfRowsUpdated = nav.updateAnnouncementReadColumn(
						announcementsArrayList.get(currentIndex).getLocalId(),
						isRead);
				if (numberOfRowsUpdated == 1) {
					announcementsArrayList.get(currentIndex).setRead(isRead);
				}
			}
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking starts here and stops in onStop, so the two calls stay paired.
		EasyTracker.getInstance(ctx).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LOG.trace("onStop Started");
		EasyTracker.getInstance(ctx).activityStop(this);

	}

}
