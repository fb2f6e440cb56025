/*
 * Shows the users of the current chat session in a side panel that toggles between a 48-wide and a
 * 200-wide layout. The rows come from one of two sources. One is the static initiatorUsersList,
 * which is set from outside and shared across instances. When that list is null, the rows are the
 * occupant names fetched in the background from the bound XMPP service's other-user room. Four
 * broadcast receivers are registered in onCreateView and unregistered in onDestroy; they patch
 * presence, expand the panel, redraw, or offer to close the session. Every change of source or
 * width builds a fresh SessionStudentsAdapter instead of changing the old one.
 */
package com.CalviTia.Fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.CalviTia.Adapters.SessionStudentsAdapter;
import com.CalviTia.AsyncTasks.CloseSessionTask;
import com.CalviTia.Entities.CommunityEntity;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Presence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionStudentsFragment extends Fragment{
	
	/**
	 * The hosting activity, captured in onCreateView; receivers are registered and unregistered
	 * through it, so it must be set before onDestroy runs.
	 */
	Context ctx;
	SessionStudentsAdapter	adapter;
	/**
	 * Static, so it outlives any one fragment and is seen by every instance; null means the
	 * occupant fetch is used instead. The presence receiver changes its entries in place and
	 * appends to it.
	 */
	private static ArrayList<CommunityEntity>	initiatorUsersList		= null;
	/**
	 * Filled by GetRoomOccupants on a worker thread with occupant strings, minus the current user;
	 * read on the UI thread afterwards.
	 */
	ArrayList<String>	receiverUsersList	= null;
	Button				btnMinMaxFrag;
	LinearLayout		fragSessionContainerLayout;
	ListView			listViewSessionStudents;
	ProgressBar			progressSessionStudents;
	/**
	 * True while the panel is expanded to 200 wide; it is passed to every adapter this class
	 * builds, so rows render for the current width.
	 */
	boolean				fragmentOut				= false;
	
	final Logger LOG = LoggerFactory.getLogger(SessionStudentsFragment.class);
	
	private boolean mySession;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.session_students_fragment, container, false);
		ctx = getActivity();
		view.setOnKeyListener(pressed);
		initUIControls(view);
		
		// A non-null shared list is shown at once and the spinner hidden; otherwise the spinner
		// stays until the background fetch finishes.
		if (initiatorUsersList != null) {
			adapter = new SessionStudentsAdapter(ctx, initiatorUsersList, null, fragmentOut, false);
			listViewSessionStudents.setAdapter(adapter);
			progressSessionStudents.setVisibility(View.GONE);
		}
		else {
			new GetRoomOccupants().execute();
		}
		// Receivers go live before the fetch completes, so a presence broadcast can arrive first;
		// with no shared list it simply starts another fetch.
		registerReceivers();
		return view;
	}

	private void initUIControls(View view) {
		btnMinMaxFrag 				= (Button) view.findViewById(R.id.minMaxSessionFragBtn);
		fragSessionContainerLayout 	= (LinearLayout) view.findViewById(R.id.fragSessionContainerLayout);
		listViewSessionStudents 	= (ListView) view.findViewById(R.id.listViewSessionStudents);
		progressSessionStudents 	= (ProgressBar) view.findViewById(R.id.progressSessionStudents);
		
		btnMinMaxFrag.setOnClickListener(minMaxFragmentListener);
		listViewSessionStudents.setOnItemClickListener(minMaxFragmentItemListener);
		fragSessionContainerLayout.setOnClickListener(minMaxFragmentListener);
		fragSessionContainerLayout.setClickable(true);
	}

	
private void registerReceivers() {
		
		// Each action string must match the action used by whoever sends these broadcasts, or the
		// receiver never fires.
		filterPresence = new IntentFilter("updatePresence");
		ctx.registerReceiver(myReceiverUpdatePresence, filterPresence);
		
		filterKickUsers = new IntentFilter("deleteUsers");
		ctx.registerReceiver(myReceiverKickUsers, filterKickUsers);
		
		filterRefreshUsers = new IntentFilter("refreshUsers");
		ctx.registerReceiver(myReceiverRefreshUsers, filterRefreshUsers);
		
		filterDisplayAlert = new IntentFilter("displayAlert");
		ctx.registerReceiver(myReceiverShowAlert, filterDisplayAlert);
	}

	IntentFilter		filterPresence;
	private BroadcastReceiver myReceiverUpdatePresence = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			String from = intent.getStringExtra("from");
			
			LOG.debug("myReceiver update presence : with type: " + type + " , from: " + from);
			// count grows for each entry before the sender's entry is found, so it equals the list
			// size only when the loop never breaks. Example: 3 users, sender absent gives count 3
			// and the add branch; sender at index 1 breaks with count 1.
			int count = 0;
			if (initiatorUsersList != null) {
				for (int i = 0; i < initiatorUsersList.size(); i++) {
					// Stored names are trimmed before comparing but the incoming name is not.
					if (!(initiatorUsersList.get(i).getUserName().trim().equals(from))) {
						count++;
					}
					else {
						if (type.equals(Presence.Type.available.toString())) {
							initiatorUsersList.get(i).setOnline(true);
						}
						else if (type.equals(Presence.Type.unavailable.toString())) {
							initiatorUsersList.get(i).setOnline(false);
						}
						break;
					}
				}
				// sender not in the list yet: add it when it comes online
				if (count == initiatorUsersList.size()) {
					// An unknown sender is added only on an available presence, marked online with
					// id -1; an unavailable presence from an unknown name changes nothing.
					CommunityEntity user = new CommunityEntity();
					user.setUserName(from);
					if (type.equals(Presence.Type.available.toString())) {
						user.setOnline(true);
						user.setId(-1);
						initiatorUsersList.add(user);
					}
				}
				adapter.notifyDataSetChanged();
			}
			else {
				// Without a shared list there is nothing to patch, so any presence change triggers
				// a full re-fetch of room occupants.
				new GetRoomOccupants().execute();
			}
		}

	};

	IntentFilter		filterKickUsers;
	private BroadcastReceiver	myReceiverKickUsers	= new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {			
			// Forces the expanded state whatever the current state is; unlike minMaxFragment, the
			// list height here is MATCH_PARENT and the adapter's last flag is true. With no shared
			// list, the existing adapter is kept.
			fragmentOut = true;
			fragSessionContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.MATCH_PARENT));
			btnMinMaxFrag.setBackgroundDrawable(getResources().getDrawable(R.drawable.session_arrow_min_selector));
			fragSessionContainerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.session_students_bg_big));
			listViewSessionStudents.setLayoutParams(new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.MATCH_PARENT));
			
			if (initiatorUsersList != null) {
				adapter = new SessionStudentsAdapter(ctx, initiatorUsersList, null, fragmentOut, true);
				listViewSessionStudents.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	};

	IntentFilter		filterRefreshUsers;
	private BroadcastReceiver	myReceiverRefreshUsers	= new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	IntentFilter		filterDisplayAlert;
	private BroadcastReceiver	myReceiverShowAlert	= new BroadcastReceiver() {

		// Kept across broadcasts so a second broadcast while this dialog is still visible is
		// ignored instead of stacking dialogs.
		private AlertDialog shownAlert = null;

		@Override
		public void onReceive(Context context, Intent intent){
			boolean isDialogShowing = shownAlert != null && shownAlert.isShowing();

			if (!getActivity().isFinishing() && !isDialogShowing) {
				AlertDialog	alert = null;
				  AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				  builder.setTitle(ctx.getString(R.string.warning));
				  builder.setMessage(ctx.getString(R.string.noUsersAlert));

				  // add a button
				  builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The close task runs only while a session is active and the bound service
						// still has its own room; otherwise nothing is started.
						if (XMPPService.currentlyInASession) {
							dialog.dismiss();
							if (ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
								new CloseSessionTask(1, ctx, true).execute();
							}
						}
					}
				});
				builder.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				// A failure while creating or showing the dialog is logged rather than allowed to
				// escape onReceive.
				try {
					builder.setCancelable(true);
					if (isDialogShowing) {
						alert.dismiss();
					}
					alert = builder.create();
					if (!getActivity().isFinishing() && !alert.isShowing()) {
						alert.show();
						shownAlert = alert;
					}
				} catch (Exception e) {
					LOG.warn("failed to display session alert");
				}
			
			}
			
		}
	};

	private View.OnClickListener minMaxFragmentListener = new View.OnClickListener() {

		public void onClick(View v) {
			minMaxFragment();
		}
	};

	private AdapterView.OnItemClickListener minMaxFragmentItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			minMaxFragment();
		}
	};

	/**
	 * Consumes only the back key, both press and release, while this view has focus; other keys
	 * return false and are passed on.
	 */
	View.OnKeyListener	pressed					= new View.OnKeyListener() {
													@Override
													public boolean onKey(View v, int keyCode, KeyEvent event) {
														boolean handled = false;
														if (keyCode == KeyEvent.KEYCODE_BACK) {
															LOG.error("KeyEvent.KEYCODE_BACK ");
															
															handled = true;
														}
														return handled;
													}
												};

	public static ArrayList<CommunityEntity> getInitiatorUsersList() {
		return initiatorUsersList;
	}

	/**
	 * Replaces the shared list for every instance; setting null makes the next onCreateView or
	 * onResume fall back to fetching room occupants.
	 */
	public static void setInitiatorUsersList(ArrayList<CommunityEntity> initiatorUsersList) {
		SessionStudentsFragment.initiatorUsersList = initiatorUsersList;
	}
	
	public boolean isMySession() {
		return mySession;
	}

	public void setMySession(boolean mySession) {
		this.mySession = mySession;
	}

	private class GetRoomOccupants extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(final String... args) {
			// Start from an empty list so onPostExecute always sees a non-null list, even when the
			// service or room is unavailable.
			receiverUsersList = new ArrayList<String>();
			if (ExecuteBind.mBoundXMPPService != null && ExecuteBind.mBoundXMPPService.getOthersMUC() != null) {
				receiverUsersList = ExecuteBind.mBoundXMPPService.getRoomOccupants(ExecuteBind.mBoundXMPPService.getOthersMUC());
				if (receiverUsersList == null) {
					receiverUsersList = new ArrayList<String>();
				}
				LOG.debug(String.format("room occupants: %s", receiverUsersList.toString()));
				// drop the current user from the occupants
				for (int i =0; i<receiverUsersList.size(); i++) {
					if (receiverUsersList.get(i).startsWith(BuddyPreferences.getUserName())) {
						receiverUsersList.remove(i);
						break;
					}
				}
		}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// close session
			if (receiverUsersList.size() == 0 && XMPPService.currentlyInASession  ) {
				Intent intent = new Intent();
				intent.setAction("finishTabs");
				intent.putExtra("keepSession", false);
				ctx.sendBroadcast(intent);
				AlertBuilder.showLongToast(ctx, ctx.getString(R.string.sessionClosed));

				
			}
			else {
				progressSessionStudents.setVisibility(View.GONE);
				// The shared-list argument is null here, so the adapter draws from the fetched
				// names.
				adapter = new SessionStudentsAdapter(ctx, null, receiverUsersList, fragmentOut, false);
				listViewSessionStudents.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}

	}
	
	/**
	 * Toggles width between 200 and 48 layout pixels, swapping the arrow and background drawables
	 * to match.
	 */
	private void minMaxFragment() {
		if (!fragmentOut) {
			fragmentOut = true;
			fragSessionContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.MATCH_PARENT));
			btnMinMaxFrag.setBackgroundDrawable(getResources().getDrawable(R.drawable.session_arrow_min_selector));
			fragSessionContainerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.session_students_bg_big));
			listViewSessionStudents.setLayoutParams(new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		else {
			fragmentOut = false;
			fragSessionContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(48, LinearLayout.LayoutParams.MATCH_PARENT));
			btnMinMaxFrag.setBackgroundDrawable(getResources().getDrawable(R.drawable.session_arrow_max_selector));
			fragSessionContainerLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.session_students_bg_small));
			listViewSessionStudents.setLayoutParams(new LinearLayout.LayoutParams(48, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// Rebuilds the adapter from whichever source is active so the rows pick up the new
		// fragmentOut value.
		if (initiatorUsersList != null) {
			adapter = new SessionStudentsAdapter(ctx, initiatorUsersList, null, fragmentOut, false);
		}
		else {
			adapter = new SessionStudentsAdapter(ctx, null, receiverUsersList, fragmentOut, false);
		}
		listViewSessionStudents.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-fetches occupants on every resume when there is no shared list; on first display this
		// runs in addition to the fetch started in onCreateView.
		if (initiatorUsersList == null) {
			new GetRoomOccupants().execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistration is tied to onDestroy, pairing with registration in onCreateView; it uses
		// the same ctx the receivers were registered on.
		unregisterReceivers();
	}

	private void unregisterReceivers() {
		ctx.unregisterReceiver(myReceiverUpdatePresence);
		ctx.unregisterReceiver(myReceiverKickUsers);
		ctx.unregisterReceiver(myReceiverRefreshUsers);
		ctx.unregisterReceiver(myReceiverShowAlert);
	}

}
