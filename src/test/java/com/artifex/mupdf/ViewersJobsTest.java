package com.artifex.mupdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.webkit.WebView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.CalviTia.Activities.AllCommentsActivity;
import com.CalviTia.Activities.AnnotationActivity;
import com.CalviTia.Activities.ChooseAssignmentActivity;
import com.CalviTia.Activities.DrawingActivity;
import com.CalviTia.Activities.ImageActivity;
import com.CalviTia.Activities.LinkActivity;
import com.CalviTia.Activities.VideoActivity;
import com.CalviTia.Activities.WebAppInterface;
import com.CalviTia.AppTest;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.SocialFeeder.SocialFeederFragment;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Views.AnnotationView;
import com.fenranix.annotation.AnnotationManager;
import jalvovel.training.android.androidpaint.Shape;
import com.fenranix.annotation.freehand.Slate;
import com.CalviTia.Entities.Content;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.status.NetworkStateMonitor;
import com.CalviTia.buddy.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** Jobs V1-V14: the viewers and the annotations on them. */
public class ViewersJobsTest extends AppTest {

	private static int ids = 70000;
	private Store.User me;
	/** The teacher who shares the content; null when the user's own. */
	private Store.User teacher;

	/** A space of the user's (or shared by the teacher) on the server with a content, synced and downloaded by the app. */
	private Content content(String type, String entry, byte[] data) throws Exception {
		me = signedIn(teacher == null ? 2 : 3);
		Store.User owner = teacher == null ? me : teacher;
		Store.Space s = server().store().addSpace(owner.id, owner.mySpaces, "Viewer space", 0);
		s.userShares.put(me.id, Permissions.VIEWER);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry(entry));
			z.write(data);
		}
		server().store().addContent(owner.id, s.id, "Doc", type, entry, zip.toByteArray());
		startQueues();
		Content c = downloaded(String.valueOf(synced(s.id).getLocalSpaceId()));
		ShadowAlertDialog.reset();
		Shadows.shadowOf(app).clearNextStartedActivities();
		return c;
	}

	private Content pdf(int pages) throws Exception {
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try (PDDocument doc = new PDDocument()) {
			for (int i = 0; i < pages; i++) {
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.beginText();
					cs.setFont(PDType1Font.HELVETICA, 24);
					cs.newLineAtOffset(72, 700);
					cs.showText("Page " + (i + 1) + " of the lesson");
					cs.endText();
				}
			}
			doc.save(pdf);
		}
		return content("pdf", "doc.pdf", pdf.toByteArray());
	}

	private <T extends Activity> T open(Class<T> viewer, Intent intent) {
		assertEquals(viewer.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(viewer, intent).setup().get();
	}

	private MuPDFActivity openPdf(Intent intent) {
		assertNotNull(intent);
		return Robolectric.buildActivity(MuPDFActivity.class, intent).setup().get();
	}

	/** The network is up, and no drawing mode of the test before is left. */
	@Before
	public void onlineDevice() throws Exception {
		online();
		DrawingActivity.mode = 0;
	}

	private List<Store.Annotation> serverAnnotations(Content c) {
		List<Store.Annotation> list = new ArrayList<>();
		synchronized (server().store()) {
			for (Store.Annotation a : server().store().annotations.values())
				if (a.spaceContentId == Integer.parseInt(c.getSpaceContentID()))
					list.add(a);
		}
		return list;
	}

	private static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A long press on the page opens the annotation popup; its item (shape 0, highlight 1, sticky 2, voice 3) is chosen. */
	private Intent popupItem(Activity a, GestureDetector.OnGestureListener page, int item) {
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 200, 300, 0);
		page.onLongPress(e);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		PopupWindow popup = Shadows.shadowOf(app).getLatestPopupWindow();
		((ViewGroup) popup.getContentView()).getChildAt(item).performClick();
		return Shadows.shadowOf(a).getNextStartedActivity();
	}

	private PageView shownPage(MuPDFActivity a) {
		return (PageView) ((ReaderView) a.findViewById(R.id.pdfReaderView)).getDisplayedView();
	}

	/** An annotation of the user's on the server, on the content's page. */
	private Store.Annotation serverAnnotation(Content c, String type, int page, String parameters) {
		Store.Annotation an = new Store.Annotation();
		an.id = ++ids;
		an.userId = me.id;
		an.userName = me.userName;
		an.type = type;
		an.page = page;
		an.parameters = parameters;
		an.description = "server note";
		an.spaceContentId = Integer.parseInt(c.getSpaceContentID());
		an.date = System.currentTimeMillis();
		synchronized (server().store()) {
			server().store().annotations.put(an.id, an);
		}
		return an;
	}

	/** The user's rectangle with its note, drawn with the toolbox on the viewer's page at page points l, t, r, b. */
	private <V extends View & GestureDetector.OnGestureListener> void rectangle(Activity a, V page, float scale, float l,
			float t, float r, float b, String note) {
		DrawingActivity d = drawing(popupItem(a, page, 0));
		d.findViewById(R.id.squareDrawing).performClick();
		touch(page, MotionEvent.ACTION_DOWN, l / scale, t / scale);
		touch(page, MotionEvent.ACTION_MOVE, r / scale, b / scale);
		touch(page, MotionEvent.ACTION_UP, r / scale, b / scale);
		((EditText) d.findViewById(R.id.descriptionEditDrawing)).setText(note);
		clickDone(d);
	}

	/** The user's own rectangle on the PDF's first page, drawn and saved (online, uploaded); then the viewer is left. */
	private AnnotationEntity myRectangle(Content c, float l, float t, float r, float b) throws Exception {
		ActivityController<MuPDFActivity> viewer = Robolectric.buildActivity(MuPDFActivity.class,
				Navigator.getInstance(app).openContentWithID(c, "1")).setup();
		PageView page = shownPage(viewer.get());
		rectangle(viewer.get(), page, page.getPageScale(), l, t, r, b, "my note");
		String id = String.valueOf(c.getLocalContentId());
		waitFor("the rectangle saved", () -> Navigator.getInstance(app).getAnnotationByContentID(id).size() == 1
				&& (!NetworkStateMonitor.mintConnected || serverAnnotations(c).size() == 1));
		viewer.get().onBackPressed();
		viewer.pause().stop().destroy();
		return Navigator.getInstance(app).getAnnotationByContentID(id).get(0);
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString().contains(text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** The feeder row that shows the text, -1 for none. */
	private static int row(ListView list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (v != null && shows(v, text))
				return i;
		}
		return -1;
	}

	/** The feeder slid open on the notes of all users (its rows stand once its loads end: tasksDone). */
	private ListView feederOnAll(Activity a) {
		SocialFeederFragment feeder = (SocialFeederFragment) a.getFragmentManager()
				.findFragmentById(R.id.socialFeederFragment);
		feeder.btnSlide.performClick();
		feeder.getView().findViewById(R.id.allNBTN).performClick();
		ListView list = (ListView) feeder.getView().findViewById(R.id.list);
		return list;
	}

	/** A tap at page point x, y selects the annotation there; the page's next drawing opens its bubble. */
	private AnnotationActivity tap(PageView page, float x, float y) {
		float scale = page.getPageScale();
		page.onSingleTapUp(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x / scale, y / scale, 0));
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		Intent info = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(AnnotationActivity.class.getName(), info.getComponent().getClassName());
		return Robolectric.buildActivity(AnnotationActivity.class, info).setup().get();
	}

	private static void clickButton(View root, String text) {
		for (View v : root.getRootView().getTouchables())
			if (v instanceof Button && ((Button) v).getText().toString().equals(text))
				v.performClick();
	}

	private void assertAlert(int message) {
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(message),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private DrawingActivity drawing(Intent i) {
		assertEquals(DrawingActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(DrawingActivity.class, i).setup().get();
	}

	private static void clickDone(DrawingActivity d) {
		ViewGroup bar = (ViewGroup) d.findViewById(R.id.descriptionEditDrawing).getParent();
		for (View v : new ArrayList<>(bar.getTouchables()))
			if (v instanceof Button && ((Button) v).getText().toString().equals(d.getString(R.string.done)))
				v.performClick();
	}

	@Test
	public void v11_imageOpenedOnAClassmatesNoteWithComments() throws Exception {
		Content c = content("image", "pic.png", png());
		Store.Annotation others = serverAnnotation(c, "StickyNote", 0, "{\"Point\":[20,180]}");
		others.userId = me.id + 1000;
		ImageActivity a = open(ImageActivity.class,
				Navigator.getInstance(app).openContentWithIDFromFeeds(c, "1", String.valueOf(others.id), true));
		waitFor("the comments opened", () -> {
			Intent next = Shadows.shadowOf(app).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(AllCommentsActivity.class.getName());
		});
		assertEquals(String.valueOf(others.id), Shadows.shadowOf(app).getNextStartedActivity().getStringExtra("annotID"));
		waitFor("the note drawn", () -> AnnotationManager.getInstance(a).getAnnotationsByPage(0) != null
				&& AnnotationManager.getInstance(a).getAnnotationsByPage(0).size() == 1);
	}

	private static byte[] png() {
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	@Test
	public void v12_freehandOnAnImageIsUploaded() throws Exception {
		Content c = content("image", "pic.png", png());
		ImageActivity a = open(ImageActivity.class, Navigator.getInstance(app).openContentWithID(c, "1"));
		View image = a.findViewById(R.id.imageactnew);
		image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
		a.findViewById(R.id.pencil).performClick();
		ShadowLooper.idleMainLooper();
		View slate = Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
		assertTrue(slate instanceof Slate);
		touch(slate, MotionEvent.ACTION_DOWN, 60, 60);
		touch(slate, MotionEvent.ACTION_MOVE, 120, 90);
		touch(slate, MotionEvent.ACTION_UP, 160, 140);
		a.findViewById(R.id.btnSavePencil).performClick();
		waitFor("the drawing uploaded", () -> serverAnnotations(c).size() == 1);
		assertEquals("FreeHand", serverAnnotations(c).get(0).type);
		assertTrue(serverAnnotations(c).get(0).parameters.contains("StringBM"));
	}

	@Test
	public void v12_studentDrawsOnAnImageAssignmentAndSubmits() throws Exception {
		teacher = server().store().addUser("teacher" + (++ids), "secret", "t@school.example", "T", "Eacher", 2, "");
		Content c = content("assignment", "work.png", png());
		ImageActivity a = open(ImageActivity.class, Navigator.getInstance(app).openContentWithID(c, "1"));
		assertEquals(2, a.getIntent().getIntExtra("mode", 0));
		View image = a.findViewById(R.id.imageactnew);
		waitFor("the assignment's status", () -> a.findViewById(R.id.btnSubmitAssignment).getVisibility() == View.VISIBLE);
		image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
		a.findViewById(R.id.pencil).performClick();
		ShadowLooper.idleMainLooper();
		View slate = Shadows.shadowOf(app).getLatestPopupWindow().getContentView();
		touch(slate, MotionEvent.ACTION_DOWN, 60, 60);
		touch(slate, MotionEvent.ACTION_UP, 160, 140);
		a.findViewById(R.id.btnSavePencil).performClick();
		waitFor("the answer uploaded", () -> serverAnnotations(c).size() == 1);
		assertTrue(serverAnnotations(c).get(0).isPrivate);
		a.findViewById(R.id.btnSubmitAssignment).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Store.SpaceContent sc = server().store().spaceContents.get(Integer.parseInt(c.getSpaceContentID()));
		waitFor("the submission stored", () -> sc.assignment.getOrDefault(me.id, 0) == 1);
		waitFor("the pencil locked", () -> !a.findViewById(R.id.pencil).isEnabled());
	}

	@Test
	public void v12_assignmentNotesLoadingWhenTheTeachersScreenPausesLeaveNoDialog() throws Exception {
		Content c = content("assignment", "work.png", png());
		ActivityController<ImageActivity> screen = Robolectric.buildActivity(ImageActivity.class,
				Navigator.getInstance(app).openContentWithID(c, "1")).setup();
		waitFor("the students listed", AppTest::tasksDone);
		feederOnAll(screen.get());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		screen.pause();
		assertFalse(loading.isShowing());
	}

	@Test
	public void v13_timedNoteOnAVideo() throws Exception {
		Content c = content("video", "clip.mp4", new byte[] { 0, 0, 0, 24 });
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		VideoActivity a = open(VideoActivity.class, Navigator.getInstance(app).openContentWithID(c, "1"));
		a.findViewById(R.id.btnPlaylist).performClick();
		DrawingActivity d = drawing(Shadows.shadowOf(a).getNextStartedActivity());
		((EditText) d.findViewById(R.id.descriptionEditDrawing)).setText("Watch this part");
		clickDone(d);
		waitFor("the note uploaded", () -> serverAnnotations(c).size() == 1);
		assertEquals("Watch this part", serverAnnotations(c).get(0).description);
		assertEquals(0, serverAnnotations(c).get(0).page);
	}

	@Test
	public void v14_htmlPageShowsItsAnnotations() throws Exception {
		Content c = content("html", "/index.html", "<html><body>Lesson</body></html>".getBytes());
		ActivityController<LinkActivity> first = Robolectric.buildActivity(LinkActivity.class,
				Navigator.getInstance(app).openContentWithID(c, "1")).setup();
		WebAppInterface script = (WebAppInterface) Shadows.shadowOf((WebView) first.get().findViewById(R.id.linkWebView))
				.getJavascriptInterface(LinkActivity.JS_INTERFACE);
		AnnotationView overlay = (AnnotationView) first.get().findViewById(R.id.linkAnnotationView);
		script.gotoPage(1);
		rectangle(first.get(), overlay, 1, 10, 10, 90, 60, "");
		waitFor("the page-one note uploaded", () -> serverAnnotations(c).size() == 1); // saved before the page turns
		script.gotoPage(2);
		rectangle(first.get(), overlay, 1, 10, 10, 90, 60, "Page two");
		waitFor("both notes uploaded", () -> serverAnnotations(c).size() == 2);
		first.get().onBackPressed();
		first.pause().stop().destroy();
		LinkActivity a = open(LinkActivity.class, Navigator.getInstance(app).openContentWithID(c, "1"));
		WebView web = (WebView) a.findViewById(R.id.linkWebView);
		assertEquals("file:///" + c.getFilePath() + "index.html", Shadows.shadowOf(web).getLastLoadedUrl());
		WebAppInterface page = (WebAppInterface) Shadows.shadowOf(web).getJavascriptInterface(LinkActivity.JS_INTERFACE);
		page.gotoPage(1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, AnnotationManager.getInstance(a).getAnnotationsByPage(1).size());
		assertEquals(View.VISIBLE, a.getFragmentManager().findFragmentById(R.id.socialFeederFragment).getView().getVisibility());
		ListView list = feederOnAll(a);
		waitFor("the page-two note listed", () -> tasksDone() && row(list, "Page two") >= 0);
		int row = row(list, "Page two");
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		assertEquals(2, AnnotationManager.getInstance(a).getPageNo());
		assertEquals(1, AnnotationManager.getInstance(a).getAnnotationsByPage(2).size());
	}

	@Test
	public void v14_studentReadsATeachersHtmlLessonDecryptedOnlyInPrivateStorage() throws Exception {
		teacher = server().store().addUser("teacher" + (++ids), "secret", "t@school.example", "T", "Eacher", 2, "");
		Content c = content("html", "/index.html", "<html><body>Lesson</body></html>".getBytes());
		LinkActivity a = open(LinkActivity.class, Navigator.getInstance(app).openContentWithID(c, "1"));
		String url = Shadows.shadowOf((WebView) a.findViewById(R.id.linkWebView)).getLastLoadedUrl();
		assertTrue(url.startsWith("file:///" + app.getFilesDir()));
		assertEquals("<html><body>Lesson</body></html>", new String(Files.readAllBytes(new File(url.substring(8)).toPath())));
		assertFalse(new File(c.getFilePath(), "index.html").exists());
	}

	@Test
	public void v1_openPdfAndPageThrough() throws Exception {
		Content c = pdf(3);
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		TextView pageNumber = (TextView) a.findViewById(R.id.pdfPageNumber);
		assertTrue(pageNumber.getText().toString(), pageNumber.getText().toString().endsWith(" 1/3"));
		ReaderView reader = (ReaderView) a.findViewById(R.id.pdfReaderView);
		reader.onFling(null, null, -2000, 0);
		assertEquals(1, reader.getDisplayedViewIndex());
		assertTrue(pageNumber.getText().toString().endsWith(" 2/3"));
		assertEquals(1, ((PageView) reader.getDisplayedView()).getPage());
	}

	@Test
	public void v2_selectedTextIsHighlightedAndCopied() throws Exception {
		Content c = pdf(1);
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		PageView page = shownPage(a);
		float scale = page.getPageScale();
		// the first word of the page, "Page", lies about 72..125 x 125..142 in page points
		MotionEvent press = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 90 / scale,
				136 / scale, 0);
		page.onLongPress(press);
		((ViewGroup) Shadows.shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(3).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Page", clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
		page.onLongPress(press);
		((ViewGroup) Shadows.shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		DrawingActivity d = drawing(Shadows.shadowOf(a).getNextStartedActivity());
		clickDone(d);
		waitFor("the highlight uploaded", () -> serverAnnotations(c).size() == 1);
		assertEquals("HighLight", serverAnnotations(c).get(0).type);
		assertEquals("Page", serverAnnotations(c).get(0).text.trim());
	}

	@Test
	public void v3_rectangleFromToolboxIsStoredAndUploaded() throws Exception {
		Content c = pdf(2);
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		PageView page = (PageView) ((ReaderView) a.findViewById(R.id.pdfReaderView)).getDisplayedView();
		DrawingActivity d = drawing(popupItem(a, page, 0));
		d.findViewById(R.id.squareDrawing).performClick();
		touch(page, MotionEvent.ACTION_DOWN, 40, 40);
		touch(page, MotionEvent.ACTION_MOVE, 120, 160);
		touch(page, MotionEvent.ACTION_UP, 120, 160);
		clickDone(d);
		waitFor("the rectangle uploaded", () -> serverAnnotations(c).size() == 1);
		assertEquals("Rectangle", serverAnnotations(c).get(0).type);
		List<AnnotationEntity> local = Navigator.getInstance(app).getAnnotationByContentID(String.valueOf(c.getLocalContentId()));
		assertEquals(1, local.size());
		assertTrue(local.get(0).getParameters(), local.get(0).getParameters().contains("Points"));
		assertTrue(d.isFinishing());
	}

	@Test
	public void v3_secondRectangleOnAPageWithANoteIsUploaded() throws Exception {
		Content c = pdf(1);
		myRectangle(c, 100, 100, 300, 300);
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		PageView page = shownPage(a);
		rectangle(a, page, page.getPageScale(), 100, 400, 300, 600, "second note");
		waitFor("the second rectangle uploaded", () -> serverAnnotations(c).size() == 2);
		List<Shape> shapes = AnnotationManager.getInstance(a).getAnnotationsByPage(0);
		assertTrue(shapes.get(0).getId() != shapes.get(1).getId());
	}

	@Test
	public void v3_freehandOnAPdfPage() throws Exception {
		Content c = pdf(1);
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		DrawingActivity d = drawing(popupItem(a, shownPage(a), 0));
		d.findViewById(R.id.freehandDrawing).performClick();
		ShadowLooper.idleMainLooper();
		View slate = ((ViewGroup) Shadows.shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
		assertTrue(slate instanceof Slate);
		touch(slate, MotionEvent.ACTION_DOWN, 60, 60);
		touch(slate, MotionEvent.ACTION_MOVE, 120, 90);
		touch(slate, MotionEvent.ACTION_UP, 160, 140);
		clickDone(d);
		waitFor("the drawing uploaded", () -> serverAnnotations(c).size() == 1);
		assertEquals("FreeHand", serverAnnotations(c).get(0).type);
		assertTrue(serverAnnotations(c).get(0).parameters.contains("StringBM"));
	}

	@Test
	public void v3_textNoteFromTheToolbar() throws Exception {
		Content c = pdf(1);
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		PageView page = shownPage(a);
		a.findViewById(R.id.btnPdfTextNote).performClick();
		DrawingActivity d = drawing(Shadows.shadowOf(app).getNextStartedActivity());
		touch(page, MotionEvent.ACTION_DOWN, 40, 200);
		touch(page, MotionEvent.ACTION_MOVE, 200, 260);
		touch(page, MotionEvent.ACTION_UP, 200, 260);
		((EditText) d.findViewById(R.id.descriptionEditDrawing)).setText("Read page 4 again");
		clickDone(d);
		waitFor("the text note uploaded", () -> serverAnnotations(c).size() == 1);
		assertEquals("TextNote", serverAnnotations(c).get(0).type);
		assertEquals("Read page 4 again", serverAnnotations(c).get(0).description);
	}

	@Test
	public void v4_stickyNoteKeepsItsText() throws Exception {
		Content c = pdf(1);
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		PageView page = (PageView) ((ReaderView) a.findViewById(R.id.pdfReaderView)).getDisplayedView();
		DrawingActivity d = drawing(popupItem(a, page, 2));
		((EditText) d.findViewById(R.id.descriptionEditDrawing)).setText("Remember this");
		clickDone(d);
		waitFor("the sticky note uploaded", () -> serverAnnotations(c).size() == 1);
		assertEquals("Remember this", serverAnnotations(c).get(0).description);
		assertEquals("StickyNote", serverAnnotations(c).get(0).type);
	}

	@Test
	public void v5_importedVoiceNoteIsSavedAndPlays() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Content c = pdf(1);
		File amr = new File(app.getFilesDir(), "note.amr");
		Files.write(amr.toPath(), "#!AMR\n voice".getBytes());
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		PageView page = shownPage(a);
		DrawingActivity d = drawing(popupItem(a, page, 3));
		ShadowDialog.getLatestDialog().findViewById(R.id.layoutImport).performClick();
		Intent pick = Shadows.shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(ChooseAssignmentActivity.class.getName(), pick.getComponent().getClassName());
		Shadows.shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("pathSlcted", amr.getPath()));
		waitFor("the voice note uploaded", () -> serverAnnotations(c).size() == 1);
		Store.Annotation note = serverAnnotations(c).get(0);
		assertEquals("VoiceNote", note.type);
		assertFalse(note.isPrivate);
		assertTrue(note.parameters.contains("VoiceEncoded"));
		// a tap on the note's icon (pinned at x 20, y of the press) opens its player
		AnnotationActivity bubble = tap(page, 30, 190);
		bubble.findViewById(R.id.audioControllerPause).performClick();
		assertTrue(bubble.isPlaying());
	}

	@Test
	public void v6_bookmarkOfTheShownPage() throws Exception {
		Content c = pdf(3);
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentOnPage(c, "1", 2));
		a.findViewById(R.id.btnPdfBookmark).performClick();
		DrawingActivity d = drawing(Shadows.shadowOf(a).getNextStartedActivity());
		((EditText) d.findViewById(R.id.descriptionEditDrawing)).setText("Chapter 3");
		clickDone(d);
		waitFor("the bookmark uploaded", () -> serverAnnotations(c).size() == 1);
		Store.Annotation b = serverAnnotations(c).get(0);
		assertEquals("Bookmark", b.type);
		assertEquals(2, b.page);
		assertEquals("Chapter 3", b.description);
	}

	@Test
	public void v7_tappedAnnotationShowsItsNoteAndIsDeleted() throws Exception {
		Content c = pdf(1);
		AnnotationEntity mine = myRectangle(c, 100, 100, 300, 300);
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		PageView page = shownPage(a);
		assertEquals(1, AnnotationManager.getInstance(a).getAnnotationsByPage(0).size());
		AnnotationActivity bubble = tap(page, 200, 200);
		assertEquals("my note", ((TextView) bubble.findViewById(R.id.note_text_annotation)).getText().toString());
		bubble.findViewById(R.id.annotDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(Navigator.getInstance(app).getAnnotationByID(mine.getId()));
		assertTrue(AnnotationManager.getInstance(a).getAnnotationsByPage(0) == null
				|| AnnotationManager.getInstance(a).getAnnotationsByPage(0).isEmpty());
		waitFor("the annotation deleted on the server", () -> serverAnnotations(c).isEmpty());
	}

	@Test
	public void v7_editedNoteIsUpdatedOnTheServer() throws Exception {
		Content c = pdf(1);
		AnnotationEntity mine = myRectangle(c, 100, 100, 300, 300);
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		AnnotationActivity bubble = tap(shownPage(a), 200, 200);
		bubble.findViewById(R.id.annotEdit).performClick();
		DrawingActivity d = drawing(Shadows.shadowOf(app).getNextStartedActivity());
		EditText note = (EditText) d.findViewById(R.id.descriptionEditDrawing);
		assertEquals("my note", note.getText().toString());
		note.setText("corrected note");
		clickDone(d);
		waitFor("the edit uploaded", () -> serverAnnotations(c).get(0).description.equals("corrected note"));
		assertEquals("corrected note", Navigator.getInstance(app).getAnnotationByID(mine.getId()).getDescription());
	}

	@Test
	public void v7_movedAnnotationIsSavedWhereDropped() throws Exception {
		Content c = pdf(1);
		myRectangle(c, 100, 400, 300, 600);
		Store.Annotation onServer = serverAnnotations(c).get(0);
		String drawn = onServer.parameters;
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		PageView page = shownPage(a);
		float scale = page.getPageScale();
		page.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200 / scale, 500 / scale, 0));
		touch(page, MotionEvent.ACTION_DOWN, 200 / scale, 500 / scale);
		touch(page, MotionEvent.ACTION_MOVE, 200 / scale, 500 / scale);
		touch(page, MotionEvent.ACTION_MOVE, 250 / scale, 550 / scale);
		touch(page, MotionEvent.ACTION_UP, 250 / scale, 550 / scale);
		waitFor("the move uploaded", () -> !onServer.parameters.equals(drawn));
		JSONArray points = new JSONObject(onServer.parameters).getJSONArray("Points");
		assertEquals(150, points.getDouble(0), 1);
		assertEquals(450, points.getDouble(2), 1);
	}

	@Test
	public void v9_othersNoteAddedToFavourites() throws Exception {
		Content c = pdf(2);
		Store.Annotation others = serverAnnotation(c, "StickyNote", 1, "{\"Point\":[20,180]}");
		others.userId = me.id + 1000;
		others.userName = "classmate";
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		ListView list = feederOnAll(a);
		waitFor("the note listed", () -> tasksDone() && row(list, "classmate") >= 0);
		int r = row(list, "classmate");
		list.getAdapter().getView(r, null, list).findViewById(R.id.addFavNotes).performClick();
		waitFor("the favourite stored on the server", () -> others.favouriteBy.contains(me.id));
		assertEquals(1, Navigator.getInstance(app)
				.getAllAnnotationsFromFavsForContent(String.valueOf(c.getLocalContentId())).size());
		// The row, shown again, offers the removal; once removed, the same (recycled) row offers the favourite again.
		View shown = list.getAdapter().getView(r, null, list);
		assertTrue(shows(shown, app.getString(R.string.remove)));
		shown.findViewById(R.id.addFavNotes).performClick();
		waitFor("the favourite dropped", () -> tasksDone() && Navigator.getInstance(app)
				.getAllAnnotationsFromFavsForContent(String.valueOf(c.getLocalContentId())).isEmpty());
		View again = list.getAdapter().getView(r, shown, list);
		assertTrue(shows(again, app.getString(R.string.favourite)) && !shows(again, app.getString(R.string.remove)));
	}

	@Test
	public void v10_feederListsNotesAndARowOpensItsPage() throws Exception {
		Content c = pdf(3);
		myRectangle(c, 100, 100, 300, 300);
		Store.Annotation others = serverAnnotation(c, "StickyNote", 2, "{\"Point\":[20,180]}");
		others.userId = me.id + 1000;
		others.userName = "classmate";
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		ListView list = feederOnAll(a);
		waitFor("both notes listed", () -> tasksDone() && row(list, "classmate") >= 0 && row(list, me.userName) >= 0);
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		int row = row(list, "classmate");
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		ReaderView reader = (ReaderView) a.findViewById(R.id.pdfReaderView);
		assertEquals(2, reader.getDisplayedViewIndex());
	}

	@Test
	public void v10_rowTappedAfterACancelledUserFilterOpensTheShownNote() throws Exception {
		Content c = pdf(3);
		myRectangle(c, 100, 100, 300, 300);
		Store.Annotation others = serverAnnotation(c, "StickyNote", 2, "{\"Point\":[20,180]}");
		others.userId = me.id + 1000;
		others.userName = "classmate";
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		ListView list = feederOnAll(a);
		waitFor("both notes listed", () -> tasksDone() && row(list, "classmate") >= 0 && row(list, me.userName) >= 0);
		View feeder = a.getFragmentManager().findFragmentById(R.id.socialFeederFragment).getView();
		feeder.findViewById(R.id.btnMeFilter).performClick();
		waitFor("my note alone listed", () -> tasksDone() && row(list, "classmate") < 0 && row(list, me.userName) >= 0);
		feeder.findViewById(R.id.btnUserFilter).performClick();
		waitFor("the users to filter by", AppTest::tasksDone);
		ShadowDialog.getLatestDialog().cancel();
		ReaderView reader = (ReaderView) a.findViewById(R.id.pdfReaderView);
		reader.setDisplayedViewIndex(1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(0, reader.getDisplayedViewIndex());
	}

	@Test
	public void v8_commentsListedPostedAndDeleted() throws Exception {
		Content c = pdf(1);
		Store.Annotation an = serverAnnotation(c, "StickyNote", 0, "{\"Point\":[20,180]}");
		Store.Comment other = new Store.Comment();
		other.id = ++ids;
		other.annotationId = an.id;
		other.userId = me.id + 1000;
		other.userName = "classmate";
		other.text = "Nice point";
		server().store().comments.put(other.id, other);
		Intent i = new Intent(app, AllCommentsActivity.class).putExtra("annotID", String.valueOf(an.id))
				.putExtra("contentID", String.valueOf(c.getLocalContentId()));
		AllCommentsActivity comments = Robolectric.buildActivity(AllCommentsActivity.class, i).setup().get();
		ListView list = (ListView) comments.findViewById(R.id.commentsList);
		waitFor("the comments listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		((EditText) comments.findViewById(R.id.commentEditTxt)).setText("I agree");
		clickButton(comments.findViewById(R.id.commentEditTxt), "Post");
		waitFor("the comment posted", () -> list.getAdapter().getCount() == 2);
		assertEquals(2, server().store().comments.values().stream().filter(x -> x.annotationId == an.id).count());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.deleteCommentBtn).getVisibility());
		row.findViewById(R.id.deleteCommentBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the comment deleted", () -> list.getAdapter().getCount() == 1);
		assertTrue(server().store().comments.values().stream().noneMatch(x -> x.text.equals("I agree")));
	}

	@Test
	public void v11_openedFromFeedOnAnnotationWithComments() throws Exception {
		Content c = pdf(3);
		Store.Annotation an = serverAnnotation(c, "Rectangle", 1,
				"{\"Thickness\":3,\"Color\":[255,0,0],\"Points\":[50,200,50,200]}");
		MuPDFActivity a = openPdf(
				Navigator.getInstance(app).openContentWithIDFromFeeds(c, "1", String.valueOf(an.id), true));
		ReaderView reader = (ReaderView) a.findViewById(R.id.pdfReaderView);
		waitFor("the annotation's page", () -> reader.getDisplayedViewIndex() == 1);
		waitFor("the annotation drawn", () -> AnnotationManager.getInstance(a).getAnnotationsByPage(1) != null
				&& AnnotationManager.getInstance(a).getAnnotationsByPage(1).size() == 1);
		Intent next = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(AllCommentsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(String.valueOf(an.id), next.getStringExtra("annotID"));
	}

	// ---------------------------------------------------------------- rules and error paths

	@Test
	public void drawingDoneWithNothingDrawnAsksForAShape() throws Exception {
		Content c = pdf(1);
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		DrawingActivity d = drawing(popupItem(a, shownPage(a), 0));
		clickDone(d);
		waitFor("the save finished", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertAlert(R.string.pleaseDrawShape);
		assertFalse(d.isFinishing());
		assertTrue(Navigator.getInstance(app).getAnnotationByContentID(String.valueOf(c.getLocalContentId())).isEmpty());
	}

	@Test
	public void annotationNotYetUploadedHasNoComments() throws Exception {
		Content c = pdf(1);
		offline();
		myRectangle(c, 100, 100, 300, 300);
		MuPDFActivity a = openPdf(Navigator.getInstance(app).openContentWithID(c, "1"));
		AnnotationActivity bubble = tap(shownPage(a), 200, 200);
		clickButton(bubble.findViewById(R.id.annotDelete), "Comments");
		assertAlert(R.string.contentMustBeSyncedComments);
		assertNull(Shadows.shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void commentsNeedTheServerAndAText() throws Exception {
		Content c = pdf(1);
		Store.Annotation an = serverAnnotation(c, "StickyNote", 0, "{\"Point\":[20,180]}");
		offline();
		Intent i = new Intent(app, AllCommentsActivity.class).putExtra("annotID", String.valueOf(an.id))
				.putExtra("contentID", String.valueOf(c.getLocalContentId()));
		AllCommentsActivity comments = Robolectric.buildActivity(AllCommentsActivity.class, i).setup().get();
		waitFor("the comments load ended", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertAlert(R.string.commentsMustBeOnline);
		clickButton(comments.findViewById(R.id.commentEditTxt), "Post");
		assertEquals(app.getString(R.string.pleaseWriteComment), ShadowToast.getTextOfLatestToast());
	}
}
