package com.CalviTia.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.CalviTia.AppTest;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.status.NetworkStateMonitor;
import com.CalviTia.Services.BlockingQueueService;
import com.CalviTia.Services.UploadDownloadQueue;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceUuidFactory;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Store;

public class ContentJobsTest extends AppTest {

	@Test
	public void c2_downloadFromTileStoresFilesAndReports() throws Exception {
		Store.User me = signedIn(3);
		Store.User teacher = server().store().addUser("t" + System.nanoTime() % 100000, "secret", "t@x", "T", "T", 2, "");
		Store.Space space = server().store().addSpace(teacher.id, teacher.mySpaces, "Science", 0);
		space.userShares.put(me.id, 6200L);
		Store.SpaceContent sc = server().store().addContent(teacher.id, space.id, "Notes", "pdf", "notes.pdf",
				zip("notes.pdf", "%PDF-1.4 notes"));
		int localSpace = localSpace(space, "6200");
		int localContent = localContent(localSpace, sc, "Notes", "pdf", "false", String.valueOf(teacher.id));
		online();
		startQueues();

		SpaceBrowseExpandableActivity browse = browse(localSpace);
		clickTile(browse, 0);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

		waitFor("download", () -> "true".equals(nav().getContentByLocalID(localContent).getContentStatus().trim()));
		File file = new File(nav().getContentByLocalID(localContent).getFilePath(), "notes.pdf");
		assertTrue(file.exists());
		waitFor("report", () -> server().store().spaceContents.get(sc.id).downloadedBy.contains(me.id));
	}

	// ------------------------------------------------------------------ helpers

	/** The device id the app makes on first use; the server binds the account to it. */
	@Before
	public void deviceId() throws Exception {
		new DeviceUuidFactory(app);
		waitFor("device id", () -> !BuddyPreferences.getUuID().isEmpty());
	}

	private static Navigator nav() {
		return Navigator.getInstance(com.CalviTia.buddy.AppAktvtyStatus.getMintAppContext());
	}

	private static byte[] zip(String name, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bytes);
		z.putNextEntry(new ZipEntry(name));
		z.write(text.getBytes("UTF-8"));
		z.close();
		return bytes.toByteArray();
	}

	private int localSpace(Store.Space s, String permission) {
		Space space = new Space();
		space.setServerSpaceId(String.valueOf(s.id));
		space.setName(s.name);
		space.setSize("150");
		space.setParentId(String.valueOf(s.parentId));
		space.setSpaceTimeStamp(String.valueOf(s.timestamp));
		space.setSpaceUUID(s.uuid);
		space.setDownloadAutomatically("false");
		space.setLocalParentSpaceId("0");
		space.setSpacePermission(permission);
		space.setSpaceLabel("General");
		space.setSpaceOwner(String.valueOf(s.ownerId));
		space.setSpaceOwnerUsername("owner");
		space.setImageURL("");
		space.setObjective("");
		return (int) nav().addSpace(space);
	}

	private int localContent(int localSpace, Store.SpaceContent sc, String name, String type, String status,
			String owner) {
		Content c = new Content();
		c.setName(name);
		c.setAppType(type);
		c.setEntryPoString(server().store().contents.get(sc.contentId).entryPoint);
		c.setServerContentID(String.valueOf(sc.contentId));
		c.setSpaceContentID(String.valueOf(sc.id));
		c.setContentStatus(status);
		c.setContentOwner(owner);
		c.setContentLabel("General");
		c.setIsNewContent("false");
		c.setFileSize("2048");
		int id = (int) nav().saveContent(c);
		nav().saveRelationsByLocalIDs(String.valueOf(id), String.valueOf(localSpace));
		return id;
	}

	/** The connectivity broadcast the system sends; its probe reaches the stub server. */
	private void online() throws Exception {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("online", () -> NetworkStateMonitor.mintConnected);
	}

	/** The queue services as the system runs them, bound the way SignIn binds them. */
	private void startQueues() throws Exception {
		if (ExecuteBind.mBoundDownloadService != null) {
			return;
		}
		UploadDownloadQueue udq = Robolectric.buildService(UploadDownloadQueue.class).create().get();
		BlockingQueueService bqs = Robolectric.buildService(BlockingQueueService.class).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, UploadDownloadQueue.class), new ComponentName(app, UploadDownloadQueue.class),
				udq.onBind(null));
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, BlockingQueueService.class), new ComponentName(app, BlockingQueueService.class),
				bqs.onBind(null));
		XMPPService.serviceStarted = true; // the live-session service is not part of these jobs
		new ExecuteBind(app).execute(true, true, false);
		udq.onStartCommand(null, 0, 1);
		bqs.onStartCommand(null, 0, 1);
		waitFor("bound", () -> ExecuteBind.mBoundDownloadService != null && ExecuteBind.mBoundService != null);
	}

	private SpaceBrowseExpandableActivity browse(int localSpace) throws Exception {
		Intent intent = new Intent(app, SpaceBrowseExpandableActivity.class).putExtra("spaceID",
				String.valueOf(localSpace));
		SpaceBrowseExpandableActivity a = Robolectric.buildActivity(SpaceBrowseExpandableActivity.class, intent)
				.setup().get();
		waitFor("tiles", () -> grid(a) != null && grid(a).getCount() > 0);
		return a;
	}

	private static GridView grid(SpaceBrowseExpandableActivity a) {
		return (GridView) a.findViewById(R.id.gridview_contents);
	}

	private static void clickTile(SpaceBrowseExpandableActivity a, int position) {
		GridView g = grid(a);
		g.measure(0, 0);
		g.layout(0, 0, 1000, 1000);
		View tile = g.getAdapter().getView(position, null, g);
		g.performItemClick(tile, position, position);
	}
}
