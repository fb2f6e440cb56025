package com.CalviTia.Activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.CalviTia.AppTest;
import com.CalviTia.Entities.Content;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.DigestHttpCon;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

public class ContentJobsTest extends AppTest {

	@Test
	public void c2_downloadFromTileStoresFilesAndReports() throws Exception {
		Store.User me = user(3);
		Store.User teacher = server().store().addUser("t" + System.nanoTime() % 100000, "secret", "t@x", "T", "T", 2, "");
		Store.Space space = server().store().addSpace(teacher.id, teacher.mySpaces, "Science", 0);
		space.userShares.put(me.id, 6200L);
		Store.SpaceContent sc = server().store().addContent(teacher.id, space.id, "Notes", "pdf", "notes.pdf",
				zip("notes.pdf", "%PDF-1.4 notes"));
		int localContent = download(opened(space), 0);
		File file = new File(nav().getContentByLocalID(localContent).getFilePath(), "notes.pdf");
		assertTrue(file.exists());
		waitFor("report", () -> server().store().spaceContents.get(sc.id).downloadedBy.contains(me.id));
	}


	@Test
	public void c2_pausedDownloadStaysPausedAndResumesFromItsPart() throws Exception {
		Store.User me = user(2);
		Store.Space space = server().store().addSpace(me.id, me.mySpaces, "Films", 0);
		byte[] film = new byte[30 << 20];
		new Random(1).nextBytes(film);
		Store.SpaceContent sc = server().store().addContent(me.id, space.id, "Film", "video", "film.mp4",
				zip("film.mp4", film));
		SpaceBrowseExpandableActivity browse = opened(space);
		int id = id(browse, 0);
		clickTile(browse, 0);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		View pause = tile(browse, 0).findViewById(R.id.pauseIcon); // reads the stored status when clicked

		File part = new File(Environment.getExternalStorageDirectory(),
				app.getString(R.string.app_name) + "/" + me.userName + "/Film" + id + ".zip");
		while (part.length() == 0) {
			Thread.sleep(2);
		}
		pause.performClick();
		Thread.sleep(2000);
		long kept = part.length();
		assertEquals("paused", status(id));
		assertTrue(kept > 0 && kept < server().store().contents.get(sc.contentId).data.length);

		pause.performClick();
		waitFor("resumed download", () -> "true".equals(status(id)));
		assertEquals(film.length, new File(nav().getContentByLocalID(id).getFilePath(), "film.mp4").length());
	}


	@Test
	public void c3_addImageStoresItLocallyUnderItsLabel() throws Exception {
		Store.User me = user(2);
		Content cat = added(synced(server().store().addSpace(me.id, me.mySpaces, "Art", 0).id).getLocalSpaceId(), "cat", "Week 1");
		assertEquals("Week 1", cat.getContentLabel());
		assertEquals("image", cat.getApplicationType());
	}


	@Test
	public void c4_publishUploadsTheFileInChunksAndItsThumbnail() throws Exception {
		Store.User me = user(2);
		Store.Space space = server().store().addSpace(me.id, me.mySpaces, "Maths", 0);
		int localSpace = synced(space.id).getLocalSpaceId();
		added(localSpace, "graph", "Maths");
		online();
		startQueues();

		SpaceBrowseExpandableActivity browse = browse(localSpace);
		longClickTile(browse, 0);
		browse.findViewById(R.id.btnPublishContent).performClick();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

		waitFor("thumbnail on the server", () -> serverContent(space.id, "graph") != null
				&& serverContent(space.id, "graph").thumbnail != null);
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(serverContent(space.id, "graph").data));
		assertEquals("graph.png", zip.getNextEntry().getName());
		assertEquals(1, server().store().spaceContents.values().stream().filter(c -> c.spaceId == space.id).count());
	}

	@Test
	public void c7_editLabelChangesItHereAndOnTheServer() throws Exception {
		Store.User me = user(2);
		Store.Space space = server().store().addSpace(me.id, me.mySpaces, "History", 0);
		Store.SpaceContent sc = server().store().addContent(me.id, space.id, "Rome", "pdf", "rome.pdf", zip("rome.pdf", "%PDF"));
		SpaceBrowseExpandableActivity browse = opened(space);

		int id = download(browse, 0);
		longClickTile(browse, 0);
		browse.findViewById(R.id.btnEditContentLabel).performClick();
		ShadowLooper.idleMainLooper();
		EditContentLabelDialog dialog = Robolectric.buildActivity(EditContentLabelDialog.class,
				Shadows.shadowOf(browse).getNextStartedActivity()).setup().get();
		((TextView) dialog.findViewById(R.id.contentLabel)).setText("Antiquity");
		dialog.findViewById(R.id.editcontentLabelBtn).performClick();

		waitFor("label on the server", () -> "Antiquity".equals(sc.label));
		assertEquals("Antiquity", nav().getContentByLocalID(id).getContentLabel().trim());
	}

	@Test
	public void c8_deleteOwnPublishedContentRemovesItFromTheSpace() throws Exception {
		Store.User me = user(2);
		Store.Space space = server().store().addSpace(me.id, me.mySpaces, "Drafts", 0);
		Store.SpaceContent sc = server().store().addContent(me.id, space.id, "Old", "pdf", "old.pdf", zip("old.pdf", "%PDF"));
		SpaceBrowseExpandableActivity browse = opened(space);

		int id = download(browse, 0);
		longClickTile(browse, 0);
		browse.findViewById(R.id.btnDeleteContent).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteConfBTN).performClick();

		waitFor("deleted on the server", () -> !server().store().spaceContents.containsKey(sc.id));
		assertEquals(null, nav().getContentByLocalID(id));
	}

	@Test
	public void c9_starMakesContentAFavouriteOnTheServer() throws Exception {
		Store.User me = user(3);
		Store.Space space = server().store().addSpace(me.id, me.mySpaces, "Reading", 0);
		Store.SpaceContent sc = server().store().addContent(me.id, space.id, "Poem", "pdf", "poem.pdf", zip("poem.pdf", "%PDF"));
		SpaceBrowseExpandableActivity browse = opened(space);

		download(browse, 0);
		tile(browse, 0).findViewById(R.id.btnAddRemoveFavsContent).performClick();

		waitFor("favourite on the server", () -> sc.favouriteBy.contains(me.id));
	}


	@Test
	public void c1_openOthersImageDecryptsACopyToView() throws Exception {
		Store.User me = user(3);
		Store.User teacher = server().store().addUser("t" + System.nanoTime() % 100000, "secret", "t@x", "T", "T", 2, "");
		Store.Space space = server().store().addSpace(teacher.id, teacher.mySpaces, "Nature", 0);
		space.userShares.put(me.id, 6200L);
		byte[] png = png();
		server().store().addContent(teacher.id, space.id, "Leaf", "image", "leaf.png", zip("leaf.png", png));
		SpaceBrowseExpandableActivity browse = opened(space);
		int id = download(browse, 0);
		File kept = new File(nav().getContentByLocalID(id).getFilePath(), "leaf.png");
		assertFalse(Arrays.equals(png, Files.readAllBytes(kept.toPath())));

		clickTile(browse, 0);
		Intent viewer = started(browse, ImageActivity.class);
		assertArrayEquals(png, Files.readAllBytes(new File(viewer.getStringExtra("url")).toPath()));
	}

	@Test
	public void c6_copyMyContentFromAnotherSpace() throws Exception {
		Store.User me = user(2);
		Store.Space from = server().store().addSpace(me.id, me.mySpaces, "Physics", 0);
		Store.Space to = server().store().addSpace(me.id, me.mySpaces, "Science", 0);
		int localFrom = synced(from.id).getLocalSpaceId();
		int localTo = synced(to.id).getLocalSpaceId();
		added(localFrom, "forces", "Forces");
		online();
		startQueues();
		SpaceBrowseExpandableActivity browse = browse(localFrom); // published there first
		longClickTile(browse, 0);
		browse.findViewById(R.id.btnPublishContent).performClick();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		waitFor("published", () -> serverContent(from.id, "forces") != null && serverContent(from.id, "forces").thumbnail != null);
		int published = serverContent(from.id, "forces").id;

		AddContentActivity add = Robolectric.buildActivity(AddContentActivity.class,
				new Intent(app, AddContentActivity.class).putExtra("spaceID", String.valueOf(localTo))).setup().get();
		ShadowLooper.idleMainLooper();
		ListView files = (ListView) add.findViewById(R.id.listViewContent);
		waitFor("my files", () -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
		files.getAdapter().getView(0, null, files).findViewById(R.id.checkboxRepoFiles).performClick();
		add.findViewById(R.id.btnAddFile).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		waitFor("copied on the server", () -> server().store().spaceContents.values().stream()
				.anyMatch(c -> c.spaceId == to.id && c.contentId == published));
		waitFor("copy published here", () -> nav().getContentsByLocalParentId(String.valueOf(localTo)).size() == 1
				&& "true".equals(nav().getContentsByLocalParentId(String.valueOf(localTo)).get(0).getContentStatus().trim()));
	}


	@Test
	public void c5_addedDocxIsConvertedToPdfByTheServer() throws Exception {
		Store.User me = user(2);
		int localSpace = synced(server().store().addSpace(me.id, me.mySpaces, "English", 0).id).getLocalSpaceId();
		File docx = new File(Environment.getExternalStorageDirectory(), "Documents/essay.docx");
		docx.getParentFile().mkdirs();
		Files.write(docx.toPath(), zip("word/document.xml", "<w:document><w:body><w:p><w:r><w:t>My essay</w:t></w:r></w:p></w:body></w:document>"));
		// the user's folder, as signing in leaves it (the spaces' images are saved under it)
		new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/" + me.userName).mkdirs();
		online();
		startQueues();

		AddContentActivity add = Robolectric.buildActivity(AddContentActivity.class,
				new Intent(app, AddContentActivity.class).putExtra("spaceID", String.valueOf(localSpace))).setup().get();
		add.findViewById(R.id.btnUploadTab).performClick();
		ShadowLooper.idleMainLooper();
		add.findViewById(R.id.type_word).performClick();
		AlertDialog files = (AlertDialog) ShadowDialog.getLatestDialog();
		Shadows.shadowOf(files).clickOnItem(0);
		files.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		((TextView) add.findViewById(R.id.autoCompleteTextViewLabelAddContent)).setText("Essays");
		add.findViewById(R.id.uploadBTN).performClick();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // the size prompt

		waitFor("converted", () -> nav().getContentsByLocalParentId(String.valueOf(localSpace)).size() == 1
				&& "true".equals(nav().getContentsByLocalParentId(String.valueOf(localSpace)).get(0).getContentStatus().trim()));
		Content essay = nav().getContentsByLocalParentId(String.valueOf(localSpace)).get(0);
		byte[] pdf = Files.readAllBytes(new File(essay.getFilePath(), essay.getEntryPoString()).toPath());
		assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
	}

	@Test
	public void c10_fileSharedFromAnotherAppIsAddedToTheChosenSpace() throws Exception {
		Store.User me = user(2);
		BuddyPreferences.setLicenseValid(true);
		Store.Space maps = server().store().addSpace(me.id, me.mySpaces, "Maps", 0);
		synced(maps.id);
		File map = new File(Environment.getExternalStorageDirectory(), "Download/map.png");
		map.getParentFile().mkdirs();
		Files.write(map.toPath(), png());
		online();

		ReaderUploadFilePopup share = Robolectric.buildActivity(ReaderUploadFilePopup.class, new Intent(Intent.ACTION_SEND)
				.setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(map))).setup().get();
		share.onNextClick(null);
		ReaderChooseSpacePopup spaces = Robolectric.buildActivity(ReaderChooseSpacePopup.class,
				Shadows.shadowOf(share).getNextStartedActivity()).setup().get();
		ExpandableListView list = (ExpandableListView) spaces.findViewById(R.id.expListReaderSpaces);
		list.getExpandableListAdapter().getChildView(0, 0, false, null, list).findViewById(R.id.radioSpace).performClick();
		spaces.onNextClick(null);
		ReaderChooseLabelPopup labels = Robolectric.buildActivity(ReaderChooseLabelPopup.class,
				started(spaces, ReaderChooseLabelPopup.class)).setup().get();
		((TextView) labels.findViewById(R.id.etNewLabel)).setText("Geography");
		labels.onDoneClick(null);

		waitFor("added to the space", () -> nav().getMyContent().stream().anyMatch(c -> c.getName().equals("map")
				&& new File(c.getFilePath(), c.getEntryPoString()).length() == map.length()));
		Content added = nav().getMyContent().stream().filter(c -> c.getName().equals("map")).findFirst().get();
		assertEquals("Geography", added.getContentLabel().trim());
	}

	@Test
	public void c10_aRefusedOfficeFileBlocksNotTheOtherFiles() throws Exception {
		user(2);
		BuddyPreferences.setLicenseValid(true);
		File dir = new File(Environment.getExternalStorageDirectory(), "Download");
		dir.mkdirs();
		File notes = new File(dir, "notes.docx"), map = new File(dir, "map.pdf");
		Files.write(notes.toPath(), new byte[] { 'P', 'K' });
		Files.write(map.toPath(), "%PDF".getBytes("US-ASCII"));
		ReaderUploadFilePopup share = Robolectric.buildActivity(ReaderUploadFilePopup.class, new Intent(Intent.ACTION_SEND_MULTIPLE)
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new java.util.ArrayList<>(Arrays.asList(Uri.fromFile(notes), Uri.fromFile(map)))))
				.setup().get();
		share.onNextClick(null); // the upload service is not running yet: no office file now
		assertEquals(share.getString(R.string.mustOpenApp), ShadowToast.getTextOfLatestToast());
		share.findViewById(R.id.radioAssignment).performClick();
		share.onNextClick(null); // the pdf alone, as an assignment
		Intent next = Shadows.shadowOf(share).getNextStartedActivity();
		assertEquals(ReaderChooseSpacePopup.class.getName(), next.getComponent().getClassName());
		assertEquals(Arrays.asList(map.getPath()), next.getStringArrayListExtra("filePaths"));
	}

	@Test
	public void c11_queuedTaskSurvivesARestartAndRunsWhenTheNetworkIsBack() throws Exception {
		Store.User me = user(3);
		Store.Space space = server().store().addSpace(me.id, me.mySpaces, "Songs", 0);
		Store.SpaceContent sc = server().store().addContent(me.id, space.id, "Song", "pdf", "song.pdf", zip("song.pdf", "%PDF"));
		SpaceBrowseExpandableActivity browse = opened(space);
		download(browse, 0);
		offline();
		tile(browse, 0).findViewById(R.id.btnAddRemoveFavsContent).performClick();
		Thread.sleep(500);
		assertFalse(sc.favouriteBy.contains(me.id));

		stopQueues(); // the services are stopped and their queues saved
		pointAppAtStubServer(); // a new process
		startQueues();
		online();
		waitFor("favourite on the server", () -> sc.favouriteBy.contains(me.id));
	}


	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void c8_deletingOthersContentOnlyDropsTheDownloadedFiles() throws Exception {
		Store.User me = user(3);
		Store.User teacher = server().store().addUser("t" + System.nanoTime() % 100000, "secret", "t@x", "T", "T", 2, "");
		Store.Space space = server().store().addSpace(teacher.id, teacher.mySpaces, "Art", 0);
		space.userShares.put(me.id, 6200L);
		Store.SpaceContent sc = server().store().addContent(teacher.id, space.id, "Sky", "pdf", "sky.pdf", zip("sky.pdf", "%PDF"));
		SpaceBrowseExpandableActivity browse = opened(space);

		int id = download(browse, 0);
		File files = new File(nav().getContentByLocalID(id).getFilePath());
		longClickTile(browse, 0);
		browse.findViewById(R.id.btnDeleteContent).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteConfBTN).performClick();

		assertEquals("false", status(id));
		assertFalse(files.exists());
		Thread.sleep(500);
		assertTrue(server().store().spaceContents.containsKey(sc.id));
	}

	@Test
	public void c3_labelIsRequired() throws Exception {
		Store.User me = user(2);
		int localSpace = synced(server().store().addSpace(me.id, me.mySpaces, "Art", 0).id).getLocalSpaceId();
		AddContentActivity add = Robolectric.buildActivity(AddContentActivity.class,
				new Intent(app, AddContentActivity.class).putExtra("spaceID", String.valueOf(localSpace))).setup().get();
		add.findViewById(R.id.btnUploadTab).performClick();
		ShadowLooper.idleMainLooper();
		add.findViewById(R.id.uploadBTN).performClick();
		assertEquals(app.getString(R.string.labelMandatory), ShadowToast.getTextOfLatestToast());
		assertEquals(0, nav().getContentsByLocalParentId(String.valueOf(localSpace)).size());
	}

	@Test
	public void c2_downloadOfflineShowsTheNoInternetAlert() throws Exception {
		Store.User me = user(2);
		Store.Space space = server().store().addSpace(me.id, me.mySpaces, "Films", 0);
		server().store().addContent(me.id, space.id, "Clip", "video", "clip.mp4", zip("clip.mp4", "x"));
		int localSpace = synced(space.id).getLocalSpaceId();
		online();
		SpaceBrowseExpandableActivity browse = browse(localSpace);
		int id = id(browse, 0);
		offline();
		clickTile(browse, 0);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(app.getString(R.string.noInternetPlsCheck),
				Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals("false", status(id));
	}

	// ------------------------------------------------------------------ helpers

	/** Signed in as SignInTask leaves it; the HTTP client then takes this user's credentials. */
	private Store.User user(int groupId) throws Exception {
		Store.User u = signedIn(groupId);
		Field client = DigestHttpCon.class.getDeclaredField("mInstance");
		client.setAccessible(true);
		client.set(null, null);
		return u;
	}


	private static Navigator nav() {
		return Navigator.getInstance(com.CalviTia.buddy.AppAktvtyStatus.getMintAppContext());
	}

	private static String status(int localContent) {
		return nav().getContentByLocalID(localContent).getContentStatus().trim();
	}

	private static byte[] zip(String name, String text) throws Exception {
		return zip(name, text.getBytes("UTF-8"));
	}

	private static byte[] zip(String name, byte[] data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(bytes);
		z.putNextEntry(new ZipEntry(name));
		z.write(data);
		z.close();
		return bytes.toByteArray();
	}

	/** The tile's content downloaded as the user asks for it (a tap, then OK); its local id. */
	private static int download(SpaceBrowseExpandableActivity a, int position) throws Exception {
		int id = id(a, position);
		clickTile(a, position);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		waitFor("download", () -> "true".equals(status(id)));
		return id;
	}

	/** The local id of the tile's content, as the screen's sync stored it. */
	private static int id(SpaceBrowseExpandableActivity a, int position) throws Exception {
		tile(a, position);
		return ((Content) grid(a).getAdapter().getItem(position)).getLocalContentId();
	}

	/** The space, synced by the app, open in its browse screen; the network up and the queues running. */
	private SpaceBrowseExpandableActivity opened(Store.Space space) throws Exception {
		int localSpace = synced(space.id).getLocalSpaceId();
		online();
		startQueues();
		return browse(localSpace);
	}

	private SpaceBrowseExpandableActivity browse(int localSpace) throws Exception {
		Intent intent = new Intent(app, SpaceBrowseExpandableActivity.class).putExtra("spaceID",
				String.valueOf(localSpace));
		SpaceBrowseExpandableActivity a = Robolectric.buildActivity(SpaceBrowseExpandableActivity.class, intent)
				.setup().get();
		waitFor("tiles", () -> grid(a) != null && grid(a).getCount() > 0);
		return a;
	}

	/** The first space group's grid of tiles, laid out as the screen would show it. */
	private static GridView grid(SpaceBrowseExpandableActivity a) {
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.exp_list_contents);
		if (list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0
				&& !list.isGroupExpanded(0)) {
			list.expandGroup(0); // a refreshed list comes back folded; the user opens the label
		}
		list.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1200, 2400);
		return (GridView) a.findViewById(R.id.gridview_contents);
	}


	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** An image of mine added to the space on the add screen's upload tab, under the label; its row. */
	private Content added(int localSpace, String name, String label) throws Exception {
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name + ".png");
		picture.getParentFile().mkdirs();
		Files.write(picture.toPath(), png());
		AddContentActivity add = Robolectric.buildActivity(AddContentActivity.class,
				new Intent(app, AddContentActivity.class).putExtra("spaceID", String.valueOf(localSpace))).setup().get();
		add.findViewById(R.id.btnUploadTab).performClick();
		ShadowLooper.idleMainLooper();
		add.findViewById(R.id.type_img).performClick();
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(add).getNextStartedActivityForResult();
		Shadows.shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		((TextView) add.findViewById(R.id.autoCompleteTextViewLabelAddContent)).setText(label);
		add.findViewById(R.id.uploadBTN).performClick();

		waitFor("content stored", () -> nav().getContentsByLocalParentId(String.valueOf(localSpace)).size() == 1);
		Content c = nav().getContentsByLocalParentId(String.valueOf(localSpace)).get(0);
		waitFor("file copied", () -> new File(nav().getContentByLocalID(c.getLocalContentId()).getFilePath(), name + ".png").length() == picture.length());
		return c;
	}

	/** The next activity of that class the screen started (others, e.g. restorations, skipped). */
	private static Intent started(Activity a, Class<?> c) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(c.getSimpleName(), () -> {
			for (Intent i = Shadows.shadowOf(a).getNextStartedActivity(); i != null && found[0] == null;
					i = Shadows.shadowOf(a).getNextStartedActivity()) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static Store.Content serverContent(int spaceId, String name) {
		for (Store.SpaceContent sc : server().store().spaceContents.values()) {
			Store.Content c = server().store().contents.get(sc.contentId);
			if (sc.spaceId == spaceId && c.name.equals(name)) {
				return c;
			}
		}
		return null;
	}

	private static void longClickTile(SpaceBrowseExpandableActivity a, int position) throws Exception {
		grid(a).getOnItemLongClickListener().onItemLongClick(grid(a), tile(a, position), position, position);
		ShadowLooper.idleMainLooper();
		tile(a, position); // the tile shown checked joins the edit bar's selection
	}

	private static View tile(SpaceBrowseExpandableActivity a, int position) throws Exception {
		waitFor("tile", () -> grid(a) != null && grid(a).getCount() > position);
		return grid(a).getAdapter().getView(position, null, grid(a));
	}

	private static void clickTile(SpaceBrowseExpandableActivity a, int position) throws Exception {
		grid(a).performItemClick(tile(a, position), position, position);
	}
}
