/*
 * Shows a dimmed popup where the user picks users and groups of a space and invites them to a chat
 * session. onCreate reads the space and the firstTime flag, then GetUsersAndGroups loads users and
 * groups in the background. It buckets users by their trimmed class and fills the expandable users
 * list. The groups list is built only on the first switch to its tab, and the search box filters
 * whichever tab is current. onInviteClick adds the members of each chosen group to chosenUsers and
 * runs InviteUsersToSession. That task either starts a new room or invites into the existing one,
 * then updates the session list held by SessionStudentsFragment.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.CalviTia.Adapters.InviteGroupsListAdapter;
import com.CalviTia.Adapters.InviteUsersExpListAdapter;
import com.CalviTia.Entities.CommunityEntity;
import com.CalviTia.Entities.Grade;
import com.CalviTia.Entities.Space;
import com.CalviTia.Fragments.SessionStudentsFragment;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InviteUsersToSessionDialog extends Activity {

	final Logger LOG = LoggerFactory.getLogger(InviteUsersToSessionDialog.class);
	/**
	 * currentTab holds one of these two values, and afterTextChanged uses it to pick the adapter
	 * to filter.
	 */
	private final static int TAB_GROUPS = 1;
	private final static int TAB_USERS = 2;
	Context ctx;
	EditText etSearch;
	Space space;
	ArrayList<ArrayList<CommunityEntity>> groupedUsers;
	ArrayList<String> userGroups;
	InviteUsersExpListAdapter usersExpListAdapter;
	ExpandableListView expListUsers;
	InviteGroupsListAdapter groupsListAdapter;
	ArrayList<CommunityEntity> usersResult;
	ArrayList<Grade> groups;
	/**
	 * chosenUsers and chosenGroups are handed to the adapters as the selection lists and read by
	 * onInviteClick. Within this class, chosenUsers only gains the members of chosen groups and
	 * loses failed invitees.
	 */
	ArrayList<CommunityEntity> chosenUsers;
	ArrayList<Grade> chosenGroups;
	ListView listViewGroups;
	Navigator nav;
	ServerRequests sr;
	Button btnGroups;
	ProgressBar progress;
	int spaceLocalId;
	/**
	 * Stays true until the groups tab is first opened, so the groups adapter or the empty-groups
	 * toast happens at most once.
	 */
	boolean setGroups = true;
	FrameLayout popupHeader;
	int currentTab;
	/**
	 * True means a new room is created on the server; false means invitations go to the room
	 * already returned by getMyMUC.
	 */
	boolean firstTime = true;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ctx = this;
		
		groupedUsers = new ArrayList<ArrayList<CommunityEntity>>();
		chosenUsers = new ArrayList<CommunityEntity>();
		chosenGroups = new ArrayList<Grade>();
		userGroups = new ArrayList<String>();
		usersResult = new ArrayList<CommunityEntity>();
		groups = new ArrayList<Grade>();
		
		sr = new ServerRequests(ctx);
		nav = Navigator.getInstance(ctx);
		initUI();
		// The fallback is the field's own default of 0, so a missing extra looks up local id 0.
		spaceLocalId = getIntent().getIntExtra("spaceLocalId", spaceLocalId);
		space = nav.getSpaceByLocalID(spaceLocalId);
		// Defaults to true, so a launch without this extra creates a new room.
		firstTime = getIntent().getBooleanExtra("firstTime", true);
		currentTab = TAB_USERS;
		// space is used inside doInBackground via space.getServerSpaceId(), so the lookup above
		// must have found a space.
		new GetUsersAndGroups().execute();
		
	}
	
	private void initUI()
	{
		LayoutInflater factory = LayoutInflater.from(ctx);
		View inviteDialog = factory.inflate(R.layout.invite_users_to_session, null);
	    
		WindowManager.LayoutParams params = getWindow().getAttributes();
	    params.dimAmount = 0.5f;
	    // This assigns the flags rather than adding to them, replacing the window's current flags
	    // with no-limits layout and dim-behind at half strength.
	    params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
	            | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(inviteDialog,params);
		setContentView(inviteDialog,params);
		
		popupHeader = (FrameLayout)findViewById(R.id.hdr_inviteUser);
		// Child views are looked up on the inflated view, which is now the content view.
		listViewGroups = (ListView)inviteDialog.findViewById(R.id.listViewGroups);
		etSearch = (EditText)inviteDialog.findViewById(R.id.etInviteUsersSearch);
		expListUsers = (ExpandableListView)inviteDialog.findViewById(R.id.exp_list_Users);
		btnGroups = (Button)inviteDialog.findViewById(R.id.btnGroups);
		progress = (ProgressBar)inviteDialog.findViewById(R.id.progressInviteUsers);
		
		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}

			
			@Override
			public void afterTextChanged(Editable cs) {

				// Only the visible tab is filtered. The null checks cover typing before the data
				// has loaded or before the groups tab was opened.
				if(currentTab == TAB_USERS)
				{
					if(usersExpListAdapter != null)
						usersExpListAdapter.getFilter().filter(cs);	
				}
				else
				{
					if(currentTab == TAB_GROUPS)
					{
						if(groupsListAdapter != null)
							groupsListAdapter.getFilter().filter(cs);
					}
				}

			}
		});
		
	}
	
	private void expandAll() {
        // Reads the group count from the adapter now set on the list, so this must run after
        // setAdapter.
        int count = expListUsers.getExpandableListAdapter().getGroupCount();
        for (int i = 0; i < count; i++)
        {
        	expListUsers.expandGroup(i);
        }
    }
	
	private void setUsersList()
	{
		// A fresh adapter is built over the shared lists. groupedUsers and userGroups line up by
		// index.
		usersExpListAdapter = new InviteUsersExpListAdapter(ctx, groupedUsers, chosenUsers, userGroups);
	    expListUsers.setAdapter(usersExpListAdapter);
	    expandAll();
	    usersExpListAdapter.notifyDataSetChanged();
	}
	
	private void setGroupsList()
	{
		groupsListAdapter = new InviteGroupsListAdapter(ctx, groups, chosenGroups);
		listViewGroups.setAdapter(groupsListAdapter);
		groupsListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Keeps the first appearance order of each trimmed class. For example, classes "A ", "B", "A"
	 * give userGroups ["A","B"] and buckets [[u1,u3],[u2]]. As a side effect, this also replaces
	 * the userGroups field.
	 */
	private ArrayList<ArrayList<CommunityEntity>> fillGroupedUsersList(ArrayList<CommunityEntity> users)
	{
		ArrayList<ArrayList<CommunityEntity>> groupedUsers = new ArrayList<ArrayList<CommunityEntity>>();
		ArrayList<String> groups = new ArrayList<String>();
		
		for(int i=0;i<users.size();i++)
		{
			if(!groups.contains(users.get(i).getUserClass().trim()))
			{
				groups.add(users.get(i).getUserClass().trim());
			}
		}
		LOG.debug("groups: " + groups.toString());
		userGroups = groups;
		
		ArrayList<CommunityEntity> usersTemp = new ArrayList<CommunityEntity>();
		
		for(int i=0;i<groups.size();i++)
		{
			usersTemp = new ArrayList<CommunityEntity>();
			
			for(int j=0;j<users.size();j++)
			{
				if(users.get(j).getUserClass().trim().equals(groups.get(i)))
				{
					usersTemp.add(users.get(j));
				}
			}
			groupedUsers.add(usersTemp);
		}
		return groupedUsers;
	}
	
	/**
	 * Matches the trimmed user class against the group name as given. It skips users already in
	 * chosenUsers, so addAll in onInviteClick never adds one twice.
	 */
	private ArrayList<CommunityEntity> getUsersInGroup(Grade group)
	{
		ArrayList<CommunityEntity> users = new ArrayList<CommunityEntity>();
		
		for(int j=0;j<usersResult.size();j++)
		{
			if(usersResult.get(j).getUserClass().trim().equals(group.getGroupName()))
			{
				if(!chosenUsers.contains(usersResult.get(j)))
					users.add(usersResult.get(j));
				else
				{
					LOG.debug("chosen users contains : " + usersResult.get(j).getUserName());
				}
			}
		}
		return users;
	}
	
	public void onTabsClick(View v)
	{
		if(v.getId() == R.id.btnGroups)
		{
			popupHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.hdr_myfiles));
			expListUsers.setVisibility(View.GONE);
			listViewGroups.setVisibility(View.VISIBLE);	
			// If the groups list is empty on the first open, the toast is shown once and the list
			// is never built on later clicks.
			if(setGroups)
			{
				setGroups = false;
				if(groups != null && groups.size() > 0)
					setGroupsList();
				else
					AlertBuilder.showToast(ctx, getString(R.string.nosharedGroups));
			}
			currentTab = TAB_GROUPS;
		}
		else if(v.getId() == R.id.btnUsers)
		{
			popupHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.hdr_upload));
			listViewGroups.setVisibility(View.GONE);
			expListUsers.setVisibility(View.VISIBLE);
			currentTab = TAB_USERS;
		}
	}
	
	public void onInviteClick(View v)
	{
		// At least one user or group must be selected before anything is sent.
		if(chosenUsers.size() == 0 && chosenGroups.size() == 0)
			AlertBuilder.showToast(ctx, getString(R.string.mustSelectSessionUsers));
		else 
		{
			if(chosenGroups.size() > 0)
			{
				for(int i=0;i<chosenGroups.size();i++)
				{
					 // This changes chosenUsers in place. Because getUsersInGroup skips present
					 // users, a repeated tap adds no duplicates.
					 chosenUsers.addAll(getUsersInGroup(chosenGroups.get(i)));
				}
			}
			LOG.debug(String.format("chosen users size: %d" , chosenUsers.size()));
			new InviteUsersToSession().execute();
		}
	}
	
	public void onCancelClick(View v)
	{
		finish();
	}
	
	 /**
	  * Both lists are assigned on the background thread and then read on the UI thread in
	  * onPostExecute. groups may stay null, which onTabsClick checks.
	  */
	 private class GetUsersAndGroups extends AsyncTask<String, String, String>
		{

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progress.setVisibility(View.VISIBLE);
			}
			

			
			@Override
			protected String doInBackground(String... arg0) {
				
				//get users from server
				usersResult = sr.getAllUsersOnSpaceByUserId(BuddyPreferences.getUserID(),space.getServerSpaceId());
				//get groups from server
				groups = sr.getGroupsOnSpace(space.getServerSpaceId());
				
				if(usersResult != null)
				{
					groupedUsers = fillGroupedUsersList(usersResult);
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progress.setVisibility(View.GONE);
				// The groups tab button is enabled here, once loading has finished.
				btnGroups.setEnabled(true);
				
				if(usersResult != null)
				{
					setUsersList();
				}
				else
				{
					AlertBuilder.showToast(ctx, getString(R.string.nosharedUsers));
				}
				
			}
		}
	 
	 private class InviteUsersToSession extends AsyncTask<String, String, String>
		{
			ProgressDialog pd;
			ArrayList<CommunityEntity> failedInvitations;
			ArrayList<String> failedInvUserNames;
			ArrayList<CommunityEntity> invitedUsers;
			boolean roomCreated = false;
			boolean userInvited = false;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// initialize the lists of invited and failed users
				invitedUsers = new ArrayList<CommunityEntity>();
				failedInvitations = new ArrayList<CommunityEntity>();
				failedInvUserNames = new ArrayList<String>();
				
				pd = ProgressDialog.show(ctx, getString(R.string.loading), getString(R.string.pleaseWait));				
			}

			
			@Override
			protected String doInBackground(String... arg0) {
				LOG.trace("======== InviteUsersToSession started =================");
				
				
				// If the service is unbound, nothing is sent. With firstTime set, roomCreated
				// stays false and the failure toast shows; otherwise invitedUsers stays empty.
				if(ExecuteBind.mBoundXMPPService != null)
				{
					MultiUserChat muc = null;
					// first time, create a new one room on the server
					// otherwise, send invitation to the current room
					if(firstTime)
					{
						muc =  ExecuteBind.mBoundXMPPService.startSession(space, BuddyPreferences.getUserName());
						// A null room leaves roomCreated false and triggers a reconnect attempt.
						// The invitation loop is skipped for this run.
						if(muc == null){
							LOG.error("--------- MUC NULL-------------");
							if(ExecuteBind.mBoundXMPPService != null)
								ExecuteBind.mBoundXMPPService.startXMPPConnection();			
						}
					}
					
					if(muc != null || !firstTime)
					{
						roomCreated = true;
						
					for(int i=0;i<chosenUsers.size();i++)
					{
						// check if this is new user
						if(!firstTime)
						{
							// Users already online in the session list are skipped. Others go into
							// invitedUsers before the result is known; failures are removed from
							// it later in onPostExecute.
							if(!isAlreadyInvited(chosenUsers.get(i).getUserName().trim()))
							{
								LOG.error("sending inv to: " + chosenUsers.get(i).getUserName());
								invitedUsers.add(chosenUsers.get(i));
								userInvited = ExecuteBind.mBoundXMPPService.inviteUser(ExecuteBind.mBoundXMPPService.getMyMUC(),chosenUsers.get(i).getUserName(),"Welcome!");
								LOG.debug("sending userInvited " + userInvited);
								if(!userInvited)
								{
									failedInvitations.add(chosenUsers.get(i));
									LOG.error("sending failedInvitations inv to: " + chosenUsers.get(i).getUserName());
								}
							
							}
						}
						else
						{
							LOG.error("sending !firsttime inv to: " + chosenUsers.get(i).getUserName());
							userInvited = ExecuteBind.mBoundXMPPService.inviteUser(ExecuteBind.mBoundXMPPService.getMyMUC(),chosenUsers.get(i).getUserName(),"Welcome!");
							if(!userInvited)
							{
								failedInvitations.add(chosenUsers.get(i));
								LOG.error("sending !first failedInvitations inv to: " + chosenUsers.get(i).getUserName());
							}
						}
					}
					// Failed users are dropped from chosenUsers, so the session list stored after
					// a first-time start excludes them.
					if(failedInvitations.size() > 0)
					{
						for(int i=0; i<failedInvitations.size();i++)
						{
							failedInvUserNames.add(failedInvitations.get(i).getUserName());
							chosenUsers.remove(failedInvitations.get(i));
						}
					}
				}
			}
				
				return null;
			}
			
			
			
			@Override
			protected void onPostExecute(String result) {
				
				super.onPostExecute(result);
				
				pd.dismiss();

				if(firstTime)
				{
					// Returns without finish, so the dialog stays open for another try.
					if(!roomCreated){
						AlertBuilder.showLongToast(ctx, ctx.getString(R.string.failedCreateRoom));
						return;
					}
					
					if(space != null)
						EasyTracker.getInstance(ctx).send(MapBuilder
								.createEvent("Start session", "SpaceName: " + space.getName(), 
										"UserName: " + BuddyPreferences.getUserName(), null ).build());
					// Broadcasts finishTabs with keepSession set, then opens the browse activity
					// locked in mode 1. Finally, it stores chosenUsers as the session list.
					Intent intent =  new Intent();
					intent.setAction("finishTabs");
					intent.putExtra("keepSession", true);
					sendBroadcast(intent);
					BuddyPreferences.setSpaceCurrentTab(String.valueOf(InsideSpaceMainActivity.TAB_BROWSE));
					Intent i = new Intent(ctx, SpaceBrowseExpandableActivity.class);
					i.putExtra("spaceID", String.valueOf(space.getLocalSpaceId()));
					i.putExtra("lock", true);
					i.putExtra("mode", 1);
					IntentsController.startMintActivity(ctx , (i));	
					SessionStudentsFragment.setInitiatorUsersList(chosenUsers);
				}
				else
				{
					LOG.debug(String.format("invited users size: %d" , invitedUsers.size()));
					// Zero happens when every chosen user was already online in the session or
					// when the service was unbound.
					if(invitedUsers.size() == 0)
					{
						AlertBuilder.showToast(ctx, getString(R.string.alreadyInvited));
						return;
					}
					else
					{
						if(failedInvitations.size() > 0)
						{
							for(int i=0; i<failedInvitations.size(); i++)
							{
								// Failed users are removed before the merge, so only successful
								// invitees reach the session list.
								invitedUsers.remove(failedInvitations.get(i));
							}
						}
						
						setNewUsers(invitedUsers);
						Intent intent = new Intent();
						intent.setAction("refreshUsers");
						ctx.sendBroadcast(intent);	
					}
				}	
				// Both branches that get here end by listing any failed names and closing the
				// dialog.
				if(failedInvitations.size() > 0)
					AlertBuilder.showLongToast(ctx, getString(R.string.failedInviteUser) +" " + failedInvUserNames.toString());
				finish();
			}
			

		}

	 
	 /**
	  * Counts only online entries. For example, if "bob" is listed but offline,
	  * isAlreadyInvited("bob ") returns false and bob is invited again.
	  */
	 private boolean isAlreadyInvited(String userName)
		{
			boolean invited = false;
			if(SessionStudentsFragment.getInitiatorUsersList() != null)
			{
				for(int j=0;j<SessionStudentsFragment.getInitiatorUsersList().size();j++)
				{
					if(userName.trim().equals(SessionStudentsFragment.getInitiatorUsersList().get(j).getUserName().trim()))
					{
						if(SessionStudentsFragment.getInitiatorUsersList().get(j).isOnline())
						{
							invited = true;
							break;
						}
					}
				}
			}
			
			LOG.debug("isAlreadyInvited ended with invited: " + invited);
			
			return invited;
		}
	 
	 /**
	  * Appends each invited user whose trimmed name is not yet in the session list, creating the
	  * list if it is null. For example, with list [a,b], c gives count 2 of 2 and is added, while
	  * a gives count 1 of 2 and is skipped. The list grows during the loop, so duplicates within
	  * invitedUsers are added only once.
	  */
	 private void setNewUsers(ArrayList<CommunityEntity> invitedUsers)
		 {
			 int count = 0;
			 if(SessionStudentsFragment.getInitiatorUsersList() == null)
				 SessionStudentsFragment.setInitiatorUsersList(new ArrayList<CommunityEntity>());
			 for(int i=0;i<invitedUsers.size(); i++)
			 {
				 count = 0;
				 for(int j=0;j<SessionStudentsFragment.getInitiatorUsersList().size();j++)
					{
						if(!invitedUsers.get(i).getUserName().trim().equals(SessionStudentsFragment.getInitiatorUsersList().get(j).getUserName().trim()))
							count++;
					}
				 // add the user only if no one in the list has the same user name
				 if(count == SessionStudentsFragment.getInitiatorUsersList().size())
					 SessionStudentsFragment.getInitiatorUsersList().add(invitedUsers.get(i));
			 }
		 }
}
