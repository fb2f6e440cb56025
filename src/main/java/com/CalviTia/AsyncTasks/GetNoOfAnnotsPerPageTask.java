/*
 * Counts the annotations on one page of a content item and writes the number into a TextView. The
 * content is looked up locally by ID. When it has no server space-content ID, the count comes from
 * the local database; otherwise the server is asked, using the current user ID.
 */
package com.CalviTia.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;

import com.CalviTia.Entities.Content;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetNoOfAnnotsPerPageTask extends AsyncTask<String, String, Integer> {
	final Logger LOG = LoggerFactory.getLogger(GetNoOfAnnotsPerPageTask.class);
	Context ctx;
	String localContentID;
	int pageNo;
	TextView txtAnnotsNo;
	ServerRequests sr;
	Navigator nav;

	public GetNoOfAnnotsPerPageTask(Context ctx, String localContentID,
			int pageNo, TextView txtAnnotsNo) {
		super();
		this.ctx = ctx;
		this.localContentID = localContentID;
		this.pageNo = pageNo;
		this.txtAnnotsNo = txtAnnotsNo;
		sr = new ServerRequests(ctx);
		nav = Navigator.getInstance(ctx);
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Stays 0 when no local content matches the ID.
		int annotsNo = 0;
		Content content = nav.getContentByLocalID(Integer
				.parseInt(localContentID));
		if (content != null) {
			// A null, empty or "0" space-content ID is treated as not yet on the server, so only
			// local annotations are counted.
			if (content.getSpaceContentID() == null
					|| content.getSpaceContentID().isEmpty()
					|| content.getSpaceContentID().equals("0")) {
				// try getting the annots from local db
				annotsNo = nav.getAnnotsCountPerPage(localContentID, pageNo);
			} else {
				// try contacting the server
				annotsNo = sr.getAnnotationCountOnPage(
						BuddyPreferences.getUserID(),
						content.getSpaceContentID(), pageNo);
			}
		}
		return annotsNo;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		LOG.debug(String.format("annots no: %d",result));

		if (txtAnnotsNo != null) {
			// Concatenating with "" turns the count into text, so 5 shows as "5"; a null view is
			// skipped.
			txtAnnotsNo.setText(result + "");
		}

	}

}
