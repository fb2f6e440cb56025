/*
 * Shows the students of an assignment in a collapsible side list and draws the selected student's
 * annotations on the open PDF or image. onActivityCreated pauses drawing and starts
 * GetUsersOnAssignment, which fetches the users in the background, orders them solved, corrected,
 * not solved, selects the first, and starts that user's annotation tasks. Tapping a student who
 * has submitted reruns both annotation tasks for that student, moves the active flag and reports
 * the status to the host activity through UpdateSubmitAssignmentButton. The tasks share the
 * fragment's ServerRequests, content, ids and target views, so setContent, setContentId,
 * setSpaceId and setReaderView or setMyImage need to be called before loading starts.
 */
package com.CalviTia.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.CalviTia.Activities.DrawingActivity;
import com.CalviTia.Activities.ImageActivity;
import com.CalviTia.Adapters.AssignmentStudentStickyListAdapter;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.User;
import com.CalviTia.Factories.DrawingFactory;
import com.CalviTia.Listners.UpdateSubmitAssignmentButton;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.PullDownListView;
import com.CalviTia.Views.MyImageView;
import com.CalviTia.buddy.R;
import com.artifex.mupdf.MuPDFActivity;
import com.artifex.mupdf.ReaderView;
import com.fenranix.annotation.AnnotationManager;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignmentStudentsFragment extends Fragment
{
	/**
	 * Status codes matched against the integer parsed from each User's assignment status string; a
	 * blank status counts as ASSIGNMENT_NOT_SOLVED.
	 */
	public static final int ASSIGNMENT_NO_STATUS = -1;
	public static final int ASSIGNMENT_NOT_SOLVED = 0;
	public static final int ASSIGNMENT_SOLVED = 1;
	public static final int ASSIGNMENT_CORRECTED = 2;

	// //////////
	// Variables
	// //////////

	Button btnMinMaxFrag;
	PullDownListView studentsListView;
	/**
	 * Set to true only when a load returns at least one user, and to false when it returns null or
	 * an empty list.
	 */
	public boolean haveStudents;
	LinearLayout containerLayout;
	ProgressBar progressBar;
	ServerRequests sr;
	Navigator nav;
	/**
	 * Holds the users in display order after a load, so list positions, originalPos values and
	 * activeUserIndex all index into it.
	 */
	ArrayList<User> usersArrayList;
	ArrayList<User> userListNotSolved, userListSolved, userListCorrected;
	AssignmentStudentStickyListAdapter studentsAdapter;
	/**
	 * True while the panel is expanded to 200dp; passed to each new adapter so it knows whether to
	 * show names.
	 */
	boolean userNameVisible = false;
	GetUserAnnotationOnContent getUserAnnotationOnContent;
	GetUsersOnAssignment getUsersOnAssignment;
	GetAnnotationsMentionedToUserByUserId getAnnotationsMentionedToUserByUserId;
	/**
	 * Index of the selected user in usersArrayList, or -1 before any load has selected one.
	 */
	int activeUserIndex = -1;
	private Context ctx;
	private MyImageView myImage;
	private ReaderView readerView;
	private Content content;
	private String contentId, spaceId;

	/**
	 * Pixel sizes filled in by onCreateView and used for the panel's collapsed width, expanded
	 * width and top margin.
	 */
	private int dp_65 = 0;
	private int dp_200 = 0;
	private int dp_45 = 0;

	final Logger LOG = LoggerFactory.getLogger(AssignmentStudentsFragment.class);

	///////////////////////
	// Getters and Setters
	///////////////////////

	public boolean isHaveStudents()
	{
		return haveStudents;
	}

	public void setHaveStudents(boolean haveStudents)
	{
		this.haveStudents = haveStudents;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the two ids survive recreation through the bundle; content and the target views are
		// not stored here and must be set again.
		if (savedInstanceState != null) {
			setContentId(savedInstanceState.getString("contentId"));
			setSpaceId(savedInstanceState.getString("spaceId"));
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Converts density-independent pixels to pixels and truncates; at a density of 2.0, 65dp
		// becomes 130px and 200dp becomes 400px.
		dp_65 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65,
				getActivity().getResources().getDisplayMetrics());
		dp_200 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
				getActivity().getResources().getDisplayMetrics());

		dp_45 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45,
				getActivity().getResources().getDisplayMetrics());

		View view = inflater.inflate(R.layout.assignment_students_fragment, container, false);

		btnMinMaxFrag = (Button) view.findViewById(R.id.minMaxAssignFragBtn);
		studentsListView = (PullDownListView) view.findViewById(R.id.studentsList);
		progressBar = (ProgressBar) view.findViewById(R.id.studentsListProgress);
		containerLayout = (LinearLayout) view.findViewById(R.id.fragContainerLayout);

		if (content != null) {
			// PDF content gets the collapsed 65dp width plus a 45dp top margin. This endsWith
			// check is case-sensitive, unlike the extension checks in the annotation tasks.
			if (content.getEntryPoString().endsWith(".pdf")) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp_65,
						LinearLayout.LayoutParams.MATCH_PARENT);
				params.topMargin = dp_45;
				containerLayout.setLayoutParams(params);
			}
		}

		// ctx, nav and sr are first assigned here, so the tasks and listeners below rely on
		// onCreateView having run.
		ctx = getActivity();
		nav = Navigator.getInstance(ctx);
		sr = new ServerRequests(ctx);

		btnMinMaxFrag.setOnClickListener(onClickListener);
		studentsListView.setOnItemClickListener(itemClickListener);
		studentsListView.setListViewTouchListener(new PullDownListView.ListViewTouchEventListener()
		{
			@Override
			public void onListViewPulledDown()
			{
				if (sr.isAlive()) {
					// Refresh if needed
					try {
						// A null content or a task that was never created ends in the
						// NullPointerException branch, which only logs.
						if (content.getServerContentID() != null
								&& !content.getServerContentID().isEmpty()) {
							if (usersArrayList != null) {
								// The list is emptied and the adapter told at once, so the old
								// rows vanish before the reload arrives.
								usersArrayList.clear();
							}
							if (studentsAdapter != null) {
								studentsAdapter.notifyDataSetChanged();
							}
							// A new task is started only when the current one is not running, so
							// repeated pulls during a load do not stack requests.
							if (getUsersOnAssignment.getStatus() != AsyncTask.Status.RUNNING) {
								getUsersOnAssignment = new GetUsersOnAssignment();
								getUsersOnAssignment.execute();
							}
						}
					}
					catch (NullPointerException ne) {
						LOG.debug("Pull to refresh studentsListView NullPointerException "
								+ ne.getMessage());
					}
					catch (Exception e) {
						LOG.debug("Pull to refresh studentsListView Exception " + e.getMessage());
					}
				} else {
					Toast.makeText(ctx, ctx.getString(R.string.noInternetPlsCheck),
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Drawing is paused here and re-enabled at the end of
		// GetAnnotationsMentionedToUserByUserId.onPostExecute, or by GetUsersOnAssignment when
		// that task is not started.
		if (content != null && content.getServerContentID() != null && !content.getServerContentID().isEmpty()) {
			AnnotationManager.getInstance(ctx).setStopDrawing(true);
			// The task reads the spaceId and contentId fields in the background, so both must be
			// set or restored before this point.
			getUsersOnAssignment = new GetUsersOnAssignment();
			getUsersOnAssignment.execute();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the ids are saved; onCreate reads them back under the same keys.
		outState.putString("contentId", getContentId());
		outState.putString("spaceId", getSpaceId());
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public MyImageView getMyImage()
	{
		return myImage;
	}

	public void setMyImage(MyImageView myImage)
	{
		this.myImage = myImage;
	}
	
	public ReaderView getReaderView() {
		return readerView;
	}

	public void setReaderView(ReaderView readerView) {
		this.readerView = readerView;
	}

	public Content getContent() {
		return content;
	}

	public void setContent(Content content) {
		this.content = content;
	}

	@Override
	public void onDestroy()
	{
		// cancel(false) does not interrupt a request already in progress, but a cancelled
		// AsyncTask never reaches onPostExecute, so its dialog would not be dismissed there; the
		// dialogs are dismissed below instead.
		if (getUsersOnAssignment != null && !getUsersOnAssignment.isCancelled())
			getUsersOnAssignment.cancel(false);
		if (getUserAnnotationOnContent != null && !getUserAnnotationOnContent.isCancelled())
			getUserAnnotationOnContent.cancel(false);
		if (getAnnotationsMentionedToUserByUserId != null
				&& !getAnnotationsMentionedToUserByUserId.isCancelled())
			getAnnotationsMentionedToUserByUserId.cancel(false);
		if (getUserAnnotationOnContent != null && getUserAnnotationOnContent.pd != null
				&& getUserAnnotationOnContent.pd.isShowing())
			getUserAnnotationOnContent.pd.dismiss();
		if (getAnnotationsMentionedToUserByUserId != null
				&& getAnnotationsMentionedToUserByUserId.pd != null
				&& getAnnotationsMentionedToUserByUserId.pd.isShowing())
			getAnnotationsMentionedToUserByUserId.pd.dismiss();
		super.onDestroy();
	}
	
	/**
	 * Valid only after a successful load has set activeUserIndex; with -1 the get throws
	 * IndexOutOfBoundsException.
	 */
	public String getCurrentUserID() {
		return usersArrayList.get(activeUserIndex).getUserID();
	}

	// ////////////
	// Inner Class
	// ////////////

	private class GetUsersOnAssignment extends AsyncTask<String, String, ArrayList<User>>
	{
		public GetUsersOnAssignment()
		{
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The bar stays visible until onPostExecute hides it, unless onStop or onDestroyView
			// has already hidden and dropped it.
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<User> doInBackground(String... params)
		{
			// Runs off the main thread; the result is handed to onPostExecute on the main thread.
			return sr.getUsersOnAssignment(spaceId, contentId);
		}

		@Override
		protected void onPostExecute(ArrayList<User> usersResultList)
		{
			super.onPostExecute(usersArrayList);
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);

			// On a null or empty result the old list and adapter stay as they are, which after a
			// pull-down means the cleared list.
			if (usersResultList != null && usersResultList.size() > 0) {

				usersArrayList = new ArrayList<User>();
				usersArrayList = usersResultList;

				// Sorting list on user firstName
				Collections.sort(usersArrayList, User.firstNameComparator);

				// Sorting list on assignment status
				userListNotSolved = new ArrayList<User>();
				userListSolved = new ArrayList<User>();
				userListCorrected = new ArrayList<User>();

				// Split into three arrays
				for (int i = 0; i < usersArrayList.size(); i++) {

					// A blank status is stored as "0" so the parse below, and the later parse in
					// the click listener, always see a number; a non-numeric status would throw
					// NumberFormatException here.
					if (usersArrayList.get(i).getAssignmentStatus() == null
							|| usersArrayList.get(i).getAssignmentStatus().trim().isEmpty()) {
						usersArrayList.get(i).setAssignmentStatus(String.valueOf(0));
					}

					int assignmentStatus = Integer.parseInt(usersArrayList.get(i)
							.getAssignmentStatus().trim());

					// Users whose status is not 0, 1 or 2 fall into default and are left out of
					// the rebuilt list.
					switch (assignmentStatus) {

						case ASSIGNMENT_NOT_SOLVED:

							userListNotSolved.add(usersArrayList.get(i));
							break;

						case ASSIGNMENT_SOLVED:
							userListSolved.add(usersArrayList.get(i));

							break;

						case ASSIGNMENT_CORRECTED:
							userListCorrected.add(usersArrayList.get(i));

							break;

						default:
							break;

					}

				}

				// Join sub arrays in order: solved, corrected, not solved
				usersArrayList = new ArrayList<User>();

				// Each group keeps the first-name order from the sort; for Anna(0), Ben(1),
				// Cara(2) and Dan(1) the result is Ben, Dan, Cara, Anna.
				if (userListSolved != null && userListSolved.size() > 0) {
					for (int i = 0; i < userListSolved.size(); i++) {

						usersArrayList.add(userListSolved.get(i));

					}
				}

				if (userListCorrected != null && userListCorrected.size() > 0) {
					for (int i = 0; i < userListCorrected.size(); i++) {

						usersArrayList.add(userListCorrected.get(i));

					}
				}

				if (userListNotSolved != null && userListNotSolved.size() > 0) {
					for (int i = 0; i < userListNotSolved.size(); i++) {

						usersArrayList.add(userListNotSolved.get(i));

					}
				}

				// A new adapter is built on each load because it takes the list and the
				// name-visibility flag in its constructor.
				studentsAdapter = new AssignmentStudentStickyListAdapter(ctx, usersArrayList,
						userNameVisible);
				studentsListView.setAdapter(studentsAdapter);

				// Execute Annotations Tasks Here
				getUserAnnotationOnContent = new GetUserAnnotationOnContent(usersArrayList.get(0)
						.getUserID(), true);
				getUserAnnotationOnContent.execute();

				// Mentions are fetched only for a first user who has submitted; otherwise no task
				// will re-enable drawing later, so it is done here.
				if (!usersArrayList.get(0).getAssignmentStatus().trim()
						.equals(String.valueOf(ASSIGNMENT_NOT_SOLVED))) {
					getAnnotationsMentionedToUserByUserId = new GetAnnotationsMentionedToUserByUserId(
							usersArrayList.get(0).getUserID(), true);
					getAnnotationsMentionedToUserByUserId.execute();
				}
				else {
					AnnotationManager.getInstance(ctx).setStopDrawing(false);
				}

				usersArrayList.get(0).setActive(true);
				activeUserIndex = 0;

				// Initialize Assignment Status by first student
				if (usersArrayList.get(0).getAssignmentStatus() == null) {
					usersArrayList.get(0).setAssignmentStatus(String.valueOf(ASSIGNMENT_NOT_SOLVED));
				}

				// Calling this needs onAttach to have found a MuPDFActivity or ImageActivity; for
				// any other host the listener stays null.
				updateSubmitAssignmentButton.UpdateButton(Integer.parseInt(usersArrayList.get(0)
						.getAssignmentStatus().trim()));

				studentsAdapter.notifyDataSetChanged();

				// Static field read elsewhere as the user that new mentions are aimed at; it
				// tracks the selected student.
				DrawingActivity.mentionedUserId = usersArrayList.get(0).getUserID();

				// Set original position
				for (int i = 0; i < usersArrayList.size(); i++) {
					usersArrayList.get(i).setOriginalPos(i);
				}

				setHaveStudents(true);
			}
			else {
				setHaveStudents(false);
				AnnotationManager.getInstance(ctx).setStopDrawing(false);
			}
		}
	}

	/**
	 * Fetches the annotations a user made on this content and redraws the document's layer with
	 * them.
	 */
	public class GetUserAnnotationOnContent extends AsyncTask<String, String, ArrayList<AnnotationEntity>>
	{
		String userId;
		ProgressDialog pd;
		boolean showProgressDialog = true;

		public GetUserAnnotationOnContent(String userId)
		{
			this.userId = userId;
			// The dialog is shown when the task is constructed, on the caller's thread, and only
			// while the fragment is attached.
			if (AssignmentStudentsFragment.this.isAdded())
				pd = ProgressDialog.show(ctx, ctx.getString(R.string.loading),
						ctx.getString(R.string.pleaseWait));
		}

		public GetUserAnnotationOnContent(String userId, boolean showPD)
		{
			this.userId = userId;
			showProgressDialog = showPD;
			if (AssignmentStudentsFragment.this.isAdded()) {
				if (showPD) {
					pd = ProgressDialog.show(ctx, ctx.getString(R.string.loading),
							ctx.getString(R.string.pleaseWait));
				}
				else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}

		}

		@Override
		protected ArrayList<AnnotationEntity> doInBackground(String... params)
		{
			return sr.getUserAnnotaionsOnAssignment(userId, contentId);
		}

		@Override
		protected void onPostExecute(ArrayList<AnnotationEntity> annotationsList)
		{
			super.onPostExecute(annotationsList);
			// Results arriving after the fragment is detached are dropped without drawing.
			if (AssignmentStudentsFragment.this.isAdded()) {
				if (showProgressDialog) {
					pd.dismiss();
				}
				else {
					progressBar.setVisibility(View.GONE);
				}

				// The annotation layer is cleared and listeners told before drawing, so one
				// student's annotations never mix with the previous student's.
				AnnotationManager.getInstance(ctx).resetAnnotations();
				AnnotationManager.getInstance(ctx).updateListner.onAnnotationUpdate();


				// The extension is the text after the last dot, compared case-insensitively;
				// "Notes.PDF" goes to the reader view, "photo.jpg" to the image view.
				if (getContent()
						.getEntryPoString()
						.substring(
								getContent().getEntryPoString().lastIndexOf(".") + 1)
						.equalsIgnoreCase("pdf")) {
					for (int i = 0; i < annotationsList.size(); i++) {

						DrawingFactory.DrawAnnotation(ctx, getReaderView(), annotationsList.get(i));
					}
				}
				else {
					for (int i = 0; i < annotationsList.size(); i++) {

						DrawingFactory.DrawAnnotation(ctx, getMyImage(), annotationsList.get(i));
					}
				}
			}

		}

	}

	/**
	 * Fetches annotations that mention the given user on this content and draws them over what is
	 * already shown, then re-enables drawing.
	 */
	public class GetAnnotationsMentionedToUserByUserId extends
			AsyncTask<String, String, ArrayList<AnnotationEntity>>
	{

		String userId;
		ProgressDialog pd;
		boolean showProgressDialog = true;

		/**
		 * The one-argument form always tries to show a blocking dialog, as used from the click
		 * listener.
		 */
		public GetAnnotationsMentionedToUserByUserId(String userId)
		{
			this.userId = userId;
			if (AssignmentStudentsFragment.this.isAdded())
				pd = ProgressDialog.show(ctx, ctx.getString(R.string.loading),
						ctx.getString(R.string.pleaseWait));
		}

		public GetAnnotationsMentionedToUserByUserId(String userId, boolean showPD)
		{
			this.userId = userId;
			showProgressDialog = showPD;
			if (AssignmentStudentsFragment.this.isAdded()) {
				if (showPD) {
					if (pd != null && !pd.isShowing())
						pd = ProgressDialog.show(ctx, ctx.getString(R.string.loading),
								ctx.getString(R.string.pleaseWait));
				}
				else {
					if (progressBar != null
							&& (progressBar.getVisibility() == View.INVISIBLE || progressBar
									.getVisibility() == View.GONE))
						progressBar.setVisibility(View.VISIBLE);
				}

			}

		}

		@Override
		protected ArrayList<AnnotationEntity> doInBackground(String... params)
		{
			return sr.getAnnotationsMentionedToUserByUserId(userId, contentId);
		}

		@Override
		protected void onPostExecute(ArrayList<AnnotationEntity> annotationsList)
		{
			super.onPostExecute(annotationsList);
			if (AssignmentStudentsFragment.this.isAdded()) {
				if (showProgressDialog) {
					// pd is cleared in finally whatever dismiss does, so onDestroy will not try to
					// dismiss it again.
					try {
						if (pd != null && pd.isShowing())
							pd.dismiss();
					}
					catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					finally {
						pd = null;
					}
				}
				else {
					progressBar.setVisibility(View.GONE);
				}

				// Unlike GetUserAnnotationOnContent, nothing is reset first, so these annotations
				// are added to the layer.
				if (getContent()
						.getEntryPoString()
						.substring(
								getContent().getEntryPoString().lastIndexOf(".") + 1)
						.equalsIgnoreCase("pdf")) {
					for (int i = 0; i < annotationsList.size(); i++) {

						DrawingFactory.DrawAnnotation(ctx, getReaderView(), annotationsList.get(i));
					}
				}
				else {
					for (int i = 0; i < annotationsList.size(); i++) {

						DrawingFactory.DrawAnnotation(ctx, getMyImage(), annotationsList.get(i));
					}
				}

				// This is the point where drawing, paused in onActivityCreated, is enabled again
				// after the first load.
				AnnotationManager.getInstance(ctx).setStopDrawing(false);
			}
		}

	}

	// /////////
	// Listeners
	// /////////

	private View.OnClickListener onClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId()) {
				case R.id.minMaxAssignFragBtn:

					// True means Maximized
					LOG.debug("MinMax Clicked");

					// Toggles between collapsed (65dp, no names) and expanded (200dp, names
					// shown); content must be set, since its entry point decides the top margin.
					if (!userNameVisible) {

						userNameVisible = true;

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp_200,
								LinearLayout.LayoutParams.MATCH_PARENT);
						if (content.getEntryPoString().endsWith(".pdf")) {
							params.topMargin = dp_45;
						}
						containerLayout.setLayoutParams(params);

						// The adapter is rebuilt rather than updated because the name-visibility
						// flag is fixed in its constructor.
						if (usersArrayList != null) {
							studentsAdapter = new AssignmentStudentStickyListAdapter(ctx,
									usersArrayList, userNameVisible);
							studentsListView.setAdapter(studentsAdapter);
						}

						btnMinMaxFrag
								.setBackgroundDrawable(getResources().getDrawable(
										R.drawable.assignment_arrow_selector_maximized));
						containerLayout.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.assignment_frag_bg_maximized));

					}
					else {

						userNameVisible = false;

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp_65,
								LinearLayout.LayoutParams.MATCH_PARENT);
						if (content.getEntryPoString().endsWith(".pdf")) {
							params.topMargin = dp_45;
						}

						containerLayout.setLayoutParams(params);

						if (usersArrayList != null) {
							studentsAdapter = new AssignmentStudentStickyListAdapter(ctx,
									usersArrayList, userNameVisible);
							studentsListView.setAdapter(studentsAdapter);
						}

						btnMinMaxFrag.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.assignment_arrow_selector));
						containerLayout.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.assignment_frag_bg));

					}

					break;

				default:
					break;
			}

		}
	};
	/**
	 * Selects a student who has submitted; position indexes usersArrayList directly, which matches
	 * the adapter's order.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			User currentUser = new User();
			currentUser = usersArrayList.get(position);

			if (sr.isAlive()) {

				// The status was normalized to a number during loading; students with status 0
				// only get a toast naming them.
				if (Integer.parseInt(currentUser.getAssignmentStatus().trim()) != ASSIGNMENT_NOT_SOLVED) {

					// get annotation base on user id and submission must be
					// done by current user
					getUserAnnotationOnContent = new GetUserAnnotationOnContent(
							currentUser.getUserID());
					getUserAnnotationOnContent.execute();

					// get annotation which has mention user
					getAnnotationsMentionedToUserByUserId = new GetAnnotationsMentionedToUserByUserId(
							currentUser.getUserID());
					getAnnotationsMentionedToUserByUserId.execute();

					// The old active user is switched off by index and the new one found through
					// originalPos; with one list and no reordering, originalPos equals position.
					currentUser.setActive(true);

					if (activeUserIndex != -1) {
						usersArrayList.get(activeUserIndex).setActive(false);
					}

					activeUserIndex = currentUser.getOriginalPos();

					if (activeUserIndex != -1) {
						usersArrayList.get(activeUserIndex).setActive(true);
					}

					studentsAdapter.notifyDataSetChanged();

					DrawingActivity.mentionedUserId = currentUser.getUserID();

					updateSubmitAssignmentButton.UpdateButton(Integer.parseInt(currentUser
							.getAssignmentStatus()));

				}
				else {
					Toast
							.makeText(
									ctx,
									currentUser
											.getFirstName()
											.concat(" ")
											.concat(currentUser.getLastName())
											.concat(" ")
											.concat(ctx.getResources().getString(
													R.string.student_has_not_submitted_answers_yet)),
									Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(ctx, ctx.getString(R.string.noInternetPlsCheck),
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	/**
	 * Set only in onAttach and cleared in onDetach; it stays null for hosts other than
	 * MuPDFActivity and ImageActivity.
	 */
	UpdateSubmitAssignmentButton updateSubmitAssignmentButton;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Both branches cast the host to UpdateSubmitAssignmentButton, so these activities must
		// implement that interface or the cast throws ClassCastException.
		if (activity instanceof MuPDFActivity)
			updateSubmitAssignmentButton = (UpdateSubmitAssignmentButton) AssignmentStudentsFragment.this
					.getActivity();
		else if (activity instanceof ImageActivity)
			updateSubmitAssignmentButton = (UpdateSubmitAssignmentButton) AssignmentStudentsFragment.this
					.getActivity();

	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		updateSubmitAssignmentButton = null;
	}

	/**
	 * Stores the status string as given on the selected user and redraws the list; it needs a
	 * completed load, since activeUserIndex of -1 throws.
	 */
	public void updateList(String status) {
		usersArrayList.get(activeUserIndex).setAssignmentStatus(status);
		studentsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Looks the bar up again after onStop has set it to null, provided the view still exists.
		if (progressBar == null && getView() != null)
			progressBar = (ProgressBar) getView().findViewById(R.id.studentsListProgress);
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			if (progressBar != null && progressBar.isShown()) {
				progressBar.setVisibility(View.GONE);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The bar is dropped here. Callbacks that null-check it, such as
			// GetUsersOnAssignment.onPostExecute, then skip it, and onStart or onCreateView looks
			// it up again.
			progressBar = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {
			// The same cleanup as onStop, so no callback touches the bar once the view is gone.
			if (progressBar != null && progressBar.isShown()) {
				progressBar.setVisibility(View.GONE);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			progressBar = null;
		}
	}

}
