/*
 * Lists every user's result on one quiz inside a space screen, with radio buttons to reload, sort
 * alphabetically, or filter by passed, failed or not taken. GetQuizUsersTask loads the results in
 * the background, sorts them by score and keeps them in allQuizUsers, which the sort and filter
 * actions reuse without going back to the server. Two broadcast receivers, registered in onCreate
 * and removed in onDestroy, let other screens close this one ("finishTabs") or force a reload
 * ("refreshQuizUsers", sent after grades are submitted).
 */
package com.CalviTia.Activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.CalviTia.Adapters.QuizDetailsAdapter;
import com.CalviTia.AsyncTasks.GetSpaceAchievmentTask;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.UserQuiz;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizDetailsView extends InsideSpaceMainActivity {
	final Logger LOG = LoggerFactory.getLogger(QuizDetailsView.class);

	ListView listViewQuizUsers;
	QuizDetailsAdapter adapter;
	Navigator nav;
	Context ctx = this;
	/**
	 * quizUsers is the list currently shown and allQuizUsers the last full load; after a
	 * successful load both refer to the same list object.
	 */
	List<UserQuiz> quizUsers,allQuizUsers;
	String localSpaceId,quizID,quizName;
	ServerRequests sr;
	Space currentSpace;
	/**
	 * Makes the achievement task run at most once for this activity.
	 */
	boolean dialogShown = false;
	IntentFilter filter,filterTabs;
	TextView txtQuizName;
	/**
	 * Holds dialogs of tasks still running, so onDestroy can dismiss any left open.
	 */
	private final List<ProgressDialog> loadingDialogs = new ArrayList<ProgressDialog>();
	
	private BroadcastReceiver myReceiverTabs = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiver finish tab :onReceive started");
			finish();
		}
	};
	
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiver refreshUsersView :onReceive started");
			// Each refresh broadcast starts a new load, with its own progress dialog.
			new GetQuizUsersTask().execute();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		nav = Navigator.getInstance(ctx);
		sr = new ServerRequests(ctx);
		quizUsers = new ArrayList<UserQuiz>();
		allQuizUsers = new ArrayList<UserQuiz>();
		localSpaceId = getIntent().getStringExtra("spaceID");
		quizID = getIntent().getStringExtra("quizId");
		quizName = getIntent().getStringExtra("quizName");
		// The space id and layout are set before the parent's onCreate runs.
		super.setLocalSpaceId(localSpaceId);
		setContentView(R.layout.quiz_details_view);
		super.onCreate(savedInstanceState);

		quizUsers = new ArrayList<UserQuiz>();
		// Throws if the "spaceID" extra is missing or not numeric.
		currentSpace = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));
		
		btnFeeds.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.feeds_selector));
		btnBrowse.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.space_browse_selector));
		btnCommunity.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.community_selector));
		
		listViewQuizUsers = (ListView) findViewById(R.id.listview_quiz_users);
		txtQuizName = (TextView) findViewById(R.id.txtQuizName);
		
		txtQuizName.setText(quizName);
		
		filterTabs = new IntentFilter("finishTabs");
		registerReceiver(myReceiverTabs, filterTabs);
		
		filter = new IntentFilter("refreshQuizUsers");
		registerReceiver(myReceiver, filter);
		new GetQuizUsersTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
		unregisterReceiver(myReceiverTabs);
		// Dismisses dialogs of loads that never reached onPostExecute.
		for (ProgressDialog dialog : loadingDialogs) {
			dialog.dismiss();
		}
		loadingDialogs.clear();
	}
	
	public class GetQuizUsersTask extends AsyncTask<String, String, Boolean> {
		ProgressDialog pd;
		List<UserQuiz> loadedUsers;

		/**
		 * The constructor runs on the thread that creates the task, here the UI thread, so the
		 * dialog appears before the background work starts.
		 */
		public GetQuizUsersTask() {
			quizUsers = new ArrayList<UserQuiz>();
			
			pd = ProgressDialog.show(ctx, getString(R.string.loading),
					getString(R.string.pleaseWait), true, false);
			loadingDialogs.add(pd);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// When isAlive is false, a no-internet toast is shown and the current list is left on
			// screen.
			if (sr.isAlive()) {
				loadedUsers = sr.getUserProgressOnQuiz(quizID,BuddyPreferences.getUserID());
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			loadingDialogs.remove(pd);
			pd.dismiss();
			if (result) {
				// A null result also keeps the previously shown list and allQuizUsers unchanged.
				if (loadedUsers != null) {
					quizUsers = loadedUsers;
					Collections.sort(quizUsers, UserQuiz.userScoreComparator);

					adapter = new QuizDetailsAdapter(ctx, quizUsers);
					listViewQuizUsers.setAdapter(adapter);
					// The same object, not a copy, so an alphabetical sort later also reorders
					// quizUsers.
					allQuizUsers = quizUsers;
				}
			} 
			else {
				AlertBuilder.showToast(ctx, getString(R.string.noInternet));
			}
			// If the space has no server id, the flag stays false and the check is tried again on
			// the next load.
			if (!dialogShown) {
				if (space.getServerSpaceId() != null
						&& !space.getServerSpaceId().isEmpty()) {
					new GetSpaceAchievmentTask(space, txtPercentage,
							spaceProgress, ctx).execute();
					dialogShown = true;
				}
			}
		}

	}

	public void onAchievementsTextClick(View v) {
		finish();
	}

	public void onRadioButtonClick(View vg) {

		switch (vg.getId()) {
		case R.id.radioAllQuizDetails:
			// "All" fetches fresh data from the server instead of reusing allQuizUsers.
			new GetQuizUsersTask().execute();
			break;

		case R.id.radioAlphabetical:
			// Sorts allQuizUsers in place; the filters start from this order but re-sort their own
			// results by score.
			Collections.sort(allQuizUsers, UserQuiz.alphabeticComparator);
			adapter = new QuizDetailsAdapter(ctx,allQuizUsers);
			listViewQuizUsers.setAdapter(adapter);
			break;

		case R.id.radioPassedQuizDetails:
			// The filter values match getPassed: 1 for passed, 0 for failed, 2 for not taken.
			quizUsers = filterUsersList(1);	
			adapter = new QuizDetailsAdapter(ctx, quizUsers);
			listViewQuizUsers.setAdapter(adapter);
			break;

		case R.id.radioFailedQuizDetails:
			quizUsers = filterUsersList(0);
			adapter = new QuizDetailsAdapter(ctx, quizUsers);
			listViewQuizUsers.setAdapter(adapter);
			break;

		case R.id.radioNotTakenQuizDetails:
			quizUsers = filterUsersList(2);
			adapter = new QuizDetailsAdapter(ctx, quizUsers);
			listViewQuizUsers.setAdapter(adapter);
			break;

		}

	}

	/**
	 * Builds a new list of users whose getPassed equals the filter, sorted by score, and leaves
	 * allQuizUsers untouched; it is empty when nothing matches or nothing has loaded yet.
	 */
	public ArrayList<UserQuiz> filterUsersList(int filter) {
		ArrayList<UserQuiz> filteredUsers = new ArrayList<UserQuiz>();
		for (int i = 0; i < allQuizUsers.size(); i++) {
			if(allQuizUsers.get(i).getPassed() == filter){
				filteredUsers.add(allQuizUsers.get(i));
			}
		}
		Collections.sort(filteredUsers, UserQuiz.userScoreComparator);
		return filteredUsers;
	}
}
