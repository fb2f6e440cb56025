/*
 * Shows a local image file with an annotation overlay and a side social feed, and lets the user
 * draw freehand annotations on it in plain viewing, teacher-assignment or student-assignment mode.
 * onCreate reads the intent extras, decodes the bitmap, applies its EXIF rotation, locks the
 * screen orientation to the image's shape, and then wires up the toolbar, the assignment panel and
 * the feed fragment; onWindowFocusChanged later fits the bitmap to the view. The pencil button
 * opens a PopupWindow holding a drawing slate over the image, and SaveFreeHand crops the drawing,
 * encodes it as Base64 PNG and stores it through AnnotationsFactory. Assignment status is read and
 * changed by nested AsyncTasks on ServerRequests. The singleton AnnotationManager and several
 * static fields carry state between this activity and other classes.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.CalviTia.Adapters.AllAnnotsListAdapter;
import com.CalviTia.AsyncTasks.ClearAnnotationsVisibilityStatus;
import com.CalviTia.AsyncTasks.DeleteDecryptedContent;
import com.CalviTia.AsyncTasks.DrawAnnotationOnPdfTask;
import com.CalviTia.AsyncTasks.ScrollFeederTask;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.SocialFeederControlModel;
import com.CalviTia.Entities.Space;
import com.CalviTia.Factories.ActivityFactory;
import com.CalviTia.Factories.AnnotationsFactory;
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
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.Views.MyImageView;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.fenranix.annotation.AnnotaionInfo;
import com.fenranix.annotation.AnnotationManager;
import com.fenranix.annotation.ViewDimentions;
import com.fenranix.annotation.freehand.Slate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvovel.training.android.androidpaint.FreeHand;
import jalvovel.training.android.androidpaint.Shape;

/**
 * Implements UpdateSubmitAssignmentButton, whose UpdateButton callback maps a teacher-side status
 * of 0, 1 or 2 onto the enabled state and fade of the submit and pencil buttons.
 */
public class ImageActivity extends Activity implements
		UpdateSubmitAssignmentButton {

	/**
	 * Holds the bitmap most recently set into myImage: first the decoded file, then the rotated
	 * copy from onCreate, then a scaled copy after each onWindowFocusChanged. It stays null when
	 * the file is missing or cannot be decoded, and that null is what makes the scaling step skip.
	 */
	Bitmap loadedImage;

	public final static int ALLANNOTS = 0;
	public final static int NOTES = 1;
	public final static int BOOKMARKS = 2;
	public final static int HIGHLIGHTS = 3;
	public final static int FAVS = 4;
	public final static int REFERENCES = 5;
	public final static int FILTER_ALL = 6;
	public final static int FILTER_PAGE = 7;
	final Logger LOG = LoggerFactory.getLogger(ImageActivity.class);
	/**
	 * Public flag read by onDestroy. When true, the singleton's annotations are reset. When false,
	 * that one reset is skipped and the flag goes back to true, so any later destroy resets again.
	 */
	public boolean restAnnotaions = true;
	AnnotationsManager annotationsManager;
	/**
	 * Static and shared by every instance. It is replaced in each onCreate, set to null in
	 * onStop and onDestroy, and restored from this instance's model in onStart.
	 */
	public static SocialFeederControlModel socialFeederControlModel;
	/**
	 * Keeps this instance's model so onStart can put it back into the static field after onStop or
	 * another instance has replaced it. GetAssignmentStatusAsyncTask also writes into it, which
	 * works even while the static is null.
	 */
	private SocialFeederControlModel ownFeederControlModel;
	/**
	 * Read from the "isPreviewMode" extra. When true, onCreate stops drawing in AnnotationManager
	 * and the pencil button shows a warning instead of opening the slate.
	 */
	boolean isPreviewMode = false;
	SocialFeederFragment fragment;
	MyImageView myImage;
	Navigator nav;
	Content localContent;
	ImageView btnSubmitAssignment;
	final private static String TAG = ImageActivity.class.getName();
	String annotationServerID;
	boolean showComments;
	/**
	 * Starts as this activity. onSavePencilClick may replace it with the result of
	 * AppAktvtyStatus.verifyContext before showing a toast.
	 */
	private Context ctx = this;
	AllAnnotsListAdapter adapter;
	String localContentId;
	PopupWindow popup;
	Slate mSlate;
	private TextView imageName;
	private ImageView pencil, btnSavePencil, btnCancelPencil, separator;
	/**
	 * Measured each time the drawing popup opens. It is subtracted from the popup height and added
	 * to its y offset, and the slate height is reduced by the same amount.
	 */
	private int statusBarHeight = 0;
	private boolean pencilSaving = false;
	/**
	 * Taken from the "mode" intent extra. 1 is the teacher-side assignment view and 2 the student
	 * side. Any other value, including the default 0, is plain viewing.
	 */
	private static final int MODE_ASSIGNMENT = 1;
	private static final int MODE_ASSIGNMENT_STUDENT = 2;
	/**
	 * Filled in showFreeHandWindowPOPUp and read again by SaveFreeHand to work out the image
	 * scale, so a save must follow an opened popup.
	 */
	private ViewDimentions dimentions;
	View menu;
	AnnotationsFactory annotFactory;
	ServerRequests srs;
	int mode;
	AssignmentStudentsFragment assignmentFrag;
	GetAssignmentStatusAsyncTask getAssignmentStatusAsyncTask;
	ChangeAssignmentStatusAsyncTask changeAssignmentStatusAsyncTask;
	GetOthersAnnotations getOthersAnnotations;
	
	private int viewHeight;
	private int viewWidth;
	
	/**
	 * Static status shared across instances and read through getCurrentAssignmentStatus. It takes
	 * 0, 1 or 2 from the button-update methods and is set back to 0 in onDestroy.
	 */
	static int currentAssignmentStatus = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_image_socialfeeder);
		menu =  findViewById(R.id.menuImage);
		srs = new ServerRequests(ctx);
		annotFactory = new AnnotationsFactory(ctx);
		nav = Navigator.getInstance(ctx);
		annotationsManager = new AnnotationsManager(ctx, nav);
		// A fresh model is made for every instance and copied into ownFeederControlModel, so
		// onStart can restore this instance's model after the static has been cleared or replaced.
		socialFeederControlModel = new SocialFeederControlModel();
		ownFeederControlModel = socialFeederControlModel;
		fragment = (SocialFeederFragment) getFragmentManager()
				.findFragmentById(R.id.socialFeederFragment);
		// getExtras() must not be null here. The "url" extra is treated as a file path, because it
		// is handed to new File below.
		String imageUrl = getIntent().getExtras().getString("url");
		annotationServerID = getIntent().getExtras().getString(
				"annotationServerID");
		showComments = getIntent().getExtras().getBoolean("showComments");
		Log.e("annotationServerID", "annotationServerID :"
				+ annotationServerID);
		localContentId = getIntent().getExtras().getString("contentLocalID");
		// The "contentLocalID" extra must parse as an int; otherwise Integer.parseInt throws
		// NumberFormatException and creation stops.
		localContent = nav.getContentByLocalID(Integer.parseInt(localContentId));
		myImage = (MyImageView) findViewById(R.id.imageactnew);

		// The singleton is told which content is open before any annotation is drawn onto myImage.
		AnnotationManager.getInstance(ctx).contentLocalID = localContentId;
		AnnotationManager.getInstance(ctx).contentType = 30;

		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		LOG.debug(String.format("imageURL: %s", imageUrl));
		isPreviewMode = getIntent().getBooleanExtra("isPreviewMode", false);
		
		if (isPreviewMode) {
			AnnotationManager.getInstance(ctx).setStopDrawing(true);
		}
		mode = getIntent().getIntExtra("mode", 0);

		// Teacher mode builds the student panel before the bitmap loads. createAssignment needs
		// the feed fragment and the parent space to be non-null.
		if (mode == MODE_ASSIGNMENT) {
			myImage.setIsStudent(false);
			createAssignment();
		}

		Space space = nav.getContentParentSpace(localContentId);

		File imgFile = new File(imageUrl);

		// If the file is absent, myImage stays empty and loadedImage stays null, so both the
		// orientation lock and the later fit-to-view step are skipped.
		if (imgFile.exists()) {
			LOG.debug(String.format("ImageFile absolute path: %s",
					imgFile.getAbsolutePath()));
			if (!imgFile.getParentFile().exists()) {
				LOG.debug("*******IMAGE: PARENT FILE DOESNOT EXIST*********");
				imgFile.getParentFile().mkdirs();
			}
			loadedImage = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			int rotate = getRotation(imgFile.getAbsolutePath());
			if (loadedImage != null) {
				// Picks the orientation from the bitmap's shape after allowing for EXIF. For
				// example, a 3000x4000 bitmap with EXIF 90 is rotated to 4000x3000 and shown in
				// sensor landscape, while with EXIF 0 it stays 3000x4000 in sensor portrait. A
				// value of 180 matches neither test, so such a bitmap is not rotated here.
				if (loadedImage.getWidth() < loadedImage.getHeight()) {
					if (rotate == 90 || rotate == 270) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						loadedImage = rotateImage(loadedImage, rotate);
					} else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				} else {
					if (rotate == 90 || rotate == 270) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						loadedImage = rotateImage(loadedImage, rotate);
					} else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

				}
				myImage.setImageBitmap(loadedImage);
				// The size recorded is the size after rotation, so MyImageView works from the
				// dimensions that are actually shown.
				myImage.setOriginalHeight(loadedImage.getHeight());
				myImage.setOriginalWidth(loadedImage.getWidth());
				myImage.setPreviewMode(isPreviewMode);
			}
		}
		initlizeToolBar();

		// Plain and student modes both first mark the viewer as teacher-side and draw annotations.
		// Student mode then switches the same flags to student in the block below.
		if (mode != MODE_ASSIGNMENT) {
			AnnotationActivity.setStudentOrTeacher(0);
			socialFeederControlModel.setIsStudent(false);
			// With an annotation server ID, only that annotation is opened; otherwise every
			// annotation on page "0" is drawn.
			if (annotationServerID != null) {
				openImageOnAnnotation();
			} else {
				AnnotationManager.getInstance(ImageActivity.this)
						.drawAnnotationsOnPage("0", myImage);
			}
		}
		if (mode == MODE_ASSIGNMENT_STUDENT) {

			AnnotationActivity.setStudentOrTeacher(1);
			socialFeederControlModel.setIsStudent(true);
			myImage.setIsStudent(true);
			// The status fetch runs only when the server is reachable. Without it, the submit and
			// pencil buttons keep the state they have from the layout.
			if (srs.isAlive()) {
				getAssignmentStatusAsyncTask = new GetAssignmentStatusAsyncTask(
						BuddyPreferences.getUserID(),
						localContent.getSpaceContentID());
				getAssignmentStatusAsyncTask.execute();
			}
		}
		if (mode == MODE_ASSIGNMENT || mode == MODE_ASSIGNMENT_STUDENT) {
			socialFeederControlModel.setIsAssignment(true);
			if (space != null)
				EasyTracker
						.getInstance(ctx)
						.send(MapBuilder
								.createEvent("Open Assignment", "SpaceName: "
										+ space.getName(),
										"AssignmentType: Image", null).build());
		} else
			socialFeederControlModel.setIsAssignment(false);
		// The feed fragment is configured only if it is in the layout, but the scroll calls below
		// read it without that check.
		if (fragment != null && fragment.isInLayout()) {
			LOG.debug(String.format("Setting Fragment params: %d",
					SocialFeederFragment.Activities.Image.ordinal()));
			fragment.setLocalContentID(localContentId);
			fragment.setMenuView(menu);
			fragment.setImageView(myImage);
			fragment.setAttachedActivity(SocialFeederFragment.Activities.Image.ordinal());
		}
		fragment.scroll();

		fragment.scrollView.setVisibility(View.INVISIBLE);
		new ScrollFeederTask(fragment, 1)
				.execute();

	}

	/**
	 * Must run after setContentView and after localContent is loaded. The click listener prepares
	 * a status change: in teacher mode it sets status "2" for the student chosen in
	 * assignmentFrag, and in student mode it sets status "1" for the current user.
	 */
	private void initlizeToolBar() {
		imageName = (TextView) findViewById(R.id.imageName);
		imageName.setText(localContent.getName());
		btnSubmitAssignment = (ImageView) findViewById(R.id.btnSubmitAssignment);
		pencil = (ImageView) findViewById(R.id.pencil);
		btnSavePencil = (ImageView) findViewById(R.id.btnSavePencil);
		btnCancelPencil = (ImageView) findViewById(R.id.btnCancelPencil);
		separator = (ImageView) findViewById(R.id.searchSep4);
		btnSubmitAssignment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userId = "";
				String status = "";
				String contentID = localContent.getSpaceContentID();
				String alertTitle = "";
				String alertMessage = "";

				switch (mode) {
				case MODE_ASSIGNMENT:
					userId = assignmentFrag.getCurrentUserID();
					status = String.valueOf(2);
					alertTitle = ctx
							.getString(R.string.confirm_correction_title);
					alertMessage = ctx
							.getString(R.string.confirm_correction_message);
					break;
				case MODE_ASSIGNMENT_STUDENT:
					userId = BuddyPreferences.getUserID();
					status = String.valueOf(1);
					alertTitle = ctx
							.getString(R.string.confirm_submission_title);
					alertMessage = ctx
							.getString(R.string.confirm_submission_message);
					LOG.trace("MODE_ASSIGNMENT_STUDENT");
					break;
				default:
					break;
				}

				// A new task is built on every click, because an AsyncTask instance can be
				// executed only once. It is run only from the Yes button of the confirmation
				// dialog.
				changeAssignmentStatusAsyncTask = new ChangeAssignmentStatusAsyncTask(
						userId, status, contentID);
				// In plain mode userId stays "", and a "-1" user ID is also rejected, so no dialog
				// appears in either case.
				if(!(userId.equals("")) && !(userId.equals("-1")))
				{
				if (srs.isAlive())
					displayAlert(alertTitle, alertMessage, ctx);
				else
					Toast.makeText(ctx, ctx.getString(R.string.noInternetPlsCheck),
							Toast.LENGTH_SHORT).show();
    		}
			}
		});
	}

	/**
	 * Looks the annotation up in local storage first. If it is found, it is drawn and its comments
	 * may be opened. If not, GetAnnotation fetches it from the server by annotationServerID; the
	 * null entity passed in is replaced inside doInBackground.
	 */
	private void openImageOnAnnotation() {
		LOG.trace("openPDFOnAnnotation started");
		AnnotationEntity anE = nav.getAnnotationByServerID(annotationServerID);
		if (anE != null) {
			LOG.trace("annotation is not null");
			new DrawAnnotationOnPdfTask(anE, ctx, myImage).execute();
			if (showComments) {
				annotationsManager.openCommentsDialog(anE);
			}
		} else {
			new GetAnnotation(anE).execute();
		}
	}

	/**
	 * Fits the bitmap inside the view while keeping its aspect ratio, using the smaller of the two
	 * ratios. For example, a 1200x800 view and a 3000x4000 bitmap give ratioX 0.4 and ratioY 0.2,
	 * so the bitmap becomes 600x800. This runs on every focus change, whether focus is gained or
	 * lost, and each time scales the current loadedImage rather than the decoded original.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (myImage != null && loadedImage != null) {
			int intendedWidth = myImage.getWidth();
			int intendedHeight = myImage.getHeight();
			int originalWidth = loadedImage.getWidth();
			int originalHeight = loadedImage.getHeight();

			float ratioX = intendedWidth / (float) originalWidth;
			float ratioY = intendedHeight / (float) originalHeight;
			float ratio = ratioX < ratioY ? ratioX : ratioY;

			int newHeight = Math.round(originalHeight * ratio);
			int newWidth = Math.round(originalWidth * ratio);
			loadedImage = Bitmap.createScaledBitmap(loadedImage, newWidth,
					newHeight, true);
			myImage.setImageBitmap(loadedImage);
			// The view's layout params are replaced with FrameLayout params and then set to
			// exactly the scaled size, so the view and the bitmap match pixel for pixel.
			myImage.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			myImage.getLayoutParams().width = newWidth;
			myImage.getLayoutParams().height = newHeight;
			
		}
	}

	@Override
	public void onBackPressed() {
		
		// Clears shape-menu and selection state in the singleton, so the next content does not
		// start with this one's drawing state.
		AnnotationManager.getInstance(ctx).resetAnnotations();
		AnnotationManager.getInstance(ctx).setShapemenuclicked(false);
		AnnotationManager.getInstance(ctx).setShapeSelected(false);
		// When the current user does not own the content, the decrypted copy is deleted. Its
		// directory is the files dir plus "/", the trimmed name, the local ID and "unzipped/"; for
		// example, name "Map" with ID "12" gives files/Map12unzipped/.
		if (!(localContent.getContentOwner().trim()
				.equals(BuddyPreferences.getUserID()))) {
			String dirPath = ctx.getFilesDir().toString().concat("/")
					.concat(localContent.getName().trim())
					.concat(localContentId).concat("unzipped/");
			new DeleteDecryptedContent(ctx, dirPath, false).execute();
		}
		super.onBackPressed();

	}

	@Override
	public void onDestroy() {
		// Resets the shared static status and model, and resets the annotation colors to 0 and the
		// font size to 2 in preferences, so the next annotation screen starts from these values.
		setCurrentAssignmentStatus(0);
		socialFeederControlModel = null;
		BuddyPreferences.setAnnotionsBlueColor(0);
		BuddyPreferences.setAnnotionsRedColor(0);
		BuddyPreferences.setAnnotionsGreenColor(0);
		BuddyPreferences.setAnnotionsChosenFontSize(2);
		LOG.trace("onDestroy: destroy annots");
		// On a rotation the activity is recreated, so the annotation visibility status is kept and
		// cleared only on a real exit.
		if (!this.isChangingConfigurations()) {
			new ClearAnnotationsVisibilityStatus(ctx, localContentId).execute();
		}
		ActivityFactory.isPreviewMode = false;
		if (restAnnotaions) {
			AnnotationManager.getInstance(ctx).resetAnnotations();
		} else {
			restAnnotaions = true;
		}
		DrawingActivity.mode = -1;

		super.onDestroy();
	}

	/**
	 * Every event first goes through normal dispatch. If the side feed menu is out, a touch in the
	 * area outside the feed then closes it through fragment.scroll(). The method returns false
	 * whatever the normal dispatch reported.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		super.dispatchTouchEvent(ev);
		
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		
		int yVar = Math.round(getResources().getDimension(R.dimen.socialFeederPortraitY));
			if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		
			{
				// On resolution class 2, any touch with x below a fixed 150 pixels closes the
				// menu.
				if (DeviceManager.getResolution(ctx) == 2) 
				{
					if (x < 150 && fragment.scrollClass.isMenuOut()) 
						{
							fragment.scroll();
					}
				}
				else
				{
					int xVar = Math.round(getResources().getDimension(R.dimen.socialFeederPortraitX));
					int xVarRibbon = Math.round(getResources().getDimension(R.dimen.socialFeederPortraitXRibbon));
					// Other portrait screens use two x limits: one below yVar and another above
					// it. A touch at exactly yVar matches neither limit and leaves the menu open.
					if (y>yVar &&  x < xVarRibbon && fragment.scrollClass.isMenuOut()) 
					{
						fragment.scroll();
					}
					if (y<yVar &&  x < xVar && fragment.scrollClass.isMenuOut()) 
					{
						fragment.scroll();
					}
				}
			} 
			else if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
			{
				Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				int widthPixels = metrics.widthPixels;
				int heightPixels = metrics.heightPixels;
				// In landscape, the limit is the longer screen side minus the feed width. For
				// example, a 1280-wide screen and a 400-pixel feed close the menu for touches with
				// x below 880.
				int maxa = Math.max(widthPixels,heightPixels) - Math.round(ctx.getResources().getDimension(R.dimen.socialFeederWidth));
				if (x < maxa && fragment.scrollClass.isMenuOut()) 
				{
					fragment.scroll();
				}
				
		}
		return false;
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Enables the feed slide button and calls setDrawinEnabled(false) on the annotation
		// singleton; onPause does the reverse. The try block covers a fragment or button that is
		// not ready yet.
		AnnotationActivity.setImageOrPdfAssignment(1);
		try {
			fragment.btnSlide.setEnabled(true);
			AnnotationManager.getInstance(ctx)
					.setDrawinEnabled(false);
		} catch (Exception e) {
			LOG.warn("Warning", e);
		}
		// Records the open content's server and space IDs, together with the resume time in
		// milliseconds, in preferences.
		BuddyPreferences.setCurrentContentData(
				localContent.getServerContentID(),
				localContent.getSpaceContentID(),
				String.valueOf(System.currentTimeMillis()));
		Log.d(TAG, "onResume:  getServerContentID : " + localContent.getServerContentID() + " getSpaceContentID : " + localContent.getSpaceContentID() +  " currentTimeMillis : " + System.currentTimeMillis());
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(fragment != null && fragment.btnSlide != null){
		fragment.btnSlide.setEnabled(false);
		}
		AnnotationManager.getInstance(ctx).setDrawinEnabled(true);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Puts this instance's model back into the static field, which onStop had set to null.
		socialFeederControlModel = ownFeederControlModel;
		EasyTracker.getInstance(ctx).activityStart(this);
	}

	@Override
	protected void onStop() {
		// While the activity is stopped, the static model is null for any code that reads it. Any
		// status progress dialog still showing is dismissed so it is not left on a hidden window.
		super.onStop();
		socialFeederControlModel = null;
		EasyTracker.getInstance(ctx).activityStop(this);

		try {
			if (getAssignmentStatusAsyncTask != null
					&& getAssignmentStatusAsyncTask.pd != null
					&& getAssignmentStatusAsyncTask.pd.isShowing()) {
				getAssignmentStatusAsyncTask.pd.dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (getAssignmentStatusAsyncTask != null) {
				// Clearing pd in finally makes the task's own dismiss step find null later, so it
				// does nothing.
				getAssignmentStatusAsyncTask.pd = null;
			}
		}

	}

	/**
	 * Teacher-side setup. It moves the menu 48 pixels to the right, shows the student container,
	 * and swaps in an AssignmentStudentsFragment given the content, the space and myImage. The
	 * drawing popup uses the same 48-pixel x offset in this mode.
	 */
	public void createAssignment() {

		Space space = nav.getContentParentSpace(localContentId);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		// left and bottom margins
		params.leftMargin = 48;
		params.bottomMargin = 0;
		menu.setLayoutParams(params);
		LinearLayout assignmentContainer = (LinearLayout) findViewById(R.id.assignmentStudentsLayout);
		assignmentContainer.setVisibility(View.VISIBLE);
		assignmentFrag = new AssignmentStudentsFragment();
		assignmentFrag.setContentId(localContent.getSpaceContentID());
		assignmentFrag.setSpaceId(space.getServerSpaceId());
		assignmentFrag.setContent(localContent);
		assignmentFrag.setMyImage(myImage);
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.assignmentStudentsLayout, assignmentFrag).commit();

		fragment.setAssignmentMode(true);

	}

	/**
	 * Turns the EXIF orientation tag into degrees. Only the three pure rotation values are mapped.
	 * A missing tag reads as 1 and, like the mirrored values, gives 0. Any exception, such as an
	 * unreadable file, is printed and also gives 0.
	 */
	public int getRotation(String imageName) {
		ExifInterface exif;
		int rotate = 0;
		try {
			exif = new ExifInterface(imageName);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			}

			Log.i("RotateImage", "Exif orientation: " + orientation);
			Log.i("RotateImage", "Rotate value: " + rotate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rotate;
	}

	/**
	 * The input bitmap is recycled, so callers must switch to the returned bitmap, as onCreate
	 * does by reassigning loadedImage.
	 */
	public Bitmap rotateImage(Bitmap bitmap, int rotate) {
		Matrix matrix = new Matrix();
		matrix.postRotate(rotate);
		Bitmap rotatebitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		bitmap.recycle();
		return rotatebitmap;
	}

	/**
	 * In teacher mode, the pencil works only when assignmentFrag reports students; otherwise the
	 * tap does nothing.
	 */
	public void onPencilClick(View v) {

		if (isPreviewMode) {
			AlertBuilder.displayAlert(
					ctx.getString(R.string.warning),
					ctx.getString(R.string.previewModeActive), ctx);
		} else if (mode == MODE_ASSIGNMENT) {
			if (assignmentFrag.isHaveStudents())
			AddAnnotation();
		}
		else
			AddAnnotation();
	}

	/**
	 * Prepares the singleton to create a freehand shape on page 0, with myImage as the target view
	 * placed at origin (0,0). It then switches the toolbar to drawing mode and opens the slate
	 * popup.
	 */
	private void AddAnnotation() {
		handlePencilUI(true);
		AnnotationManager.getInstance(ctx).setPageNo(0);
		AnnotationManager.getInstance(ctx).setqView(myImage);
		AnnotationManager.getInstance(ctx).setqLocation(new int[] { 0, 0 });
		AnnotationManager.getInstance(ctx).setShapeObjectToBeCreated(AnnotationManager.SHAPE_FREEHAND);
		AnnotationManager.getInstance(ctx).setShapemenuclicked(true);
		btnSubmitAssignment.setVisibility(View.GONE);
		showFreeHandWindowPOPUp();
	}

	/**
	 * True shows the save and cancel buttons and locks the feed slide button. False restores the
	 * toolbar. The submit button then shows in student mode, shows in teacher mode only when there
	 * are students, and stays hidden in plain mode.
	 */
	private void handlePencilUI(boolean pencilClicked) {
		if (pencilClicked) {
			pencil.setVisibility(View.GONE);
			btnCancelPencil.setVisibility(View.VISIBLE);
			btnSavePencil.setVisibility(View.VISIBLE);
			separator.setVisibility(View.VISIBLE);
			btnSubmitAssignment.setVisibility(View.GONE);
			fragment.btnSlide.setEnabled(false);
		} else {
			if (mode == MODE_ASSIGNMENT || mode == MODE_ASSIGNMENT_STUDENT) {
				if (mode == MODE_ASSIGNMENT) {
					if(assignmentFrag.isHaveStudents())
						btnSubmitAssignment.setVisibility(View.VISIBLE);
					else
						btnSubmitAssignment.setVisibility(View.GONE);
				}
					
				if (mode == MODE_ASSIGNMENT_STUDENT)
					btnSubmitAssignment.setVisibility(View.VISIBLE);
			} else
				btnSubmitAssignment.setVisibility(View.GONE);
			btnCancelPencil.setVisibility(View.GONE);
			btnSavePencil.setVisibility(View.GONE);
			separator.setVisibility(View.GONE);
			pencil.setVisibility(View.VISIBLE);
			fragment.btnSlide.setEnabled(true);
		}
	}

	/**
	 * Sizes the popup to myImage after handleDimensions has adjusted the measured size, reserving
	 * 50 pixels and the status bar height. For example, a 1000x700 view with a 25-pixel status bar
	 * gives a 1000x625 popup at y offset 75.
	 */
	private void showFreeHandWindowPOPUp() {

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		dimentions = new ViewDimentions(); 
		dimentions.setTop(0);
		dimentions.setLeft(0);
		dimentions.setWidth(myImage.getWidth());
		dimentions.setHieght(myImage.getHeight());
		dimentions.setViewScale(1);
		myImage.handleDimensions(dimentions);
		viewWidth = dimentions.getWidth();
		viewHeight = dimentions.getHieght();
		LOG.debug("myImage().getTop() : " + myImage.getTop());
		LOG.debug("myImage().getLeft() : " + myImage.getLeft());

		int popupWidth = viewWidth;
		int popupHeight = viewHeight - 50;

		// During a live session, the popup spans the screen size minus 48 pixels of width and 50
		// of height. In teacher mode only the width changes, to leave room for the student panel.
		if (XMPPService.currentlyInASession) {
			popupWidth = size.x - 48;
			popupHeight = size.y - 50;
		} else if (mode == MODE_ASSIGNMENT) {
			popupWidth = size.x - 48;
		}

		statusBarHeight = DeviceManager.getStatusBarHeight(this);
		popupHeight = popupHeight - statusBarHeight;


		popup = new PopupWindow(this);

		// The slate height applies the same 50-pixel and status-bar reductions as the popup
		// height, but starts from the image view height.
		mSlate = new Slate(this, (dimentions.getHieght() - 50 - statusBarHeight), 0, false);
		mSlate.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Touches with more than one pointer are consumed here, so only single-finger
				// strokes reach the slate.
				if (event.getPointerCount() > 1) {
					System.out.println("Multitouch detected!");
					LOG.trace("o", "multi touch");
					return true;
				}
				return false;

			}

		});
		
		
		mSlate.setPenSize(3.0f, 3.0f);
		mSlate.setPenType(1);
		// The pen colour depends on the mode: one fixed colour for the teacher side, another for
		// the student side, and black otherwise.
		if (mode == MODE_ASSIGNMENT) {
			mSlate.setPenColor(Color.parseColor("#C10000"));
		} else if (mode == MODE_ASSIGNMENT_STUDENT) {
			mSlate.setPenColor(Color.parseColor("#063283"));
		} else {
			mSlate.setPenColor(Color.BLACK);
		}

		popup.setContentView(mSlate);
		popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		popup.setWidth(popupWidth);
		popup.setHeight(popupHeight);

		int OFFSET_X = myImage.getLeft();

		if (XMPPService.currentlyInASession) {
			OFFSET_X = 48;
		} else if (mode == MODE_ASSIGNMENT) {
			OFFSET_X = 48;
		}

		int OFFSET_Y = statusBarHeight + 50;

		popup.setBackgroundDrawable(null);
		// A popup that is neither focusable nor outside-touchable leaves the rest of the screen,
		// including the toolbar, receiving touches.
		popup.setFocusable(false);
		popup.setOutsideTouchable(false);
		if (popup.isShowing()) {
			popup.update(OFFSET_X, OFFSET_Y);
		} else {
			popup.showAtLocation(menu, 8388659, OFFSET_X, OFFSET_Y);
		}

	}

	/**
	 * pencilSaving is set in SaveFreeHand.onPreExecute and cleared when that save ends or on a
	 * cancel.
	 */
	public synchronized void onSavePencilClick(View v) {
		// onPreExecute runs inside execute() on the UI thread, so once a save has started, a
		// second tap reliably finds the flag set and gets only a toast.
		if (pencilSaving) {

			ctx = AppAktvtyStatus.verifyContext(ctx);
			AlertBuilder.showLongToast(ctx, ctx.getResources().getString(R.string.annotation_Save_MultiClick));
			return;

		} 

		// The toolbar is restored before the save starts, so the pencil shows again while the
		// progress dialog is up.
		handlePencilUI(false);
		new SaveFreeHand().execute();

	}

	/**
	 * Discards the drawing in progress. It clears the drawing flags, takes the selected annotation
	 * on page 0 or else the current one, removes the selected annotations on that shape's page,
	 * closes the popup and releases the save guard.
	 */
	public void onCancelPencilClick(View v) {

		handlePencilUI(false);
		AnnotationManager.getInstance(ctx).drawingModeEnabled = false;
		AnnotationManager.getInstance(ctx).setShapemenuclicked(false);
		AnnotationManager.getInstance(ctx).setShapeSelected(false);
		AnnotationManager.getInstance(ctx).setDisableScale(false);
		Shape s = null;
		try {
			s = AnnotationManager.getInstance(ctx).getSelectedAnnotation(0);
		} catch (Exception e3) {
			e3.printStackTrace();
		}

		if (s == null)
			s = AnnotationManager.getInstance(ctx).getCurrentAnnotation(0);

		if (s != null)
			AnnotationManager.getInstance(ctx).removeSelectedAnnotations(
					s.getPageNo());

		try {
			if (popup != null && popup.isShowing())
				popup.dismiss();
		} catch (IllegalArgumentException e2) {
			LOG.error(" popup.dismiss() -2- IllegalArgumentException : " + e2);
		} catch (Exception e2) {
			LOG.error(" popup.dismiss() -2- Exception : " + e2);
		}
		pencilSaving = false;

	}

	/**
	 * Student-side state from the server status string. "0" enables both buttons. "1" disables and
	 * fades both. "2" shows the corrected image on a disabled submit button and fades the pencil.
	 * Any other string only makes the button visible and leaves the rest unchanged. myImage and
	 * the static status receive the same number.
	 */
	private void updateSubmitButtonStudent(String status) {
		btnSubmitAssignment.setVisibility(View.VISIBLE);
		if (status.trim().equals(String.valueOf(0))) {
			btnSubmitAssignment.setEnabled(true);
			btnSubmitAssignment.setClickable(true);
			btnSubmitAssignment.setAlpha(1f);
			pencil.setClickable(true);
			pencil.setEnabled(true);
			pencil.setAlpha(1f);
			LOG.trace("ASSIGNMENT  0");
			myImage.setStudentOrTeacherMode(0);
			setCurrentAssignmentStatus(0);
		} else if (status.trim().equals(String.valueOf(1))) {
			setCurrentAssignmentStatus(1);
			btnSubmitAssignment.setEnabled(false);
			btnSubmitAssignment.setClickable(false);
			btnSubmitAssignment.setAlpha(0.5f);
			pencil.setAlpha(0.5f);
			pencil.setClickable(false);
			pencil.setEnabled(false);
			myImage.setStudentOrTeacherMode(1);
			LOG.trace("ASSIGNMENT  1");
		} else if (status.trim().equals(String.valueOf(2))) {
			btnSubmitAssignment.setImageResource(R.drawable.btn_assignment_corrected);
			btnSubmitAssignment.setAlpha(1f);
			btnSubmitAssignment.setEnabled(false);
			btnSubmitAssignment.setClickable(false);
			pencil.setClickable(false);
			pencil.setEnabled(false);
			pencil.setAlpha(0.5f);
			LOG.trace("ASSIGNMENT  2");
			myImage.setStudentOrTeacherMode(2);
			setCurrentAssignmentStatus(2);
		}
	}

	/**
	 * Teacher-side button state. 1 enables the submit and pencil buttons at full opacity, while 0
	 * and 2 disable them and fade them to half. Any other value only makes the submit button
	 * visible.
	 */
	@Override
	public void UpdateButton(int Status) {

		btnSubmitAssignment.setVisibility(View.VISIBLE);

		switch (Status) {
		case 0:
			setCurrentAssignmentStatus(0);
			btnSubmitAssignment.setEnabled(false);
			btnSubmitAssignment.setAlpha(0.5f);
			pencil.setAlpha(0.5f);
			pencil.setClickable(false);
			pencil.setEnabled(false);		
			break;
		case 1:
			setCurrentAssignmentStatus(1);
			btnSubmitAssignment.setEnabled(true);
			btnSubmitAssignment.setAlpha(1f);
			pencil.setAlpha(1f);
			pencil.setClickable(true);
			pencil.setEnabled(true);
			break;
		case 2:
			setCurrentAssignmentStatus(2);
			btnSubmitAssignment.setAlpha(0.5f);
			btnSubmitAssignment.setEnabled(false);
			pencil.setAlpha(0.5f);
			pencil.setClickable(false);
			pencil.setEnabled(false);
			break;
		}
	}

	/**
	 * Yes runs the status-change task prepared by the submit click if the server is reachable, and
	 * otherwise shows a toast. No just closes the dialog.
	 */
	private void displayAlert(String title, String message, final Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(ctx.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(srs.isAlive())
						changeAssignmentStatusAsyncTask.execute();
						else
							Toast.makeText(ctx, ctx.getString(R.string.noInternetPlsCheck),
									Toast.LENGTH_SHORT).show();
						
						

					}
				});
		builder.setNegativeButton(ctx.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();

	}

	/**
	 * Reads the current user's status for this content. doInBackground takes the user and content
	 * IDs from BuddyPreferences and localContent, which are the same values passed at its single
	 * call site in onCreate.
	 */
	private class GetAssignmentStatusAsyncTask extends
			AsyncTask<String, String, String> {

		String userId, contentID;
		ProgressDialog pd;

		public GetAssignmentStatusAsyncTask(String userId, String contentID) {
			this.userId = userId;
			this.contentID = contentID;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is kept in pd so onStop can dismiss it if the activity stops
			// before the reply arrives.
			pd = ProgressDialog.show(ctx,
					getString(R.string.loading), getString(R.string.pleaseWait));
		}

		@Override
		protected String doInBackground(String... arg0) {

			String result = srs.getAssignmentStatus(
					BuddyPreferences.getUserID(),
					localContent.getSpaceContentID());

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			LOG.trace("ASSIGNMENT status " + result);
			// The local variable shadows the static field, so the status is written into this
			// instance's own model even after onStop has nulled the static.
			SocialFeederControlModel socialFeederControlModel = ownFeederControlModel;
			// A null or blank reply counts as status "0".
			if (result == null || result.trim().isEmpty())
				{
				result = String.valueOf(0);
				socialFeederControlModel.setStatus(0);
				}
			LOG.trace("ASSIGNMENT  Mafesh");
			updateSubmitButtonStudent(result.trim());

			try {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} catch (IllegalArgumentException e) {
				LOG.error(" pd.dismiss() IllegalArgumentException : " + e);
			} catch (NullPointerException e) {
				LOG.error(" pd.dismiss() NullPointerException : " + e);
			} catch (Exception e) {
				LOG.error(" pd.dismiss() Exception : " + e);
			}
			// A status of "2" also loads up to 1000 annotations of other users for this content,
			// as page "0", and draws them onto the image. Unrecognised replies are stored in the
			// model as 0.
			if (result.trim().equals(String.valueOf(2))) {
				if (srs.isAlive()) {
					getOthersAnnotations = new GetOthersAnnotations(
							localContent.getSpaceContentID(), "0", "1000");
					getOthersAnnotations.execute();
				}
				socialFeederControlModel.setStatus(2);
			} else if (result.trim().equals(String.valueOf(1))){
				socialFeederControlModel.setStatus(1);
			} else if (result.trim().equals(String.valueOf(0))) {
				socialFeederControlModel.setStatus(0);
			} else 
				socialFeederControlModel.setStatus(0);
			
		}
	}

	/**
	 * Sends the new status chosen by the submit click. Only the reply "2" counts as success. The
	 * teacher side then marks the student corrected in both the buttons and the list, and the
	 * student side switches to the submitted state "1". Any other reply shows an error toast.
	 */
	private class ChangeAssignmentStatusAsyncTask extends
			AsyncTask<String, String, String> {

		String userId, status, contentID;
		ProgressDialog pd;

		public ChangeAssignmentStatusAsyncTask(String userId, String status,
				String contentID) {
			this.userId = userId;
			this.status = status;
			this.contentID = contentID;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialog.show(ctx,
					getString(R.string.loading), getString(R.string.pleaseWait));
		}

		@Override
		protected String doInBackground(String... arg0) {

			String result = srs.changeAssignmentStatus(userId, contentID,
					status);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} catch (IllegalArgumentException e) {
				LOG.error(" pd.dismiss() IllegalArgumentException : " + e);
			} catch (NullPointerException e) {
				LOG.error(" pd.dismiss() NullPointerException : " + e);
			} catch (Exception e) {
				LOG.error(" pd.dismiss() Exception : " + e);
			}
			if (result.trim().equals("2")) {
				if (mode == MODE_ASSIGNMENT) {
					UpdateButton(2);
					assignmentFrag.updateList(String.valueOf(2));
				}
				if (mode == MODE_ASSIGNMENT_STUDENT)
					updateSubmitButtonStudent(String.valueOf(1));
			}
			else
				Toast.makeText(ctx, ctx.getString(R.string.sorryErrorOccurred),
						Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The progress dialog is created in the constructor, so construction must happen on the UI
	 * thread. It is cancelable, which does not stop the background work.
	 */
	private class SaveFreeHand extends AsyncTask<String, String, String> {
		ProgressDialog pd;
		boolean doneDrawing;

		private SaveFreeHand() {
			LOG.trace("SaveFreehand task started");
			pd = ProgressDialog.show(ctx,
					getString(R.string.saving),
					getString(R.string.pleaseWait), true, true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pencilSaving = true;
		}

		@Override
		protected String doInBackground(String... params) {

			if (mSlate != null) {

				// Copies the slate drawing and the bounding rectangle of its strokes. Exactly
				// (0,0,24,24) is treated as an empty drawing.
				Bitmap bitmap = mSlate.copyBitmap(false);
				Rect rect = mSlate.getBoundryRect();
				LOG.debug("image rect top: " + rect.top);
				LOG.debug("image rect bottom: " + rect.bottom);
				LOG.debug("image rect right: " + rect.right);
				LOG.debug("image rect left: " + rect.left);
				LOG.debug("image bitmap height: " + bitmap.getHeight());
				LOG.debug("image y + height: " + rect.top + (rect.bottom - rect.top));

				if (rect.top == 0 && rect.left == 0 && rect.bottom == 24
						&& rect.right == 24) {
					// nothing was drawn
					LOG.debug("image didnot draw a shape");
					doneDrawing = false;
				} else {
					int height = rect.bottom - rect.top;
					LOG.debug("image myImage.getBottom(): "
							+ myImage.getBottom());
					LOG.debug("image myImage.getHeight(): "
							+ myImage.getHeight());
					LOG.debug("image bitmap.getHeight(): "
							+ bitmap.getHeight());

					// Clamps the crop to the bitmap. For example, top 600 and bottom 750 on a
					// 700-high bitmap give a height of 100 instead of 150.
					if ((rect.top + (rect.bottom - rect.top)) > bitmap
							.getHeight()) {
						height = bitmap.getHeight() - rect.top;
						LOG.debug("image  height = bitmap.getHeight() - rect.top  : "
								+ height);
					}

					Bitmap cropimg = Bitmap.createBitmap(bitmap, rect.left,
							rect.top, (rect.right - rect.left), height);

					ByteArrayOutputStream imageByteStream = new ByteArrayOutputStream();
					cropimg.compress(Bitmap.CompressFormat.PNG, 100, imageByteStream);

					String imageEncoded = Base64.encodeToString(
							imageByteStream.toByteArray(), Base64.DEFAULT);

					AnnotationManager.getInstance(ctx).setShapemenuclicked(
							false);
					Shape freehand = AnnotationManager.getInstance(ctx)
							.getCurrentAnnotation(0);

					if (freehand != null) {
						((FreeHand) freehand).setBitmapEncoded(imageEncoded);
						int yTranstion = myImage.getTop();
						int xTranstion = myImage.getLeft();

						LOG.debug("image yTranstion : " + yTranstion);
						LOG.debug("image xTranstion : " + xTranstion);

						// Scale from view pixels to the image's actual size: the smaller of the
						// two actual-to-shown ratios, divided by the view scale. For example, a
						// 3000x4000 image shown at 600x800 with view scale 1 gives min(5,5)=5.
						float scale = Math.min(
								(float) dimentions.getActualHieght()
										/ dimentions.getHieght(),
								(float) dimentions.getActualWidth()
										/ dimentions.getWidth())
								/ dimentions.getViewScale();

						LOG.debug("image scale : " + scale);

						// The rectangle is shifted by the view's position, adding back the 50
						// pixels the popup sits below the status bar, and then scaled. For
						// example, top 100 with view top 0 and scale 5 gives (100+50)*5 = 750. The
						// bottom is kept at 0 or above.
						rect.bottom = Math.max(0, (int) ((rect.bottom - yTranstion + 50) * scale));
						LOG.debug("image rect.bottom after scale : "
								+ rect.bottom);
						rect.top = (int) ((rect.top - yTranstion + 50) * scale);
						LOG.debug("image rect.top after scale : " + rect.top);
						rect.left = (int) ((rect.left - xTranstion) * scale);
						LOG.debug("image rect.left after scale : " + rect.left);
						rect.right = (int) ((rect.right - xTranstion) * scale);
						LOG.debug("image rect.right after scale : "
								+ rect.right);

						if (freehand != null)
							((FreeHand) freehand).setBoundRect(rect);
						if (freehand != null) {
							// Annotation type 5 with empty text and a black colour. It is public
							// only while a live session is running.
							AnnotaionInfo freehandInfo = new AnnotaionInfo();
							freehandInfo.setContent("");
							freehandInfo.setDate(new Date());
							freehandInfo.setSubject(AnnotationManager.getInstance(
									ctx).setSubjectByType(5));
							freehandInfo.setrgb(0, 0, 0);
							freehandInfo
									.setUserID(BuddyPreferences.getUserID());
							freehandInfo.setStrokeThickness(0);
							if (XMPPService.currentlyInASession)
								freehandInfo.setPublicNote(true);
							else
								freehandInfo.setPublicNote(false);
							freehandInfo.setShowX(0);
							freehandInfo.setShowY(0);
							freehandInfo.setType(5);
							AnnotationManager
									.getInstance(getApplicationContext())
									.setCurrentInfoWithoutUpdate(
											freehandInfo,
											AnnotationManager.getInstance(ctx)
													.getSelectedAnnotationPostiosn(0),
											0);
						}
						// The slate is released, so a repeated run of this task finds nothing to
						// save and reports failure.
						mSlate = null;
						AnnotationsFactory af = new AnnotationsFactory(ctx);
						freehand.setSelected(false);
						freehand.setContentLocalID(localContentId);
						freehand.setDialogShown(false);
						// Teacher-mode drawings are saved as assignment annotations for
						// DrawingActivity.mentionedUserId; every other mode uses the regular
						// annotation store.
						if (mode == MODE_ASSIGNMENT)
							af.saveAssignmentAnnots(
									freehand,
									localContentId,
									String.valueOf(freehand.getId()),
									DrawingActivity.mentionedUserId);
						else
							af.saveMuPDFAnnots(freehand, localContentId,
									String.valueOf(freehand.getId()));

						AnnotationManager.getInstance(ctx).drawingModeEnabled = false;
						AnnotationManager.getInstance(ctx).setShapeSelected(false);

						doneDrawing = true;
					} else {
						LOG.debug("image didnot draw a shape");
						doneDrawing = false;
					}
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} catch (IllegalArgumentException e) {
				LOG.error(" pd.dismiss() IllegalArgumentException : " + e);
			} catch (Exception e) {
				LOG.error(" pd.dismiss() Exception : " + e);
			}

			try {
				if (popup != null && popup.isShowing())
					popup.dismiss();
			} catch (IllegalArgumentException e2) {
				LOG.error(" popup.dismiss() IllegalArgumentException : " + e2);
			} catch (Exception e2) {
				LOG.error(" popup.dismiss() Exception : " + e2);
			}

			// The update listener is notified whether the save succeeded or not, so listeners
			// refresh after both outcomes.
			AnnotationManager.getInstance(ctx).updateListner
					.onAnnotationUpdate();
			// On success, an analytics event is sent with the server content ID, or "-1" when
			// there is none. On failure, the user is asked to draw a shape. The save guard is
			// cleared on both paths.
			if (doneDrawing) {
				AnnotationManager.getInstance(ctx).setDisableScale(false);
				String id = "-1";
				Content content = nav.getContentByLocalID(Integer
						.parseInt(localContentId));
				if (content != null) {
					if (content.getServerContentID() != null
							&& !content.getServerContentID().isEmpty()) {
						id = content.getServerContentID();
					}
				}
				pencilSaving = false;

				EasyTracker.getInstance(ctx)
						.send(MapBuilder
								.createEvent("Create Annotation",
										"Content Id: " + id, "Public: false",
										null).build());
			} else {
					pencilSaving = false;
					AlertBuilder.displayAlert(
							getString(R.string.error),
							getString(R.string.pleaseDrawShape), ctx);


			}

		}
	}

	/**
	 * The progress dialog opens in a field initializer, so it appears as soon as the task is
	 * constructed. A null result draws nothing; otherwise each returned annotation is drawn onto
	 * myImage.
	 */
	private class GetOthersAnnotations extends
			AsyncTask<String, String, ArrayList<AnnotationEntity>> {

		ServerRequests sr = new ServerRequests(ctx);
		String page, pageSize, contentID;
		ProgressDialog pd = ProgressDialog.show(ctx,
				getString(R.string.loading), getString(R.string.pleaseWait));

		public GetOthersAnnotations(String contentID, String page,
				String pageSize) {
			this.page = page;
			this.pageSize = pageSize;
			this.contentID = contentID;
		}

		@Override
		protected ArrayList<AnnotationEntity> doInBackground(String... params) {
			return sr.getAnnotationsOnContentPaged(contentID, page, pageSize);
		}

		@Override
		protected void onPostExecute(ArrayList<AnnotationEntity> result) {
			super.onPostExecute(result);

			try {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} catch (IllegalArgumentException e) {
				LOG.error(" pd.dismiss() IllegalArgumentException : " + e);
			} catch (NullPointerException e) {
				LOG.error(" pd.dismiss() NullPointerException : " + e);
			} catch (Exception e) {
				LOG.error(" pd.dismiss() Exception : " + e);
			}
			if (result != null)
				for (int i = 0; i < result.size(); i++) {
					DrawingFactory.DrawAnnotation(ctx, myImage, result.get(i));
				}
		}

	}

	/**
	 * Fetches the annotation by annotationServerID. If the server's content ID matches content
	 * stored on the device, the entity's content ID is rewritten to the local ID and saved before
	 * drawing. If the server returns nothing, nothing is drawn and no comments are opened.
	 */
	private class GetAnnotation extends AsyncTask<String, String, String> {
		AnnotationEntity anE;
		ServerRequests sr;
		ProgressDialog pd;

		public GetAnnotation(AnnotationEntity anE) {
			this.anE = anE;
			sr = new ServerRequests(ctx);
			pd = ProgressDialog.show(ctx, getString(R.string.loading),
					getString(R.string.pleaseWait));
		}

		@Override
		protected String doInBackground(String... params) {
			anE = sr.getAnnotationByID(annotationServerID);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} catch (IllegalArgumentException e) {
				LOG.error(" pd.dismiss() IllegalArgumentException : " + e);
			} catch (NullPointerException e) {
				LOG.error(" pd.dismiss() NullPointerException : " + e);
			} catch (Exception e) {
				LOG.error(" pd.dismiss() Exception : " + e);
			}

			if (anE != null) {
				LOG.debug("Annoatation: " + anE.toString());
				Content content = nav.getContentByServerSpaceContentId(anE
						.getContentID());
				if (content != null) {
					anE.setContentID(String.valueOf(content.getLocalContentId()));
					nav.updateAnnotationByID(anE.getId(), anE);
				}
				new DrawAnnotationOnPdfTask(anE, ctx, myImage).execute();
				if (showComments)
					annotationsManager.openCommentsDialog(anE);

			}
		}

	}

	/**
	 * Static access for other classes to the last status set by this screen's button updates.
	 */
	public static int getCurrentAssignmentStatus() {
		return currentAssignmentStatus;
	}

	private static void setCurrentAssignmentStatus(int currentAssignmentStatus) {
		ImageActivity.currentAssignmentStatus = currentAssignmentStatus;
	}

}
