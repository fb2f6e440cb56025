/*
 * Receives GCM push messages for a user who has stored credentials and a valid license, and turns
 * each one into a system notification, a parent lock change or refresh work. onMessage parses the
 * "type" extra into currentNotificationType, and the announcement and private message builders
 * read that field afterwards, so it must be set before they run. Space feed types update per-space
 * counters through Navigator, may fetch the space or its contents from the server, queue a
 * CheckUpdates task, and stack several summary lines into a custom RemoteViews layout.
 * Notification ids and PendingIntent request codes come from parsing space, sender or organization
 * ids as integers, so a later push for the same id replaces the earlier notification. Three static
 * lists record which ids have already raised the launcher badge.
 */
package com.CalviTia.buddy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;

import com.CalviTia.Activities.DummyTransparentActivity;
import com.CalviTia.AsyncTasks.GetNoOfAnnouncementsAndPM;
import com.CalviTia.Badging.BadgeManager;
import com.CalviTia.DeviceControl.Time.MintTimeManager;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.SpaceContentDTO;
import com.CalviTia.Entities.Task;
import com.CalviTia.Managers.SpaceManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	/**
	 * Type of the message being handled, set by onMessage; the announcement and private message
	 * builders read it instead of taking it as a parameter.
	 */
	private int currentNotificationType;
	/**
	 * Reassigned by each builder before getUserImage runs, because getUserImage calls
	 * sr.downloadUserImage when the image file is missing.
	 */
	ServerRequests sr;
	final Logger LOG =  LoggerFactory.getLogger(GCMIntentService.class);
	
	
	
	public  GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	/**
	 * Ids that have already incremented the badge count, so a repeated push for the same id does
	 * not raise it again. notificationsSpaces is shared by space feed notifications and space
	 * announcements, so either kind counts a space once.
	 */
	public static ArrayList<String> notificationsPM=new ArrayList<String>();
	public static ArrayList<String> notificationsSpaces=new ArrayList<String>();
	public static ArrayList<String> notificationsGenAnnouncements=new ArrayList<String>();
	/**
	 * Types 1 to 6 are space feed events handled by generateNotification; types 100 to 103 each
	 * have their own branch in onMessage.
	 */
	public final static int NEW_SPACE=1;
	public final static int NEW_CONTENT=2;
	public final static int NEW_QUIZ=3;
	public final static int ANSWER_QUIZ=4;
	public final static int COMMENT_ON_MY_POST=5;
	public final static int GRADE_QUIZ=6;

	public final static int SPACE_ANNOUNCEMENT=100;
	public final static int GENERAL_ANNOUNCEMENT=101;
	public final static int PRIVATE_MESSAGING=102;
	public final static int LOCK_FROM_PARENT=103;
	
	
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);

		BuddyPreferences buddyPrefs = new BuddyPreferences(this);
		// Stores the id read back from GCMRegistrar rather than the registrationId argument.
		buddyPrefs.setCloudId(GCMRegistrar.getRegistrationId(getApplicationContext()));
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");			
		// This branch only logs; nothing is sent to the server here.
		if (!GCMRegistrar.isRegisteredOnServer(context)) {
			Log.i(TAG, "Ignoring unregister callback");

		}
	}

	/**
	 * Method called on receiving a new message
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		
		
		BuddyPreferences buddyPref = new BuddyPreferences(context);
		// Without a stored user name and password the message is ignored, so nothing is shown
		// before sign-in.
		if (buddyPref.getUserName().isEmpty() || buddyPref.getPassword().isEmpty()) {	
			return;
		}
		
		if(!BuddyPreferences.isLicenseValid()) {
			LOG.warn("----- EXPIRED USER ---- received push notification");
			return;
		}
		
		Log.i(TAG, "Received message");

		Bundle bundle = intent.getExtras();
		// Logs every extra with its value and class, which shows the exact payload the server
		// sent.
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			Log.d("push", String.format("%s %s (%s)", key,
					value.toString(), value.getClass().getName()));
		}
		
		
		// A missing or non-numeric "type" throws NumberFormatException here, before any
		// notification is built.
		currentNotificationType=Integer.parseInt(intent.getStringExtra("type"));
		LOG.debug("Recieved Message with type " + currentNotificationType);
		
		if(currentNotificationType==GENERAL_ANNOUNCEMENT){
			generateNotificationForAnnouncements(context, intent);
			
			// Only general announcements and private messages start GetNoOfAnnouncementsAndPM;
			// space announcements do not.
			new GetNoOfAnnouncementsAndPM(context, null, null).execute();
		}
		else if(currentNotificationType==SPACE_ANNOUNCEMENT){
			generateNotificationForAnnouncements(context, intent);
		}
		else if(currentNotificationType==PRIVATE_MESSAGING){
			generateNotificationForPM(context,intent);

			
			// An action-only "refreshMessages" broadcast lets any registered receiver react to the
			// new private message.
			Intent intentRefresh = new Intent();
			intentRefresh.setAction("refreshMessages");
			context.sendBroadcast(intentRefresh);
			
			new GetNoOfAnnouncementsAndPM(context, null, null).execute();
		}
		else if(currentNotificationType==LOCK_FROM_PARENT){
			generateNotificationForParentLock(context,intent);
		}
		else{
			// Every other type, including 1 to 6 and unknown numbers, goes here with the space's
			// server id taken from the "spaceid" extra.
			generateNotification(context,intent.getStringExtra("alert"),
				intent.getStringExtra("username"),intent.getStringExtra("userId"),
				intent.getStringExtra("spaceid"),intent.getStringExtra("type"));
		}


	}

	/**
	 * Method called on receiving a deleted message
	 */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");

		// Type -1 matches no switch case in generateNotification, so no space counter changes; the
		// app name is passed in the space id slot.
		generateNotification(context,"deleted","deleted","0",getApplicationContext().getString(R.string.app_name),"-1");
	}

	/**
	 * Method called on Error
	 */
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		// The base class's return value decides whether registration is retried.
		return super.onRecoverableError(context, errorId);
	}


	/**
	 * Create a notification to inform the user that server has sent a message.
	 */
	@SuppressWarnings("deprecation")
	private void generateNotification(Context context, String message,String username,String userId,String spaceName,String type) {
		Navigator navigator = Navigator.getInstance(context);
		sr= new ServerRequests(context);
		// A space with push notifications turned off stops here; a null space continues and is
		// looked up again further down.
		Space mSpace=navigator.getSpaceByServerID(spaceName);
		
		//improve the below code to tackle the space being null when it 's disabled
		if(mSpace!=null && !mSpace.isEnablePushNotif()){
			return;
		}
		// Needs sr, assigned just above, because a missing image is downloaded through it.
		Bitmap img =getUserImage(userId);

		// The first line is the pushed message; the switch may add summary lines, and more than
		// one line selects the custom multi-line layout further down.
		List<String> notifications = new ArrayList<String>();
		notifications.add(message);

		switch(Integer.parseInt(type)){

		case NEW_SPACE:
			// Clearing mSpace sends a new space through the else branch below, which looks it up
			// again or fetches it from the server.
			mSpace = null;

			break;
		case NEW_CONTENT:
			if (mSpace == null) {
				break;
			}
			// The counter is raised and saved. For example, if the contents counter was 1 it
			// becomes 2 and "new 2 contents Added" is added; nonzero quiz and comment counters are
			// then listed as well.
			mSpace.setContentsNotificationNumber(mSpace.getContentsNotificationNumber()+1);
			navigator.updateSpaceContentsNumber(mSpace.getLocalSpaceId(), mSpace.getContentsNotificationNumber());
			if(mSpace.getContentsNotificationNumber() > 1){
				notifications.add("new " + mSpace.getContentsNotificationNumber() + " contents Added");           		
			} 
			if (mSpace.getQuizNotificationNumber() > 0){
				notifications.add("new " + mSpace.getQuizNotificationNumber() + " quizzes added");
			}
			if (mSpace.getCommentsNotificationNumber() > 0){
				notifications.add("new " + mSpace.getCommentsNotificationNumber() + " comments");
			}
			break;

		case NEW_QUIZ:
		case ANSWER_QUIZ:
		case GRADE_QUIZ:
			if (mSpace == null) {
				break;
			}
			// All three quiz types share one counter. For example, a second quiz event gives "new
			// 2 quizzes added", followed by any nonzero comment and content counters.
			mSpace.setQuizNotificationNumber(mSpace.getQuizNotificationNumber()+1);
			navigator.updateSpaceQuizsNumber(mSpace.getLocalSpaceId(), mSpace.getQuizNotificationNumber());
			if(mSpace.getQuizNotificationNumber() > 1){
				notifications.add("new " + mSpace.getQuizNotificationNumber() + " quizzes added");            		
			}
			if (mSpace.getCommentsNotificationNumber() > 0){
				notifications.add("new " + mSpace.getCommentsNotificationNumber() + " comments");
			}
			if (mSpace.getContentsNotificationNumber() > 0){
				notifications.add("new " + mSpace.getContentsNotificationNumber() + " contents Added");
			}

			break;
		case COMMENT_ON_MY_POST:
			if (mSpace == null) {
				break;
			}
			// Same pattern as the other cases, for comments: a counter above 1 adds its own
			// summary line, then the other nonzero counters are listed.
			mSpace.setCommentsNotificationNumber(mSpace.getCommentsNotificationNumber()+1);
			navigator.updateSpaceCommentsNumber(mSpace.getLocalSpaceId(), mSpace.getCommentsNotificationNumber());
			if(mSpace.getCommentsNotificationNumber() > 1){
				notifications.add("new " + mSpace.getCommentsNotificationNumber() + " comments");            		
			}
			if(mSpace.getContentsNotificationNumber() > 0){
				notifications.add("new " + mSpace.getContentsNotificationNumber() + " contents Added");            		
			} 
			if (mSpace.getQuizNotificationNumber() > 0){
				notifications.add("new " + mSpace.getQuizNotificationNumber() + " quizzes added");
			}
			break;
		default:
			break;
		}

		if(XMPPService.currentlyInASession){
		}
		Intent resultIntent;
		// For a known space, the tap opens DummyTransparentActivity with the local space id and
		// the feed type.
		if(mSpace!=null){
			resultIntent = new Intent(this, DummyTransparentActivity.class);		
			resultIntent.putExtra("spaceID", Integer.toString(mSpace.getLocalSpaceId()));
			resultIntent.putExtra("feedType", Integer.parseInt(type));

			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			List<Content> available_contents= navigator.getContentsByLocalParentId(String.valueOf(mSpace.getLocalSpaceId()));
			// With no local contents, the children are fetched from the server and stored through
			// SpaceManager.manageContent. The call blocks, which GCMBaseIntentService allows
			// because onMessage runs on its worker thread.
			if(available_contents.size()==0){
				ServerRequests mServer =new ServerRequests(this);
				ArrayList<SpaceContentDTO> fillchild=mServer.getSpacesInfoByParentID(mSpace.getServerSpaceId());

				SpaceManager.manageContent(fillchild, navigator, this);

			}
			else{

				// If contents already exist, a CheckUpdates task carrying the space timestamp is
				// queued instead. The current time is its priority, and it is queued only when
				// sr.isAlive() is true and a bound service exists.
				if (sr.isAlive()){

					LOG.debug(String.format("Adding CheckUpdates task for  space: %d to queue", mSpace.getLocalSpaceId()));
					Task t = new Task();
					t.setSpaceID(String.valueOf(mSpace.getLocalSpaceId()));
					t.setType("CheckUpdates");
					t.setSpaceTimeStamp(mSpace.getSpaceTimeStamp());
					t.setPriority(String.valueOf(System.currentTimeMillis()));

					if(ExecuteBind.mBoundService!=null){
						ExecuteBind.mBoundService.addTask(t);				
					}	
				}	
			}
		}

		/*
		 * Space not found:
		 * 1- Search local DB
		 * 2- If not found, get it using server API
		 * 2-1  Add space to DB
		 * 2-2 Sync spaces & send intent to update Space list
		 * 3- generate notification
		 * */
		else{
			// Retries the lookup with the trimmed id. If that still fails, the space is fetched
			// from the server, placed under the shared-with-me parent space, stored with automatic
			// download off, and "updateUI" is broadcast.
			mSpace = navigator.getSpaceByServerID(spaceName.trim());
			if(mSpace == null){
				mSpace = sr
						.getSpaceInfoById(BuddyPreferences.getUserID(),
								spaceName);
				if (mSpace != null) {
					Space socialSpace = navigator
							.getSpaceByLocalID(Integer.parseInt(BuddyPreferences.getSharedWithMeId()));
					LOG.trace(String.format("Parent Space localID: %d", socialSpace.getLocalSpaceId()));
					mSpace.setLocalParentSpaceId(BuddyPreferences.getSharedWithMeId());
					mSpace.setParentId(socialSpace.getServerSpaceId());
					mSpace.setDownloadAutomatically("false");
					long spaceId = navigator.addSpace(mSpace);
					// addSpace returns a long row id, which is converted to the int local id
					// through its string form.
					mSpace.setLocalSpaceId(Integer.parseInt(String.valueOf(spaceId)));
					Intent intent = new Intent();
					intent.setAction("updateUI");
					context.sendBroadcast(intent);
				}

			}
			else{

				LOG.debug( "SPACE ALREADY FOUND");
			}
			// If neither the local store nor the server has the space, no notification is shown.
			if(mSpace == null){
				return;
			}
			resultIntent = new Intent(this, DummyTransparentActivity.class);
			resultIntent.putExtra("spaceID", Integer.toString(mSpace.getLocalSpaceId()));
			resultIntent.putExtra("feedType", Integer.parseInt(type));

			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			List<Content> available_contents= navigator.getContentsByLocalParentId(String.valueOf(mSpace.getLocalSpaceId()));
			if(available_contents.size()==0){
				ServerRequests mServer =new ServerRequests(this);
				ArrayList<SpaceContentDTO> fillchild=mServer.getSpacesInfoByParentID(mSpace.getServerSpaceId());

				SpaceManager.manageContent(fillchild, navigator, this);

			}

		}

		// A unique action makes this intent differ from earlier ones with the same request code,
		// because Intent.filterEquals ignores extras. Without it the system could match an older
		// PendingIntent that carries stale extras.
		resultIntent.setAction(""+System.currentTimeMillis());


		// The space's server id is parsed as the request code and also as the notification id, so
		// a non-numeric id throws here.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this,Integer.parseInt(spaceName),resultIntent,PendingIntent.FLAG_ONE_SHOT);

		Notification.Builder mBuilder;

		// A single line uses the standard layout: the sender name as title, the message as text,
		// and a 48x48 large icon that falls back to the default image.
		if(notifications.size()==1){
			mBuilder = new Notification.Builder(this)
			.setSmallIcon(R.drawable.mint_notification_logo)
			.setContentTitle(username);

			if (img != null){    		
				mBuilder.setLargeIcon(Bitmap.createScaledBitmap(img,48, 48, false));
			}    			
			else {

				mBuilder.setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.defult_img_sml),48, 48, false));
			}

			mBuilder.setContentText(message);

		}
		else {
			mBuilder = buildNotificationsICS(notifications, username , img);
		}

		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(resultPendingIntent);
		// Every notification here uses the default sound, lights and vibration.
		mBuilder.setDefaults(Notification.DEFAULT_SOUND // requires
				// VIBRATE
				// permission
				| Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(Integer.parseInt(spaceName), mBuilder.getNotification());

		// The badge goes up only the first time a space id appears in notificationsSpaces.
		if(!notificationsSpaces.contains(spaceName)){
			BadgeManager.setBadgeCount(getApplicationContext(), BadgeManager.currentCount+1);
			notificationsSpaces.add(spaceName);
		}

	}

	/**
	 * Messages whose senderId equals the current user's id return before anything is built. The
	 * sender id is parsed as both the request code and the notification id, so one notification
	 * per sender is kept and replaced.
	 */
	private void generateNotificationForPM(Context context, Intent intent) {
		String message = intent.getStringExtra("body");
		String senderId = intent.getStringExtra("senderId");
		String senderName = intent.getStringExtra("sender");
		intent.getStringExtra("sessionId");

		// check my msgs not to add notification
		if (senderId.equals(BuddyPreferences.getUserID())) {
			return;
		}
		sr = new ServerRequests(context);

		Bitmap img = getUserImage(senderId);

		List<String> notifications = new ArrayList<String>();
		String notificationText = senderName + " "+ getString(R.string.sentMessage);
		notifications.add(notificationText);

		// Build Activity
		Intent resultIntent = new Intent(this, DummyTransparentActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		resultIntent.putExtra("notificationType", currentNotificationType);
		resultIntent.putExtra("senderId", senderId);
		resultIntent.setAction(""+System.currentTimeMillis());
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, Integer.parseInt(senderId), resultIntent,
				PendingIntent.FLAG_ONE_SHOT);

		Notification.Builder mBuilder;
		// The list holds exactly one entry here, so the standard layout is used with the "sender
		// sent a message" text as title and the body as content text.
		if(notifications.size()==1){
			mBuilder = new Notification.Builder(this).setSmallIcon(R.drawable.mint_notification_logo)
					.setContentTitle(notificationText);

			if (img != null) {
				mBuilder.setLargeIcon(Bitmap.createScaledBitmap(img, 48, 48,false));
			} else {
				mBuilder.setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.defult_img_sml), 48, 48, false));
			}

			mBuilder.setContentText(message);

		} else {
			mBuilder = buildNotificationsICS(notifications, "", img);
		}

		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setDefaults(Notification.DEFAULT_SOUND 
				| Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Builds the notification and issues it.
		mNotificationManager.notify(Integer.parseInt(senderId), mBuilder.getNotification());

		// The badge rises once per sender id.
		if (!notificationsPM.contains(senderId)) {
			BadgeManager.setBadgeCount(getApplicationContext(),BadgeManager.currentCount + 1);
			notificationsPM.add(senderId);
		}
	}

	/**
	 * General announcements use the organization id and name; space announcements use the sender
	 * and the space id. A space announcement is dropped when its space is unknown or has push
	 * notifications turned off.
	 */
	private void generateNotificationForAnnouncements(Context context, Intent intent) {
		String announcementTitle = intent.getStringExtra("title");
		String message = intent.getStringExtra("body");

		String senderId = "";
		String senderName = "";
		String spaceId = ""; 
		if (currentNotificationType == GENERAL_ANNOUNCEMENT) {
			senderId = intent.getStringExtra("organizationId");
			senderName = intent.getStringExtra("organization");
		} else if (currentNotificationType == SPACE_ANNOUNCEMENT) {
			senderId = intent.getStringExtra("senderId");
			senderName = intent.getStringExtra("sender");
			spaceId = intent.getStringExtra("spaceId");

		}
		
		Navigator navigator = Navigator.getInstance(context);
		sr = new ServerRequests(context);
		Space mSpace = navigator.getSpaceByServerID(spaceId);
		
				
		//improve the below code to tackle the space being null when it 's disabled
		if((currentNotificationType == SPACE_ANNOUNCEMENT) && (mSpace==null || !mSpace.isEnablePushNotif()))
			return;

		// For general announcements the image is looked up by organization id.
		Bitmap img = getUserImage(senderId);

		String notificationText ="",title="";
		List<String> notifications = new ArrayList<String>();
		switch(currentNotificationType){
		case GENERAL_ANNOUNCEMENT:
			// The text reads "<sender> <announced> <about> <announcement title>", and the
			// announcement body becomes the content text.
			notificationText = new StringBuilder().append(senderName).append(" ").append(getString(R.string.announced)).append(" ").append(getString(R.string.about)).append(" ").append(announcementTitle).toString();
			title=message;						
			notifications.add(notificationText);
			break;
		case SPACE_ANNOUNCEMENT:            	
			notificationText = new StringBuilder().append(senderName).append(" ").append(getString(R.string.announced)).append(" ").append(getString(R.string.about)).append(" ").append(announcementTitle).toString();
			title=message;						
			notifications.add(notificationText);
			// The space's announcement counter is raised and saved. For example, on the third
			// announcement the list gains "new 3 announcements Added" and the multi-line layout is
			// used.
			mSpace.setAnnouncementsNotificationNumber(mSpace.getAnnouncementsNotificationNumber()+1);
			navigator.updateSpaceAnnouncementsNumber(mSpace.getLocalSpaceId(), mSpace.getAnnouncementsNotificationNumber());
			if(mSpace.getAnnouncementsNotificationNumber() > 1){
				notifications.add("new " + mSpace.getAnnouncementsNotificationNumber() + " announcements Added");            		
			}
			break;
		}

		//build Activity
		Intent resultIntent = new Intent(this, DummyTransparentActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		resultIntent.putExtra("notificationType", currentNotificationType);

		resultIntent.setAction(""+System.currentTimeMillis());
		PendingIntent resultPendingIntent;
		// The request code is the space id for space announcements and the organization id for
		// general ones, matching the notification ids used below.
		if (currentNotificationType == SPACE_ANNOUNCEMENT){
			resultIntent.putExtra("spaceID", Integer.toString(mSpace.getLocalSpaceId()));
			resultPendingIntent = PendingIntent.getActivity(
					this,Integer.parseInt(spaceId),resultIntent,PendingIntent.FLAG_ONE_SHOT);
		}
		else{
			resultPendingIntent = PendingIntent.getActivity(
					this,Integer.parseInt(senderId),resultIntent,PendingIntent.FLAG_ONE_SHOT);
		}


		Notification.Builder mBuilder;
		if(notifications.size()==1){
			mBuilder = new Notification.Builder(this)
			.setSmallIcon(R.drawable.mint_notification_logo)
			.setContentTitle(notificationText);

			if (img != null)    		
				mBuilder.setLargeIcon(Bitmap.createScaledBitmap(img,48, 48, false));    			
			else
				mBuilder.setLargeIcon(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.defult_img_sml),48, 48, false));


			mBuilder.setContentText(title);


		}
		else 
			mBuilder = buildNotificationsICS(notifications, "", img);


		mBuilder.setAutoCancel(true);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

		// Gets an instance of the NotificationManager service
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A space announcement uses the same notification id as generateNotification for that
		// space, so either one replaces the other in the tray.
		if (currentNotificationType == GENERAL_ANNOUNCEMENT){
			mNotificationManager.notify(Integer.parseInt(senderId), mBuilder.getNotification());
			if(!notificationsGenAnnouncements.contains(senderId)){
				BadgeManager.setBadgeCount(getApplicationContext(), BadgeManager.currentCount+1);
				notificationsGenAnnouncements.add(senderId);
			}
		}
		else{
			mNotificationManager.notify(Integer.parseInt(spaceId), mBuilder.getNotification());
			if(!notificationsSpaces.contains(spaceId)){
				BadgeManager.setBadgeCount(getApplicationContext(), BadgeManager.currentCount+1);
				notificationsSpaces.add(spaceId);
			}
		}



	}
	
	/**
	 * Saves the parent id, or an empty string when it is absent, and the lock flag.
	 * Boolean.valueOf gives true only for "true" in any letter case, so a missing extra means
	 * unlocked. MintTimeManager is then marked as changed by the parent before shallMintLock runs.
	 */
	public void generateNotificationForParentLock(Context context,Intent intent){
		
		String parentId= intent.getStringExtra("parentId");
		String pName= intent.getStringExtra("name");
		boolean isLock=Boolean.valueOf(intent.getStringExtra("locked"));

		LOG.debug(String.format("Notification to lock from parent received with parentId %s, parentName %s, locked %s ", parentId,pName,String.valueOf(isLock)));


		if(parentId == null){
			parentId="";
		}

		BuddyPreferences.setParentId(parentId);
		BuddyPreferences.setTime_lock_FromParent(isLock);

		MintTimeManager mintTimeMngr = new MintTimeManager();
		mintTimeMngr.setLockStatusChangedFromParent(true);
		mintTimeMngr.shallMintLock();

	}
	/**
	 * Reads the cached image at <external storage>/<app name>/<user
	 * name>/UserImages/img<id>.png<app name>. If the file is absent it downloads it through sr and
	 * checks again. Any exception, including a null id, yields null, and callers then show the
	 * default image.
	 */
	private Bitmap getUserImage(String userId){
		Bitmap img = null;

		try {
			String path = Environment.getExternalStorageDirectory() + "/"+ getApplicationContext().getString(R.string.app_name)+ "/" + BuddyPreferences.getUserName() +"/UserImages/img"+userId.trim()+ ".png"+ getApplicationContext().getString(R.string.app_name);
			File imgFile = new File(path);
			if (imgFile.exists()) {
				img = BitmapFactory.decodeFile(imgFile.getAbsolutePath());				    								

			}
			else{
				sr.downloadUserImage(userId);
				if (imgFile.exists()) {
					img = BitmapFactory.decodeFile(imgFile.getAbsolutePath());							    								
				}
			}		

		} catch (Exception e) {
			// the user image is optional; fall back to no image

		}
		return img;
	}

	
	/**
	 * On ICS devices build notification.
	 * @param notifications
	 * @param img
	 * @return 
	 */
	private Notification.Builder buildNotificationsICS(List<String> notifications,String title, Bitmap img) {
		// Returns null for an empty list. The callers here pass lists of more than one line, so
		// they get the RemoteViews layout. Private messages and announcements pass an empty title.
		Notification.Builder mBuilder = null;

		if (notifications.size() == 0) {
			return mBuilder;
		}

		mBuilder = new Notification.Builder(this).setSmallIcon(R.drawable.mint_notification_logo);
		mBuilder.setContentTitle(title);
		if (notifications.size() > 1) {
			RemoteViews remoteView = buildRemoteView(notifications,title, img);
			mBuilder.setContent(remoteView);
		}
		else{
			mBuilder.setContentText(title).setSmallIcon(R.drawable.mint_notification_logo);;			
		}
		return mBuilder;
	}
	/**
	 * @return remote view to display as the big view of notification.
	 */
	private RemoteViews buildRemoteView(List<String> notifications,String contentTitle, Bitmap img) {
		// Shows only the last three lines under the title. For example, five lines give
		// firstItemIndex 2, so entries 2 to 4 appear. A line longer than 35 characters is cut to
		// 35 and followed by " ...".
		int numNewNotifications = 3;
		int firstItemIndex = 0;
		if (notifications.size() > numNewNotifications) {
			firstItemIndex = notifications.size() - numNewNotifications;
		}
		String bigViewStr = contentTitle + "\n";
		for (int i = firstItemIndex; i < notifications.size(); ++i) {
			String next = notifications.get(i);
			if (next.length() > 35){
				next = next.substring(0, 35);
				next += " ...";
			}
			next += "\n";
			bigViewStr += next;
		}
		// The joined text goes into one TextView, with the logo and a 48x48 sender image, or the
		// default image, beside it.
		RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification_layout);
		remoteView.setTextViewText(R.id.notificationText, bigViewStr);
		remoteView.setImageViewResource(R.id.notificationSmallImage, R.drawable.mint_notification_logo);
		if (img != null)    		
			remoteView.setImageViewBitmap(R.id.notificationImage,Bitmap.createScaledBitmap(img,48, 48, false));    			
		else
			remoteView.setImageViewBitmap(R.id.notificationImage, Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.defult_img_sml),48, 48, false));
		return remoteView;
	}

}
