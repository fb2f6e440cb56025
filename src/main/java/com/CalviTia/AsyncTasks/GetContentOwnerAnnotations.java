/*
 * Fetches a content owner's public annotations on one content item and draws each one on a given
 * view. The constructor opens a progress dialog. The background step returns false when the server
 * is unreachable; otherwise it makes a single paged request starting at 0 with page size "1000".
 * onPostExecute closes the dialog and passes each returned annotation to DrawingFactory.
 */
package com.CalviTia.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Factories.DrawingFactory;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetContentOwnerAnnotations extends
		AsyncTask<String, String, Boolean> {
	final Logger LOG = LoggerFactory
			.getLogger(GetContentOwnerAnnotations.class);
	String contentID, contentOwnerId;
	Context ctx;
	ServerRequests sr;
	ProgressDialog progD;
	View viewToDrawOn;
	List<AnnotationEntity> contentAnnots;
	String spaceLocalId;

	public GetContentOwnerAnnotations(String contentID,
			String contentOwnerId, String spaceLocalId, Context c,
			View viewToDrawOn) {
		LOG.info("Getting Content Owner Feeds ");
		this.contentID = contentID;
		this.contentOwnerId = contentOwnerId;
		this.spaceLocalId = spaceLocalId;
		this.ctx = c;
		this.viewToDrawOn = viewToDrawOn;

		sr = new ServerRequests(c);
		progD = ProgressDialog.show(ctx, ctx.getString(R.string.loading),
				ctx.getString(R.string.pleaseWait), true, false);
		// Starts as an empty list, so drawing does nothing if the fetch step never replaces it.
		contentAnnots = new ArrayList<AnnotationEntity>();
	}

	@Override
	protected Boolean doInBackground(String... params) {

		LOG.trace("doInBackground started");

		Boolean b;

		if (!sr.isAlive()) {
			LOG.trace("doInBackground ended with result: false");

			b = false;
		} else {

			// Only this one page is requested; there is no loop for further pages.
			contentAnnots = sr.getUserPublicAnnotationsOnContentPaged(
					contentID, contentOwnerId, 0, "1000", spaceLocalId);
			// True even if the request returned null, which is why onPostExecute also checks
			// contentAnnots.
			b = true;

		}

		return b;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		LOG.trace("onPostExecute started with result: " + result);

		// Closed before drawing, whatever the result.
		if (progD != null && progD.isShowing()) {
			progD.dismiss();
		}

		if (result && contentAnnots != null) {

			for (int i = 0; i < contentAnnots.size(); i++) {
				// Using Drawing Helper Factory class to draw the feed content
				// annotations
				DrawingFactory.DrawAnnotation(ctx, viewToDrawOn,
						contentAnnots.get(i));

			}
		}

		LOG.info("finished getting content owner feeds");
	}

}
