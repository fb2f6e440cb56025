/*
 * Opens the user pop-up activity for a user ID when the server is reachable, and otherwise shows
 * an error alert. The work runs synchronously on the calling thread inside a void method, not an
 * AsyncTask.
 */
package com.CalviTia.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.CalviTia.Activities.UserPopUpActivity;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenUserTask {

	ProgressDialog pd;
	ServerRequests sr;
	Context ctx;
	String userID;
	final Logger LOG = LoggerFactory.getLogger(OpenUserTask.class);
	int x;
	int y;

	public void OpenUserTask(Context context, String userID) {
		LOG.trace("OpenUserTask started");
		this.ctx = context;
		this.userID = userID;
		sr = new ServerRequests(ctx);
		if (!sr.isAlive()) {
			AlertBuilder.displayAlert(ctx.getString(R.string.error),
					ctx.getString(R.string.mustBeOnlineUserProfile), ctx);
		}

		else {
			Intent i = new Intent(ctx, UserPopUpActivity.class);
			i.putExtra("userID", userID);
			// The x and y fields are sent exactly as they currently stand; this class never
			// assigns them.
			i.putExtra("x", x);
			i.putExtra("y", y);
			ctx.startActivity(i);
		}
		LOG.trace("OpenUserTask ended");

	}
}
