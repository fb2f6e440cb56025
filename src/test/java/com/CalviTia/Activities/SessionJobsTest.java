package com.CalviTia.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.CalviTia.AppTest;
import com.CalviTia.Entities.SessionMessage;
import com.CalviTia.Entities.Space;
import com.CalviTia.Fragments.SessionStudentsFragment;
import com.CalviTia.Managers.SessionManager;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Wrappers.SessionMessageWrapper;
import com.CalviTia.buddy.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Prosody;
import stubserver.Store;

/**
 * Jobs S1-S4: live sessions over XMPP against the prosody stand-in (stubs/prosody/start.sh). The
 * app is one side of the session; the other side is another device, a plain Smack connection.
 */
public class SessionJobsTest extends AppTest {

	private final List<Connection> devices = new ArrayList<>();

	@Before
	public void onlineDevice() throws Exception {
		SocialJobsTest.onlineDeviceWithId();
	}

	@After
	public void stopSessions() {
		for (Connection c : devices) {
			c.disconnect();
		}
	}

	@Test
	public void s1_teacherStartsASessionAndTheStudentIsInvited() throws Exception {
		Session session = teacherStartsSession("Biology");
		assertEquals("Welcome!", session.invitation[2]);
		assertTrue(session.invitation[1], session.invitation[1].startsWith(session.teacher.userName.toLowerCase()));
		assertEquals("Biology", SessionManager.getInstance(app)
				.getSpaceNameFromRoomName(URLDecoder.decode(session.invitation[0], "UTF-8")));
		assertEquals(SpaceBrowseExpandableActivity.class.getName(), session.screen.getComponent().getClassName());
		assertTrue(session.screen.getBooleanExtra("lock", false));
		assertEquals(1, session.screen.getIntExtra("mode", 0));
	}

	@Test
	public void s4_studentPresenceReachesTheTeacherAndLeavingTheScreenClosesTheRoom() throws Exception {
		Session session = teacherStartsSession("Chemistry");
		final BlockingQueue<Presence> presences = new LinkedBlockingQueue<>();
		session.studentDevice.addPacketListener(p -> presences.add((Presence) p), new PacketTypeFilter(Presence.class));
		final MultiUserChat room = new MultiUserChat(session.studentDevice, session.invitation[0]);
		room.join(session.student.userName);
		waitFor("student's presence", () -> broadcast("updatePresence") != null);
		assertEquals(session.student.userName, broadcast("updatePresence").getStringExtra("from"));
		assertEquals("available", broadcast("updatePresence").getStringExtra("type"));

		Robolectric.buildActivity(SpaceBrowseExpandableActivity.class, session.screen).setup().destroy();
		waitFor("room closed", () -> !XMPPService.currentlyInASession);
		Presence gone = ownPresenceLeaving(presences, session.student.userName);
		assertNotNull("the student was not told the room closed", gone);
		MUCUser x = (MUCUser) gone.getExtension("x", "http://jabber.org/protocol/muc#user");
		assertNotNull(x.getDestroy());
	}

	@Test
	public void s4_teacherKicksTheLastStudentFromThePanelAndClosesTheSession() throws Exception {
		Session session = teacherStartsSession("Geology");
		final BlockingQueue<Presence> presences = new LinkedBlockingQueue<>();
		session.studentDevice.addPacketListener(p -> presences.add((Presence) p), new PacketTypeFilter(Presence.class));
		SpaceBrowseExpandableActivity screen = Robolectric.buildActivity(SpaceBrowseExpandableActivity.class,
				session.screen).setup().get();
		new MultiUserChat(session.studentDevice, session.invitation[0]).join(session.student.userName);
		waitFor("student shown online", () -> SessionStudentsFragment.getInitiatorUsersList().get(0).isOnline());

		screen.findViewById(R.id.btnDeleteUsers).performClick();
		final ListView students = (ListView) screen.findViewById(R.id.listViewSessionStudents);
		waitFor("kick buttons", () -> students.getAdapter().getView(0, null, students)
				.findViewById(R.id.btnDeleteStudList).getVisibility() == android.view.View.VISIBLE);
		students.getAdapter().getView(0, null, students).findViewById(R.id.btnDeleteStudList).performClick();
		Presence kicked = ownPresenceLeaving(presences, session.student.userName);
		assertNotNull("the student was not kicked", kicked);
		waitFor("panel emptied", () -> SessionStudentsFragment.getInitiatorUsersList().isEmpty());

		waitFor("no-students alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("session closed", () -> !XMPPService.currentlyInASession);
	}

	private static Presence ownPresenceLeaving(BlockingQueue<Presence> presences, String nick) throws Exception {
		for (Presence p; (p = presences.poll(10, TimeUnit.SECONDS)) != null;) {
			if (p.getType() == Presence.Type.unavailable && p.getFrom().endsWith("/" + nick)) {
				return p;
			}
		}
		return null;
	}

	private static class Session {
		Store.User teacher, student;
		XMPPConnection studentDevice;
		/** room, inviter, reason of the invitation the student's device got. */
		String[] invitation;
		/** The session screen the teacher's app opened. */
		Intent screen;
	}

	/** The signed-in teacher starts a session on a space shared with a student (another device). */
	private Session teacherStartsSession(String spaceName) throws Exception {
		Session session = new Session();
		session.student = xmppUser(signedIn(3));
		session.teacher = xmppUser(signedIn(2));
		Space space = sharedSpace(spaceName, session.student);
		final BlockingQueue<String[]> invitations = new LinkedBlockingQueue<>();
		session.studentDevice = device(session.student);
		MultiUserChat.addInvitationListener(session.studentDevice,
				(conn, room, inviter, reason, password, msg) -> invitations.add(new String[] { room, inviter, reason }));
		xmppService();

		InviteUsersToSessionDialog dialog = Robolectric.buildActivity(InviteUsersToSessionDialog.class,
				new Intent().putExtra("spaceLocalId", space.getLocalSpaceId()).putExtra("firstTime", true)).setup().get();
		final ExpandableListView users = (ExpandableListView) dialog.findViewById(R.id.exp_list_Users);
		waitFor("students listed", () -> users.getExpandableListAdapter() != null
				&& users.getExpandableListAdapter().getChildrenCount(0) == 1);
		users.getExpandableListAdapter().getChildView(0, 0, true, null, users).findViewById(R.id.checkboxInviteUser)
				.performClick();
		dialog.onInviteClick(null);

		session.invitation = invitations.poll(20, TimeUnit.SECONDS);
		assertNotNull("no invitation reached the student", session.invitation);
		waitFor("session screen", () -> Shadows.shadowOf(dialog).peekNextStartedActivity() != null);
		session.screen = Shadows.shadowOf(dialog).getNextStartedActivity();
		return session;
	}

	@Test
	public void s2_studentAcceptsTheInvitationAndJoinsTheRoom() throws Exception {
		MultiUserChat room = invitedStudentAccepts();
		assertTrue(XMPPService.currentlyInASession);
		assertEquals(2, count(room.getOccupants()));
	}

	@Test
	public void s3_sessionCommandsReachTheStudentsScreens() throws Exception {
		MultiUserChat room = invitedStudentAccepts();
		SessionMessage goToPage = new SessionMessage();
		goToPage.setCommand(SessionMessage.GO_TO_PAGE);
		goToPage.setObjectId(42);
		goToPage.setPage(7);
		room.sendMessage(SessionMessageWrapper.wrapMessageToJson(goToPage));
		waitFor("goToPage broadcast", () -> broadcast("goToPage") != null);
		Intent intent = broadcast("goToPage");
		assertEquals("42", intent.getStringExtra("spaceContentId"));
		assertEquals(7, intent.getIntExtra("pageNo", 0));
	}

	@Test
	public void s2_declinedInvitationTellsTheTeacher() throws Exception {
		ActivityController<SessionInvitationDialog> dialog = invitationShown();
		final BlockingQueue<String> declines = new LinkedBlockingQueue<>();
		teacherRoom.addInvitationRejectionListener((invitee, reason) -> declines.add(reason));
		dialog.get().onDeclineClick(null);
		waitFor("teacher told", () -> !declines.isEmpty() && dialog.get().isFinishing());
		assertEquals("Kid K " + app.getString(R.string.invRejected), declines.peek());
		assertFalse(XMPPService.currentlyInASession);
		dialog.pause().stop().destroy();
	}

	private MultiUserChat teacherRoom;

	/** The student, invited, accepts on the invitation dialog. Returns the teacher's room. */
	private MultiUserChat invitedStudentAccepts() throws Exception {
		ActivityController<SessionInvitationDialog> controller = invitationShown();
		SessionInvitationDialog dialog = controller.get();
		dialog.onAcceptClick(null);
		waitFor("student in the room", () -> count(teacherRoom.getOccupants()) == 2 && dialog.isFinishing());
		controller.pause().stop().destroy();
		return teacherRoom;
	}

	@Test
	public void s2_invitationToAStudentWithoutAValidLicenceIsDropped() throws Exception {
		Store.User teacher = invite(false);
		waitFor("invitation received", () -> teacher.userName.equals(ExecuteBind.mBoundXMPPService.getSessionOwner()));
		for (Intent i; (i = Shadows.shadowOf(app).getNextStartedActivity()) != null;) {
			assertFalse(i.getComponent().getClassName().equals(SessionInvitationDialog.class.getName()));
		}
		assertFalse(XMPPService.currentlyInASession);
	}

	/**
	 * A teacher (another device) makes a room for a space shared with the signed-in student and
	 * invites the student; the app shows the invitation dialog.
	 */
	private ActivityController<SessionInvitationDialog> invitationShown() throws Exception {
		Store.User teacher = invite(true);
		final Intent[] started = new Intent[1];
		waitFor("invitation dialog", () -> (started[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(SessionInvitationDialog.class.getName()));
		ActivityController<SessionInvitationDialog> controller = Robolectric
				.buildActivity(SessionInvitationDialog.class, started[0]).setup();
		String text = ((TextView) controller.get().findViewById(R.id.tvInvitation)).getText().toString();
		assertTrue(text, text.startsWith(teacher.userName) && text.endsWith("Art"));
		return controller;
	}

	/** The teacher's invitation to the signed-in student, whose licence is valid or not. */
	private Store.User invite(boolean licenceValid) throws Exception {
		Store.User teacher = xmppUser(signedIn(2));
		Store.User student = xmppUser(server().store().addUser("kid" + System.nanoTime() % 100000, "secret",
				"k@school.example", "Kid", "K", 3, BuddyPreferences.getUuID()));
		Space space = sharedSpace("Art", student);
		SocialJobsTest.signInAs(student);
		synced(space.getServerSpaceId());
		BuddyPreferences.setLicenseValid(licenceValid);
		// the teacher's device makes the room as the app makes it for a session
		SessionManager teacherDevice = SessionManager.getInstance(app);
		teacherDevice.login(teacher.userName, teacher.password);
		teacherRoom = teacherDevice.startSession(space, teacher.userName);
		devices.add(teacherDevice.getConnection());
		teacherDevice.setConnection(null);
		xmppService();

		teacherRoom.invite(student.userName + "@" + BuddyPreferences.getXmppServiceName(), "Welcome!");
		return teacher;
	}

	/** A space the signed-in teacher published and shared with the student. */
	private Space sharedSpace(String name, Store.User student) throws Exception {
		Space space = SocialJobsTest.publishedSpace(app, name);
		new ServerRequests(app).shareSpaceToUserOrGroup(BuddyPreferences.getUserID(), student.id,
				space.getServerSpaceId(), Permissions.VIEWER, true);
		return space;
	}

	private static Store.User xmppUser(Store.User u) {
		Prosody.register(u.userName, u.password);
		return u;
	}

	/** The app's services as it starts them (XMPPService among them), logged in as the signed-in user. */
	private void xmppService() throws Exception {
		startQueues();
		waitFor("logged in", () -> {
			Connection c = SessionManager.getInstance(app).getConnection();
			return c != null && c.isAuthenticated();
		});
		// The invitation listener is registered just after the login.
		Thread.sleep(500);
	}

	/** The other side's device. */
	private XMPPConnection device(Store.User u) throws Exception {
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration(BuddyPreferences.getXmppHost(),
				BuddyPreferences.getXmppPort(), BuddyPreferences.getXmppServiceName()));
		c.connect();
		c.login(u.userName, u.password, "device");
		devices.add(c);
		return c;
	}

	private Intent broadcast(String action) {
		for (Intent i : Shadows.shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	private static int count(Iterator<String> it) {
		int n = 0;
		for (; it.hasNext(); it.next()) {
			n++;
		}
		return n;
	}
}
