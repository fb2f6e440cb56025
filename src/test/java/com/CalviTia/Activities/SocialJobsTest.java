package com.CalviTia.Activities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.CalviTia.AppTest;
import com.CalviTia.buddy.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.Store;

/** Jobs E1-E6: feeds, announcements, messages, community, counters and badge. */
public class SocialJobsTest extends AppTest {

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

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
