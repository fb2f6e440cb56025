/*
 * Shows the members of a published space in a grid and lets the user narrow them by role, school
 * or class, or find them through an autocomplete search. onCreate resolves the space from the
 * "spaceID" extra, starts GetUsersAchievmentsTask to load members from the server, and registers
 * two receivers: "refreshUsersView" reloads the list and "finishTabs" closes the screen. allUsers
 * keeps the last full server result, and each filter rebuilds usersResult from it and installs a
 * fresh grid adapter. Only owners get the search button and the click-through to a member's
 * profile.
 */
package com.CalviTia.Activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CalviTia.Adapters.CommunityGridViewAdapter;
import com.CalviTia.Adapters.CommunitySearchAdapter;
import com.CalviTia.Adapters.ContentFilterAdapter;
import com.CalviTia.AsyncTasks.GetSpaceAchievmentTask;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.UserAchievements;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.Utils.KeyboardManager;
import com.CalviTia.Views.DelayAutoCompleteTextView;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunityActivity extends InsideSpaceMainActivity{
	
	ProgressBar progressCommunitySearch;
	Context ctx = this;
	Navigator nav;
	final Logger LOG=LoggerFactory.getLogger(CommunityActivity.class);
	Space space;
	ServerRequests serverReq;
	LinearLayout filterBar,searchBar;
	Button btnSearch;
	GridView gridViewUsers;
	String localSpaceId;
	DelayAutoCompleteTextView autoSearch;
	CommunitySearchAdapter adapter;
	CommunityGridViewAdapter usersAdapter;
	GetUsersAchievmentsTask getUserAchTask;
	GetSpaceAchievmentTask getSpaceAchTask;
	
	
	/**
	 * usersResult is the list the grid currently shows, and userClickListener indexes it by grid
	 * position; allUsers is the unfiltered list from the last successful load.
	 */
	List<UserAchievements> usersResult;
	List<UserAchievements> allUsers;
	//FIELD for knowing which filter is being used
	int currentFilter;
	/**
	 * Values of currentFilter; they decide whether the filter dialog compares each user's school
	 * or class.
	 */
	static final private int FILTER_SCHOOL=0;
	static final private int FILTER_CLASS=1;
	/**
	 * Set once the space achievement task has been started in onCreate, so it is not started a
	 * second time for this instance.
	 */
	boolean dialogShown = false;
	/**
	 * Tracks registration so that onResume does not register the receivers twice and onDestroy
	 * does not unregister receivers that were never registered.
	 */
	boolean receiversRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The id is handed to the parent and the layout is set before super.onCreate runs;
		// btnCommunity, btnFeeds and btnBrowse are only used after it returns.
		localSpaceId = getIntent().getStringExtra("spaceID");
		super.setLocalSpaceId(localSpaceId);
		setContentView(R.layout.community_layout);
		super.onCreate(savedInstanceState);
		//Change(Highlight)Button
		btnCommunity.setEnabled(false);
		btnFeeds.setImageDrawable(getResources().getDrawable(R.drawable.feeds_selector));
		btnBrowse.setImageDrawable(getResources().getDrawable(R.drawable.space_browse_selector));
		btnCommunity.setImageDrawable(getResources().getDrawable(R.drawable.sharebtn_pressed));
		
		filterBar = (LinearLayout)findViewById(R.id.filter_comm_bar);
		searchBar = (LinearLayout)findViewById(R.id.search_comm_bar);
		btnSearch = (Button)findViewById(R.id.btnSearchCommunity);
		progressCommunitySearch = (ProgressBar)findViewById(R.id.progressCommunitySearch);
		
		nav = Navigator.getInstance(ctx);
		serverReq = new ServerRequests(ctx);
		allUsers = new ArrayList<>();
		// The extra must be a decimal integer string, because parseInt throws
		// NumberFormatException otherwise.
		space = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));
		if(space==null)
		{
			//Space deleted, close the tabs
			Intent intent = new Intent();
			// Broadcasting "finishTabs" lets other screens listening for it close too; this method
			// returns before registering its receivers, so receiversRegistered stays false for
			// onDestroy.
			intent.setAction("finishTabs");
			ctx.sendBroadcast(intent);
			finish();
			return;
		}
		//If not owner, get rid of search
		if(Long.parseLong(space.getSpacePermission())!=Permissions.OWNER)
			btnSearch.setVisibility(View.INVISIBLE);
		
		gridViewUsers = (GridView)findViewById(R.id.gridViewUsers);
		// The permission string is parsed as a long and compared with Permissions.OWNER, the same
		// test that hides btnSearch above.
		if(Long.parseLong(space.getSpacePermission())==Permissions.OWNER){//Only owners have access to achievements of other users.
		gridViewUsers.setOnItemClickListener(userClickListener);
		}
		autoSearch = (DelayAutoCompleteTextView) findViewById(R.id.autoCommunitySearch);
		// The search adapter is scoped to the space's server id and is given the text view it
		// serves.
		adapter = new CommunitySearchAdapter(ctx, R.layout.share_list_item,space.getServerSpaceId(),autoSearch);
		autoSearch.setAdapter(adapter);
		// A threshold of 1 makes suggestions start from the first typed character.
		autoSearch.setThreshold(1);
		autoSearch.setLoadingIndicator(progressCommunitySearch);
		autoSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the field sets the adapter's page number back to 0, so the next search
				// starts from the first page.
				if(s.toString().isEmpty()){
					//If empty, reset page no.
					adapter.setPageNo(0);
				}
			}
		});
		//Get users from server and show them in gridview
		//Only if space was previously published
		if(space.getServerSpaceId()!=null&&!space.getServerSpaceId().isEmpty())
		{
			// Only a space with a non-empty server id has members to fetch; an unpublished space
			// keeps the default layout and starts no tasks.
			getUserAchTask = new GetUsersAchievmentsTask();
			getUserAchTask.execute();
			if(!dialogShown)
			{
				// The space task is given the parent's txtPercentage and spaceProgress views
				// together with the space.
				getSpaceAchTask = new GetSpaceAchievmentTask(space,txtPercentage,spaceProgress,ctx);
				getSpaceAchTask.execute();
				dialogShown=true;
			}
		}
		
		// Both filters are kept in fields so onResume can register again with the same actions.
		filter = new IntentFilter("refreshUsersView");
		registerReceiver(myReceiver, filter);
		
		filterTabs = new IntentFilter("finishTabs");
		registerReceiver(myReceiverTabs, filterTabs);
		receiversRegistered = true;
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		
		// This block runs only when onCreate did not register the receivers, and it relies on
		// filter and filterTabs already being set.
		if(!receiversRegistered){
		registerReceiver(myReceiver, filter); 
		registerReceiver(myReceiverTabs, filterTabs);
		receiversRegistered = true;
		}
		// Each resume goes back to the filter bar with the search bar hidden, whatever state the
		// screen was left in.
		filterBar.setVisibility(View.VISIBLE);
		searchBar.setVisibility(View.GONE);
		//Hide keyboard just in case
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(autoSearch.getWindowToken(), 0);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Android throws IllegalArgumentException when a receiver that is not registered is
		// unregistered, so the flag guards this call.
		if(receiversRegistered){
		unregisterReceiver(myReceiver);
		unregisterReceiver(myReceiverTabs);
		receiversRegistered = false;
		}
	}
	
	//Broadcast Listener for closing the tabs
	IntentFilter filter,filterTabs;
	private BroadcastReceiver myReceiverTabs = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any "finishTabs" broadcast closes this screen, including the one this class sends
			// itself when its space is missing.
			LOG.trace("myReceiver finish tab :onReceive started");
			finish();
		}
	};
		
	//Refresh/Get users of the space
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiver refreshUsersView :onReceive started");
			InputMethodManager in = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			//Hide keyboard just in case
			in.hideSoftInputFromWindow(autoSearch.getWindowToken(), 0);
			//If shared, get only users
			if(space.getServerSpaceId()!=null&&!space.getServerSpaceId().isEmpty())
			{
				// The list is reloaded only for a published space; otherwise the broadcast just
				// hides the keyboard.
				getUserAchTask = new GetUsersAchievmentsTask();
				getUserAchTask.execute();
			}}
	};

	//USERS GRID VIEW CODE
	public class GetUsersAchievmentsTask extends AsyncTask<String ,String,Boolean>{
		String resultPercentage = "";
		ProgressDialog pda;
		/**
		 * The constructor runs on the thread that creates the task, where it shows a cancellable
		 * progress dialog and swaps usersResult for an empty list before the background work
		 * starts.
		 */
		public GetUsersAchievmentsTask(){
			LOG.info("Getting users achievments");
			pda = ProgressDialog.show(ctx,getString(R.string.loading), getString(R.string.pleaseWait),true,true);
			usersResult = new ArrayList<UserAchievements>();
			pda.setCanceledOnTouchOutside(false);
			pda.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the latest users task, held in getUserAchTask,
					// and the space task if one exists, then closes the screen.
					LOG.debug("Cancelling Async Tasks");
					getUserAchTask.cancel(true);
					if(getSpaceAchTask!=null)
						getSpaceAchTask.cancel(true);
					finish();
				}
			});
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			LOG.debug(String.format("Current space serverSpaceID: %s",space.getServerSpaceId()));
			// The result stays null when the server is not reachable; onPostExecute reads null as
			// a connection failure and true as a reply, even if the reply list is null.
			Boolean b = null;
			if(serverReq.isAlive()){
				//If owner, change to search user progress
			if(Long.parseLong(space.getSpacePermission())==Permissions.OWNER){
				// Owners receive every user's progress on the space, while other members receive
				// only the community list.
				usersResult = serverReq.getUsersProgressOnSpace(BuddyPreferences.getUserID(), space.getServerSpaceId());
			}
			 else{
			 //if not owner. get only community members		 
			usersResult = serverReq.getSpaceCommunity(BuddyPreferences.getUserID(), space.getServerSpaceId());
				
			 }
			b=true;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			//Dismiss progress dialog
			try{
				// Dismissal is wrapped in try and the reference cleared in finally, because the
				// dialog's window may already be gone when the task ends.
				if(pda!=null && pda.isShowing()){
					pda.dismiss();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				pda = null;
			}
			LOG.debug(String.format("UsersResult size: %d",usersResult!=null?usersResult.size():0));
			
			if(result!=null)
			{
				if(usersResult!=null)
				{
					// An empty reply stores "false" as the space's shared flag and shows the
					// empty-community background; a non-empty reply stores "true" and sets a plain
					// background colour.
					if(usersResult.size()==0)
					{
						insideSpaceMainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.community_empty));
						nav.updateSpaceIsSharedByLocalID(space.getLocalSpaceId(), "false");
					}
					else{
					nav.updateSpaceIsSharedByLocalID(space.getLocalSpaceId(), "true");
					insideSpaceMainLayout.setBackgroundColor(Color.parseColor("#ebf0f4"));
					}
				// allUsers points at the same list as usersResult; later filters give usersResult
				// new lists, so allUsers keeps the full set.
				allUsers = usersResult;//Keep whole list of users
				// The permission string is trimmed before parsing here, unlike the checks in
				// onCreate.
				usersAdapter = new CommunityGridViewAdapter(ctx,usersResult,Long.parseLong(space.getSpacePermission().trim()));
				gridViewUsers.setAdapter(usersAdapter);
				}
			}
			else{
				// On failure the grid keeps whatever adapter it already had and only the
				// background and a toast change.
				AlertBuilder.showToast(ctx,getString(R.string.checkConnectionCommunity));
				insideSpaceMainLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.community_empty));
			}
			
			
			
		}
	}
	/**
	 * Listener for clicking a user from the community, opens the user's achievement profile
	 */
	AdapterView.OnItemClickListener userClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Every extra is read from usersResult at the clicked position, which lines up with
			// the grid because each adapter is built from that same list.
			Intent i = new Intent(ctx,UserAchievementProfilePopup.class);
			
			i.putExtra("userId", usersResult.get(position).getUserID());
			i.putExtra("userName", usersResult.get(position).getUserName());
			i.putExtra("school", usersResult.get(position).getSchool());
			i.putExtra("class", usersResult.get(position).getUserClass());
			i.putExtra("role", usersResult.get(position).getRole());
			i.putExtra("achievement", usersResult.get(position).getUserAchievement());
			i.putExtra("spaceID", localSpaceId);
			IntentsController.startMintActivity(ctx, i);
			
		}};
		//USERS FILTER ONCLICK COMMANDS
		public class UsersFilterDialog extends Dialog{
			/**
			 * Builds a centred, dimmed panel listing the given school or class names; typing in
			 * its search box narrows the list, and btnFilter applies the chosen labels to the
			 * grid.
			 */
			protected UsersFilterDialog(Context context,int currentFilter,List<String> schoolsOrClasses, int theme) {
				super(context,theme);
				View view = LayoutInflater.from(context).inflate(R.layout.user_filter_dialog, null);
		        WindowManager.LayoutParams lp = getWindow().getAttributes();
		        lp.gravity = Gravity.CENTER;
		        lp.dimAmount=0.5f;
		        lp.flags =WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND; 
		        setCanceledOnTouchOutside(true);  
		        setContentView(view, lp);
		        
		        final ListView listView = (ListView)view.findViewById(R.id.filterList);
		        Button btnFilter = (Button)view.findViewById(R.id.btnFilter);
		        final ContentFilterAdapter filterAdapter = new ContentFilterAdapter(ctx, schoolsOrClasses, currentFilter);
		        listView.setAdapter(filterAdapter);
		        // inputSearch is looked up through the dialog itself, which works because
		        // setContentView has already run.
		        EditText inputSearch = (EditText) findViewById(R.id.etInputSearch);
		        TextView txtFilterTitle = (TextView)view.findViewById(R.id.txtFilterTitle);
		        TextView txtFilterMessage = (TextView)view.findViewById(R.id.txtFilterMessage);
		        //Set Filter title text
		        if(currentFilter==FILTER_SCHOOL)
		        {
		        	txtFilterTitle.setText(getString(R.string.schoolName));
		        	txtFilterMessage.setText(getString(R.string.schoolToView));
		        }
		        else{
		        	txtFilterTitle.setText(getString(R.string.className));
		        	txtFilterMessage.setText(getString(R.string.classToView));
		        }
		        //Listening to Input search
		        inputSearch.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
		                // Each text change runs the adapter's filter again with the full current
		                // text.
		                filterAdapter.getFilter().filter(s); 
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						
					}

					@Override
					public void afterTextChanged(Editable s) {
						
					}
				});
		        
		        btnFilter.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						List<String> filteredSchoolsClasses = new ArrayList<>();
						LOG.debug(String.format("Filtered schools/classes size: %d",filterAdapter.getFilteredLabels().size()));
						LOG.debug(String.format("users size: %d",usersResult.size()));
						// When getFilteredLabels returns an empty list, the grid is left as it is
						// and the dialog only closes.
						if(filterAdapter.getFilteredLabels().size()!=0)//We DID something
						{
							
							filteredSchoolsClasses = filterAdapter.getFilteredLabels();
							//HERE WE FILTER RESULT
							if(filteredSchoolsClasses.size()!=0){
							//Show only filtered classes/schools
							
							usersResult = new ArrayList<>();
							// A user is added once, at the first matching label.
							for(int i=0;i<allUsers.size();i++)
							{
								// Labels are matched after trimming and lower-casing, so a school
								// " North High" matches the label "north high".
								for(int j=0;j<filteredSchoolsClasses.size();j++)
								{
									// currentFilter here is the constructor parameter, which
									// shadows the field, so the comparison uses the mode the
									// dialog was opened with.
									if(currentFilter==FILTER_SCHOOL){
										if(allUsers.get(i).getSchool().trim().toLowerCase().equals(filteredSchoolsClasses.get(j).trim().toLowerCase()))
										{
											//Add to user results
											usersResult.add(allUsers.get(i));
											break;
										}
									}
									else{
										if(allUsers.get(i).getUserClass().trim().toLowerCase().equals(filteredSchoolsClasses.get(j).trim().toLowerCase()))
										{
											//Add to user results
											usersResult.add(allUsers.get(i));
											break;
										}	
									}
								}
							}}
							LOG.debug(String.format("users size: %d",usersResult.size()));
							// The grid gets a new adapter over the filtered list, and the click
							// listener now indexes that same list.
							usersAdapter = new CommunityGridViewAdapter(ctx,usersResult,Long.parseLong(space.getSpacePermission().trim()));
							gridViewUsers.setAdapter(usersAdapter);
							usersAdapter.notifyDataSetChanged();
							
						}					
						// The dialog closes whether or not a filter was applied.
						UsersFilterDialog.this.dismiss();
					}
				});
		       }
		}
		/**
		 * Listener for radio button clicked
		 */
		public void onRadioButtonClick(View v){
			
			InputMethodManager in = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			//Hide keyboard just in case
			in.hideSoftInputFromWindow(autoSearch.getWindowToken(), 0);
			
			switch(v.getId()){
			
			// The all-users option reloads from the server instead of restoring allUsers, so it
			// shows a progress dialog and needs a connection.
			case R.id.radioAllUsers:
				//If shared, get only users
				if(space.getServerSpaceId()!=null&&!space.getServerSpaceId().isEmpty())
				{
					getUserAchTask = new GetUsersAchievmentsTask();
					getUserAchTask.execute();
				}
				break;
			case R.id.radioSchool:
				LOG.info("Filter by: SCHOOL");
				currentFilter=FILTER_SCHOOL;
					// With no loaded users there is nothing to list, so the dialog is not opened.
					if(allUsers==null||allUsers.size()==0)
					{
						break;
					}
					
					// Collects distinct schools in first-seen order using exact, case-sensitive
					// matching; for example, schools A, B and A give [A, B].
					List<String> schools = new ArrayList<>();
					for(int i=0;i<allUsers.size();i++)
					{
						if(!schools.contains(allUsers.get(i).getSchool()))
							schools.add(allUsers.get(i).getSchool());
					}
					Dialog alert = new UsersFilterDialog(ctx,currentFilter,schools, android.R.style.Theme_Holo_Light_Panel);
					alert.show();
				break;
			case R.id.radioClass:
				LOG.info("Filter by: CLASS");
				currentFilter=FILTER_CLASS;
					if(allUsers==null||allUsers.size()==0)
					{
						break;
					}
					
					List<String> classes = new ArrayList<>();
					for(int i=0;i<allUsers.size();i++)
					{
						if(!classes.contains(allUsers.get(i).getUserClass()))
							classes.add(allUsers.get(i).getUserClass());
					}
					new UsersFilterDialog(ctx,currentFilter,classes, android.R.style.Theme_Holo_Light_Panel).show();
				break;
			case R.id.radioOwners:
				// Each role filter starts from allUsers and not from the current view, so
				// switching roles never narrows an earlier school or class filter.
				List<UserAchievements> ownersList = new ArrayList<>();
				//Filtering users list by role
				for(int i=0;i<allUsers.size();i++){
					// The role is lower-cased and compared with a fixed name, so "Owner" and
					// "OWNER" both match.
					if(allUsers.get(i).getRole().toLowerCase().equals("owner")){
						ownersList.add(allUsers.get(i));
					}}
				usersResult=ownersList;
				usersAdapter = new CommunityGridViewAdapter(ctx,usersResult,Long.parseLong(space.getSpacePermission().trim()));
				gridViewUsers.setAdapter(usersAdapter);
				//Refresh View's adapter data
				usersAdapter.notifyDataSetChanged();
				break;
			case R.id.radioCollaborators:
				LOG.debug("Filter by Collaborators");
				List<UserAchievements> collaboratorsList = new ArrayList<>();
				//Filtering users list by role
				for(int i=0;i<allUsers.size();i++){
					if(allUsers.get(i).getRole().toLowerCase().equals("collaborator")){
						collaboratorsList.add(allUsers.get(i));
					}}
				usersResult=collaboratorsList;
				usersAdapter = new CommunityGridViewAdapter(ctx,usersResult,Long.parseLong(space.getSpacePermission().trim()));
				gridViewUsers.setAdapter(usersAdapter);
				//Refresh View's adapter data
				usersAdapter.notifyDataSetChanged();
				break;
			case R.id.radioViewers:
				List<UserAchievements> viewersList = new ArrayList<>();
				//Filtering users list by role
				for(int i=0;i<allUsers.size();i++){
					if(allUsers.get(i).getRole().toLowerCase().equals("viewer")){
						viewersList.add(allUsers.get(i));
					}}
				usersResult=viewersList;
				usersAdapter = new CommunityGridViewAdapter(ctx,usersResult,Long.parseLong(space.getSpacePermission().trim()));
				gridViewUsers.setAdapter(usersAdapter);
				//Refresh View's adapter data
				usersAdapter.notifyDataSetChanged();
				break;
				
			}
		}
	/*BUTTONS ONCLICK*/
	public void onSearchContentClick(View v){
		// Besides null and empty, the literal text "null" also counts as not published.
		if(space.getServerSpaceId()!=null&&!space.getServerSpaceId().isEmpty()&&!space.getServerSpaceId().equals("null"))
		{
			filterBar.setVisibility(View.GONE);
			searchBar.setVisibility(View.VISIBLE);  
			KeyboardManager.showKeyboard(ctx);
		}
		else{//Space wasn't even published
			AlertBuilder.showToast(ctx, ctx.getString(R.string.spaceMustBePublished));
		}
	}
	public void onCancelSearchClick(View v){
		filterBar.setVisibility(View.VISIBLE);
		searchBar.setVisibility(View.GONE);
		// Clearing the text also triggers afterTextChanged, which sets the search adapter back to
		// page 0.
		autoSearch.setText("");
		KeyboardManager.hideKeyboard(ctx);
	}
	@Override
	public void onPause(){
		super.onPause();
		
		try{
			// Each dismissal has its own try, so a failure on the first does not skip the second,
			// and both references are cleared in finally.
			if(pd!=null && pd.isShowing()){
				pd.dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			pd = null;
		}
		
		try{
			if(pda!=null && pda.isShowing()){
				pda.dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			pda = null;
		}}
	/*
	 * Google Analytics*/
	@Override
	public void onStart()
	{
		super.onStart();		
		// Analytics tracking starts here and stops in onStop, so the two calls stay paired across
		// the visible lifetime.
		EasyTracker.getInstance(ctx).activityStart(this);
 	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(ctx).activityStop(this);
	}
}
