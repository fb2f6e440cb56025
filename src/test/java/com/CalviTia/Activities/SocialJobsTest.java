package com.CalviTia.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.CalviTia.AppTest;
import com.CalviTia.Entities.Space;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import stubserver.Store;

/** Jobs E1-E6: feeds, announcements, messages, community, counters and badge. */
public class SocialJobsTest extends AppTest {

	@Before
	public void onlineDevice() throws Exception {
		onlineDeviceWithId();
	}

	/** The network is up; signedIn() records the id the app makes for this device on the server. */
	static void onlineDeviceWithId() throws Exception {
		online();
	}

	@Test
	public void e1_spaceFeedListsActionsAndAvatarOpensUser() throws Exception {
		Store.User teacher = signedIn(2);
		Space space = space("History");
		new ServerRequests(app).renameSpace(space.getServerSpaceId(), "World history", String.valueOf(teacher.id));
		FeedsNewActivity feeds = Robolectric.buildActivity(FeedsNewActivity.class,
				new Intent().putExtra("spaceID", String.valueOf(space.getLocalSpaceId()))).setup().get();
		feeds.findViewById(R.id.filterFeeds).performClick();
		final ListView list = listOf(feeds);
		waitFor("feeds listed", () -> rowCount(list) == 1);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertTrue(texts(row), texts(row).contains(teacher.userName + " renamed History"));
		clickable(row).performClick();
		waitFor("user popup", () -> {
			Intent next = Shadows.shadowOf(feeds).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(UserPopUpActivity.class.getName());
		});
		assertEquals(String.valueOf(teacher.id), Shadows.shadowOf(feeds).getNextStartedActivity().getStringExtra("userID"));
	}

	@Test
	public void e2_spaceAnnouncementIsPostedAndShownInTheFeed() throws Exception {
		signedIn(2);
		Space space = space("Physics");
		AddAnouncementPopup post = Robolectric.buildActivity(AddAnouncementPopup.class, new Intent()
				.putExtra("spaceId", space.getServerSpaceId()).putExtra("spaceName", "Physics")).setup().get();
		((EditText) post.findViewById(R.id.etAnnouncementTitle)).setText("Exam");
		((EditText) post.findViewById(R.id.etAnnouncementBody)).setText("Bring a pencil.");
		post.findViewById(R.id.btnSaveAnnouncement).performClick();
		waitFor("popup closed", post::isFinishing);
		FeedsNewActivity feeds = Robolectric.buildActivity(FeedsNewActivity.class,
				new Intent().putExtra("spaceID", String.valueOf(space.getLocalSpaceId()))).setup().get();
		final ListView list = listOf(feeds);
		waitFor("announcement listed", () -> rowCount(list) == 1);
		String row = texts(list.getAdapter().getView(list.getHeaderViewsCount(), null, list));
		assertTrue(row, row.contains("Exam") && row.contains("Bring a pencil."));
	}

	@Test
	public void e2_announcementNotSavedShowsAnAlertAndCanBeSentAgain() throws Exception {
		signedIn(2);
		Space space = space("Chemistry");
		AddAnouncementPopup post = Robolectric.buildActivity(AddAnouncementPopup.class, new Intent()
				.putExtra("spaceId", space.getServerSpaceId()).putExtra("spaceName", "Chemistry")).setup().get();
		((EditText) post.findViewById(R.id.etAnnouncementTitle)).setText("Lab");
		((EditText) post.findViewById(R.id.etAnnouncementBody)).setText("Wear goggles.");
		BuddyPreferences.setBaseURL("http://127.0.0.1:1/"); // the server is out of reach
		post.findViewById(R.id.btnSaveAnnouncement).performClick();
		waitFor("save button back", () -> post.findViewById(R.id.btnSaveAnnouncement).isEnabled());
		assertEquals(post.getString(R.string.sorryErrorOccurred), Shadows.shadowOf(
				org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		BuddyPreferences.setBaseURL(server().baseUrl());
		post.findViewById(R.id.btnSaveAnnouncement).performClick();
		waitFor("popup closed", post::isFinishing);
		assertTrue(server().store().announcements.values().stream().anyMatch(a -> a.title.equals("Lab")));
	}

	@Test
	public void e2_emptyAnnouncementIsRefusedWithAnAlert() throws Exception {
		signedIn(2);
		AddAnouncementPopup post = Robolectric.buildActivity(AddAnouncementPopup.class,
				new Intent().putExtra("spaceId", "1").putExtra("spaceName", "Physics")).setup().get();
		((EditText) post.findViewById(R.id.etAnnouncementTitle)).setText("Exam");
		((EditText) post.findViewById(R.id.etAnnouncementBody)).setText("   ");
		int before = server().store().announcements.size();
		post.findViewById(R.id.btnSaveAnnouncement).performClick();
		android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(post.getString(R.string.announcementEmpty), Shadows.shadowOf(alert).getMessage().toString());
		assertEquals(before, server().store().announcements.size());
	}

	@Test
	public void e3_schoolAnnouncementsAreBrowsedAndMarkedRead() throws Exception {
		signedIn(3);
		server().store().addOrgAnnouncement(1, "Trip", "The trip is on Monday.");
		final SchoolAnnouncementsPopup popup = Robolectric.buildActivity(SchoolAnnouncementsPopup.class).setup().get();
		waitFor("announcements shown", () -> "Trip".equals(text(popup, R.id.announcementTitle)));
		long all = server().store().announcements.values().stream().filter(a -> a.spaceId == 0).count();
		assertEquals("1 of " + all, text(popup, R.id.announcementIndex));
		assertEquals("(" + all + " unread)", text(popup, R.id.announcementNoOfUnread));
		popup.findViewById(R.id.nextAnnouncement).performClick();
		assertEquals("2 of " + all, text(popup, R.id.announcementIndex));
		assertEquals("(" + (all - 1) + " unread)", text(popup, R.id.announcementNoOfUnread));
	}

	@Test
	public void e4_messageToAParentStartsAThreadTheParentReads() throws Exception {
		Store st = server().store();
		Store.User child = st.addUser("kid" + System.nanoTime() % 100000, "secret", "k@school.example", "Kid", "K", 3, "");
		Store.User parent = st.addUser("mum" + System.nanoTime() % 100000, "secret", "m@school.example", "Mum", "M", 5, "");
		parent.childId = child.id;
		signedIn(2);
		MessagingActivity teacher = Robolectric.buildActivity(MessagingActivity.class, new Intent()
				.putExtra("childId", String.valueOf(child.id)).putExtra("userId", String.valueOf(parent.id))
				.putExtra("userName", parent.userName).putExtra("userGroup", "Parents").putExtra("fullName", "Mum"))
				.setup().get();
		teacher.etMessage.setText("Kid did well today.");
		teacher.findViewById(R.id.btnSendMessage).performClick();
		waitFor("message stored", () -> st.messages.stream().anyMatch(m -> m.message.equals("Kid did well today.")));
		Store.MessageThread thread = st.threads.get(st.messages.get(st.messages.size() - 1).threadId);
		assertEquals(child.id, thread.studentId);
		assertEquals(parent.id, thread.users.get(0).id);
		assertEquals(1, parent.messageCounter);

		signInAs(parent);
		MessagingActivity mum = Robolectric.buildActivity(MessagingActivity.class).setup().get();
		final ListView messages = (ListView) mum.findViewById(R.id.messagesListView);
		waitFor("history shown", () -> messages.getAdapter().getCount() > 0
				&& texts(messages.getAdapter().getView(messages.getAdapter().getCount() - 1, null, messages))
						.contains("Kid did well today."));
	}

	@Test
	public void e4_unsentMessageTappedTwiceIsSentOnce() throws Exception {
		Store st = server().store();
		Store.User child = st.addUser("kid" + System.nanoTime() % 100000, "secret", "k@school.example", "Kid", "K", 3, "");
		Store.User parent = st.addUser("dad" + System.nanoTime() % 100000, "secret", "d@school.example", "Dad", "D", 5, "");
		parent.childId = child.id;
		signedIn(2);
		MessagingActivity teacher = Robolectric.buildActivity(MessagingActivity.class, new Intent()
				.putExtra("childId", String.valueOf(child.id)).putExtra("userId", String.valueOf(parent.id))
				.putExtra("userName", parent.userName).putExtra("userGroup", "Parents").putExtra("fullName", "Dad"))
				.setup().get();
		final ListView list = (ListView) teacher.findViewById(R.id.messagesListView);
		teacher.etMessage.setText("See you at noon.");
		BuddyPreferences.setBaseURL("http://127.0.0.1:1/"); // the server is out of reach
		teacher.findViewById(R.id.btnSendMessage).performClick();
		waitFor("shown as not sent", () -> lastRow(list).findViewById(R.id.txtMsgNotSent).getVisibility() == View.VISIBLE);
		BuddyPreferences.setBaseURL(server().baseUrl());
		View unsent = lastRow(list).findViewById(R.id.txtViewMyMessage);
		unsent.performClick();
		unsent.performClick();
		waitFor("message stored", () -> st.messages.stream().anyMatch(m -> m.message.equals("See you at noon.")));
		waitFor("sends done", AppTest::tasksDone);
		assertEquals(1, st.messages.stream().filter(m -> m.message.equals("See you at noon.")).count());
	}

	private static View lastRow(ListView list) {
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	@Test
	public void e4_recipientSearchStartsANewThread() throws Exception {
		String name = "ria" + System.nanoTime() % 100000;
		Store.User classmate = server().store().addUser(name, "secret", "r@school.example", "Ria", "Rao", 3, "");
		signedIn(3);
		MessagingActivity pm = Robolectric.buildActivity(MessagingActivity.class).setup().get();
		final AutoCompleteTextView to = (AutoCompleteTextView) pm.findViewById(R.id.autoNewUserMessage);
		waitFor("recipients ready", () -> to.getAdapter() != null);
		((Filterable) to.getAdapter()).getFilter().filter(name);
		waitFor("recipient found", () -> to.getAdapter().getCount() == 1 && "Ria Rao".equals(to.getAdapter().getItem(0)));
		to.setText("Ria Rao");
		to.getOnItemClickListener().onItemClick(null, null, 0, 0);
		pm.etMessage.setText("Hi Ria");
		pm.findViewById(R.id.btnSendMessage).performClick();
		waitFor("message stored", () -> server().store().messages.stream().anyMatch(m -> m.message.equals("Hi Ria")));
		Store.MessageThread thread = server().store().threads.get(server().store().messages
				.get(server().store().messages.size() - 1).threadId);
		assertEquals(classmate.id, thread.users.get(0).id);
	}

	@Test
	public void e5_ownerFindsAddsAndRemovesAStudentInTheCommunity() throws Exception {
		String name = "sam" + System.nanoTime() % 100000;
		Store.User student = server().store().addUser(name, "secret", "s@school.example", "Sam", "Stone", 3, "");
		signedIn(2);
		Space space = space("Maths");
		CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class,
				new Intent().putExtra("spaceID", String.valueOf(space.getLocalSpaceId()))).setup().get();
		final android.widget.GridView grid = (android.widget.GridView) community.findViewById(R.id.gridViewUsers);
		waitFor("empty community", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 0);
		final AutoCompleteTextView search = (AutoCompleteTextView) community
				.findViewById(R.id.autoCommunitySearch);
		((Filterable) search.getAdapter()).getFilter().filter(name);
		waitFor("user found", () -> search.getAdapter().getCount() == 2);
		search.getAdapter().getView(0, null, grid).findViewById(R.id.btnAddShare).performClick();
		waitFor("student in the grid", () -> grid.getAdapter().getCount() == 1
				&& texts(grid.getAdapter().getView(0, null, grid)).contains("Sam"));
		Store.Space shared = server().store().spaces.get(Integer.parseInt(space.getServerSpaceId()));
		assertTrue(shared.userShares.containsKey(student.id));

		((Filterable) search.getAdapter()).getFilter().filter(name);
		waitFor("shown as member", () -> search.getAdapter().getCount() == 2 && search.getAdapter().getView(0, null, grid)
				.findViewById(R.id.btnRemoveShare).getVisibility() == View.VISIBLE);
		search.getAdapter().getView(0, null, grid).findViewById(R.id.btnRemoveShare).performClick();
		waitFor("student removed", () -> grid.getAdapter().getCount() == 0);
		assertTrue(shared.userShares.isEmpty());
	}

	@Test
	public void e6_countersShowOnTheSpacesGridAndResetWhenOpened() throws Exception {
		Store.User me = signedIn(3);
		BuddyPreferences.setLicenseValid(true);
		server().store().addOrgAnnouncement(1, "Fair", "The fair is on Friday.");
		me.messageCounter = 2;
		SpacesMainGridView grid = Robolectric.buildActivity(SpacesMainGridView.class,
				new Intent().putStringArrayListExtra("parents_list", new ArrayList<String>())).setup().get();
		final TextView announcements = (TextView) grid.findViewById(R.id.txtSchoolAnnouncementsCount);
		waitFor("counters shown", () -> "1".equals(announcements.getText().toString())
				&& "2".equals(text(grid, R.id.txtPMNotifNo)));
		assertEquals(View.VISIBLE, announcements.getVisibility());
		grid.findViewById(R.id.btnAnnouncements).performClick();
		waitFor("announcement counter reset", () -> me.announcementCounter == 0 && announcements.getVisibility() == View.GONE);
		assertEquals(SchoolAnnouncementsPopup.class.getName(),
				Shadows.shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
		assertEquals(2, me.messageCounter);
	}

	@Test
	public void e6_counterReadElsewhereIsHiddenOnTheNextGrid() throws Exception {
		Store.User me = signedIn(3);
		BuddyPreferences.setLicenseValid(true);
		me.messageCounter = 2;
		SpacesMainGridView grid = Robolectric.buildActivity(SpacesMainGridView.class,
				new Intent().putStringArrayListExtra("parents_list", new ArrayList<String>())).setup().get();
		waitFor("counter shown", () -> "2".equals(text(grid, R.id.txtPMNotifNo)));
		me.messageCounter = 0; // the messages read on another device
		SpacesMainGridView next = Robolectric.buildActivity(SpacesMainGridView.class,
				new Intent().putStringArrayListExtra("parents_list", new ArrayList<String>())).setup().get();
		waitFor("counter hidden", () -> BuddyPreferences.getNewPMCounter() == 0
				&& next.findViewById(R.id.txtPMNotifNo).getVisibility() == View.GONE);
	}

	@Test
	public void e6_launcherBadgeCountsSendersAndClearsWhenMessagesOpen() throws Exception {
		signedIn(3);
		BuddyPreferences.setLicenseValid(true);
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.sec.badge";
		info.packageName = "com.sec.android.app.launcher";
		info.name = LauncherBadges.class.getName();
		LauncherBadges badges = Robolectric.buildContentProvider(LauncherBadges.class).create(info).get();
		Shadows.shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
		push("201", "Hi");
		push("201", "Are you there?");
		push("202", "Hello");
		waitFor("badge of two senders", () -> badges.count() == 2);
		Robolectric.buildActivity(MessagingActivity.class).setup();
		assertEquals(0, badges.count());
	}

	private void push(String senderId, String body) throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "102")
				.putExtra("body", body).putExtra("senderId", senderId).putExtra("sender", "user" + senderId)
				.putExtra("sessionId", "t" + senderId);
		Robolectric.buildService(com.CalviTia.buddy.GCMIntentService.class, push).create().startCommand(0, 1);
		waitFor("push handled", () -> com.CalviTia.buddy.GCMIntentService.notificationsPM.contains(senderId));
	}

	/** The launcher's badge provider (content://com.sec.badge/apps) on a launcher that offers one. */
	public static class LauncherBadges extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<>();

		synchronized int count() {
			return rows.isEmpty() ? -1 : rows.get(0).getAsInteger("badgecount");
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i).getAsString("package").equals(args[0])) {
					Object[] row = new Object[projection.length];
					for (int k = 0; k < projection.length; k++) {
						row[k] = projection[k].equals("_id") ? i + 1 : rows.get(i).get(projection[k]);
					}
					c.addRow(row);
				}
			}
			return c;
		}

		@Override
		public synchronized Uri insert(Uri uri, ContentValues values) {
			rows.add(new ContentValues(values));
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
			rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	private Space space(String name) throws Exception {
		return publishedSpace(app, name);
	}

	/** A space the signed-in user made and published, stored on this device as the sync stores it. */
	static Space publishedSpace(Context app, String name) throws Exception {
		String me = BuddyPreferences.getUserID();
		Store.User user = server().store().users.get(Integer.parseInt(me));
		String reply = new ServerRequests(app).createSpaceWithLabel(name, "150", String.valueOf(user.mySpaces), me,
				"false", "About " + name, "", 0);
		return synced(new JSONObject(reply).getString("ObjectId"));
	}

	static ListView listOf(FeedsNewActivity feeds) {
		return (ListView) ((com.handmark.pulltorefresh.library.PullToRefreshListView) feeds
				.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	static int rowCount(ListView list) {
		ListAdapter a = list.getAdapter();
		return a == null ? 0 : a.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The first clickable view of a row (its avatar). */
	static View clickable(View v) {
		if (v.hasOnClickListeners()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View c = clickable(((ViewGroup) v).getChildAt(i));
				if (c != null) {
					return c;
				}
			}
		}
		return null;
	}

	/** Every text a row shows. */
	static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "\n";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
