/*
 * Lets the user pick an existing label or type a new one for a set of picked files (saved as
 * content or assignments) or for a quiz, then stores them under the chosen space. onCreate reads
 * the intent extras, and initUI fills the header, the picked-files list and the de-duplicated
 * label list. onDoneClick settles chosenLabel, which radio clicks in ContentLabelsListAdapter also
 * write, then calls either publishQuiz or UploadFileLocally. The background step classifies each
 * path with getFileType, saves a Content record, its space relation and status, and copies the
 * file into a per-user folder. onPostExecute queues tasks for docx/pptx, sends analytics events,
 * and broadcasts so other screens close or refresh.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.CalviTia.Adapters.ReaderFilesListAdapter;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Quiz.QuizManager;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;
import com.artifex.mupdf.AsyncTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderChooseLabelPopup extends Activity {

	final Logger LOG = LoggerFactory.getLogger(ReaderChooseLabelPopup.class);

	Context ctx;
	EditText etNewLabel;
	ListView listViewLabels, listViewFiles;
	ImageView imgContentLogo, imgSpace;
	TextView txtContentType, txtSpaceName;

	int localSpaceId;
	/**
	 * Label applied to every saved item; set by a radio click, by the quiz's preset label the
	 * first time its row is drawn, or replaced in onDoneClick by non-empty typed text.
	 */
	String chosenLabel;
	/**
	 * When false, picked PDFs and images are classified as assignments rather than content by
	 * getFileType.
	 */
	boolean isContent;
	/**
	 * Read without a null check by setFilesListAdapter and the upload task, so non-quiz callers
	 * must pass this extra.
	 */
	ArrayList<String> filePaths;
	List<String> contentLabels;
	Navigator nav;
	/**
	 * Result string doInBackground returns when a copy fails; onPostExecute compares against it to
	 * show the low-memory alert.
	 */
	private static final String ERROR = "18";
	/**
	 * Codes returned by getFileType; 0 means no rule matched and lands in the upload switch's
	 * default branch.
	 */
	private static final int TYPE_IMAGE = 10;
	private static final int TYPE_PDF = 11;
	private static final int TYPE_VIDEO = 12;
	private static final int TYPE_AUDIO = 14;
	private static final int TYPE_WORD = 15;
	private static final int TYPE_PPT = 17;
	private static final int TYPE_ASSIGNMENT = 18;
	Space selectedSpace;
	private boolean isQuiz = false;
	private boolean saveQuiz = false;
	private String quizLabel = "";
	private String quizName = "";
	private String localContentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before setContentView so the landscape request and the quiz extras are in place
		// before the layout is inflated.
		isQuiz = getIntent().getBooleanExtra("isQuiz", false);

		if (isQuiz) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			localContentId = getIntent().getStringExtra("localContentId");
			saveQuiz = getIntent().getBooleanExtra("saveQuiz", false);
			quizLabel = getIntent().getStringExtra("quizLabel");
			quizName = getIntent().getStringExtra("quizName");
		}

		setContentView(R.layout.reader_choose_label_popup);

		ctx = this;
		nav = Navigator.getInstance(ctx);
		contentLabels = new ArrayList<String>();

		isContent = getIntent().getBooleanExtra("isContent", false);
		filePaths = getIntent().getStringArrayListExtra("filePaths");
		localSpaceId = getIntent().getIntExtra("localSpaceId", 0);
		// Defaults to space id 0 when the extra is missing; initUI calls getName on the result
		// without a null check.
		selectedSpace = nav.getSpaceByLocalID(localSpaceId);

		initUI();
	}

	private void initUI() {

		listViewLabels = (ListView) findViewById(R.id.listViewLabels);
		listViewFiles = (ListView) findViewById(R.id.lVFiles);
		imgContentLogo = (ImageView) findViewById(R.id.imgContentLogo);
		imgSpace = (ImageView) findViewById(R.id.imgSpaceReader);
		txtContentType = (TextView) findViewById(R.id.txtContentType);
		txtSpaceName = (TextView) findViewById(R.id.txtSpaceNameReader);
		etNewLabel = (EditText) findViewById(R.id.etNewLabel);

		// Quiz mode takes precedence over isContent when choosing the header text and icon.
		if (isQuiz) {
			txtContentType.setText(getString(R.string.typeQuiz));
			imgContentLogo.setImageDrawable(getResources().getDrawable(R.drawable.quiz_add));
			// Pre-filling the text field matters because onDoneClick prefers typed text over any
			// radio choice.
			if (quizLabel != null && !quizLabel.isEmpty())
				etNewLabel.setText(quizLabel);
		} else if (isContent) {
			txtContentType.setText(getString(R.string.content));
			imgContentLogo.setImageDrawable(getResources().getDrawable(R.drawable.content_add));
		} else {
			txtContentType.setText(getString(R.string.typeAssignment));
			imgContentLogo.setImageDrawable(getResources().getDrawable(R.drawable.assignment_small));
		}
		txtSpaceName.setText(selectedSpace.getName().trim());

		// Fill space image
		String imagePath = Environment.getExternalStorageDirectory() + "/".concat(ctx.getString(R.string.app_name))
				.concat("/").concat(BuddyPreferences.getUserName()).concat("/").concat("SpaceImages/img")
				.concat(String.valueOf(localSpaceId).trim()).concat(".png");
		// Path is <external storage>/<app name>/<user>/SpaceImages/img<id>.png, e.g. space 7 gives
		// .../SpaceImages/img7.png; if absent, the layout's default image stays.
		File imgFile = new File(imagePath);
		if (imgFile.exists()) {
			Bitmap thumbnail = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			imgSpace.setImageBitmap(thumbnail);
		}

		// Quizzes have no picked files, so the files list is left empty.
		if (!isQuiz) {
			// Files list
			setFilesListAdapter();
		}

		// Labels list
		setContentLabels();
		setLabelsListAdapter();

	}

	/**
	 * Copies the space's labels into contentLabels, dropping exact (case-sensitive) duplicates and
	 * keeping first-seen order.
	 */
	private void setContentLabels() {

		new ArrayList<String>();
		List<String> labels = nav.getContentLabelsByLocalSpaceId(localSpaceId);

		for (int i = 0; i < labels.size(); i++) {
			if (!contentLabels.contains(labels.get(i))) {
				contentLabels.add(labels.get(i));
			}
		}
	}

	/**
	 * Filling the ListView with the list of picked files absolute paths.
	 */
	private void setFilesListAdapter() {
		ReaderFilesListAdapter adapter = new ReaderFilesListAdapter(ctx, filePaths, false);
		listViewFiles.setAdapter(adapter);
	}

	/**
	 * The adapter shares the contentLabels list; in quiz mode the loop selects the last label
	 * matching quizLabel ignoring case, so the list scrolls to it.
	 */
	private void setLabelsListAdapter() {
		ContentLabelsListAdapter adapter = new ContentLabelsListAdapter(ctx, contentLabels);
		listViewLabels.setAdapter(adapter);

		if (isQuiz && quizLabel != null) {

			for (int i = 0; i < contentLabels.size(); i++) {
				if (contentLabels.get(i).equalsIgnoreCase(quizLabel)) {
					LOG.trace("scrolling to position: " + i);
					listViewLabels.setSelection(i);
				}
			}

		}
	}

	/**
	 * Needs either a radio choice or typed text; trimmed typed text overrides the radio label,
	 * e.g. radio "Math" plus typed " Week 2 " saves "Week 2".
	 */
	public void onDoneClick(View v) {
		if (null == chosenLabel && etNewLabel.getText().toString().trim().isEmpty()) {
			AlertBuilder.showToast(ctx, getString(R.string.chooseLabel));
		} else {

			if (!etNewLabel.getText().toString().trim().isEmpty())
				chosenLabel = etNewLabel.getText().toString().trim();

			LOG.debug(String.format("chosen label: %s", chosenLabel));

			if (isQuiz) {
				publishQuiz();
			} else {
				// Parameters are ignored by doInBackground, so an empty array is passed.
				new UploadFileLocally().execute(new String[0]);
			}
		}
	}

	/**
	 * Saves every picked file off the UI thread and then finishes the flow on it; the per-file
	 * lists below share indexes with filePaths.
	 */
	private class UploadFileLocally extends AsyncTask<String, String, String> {

		int uploadType;
		/**
		 * Created by the field initializer, so the indeterminate, non-cancelable dialog appears as
		 * soon as the task is constructed in onDoneClick.
		 */
		ProgressDialog pd = ProgressDialog.show(ctx, getString(R.string.uploadingContent),
				getString(R.string.pleaseWait), true, false);
		/**
		 * Holds only the last file's subtype; initalTypes keeps one per file for the analytics
		 * events.
		 */
		String initalType = "";
		/**
		 * One entry per processed file, in filePaths order; onPostExecute reads them with the same
		 * index.
		 */
		ArrayList<String> names;
		ArrayList<Long> localContentIds;
		ArrayList<String> initalTypes = new ArrayList<String>();

		public UploadFileLocally() {
			LOG.info("Uploading file");
			names = new ArrayList<String>();
			localContentIds = new ArrayList<Long>();

		}

		@Override
		protected String doInBackground(String... params) {

			// For each path, the name and entry point come from the last path segment, e.g.
			// "/sdcard/Docs/report.v2.pdf" gives entry "report.v2.pdf" and name "report" (text
			// before the first dot).
			String type = "";
			String contentName = "";
			String contentEntryPoint = "";
			String contentStatus = "true";
			for (int i = 0; i < filePaths.size(); i++) {

				// Reset each pass so only Word and PowerPoint files end up with status "waiting".
				contentStatus = "true";
				uploadType = getFileType(filePaths.get(i));

				LOG.debug(String.format("uploadType: %d", uploadType));

				switch (uploadType) {
				case TYPE_AUDIO:
					type = "audio";
					contentEntryPoint = filePaths.get(i).substring(filePaths.get(i).lastIndexOf("/") + 1);
					contentName = contentEntryPoint.split("\\.")[0];
					initalType = "audio";
					break;
				// Word and PowerPoint files are recorded as pdf with a ".pdf" entry point, e.g.
				// "notes.docx" gives "notes.pdf"; they are not copied here, and onPostExecute
				// queues an upload task for them.
				case TYPE_WORD:
					type = "pdf";
					String dotetier = filePaths.get(i).substring(filePaths.get(i).lastIndexOf("/") + 1);
					contentName = dotetier.split("\\.")[0];
					contentEntryPoint = dotetier.split("\\.")[0] + ".pdf";
					contentStatus = "waiting";
					initalType = "docx";
					break;
				case TYPE_PPT:
					type = "pdf";
					String dotetier1 = filePaths.get(i).substring(filePaths.get(i).lastIndexOf("/") + 1);
					contentName = dotetier1.split("\\.")[0];
					contentEntryPoint = dotetier1.split("\\.")[0] + ".pdf";
					contentStatus = "waiting";
					initalType = "pptx";
					break;
				case TYPE_ASSIGNMENT:
					type = "assignment";
					contentEntryPoint = filePaths.get(i).substring(filePaths.get(i).lastIndexOf("/") + 1);
					LOG.debug(String.format("Content EntryPoint: %s", contentEntryPoint));
					contentName = contentEntryPoint.split("\\.")[0];
					initalType = "assignment";
					break;
				case TYPE_VIDEO:
					type = "video";
					contentEntryPoint = filePaths.get(i).substring(filePaths.get(i).lastIndexOf("/") + 1);
					contentName = contentEntryPoint.split("\\.")[0];
					initalType = "video";
					break;
				case TYPE_PDF:
					type = "pdf";
					contentEntryPoint = filePaths.get(i).substring(filePaths.get(i).lastIndexOf("/") + 1);
					String[] names = contentEntryPoint.split("\\.");
					contentName = names[0];
					LOG.debug(String.format("contentEntryPoint: %s", contentEntryPoint));
					LOG.debug(String.format("contentName: %s", names[0]));
					initalType = "pdf";
					break;

				case TYPE_IMAGE:
					type = "image";
					contentEntryPoint = filePaths.get(i).substring(filePaths.get(i).lastIndexOf("/") + 1);
					contentName = contentEntryPoint.split("\\.")[0];
					initalType = "image";
					break;
				// Unrecognised files are still saved, with type "unknowntype" and an empty
				// subtype.
				default:
					type = "unknowntype";
					contentEntryPoint = filePaths.get(i).substring(filePaths.get(i).lastIndexOf("/") + 1);
					contentName = contentEntryPoint.split("\\.")[0];
					initalType = "";
				}

				// Create content with basic data
				Content content = new Content();

				// Set content name
				content.setName(contentName);

				// Set content type
				content.setAppType(type);

				// Set content label
				content.setContentLabel(chosenLabel);

				// Set content orientation
				content.setOreStringaion("3");

				// Set content entry point
				content.setEntryPoString(contentEntryPoint);

				// Set content timestamp
				content.setContentTimeStamp("");

				// Set content owner
				content.setContentOwner(BuddyPreferences.getUserID().trim());

				// Set content permission
				content.setContentPermission("1");

				// Set content as new
				content.setIsNewContent("true");

				// Set content sub type
				content.setDescription(initalType);

				// Set content path
				content.setCurrentVersion(filePaths.get(i));

				// Set content owner
				content.setContentOwnerUserName(BuddyPreferences.getUserName());

				// Set file size
				content.setFileSize(String.valueOf(new File(filePaths.get(i)).length()));

				// this.names is the task's list; the PDF case declares a local array with the same
				// name inside the switch.
				this.names.add(contentName);
				initalTypes.add(initalType);

				// Save content and relation locally
				localContentIds.add(nav.saveContent(content));
				// One id is appended per pass, so get(i) is this file's id; it is narrowed to int
				// through its string form, which throws if the id exceeds int range.
				content.setLocalContentId(Integer.parseInt(String.valueOf(localContentIds.get(i))));

				LOG.debug(String.format("localcontentID: %d", localContentIds.get(i)));
				LOG.debug(String.format("localSpaceID: %s", localSpaceId));

				// Save relation in database
				nav.saveRelationsByLocalIDs(String.valueOf(localContentIds.get(i)), String.valueOf(localSpaceId));

				// Set content status ("waiting" for documents still to be converted)
				nav.updateContentStatusWithLocalID(Integer.parseInt(String.valueOf(localContentIds.get(i))),
						contentStatus);

				// Get destination unzipping directory
				String destDirectory = Environment.getExternalStorageDirectory().toString().concat("/")
						.concat(ctx.getString(R.string.app_name)).concat("/").concat(BuddyPreferences.getUserName())
						.concat("/").concat(content.getName()).concat(String.valueOf(localContentIds.get(i)))
						.concat("unzipped/");

				// Update file path in database
				content.setFilePath(destDirectory);
				// Folder is <storage>/<app>/<user>/<name><id>unzipped/, e.g. name "report" with id
				// 42 gives .../report42unzipped/; recorded even for documents that are not copied.
				nav.updateContentFilePathByLocalId(content.getLocalContentId(), destDirectory);

				// Special in case this content is (word, ppt) document, will be
				// uploaded later
				if (uploadType != TYPE_PPT && uploadType != TYPE_WORD) {
					// Copy the file from its location to the directory where
					// it's stored locally
					try {
						LOG.debug(String.format("FM destDirectory: %s", destDirectory));
						File oldF = new File(filePaths.get(i));

						// Create the destination directory if it doesn't exist
						File destinationDirectory = new File(destDirectory);
						// Creates any missing folders; an existing folder is left as it is.
						destinationDirectory.mkdirs();

						// Create a new file in the new location
						File destination = new File(Environment.getExternalStorageDirectory().toString()
								.concat("/").concat(ctx.getString(R.string.app_name)).concat("/")
								.concat(BuddyPreferences.getUserName()).concat("/").concat(content.getName())
								.concat(String.valueOf(localContentIds.get(i))).concat("unzipped/")
								.concat(content.getEntryPoString()));
						// Destination is the folder above plus the entry point, so the copy keeps
						// the original file name.
						FileManager.getInstance(nav, ctx).copyDirectory(oldF, destination);

						// Update file path in database
						nav.updateContentFilePathByLocalId(Integer.parseInt(String.valueOf(localContentIds.get(i))),
								destDirectory);
					} catch (IOException e) {
						// Rolls back this file's content row, relation and annotations, then stops
						// the loop; files saved in earlier passes stay saved.
						LOG.warn("Error copying", e);
						nav.deleteContentByLocalId(Integer.parseInt(String.valueOf(localContentIds.get(i))));
						nav.deleteRelationByContentId(Integer.parseInt(String.valueOf(localContentIds.get(i))));
						nav.deleteAnnotationsForContent(String.valueOf(localContentIds.get(i)));
						nav.deleteFavAnnotationsForContent(String.valueOf(localContentIds.get(i)));
						return ERROR;
					}

					LOG.debug("finished copying file");
				}

				// Only images, PDFs and videos get a thumbnail; assignments, audio and documents
				// do not.
				if (uploadType == TYPE_IMAGE || uploadType == TYPE_PDF || uploadType == TYPE_VIDEO) {
					nav.extractContentThumbnail(content);
				}
			}
			// A null result means every file was saved.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Errors from dismissing the dialog are logged so the rest of this method still runs.
			super.onPostExecute(result);
			// Remove process dialog
			try {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} catch (IllegalArgumentException e) {
				LOG.error(" pd.dismiss() -2- IllegalArgumentException : " + e);
			} catch (NullPointerException e) {
				LOG.error(" pd.dismiss() -2- NullPointerException : " + e);
			} catch (Exception e) {
				LOG.error(" pd.dismiss() -2- Exception : " + e);
			}

			if (result != null) {
				if (result.trim().equals(ERROR)) {
					AlertBuilder.displayAlert(ctx.getString(R.string.error), ctx.getString(R.string.deviceMemoryLow),
							ctx);
				}
			} else {
				// Type is recomputed per file because uploadType only holds the last file's type.
				for (int i = 0; i < filePaths.size(); i++) {

					uploadType = getFileType(filePaths.get(i));

					// Each Word or PowerPoint file becomes a task carrying its original path,
					// name, new content id and space id, with the current time as priority.
					if (uploadType == TYPE_PPT || uploadType == TYPE_WORD) {

						Task task = new Task();

						// Set file path
						task.setLink(filePaths.get(i));

						// Set file name
						task.setfileName(names.get(i));

						// Set task priority
						task.setPriority(String.valueOf(System.currentTimeMillis()));

						// Set content ID
						task.setContentID(String.valueOf(localContentIds.get(i)));

						// Set space ID
						task.setSpaceID(String.valueOf(localSpaceId));

						// Send action
						if (uploadType == TYPE_WORD) {

							task.setType("uploadDocx");

							// Analytics event per file, labelled with the subtype and the space
							// name.
							EasyTracker.getInstance(ctx).send(MapBuilder
									.createEvent("Upload Content", "Content Type: Docx",
											"Space name: " + selectedSpace.getName(), null)
									.build());
						}
						if (uploadType == TYPE_PPT) {
							task.setType("uploadPptx");

							EasyTracker.getInstance(ctx).send(MapBuilder
									.createEvent("Upload Content", "Content Type: Pptx",
											"Space name: " + selectedSpace.getName(), null)
									.build());
						}

						// Without a bound service no task is queued, and the content keeps its
						// "waiting" status.
						if (ExecuteBind.mBoundDownloadService != null) {
							ExecuteBind.mBoundDownloadService.addTask(task);
						}
					} else {
						EasyTracker.getInstance(ctx)
								.send(MapBuilder.createEvent("Upload Content", "Content Type: " + initalTypes.get(i),
										"Space name: " + selectedSpace.getName(), null).build());
					}
				}
			}

			// Finish opening popups
			Intent finish = new Intent();
			// Tells other open reader popups to close.
			finish.setAction("finishReaderPopups");
			ctx.sendBroadcast(finish);

			// uploadType is the last file's type here; a single non-document file saved
			// successfully is opened immediately, while several files or a single docx/pptx lead
			// to the space's browse screen.
			if (filePaths.size() == 1 && uploadType != TYPE_WORD && uploadType != TYPE_PPT) {
				if (result == null && localContentIds.size() == 1) {
					Intent intent = new Intent();
					intent.setAction("closeFile");
					ctx.sendBroadcast(intent);

					// Open the uploaded content immediately
					Content content = nav.getContentByLocalID(Integer.parseInt(String.valueOf(localContentIds.get(0))));

					Intent i = nav.openContentWithID(content, String.valueOf(localSpaceId));
					startActivity(i);
				}
			} else {
				// Switch back to contents tab to view content
				Intent iTabs = new Intent();
				iTabs.setAction("finishTabs");
				ctx.sendBroadcast(iTabs);
				// The browse tab is stored before the browse screen starts so the space opens on
				// that tab.
				BuddyPreferences.setSpaceCurrentTab(String.valueOf(InsideSpaceMainActivity.TAB_BROWSE));
				Intent in = new Intent(ctx, SpaceBrowseExpandableActivity.class);
				in.putExtra("spaceID", String.valueOf(localSpaceId));
				startActivity(in);
			}
			Intent intent = new Intent();
			intent.setAction("updateUI");
			ctx.sendBroadcast(intent);
			// Stays open only when a single file failed, leaving the error alert above this popup;
			// e.g. three files always finish, one failed file does not.
			if (result == null || filePaths.size() != 1) {
				finish();
			}
		}
	};

	/**
	 * Classifies by the text after the last dot, checked in order: pdf, docx, pptx, images, then
	 * media; a path with no dot uses the whole path and usually yields 0.
	 */
	private int getFileType(String filePath) {

		String[] arr = filePath.split("\\.");

		String extension = arr[arr.length - 1];

		int uploadType = 0;

		LOG.debug("extension: " + extension);

		MediaMetadataRetriever metaRetriver;
		metaRetriver = new MediaMetadataRetriever();

		try {
			// Failure is only logged, so files that are not media still get classified by
			// extension.
			metaRetriver.setDataSource(filePath);
		} catch (Exception e) {
			LOG.error("Not media");
		}

		// PDFs and images become assignments when isContent is false.
		if (extension.trim().equalsIgnoreCase("pdf")) {
			if (isContent) {
				uploadType = TYPE_PDF;
			} else {
				uploadType = TYPE_ASSIGNMENT;
			}
		} else if (extension.trim().equalsIgnoreCase("docx")) {
			uploadType = TYPE_WORD;
		} else if (extension.trim().equalsIgnoreCase("pptx")) {
			uploadType = TYPE_PPT;
		} else if (extension.trim().equalsIgnoreCase("jpg") || extension.trim().equalsIgnoreCase("jpeg")
				|| extension.trim().equalsIgnoreCase("gif") || extension.trim().equalsIgnoreCase("png")
				|| extension.trim().equalsIgnoreCase("bmp") || extension.trim().equalsIgnoreCase("webp")) {
			if (isContent) {
				uploadType = TYPE_IMAGE;
			} else {
				uploadType = TYPE_ASSIGNMENT;
			}
		} else {
			// Video only when the file really has a video track; otherwise it may be audio
			if ((extension.trim().equalsIgnoreCase("mp4") || extension.trim().equalsIgnoreCase("3gp")
					|| extension.trim().equalsIgnoreCase("avi") || extension.trim().equalsIgnoreCase("wmv"))
					&& null != metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)) {
				uploadType = TYPE_VIDEO;
			} else {

				if ((extension.trim().equalsIgnoreCase("mp4") || extension.trim().equalsIgnoreCase("3gp")
						|| extension.trim().equalsIgnoreCase("aac") || extension.trim().equalsIgnoreCase("wav")
						|| extension.trim().equalsIgnoreCase("m4a") || extension.trim().equalsIgnoreCase("flac")
						|| extension.trim().equalsIgnoreCase("mp3") || extension.trim().equalsIgnoreCase("mid")
						|| extension.trim().equalsIgnoreCase("xmf") || extension.trim().equalsIgnoreCase("mxmf")
						|| extension.trim().equalsIgnoreCase("rtttl") || extension.trim().equalsIgnoreCase("rtx")
						|| extension.trim().equalsIgnoreCase("ota") || extension.trim().equalsIgnoreCase("imy")
						|| extension.trim().equalsIgnoreCase("ogg") || extension.trim().equalsIgnoreCase("mkv"))) {
					if (null == metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)) {
						uploadType = TYPE_AUDIO;
					}
				}
			}
		}

		try {
			// Released in its own try so a release failure still returns the computed type.
			metaRetriver.release();
		} catch (Exception e) {
			LOG.warn("Could not release media retriever", e);
		}

		return uploadType;
	}

	/**
	 * Shows one radio row per label and tracks which single row is checked.
	 */
	private class ContentLabelsListAdapter extends BaseAdapter {

		ArrayList<String> labels;
		Context ctx;
		/**
		 * One flag per label, parallel to labels; at most one is true.
		 */
		ArrayList<Boolean> selectionList;

		public ContentLabelsListAdapter(Context con, List<String> contentLabels) {

			// Cast is valid because contentLabels is created as an ArrayList in onCreate; both
			// names refer to the same list.
			labels = (ArrayList<String>) contentLabels;
			this.ctx = con;
			selectionList = new ArrayList<Boolean>();

			// Init all elements with false
			selectionList = initSelectionList(contentLabels);
		}

		@Override
		public int getCount() {
			return labels.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.reader_choose_label_row, parent, false);
			}

			TextView txtLabel = (TextView) row.findViewById(R.id.txtContentLabel);
			txtLabel.setText(labels.get(position));

			RadioButton radioLabel = (RadioButton) row.findViewById(R.id.radioContentLabel);

			// The preset quiz label is selected only while chosenLabel is unset, so once the user
			// picks another row it is not forced back.
			if (isQuiz && quizLabel != null) {
				if (labels.get(position).equalsIgnoreCase(quizLabel)) {
					if (null == chosenLabel) {
						selectionList.set(position, true);
						chosenLabel = labels.get(position);
					}
				}
			}

			// Rows are reused, so the checked state is reapplied from selectionList on every bind.
			radioLabel.setChecked(selectionList.get(position));

			radioLabel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears all flags before marking this row; in quiz mode it also empties the
					// text field so onDoneClick does not override the choice with the preset
					// label.
					if (((RadioButton) v).isChecked()) {
						chosenLabel = labels.get(position);
						selectionList = initSelectionList(labels);
						selectionList.set(position, true);

						if (isQuiz) {
							etNewLabel.setText("");
						}
					}
					// Redraws every row so the previously checked one is unchecked.
					notifyDataSetChanged();
				}
			});

			return row;
		}
	}

	/**
	 * Returns a new list of false flags, one per label.
	 */
	private ArrayList<Boolean> initSelectionList(List<String> contentLabels) {
		ArrayList<Boolean> selectionList = new ArrayList<Boolean>();

		for (int i = 0; i < contentLabels.size(); i++) {
			selectionList.add(false);
		}

		return selectionList;
	}

	/**
	 * Checks the quiz name for clashes in this space, then publishes under chosenLabel; a clash
	 * shows a toast and returns with the popup still open.
	 */
	private void publishQuiz() {

		if (localContentId == null) {
			localContentId = "";
		}
		if (quizName == null) {
			quizName = "";
		}
		LOG.debug("localContentId " + localContentId);
		LOG.debug("localspaceId " + localSpaceId);
		QuizManager quizManager = new QuizManager(ctx);
		// A saved quiz that already has a server id is published as a new quiz (id cleared), but
		// only if its name is unused in this space.
		if (localContentId != null && !localContentId.isEmpty()) {
			Content quizContent = nav.getContentByLocalID(Integer.parseInt(localContentId));
			if (quizContent.getServerContentID() != null && !quizContent.getServerContentID().isEmpty()) {
				LOG.debug("quiz already has been published");
				if (quizManager.quizNameExists(quizName, String.valueOf(localSpaceId))) {
					// show error
					AlertBuilder.showToast(ctx, getString(R.string.quizNameAlreadyExists) + " " + quizName.trim()
							+ " " + getString(R.string.inThisSpace));
					return;
				} else {
					localContentId = "";
				}
			} else {
				// A saved but unpublished quiz keeps its id unless it belongs to another space, in
				// which case it is treated as new.
				LOG.debug("quiz already has been saved but not published");
				Space parentSpace = nav.getContentParentSpace(localContentId);
				if (parentSpace != null && localSpaceId != parentSpace.getLocalSpaceId()) {
					localContentId = "";
				}
				if (quizManager.quizNameExists(quizName, String.valueOf(localSpaceId), localContentId)) {
					// show error
					AlertBuilder.showToast(ctx, getString(R.string.quizNameAlreadyExists) + " " + quizName.trim()
							+ " " + getString(R.string.inThisSpace));
					return;
				}
			}
		} else {
			LOG.debug("quiz has not been saved before");
			if (quizManager.quizNameExists(quizName, String.valueOf(localSpaceId))) {
				// show error
				AlertBuilder.showToast(ctx, getString(R.string.quizNameAlreadyExists) + " " + quizName.trim() + " "
						+ getString(R.string.inThisSpace));
				return;
			} else {
				localContentId = "";
			}
		}
		// On success, the broadcasts close the quiz screen and the reader popups before this
		// activity finishes.
		quizManager.publishQuiz(String.valueOf(localSpaceId), localContentId, chosenLabel, saveQuiz);

		Intent intent = new Intent();
		intent.setAction("finishQuiz");
		ctx.sendBroadcast(intent);

		Intent intent2 = new Intent();
		intent2.setAction("finishReaderPopups");
		ctx.sendBroadcast(intent2);
		finish();
	}
}
