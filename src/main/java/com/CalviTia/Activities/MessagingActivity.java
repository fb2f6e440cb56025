/*
 * Runs the private-messaging screen: a thread list fragment, a message list for the open thread,
 * an autocomplete box for picking a recipient, and a send box. Recipients come from the
 * Navigator's local users or, if there are none, from the server through GetChatUsers. Picking a
 * recipient either opens an existing thread or prepares a new one. GetMessages loads history in
 * pages of 20, oldest first, and SendMessage posts one message, creating its thread first when the
 * thread id is "0". The shared messages list is edited in place and then the adapter is notified,
 * and each row's status value controls how it is drawn and whether a tap resends it.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CalviTia.AsyncTasks.ResetNoOfMessages;
import com.CalviTia.Badging.BadgeManager;
import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Entities.MessageThread;
import com.CalviTia.Entities.PrivateMessage;
import com.CalviTia.Entities.User;
import com.CalviTia.Fragments.UserThreadsFragment;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagingActivity extends Activity {
	
	final Logger LOG = LoggerFactory.getLogger(MessagingActivity.class);
	Context ctx = this;
	
	/**
	 * Memory cache given to the Picasso instance built in onCreate, so avatar bitmaps are cached
	 * per activity.
	 */
	CustomLruCache lruCache;
	Picasso picasso;
	
	UserThreadsFragment usersFragment;
	
	/**
	 * Full list of users who can be messaged; the autocomplete filter searches it and falls back
	 * to the server when nothing matches.
	 */
	ArrayList<User> searchedUsers;
	
	/**
	 * The same list instance is handed to MessagesListAdapter, so code edits it directly and then
	 * calls notifyDataSetChanged instead of rebuilding the adapter.
	 */
	List<PrivateMessage> messages;
	MessagesListAdapter adapter;
	    
    public EditText etMessage;
    Button btnSendMessage;
    Button btnLoadMore;
    TextView txtNoMessages;
    
    LinearLayout layoutLoadMore;
    LinearLayout layoutResize;

    ProgressBar progressMessages;
    ListView listViewMessages;

    GetMessages getMessagesTask;
    ServerRequests sr;
    Navigator nav;

	/**
	 * Static and public, so it outlives this instance; it is true from onCreate and onResume until
	 * onDestroy sets it false.
	 */
	public static boolean isActivityRunning = true;
	User parent;

    boolean textSelected = false;
    /**
     * Static keyboard state and the height removed when the keyboard opened; the hidden branch
     * adds reduceHeight back, so the two must stay paired across layout passes.
     */
    private static boolean keyboardHidden = true;
    private static int reduceHeight = 0;
    
    private User selectedUser;
    private LinearLayout mainLayoutPM; 
    private AutoCompleteTextView autoUsersNewMsg;
    private TextView txtMsgsFirstTime;
    /**
     * Rows the autocomplete shows and onItemClick indexes by position; at first it is the very
     * same list object as searchedUsers, until a filter result replaces it.
     */
    List<User> filteredUsers;
    /**
     * True while a recipient chosen in the search box has not yet received a successful message; a
     * failed message resent in that state is sent with createThread set.
     */
    private boolean searchVisible;
    /**
     * Set from the "childId" intent extra; when present, the intent describes a user to preselect,
     * and the value is also passed to the server when a thread is created.
     */
    private String childId;
    
    // BroadcastReceivers and IntentFilters for the refresh, open thread and finish broadcasts
    private BroadcastReceiver receiverRefresh;
    private BroadcastReceiver receiverOpenThread;
    private BroadcastReceiver receiverFinish;
    IntentFilter filterRefresh;
    IntentFilter filterOpenThread;
    IntentFilter filterFinish;
    
	/**
	 * Setup order matters: initVariables creates the messages list before initUI gives it to the
	 * adapter, the receivers are built before registerReceivers registers them, and handleParent
	 * runs after initUI because it uses the views and the fragment.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		isActivityRunning = true;
        setContentView(R.layout.messaging_activity_layout);
        
        lruCache = new CustomLruCache(ctx);
        picasso = new Picasso.Builder(ctx).memoryCache(lruCache).build();
        
		// The receivers only call fragment or activity methods, so they must exist before
		// registerReceivers and stay registered until onDestroy.
		receiverRefresh = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				LOG.trace("onReceiver: refresh threads started");
				usersFragment.initThreadsListFromServer();
			}};
		
		receiverOpenThread = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				LOG.trace("onReceiver: open thread started");
				openThread();
			}};
			
		receiverFinish = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				LOG.trace("onReceiver: finish activity started");
				finish();
			}};
    	
        initVariables();
        initUI();
        registerReceivers();
        
        // childId is cleared first so getIntentExtras alone decides whether a preselected user
        // exists.
        setChildId(null);
        parent = getIntentExtras();
        handleParent(parent);
        getUsersToChatWith();
 
		BadgeManager.clearMintBadgeCount(ctx);                
    }

	private void initVariables() {
		sr = new ServerRequests(ctx);
        messages = new ArrayList<PrivateMessage>();
        nav = Navigator.getInstance(ctx);

        searchedUsers = new ArrayList<User>();
        filteredUsers = new ArrayList<User>();
	}

	/**
	 * Uses the users the Navigator already holds; only when that list is null or empty does it
	 * start GetChatUsers, which calls initAutoCompleteTextView itself when it finishes.
	 */
	private void getUsersToChatWith() {
		searchedUsers = nav.getAllUsers(); //fill chat auto with existing users
		filteredUsers = searchedUsers;
		if(searchedUsers == null || searchedUsers.size() == 0){
			new GetChatUsers().execute();
		}else{
			initAutoCompleteTextView();	
		}
	}

	/**
	 * The adapter reads the activity's searchedUsers and filteredUsers fields instead of its
	 * constructor arguments, so those fields must be set before this runs.
	 */
	private void initAutoCompleteTextView() {
		SearchChatUsersAdapter chatUsersAdapter = new SearchChatUsersAdapter(ctx, searchedUsers);
		
		autoUsersNewMsg.setAdapter(chatUsersAdapter);
		autoUsersNewMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				txtMsgsFirstTime.setVisibility(View.GONE);
				mainLayoutPM.setVisibility(View.VISIBLE);
				searchVisible = true;
				// pos indexes the list the dropdown is showing, which is filteredUsers after any
				// filter run.
				selectedUser = filteredUsers.get(pos);
				LOG.debug(String.format("selected user: %s",selectedUser.toString()));
				
				// The message pane is emptied and the fragment's selection cleared before the
				// lookup, so a new conversation starts with no leftover history.
				messages.clear();
				adapter.notifyDataSetChanged();
				layoutLoadMore.setVisibility(View.GONE);
				usersFragment.setSelectedThreadId("");
				// The fragment returns "0" when the chosen user has no thread; any other value is
				// treated as the id of an existing thread, which is selected and loaded.
				String threadId = usersFragment.isSelectedUserAlreadyInList(selectedUser);
				if(!threadId.equals("0"))
				{
					usersFragment.setSelectedThreadId(threadId);
					usersFragment.selectThread(threadId);
					openThread();
					if(!DeviceControl.isMessage_Send_Locked() ){
						etMessage.requestFocus();
					}
				}
				else
				{
					// No thread yet: the selection is reset, and a user found only through the
					// server search is added to the Navigator and to searchedUsers so later local
					// searches find them.
					usersFragment.initSelectionList();
					if(nav.getUserByUserId(selectedUser.getUserID()) == null){
						nav.addUser(selectedUser);
						searchedUsers.add(selectedUser);
						chatUsersAdapter.notifyDataSetChanged();
					}
					if(!DeviceControl.isMessage_Send_Locked() ){
						etMessage.requestFocus();
					}
				}
			}
		});
	}
	
	/**
	 * Adapter for the recipient dropdown. Each row shows a user's first name, class and avatar,
	 * and the counts and rows come from filteredUsers.
	 */
	private class SearchChatUsersAdapter extends BaseAdapter implements Filterable {

		public SearchChatUsersAdapter(Context context, List<User> users) {
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.user_threads_list_row, parent, false);
			
			TextView txtUserThreadsName = (TextView) row.findViewById(R.id.txtUserThreadsName);
			TextView txtUserSchoolClass = (TextView) row.findViewById(R.id.txtUserSchoolClass);
			ImageView imgUserThread = (ImageView) row.findViewById(R.id.imgUserThread);
			TextView txtUserThreadsDate = (TextView) row.findViewById(R.id.txtUserThreadsDate);
			txtUserThreadsDate.setVisibility(View.GONE);
			txtUserSchoolClass.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			
			// Rows come from filteredUsers, not searchedUsers, so positions match what onItemClick
			// reads.
			txtUserThreadsName.setText(filteredUsers.get(position).getFirstName());
			txtUserSchoolClass.setText(filteredUsers.get(position).getUserClass());
			setUserAvatar(filteredUsers.get(position).getUserID(), imgUserThread);			

			return row;
		}
		
		@Override
		public int getCount() {
			return filteredUsers.size();
		}

		/**
		 * A new Filter is built on each call. Under the standard Filter contract, performFiltering
		 * runs on a worker thread, which is why the blocking server search can run there, and
		 * publishResults runs on the UI thread.
		 */
		@Override
		public Filter getFilter() {
			
			Filter filter = new Filter() {
				
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// A null constraint or an empty result leaves filteredUsers unchanged and only
					// invalidates the dropdown.
					if (results != null && results.count > 0) {
						filteredUsers = (ArrayList<User>) results.values;
						notifyDataSetChanged();
					}
					else {
						notifyDataSetInvalidated();
					}
				}
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					
					FilterResults results = new FilterResults();
					ArrayList<User> filteredArrayUsers = new ArrayList<User>(); 
		    		
		    		// A null constraint returns empty results, with count 0.
		    		if (constraint != null) {
		    			CharSequence filterString = constraint.toString().toLowerCase();
		    			// Whitespace-only input matches everyone: filteredArrayUsers becomes
		    			// searchedUsers itself rather than a copy.
		    			if (!filterString.toString().trim().isEmpty()) {

		    				for (int i = 0; i < searchedUsers.size(); i++) {
								// Case-insensitive prefix match on the trimmed input against the
								// trimmed user name or the first name; for example, "an" matches a
								// first name "Anna" or a user name "andy1".
								if (searchedUsers.get(i).getUserName().trim().toLowerCase().startsWith(filterString.toString().toLowerCase().trim()) ||
									searchedUsers.get(i).getFirstName().toLowerCase().startsWith(filterString.toString().toLowerCase().trim())) 
								{
				    				filteredArrayUsers.add(searchedUsers.get(i));
				    			}
							}
		    			} 
		    			else {
		    				filteredArrayUsers = searchedUsers;
		    			}
		    			
		    			// The server is asked only when nothing local matches. The group id stays
		    			// 0 unless the stored group type is "2", and a null reply becomes an empty
		    			// list so results.count is never read from null.
		    			if(filteredArrayUsers.size() == 0){
		    				LOG.info("could not find user, searching server");
		    				int groupId = 0;
		    				if("2".equals(BuddyPreferences.getGroupType())) {
		    					groupId = BuddyPreferences.getGroupId();
		    				}
			    			filteredArrayUsers = sr.searchMessagingGroupOrOrgUsers(BuddyPreferences.getUserID(), groupId, 
		    						filterString.toString().trim());
		    				if(filteredArrayUsers == null){
		    					filteredArrayUsers = new ArrayList<User>();
		    				}
		    			}

		    			results.count = filteredArrayUsers.size();
		    			results.values = filteredArrayUsers;
		    		}
					return results;
				}
			};
			return filter;
		}
		
		/**
		 * The item is the first name. AutoCompleteTextView puts the item's string form into the
		 * box after a click, and onSendMessageClick later compares the box text with the selected
		 * user's first name.
		 */
		@Override
		public Object getItem(int pos) {
			return filteredUsers.get(pos).getFirstName();
		}
		
		@Override
		public long getItemId(int pos) {
			return pos;
		}

	}

	/**
	 * Treats the keyboard as open when the visible frame covers 80% of the decor view height or
	 * less, and shrinks or restores layoutResize by the difference only when that state changes.
	 */
	private void handleKeyboard() {
		final View decorView = getWindow().getDecorView();        

        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                	// Retrieve visible rectangle inside window.
                	Rect r = new Rect();
                	decorView.getWindowVisibleDisplayFrame(r);
                	// Example: a 1200 px tall view with a visible frame of 700 px gives 0.58, so
                	// the keyboard counts as shown, reduceHeight becomes 500 and layoutResize
                	// loses 500 px. A frame of 1000 px gives 0.83, which counts as hidden.
                	int displayHeight = r.bottom - r.top;
                    int height = decorView.getHeight();

			        // the keyboard counts as hidden while the visible area covers more than 80% of the view
			        boolean keyboardHiddenTemp;
					if ((double) displayHeight / height > 0.8) {
						keyboardHiddenTemp = true;
					} else {
						keyboardHiddenTemp = false;				        
					}

                    int mylistviewHeight = layoutResize.getMeasuredHeight();

					// Comparing with the stored state keeps repeated layout passes from shrinking
					// or growing the layout more than once per keyboard change.
					if(keyboardHiddenTemp!= keyboardHidden){
		        		keyboardHidden = keyboardHiddenTemp;
		        		if (!keyboardHidden) {
			        		// Do our scrolling here
		        			LOG.debug("====keybord shown");
		        			reduceHeight = height - displayHeight;
			        		LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(
									android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
									mylistviewHeight - reduceHeight);
		        		    layoutResize.setLayoutParams(mParam);
		
		        		    layoutResize.requestLayout();
		        		    listViewMessages.smoothScrollToPosition(adapter.getCount());
		        		    listViewMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			        	}else{
		        			LOG.error("====keybord hidden");
			        		LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(
									android.view.ViewGroup.LayoutParams.MATCH_PARENT, 
									reduceHeight +mylistviewHeight);							
		        		    layoutResize.setLayoutParams(mParam);
		        		    layoutResize.requestLayout();
		        		    listViewMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		        		    textSelected = false;
			        	}
		        	}
                }
			});
	}

	/**
	 * A parent user from the intent is preselected as the recipient with an empty pane and a "no
	 * messages" notice. searchVisible is set, so sending goes through the new-thread path unless
	 * the fragment has a selected thread.
	 */
	private void handleParent(User parent) {

		if(parent != null){
			LOG.debug(String.format("handleParent started with parent: %s", parent.toString()));
			txtMsgsFirstTime.setVisibility(View.GONE);
			mainLayoutPM.setVisibility(View.VISIBLE);
			setSelectedUser(parent);
			messages.clear();
			adapter.notifyDataSetChanged();
			layoutLoadMore.setVisibility(View.GONE);
			usersFragment.setSelectedThreadId("");
			usersFragment.initSelectionList();
			txtNoMessages.setVisibility(View.VISIBLE);
			txtNoMessages.setText(getString(R.string.noMessages) + " " + parent.getFirstName() + " " + getString(R.string.anyMsgs));
			searchVisible = true;
			
			// The box text must equal the selected user's first name, or onSendMessageClick
			// refuses to send to a new thread.
			getAutoUsersNewMsg().setText(parent.getFirstName());
			
		}
	}

	/**
	 * The same action strings must be used by whatever sends these broadcasts; onDestroy
	 * unregisters all three.
	 */
	private void registerReceivers() {
		// Register BroadcastReceivers 
		filterOpenThread = new IntentFilter("openThread");
		registerReceiver(receiverOpenThread, filterOpenThread);
		
		filterFinish = new IntentFilter("finishMessages");
		registerReceiver(receiverFinish, filterFinish);
		
		filterRefresh = new IntentFilter("refreshMessages");
		ctx.registerReceiver(receiverRefresh, filterRefresh);
	}
	
	/**
	 * Only when a "childId" extra is present is a User built from the userId, userName, userGroup
	 * and fullName extras; otherwise it returns null and handleParent does nothing.
	 */
	private User getIntentExtras() {
		User user = null;
		setChildId(getIntent().getStringExtra("childId"));
		if(getChildId() != null){                	
        	user = new User();
        	user.setUserID(getIntent().getStringExtra("userId"));
        	user.setUserName(getIntent().getStringExtra("userName"));
        	user.setUserClass(getIntent().getStringExtra("userGroup"));
        	user.setFirstName(getIntent().getStringExtra("fullName"));
		}
		
		return user;
	}

	/**
	 * Loads the newest page of the thread selected in the fragment. A timestamp of 0 asks for the
	 * latest messages, and any running load is cancelled first so an old result cannot be mixed
	 * into the cleared list.
	 */
	private void openThread() {
		cancelGetMessagesTask();
		
		messages.clear();
		adapter.notifyDataSetChanged();
		txtNoMessages.setVisibility(View.GONE);
		getMessagesTask = new GetMessages(0);
		getMessagesTask.execute();
	}
	
	/**
	 * The fragment is found by id, so the layout must contain R.id.userThreadsListFragment; later
	 * code calls it without a null check.
	 */
	private void initUI() {    	
        usersFragment = (UserThreadsFragment) getFragmentManager().findFragmentById(R.id.userThreadsListFragment);
        btnLoadMore = (Button) findViewById(R.id.btnLoadMore);

        listViewMessages = (ListView) findViewById(R.id.messagesListView);
        etMessage = (EditText) findViewById(R.id.etMessageText);
        progressMessages = (ProgressBar) findViewById(R.id.progressMessages);
    	btnSendMessage = (Button) findViewById(R.id.btnSendMessage);
    	layoutLoadMore = (LinearLayout) findViewById(R.id.layoutLoadMore);
    	txtNoMessages = (TextView) findViewById(R.id.txtNoMessages);
    	layoutResize = (LinearLayout) findViewById(R.id.layoutResize);

    	setMainLayoutPM((LinearLayout) findViewById(R.id.mainLayoutPM));
    	setTxtMsgsFirstTime((TextView) findViewById(R.id.txtMsgsFirstTime)); 
    	autoUsersNewMsg = (AutoCompleteTextView) findViewById(R.id.autoNewUserMessage);
    	
        adapter = new MessagesListAdapter(MessagingActivity.this, messages);
        listViewMessages.setAdapter(adapter);
        listViewMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        listViewMessages.setStackFromBottom(true);
        // When sending is locked, the send button and text field are disabled and hidden, and the
        // later focus calls are skipped under the same check.
        if(DeviceControl.isMessage_Send_Locked()){
        	btnSendMessage.setClickable(false);
        	btnSendMessage.setEnabled(false);
        	btnSendMessage.setVisibility(View.INVISIBLE);
        	etMessage.setFocusable(false);
        	etMessage.setEnabled(false);
        	etMessage.setVisibility(View.INVISIBLE);
        	AlertBuilder.showLongToast(ctx, getString(R.string.messaging_NotAllowed));
        }
	}
	
	/**
	 * Posted so the selection runs after the list has laid out the newly added row; setting it
	 * right away could target the old count.
	 */
	private void scrollMyListViewToBottom() {
	    listViewMessages.post(new Runnable() {
	        @Override
	        public void run() {
	            // Select the last row so it will scroll into view...
	        	listViewMessages.setSelection(adapter.getCount()-1);
	        }
	    });
	}
	
	/**
	 * The message is shown right away with status 3 (in progress) and the box is cleared, then
	 * SendMessage updates the status to 1 or 2 when the server answers.
	 */
	public void onSendMessageClick(View v)
	{ 
		if(!DeviceControl.isMessage_Send_Locked()){
			if(!etMessage.getText().toString().trim().isEmpty()){
				txtNoMessages.setVisibility(View.GONE);
				boolean createThread = false;
				PrivateMessage message = new PrivateMessage();				
				message.setMessage(etMessage.getText().toString().trim());
				message.setSenderId(Integer.parseInt(BuddyPreferences.getUserID()));
				message.setSenderName(BuddyPreferences.getUserName());
				
				// A selected thread id is reused. Otherwise the message is for a new conversation,
				// and its id comes from the fragment lookup, where "0" makes SendMessage create
				// the thread.
				if(!usersFragment.getSelectedThreadId().isEmpty()){						
					message.setThreadId(usersFragment.getSelectedThreadId()); 
				}
				else{			
					//new thread created
					createThread = true;
					message.setThreadId(usersFragment.isSelectedUserAlreadyInList(getSelectedUser()));
					
					// The send is refused, and nothing is added, unless a user is selected and the
					// box still shows that user's first name exactly.
					if(getSelectedUser() == null || !getSelectedUser().getFirstName().equals(getAutoUsersNewMsg().getText().toString().trim())){
						AlertBuilder.showToast(ctx, getString(R.string.plsSelectUser));
						return;
					}
				}
				message.setStatus(3);
				messages.add(message);
				adapter.notifyDataSetChanged();
				scrollMyListViewToBottom();
				etMessage.setText("");
				new SendMessage(message, createThread).execute();
			}
		}
	}

	/**
	 * cancel(false) does not interrupt a running request, but under AsyncTask rules a cancelled
	 * task runs onCancelled instead of onPostExecute, so its result never reaches the list.
	 */
	private void cancelGetMessagesTask() {
		if(getMessagesTask != null && ! getMessagesTask.isCancelled()){
			getMessagesTask.cancel(false);
			LOG.debug("====CANCELLING GET MESSAGES TASK=====");
		}
		getMessagesTask = null;

	}
	/**
	 * Asks for the page older than the oldest shown message, which is the first item because pages
	 * are inserted at index 0; an empty list asks for the newest page with 0.
	 */
	public void onLoadMoreMessagesClick(View v)
	{
		cancelGetMessagesTask();
		
		if(messages.size() > 0){
			getMessagesTask = new GetMessages(messages.get(0).getMessageTimeStamp());			
		}else{//get the last page
			getMessagesTask = new GetMessages(0);
		}
		getMessagesTask.execute();
		adapter.notifyDataSetChanged();
	}
	/**
	 * Fetches up to 20 messages of the fragment's selected thread before timeStamp, 0 meaning the
	 * newest. The buttons are disabled while it runs and the page is prepended to messages.
	 */
	private class GetMessages extends AsyncTask<String, String, Boolean>{
		
		ArrayList<PrivateMessage> messagesList; 
		/**
		 * The paging cursor: 0 for the newest page, otherwise the timestamp of the oldest message
		 * already shown.
		 */
		long timeStamp = 0;
		
		public GetMessages(long timeStamp){
			this.timeStamp = timeStamp;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressMessages.setVisibility(View.VISIBLE);
			messagesList = new ArrayList<PrivateMessage>();
			
			btnLoadMore.setEnabled(false);
			btnSendMessage.setEnabled(false);			
		}
		@Override
		protected Boolean doInBackground(String... params) {
			// With no selected thread, messagesList stays the empty list from onPreExecute. A null
			// from the server marks a failed request, which onPostExecute reports as no
			// connection.
			if(!usersFragment.getSelectedThreadId().isEmpty()){
				messagesList  = sr.getThreadHistory(usersFragment.getSelectedThreadId(), 20, timeStamp, false);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			progressMessages.setVisibility(View.GONE);
			
			if(messagesList == null){
				AlertBuilder.showToast(ctx, getString(R.string.noInternetPlsCheck));
			}else
			{
				// A full page of 20 means older messages may exist, so "load more" is shown; a
				// page of 7 hides it.
				if(messagesList.size() < 20){
					layoutLoadMore.setVisibility(View.GONE);
				}else{
					layoutLoadMore.setVisibility(View.VISIBLE);
				}
				messages.addAll(0, messagesList);
				//if opening thread from list then update messages timestamp in databse
				if(timeStamp == 0 && messages.size() > 0){ 
					// Only on a first-page load is the newest shown message's timestamp stored as
					// the thread's last timestamp.
					nav.updateThreadsLastTimeStamp(usersFragment.getSelectedThreadId(), messages.get(messages.size() - 1).getMessageTimeStamp());
				}
			}
			adapter.notifyDataSetChanged();
			btnLoadMore.setEnabled(true);
			
			if(!DeviceControl.isMessage_Send_Locked()){
				btnSendMessage.setEnabled(true);
			}
		}	
	}
	/**
	 * Draws each message as the current user's bubble or another user's bubble, by comparing the
	 * sender id with the stored user id. Own messages are styled by status: 1 sent, 2 failed and
	 * resendable, 3 sending.
	 */
	private class MessagesListAdapter extends ArrayAdapter<PrivateMessage> {

		List<PrivateMessage> messages;
		public MessagesListAdapter(Context context, List<PrivateMessage> messages) {
			super(context, R.layout.messages_list_row, messages);
			this.messages = messages;
		}
		
		@Override
		public View getView(final int position, 
				View convertView, ViewGroup parent) {
			LOG.trace("MessagesListAdapter getView started");
			boolean myMsg = true;
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.messages_list_row, parent, false);
			LinearLayout layoutOtherUsersMsg = (LinearLayout) row.findViewById(R.id.layoutOtherUsersMsg);
			LinearLayout layoutMyMsg = (LinearLayout) row.findViewById(R.id.layoutMyMsg);
			
			// The sender id is an int and the stored user id a string, so the id is converted to a
			// string before comparing.
			if (!String.valueOf(messages.get(position).getSenderId()).equals(BuddyPreferences.getUserID())) {
				myMsg = false;
				layoutMyMsg.setVisibility(View.GONE);
				layoutOtherUsersMsg.setVisibility(View.VISIBLE);
			} else {
				layoutMyMsg.setVisibility(View.VISIBLE);
				layoutOtherUsersMsg.setVisibility(View.GONE);
			}
			
			MessagesWrapper wrapper = new MessagesWrapper(row, myMsg);
			
			wrapper.getMessageText().setText(messages.get(position).getMessage());
			// Only a failed message (status 2) reacts to a tap. It is set back to 3 and sent
			// again, and a thread is created when it still has id "0" or a new-conversation search
			// is active.
			wrapper.getMessageText().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    if(messages.get(position).getStatus() == 2){
                    	boolean createThread = false;
                    	if(messages.get(position).getThreadId().equals("0") || searchVisible){
                    		createThread = true;
                    	}
                    	messages.get(position).setStatus(3);
                    	notifyDataSetChanged();
                    	new SendMessage(messages.get(position), createThread).execute();
                    }
				}
			});
			// A timestamp of 0 means the server has not confirmed the message yet, so no time is
			// shown. The pattern yields, for example, "Mar 5, '14  03:07". The doubled quote
			// produces a literal apostrophe, and HH is a 24-hour clock.
			if(messages.get(position).getMessageTimeStamp() != 0){
				Date date = new Date(messages.get(position).getMessageTimeStamp());
				String pattern = "MMM d, ''yy  HH:mm";
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
				String formattedDate = simpleDateFormat.format(date);
				wrapper.getMessageTime().setVisibility(View.VISIBLE);
				wrapper.getMessageTime().setText(formattedDate);				
			}else{
				//sending multiple messages: message time shouldn't be visible while the message is being sent
				wrapper.getMessageTime().setVisibility(View.INVISIBLE); 
			}
			
            // Status styling applies only to the current user's own messages; other senders' rows
            // keep the layout defaults.
            if(BuddyPreferences.getUserID().equals(String.valueOf(messages.get(position).getSenderId())))
            {
                switch (messages.get(position).getStatus())
                {
                    case 1: //== sent
                    	wrapper.getTxtMsgNotSent().setVisibility(View.GONE);
            			wrapper.getMessageText().setBackgroundDrawable(getResources().getDrawable(R.drawable.message_row_blue));
            			wrapper.getBlueArrow().setImageDrawable(getResources().getDrawable(R.drawable.message_arrow_blue));
                        break;
                    case 2://== error: allow user to resend the message
                    	wrapper.getTxtMsgNotSent().setVisibility(View.VISIBLE);
                    	wrapper.getMessageText().setBackgroundDrawable(getResources().getDrawable(R.drawable.message_row_blue_opacity));
                    	wrapper.getBlueArrow().setImageDrawable(getResources().getDrawable(R.drawable.message_arrow_sending));
                        break;
                    case 3:
            			wrapper.getMessageText().setBackgroundDrawable(getResources().getDrawable(R.drawable.message_row_blue_opacity));
                    	wrapper.getBlueArrow().setImageDrawable(getResources().getDrawable(R.drawable.message_arrow_sending));
                        break;
                }
            }
            
			return row;
		}
		
		/**
		 * Returning false makes rows non-selectable as list items, so taps are handled only by the
		 * message text's own click listener.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		/**
		 * Looks up a row's views. Text and time views depend on myMsg and are found again on each
		 * call, while the "not sent" label and the arrow are found once and reused.
		 */
		private class MessagesWrapper {
			
			private View view;
			private TextView messageText = null;
			private TextView messageTime = null;
			private TextView txtMsgNotSent = null;
			private ImageView blueArrow = null;
			private boolean myMsg;

			MessagesWrapper(View v, boolean myMsg) {
				this.view = v;
				this.myMsg = myMsg;
			}

			public TextView getMessageText() {
				if(this.myMsg)
					messageText = (TextView) view.findViewById(R.id.txtViewMyMessage);
				else
					messageText = (TextView) view.findViewById(R.id.txtViewOtherMessage);
				return messageText;
			}

			public TextView getMessageTime() {
				if(this.myMsg)
					messageTime = (TextView) view.findViewById(R.id.txtMyMessageTime);
				else
					messageTime = (TextView) view.findViewById(R.id.txtOtherMessageTime);
				return messageTime;
			}
			
			public TextView getTxtMsgNotSent() {
				if(txtMsgNotSent == null)
					txtMsgNotSent = (TextView) view.findViewById(R.id.txtMsgNotSent);
				return txtMsgNotSent;
			}
			
			private ImageView getBlueArrow() {
				if(blueArrow == null)
					blueArrow = (ImageView) view.findViewById(R.id.blueArrow);
				return blueArrow;
			}
		}
	}
	
	/**
	 * Sends one message and returns the server's timestamp for it, with 0 meaning failure. If the
	 * thread id is "0", it first creates the thread with the current user, the selected user and
	 * childId, then stores it through the Navigator.
	 */
	private class SendMessage extends AsyncTask<String, String, Long>{
		PrivateMessage msg;
		boolean createThread;
		public SendMessage(PrivateMessage msg, boolean createThread){
			this.msg = msg;
			this.createThread = createThread;
			LOG.debug(String.format("SendMessage task started with msg: %s and createThread: %b ",msg.toString(), createThread));
		}
		@Override
		protected Long doInBackground(String... params) {
			long timeStamp = 0;
			//create the thread first if the message doesn't belong to one yet
			if(msg.getThreadId().equals("0")){
				// Reads getSelectedUser on the worker thread, so a selected user must still be set
				// when this runs; onPostExecute clears it only after a successful send.
				MessageThread thread = sr.createMessageThread(Integer.parseInt(BuddyPreferences.getUserID()), BuddyPreferences.getUserName(), BuddyPreferences.getUserClass(),
				Integer.parseInt(getSelectedUser().getUserID()), getSelectedUser().getUserName(), getSelectedUser().getUserClass(), getChildId() );
				if(thread == null){
					LOG.error("failed to create thread");
					return (long) 0;
				}else{
					nav.addMessageThread(thread);
					msg.setThreadId(thread.getThreadId());
				}
			}
			// The server's copy supplies the timestamp, which the shown message takes so its row
			// starts showing a time.
			PrivateMessage sentMsg = sr.sendMessage(msg);
			if(sentMsg != null){
				timeStamp = sentMsg.getMessageTimeStamp();
				msg.setMessageTimeStamp(timeStamp);
			}
			return timeStamp;
		}
		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			// A zero result, from failed thread creation or a null send reply, marks the message
			// status 2 so its tap resends it.
			if(result == 0){
				msg.setStatus(2);
			}
			else{
				// Success ends the new-conversation state: the search box, selected user and
				// searchVisible are reset, and a newly created thread makes the fragment reload
				// its list from the database.
				getAutoUsersNewMsg().setText("");
				setSelectedUser(null);
				searchVisible = false;
				//update thread time stamp
				msg.setStatus(1);
				nav.updateThreadsLastTimeStamp(msg.getThreadId(), msg.getMessageTimeStamp());
				if(createThread){
					usersFragment.initThreadsListFromDB();
				}
			}
			adapter.notifyDataSetChanged();

		}

	}
	
	/**
	 * Loads the users the current user may message, stores each in the Navigator on the worker
	 * thread, and on the UI thread installs them as both searchedUsers and filteredUsers before
	 * building the autocomplete. A null reply leaves the autocomplete without an adapter.
	 */
	private class GetChatUsers extends AsyncTask<String, String, String> {

		ArrayList<User> users;

		@Override
		protected String doInBackground(String... params) {

			int groupId = 0;
			// Uses group type "2" the same way as the filter's server search: only then is the
			// stored group id sent, otherwise 0.
			if (BuddyPreferences.getGroupType().equals("2")) {
				groupId = BuddyPreferences.getGroupId();
			}
			users = sr.getMessagingGroupOrOrgUsers(BuddyPreferences.getUserID(), groupId);

			if (users != null) {
				for (int i = 0; i < users.size(); i++) {
					nav.addUser(users.get(i));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (users != null) {
				searchedUsers = users;
				filteredUsers = users;
				initAutoCompleteTextView();
			}
		}
	}

	/**
	 * Avatar URL is the base URL plus the thumbnail path plus the user id. The cached entry is
	 * invalidated first, so each bind loads it again, showing a placeholder until the rounded
	 * image is ready.
	 */
	private void setUserAvatar(String userId, ImageView imgUserAvatar) {
		String url = BuddyPreferences.getBaseURL().concat("api/users/DownloadUserThumbnail/").concat(userId);
		picasso.invalidate(url);
		picasso
				.load(url)
				.transform(new RoundedCornerTransformation(10, 1))
				.placeholder(ctx.getResources().getDrawable(R.drawable.default_img_small))
				.into(imgUserAvatar);
	}

	/**
	 * Tears down what onCreate set up: the pending history load, all three receivers and this
	 * activity's own Picasso instance.
	 */
	@Override
	protected void onDestroy() {
		cancelGetMessagesTask();
		unregisterReceiver(receiverOpenThread);
		unregisterReceiver(receiverFinish);
		unregisterReceiver(receiverRefresh);
		picasso.shutdown();
		isActivityRunning = false;
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		isActivityRunning = true;
		
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		// Leaving with unread private messages counted starts a task to reset that count before
		// the activity closes.
		if(BuddyPreferences.getNewPMCounter() > 0)
		{
			new ResetNoOfMessages(ctx, null).execute();
		}
		super.onBackPressed();
	}
	
	public void onHomeClick(View v){
		finish();
	}

	public User getSelectedUser() {
		return selectedUser;
	}

	public void setSelectedUser(User selectedUser) {
		this.selectedUser = selectedUser;
	}

	public AutoCompleteTextView getAutoUsersNewMsg() {
		return autoUsersNewMsg;
	}

	public void setAutoUsersNewMsg(AutoCompleteTextView autoUsersNewMsg) {
		this.autoUsersNewMsg = autoUsersNewMsg;
	}

	public boolean isSearchVisible() {
		return searchVisible;
	}

	public void setSearchVisible(boolean searchVisible) {
		this.searchVisible = searchVisible;
	}

	public TextView getTxtMsgsFirstTime() {
		return txtMsgsFirstTime;
	}

	public void setTxtMsgsFirstTime(TextView txtMsgsFirstTime) {
		this.txtMsgsFirstTime = txtMsgsFirstTime;
	}

	public LinearLayout getMainLayoutPM() {
		return mainLayoutPM;
	}

	public void setMainLayoutPM(LinearLayout mainLayoutPM) {
		this.mainLayoutPM = mainLayoutPM;
	}
	/**
	 * Null unless the launching intent carried "childId"; SendMessage passes it through when
	 * creating a thread.
	 */
	public String getChildId() {
		return childId;
	}
	public void setChildId(String childId) {
		this.childId = childId;
	}
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(ctx).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LOG.trace("onStop Started");
		EasyTracker.getInstance(ctx).activityStop(this);
	}
}
