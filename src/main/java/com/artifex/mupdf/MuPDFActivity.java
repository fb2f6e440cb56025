package com.artifex.mupdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CalviTia.Activities.AnnotationActivity;
import com.CalviTia.Activities.DrawingActivity;
import com.CalviTia.AsyncTasks.ClearAnnotationsVisibilityStatus;
import com.CalviTia.AsyncTasks.DeleteDecryptedContent;
import com.CalviTia.AsyncTasks.DrawAnnotationOnPdfTask;
import com.CalviTia.AsyncTasks.ScrollFeederTask;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.SessionMessage;
import com.CalviTia.Entities.SocialFeederControlModel;
import com.CalviTia.Entities.Space;
import com.CalviTia.Factories.ActivityFactory;
import com.CalviTia.Factories.DrawingFactory;
import com.CalviTia.Fragments.AssignmentStudentsFragment;
import com.CalviTia.Listners.UpdateSubmitAssignmentButton;
import com.CalviTia.Managers.AnnotationsManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.SocialFeeder.SocialFeederFragment;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Wrappers.SessionMessageWrapper;
import com.CalviTia.buddy.R;
import com.fenranix.annotation.AnnotationManager;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PDF reader: the document one page at a time with the user's annotations, the social feeder
 * at the side, bookmarks and text notes from the toolbar, and the assignment flow (mode 1 teacher,
 * mode 2 student). The intent's data is the file path; its extras are contentLocalID, name,
 * annotationServerID, showComments, page (-1 for none), lock and sessionMode in a live session, and
 * isPreviewMode and mode for assignments.
 */
public class MuPDFActivity extends Activity implements UpdateSubmitAssignmentButton {

	final Logger LOG = LoggerFactory.getLogger(MuPDFActivity.class);
	private static final int MODE_ASSIGNMENT = 1;
	private static final int MODE_ASSIGNMENT_STUDENT = 2;

	/** The feeder's view of the assignment; SocialFeederFragment reads it when it is created. */
	public static SocialFeederControlModel socialFeederControlModel;
	/** True while the reader was opened from a live session; the session's end clears it. */
	public static boolean inSession = false;
	private static boolean opened = false;
	private static int currentAssignmentStatus = 0;

	private Context ctx = this;
	private Navigator nav;
	private ServerRequests srs;
	private AnnotationsManager annotationsManager;
	private MuPDFCore core;
	private ReaderView readerView;
	private SocialFeederFragment fragment;
	private AssignmentStudentsFragment assignmentFrag;
	private View menu;
	private TextView pageNumber;
	private ImageView btnSubmitAssignment, btnBookmark, btnTextNote;
	private Content localContent;
	private String localContentId;
	private String annotationServerID;
	private boolean showComments;
	private boolean isPreviewMode;
	private int mode;

	public static boolean isOpened() {
		return opened;
	}

	public static int getCurrentAssignmentStatus() {
		return currentAssignmentStatus;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf_socialfeeder);
		nav = Navigator.getInstance(ctx);
		srs = new ServerRequests(ctx);
		annotationsManager = new AnnotationsManager(ctx, nav);
		socialFeederControlModel = new SocialFeederControlModel();

		Intent intent = getIntent();
		localContentId = intent.getStringExtra("contentLocalID");
		localContent = nav.getContentByLocalID(Integer.parseInt(localContentId));
		annotationServerID = intent.getStringExtra("annotationServerID");
		showComments = intent.getBooleanExtra("showComments", false);
		isPreviewMode = intent.getBooleanExtra("isPreviewMode", false);
		mode = intent.getIntExtra("mode", 0);
		inSession = intent.getBooleanExtra("lock", false);

		String path = Uri.decode(intent.getData().getEncodedPath());
		try {
			core = new MuPDFCore(path);
			OutlineActivityData.set(null);
		} catch (Exception e) {
			LOG.error("the PDF could not be opened: " + path, e);
			Toast.makeText(ctx, getString(R.string.fileCorrupted), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		opened = true;

		AnnotationManager manager = AnnotationManager.getInstance(ctx);
		manager.contentLocalID = localContentId;
		manager.contentType = AnnotationManager.CONTENT_PDF;
		if (isPreviewMode)
			manager.setStopDrawing(true);

		menu = findViewById(R.id.menuPdf);
		readerView = (ReaderView) findViewById(R.id.pdfReaderView);
		readerView.setCore(core);
		readerView.setPreviewMode(isPreviewMode);
		readerView.setPagingLocked(intent.getIntExtra("sessionMode", 0) == 2);
		fragment = (SocialFeederFragment) getFragmentManager().findFragmentById(R.id.socialFeederFragment);
		initToolBar(intent.getStringExtra("name"));

		if (mode == MODE_ASSIGNMENT) {
			// the students' annotations come from the assignment fragment, all pages at once
			readerView.setShowAnnotationsMode(ReaderView.MODE_SHOW_OTHER_USER_ANNOTS);
			createAssignment();
		} else {
			AnnotationActivity.setStudentOrTeacher(0);
			socialFeederControlModel.setIsStudent(false);
		}
		if (mode == MODE_ASSIGNMENT_STUDENT) {
			AnnotationActivity.setStudentOrTeacher(1);
			socialFeederControlModel.setIsStudent(true);
			readerView.setIsStudent(true);
			if (srs.isAlive())
				new GetAssignmentStatusAsyncTask().execute();
		}
		socialFeederControlModel.setIsAssignment(mode == MODE_ASSIGNMENT || mode == MODE_ASSIGNMENT_STUDENT);

		int page = intent.getIntExtra("page", -1);
		if (annotationServerID != null) {
			openOnAnnotation(annotationServerID);
		} else {
			readerView.setDisplayedViewIndex(Math.max(page, 0));
		}

		fragment.setLocalContentID(localContentId);
		fragment.setMenuView(menu);
		fragment.setCore(core);
		fragment.setDocView(readerView);
		fragment.setBookmarksBtn(btnBookmark);
		fragment.setAttachedActivity(SocialFeederFragment.Activities.PDF.ordinal());
		fragment.scroll();
		fragment.scrollView.setVisibility(View.INVISIBLE);
		new ScrollFeederTask(fragment, 1).execute();

		registerReceiver(closeFileReceiver, new IntentFilter("closeFile"));
		registerReceiver(goToPageReceiver, new IntentFilter("goToPage"));
		registerReceiver(drawAnnotReceiver, new IntentFilter("drawAnnot"));
	}

	private void initToolBar(String name) {
		((TextView) findViewById(R.id.pdfName)).setText(name);
		pageNumber = (TextView) findViewById(R.id.pdfPageNumber);
		btnBookmark = (ImageView) findViewById(R.id.btnPdfBookmark);
		btnTextNote = (ImageView) findViewById(R.id.btnPdfTextNote);
		btnSubmitAssignment = (ImageView) findViewById(R.id.btnSubmitAssignment);
		btnSubmitAssignment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the teacher marks the chosen student's work corrected (2), a student submits (1)
				String userId = mode == MODE_ASSIGNMENT ? assignmentFrag.getCurrentUserID() : BuddyPreferences.getUserID();
				String status = mode == MODE_ASSIGNMENT ? "2" : "1";
				if (userId.equals("") || userId.equals("-1"))
					return;
				if (!srs.isAlive()) {
					Toast.makeText(ctx, getString(R.string.noInternetPlsCheck), Toast.LENGTH_SHORT).show();
					return;
				}
				confirmStatusChange(userId, status);
			}
		});
	}

	/**
	 * Called by the reader each time a page is shown.
	 */
	void onPageShown(int page) {
		pageNumber.setText(getString(R.string.pageNum) + " " + (page + 1) + "/" + core.countPages());
	}

	/**
	 * Called by the reader when the user turns the page: the presenter of a live session takes the
	 * students along.
	 */
	void onPageTurned(int page) {
		if (ExecuteBind.mBoundXMPPService != null && XMPPService.currentlyInASession
				&& ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
			SessionMessage msg = new SessionMessage();
			msg.setCommand(SessionMessage.GO_TO_PAGE);
			msg.setPage(page);
			msg.setObjectId(Integer.parseInt(localContent.getSpaceContentID()));
			ExecuteBind.mBoundXMPPService.sendMessage(ExecuteBind.mBoundXMPPService.getMyMUC(),
					SessionMessageWrapper.wrapMessageToJson(msg));
		}
	}

	public void onBookmarkClick(View v) {
		if (isPreviewMode) {
			AlertBuilder.displayAlert(getString(R.string.warning), getString(R.string.previewModeActive), ctx);
			return;
		}
		Intent i = new Intent(ctx, DrawingActivity.class);
		i.putExtra("page", readerView.getDisplayedViewIndex());
		i.putExtra("mode", 0);
		i.putExtra("Drawing", 4);
		i.putExtra("contentLocalID", localContentId);
		startActivity(i);
	}

	public void onTextNoteClick(View v) {
		if (isPreviewMode) {
			AlertBuilder.displayAlert(getString(R.string.warning), getString(R.string.previewModeActive), ctx);
			return;
		}
		PageView page = (PageView) readerView.getDisplayedView();
		int[] location = new int[] { 0, 0 };
		int[] transition = page.getSlateTransition();
		AnnotationManager manager = AnnotationManager.getInstance(ctx);
		manager.setqView(page);
		manager.setqLocation(location);
		manager.openDrawingToolboxToDrawTextNote(page, location, page.getPage(), page.getPageScale(), transition[0],
				transition[1], true);
	}

	/**
	 * Shows the annotation on its page, from the local rows or else from the server, and its
	 * comments when asked.
	 */
	private void openOnAnnotation(String serverId) {
		AnnotationEntity anE = nav.getAnnotationByServerID(serverId);
		if (anE != null)
			showAnnotation(anE);
		else
			new GetAnnotation(serverId).execute();
	}

	private void showAnnotation(AnnotationEntity anE) {
		readerView.setScrolling(false);
		readerView.setDisplayedViewIndex(Integer.parseInt(anE.getPageNum().trim()));
		new DrawAnnotationOnPdfTask(anE, ctx, readerView).execute();
		if (showComments)
			annotationsManager.openCommentsDialog(anE);
	}

	public void createAssignment() {
		Space space = nav.getContentParentSpace(localContentId);
		// the students' strip takes the left edge
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = 48;
		menu.setLayoutParams(params);
		LinearLayout container = (LinearLayout) findViewById(R.id.assignmentStudentsLayout);
		container.setVisibility(View.VISIBLE);
		assignmentFrag = new AssignmentStudentsFragment();
		assignmentFrag.setReaderView(readerView);
		assignmentFrag.setContentId(localContent.getSpaceContentID());
		assignmentFrag.setSpaceId(space.getServerSpaceId());
		assignmentFrag.setContent(localContent);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.assignmentStudentsLayout, assignmentFrag).commit();
		fragment.setAssignmentMode(true);
	}

	/**
	 * The teacher's view of the chosen student: 0 not submitted, 1 submitted (may be corrected), 2
	 * corrected.
	 */
	@Override
	public void UpdateButton(int status) {
		currentAssignmentStatus = status;
		btnSubmitAssignment.setVisibility(View.VISIBLE);
		setEnabled(btnSubmitAssignment, status == 1);
		setEnabled(btnTextNote, status == 1);
	}

	/**
	 * The student's own status: 0 may still annotate and submit; 1 submitted and 2 corrected lock
	 * both.
	 */
	private void updateSubmitButtonStudent(int status) {
		currentAssignmentStatus = status;
		socialFeederControlModel.setStatus(status);
		btnSubmitAssignment.setVisibility(View.VISIBLE);
		if (status == 2)
			btnSubmitAssignment.setImageResource(R.drawable.btn_assignment_corrected);
		setEnabled(btnSubmitAssignment, status == 0);
		setEnabled(btnTextNote, status == 0);
		readerView.setStudentOrTeacherMode(status);
	}

	private void setEnabled(View button, boolean enabled) {
		button.setEnabled(enabled);
		button.setClickable(enabled);
		button.setAlpha(enabled ? 1f : 0.5f);
	}

	private void confirmStatusChange(final String userId, final String status) {
		boolean correcting = mode == MODE_ASSIGNMENT;
		new AlertDialog.Builder(ctx)
				.setTitle(getString(correcting ? R.string.confirm_correction_title : R.string.confirm_submission_title))
				.setMessage(getString(correcting ? R.string.confirm_correction_message : R.string.confirm_submission_message))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ChangeAssignmentStatusAsyncTask(userId, status).execute();
					}
				}).setNegativeButton(getString(R.string.no), null).show();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// a touch beside the open feeder closes it
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && fragment != null && fragment.scrollClass.isMenuOut()
				&& ev.getX() < getWindow().getDecorView().getWidth()
						- getResources().getDimension(R.dimen.socialFeederWidth)) {
			fragment.scroll();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnnotationActivity.setImageOrPdfAssignment(0);
		// another viewer opened on top may have taken the annotation manager over
		AnnotationManager manager = AnnotationManager.getInstance(ctx);
		manager.contentLocalID = localContentId;
		manager.contentType = AnnotationManager.CONTENT_PDF;
		manager.setUpdateListner(readerView);
		manager.setDrawinEnabled(false);
		core.gotoPage(readerView.getDisplayedViewIndex());
		fragment.btnSlide.setEnabled(true);
		BuddyPreferences.setCurrentContentData(localContent.getServerContentID(), localContent.getSpaceContentID(),
				String.valueOf(System.currentTimeMillis()));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (fragment != null && fragment.btnSlide != null)
			fragment.btnSlide.setEnabled(false);
		AnnotationManager.getInstance(ctx).setDrawinEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(ctx).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(ctx).activityStop(this);
	}

	@Override
	public void onBackPressed() {
		leaveAnnotations();
		super.onBackPressed();
	}

	/**
	 * Drops this document's shapes and drawing state from the shared annotation manager, so the next
	 * content starts clean.
	 */
	private void leaveAnnotations() {
		AnnotationManager manager = AnnotationManager.getInstance(ctx);
		manager.resetAnnotations();
		manager.setShapemenuclicked(false);
		manager.setShapeSelected(false);
		manager.setStopDrawing(false);
	}

	@Override
	public void onDestroy() {
		if (core != null) {
			unregisterReceiver(closeFileReceiver);
			unregisterReceiver(goToPageReceiver);
			unregisterReceiver(drawAnnotReceiver);
			if (!isChangingConfigurations()) {
				new ClearAnnotationsVisibilityStatus(ctx, localContentId).execute();
				// a decrypted copy of someone else's content does not outlive the reader
				if (!localContent.getContentOwner().trim().equals(BuddyPreferences.getUserID()))
					new DeleteDecryptedContent(ctx, ctx.getFilesDir().toString().concat("/")
							.concat(localContent.getName().trim()).concat(localContentId).concat("unzipped/"), false)
							.execute();
			}
			core.onDestroy();
		}
		currentAssignmentStatus = 0;
		socialFeederControlModel = null;
		opened = false;
		ActivityFactory.isPreviewMode = false;
		DrawingActivity.mode = -1;
		BuddyPreferences.setAnnotionsRedColor(0);
		BuddyPreferences.setAnnotionsGreenColor(0);
		BuddyPreferences.setAnnotionsBlueColor(0);
		BuddyPreferences.setAnnotionsChosenFontSize(2);
		for (ProgressDialog pd : progressDialogs)
			if (pd.isShowing())
				pd.dismiss();
		progressDialogs.clear();
		super.onDestroy();
	}

	/** The file is closed when another content opens, in a live session or after an upload. */
	private BroadcastReceiver closeFileReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			leaveAnnotations();
			finish();
		}
	};

	/** The presenter of a live session turned to a page of this document. */
	private BroadcastReceiver goToPageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (localContent.getSpaceContentID().equals(intent.getStringExtra("spaceContentId"))) {
				readerView.setScrolling(true);
				readerView.setDisplayedViewIndex(intent.getIntExtra("pageNo", 0));
			}
		}
	};

	/** The presenter of a live session shows an annotation of this document. */
	private BroadcastReceiver drawAnnotReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (localContent.getSpaceContentID().equals(intent.getStringExtra("spaceContentId")))
				openOnAnnotation(String.valueOf(intent.getIntExtra("annotId", 0)));
		}
	};

	private final ArrayList<ProgressDialog> progressDialogs = new ArrayList<ProgressDialog>();

	private abstract class ProgressTask<Result> extends AsyncTask<Void, Void, Result> {
		private ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(ctx, getString(R.string.loading), getString(R.string.pleaseWait));
			progressDialogs.add(pd);
		}

		@Override
		protected void onPostExecute(Result result) {
			progressDialogs.remove(pd);
			if (pd.isShowing())
				pd.dismiss();
			done(result);
		}

		abstract void done(Result result);
	}

	private class GetAssignmentStatusAsyncTask extends ProgressTask<String> {
		@Override
		protected String doInBackground(Void... params) {
			return srs.getAssignmentStatus(BuddyPreferences.getUserID(), localContent.getSpaceContentID());
		}

		@Override
		void done(String result) {
			// 1 submitted, 2 corrected; no answer or any other counts as not submitted
			String answer = result == null ? "" : result.trim();
			int status = answer.equals("1") ? 1 : answer.equals("2") ? 2 : 0;
			updateSubmitButtonStudent(status);
			// once corrected, the teacher's annotations are shown beside the student's own
			if (status == 2 && srs.isAlive()) {
				readerView.setShowAnnotationsMode(ReaderView.MODE_SHOW_OTHER_USER_ANNOTS);
				new GetOthersAnnotations().execute();
			}
		}
	}

	private class ChangeAssignmentStatusAsyncTask extends ProgressTask<String> {
		private final String userId, status;

		ChangeAssignmentStatusAsyncTask(String userId, String status) {
			this.userId = userId;
			this.status = status;
		}

		@Override
		protected String doInBackground(Void... params) {
			return srs.changeAssignmentStatus(userId, localContent.getSpaceContentID(), status);
		}

		@Override
		void done(String result) {
			if (result == null || !result.trim().equals("2")) {
				Toast.makeText(ctx, getString(R.string.sorryErrorOccurred), Toast.LENGTH_SHORT).show();
			} else if (mode == MODE_ASSIGNMENT) {
				UpdateButton(2);
				assignmentFrag.updateList("2");
			} else {
				updateSubmitButtonStudent(1);
			}
		}
	}

	private class GetOthersAnnotations extends ProgressTask<ArrayList<AnnotationEntity>> {
		@Override
		protected ArrayList<AnnotationEntity> doInBackground(Void... params) {
			return srs.getAnnotationsOnContentPaged(localContent.getSpaceContentID(), "0", "1000");
		}

		@Override
		void done(ArrayList<AnnotationEntity> result) {
			if (result != null)
				for (AnnotationEntity annotation : result)
					DrawingFactory.DrawAnnotation(ctx, readerView, annotation);
			readerView.onAnnotationUpdate();
		}
	}

	private class GetAnnotation extends ProgressTask<AnnotationEntity> {
		private final String serverId;

		GetAnnotation(String serverId) {
			this.serverId = serverId;
		}

		@Override
		protected AnnotationEntity doInBackground(Void... params) {
			return srs.getAnnotationByID(serverId);
		}

		@Override
		void done(AnnotationEntity anE) {
			if (anE == null) {
				readerView.setDisplayedViewIndex(0);
				return;
			}
			// the server names its own content id; the shapes carry the local one
			anE.setContentID(localContentId);
			showAnnotation(anE);
		}
	}
}
