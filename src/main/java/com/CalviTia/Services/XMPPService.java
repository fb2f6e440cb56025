/*
 * Android service that keeps an XMPP connection alive in the foreground, logs in with stored
 * credentials and mediates multi-user-chat sessions through SessionManager. onStartCommand posts
 * the foreground notification, then runs a worker thread that connects, logs in and registers an
 * invitation listener. Session state lives in instance fields (myMUC for a room this user started,
 * othersMUC for a room joined by invitation, spaceServerId, sessionOwner) and in the static flags
 * currentlyInASession and SessionMode. startSession, destroySession, leaveSession,
 * acceptRoomInvitation and logout set or clear these together. Clients bind through LocalBinder
 * and call these methods directly on the instance.
 */
package com.CalviTia.Services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.CalviTia.Activities.SessionInvitationDialog;
import com.CalviTia.Entities.Space;
import com.CalviTia.Managers.SessionManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.NotificationMangerUtil;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XMPPService extends Service {

	public static boolean serviceStarted = false;

	/**
	 * Read by the invitation listener to auto-reject invitations; set by startSession and
	 * acceptRoomInvitation, cleared by destroySession, leaveSession, logout and a failed
	 * startSession.
	 */
	public static boolean currentlyInASession = false;
	 /**
	  * This class only ever resets it to 0 when a session ends or fails to start.
	  */
	 public static int SessionMode = 0;

	/**
	 * Room owned by this user via startSession; othersMUC below holds the room joined through an
	 * accepted invitation.
	 */
	private MultiUserChat myMUC;
	private String spaceServerId;
	private String sessionOwner;
    private MultiUserChat othersMUC;
    Handler toastHandler;
	XMPPRunnable runnable;
	SessionManager sessionManager;
	Context ctx;
	static boolean loggedIn;
	static Thread thread;
	Navigator nav;
	final Logger LOG = LoggerFactory.getLogger(XMPPService.class);

    private final IBinder mBinder = new LocalBinder();
    BuddyPreferences bdpref;
	/**
	 * Kept with invitationConnection so the exact listener can later be removed from the
	 * connection it was added to.
	 */
	private InvitationListener invitationListener;
	private Connection invitationConnection;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * getService hands back the outer instance, so bound clients in the same process call methods
     * on it directly.
     */
    public class LocalBinder extends Binder {
        public XMPPService getService() {

            LOG.info("XMPPService started");

            return XMPPService.this;
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
		ctx = this;
        bdpref = new BuddyPreferences(ctx);
		sessionManager = SessionManager.getInstance(ctx);
		nav = Navigator.getInstance(ctx);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		LOG.debug(String.format("onStartCommand started, startId: %s", startId));

        Notification note = NotificationMangerUtil.getInstance().createMintNotification(this);

        // Android requires a non-zero notification id for startForeground; the fixed id reuses one
        // notification across repeated starts.
        startForeground(1337, note);

		toastHandler = new Handler();

		runnable = new XMPPRunnable();

		// A fresh thread is built on every start command, so each call runs startXMPPConnection
		// again.
		thread = new Thread(runnable);

		try {

			thread.start();

		} catch (IllegalThreadStateException e) {

			LOG.warn("thread has already started ", e);

		}



        AppAktvtyStatus.restoreMintToForeground();

		// 1 is START_STICKY: if the system kills the process, the service is recreated and
		// onStartCommand is called again.
		return 1;

	}

	public Handler getHandler() {

		return toastHandler;

	}

	class XMPPRunnable implements Runnable {

		@Override
		public void run() {

			LOG.debug("********XMPPRunnable started********");

			startXMPPConnection();

		}

	}

	/**
	 * Empty credentials return without trying, and exceptions are logged and swallowed, so in both
	 * cases loggedIn keeps its previous value.
	 */
	public void login(String username, String password) {
		LOG.trace("login started with userName: " + username);
		if (username.isEmpty() || password.isEmpty()) {
			return;
		}

		try {
			loggedIn = sessionManager.login(username, password);
		} catch (Exception e) {
			LOG.error(String.format("Failed sessionManager.login"));
			LOG.error(String.format("Failed sessionManager.login Cause : %s", e.getCause()));
			LOG.error(String.format("Failed sessionManager.login Message : %s", e.getMessage()));

			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		// Order matters: logout removes listeners and clears session state before the connection
		// is disconnected and dropped; any exception is caught so super.onDestroy still runs.
		stopForeground(true);
		LOG.trace("onDestroy started");

		LOG.error("********************XMPP SERVICE IS FINISHING***********************************");
		try {
            logout();
            NotificationMangerUtil.getInstance().unregisterNotiicationBrodcast(this);
			sessionManager.disconnect();
			sessionManager.setConnection(null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception x) {
			LOG.error("XMPP SERVICE IS FINISHING Exception");
			LOG.error("XMPP SERVICE IS FINISHING Exception Cause : " + x.getCause());
			LOG.error("XMPP SERVICE IS FINISHING Exception" + x.toString());
		}
		super.onDestroy();
	}

	public void logout() {
        sessionManager.removeAllListeners();
        currentlyInASession = false;
	    SessionMode = 0;
		myMUC = null;
        othersMUC = null;
		loggedIn = false;
		sessionOwner = null;
		spaceServerId = null;		
		// All local fields and static flags are cleared before sessionManager logs out.
		sessionManager.logout();
	}

	public void startXMPPConnection() {

		LOG.trace("******** startXMPPConnection ********");

		boolean connected = sessionManager.connect();

		if (connected) {

			login(BuddyPreferences.getUserName(), BuddyPreferences.getPassword());

		}
		// Runs whether or not connect succeeded; registerInvitationListener catches its own
		// failures.
		registerInvitationListener();

		LOG.trace("******** startXMPPConnection ended ********");

	}

	public MultiUserChat startSession(Space space, String ownerUserName) {
        // Raised before the room is created so the invitation listener rejects invitations that
        // arrive meanwhile; rolled back below if no room is returned.
        currentlyInASession = true;
		myMUC = sessionManager.startSession(space, ownerUserName);

        // Read before the null check, so space must be non-null even when the session fails.
        spaceServerId = space.getServerSpaceId();

		if (myMUC == null) {

			currentlyInASession = false;
			SessionMode = 0;
			spaceServerId = null;

		}

		return myMUC;

	}

	/**
	 * Listeners go first so no callbacks fire for a room being destroyed; sessionOwner is left
	 * unchanged.
	 */
	public void destroySession() {
       sessionManager.removeAllListeners();
		sessionManager.destroySession(myMUC);
		myMUC = null;
		currentlyInASession = false;
		SessionMode = 0;
		spaceServerId = null;
	}

	public void leaveSession() {
        sessionManager.removeAllListeners();
		sessionManager.leaveSession(othersMUC);
		othersMUC = null;
		currentlyInASession = false;
		SessionMode = 0;
		spaceServerId = null;
		sessionOwner = null;

	}

	public boolean inviteUser(MultiUserChat muc, String username, String message) {
		boolean done = sessionManager.inviteUser(muc, username, message);
		// These listeners are registered whether or not the invitation was sent successfully.
		registerInvitationRejectionListener(muc);
		sessionManager.registerParticipentStatusListener(muc);
		sessionManager.registerPresenceListener(muc);
		return done;
	}

	public void sendMessage(MultiUserChat muc, String msgBody) {

		LOG.debug("session sendMessage() msgJson : " + msgBody);

		// The room address of muc is the recipient, so muc must be non-null.
		sessionManager.sendMessage(muc, muc.getRoom(), msgBody);

	}

	private void registerInvitationRejectionListener(MultiUserChat muc) {
		sessionManager.registerInvitationRejectionListener(muc);

	}

	/**
	 * Synchronized so two concurrent registrations cannot interleave on invitationListener and
	 * invitationConnection; the old listener is removed first so re-registering leaves only one.
	 */
	public synchronized void registerInvitationListener() {

		try {
			if (sessionManager == null) {
                LOG.warn("registerInvitationListener - sessionManager == null. So, initializing it ");
                sessionManager = SessionManager.getInstance(ctx);
            }
		
		if (invitationListener != null) {
			MultiUserChat.removeInvitationListener(invitationConnection, invitationListener);
			invitationListener = null;
			invitationConnection = null;
		}
		InvitationListener listener = new InvitationListener() {
			@Override
			public void invitationReceived(final Connection conn, final String room, final String inviter, final String reason, final String password,
					final Message msg) {

				LOG.debug("Invitation recieved room: " + room + " inviter: " + inviter + " reason: " + reason + " msg: " + msg);

				// Falls back to the raw room if decoding fails; the decoded form feeds the space
				// lookups while the raw room goes into the intent for joining.
				String decRoom = room;

				try {
					decRoom = URLDecoder.decode(room, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					LOG.warn("failed to decode room name: ", e);
				}
                // Set for every invitation; rejection resets it to null, but an ignored invitation
                // from an expired license leaves it set.
                sessionOwner = StringUtils.parseName(inviter);

                LOG.debug("Already opened: " + SessionInvitationDialog.isAlreadyOpened());

                // Example: not in a session, no dialog open and a valid license opens the dialog;
                // an invalid license only logs; an open dialog or an active session auto-rejects
                // with the user name plus the currentlyInSession text.
                if (!currentlyInASession) {

					if (!SessionInvitationDialog.isAlreadyOpened()) {

                        if(BuddyPreferences.isLicenseValid())
                        {
                            // Marked before starting the activity so a second invitation arriving
                            // before the dialog appears is rejected.
                            SessionInvitationDialog.setAlreadyOpened(true);
                            SessionInvitationDialog.setConn(conn);
                            Intent intent1 = new Intent(XMPPService.this, SessionInvitationDialog.class);

                            // Required because the activity is started from a Service context
                            // rather than an Activity.
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            intent1.putExtra("inviter", StringUtils.parseName(inviter));

                            intent1.putExtra("room", room);
                            intent1.putExtra("spaceName", sessionManager.getSpaceNameFromRoomName(decRoom));
                            intent1.putExtra("spaceId", sessionManager.getSpaceServerIdFromRoomName(decRoom));

                            startActivity(intent1);
                        }else{

                            LOG.warn("----- EXPIRED USER ---- received session inv");

                        }

					} else {
						rejectRoomInvitation(conn, room, StringUtils.parseName(inviter), BuddyPreferences.getUserName() + " " + getString(R.string.currentlyInSession));

					}
				} else {
					rejectRoomInvitation(conn, room, StringUtils.parseName(inviter), BuddyPreferences.getUserName() + " " + getString(R.string.currentlyInSession));
				}

			}
		};
		// Captured so removal later uses the same connection even if sessionManager's connection
		// changes.
		Connection connection = sessionManager.getConnection();
		MultiUserChat.addInvitationListener(connection, listener);
		invitationListener = listener;
		invitationConnection = connection;

	 } catch (Exception e) {
	    LOG.warn("failed to add invitation listener Exception: ", e);

	 }
    }

	public boolean acceptRoomInvitation(Connection conn, String room, String invitee) {

		// On null the method returns false and no session state is touched.
		othersMUC = sessionManager.acceptRoomInvitation(conn, room, invitee);

		if (othersMUC == null) {
			return false;
		}

        try {
            // If decoding fails, spaceServerId keeps its previous value while the room is still
            // joined.
            spaceServerId = sessionManager.getSpaceServerIdFromRoomName(URLDecoder.decode(room, "UTF-8"));
        }
	     catch(UnsupportedEncodingException e)
	     {
		     e.printStackTrace();
	     }
		sessionManager.registerMessageListener(othersMUC);
		sessionManager.registerRoomDestructionListener();
		sessionManager.registerUserStatusListener(othersMUC);
		sessionManager.registerParticipentStatusListener(othersMUC);
		sessionManager.registerPresenceListener(othersMUC);

		// Set only after all listeners are registered on the joined room.
		currentlyInASession = true;

		return true;
	}

	public void rejectRoomInvitation(Connection conn, String room, String inviter, String msg) {
		sessionManager.rejectRoomInvitation(conn, room, inviter, msg);
		sessionOwner = null;

	}

	public boolean kickUser(MultiUserChat muc, String username, String message) {
		return sessionManager.kickUser(muc, username, message);
	}

	public void executeSessionMessage(String msgBody) {
		sessionManager.executeMessage(msgBody);

	}

	public MultiUserChat getMyMUC() {
		return myMUC;
	}

	public void setMyMUC(MultiUserChat myMUC) {
		this.myMUC = myMUC;
	}

	public MultiUserChat getOthersMUC() {
		return othersMUC;
	}

	public void setOthersMUC(MultiUserChat othersMUC) {
		this.othersMUC = othersMUC;
	}

    public ArrayList<String> getRoomOccupants(MultiUserChat muc)
    {

        return sessionManager.getRoomOccupants(muc);
    }

	public String getSpaceServerId() {
		return spaceServerId;
	}

	public void setSpaceServerId(String spaceServerId) {
		this.spaceServerId = spaceServerId;
	}

	public String getSessionOwner() {
		return sessionOwner;
	}

	public void setSessionOwner(String sessionOwner) {
		this.sessionOwner = sessionOwner;
	}

}
