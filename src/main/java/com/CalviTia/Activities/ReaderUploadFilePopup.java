/*
 * Lets the user hand one or more files from another app to this app as either content or an
 * assignment, then passes the accepted ones on to ReaderChooseSpacePopup. File paths come from the
 * launching intent through getFilePaths, are shown as a count and a list, and are filtered by
 * extension in onNextClick according to the radio choice. The isContent and officeFound flags are
 * shared between the click handlers and the filter methods. A broadcast with action
 * "finishReaderPopups" closes this screen, and the receiver is registered in onCreate and released
 * in onDestroy.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.CalviTia.Adapters.ReaderFilesListAdapter;
import com.CalviTia.Services.UploadDownloadQueue;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderUploadFilePopup extends Activity {

	final Logger LOG = LoggerFactory.getLogger(ReaderUploadFilePopup.class);
	ArrayList<String> filePaths;
	Context ctx;
	boolean isContent, officeFound;
	TextView txtFilesNo;
	ListView listViewReaderFiles;
	RadioButton radioContent, radioAssignment;
	IntentFilter filterFinish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reader_uploadfile_popup);
		ctx = this;
		new BuddyPreferences(ctx);
		filePaths = new ArrayList<String>();
		// Must run before initUI, which reads filePaths for the count label and the list adapter.
		filePaths = getFilePaths();
		initUI();
		isContent = true; // by default reader will upload a content file
		filterFinish = new IntentFilter("finishReaderPopups");
		// Every registration here is paired with the unregisterReceiver call in onDestroy;
		// dropping either side unbalances the pair.
		registerReceiver(myReceiver, filterFinish);
	}

	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {		
			ReaderUploadFilePopup.this.finish();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
	}

	/**
	 * Builds the path list from the launching intent and handles only ACTION_VIEW,
	 * ACTION_SEND_MULTIPLE and ACTION_SEND; any other action yields an empty list. A URI whose
	 * path starts with "/external/" is resolved through getRealPathFromURI, and any other URI is
	 * used as its decoded path, so "/storage/My%20Docs/a.pdf" becomes "/storage/My Docs/a.pdf".
	 * The view branch tests the decoded path for the prefix, while both send branches test the
	 * encoded one.
	 */
	private ArrayList<String> getFilePaths() {
		ArrayList<String> paths = new ArrayList<String>();
		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			String encodedPath = Uri.decode(uri.getEncodedPath());
			if (encodedPath.startsWith("/external/"))
				paths.add(getRealPathFromURI(uri));
			else
				paths.add(encodedPath);
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			ArrayList<Uri> arr = new ArrayList<Uri>();
			arr = ((ArrayList<Uri>) extras.get(Intent.EXTRA_STREAM));
			for (int i = 0; i < arr.size(); i++) {
				if (arr.get(i).getEncodedPath().startsWith("/external/"))
					paths.add(getRealPathFromURI(arr.get(i)));
				else
					paths.add(Uri.decode(arr.get(i).getEncodedPath()));
			}
		} else if (Intent.ACTION_SEND.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			Uri uri = (Uri) extras.get(Intent.EXTRA_STREAM);
			if (uri.getEncodedPath().startsWith("/external/"))
				paths.add(getRealPathFromURI(uri));
			else
				paths.add(Uri.decode(uri.getEncodedPath()));
		}
		// Every resolved path, including a null one, goes through isInsideAppDataDir, and only
		// paths outside the app's own data directory are returned.
		ArrayList<String> acceptedPaths = new ArrayList<String>();
		for (String path : paths) {
			if (isInsideAppDataDir(path))
				LOG.warn(String.format("ignoring file in app data dir: %s", path));
			else
				acceptedPaths.add(path);
		}
		LOG.debug(String.format("file paths: %s", acceptedPaths.toString()));
		return acceptedPaths;
	}

	/**
	 * Canonical paths resolve ".." segments and symlinks before comparing. The separator suffix
	 * keeps a sibling such as "/data/data/app2" from matching "/data/data/app". A null path is
	 * treated as inside, so it is excluded.
	 */
	private boolean isInsideAppDataDir(String path) {
		if (path == null)
			return true;
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String canonical = new File(path).getCanonicalPath();
			return canonical.equals(dataDir)
					|| canonical.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Queries the URI and reads the MediaColumns.DATA column from the first row. The finally block
	 * closes the cursor even when reading the row throws.
	 */
	private String getRealPathFromURI(Uri uri) {
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		try {
			cursor.moveToFirst();
			int idx = cursor.getColumnIndex(MediaColumns.DATA);
			return cursor.getString(idx);
		} finally {
			cursor.close();
		}
	}

	private void initUI() {
		radioContent = (RadioButton) findViewById(R.id.radioContent);
		radioAssignment = (RadioButton) findViewById(R.id.radioAssignment);
		txtFilesNo = (TextView) findViewById(R.id.txtFilesNo);
		listViewReaderFiles = (ListView) findViewById(R.id.listViewReaderFiles);
		// With three accepted paths the label reads "3 " followed by the files string.
		txtFilesNo.setText(filePaths.size() + " " + getString(R.string.files));
		setListAdapter();
	}

	private void setListAdapter() {
		ReaderFilesListAdapter adapter = new ReaderFilesListAdapter(ctx,
				filePaths, true);
		listViewReaderFiles.setAdapter(adapter);
	}

	/**
	 * Clears the other radio button by hand so that only one of the two stays checked. It records
	 * the choice in isContent, which onNextClick reads.
	 */
	public void onRadioClick(View v) {
		switch (v.getId()) {
		case R.id.radioContent:
			radioAssignment.setChecked(false);
			isContent = true;
			break;
		case R.id.radioAssignment:
			radioContent.setChecked(false);
			isContent = false;
			break;
		}
		// Re-reads the paths from the intent, so a list narrowed by an earlier onNextClick under
		// the other type is restored before it is filtered again.
		filePaths = getFilePaths();
	}

	/**
	 * Checks in order: an empty user name, then an invalid license, and each shows a toast and
	 * stops. Otherwise it filters filePaths by the chosen type and replaces the field with the
	 * result.
	 */
	public void onNextClick(View v) {
		if (BuddyPreferences.getUserName().isEmpty()) {
			AlertBuilder.showToast(ctx, getString(R.string.readerNotSignedIn));
		} else if (!BuddyPreferences.isLicenseValid()) {
			LOG.warn("----- EXPIRED USER ---- received push notification");
			AlertBuilder.showToast(ctx, getString(R.string.licenseExpired));
		} else {
			// Reset before filtering because only discardContentWrongFormats sets it to true.
			officeFound = false;
			if (!isContent)
				filePaths = discardAssignmentWrongFormats(filePaths);
			else
				filePaths = discardContentWrongFormats(filePaths);

			// A docx or pptx file blocks the step while the upload queue service has not started.
			// If no file survives filtering, nothing opens, and the only feedback is the
			// wrong-format toast.
			if (!UploadDownloadQueue.serviceStarted && officeFound)
				AlertBuilder.showToast(ctx, getString(R.string.mustOpenApp));
			else if (filePaths.size() != 0) {
				Intent intent = new Intent(ctx, ReaderChooseSpacePopup.class);
				intent.putExtra("isContent", isContent);
				intent.putExtra("filePaths", filePaths);
				startActivity(intent);
			}
		}
	}

	/**
	 * The extension is the text after the last dot and is compared without regard to case. For
	 * example, "/sdcard/notes.v2.PDF" gives "PDF" and is kept. A path with no dot gives the whole
	 * path as its extension and is rejected. The names of rejected files, taken after the last
	 * "/", are reported together in one toast.
	 */
	private ArrayList<String> discardAssignmentWrongFormats(
			ArrayList<String> paths) {
		ArrayList<String> newPaths = new ArrayList<String>();
		ArrayList<String> wrongFormats = new ArrayList<String>();
		for (int i = 0; i < paths.size(); i++) {
			String[] splitArr = paths.get(i).split("\\.");
			String extension = splitArr[splitArr.length - 1];
			String fileName = paths.get(i).substring(
					paths.get(i).lastIndexOf("/") + 1);
			if (!extension.trim().equalsIgnoreCase("pdf")
					&& !extension.trim().equalsIgnoreCase("jpg")
					&& !extension.trim().equalsIgnoreCase("jpeg")
					&& !extension.trim().equalsIgnoreCase("webp")
					&& !extension.trim().equalsIgnoreCase("gif")
					&& !extension.trim().equalsIgnoreCase("png")
					&& !extension.trim().equalsIgnoreCase("bmp"))
				wrongFormats.add(fileName);
			else
				newPaths.add(paths.get(i));
		}
		if (wrongFormats.size() > 0) {
			LOG.debug(String.format("wrong formats for assignment:  %s", wrongFormats.toString()));
			AlertBuilder.showToast(ctx, getString(R.string.assignWrongFormat)
					+ " " + wrongFormats.toString());
		}
		LOG.debug(String.format("discardAssignmentWrongFormat ended with file paths: %s", newPaths.toString()));
		return newPaths;
	}

	/**
	 * Works like discardAssignmentWrongFormats, but its accepted list also includes docx and pptx,
	 * video formats and audio formats.
	 */
	private ArrayList<String> discardContentWrongFormats(
			ArrayList<String> paths) {
		ArrayList<String> newPaths = new ArrayList<String>();
		ArrayList<String> wrongFormats = new ArrayList<String>();
		for (int i = 0; i < paths.size(); i++) {
			String[] splitArr = paths.get(i).split("\\.");
			String extension = splitArr[splitArr.length - 1];
			String fileName = paths.get(i).substring(
					paths.get(i).lastIndexOf("/") + 1);
			if (!extension.trim().equalsIgnoreCase("pdf")
					&& !extension.trim().equalsIgnoreCase("docx")
					&& !extension.trim().equalsIgnoreCase("pptx")
					&& !extension.trim().equalsIgnoreCase("jpg")
					&& !extension.trim().equalsIgnoreCase("jpeg")
					&& !extension.trim().equalsIgnoreCase("webp")
					&& !extension.trim().equalsIgnoreCase("gif")
					&& !extension.trim().equalsIgnoreCase("png")
					&& !extension.trim().equalsIgnoreCase("bmp")
					&& !extension.trim().equalsIgnoreCase("mp4")
					&& !extension.trim().equalsIgnoreCase("3gp")
					&& !extension.trim().equalsIgnoreCase("avi")
					&& !extension.trim().equalsIgnoreCase("wmv")
					&& !extension.trim().equalsIgnoreCase("aac")
					&& !extension.trim().equalsIgnoreCase("wav")
					&& !extension.trim().equalsIgnoreCase("m4a")
					&& !extension.trim().equalsIgnoreCase("flac")
					&& !extension.trim().equalsIgnoreCase("mp3")
					&& !extension.trim().equalsIgnoreCase("mid")
					&& !extension.trim().equalsIgnoreCase("xmf")
					&& !extension.trim().equalsIgnoreCase("mxmf")
					&& !extension.trim().equalsIgnoreCase("rtttl")
					&& !extension.trim().equalsIgnoreCase("rtx")
					&& !extension.trim().equalsIgnoreCase("ota")
					&& !extension.trim().equalsIgnoreCase("imy")
					&& !extension.trim().equalsIgnoreCase("ogg"))
				wrongFormats.add(fileName);
			else {
				newPaths.add(paths.get(i));
				// A surviving docx or pptx file sets officeFound, which onNextClick uses to
				// require the upload queue service.
				if (extension.trim().equalsIgnoreCase("docx")
						|| extension.trim().equalsIgnoreCase("pptx"))
					officeFound = true;
			}
		}
		if (wrongFormats.size() > 0) {
			LOG.debug(String.format("wrong formats for content:  %s", wrongFormats.toString()));
			AlertBuilder.showToast(ctx, getString(R.string.contentWrongFormat)
					+ " " + wrongFormats.toString());
		}
		LOG.debug(String.format("discardContentWrongFormat ended with file paths: %s", newPaths.toString()));
		return newPaths;
	}

}
