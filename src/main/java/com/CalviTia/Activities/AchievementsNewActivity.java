/*
 * Lists the quizzes of one space with a status for each, and lets the user filter them by status
 * and open a quiz's details. Each resume runs GetQuizzesAchievmentsTask, which fetches quiz
 * progress from the server in the background, tags every quiz through setQuizzesStatus, then binds
 * the result to the list and keeps it as allQuizzesList, the source filterQuizzesList draws from.
 * The radio buttons either re-filter that cached list or refetch everything. A "finishTabs"
 * broadcast closes the activity; its receiver is registered in onCreate and unregistered in
 * onDestroy.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.CalviTia.Adapters.AchievementsQuizzesViewAdapter;
import com.CalviTia.AsyncTasks.GetSpaceAchievmentTask;
import com.CalviTia.Entities.Quiz;
import com.CalviTia.Entities.Space;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AchievementsNewActivity extends InsideSpaceMainActivity {

	final Logger LOG = LoggerFactory.getLogger(AchievementsNewActivity.class);
	Context ctx = this;
	String localSpaceId;
	Space currentSpace;
	Navigator nav ;
	ServerRequests sr;
	AchievementsQuizzesViewAdapter adapter;
	ListView listViewQuizzes;
	List<Quiz> quizzesList, allQuizzesList;
	TextView txtPerPassed, txtPerFailed, txtPerNotTaken, txtPerTaken;
	IntentFilter filter;
	boolean dialogShown = false;
	
	
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiver finish tab :onReceive started");
			finish();
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		LOG.error("AchievementsNewActivity onCreate started");
		nav = Navigator.getInstance(ctx);
		sr = new ServerRequests(ctx);
		quizzesList = new ArrayList<Quiz>();
		allQuizzesList = new ArrayList<Quiz>();

		// The space id is handed to the parent and the layout set before super.onCreate runs; the
		// id is parsed as an integer below, so a missing or non-numeric spaceID extra throws
		// NumberFormatException.
		localSpaceId = this.getIntent().getStringExtra("spaceID");
		super.setLocalSpaceId(localSpaceId);
		setContentView(R.layout.achievements_new_layout);
		super.onCreate(savedInstanceState);
		currentSpace = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));
		// These tab button fields are inherited from InsideSpaceMainActivity and are used after
		// super.onCreate.
		btnFeeds.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.feeds_selector));
		btnBrowse.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.space_browse_selector));
		btnCommunity.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.community_selector));
		listViewQuizzes = (ListView)findViewById(R.id.listview_achievements_quizzes);
		listViewQuizzes.setOnItemClickListener(onItemClickListener);
		
		txtPerPassed = (TextView)findViewById(R.id.txtPerPassed);
		txtPerFailed = (TextView)findViewById(R.id.txtPerFailed);
		txtPerNotTaken = (TextView)findViewById(R.id.txtPerNotTaken);
		txtPerTaken = (TextView)findViewById(R.id.txtPerTaken);
		
		
		filter = new IntentFilter("finishTabs");
        registerReceiver(myReceiver, filter);

		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		LOG.error("AchievementsNewActivity onResume started");
		// Refetching on every resume keeps the list current after returning from a quiz's details,
		// at the cost of a blocking progress dialog each time.
		new GetQuizzesAchievmentsTask().execute();
	}
	
	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
		unregisterReceiver(myReceiver);
	}
	
	public void OpenQuizUsersAchievements(Quiz quiz) {

		// Navigation needs the server, so an unreachable server yields a toast instead; the
		// details tab is stored in preferences before the activity starts.
		if(sr.isAlive())
		{
			BuddyPreferences.setSpaceCurrentTab(String.valueOf(InsideSpaceMainActivity.TAB_QUIZ_DETAILS));
			Intent i = new Intent(ctx, QuizDetailsView.class);
			i.putExtra("spaceID", localSpaceId);
			i.putExtra("quizId", quiz.getQuizID());
			i.putExtra("quizName", quiz.getQuizName());
			startActivity(i);
		}
		else
		{
			AlertBuilder.showToast(ctx, getString(R.string.noInternet));
		}
		

	}
	
	public void onRadioButtonClick(View v)
	{
		// The all button refetches from the server rather than restoring allQuizzesList; the other
		// buttons filter the cached list by status code. Before the first successful fetch,
		// allQuizzesList is empty, so these filters show nothing.
		switch (v.getId()) {
		case R.id.radioAllAch:
			new GetQuizzesAchievmentsTask().execute();
			break;

		case R.id.radioPassed:
			quizzesList = filterQuizzesList(1);
			adapter = new AchievementsQuizzesViewAdapter(ctx, quizzesList);
			listViewQuizzes.setAdapter(adapter);
			break;

		case R.id.radioFailed:
			quizzesList = filterQuizzesList(0);
			adapter = new AchievementsQuizzesViewAdapter(ctx, quizzesList);
			listViewQuizzes.setAdapter(adapter);
			break;
			
		case R.id.radioNotTaken:
			quizzesList = filterQuizzesList(2);
			adapter = new AchievementsQuizzesViewAdapter(ctx, quizzesList);
			listViewQuizzes.setAdapter(adapter);
			break;
			
		default:
			break;
		}
	}
	

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) 
		{
			LOG.debug("on quizzes list Item Click");
			Quiz quiz = (Quiz) arg0.getItemAtPosition(pos);
			OpenQuizUsersAchievements(quiz);	


		}
	};

	/**
	 * Scans in order and returns a new list, so allQuizzesList itself is never changed and can be
	 * filtered again.
	 */
	public ArrayList<Quiz> filterQuizzesList(int filter)
	{
		ArrayList<Quiz> filteredQuizzes = new ArrayList<Quiz>();
		for(int i =0; i<allQuizzesList.size(); i++)
		{
			if(allQuizzesList.get(i).getPassed()==filter)
				filteredQuizzes.add(allQuizzesList.get(i));
		}
		return filteredQuizzes;
	}

	// Status: 1 = passed, 0 = failed, 2 = not taken
	public List<Quiz> setQuizzesStatus(List<Quiz> quizzesList)
	{
		// Counts arrive as strings and are parsed on each use. A quiz counts as taken only when
		// answers are at least the non-answers and nonzero: 3 answered, 2 not, achievement 70
		// against passing 60 gives 1; achievement 50 gives 0; 0 answered gives 2 whatever the
		// scores. The list is changed in place and returned.
		for(int i = 0; i< quizzesList.size(); i++)
		{
			if((Integer.parseInt(quizzesList.get(i).getNoOfUsersAnswerQuiz())>= Integer.parseInt(quizzesList.get(i).getNoOfUsersDidNotAnswerQuiz())
					&& Integer.parseInt(quizzesList.get(i).getNoOfUsersAnswerQuiz())!=0))
			{
				if((Integer.parseInt(quizzesList.get(i).getQuizAchievement())>= Integer.parseInt(quizzesList.get(i).getQuizPassingScore())))
				{
					quizzesList.get(i).setPassed(1);
				}
				else
					quizzesList.get(i).setPassed(0);
			}
			else
				quizzesList.get(i).setPassed(2);

		}
		return quizzesList;
	}

	public class GetQuizzesAchievmentsTask extends AsyncTask<String,String,Boolean>
	{
		ProgressDialog pd;

		/**
		 * Runs on the calling UI thread: it empties quizzesList and shows an indeterminate
		 * progress dialog that the user cannot cancel.
		 */
		public GetQuizzesAchievmentsTask()
		{
			quizzesList = new ArrayList<Quiz>();
			pd = ProgressDialog.show(ctx, getString(R.string.loading), getString(R.string.pleaseWait), true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{
			LOG.debug(String.format("Current space serverSpaceID: %s", currentSpace.getServerSpaceId()));
			Boolean b;
			// False means only that the server was unreachable; true with a null list means the
			// request itself returned nothing, which onPostExecute reports as a timeout.
			if(sr.isAlive())
			{
				quizzesList = sr.getQuizzesProgressOnSpace(BuddyPreferences.getUserID(), currentSpace.getServerSpaceId());
				if(quizzesList !=null)
				{
					quizzesList = setQuizzesStatus(quizzesList);
				}
				b = true;
			}
			else
			{
				b = false;
			}

			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pd.dismiss();
			if(result)
			{
				if(quizzesList !=null)
				{
					if(quizzesList.size() == 0 )
						AlertBuilder.showToast(ctx, getString(R.string.noQuizzes));
					adapter = new AchievementsQuizzesViewAdapter(ctx, quizzesList);
					listViewQuizzes.setAdapter(adapter);
					// The cache now refers to the same list the adapter shows.
					allQuizzesList = quizzesList;
				}
				else
				{
					AlertBuilder.showToast(ctx, getString(R.string.requestTimedOut));
				}
			}
			else
			{
				AlertBuilder.showToast(ctx, getString(R.string.noInternet));
			}
			
			// The space achievement task runs at most once per activity instance; while the space
			// has no server id, it is skipped and retried on the next fetch. space, txtPercentage
			// and spaceProgress are inherited fields.
			if(!dialogShown )
			{
				if(space.getServerSpaceId() != null && !space.getServerSpaceId().isEmpty())
				{
					new GetSpaceAchievmentTask(space, txtPercentage, spaceProgress, ctx).execute();
					dialogShown = true;
				}
			}


		}
	}
	
	@Override
	public void onStart() 
	{

		super.onStart();
	    // Analytics tracking is paired with the activity lifecycle, started here and stopped in
	    // onStop.
	    EasyTracker.getInstance(ctx).activityStart(this);
	  
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(ctx).activityStop(this);
	    
	}

}
