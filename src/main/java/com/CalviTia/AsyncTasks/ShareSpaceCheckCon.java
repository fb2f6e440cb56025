/*
 * Checks that the server is reachable before opening the share pop-up for a list of local space
 * IDs, and shows a warning alert instead when offline. Everything runs synchronously inside a void
 * method on the calling thread.
 */
package com.CalviTia.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.CalviTia.Activities.SharePopupActivity;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.buddy.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareSpaceCheckCon {

	ProgressDialog sharePd;
	ServerRequests sr;
	Context ctx;
	ArrayList<Integer> toBeSharedIds;
	final Logger LOG = LoggerFactory.getLogger(ShareSpaceCheckCon.class);
	Navigator nav;

	public void ShareSpaceCheckCon(Context context,
			ArrayList<Integer> toBeSharedLocalSpaceIds) {
		sr = new ServerRequests(context);
		LOG.trace("ShareSpaceCheckCon task started");
		nav = Navigator.getInstance(context);
		this.ctx = context;
		this.toBeSharedIds = toBeSharedLocalSpaceIds;
		boolean alive = sr.isAlive();
		LOG.trace(String.format(
				"doInBackground ended with result: alive: %b", alive));

		if (!alive) {
			AlertBuilder.displayAlert(ctx.getString(R.string.warning),
					ctx.getString(R.string.mustBeOnlineShareSpace), ctx);
		}

		else {
			Intent intent = new Intent(ctx,SharePopupActivity.class);
			// ArrayList is Serializable, so this overload stores the list as a Serializable extra.
			// The receiving activity must read it back with getSerializableExtra.
			intent.putExtra("toBeSharedIds", toBeSharedIds);
			ctx.startActivity(intent);
		}
		LOG.trace("ShareSpaceCheckCon task ended");
	}
}
