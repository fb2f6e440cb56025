/*
 * Fetches a user by ID from the server and shows that user's display name and rounded thumbnail.
 * The background step checks that the server is alive, then requests the user; any exception is
 * turned into false. On success, onPostExecute sets the trimmed display name, builds the thumbnail
 * URL from the base URL and the trimmed owner ID, clears Picasso's cached copy of it, and loads it
 * with rounded corners and a placeholder.
 */
package com.CalviTia.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.Entities.User;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetContentOwner extends AsyncTask<String, String, Boolean> {
	final Logger LOG = LoggerFactory.getLogger(GetContentOwner.class);
	String contentOwnerID;
	Context ctx;
	ServerRequests sr;
	ImageView imgContentOwner;
	TextView txtContentOwner;
	User user;
	Picasso picasso;
	CustomLruCache lruCache;

	public GetContentOwner(String contentOwnerID, ImageView imgContentOwner,
			TextView txtContentOwner, Context ctx) {
		LOG.trace("GetContentOwner task started");
		this.contentOwnerID = contentOwnerID;
		this.ctx = ctx;
		this.imgContentOwner = imgContentOwner;
		this.txtContentOwner = txtContentOwner;
		sr = new ServerRequests(ctx);
		lruCache = new CustomLruCache(ctx);
		// The shared Picasso instance is used.
		picasso = Picasso.with(ctx);
	}

	@Override
	protected Boolean doInBackground(String... params) {

		Boolean b;

		try {
			// An unreachable server gives false without requesting the user.
			if (!sr.isAlive()) {
				b = false;
			} else {
				user = sr.getUserByID(contentOwnerID);
				LOG.trace("content owner: {}", user.getUserName());
				if (user != null) {
					b = true;
				} else {
					b = false;
				}
			}

		}

		catch (NullPointerException ne) {
			LOG.error("GetContentOwner failed NullPointerException Cause : "
					+ ne.getCause());
			LOG.error("GetContentOwner failed NullPointerException Message : "
					+ ne.getMessage());
			LOG.error("GetContentOwner failed NullPointerException : " + ne);
			b = false;
		}

		catch (Exception e) {
			LOG.error("GetContentOwner failed NullPointerException Cause : "
					+ e.getCause());
			LOG.error("GetContentOwner failed NullPointerException Message : "
					+ e.getMessage());
			LOG.error("GetContentOwner failed NullPointerException : " + e);
			b = false;
		}

		return b;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (result) {
			// On the true path, user was set in doInBackground.
			txtContentOwner.setText(user.getDisplayName().trim());

			// For example, an owner ID of " 42 " yields the base URL followed by
			// "api/users/DownloadUserThumbnail/42".
			String url = BuddyPreferences
					.getBaseURL()
					.concat("api/users/DownloadUserThumbnail/")
					.concat(contentOwnerID.trim());

			// Invalidating first drops Picasso's cached image for this URL, so a changed profile
			// photo is fetched again.
			picasso.with(ctx).invalidate(url);

			// The profile_photo drawable shows until the download finishes, and stays if the
			// download fails.
			picasso.with(ctx)
					.load(url)
					.transform(
							new RoundedCornerTransformation(10, 1))
					.placeholder(
							ctx.getResources().getDrawable(
									R.drawable.profile_photo))
					.into(imgContentOwner);

		}

		else {
			LOG.error("Failed to get content Owner");
		}

		LOG.trace("GetContentOwner task ended");

	}
}
