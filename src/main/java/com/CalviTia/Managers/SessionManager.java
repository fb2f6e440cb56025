package com.CalviTia.Managers;

import android.content.Context;
import android.content.Intent;

import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.SessionMessage;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Wrappers.SessionMessageWrapper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.DefaultParticipantStatusListener;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.packet.MUCUser;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Live sessions over XMPP multi-user chat (Smack 3.2.1), for XMPPService. The teacher's room is
 * named "<server space id>!<owner>.<time>!<space name>@conference.<service>", the owner and the
 * name percent-encoded in lower case (the server folds the case of room names), so the space name
 * and server id read back from a room name once it is URL-decoded. Rooms are non-anonymous, so
 * every occupant's user name is known. Room messages and presence become the broadcasts the
 * session screens listen for.
 */
public class SessionManager {
	final Logger LOG = LoggerFactory.getLogger(SessionManager.class);

	private static final String RESOURCE = "buddy";
	private static final String MUC_SERVICE_PREFIX = "conference.";
	private static final char ROOM_SEPARATOR = '!';

	private static SessionManager instance;

	private final Context ctx;
	private Connection connection;
	/** The room joined by invitation; registerRoomDestructionListener watches it. */
	private MultiUserChat joinedMUC;
	/** User names as the app spells them, by the lower-case node the server uses. */
	private final Map<String, String> userNames = new HashMap<String, String>();
	private final Set<String> registeredListeners = new HashSet<String>();
	private final List<Runnable> listenerRemovals = new ArrayList<Runnable>();

	private SessionManager(Context context) {
		ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized SessionManager getInstance(Context context) {
		if (instance == null) {
			instance = new SessionManager(context);
		}
		return instance;
	}

	/**
	 * Connects to the XMPP server the settings name; true when connected.
	 */
	public synchronized boolean connect() {
		if (connection != null && connection.isConnected()) {
			return true;
		}
		ConnectionConfiguration config = new ConnectionConfiguration(BuddyPreferences.getXmppHost(),
				BuddyPreferences.getXmppPort(), BuddyPreferences.getXmppServiceName());
		XMPPConnection conn = new XMPPConnection(config);
		try {
			conn.connect();
			connection = conn;
			LOG.info("connected to " + config.getHost() + ":" + config.getPort());
			return true;
		} catch (XMPPException e) {
			LOG.error("connect failed: ", e);
			return false;
		}
	}

	/**
	 * Logs in as username (connecting first if needed); a connection logged in as another user is
	 * closed first. True when logged in.
	 */
	public synchronized boolean login(String username, String password) throws XMPPException {
		if (connection != null && connection.isAuthenticated()
				&& !StringUtils.parseName(connection.getUser()).equalsIgnoreCase(username)) {
			connection.disconnect();
		}
		if (!connect()) {
			return false;
		}
		if (!connection.isAuthenticated()) {
			connection.login(username, password, RESOURCE);
		}
		rememberUserName(username);
		return connection.isAuthenticated();
	}

	public synchronized void logout() {
		if (connection != null && connection.isConnected()) {
			connection.disconnect(new Presence(Presence.Type.unavailable));
		}
	}

	public synchronized void disconnect() {
		if (connection != null && connection.isConnected()) {
			connection.disconnect();
		}
	}

	public Connection getConnection() {
		return connection;
	}

	public synchronized void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Creates the space's room, owned by ownerUserName, open to anyone and showing real user names
	 * to all occupants; null when it cannot be made.
	 */
	public MultiUserChat startSession(Space space, String ownerUserName) {
		if (connection == null || !connection.isAuthenticated()) {
			LOG.error("startSession: not logged in");
			return null;
		}
		String room = space.getServerSpaceId() + ROOM_SEPARATOR + encode(ownerUserName) + "." + System.currentTimeMillis()
				+ ROOM_SEPARATOR + encode(space.getName()) + "@" + MUC_SERVICE_PREFIX + connection.getServiceName();
		MultiUserChat muc = new MultiUserChat(connection, room);
		try {
			// Joining a room that does not exist creates it, with this user as its owner. create()
			// is not used: Smack 3.2.1 keeps only the last status code of a presence and so misses
			// the server's "201 created" among the others it sends.
			muc.join(ownerUserName);
			Form form = muc.getConfigurationForm();
			Form answer = form.createAnswerForm();
			for (Iterator<FormField> fields = form.getFields(); fields.hasNext();) {
				FormField field = fields.next();
				if (!FormField.TYPE_HIDDEN.equals(field.getType()) && field.getVariable() != null) {
					answer.setDefaultAnswer(field.getVariable());
				}
			}
			answer.setAnswer("muc#roomconfig_whois", Arrays.asList("anyone"));
			muc.sendConfigurationForm(answer);
			LOG.info("session room created: " + room);
			return muc;
		} catch (Exception e) {
			LOG.error("startSession failed for room " + room, e);
			if (muc.isJoined()) {
				muc.leave();
			}
			return null;
		}
	}

	public boolean inviteUser(MultiUserChat muc, String username, String reason) {
		try {
			rememberUserName(username);
			muc.invite(username + "@" + connection.getServiceName(), reason);
			return true;
		} catch (Exception e) {
			LOG.error("invite failed for " + username, e);
			return false;
		}
	}

	/**
	 * Joins room (the address as the invitation gave it) under nickname, without the room's
	 * history; null on failure.
	 */
	public MultiUserChat acceptRoomInvitation(Connection conn, String room, String nickname) {
		MultiUserChat muc = new MultiUserChat(conn, room);
		DiscussionHistory history = new DiscussionHistory();
		history.setMaxStanzas(0);
		try {
			muc.join(nickname, null, history, SmackConfiguration.getPacketReplyTimeout());
			joinedMUC = muc;
			return muc;
		} catch (Exception e) {
			LOG.error("join failed for room " + room, e);
			return null;
		}
	}

	/**
	 * Declines the invitation to room sent by inviter (a user name), with msg as the reason.
	 */
	public void rejectRoomInvitation(Connection conn, String room, String inviter, String msg) {
		try {
			MultiUserChat.decline(conn, room, inviter + "@" + conn.getServiceName(), msg);
		} catch (Exception e) {
			LOG.error("decline failed for room " + room, e);
		}
	}

	/**
	 * Kicks the occupant whose user name is username; a user who is not in the room has nothing to
	 * be kicked from, so that counts as done.
	 */
	public boolean kickUser(MultiUserChat muc, String username, String reason) {
		try {
			for (Iterator<String> occupants = muc.getOccupants(); occupants.hasNext();) {
				String occupant = occupants.next();
				if (userNameOf(muc, occupant).equalsIgnoreCase(username)) {
					muc.kickParticipant(StringUtils.parseResource(occupant), reason);
					return true;
				}
			}
			LOG.info("kickUser: " + username + " is not in the room");
			return true;
		} catch (Exception e) {
			LOG.error("kick failed for " + username, e);
			return false;
		}
	}

	public void sendMessage(MultiUserChat muc, String room, String body) {
		Message message = new Message(room, Message.Type.groupchat);
		message.setBody(body);
		try {
			muc.sendMessage(message);
		} catch (Exception e) {
			LOG.error("sendMessage failed for room " + room, e);
		}
	}

	public void destroySession(MultiUserChat muc) {
		if (muc == null) {
			return;
		}
		try {
			muc.destroy("session closed", null);
		} catch (Exception e) {
			LOG.error("destroy failed for room " + muc.getRoom(), e);
			muc.leave();
		}
	}

	public void leaveSession(MultiUserChat muc) {
		if (muc == null) {
			return;
		}
		try {
			muc.leave();
		} catch (Exception e) {
			LOG.error("leave failed for room " + muc.getRoom(), e);
		}
		if (muc == joinedMUC) {
			joinedMUC = null;
		}
	}

	/**
	 * The user names of everyone in the room, this user included.
	 */
	public ArrayList<String> getRoomOccupants(MultiUserChat muc) {
		ArrayList<String> users = new ArrayList<String>();
		for (Iterator<String> occupants = muc.getOccupants(); occupants.hasNext();) {
			users.add(userNameOf(muc, occupants.next()));
		}
		return users;
	}

	/**
	 * The space name in a URL-decoded room name.
	 */
	public String getSpaceNameFromRoomName(String room) {
		String node = roomNode(room);
		int first = node.indexOf(ROOM_SEPARATOR);
		int second = first < 0 ? -1 : node.indexOf(ROOM_SEPARATOR, first + 1);
		return second < 0 ? node : node.substring(second + 1);
	}

	/**
	 * The server space id in a URL-decoded room name.
	 */
	public String getSpaceServerIdFromRoomName(String room) {
		String node = roomNode(room);
		int first = node.indexOf(ROOM_SEPARATOR);
		return first < 0 ? "" : node.substring(0, first);
	}

	/**
	 * A declined invitation shows the invitee's reason to the inviter.
	 */
	public void registerInvitationRejectionListener(final MultiUserChat muc) {
		if (!firstRegistration(muc, "rejection")) {
			return;
		}
		final InvitationRejectionListener listener = new InvitationRejectionListener() {
			@Override
			public void invitationDeclined(String invitee, String reason) {
				LOG.info("invitation declined by " + invitee + ": " + reason);
				AlertBuilder.showToastFromBackThread(ctx, reason != null ? reason : invitee, 1);
			}
		};
		muc.addInvitationRejectionListener(listener);
		keepRemoval(new Runnable() {
			public void run() {
				muc.removeInvitationRejectionListener(listener);
			}
		});
	}

	/**
	 * Occupants joining, leaving or being removed refresh the students panel.
	 */
	public void registerParticipentStatusListener(final MultiUserChat muc) {
		if (!firstRegistration(muc, "participantStatus")) {
			return;
		}
		final DefaultParticipantStatusListener listener = new DefaultParticipantStatusListener() {
			@Override
			public void joined(String participant) {
				refreshUsers("joined", participant);
			}

			@Override
			public void left(String participant) {
				refreshUsers("left", participant);
			}

			@Override
			public void kicked(String participant, String actor, String reason) {
				refreshUsers("kicked", participant);
			}

			@Override
			public void banned(String participant, String actor, String reason) {
				refreshUsers("banned", participant);
			}
		};
		muc.addParticipantStatusListener(listener);
		keepRemoval(new Runnable() {
			public void run() {
				muc.removeParticipantStatusListener(listener);
			}
		});
	}

	/**
	 * Being kicked or banned from the joined room ends the session on this side.
	 */
	public void registerUserStatusListener(final MultiUserChat muc) {
		if (!firstRegistration(muc, "userStatus")) {
			return;
		}
		final DefaultUserStatusListener listener = new DefaultUserStatusListener() {
			@Override
			public void kicked(String actor, String reason) {
				LOG.info("kicked from " + muc.getRoom() + " by " + actor);
				joinedSessionEnded(muc);
			}

			@Override
			public void banned(String actor, String reason) {
				LOG.info("banned from " + muc.getRoom() + " by " + actor);
				joinedSessionEnded(muc);
			}
		};
		muc.addUserStatusListener(listener);
		keepRemoval(new Runnable() {
			public void run() {
				muc.removeUserStatusListener(listener);
			}
		});
	}

	/**
	 * Each occupant's presence, but this user's own, is broadcast as updatePresence with the
	 * presence type and the occupant's user name.
	 */
	public void registerPresenceListener(final MultiUserChat muc) {
		if (!firstRegistration(muc, "presence")) {
			return;
		}
		final PacketListener listener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Presence presence = (Presence) packet;
				if (isOwnPresence(presence)) {
					return;
				}
				Intent intent = new Intent();
				intent.setAction("updatePresence");
				intent.putExtra("type", presence.getType().toString());
				intent.putExtra("from", userNameOf(presence));
				ctx.sendBroadcast(intent);
			}
		};
		muc.addParticipantListener(listener);
		keepRemoval(new Runnable() {
			public void run() {
				muc.removeParticipantListener(listener);
			}
		});
	}

	/**
	 * Each room message with a body is run as a session command.
	 */
	public void registerMessageListener(final MultiUserChat muc) {
		if (!firstRegistration(muc, "message")) {
			return;
		}
		final PacketListener listener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Message message = (Message) packet;
				if (message.getBody() != null) {
					executeMessage(message.getBody());
				}
			}
		};
		muc.addMessageListener(listener);
		keepRemoval(new Runnable() {
			public void run() {
				muc.removeMessageListener(listener);
			}
		});
	}

	/**
	 * Watches the room joined by invitation: when the room takes this user out (its owner destroys
	 * it, or kicks or bans the user), the session ends here. Smack 3.2.1 reads only one status code
	 * of a presence, so the room's unavailable presence for this user's own nickname is what tells.
	 */
	public void registerRoomDestructionListener() {
		final MultiUserChat muc = joinedMUC;
		final Connection conn = connection;
		if (muc == null || conn == null || !firstRegistration(muc, "destruction")) {
			return;
		}
		final String self = muc.getRoom() + "/" + muc.getNickname();
		final PacketListener listener = new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Presence presence = (Presence) packet;
				if (presence.getType() == Presence.Type.unavailable && self.equalsIgnoreCase(presence.getFrom())) {
					MUCUser user = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
					LOG.info((user != null && user.getDestroy() != null ? "room destroyed: " : "removed from room: ")
							+ muc.getRoom());
					joinedSessionEnded(muc);
				}
			}
		};
		conn.addPacketListener(listener, new PacketTypeFilter(Presence.class));
		keepRemoval(new Runnable() {
			public void run() {
				conn.removePacketListener(listener);
			}
		});
	}

	public synchronized void removeAllListeners() {
		for (Runnable removal : listenerRemovals) {
			removal.run();
		}
		listenerRemovals.clear();
		registeredListeners.clear();
	}

	/**
	 * Turns a session command (SessionMessage JSON) into the broadcast its screen waits for.
	 */
	public void executeMessage(String json) {
		SessionMessage msg;
		try {
			msg = SessionMessageWrapper.wrapMessage(new JSONObject(json));
		} catch (Exception e) {
			LOG.warn("not a session command: " + json);
			return;
		}
		String action;
		switch (msg.getCommand()) {
		case SessionMessage.OPEN_FILE:
			action = "openFile";
			break;
		case SessionMessage.CLOSE_FILE:
			action = "closeFile";
			break;
		case SessionMessage.GO_TO_PAGE:
			action = "goToPage";
			break;
		case SessionMessage.DRAW_ANNOT:
			action = "drawAnnot";
			break;
		case SessionMessage.DOWNLOAD_FILE:
			action = SessionMessage.SESSION_ACTION_DOWNLOAD_FILE;
			break;
		case SessionMessage.REFRESH_SPACE_CONTENT:
			action = SessionMessage.SESSION_ACTION_REFRESH_SPACE_CONTENT;
			break;
		default:
			LOG.info("no screen handles session command " + msg.getCommand());
			return;
		}
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("spaceContentId", String.valueOf(msg.getObjectId()));
		intent.putExtra("pageNo", msg.getPage());
		intent.putExtra("annotId", msg.getAnnotId());
		intent.putExtra("enableMultiAnno", msg.getEnableMultiAnnotaion());
		ctx.sendBroadcast(intent);
	}

	private synchronized void keepRemoval(Runnable removal) {
		listenerRemovals.add(removal);
	}

	private synchronized boolean firstRegistration(MultiUserChat muc, String kind) {
		return registeredListeners.add(muc.getRoom() + "#" + kind);
	}

	private void refreshUsers(String change, String participant) {
		LOG.debug("participant " + change + ": " + participant);
		Intent intent = new Intent();
		intent.setAction("refreshUsers");
		ctx.sendBroadcast(intent);
	}

	/**
	 * Ends the session joined by invitation once: the session screens close and unlock.
	 */
	private void joinedSessionEnded(MultiUserChat muc) {
		synchronized (this) {
			if (muc != joinedMUC) {
				return;
			}
			joinedMUC = null;
		}
		Intent intent = new Intent();
		intent.setAction("finishTabs");
		intent.putExtra("keepSession", false);
		ctx.sendBroadcast(intent);

		Intent intentLock = new Intent();
		intentLock.setAction("lockUI");
		intentLock.putExtra("lock", false);
		ctx.sendBroadcast(intentLock);
	}

	/**
	 * The user name behind a room occupant (room/nick), from the real address the room shows.
	 */
	private String userNameOf(MultiUserChat muc, String occupant) {
		Occupant info = muc.getOccupant(occupant);
		String jid = info == null ? null : info.getJid();
		return jid == null ? StringUtils.parseResource(occupant) : knownUserName(StringUtils.parseName(jid));
	}

	private String userNameOf(Presence presence) {
		String jid = realJid(presence);
		return jid == null ? StringUtils.parseResource(presence.getFrom()) : knownUserName(StringUtils.parseName(jid));
	}

	private boolean isOwnPresence(Presence presence) {
		String jid = realJid(presence);
		Connection conn = connection;
		return jid != null && conn != null && conn.getUser() != null
				&& StringUtils.parseBareAddress(jid).equalsIgnoreCase(StringUtils.parseBareAddress(conn.getUser()));
	}

	private static String realJid(Presence presence) {
		MUCUser user = (MUCUser) presence.getExtension("x", "http://jabber.org/protocol/muc#user");
		return user == null || user.getItem() == null ? null : user.getItem().getJid();
	}

	private synchronized void rememberUserName(String username) {
		userNames.put(username.toLowerCase(), username);
	}

	private synchronized String knownUserName(String node) {
		String known = userNames.get(node.toLowerCase());
		return known != null ? known : node;
	}

	private static String roomNode(String room) {
		int at = room.lastIndexOf('@');
		return at < 0 ? room : room.substring(0, at);
	}

	/**
	 * Percent-encodes every UTF-8 byte but lower-case letters, digits and "-._", so the text
	 * survives the server's case folding and URL-decodes back unchanged.
	 */
	private static String encode(String text) {
		StringBuilder sb = new StringBuilder();
		try {
			for (byte b : text.getBytes("UTF-8")) {
				char c = (char) (b & 0xff);
				if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_') {
					sb.append(c);
				} else {
					sb.append(String.format("%%%02x", b & 0xff));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
