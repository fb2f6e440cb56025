/*
 * Asks the server for the current user's score on the quiz identified by the content's animation
 * field, then stores whether the quiz is new for this user. The local content is flagged new when
 * the score is -1 and not new for any other value.
 */
package com.CalviTia.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.CalviTia.Entities.Content;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateQuizStatus extends AsyncTask<String, String, String> {

	final static Logger LOG = LoggerFactory.getLogger(UpdateQuizStatus.class);

	/** Server requests object to make network request to server */
	ServerRequests sr;

	/** Context of the activity/service */
	Context ctx;

	/** Navigator object for accessing local database **/
	Navigator nav;

	/** Content model **/
	Content c;

	/**
	 * Constructor
	 */
	public UpdateQuizStatus(Content c, Context ctx) {
		this.c = c;
		this.ctx = ctx;
		sr = new ServerRequests(ctx);
		nav = Navigator.getInstance(ctx);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(String... params) {
		// Returns null when offline, which onPostExecute treats as no answer and leaves the flag
		// unchanged.
		if (sr.isAlive()) {
			String result = sr.getUserScoreOnQuiz(c.getAnimation(), BuddyPreferences.getUserID());
			return result;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		// Null, the text "null" and empty responses all leave the local flag untouched.
		if (result != null && !result.equals("null") && !result.isEmpty()) {
			// The response may arrive as a quoted JSON string; "\"-1\"" becomes -1 after
			// stripping.
			String res = result.replace("\"", "");
			LOG.trace(String.format("result after removing quotes: %s", res));
			// Only -1 means no attempt; any other value, including a score of 0, marks the quiz as
			// already taken.
			if (res.trim().equals("-1")) {
				LOG.debug("NEW QUIZ");
				nav.updateIsNewContentByLocalId(c.getLocalContentId(), "true");
			} else {
				nav.updateIsNewContentByLocalId(c.getLocalContentId(), "false");
				LOG.debug("Student already took this quiz before");
			}
		}
	}

}
