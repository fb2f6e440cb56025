/*
 * Closes or leaves a session through the bound XMPP service on a background thread, then unlocks
 * the UI. CLOSE_SESSION destroys the session, LEAVE_SESSION leaves it, and any other mode does
 * neither. The optional progress dialog is shown in the constructor and dismissed in
 * onPostExecute.
 */
package com.CalviTia.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseSessionTask extends AsyncTask<String, String, String> {

	final static public int CLOSE_SESSION = 1;
	final static public int LEAVE_SESSION = 2;
	final Logger LOG = LoggerFactory.getLogger(CloseSessionTask.class);

	ProgressDialog pd;

	Context ctx;
	boolean showLoader;
	int closeOrLeave = 0;

	public CloseSessionTask(int mode, Context ctx, boolean showLoader) {
		LOG.trace(String.format("CloseSessionTask started with mode: %d", mode));
		this.closeOrLeave = mode;
		this.ctx = ctx;
		this.showLoader = showLoader;

		// The dialog is created at construction time, so the task must be built on the UI thread.
		if (showLoader) {
			pd = ProgressDialog.show(ctx, ctx.getString(R.string.loading),
					ctx.getString(R.string.pleaseWait));
		}
	}

	@Override
	protected String doInBackground(String... params) {

		// When the XMPP service is unbound, nothing is sent, yet onPostExecute still broadcasts.
		if (ExecuteBind.mBoundXMPPService != null) {

			switch (closeOrLeave) {
			case CloseSessionTask.CLOSE_SESSION:
				
				ExecuteBind.mBoundXMPPService.destroySession();
				
				break;
			case CloseSessionTask.LEAVE_SESSION:
				
				ExecuteBind.mBoundXMPPService.leaveSession();
				
				break;
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Intent intentLock = new Intent();
		// Only the two known constants are copied; any other mode is broadcast as 0.
		int mode=0;
		switch (closeOrLeave) {
		case CloseSessionTask.CLOSE_SESSION:
			mode=CloseSessionTask.CLOSE_SESSION;
			break;
		case CloseSessionTask.LEAVE_SESSION:
			mode=CloseSessionTask.LEAVE_SESSION;
			break;
		}
		
		// The "lockUI" broadcast with lock=false is sent only when a loader was shown.
		if (showLoader) {
			intentLock.setAction("lockUI");
			intentLock.putExtra("lock", false);
			intentLock.putExtra("mode",mode);
			ctx.sendBroadcast(intentLock);

		}

		if (pd != null)
			pd.dismiss();
	}

}
