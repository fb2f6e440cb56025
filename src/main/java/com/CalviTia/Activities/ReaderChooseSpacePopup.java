/*
 * Shows the user's spaces as an expandable list grouped by label, lets exactly one space be picked
 * with a radio button, and then opens ReaderChooseLabelPopup with the chosen space, the file paths
 * and any quiz extras. onCreate reads the intent extras, loads spaces and labels from Navigator
 * and groups them with organizeSpacesByLabels, and initUI binds the adapter to that data. The
 * adapter's radio clicks set chosenSpace, which onNextClick checks before moving on. For spaces
 * that download content, onNextClick starts GetSpaceInfoByParentIdTask when the server is
 * reachable, and the task's callback, updateUiBySpaceInfoList, opens the label popup. A
 * "finishReaderPopups" broadcast closes the activity; the receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.CalviTia.AsyncTasks.GetSpaceInfoByParentIdTask;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.SpaceContentDTO;
import com.CalviTia.Listners.UpdateUiListner;
import com.CalviTia.Managers.SpaceManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderChooseSpacePopup extends Activity implements UpdateUiListner {

	Navigator nav;
	Context ctx;
	Space chosenSpace;
	ExpandableListView expListReaderSpaces;
	ChooseSpaceExpListAdapter adapter;
	ArrayList<String> filePaths;
	boolean isContent;
	/**
	 * These quiz defaults change only in quiz mode, where getStringExtra returns null for a
	 * missing extra, and that null is then forwarded to the label popup unchanged.
	 */
	private boolean isQuiz = false;
	private boolean saveQuiz = false;
	private String quizLabel = "";
	private String quizName = "";
	private final Logger LOG = LoggerFactory.getLogger(ReaderChooseSpacePopup.class);
	
	List<Space> spacesList;
	List<String> headers;
	List<ArrayList<Space>> expListSpaces;
	/**
	 * Stays true except in quiz mode; it must be settled before getMySpaces and getMySpacesLabels
	 * run, because both read it.
	 */
	private boolean showCollaboratorSpaces = true;
	private List<SpaceContentDTO> choosenInfoContentList;
	private List<Content> contents;
	private String localSpaceId;
	private ProgressDialog progressDialog;
	private String localContentId;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isQuiz = getIntent().getBooleanExtra("isQuiz", false);
		// Quiz mode locks landscape, keeps the ids used to preselect a space, and hides
		// collaborator spaces, so that only owner spaces get listed below.
		if (isQuiz) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			localSpaceId = getIntent().getStringExtra("localSpaceId");
			localContentId = getIntent().getStringExtra("localContentId");
			saveQuiz = getIntent().getBooleanExtra("saveQuiz", false);
			quizLabel = getIntent().getStringExtra("quizLabel");
			quizName = getIntent().getStringExtra("quizName");
			showCollaboratorSpaces  =false;
		}
		setContentView(R.layout.reader_choosespace_popup);
		ctx = this;
		nav = Navigator.getInstance(ctx);
		spacesList = new ArrayList<Space>();
		headers = new ArrayList<String>();
		expListSpaces = new ArrayList<ArrayList<Space>>();
		// organizeSpacesByLabels sorts headers in place, so headers ends up in the same order as
		// the groups it returns, which the adapter relies on.
		spacesList = getMySpaces();
		headers = getMySpacesLabels();
		expListSpaces = organizeSpacesByLabels(headers, spacesList);
		// initUI must come after the grouping, and in quiz mode after localSpaceId is read,
		// because both feed the adapter and the preselection.
		initUI();
		// These are not used until onNextClick or the task callback.
		isContent = getIntent().getBooleanExtra("isContent", false);
		filePaths = getIntent().getStringArrayListExtra("filePaths");
		filterFinish = new IntentFilter("finishReaderPopups");
		registerReceiver(myReceiver, filterFinish);
	
	}

	private IntentFilter filterFinish;

	/**
	 * Finishes this popup whenever the "finishReaderPopups" broadcast arrives.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();

		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(myReceiver);

	}

	private void initUI() {
		expListReaderSpaces = (ExpandableListView) findViewById(R.id.expListReaderSpaces);
		adapter = new ChooseSpaceExpListAdapter(ctx, expListSpaces, headers);
		expListReaderSpaces.setAdapter(adapter);
		// Outside quiz mode the first group is expanded. In quiz mode, every group that holds a
		// space whose id, as text, matches localSpaceId ignoring case is expanded and scrolled to.
		if (!isQuiz) {
			expandFirst();
		} else {
			if (localSpaceId != null) {
				for (int groupPos = 0; groupPos < expListSpaces.size(); groupPos++) {
					for (int childPos = 0; childPos < expListSpaces.get(groupPos).size(); childPos++) {
						if (String.valueOf(expListSpaces.get(groupPos).get(childPos).getLocalSpaceId())
								.equalsIgnoreCase(localSpaceId)) {
							expandGroupPosition(groupPos);
							expListReaderSpaces.smoothScrollToPosition(groupPos);
						}
					}
				}

			}
		}
	}

	private void expandFirst() {
		int count = expListReaderSpaces.getExpandableListAdapter().getGroupCount();
		// With no groups there is nothing to expand; expanding index 0 would be out of range.
		if (count != 0) {
			expListReaderSpaces.expandGroup(0);
		}
	}

	private void expandGroupPosition(int groupPos) {
		int count = expListReaderSpaces.getExpandableListAdapter().getGroupCount();
		// Guards against a group index past the adapter's group count.
		if (count > groupPos) {
			expListReaderSpaces.expandGroup(groupPos);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// Moves the group indicator to the rightmost 40 pixels; this runs on focus change because
		// the view has no width before layout.
		expListReaderSpaces.setIndicatorBounds(expListReaderSpaces.getWidth() - 40, expListReaderSpaces.getWidth());

	}

	/**
	 * Owner spaces always come first, and collaborator spaces are appended after them only when
	 * showCollaboratorSpaces is set.
	 */
	private List<Space> getMySpaces() {
		List<Space> spaces = nav.getOwnerSpaces();
		if (showCollaboratorSpaces) {
			spaces.addAll(nav.getCollaboratorSpaces());
		}
		return spaces;
	}

	private List<String> getMySpacesLabels() {
		List<String> labels = nav.getOwnerSpacesLabels();
		if (showCollaboratorSpaces) {
			labels.addAll(nav.getCollaboratorSpacesLabels());
		}
		return labels;
	}

	/**
	 * With no space chosen, or a space whose status is 2 (shown as syncing), only a toast appears.
	 * Otherwise a space with a null or empty server id has its docx and pptx paths dropped, so
	 * [a.pdf, b.docx] becomes [a.pdf] and a toast reports the removal.
	 */
	public void onNextClick(View v) {
		if (chosenSpace == null) {
			AlertBuilder.showToast(ctx, getString(R.string.chooseSpace));
		} else if (chosenSpace.getSpaceStatus() == 2) {
			AlertBuilder.showToast(ctx, getString(R.string.readerSpaceSyncing));
		} else {// if we could choose space
			if (chosenSpace.getServerSpaceId() == null || chosenSpace.getServerSpaceId().isEmpty()) {
				ArrayList<String> newPaths = removeDoxAndPptxFiles(filePaths);
				if (newPaths.size() < filePaths.size()) {
					AlertBuilder.showToast(ctx, getString(R.string.offlineDocxPptx));
				}

				filePaths = newPaths;
			}
			// Only spaces flagged to download content ask the server for their content; every
			// other space goes straight to the label popup.
			if (chosenSpace.isDownloadContent()) {
				final ServerRequests sr = new ServerRequests(this);
				if (sr.isAlive()) {
					// The dialog is indeterminate and cannot be cancelled; updateUiBySpaceInfoList
					// dismisses it.
					progressDialog = ProgressDialog.show(ctx, getString(R.string.loading),
							getString(R.string.pleaseWait), true, false);
					// This activity is passed as the UpdateUiListner, so the task's result comes
					// back to updateUiBySpaceInfoList.
					new GetSpaceInfoByParentIdTask(this, this).execute(chosenSpace.getServerSpaceId());
				} else {
					Toast.makeText(this, getString(R.string.get_space_labels_connection_error),
							Toast.LENGTH_LONG).show();
					// With the server unreachable, the flow still continues without refreshing
					// content.
					openChooseLabelPopupActivity();
				}
			} else {
				openChooseLabelPopupActivity();
			}

		}
	}

	/**
	 * quizLabel is always sent, while the other quiz extras are added only in quiz mode. This
	 * activity stays open until the finish broadcast arrives.
	 */
	private void openChooseLabelPopupActivity() {
		Intent intent = new Intent(ctx, ReaderChooseLabelPopup.class);
		intent.putExtra("isContent", isContent);
		intent.putExtra("filePaths", filePaths);
		intent.putExtra("localSpaceId", chosenSpace.getLocalSpaceId());
		intent.putExtra("quizLabel", quizLabel);
		if (isQuiz) {
			intent.putExtra("isQuiz", true);
			intent.putExtra("localContentId", localContentId);
			intent.putExtra("saveQuiz", saveQuiz);
			intent.putExtra("quizName", quizName);
		}
		startActivity(intent);
	}

	/**
	 * The extension is the text after the last dot, trimmed and compared ignoring case, so
	 * "notes.final.PPTX" is dropped. A path with no dot is compared as a whole and kept, and kept
	 * paths stay in their original order.
	 */
	private ArrayList<String> removeDoxAndPptxFiles(ArrayList<String> paths) {
		String[] splitArr;

		ArrayList<String> newPaths = new ArrayList<String>();

		for (int i = 0; i < paths.size(); i++) {
			splitArr = paths.get(i).split("\\.");
			String extension = splitArr[splitArr.length - 1];
			if (!extension.trim().equalsIgnoreCase("docx") && !extension.trim().equalsIgnoreCase("pptx"))
				newPaths.add(paths.get(i));
		}

		return newPaths;
	}

	/**
	 * Groups are the headers and children are each header's spaces. selectionList mirrors that
	 * shape with one flag per space and drives the radio buttons.
	 */
	private class ChooseSpaceExpListAdapter extends BaseExpandableListAdapter {

		Context ctx;
		ArrayList<ArrayList<Space>> groupedSpaces;
		ArrayList<String> headers;
		ArrayList<ArrayList<Boolean>> selectionList;

		public ChooseSpaceExpListAdapter(Context ctx, List<ArrayList<Space>> expListSpaces, List<String> headers) {
			this.ctx = ctx;
			// The casts keep the activity's own lists, so the adapter sees the same objects rather
			// than copies.
			groupedSpaces = (ArrayList<ArrayList<Space>>) expListSpaces;
			this.headers = (ArrayList<String>) headers;
			selectionList = new ArrayList<ArrayList<Boolean>>();
			selectionList = initSelectionList(groupedSpaces);
		}

		/**
		 * getChild, getGroup and the ids are placeholders; the row views read groupedSpaces by
		 * position instead.
		 */
		@Override
		public Object getChild(int groupPos, int childPos) {

			return null;
		}

		@Override
		public long getChildId(int groupPos, int childPos) {

			return 0;
		}

		@Override
		public View getChildView(final int groupPos, final int childPos, boolean arg2, View convertView,
				ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored, so each row's
			// checked state comes only from selectionList.
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View row = inflater.inflate(R.layout.reader_choose_space_row, parent, false);
			ImageView imgSpace = (ImageView) row.findViewById(R.id.imgSpace);
			TextView spaceName = (TextView) row.findViewById(R.id.txtSpaceName);
			RadioButton radioSpace = (RadioButton) row.findViewById(R.id.radioSpace);

			// In quiz mode, the first matching row to be drawn preselects its space once. After
			// that chosenSpace is non-null, so a later manual pick is not overwritten.
			if (isQuiz) {
				if (localSpaceId != null) {
					if (String.valueOf(groupedSpaces.get(groupPos).get(childPos).getLocalSpaceId())
							.equalsIgnoreCase(localSpaceId)) {
						if (chosenSpace == null) {
							selectionList.get(groupPos).set(childPos, true);
							chosenSpace = groupedSpaces.get(groupPos).get(childPos);
						}
					}
				}
			}

			radioSpace.setChecked(selectionList.get(groupPos).get(childPos));

			spaceName.setText(groupedSpaces.get(groupPos).get(childPos).getName());

			// Builds external storage/app name/user name/SpaceImages/img<localSpaceId>.png, for
			// example img7.png for id 7. If that file is missing, the layout's default image
			// stays.
			String imagePath = Environment.getExternalStorageDirectory() + "/".concat(ctx.getString(R.string.app_name))
					.concat("/").concat(BuddyPreferences.getUserName()).concat("/").concat("SpaceImages/img")
					.concat(String.valueOf(groupedSpaces.get(groupPos).get(childPos).getLocalSpaceId()).trim())
					.concat(".png");
			File imgFile = new File(imagePath);

			if (imgFile.exists()) {
				Bitmap thumbnail = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				imgSpace.setImageBitmap(thumbnail);
			}

			radioSpace.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rebuilding every flag to false before setting this one makes the choice
					// single across all groups, not just within one group.
					if (((RadioButton) v).isChecked()) {
						chosenSpace = groupedSpaces.get(groupPos).get(childPos);
						selectionList = initSelectionList(groupedSpaces);
						selectionList.get(groupPos).set(childPos, true);
						LOG.debug("getSpaceLabel() : " + chosenSpace.getSpaceLabel() + "\n" + "getLocalSpaceId() : "
								+ chosenSpace.getLocalSpaceId() + "\n" + "getServerSpaceId() : "
								+ chosenSpace.getServerSpaceId() + "\n" + "getName() : " + chosenSpace.getName() + "\n"
								+ "getLocalParentSpaceId() : " + chosenSpace.getLocalParentSpaceId() + "\n"
								+ "getSpaceMode() : " + chosenSpace.getSpaceMode() + "\n" + "getSpaceStatus() : "
								+ chosenSpace.getSpaceStatus() + "\n" + "isDownloadContent() : "
								+ chosenSpace.isDownloadContent());

					}
					// Redraws every row so that the previously checked radio button clears.
					notifyDataSetChanged();
				}
			});

			return row;
		}

		@Override
		public int getChildrenCount(int groupPos) {

			return groupedSpaces.get(groupPos).size();
		}

		@Override
		public Object getGroup(int groupPos) {

			return null;
		}

		@Override
		public int getGroupCount() {

			// The group count comes from headers while the child counts come from groupedSpaces;
			// these line up because organizeSpacesByLabels adds exactly one list per header.
			return headers.size();
		}

		@Override
		public long getGroupId(int groupPos) {

			return 0;
		}

		@Override
		public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View row = inflater.inflate(R.layout.inv_users_group_row, null);

			TextView txtGroupTitle = (TextView) row.findViewById(R.id.txtGroupName);
			if (groupPos < headers.size()) {
				txtGroupTitle.setText(headers.get(groupPos).trim());
			}

			if (isExpanded) {
				txtGroupTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.expanded_btn, 0, 0, 0);
			} else {
				txtGroupTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.collapseded_btn, 0, 0, 0);
			}

			return row;
		}

		@Override
		public boolean hasStableIds() {

			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPos, int childPos) {

			// Rows are never selectable; only the radio button changes the selection.
			return false;
		}

	}

	/**
	 * Each header collects the spaces whose label matches it after trimming and lower-casing,
	 * sorted with Space.alphabeticComparator. For example, headers ["work","Home"] become
	 * ["Home","work"], and a space labelled " home " lands in group 0. A space matching no header
	 * is left out, and repeated headers repeat the same spaces.
	 */
	public List<ArrayList<Space>> organizeSpacesByLabels(List<String> headers, List<Space> spacesList) {
		Collections.sort(headers, alphabeticStringComparator);
		List<ArrayList<Space>> expListSpaces = new ArrayList<ArrayList<Space>>();
		ArrayList<Space> spacesByHeaders = new ArrayList<Space>();
		for (int i = 0; i < headers.size(); i++) {
			spacesByHeaders = new ArrayList<Space>();
			for (int j = 0; j < spacesList.size(); j++) {
				if (headers.get(i).trim().toLowerCase().equals(spacesList.get(j).getSpaceLabel().trim().toLowerCase())) {
					spacesByHeaders.add(spacesList.get(j));
				}
			}
			Collections.sort(spacesByHeaders, Space.alphabeticComparator);
			expListSpaces.add(spacesByHeaders);

		}
		return expListSpaces;
	}

	private Comparator<String> alphabeticStringComparator = new Comparator<String>() {

		@Override
		public int compare(String lhs, String rhs) {

			// Case is ignored using the default locale, so "Home" sorts before "work".
			return lhs.toLowerCase().compareTo(rhs.toLowerCase());
		}
	};

	/**
	 * Returns all-false flags with the same group and child sizes as groupedSpaces.
	 */
	private ArrayList<ArrayList<Boolean>> initSelectionList(ArrayList<ArrayList<Space>> groupedSpaces) {
		ArrayList<ArrayList<Boolean>> selectionList = new ArrayList<ArrayList<Boolean>>();
		ArrayList<Boolean> tmp = new ArrayList<Boolean>();
		for (int i = 0; i < groupedSpaces.size(); i++) {
			tmp = new ArrayList<Boolean>();
			for (int j = 0; j < groupedSpaces.get(i).size(); j++) {
				tmp.add(false);
			}
			selectionList.add(tmp);
		}

		return selectionList;
	}

	
	@Override
	public void updateUiBySpaceInfoList(List<SpaceContentDTO> dtoList) {

		
		// Runs when GetSpaceInfoByParentIdTask reports back; chosenSpace is still the space picked
		// in onNextClick.
		choosenInfoContentList = dtoList;
		LOG.debug("dtoList : " + dtoList.size());
		// SpaceManager.manageContent gets the fetched list first, and then the chosen space's
		// contents are read back from Navigator by its local id.
		SpaceManager.manageContent(dtoList, nav, ctx);
		contents = nav.getContentsByLocalParentId(Integer.toString(chosenSpace.getLocalSpaceId()));
		for (Content content : contents) {
			LOG.debug("here content.getName() : " + content.getName() + "\n content.getContentLabel() : " + content.getContentLabel() + "\n content.getLocalContentId() : " + content.getLocalContentId());
		}
		LOG.error("here chosenSpace.getLocalSpaceId() : " + chosenSpace.getLocalSpaceId());
		// Errors from dismissing the dialog are only logged, so the navigation below still
		// happens.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

		} catch (final IllegalArgumentException e) {
			LOG.error(" progressDialog.dismiss() -2- IllegalArgumentException : " + e);
		} catch (final NullPointerException e) {
			LOG.error(" progressDialog.dismiss() -2- NullPointerException : " + e);
		} catch (final Exception e) {
			LOG.error(" progressDialog.dismiss() -2- Exception : " + e);
		}
		// Sends the same extras as openChooseLabelPopupActivity.
		if (choosenInfoContentList != null) {
			final Intent intentClickSpace = new Intent(ctx, ReaderChooseLabelPopup.class);
			intentClickSpace.putExtra("isContent", isContent);
			intentClickSpace.putExtra("filePaths", filePaths);
			intentClickSpace.putExtra("localSpaceId", chosenSpace.getLocalSpaceId());
			intentClickSpace.putExtra("quizLabel", quizLabel);
			if (isQuiz) {
				intentClickSpace.putExtra("isQuiz", true);
				intentClickSpace.putExtra("localContentId", localContentId);
				intentClickSpace.putExtra("saveQuiz", saveQuiz);
				intentClickSpace.putExtra("quizName", quizName);
			}

			startActivity(intentClickSpace);
		}

	}
	
}
