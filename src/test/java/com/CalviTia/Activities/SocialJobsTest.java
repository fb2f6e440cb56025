package com.CalviTia.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.CalviTia.AppTest;
import com.CalviTia.Entities.Space;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Networking.status.NetworkStateMonitor;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import stubserver.Store;

/** Jobs E1-E6: feeds, announcements, messages, community, counters and badge. */
public class SocialJobsTest extends AppTest {

	@Before
	public void onlineDevice() {
		onlineDeviceWithId();
	}

	/** The device's id, as DeviceUuidFactory stores it once, before signedIn() records it on the server. */
	static void onlineDeviceWithId() {
		BuddyPreferences.setUuID("0f8fad5b-d9cb-469f-a165-70867728950e");
		NetworkStateMonitor.mintConnected = true;
	}

	@Test
	public void e1_spaceFeedListsActionsAndAvatarOpensUser() throws Exception {
		Store.User teacher = signedIn(2);
		Space space = space("History");
		FeedsNewActivity feeds = Robolectric.buildActivity(FeedsNewActivity.class,
				new Intent().putExtra("spaceID", String.valueOf(space.getLocalSpaceId()))).setup().get();
		feeds.findViewById(R.id.filterFeeds).performClick();
		final ListView list = listOf(feeds);
		waitFor("feeds listed", () -> rowCount(list) == 1);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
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
	public void e5_ownerFindsAndAddsAStudentToTheCommunity() throws Exception {
		String name = "sam" + System.nanoTime() % 100000;
		Store.User student = server().store().addUser(name, "secret", "s@school.example", "Sam", "Stone", 3, "");
		signedIn(2);
		Space space = space("Maths");
		CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class,
				new Intent().putExtra("spaceID", String.valueOf(space.getLocalSpaceId()))).setup().get();
		final android.widget.GridView grid = (android.widget.GridView) community.findViewById(R.id.gridViewUsers);
		waitFor("empty community", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 0);
		final android.widget.AutoCompleteTextView search = (android.widget.AutoCompleteTextView) community
				.findViewById(R.id.autoCommunitySearch);
		((android.widget.Filterable) search.getAdapter()).getFilter().filter(name);
		waitFor("user found", () -> search.getAdapter().getCount() == 2);
		search.getAdapter().getView(0, null, grid).findViewById(R.id.btnAddShare).performClick();
		waitFor("student in the grid", () -> grid.getAdapter().getCount() == 1
				&& texts(grid.getAdapter().getView(0, null, grid)).contains("Sam"));
		assertTrue(server().store().spaces.get(Integer.parseInt(space.getServerSpaceId())).userShares
				.containsKey(student.id));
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
		return localCopy(app, new JSONObject(reply).getString("ObjectId"));
	}

	/** The server's space as the signed-in user sees it, stored on this device. */
	static Space localCopy(Context app, String serverId) {
		Space s = new ServerRequests(app).getSpaceInfoById(BuddyPreferences.getUserID(), serverId);
		s.setLocalSpaceId((int) Navigator.getInstance(app).addSpace(s));
		return s;
	}

	static void signInAs(Store.User u) {
		BuddyPreferences.setUserName(u.userName);
		BuddyPreferences.setPassword(u.password);
		BuddyPreferences.setUserID(String.valueOf(u.id));
		BuddyPreferences.setFirstName(u.firstName);
		BuddyPreferences.setLastName(u.lastName);
		BuddyPreferences.setGroupId(u.groupId);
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
