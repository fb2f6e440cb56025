/*
 * Shows a dialog-styled profile popup for one user in one space: their total score, their school
 * and class, their quiz progress list, their role in the space, and a thumbnail. onCreate reads
 * the intent extras, resolves the space, binds views and calls updateUI, which starts the
 * background loading. In group type "1" a parent lookup runs first, and its completion starts the
 * quiz-progress task, so the two run one after the other. The user can change their permission,
 * remove them from the space, or message the first parent found. A "finishUserPopup" broadcast
 * closes the popup.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.CalviTia.Adapters.UserAchievementProfileQuizzesAdapter;
import com.CalviTia.AsyncTasks.ManageSpaceSharingTask;
import com.CalviTia.Entities.CommunityEntity;
import com.CalviTia.Entities.ServerResponse;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.User;
import com.CalviTia.Entities.UserQuiz;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAchievementProfilePopup extends Activity {
	
	final Logger LOG = LoggerFactory.getLogger(UserAchievementProfilePopup.class);
	private Context ctx = this;
	private ListView mylist;
	private ServerRequests serverReq;
	TextView txtUserName, txtUserAchievement, imgUserPercentage, txtUserSchool, txtUserClass,imgUserPermission;
	ImageView userImage, separatorPermission;
	RadioButton radioOwner, radioViewer, radioCollaborator;
	RadioGroup radioGrpPermission;
	Button btnRemoveFromSpace, btnContactParent;
	ContactParentTask contactParentTask;
	/**
	 * Filled by ContactParentTask; the contact button only becomes visible when this list is
	 * non-empty, so onContactParentClick can read element 0.
	 */
	ArrayList<User> parents;
	private String userName, school, userclass;
	private String userTotalAchievement;
	private String userRole;
	private Navigator nav;
	UserAchievementProfileQuizzesAdapter adapter;
	ProgressBar myProgressBar;
	GetUsersQuizzesAchievmentsTask getAchievementsTask;
	CustomLruCache lruCache;
	Picasso picasso;
	String spaceID;
	private String userID;
	Space myCurrentSpace;
	/**
	 * Stays 0 until onRadioClick assigns a Permissions value; onDoneClick treats 0 as "nothing
	 * changed".
	 */
	long spacePermission;
	/**
	 * When true the popup is read-only for permissions, and the quiz task also re-fetches the
	 * total score from the server.
	 */
	boolean achievementsFlag;
	IntentFilter filter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//initializing the space permission
		spacePermission = 0;
		
		// Initialize LRU Cache for pictures
		lruCache = new CustomLruCache(ctx);
		// Each popup builds its own Picasso instance over a private LRU cache, and onDestroy shuts
		// it down.
		picasso = new Picasso.Builder(ctx).memoryCache(lruCache).build();
		nav = Navigator.getInstance(ctx);
		
		//instantiating the server requests object
		serverReq = new ServerRequests(ctx);
		
		parents = new ArrayList<User>();
		
		//inflating the user profile layout
		View view = LayoutInflater.from(ctx).inflate(R.layout.user_profile_achievements_layout, null);
		WindowManager.LayoutParams lp_space = getWindow().getAttributes();
        lp_space.gravity = Gravity.CENTER;
        lp_space.dimAmount = 0.5f;
        // Dims the activity behind the popup at half strength and lets the window extend past the
        // screen insets.
        lp_space.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        setContentView(view,lp_space);
       
        // Must run before the next line and before updateUI, because both read spaceID, userID and
        // the other extras it stores.
        setIntentVariables();
		// Throws NumberFormatException if the spaceID extra is not a decimal integer.
		myCurrentSpace = nav.getSpaceByLocalID(Integer.parseInt(spaceID));
        initUI();
       	        
        //creating intent filter and registering the receiver
  		filter = new IntentFilter("finishUserPopup");
  		// Registered here and unregistered in onDestroy, so any "finishUserPopup" broadcast closes
  		// the popup while it exists.
  		registerReceiver(myReceiver, filter);
  		
	    //updating the UI
        updateUI();
        
        //generate a dismiss on touch outside
        setFinishOnTouchOutside(true);
	}
	
	// variables from the intent
		private void setIntentVariables(){
			spaceID = getIntent().getExtras().getString("spaceID");
			userID = getIntent().getExtras().getString("userId");
			userName = getIntent().getExtras().getString("userName");
			userRole = getIntent().getStringExtra("role");
			school = getIntent().getStringExtra("school");
			userclass = getIntent().getStringExtra("class");
			userTotalAchievement = getIntent().getStringExtra("achievement");
			achievementsFlag = getIntent().getBooleanExtra("achievementsFlag", false);
		}

	private void initUI(){
		//initializing the views of the page
		mylist = (ListView) findViewById(R.id.listview_ach_popup);
		radioOwner = (RadioButton) findViewById(R.id.radioOwnerAch);
		radioViewer = (RadioButton) findViewById(R.id.radioViewerAch);
		radioCollaborator = (RadioButton) findViewById(R.id.radioCollaboratorAch);
		btnRemoveFromSpace = (Button) findViewById(R.id.btnRemoveFromSpace);
		userImage = (ImageView) findViewById(R.id.userimagegrid);
		txtUserAchievement = (TextView) findViewById(R.id.txtUserAchievement);
		txtUserName = (TextView) findViewById(R.id.txtUserName);
		txtUserSchool = (TextView) findViewById(R.id.txtUserSchoolPopup);
		txtUserClass = (TextView) findViewById(R.id.txtUserClassPopup);
		myProgressBar = (ProgressBar) findViewById(R.id.progress_bar_ach_popup);
		imgUserPercentage = (TextView) findViewById(R.id.userPercentage);
		imgUserPermission = (TextView) findViewById(R.id.userPermission);
		radioGrpPermission = (RadioGroup) findViewById(R.id.radioGrpPermission);
		separatorPermission = (ImageView) findViewById(R.id.separatorPermission);
		btnContactParent = (Button) findViewById(R.id.btnContactParent);
		LOG.debug("===group type: "+BuddyPreferences.getGroupType());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LOG.trace("onResume started");
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver registered in onCreate, then cancels any pending tasks before
		// the Picasso instance is shut down.
		unregisterReceiver(myReceiver);
		clearAllTasks();
		picasso.shutdown();
		super.onDestroy();
	}
	
	/**
	 * cancel(false) does not interrupt a running doInBackground, but a cancelled AsyncTask skips
	 * onPostExecute, so no view of the destroyed activity is touched.
	 */
	private void clearAllTasks(){
		if (getAchievementsTask != null && !getAchievementsTask.isCancelled()) {
			getAchievementsTask.cancel(false);
			LOG.debug("====CANCELLING GET ACHIEVEMENTS TASK=====");	
		}
		getAchievementsTask = null;
		
		if (contactParentTask != null && !contactParentTask.isCancelled()) {
			contactParentTask.cancel(false);
			LOG.debug("====CANCELLING GET PARENT TASK=====");	
		}
		contactParentTask = null;
	}
	
	public void updateUI(){
		//get the user quiz achievments
		if(BuddyPreferences.getGroupType().equals("1")){
			contactParentTask = new ContactParentTask();
			contactParentTask.execute();
		}else{
			getAchievementsTask = new GetUsersQuizzesAchievmentsTask(userID);
			getAchievementsTask.execute();
		}

		String formatedScore = "";
		// Drops the fraction instead of rounding: "87.6" becomes 87 and shows "87 %". A null or
		// empty value shows just " %".
		if ((userTotalAchievement != null) && (!userTotalAchievement.isEmpty())) {
			Double doubleNo = Double.parseDouble(userTotalAchievement);
			int number = doubleNo.intValue();
			formatedScore = String.valueOf((number));
			
		}
		txtUserAchievement.setText(formatedScore.concat(" %"));
		imgUserPercentage.setText(formatedScore.concat(" %"));
		txtUserName.setText(userName);
		//if fields are missing hide them
		if(userclass != null && school != null){
			txtUserClass.setText(userclass);
			txtUserSchool.setText(school);
		}else{
			txtUserClass.setVisibility(View.GONE);
			txtUserSchool.setVisibility(View.GONE);
		}
		//if the user is the owner
		if (userRole.toLowerCase().equals("owner")){
			radioOwner.setChecked(true);
			radioViewer.setChecked(false);
			radioCollaborator.setChecked(false);
			imgUserPermission.setText(getString(R.string.owner));
		}
		//if the user is the viewer
		else if (userRole.toLowerCase().equals("viewer")){
			radioOwner.setChecked(false);
			radioViewer.setChecked(true);
			radioCollaborator.setChecked(false);
			imgUserPermission.setText(getString(R.string.viewer));
		}
		//if the user is the collaborator
		else{
			radioOwner.setChecked(false);
			radioViewer.setChecked(false);
			radioCollaborator.setChecked(true);
			imgUserPermission.setText(getString(R.string.collaborator));
		}
		//if the flag is achievements the buttons to remove from space are hidden
		if (achievementsFlag == true){
			btnRemoveFromSpace.setVisibility(View.INVISIBLE);
			radioGrpPermission.setVisibility(View.GONE);
			separatorPermission.setVisibility(View.GONE);
		}
		
		String url = BuddyPreferences.getBaseURL().concat("api/users/DownloadUserThumbnail/").concat(userID);
		// Evicts any cached copy so the thumbnail is downloaded again; the placeholder shows until
		// it arrives.
		picasso.invalidate(url);
		picasso.load(url)
		.transform(new RoundedCornerTransformation(10, 1))
		.placeholder(ctx.getResources().getDrawable(R.drawable.profile_photo))
		.into(userImage);
	}
	
	public void onRemoveFromSpaceClick(View v) {

		// remove user from the space
		CommunityEntity user = new CommunityEntity();
		// Throws NumberFormatException if the userId extra is not numeric.
		user.setId(Integer.parseInt(userID));
		user.setName(userName);
		user.setShared(true);
		user.setType(0);
				
		new ManageSpaceSharingTask(ctx, myCurrentSpace.getServerSpaceId(), user).execute();
	}
	
	public void onRadioClick(View v) {
		// Only records the choice; nothing is sent until onDoneClick.
		switch (v.getId()) {
		case R.id.radioOwnerAch:
			spacePermission = Permissions.OWNER;
			break;
		case R.id.radioCollaboratorAch:
			spacePermission = Permissions.COLLABORATOR;
			break;
		case R.id.radioViewerAch:
			spacePermission = Permissions.VIEWER;
			break;
		}
	}

	public void onDoneClick(View v) {
		//if there is anything to do
		if (spacePermission != 0){
			//what to do when pressed done
			new EditUserPermissionTask(spacePermission).execute();
		}else{
			finish();
		}
	}
	
	public void onContactParentClick(View v){
		
		// Logs a "Message Parent" analytics event, then opens MessagingActivity with the child's
		// ID and the first parent's identity, and closes the popup.
		EasyTracker easyTracker = EasyTracker.getInstance(ctx);

		easyTracker.send(MapBuilder
			    .createEvent("Message Parent",     // Event category (required)
			                 "ParentId: "+parents.get(0).getUserID(),  // Event action (required)
			                 "ChildId: "+userID,   // Event label
			                 null)            // Event value
			    .build()
			);
		
		Intent intent = new Intent(ctx, MessagingActivity.class);
		intent.putExtra("childId", userID);
		intent.putExtra("userId", parents.get(0).getUserID());
		intent.putExtra("userName", parents.get(0).getUserName());
		intent.putExtra("userGroup", parents.get(0).getUserClass());
		intent.putExtra("fullName", parents.get(0).getFirstName());
		IntentsController.startMintActivity(ctx, intent);
		finish();
	}
		
	/**
	 * Closes the popup on any broadcast that matches the filter registered in onCreate.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	LOG.trace("myReceiver finish popup :onReceive started");
	    	finish();
	    }
	};
	
	
	/**
	 * Loads the child's parents, shows the contact button only if at least one exists, then always
	 * starts the quiz-progress task.
	 */
	private class ContactParentTask extends AsyncTask<String, String, String> {

			public ContactParentTask() {
				// Resets the shared list when the task is constructed, so the contact button logic
				// never sees a previous result.
				parents = new ArrayList<User>();
			}

			@Override
			protected String doInBackground(String... arg0) {
				parents = serverReq.getChildParents(userID, userName);
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				// A null list is reported as a connectivity problem, and an empty list as "no
				// parents". The achievements load below runs in every case.
				if (parents == null) {
					AlertBuilder.showToast(ctx, ctx.getString(R.string.noInternetPlsCheck));
				}else if (parents.size() == 0){
					AlertBuilder.showToast(ctx, ctx.getString(R.string.noParents));
				}else{
					btnContactParent.setVisibility(View.VISIBLE);
				}
				getAchievementsTask = new GetUsersQuizzesAchievmentsTask(userID);
				getAchievementsTask.execute();
			}
		}
	
	//getting the user quizzes progress on the current space
	public class GetUsersQuizzesAchievmentsTask extends	AsyncTask<String, String, Boolean> {
		
		/**
		 * Shadows the activity's userID; both the total and the progress requests use this copy
		 * passed to the constructor.
		 */
		String userID;
		ArrayList<UserQuiz> userquizzes;
		
		public GetUsersQuizzesAchievmentsTask(String userID) {
			this.userID = userID;
			userquizzes = new ArrayList<UserQuiz>();
		}

		/**
		 * Returns false when the server is unreachable, so onPostExecute shows a toast instead of
		 * a list; the space is resolved again from spaceID on this thread.
		 */
		protected Boolean doInBackground(String... params) {
			// gets quizzes
			Boolean b;
			Space myCurrentspace = nav.getSpaceByLocalID(Integer
					.parseInt(spaceID));
			if (serverReq.isAlive()) {
				LOG.debug(String.format("Current space serverSpaceID: %s", myCurrentspace
						.getServerSpaceId()));
						
				//if the achievements needs to be updated
				if(achievementsFlag == true){
					// The total and the quiz progress below both use this task's userID.
					userTotalAchievement = serverReq.getUserTotalScoresOnSpace(myCurrentspace.getServerSpaceId(), userID);
				}
				//get the quizzes information
				userquizzes = serverReq.getUserProgressOnSpace(
						myCurrentspace.getServerSpaceId(),
						userID);
				b = true;
			} else {
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The progress bar is hidden whether or not the load succeeded.
			myProgressBar.setVisibility(View.GONE);
			
			if (result) {
				//updating the achievements if the flag is equal to true
				if(achievementsFlag == true){
					String formatedScore = "";
					if ((userTotalAchievement != null) && (!userTotalAchievement.isEmpty())) {
						Double doubleNo = Double.parseDouble(userTotalAchievement);
						int number = doubleNo.intValue();
						formatedScore = String.valueOf((number));
						
					}
					txtUserAchievement.setText(formatedScore.concat(" %"));
					imgUserPercentage.setText(formatedScore.concat(" %"));
				}
				//update the quiz adapter to show the progress
				adapter = new UserAchievementProfileQuizzesAdapter(ctx, userquizzes);
				mylist.setAdapter(adapter);

			} else {
				AlertBuilder.showToast(ctx, getString(R.string.noInternet));
			}
		}
	}
	
	//edit the user permissions
	public class EditUserPermissionTask extends AsyncTask<String, String, ServerResponse> {
		
		/**
		 * Shown from the constructor, so the task must be created on the UI thread; it is
		 * indeterminate and cannot be cancelled by the user.
		 */
		ProgressDialog pd;
		long permission;
		
		public EditUserPermissionTask(long permission) {
			this.permission = permission;
			pd = ProgressDialog.show(ctx, getString(R.string.savingChanges),getString(R.string.pleaseWait),true,false);
		}

		@Override
		protected ServerResponse doInBackground(String... params) {

			// Stays null when the server is unreachable, which onPostExecute reports as a
			// connection error.
			ServerResponse result = null;
			if (serverReq.isAlive()) {
				result = serverReq.shareSpaceToUserOrGroup(BuddyPreferences.getUserID(),
						Integer.parseInt(userID),
						myCurrentSpace.getServerSpaceId(), permission, true);
			} 
			return result;
		}

		@Override
		protected void onPostExecute(ServerResponse result) {
			super.onPostExecute(result);
			pd.dismiss();
			// The activity closes in every case after the dialog is dismissed; only error code "2"
			// also broadcasts "refreshUsersView".
			if (result == null) {
				AlertBuilder.showToast(ctx,
						getString(R.string.noInternetPlsCheck));
			} else{
				//error code "2": ask the users view to refresh
				if(result.getErrorCode().equals("2")){
					Intent intent = new Intent();
					intent.setAction("refreshUsersView");
					ctx.sendBroadcast(intent);
				}
			}
			finish();
		}

	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop for the analytics tracker.
		EasyTracker.getInstance(ctx).activityStart(this); 
	}
	 
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(ctx).activityStop(this);
	}
	
}
