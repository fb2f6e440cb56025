/*
 * Lets the user browse external storage, listing subdirectories and .pdf, .xps and .cbz files, and
 * pick a directory that holds an HTML entry. Clicking a directory both opens it and records it as
 * the selection. onChooseDirClick then checks that selection and returns it to the caller under
 * "pathSlcted" with RESULT_OK. One Runnable rebuilds the list on the main thread, and a
 * FileObserver on the current directory re-posts it on any create or delete. The current directory
 * and the scroll positions are static, so they carry across launches in the same process.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.CalviTia.Adapters.ChooseDirAdapter;
import com.CalviTia.Entities.ChooseListtem;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.buddy.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ChooseDirActivity extends Activity {

	private ChooseDirAdapter adapter;
	private File mFiles[];
	private File mDirs[];
	ListView dirList;

	Intent intent;
	/**
	 * Absolute path of the last clicked row, directory or file; onChooseDirClick accepts it only
	 * if it is a directory.
	 */
	String pathSlcted = "";

	/**
	 * Null at the filesystem root; there the "up" row is omitted and row indexes start at the
	 * directories.
	 */
	private File mParent;

	/**
	 * Kept static across launches; it starts at the public Downloads folder only while it is still
	 * null.
	 */
	private static File mDirectory;
	/**
	 * Absolute directory path mapped to the first visible row saved when the user left that
	 * directory.
	 */
	private static Map<String, Integer> mPositions = new HashMap<String, Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_dir_activity);
		dirList = (ListView) findViewById(R.id.listview_Dir);
		intent = getIntent();

		// Without mounted storage (read-write or read-only), only a dialog is shown, and its
		// button finishes the activity.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(
					this);
			alertdialogbuilder.setTitle(R.string.no_media_warning);
			alertdialogbuilder.setMessage(R.string.no_media_hint);
			AlertDialog alertdialog = alertdialogbuilder.create();
			alertdialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.dismiss),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					});
			alertdialog.show();
		} else {
			if (mDirectory == null)
				mDirectory = Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

			adapter = new ChooseDirAdapter(getLayoutInflater());

			dirList.setAdapter(adapter);
			dirList.setOnItemClickListener(itemClickListener);

			mHandler = new Handler();
			// Rebuilds titles, arrays and adapter rows from disk; it always runs through mHandler
			// on the main thread.
			mUpdateFiles = new Runnable() {
				public void run() {
					Resources res = getResources();
					String appName = res.getString(R.string.app_name);
					String version = res.getString(R.string.version);
					String title = getString(R.string.chooseDirectory);
					ChooseDirActivity.this.setTitle(String.format(title,
							appName, version, mDirectory));

					mParent = mDirectory.getParentFile();

					// Add directories first
					mDirs = mDirectory.listFiles(new FileFilter() {
						public boolean accept(File file) {
							return file.isDirectory();
						}
					});
					if (mDirs == null) {
						mDirs = new File[0];
					}

					// Next add files
					mFiles = mDirectory.listFiles(new FileFilter() {
						public boolean accept(File file) {
							boolean ok = false;
							// Only non-directories are tested, and the name is lower-cased first,
							// so "Book.CBZ" passes.
							if (!file.isDirectory()) {
								String fname = file.getName().toLowerCase();
								if (fname.endsWith(".pdf"))
									ok = true;
								if (fname.endsWith(".xps"))
									ok = true;
								if (fname.endsWith(".cbz"))
									ok = true;
							}
							return ok;
						}
					});
					// listFiles gives null for an unreadable directory; an empty array keeps the
					// loops and the click indexing valid.
					if (mFiles == null) {
						mFiles = new File[0];
					}

					// Sort files
					Arrays.sort(mFiles, new Comparator<File>() {
						public int compare(File arg0, File arg1) {
							return arg0.getName().compareToIgnoreCase(
									arg1.getName());
						}
					});

					// Sort dirs
					Arrays.sort(mDirs, new Comparator<File>() {
						public int compare(File arg0, File arg1) {
							return arg0.getName().compareToIgnoreCase(
									arg1.getName());
						}
					});

					// Clear and add to adapter
					adapter.clear();
					if (mParent != null) {
						adapter.add(new ChooseListtem(ChooseListtem.Type.PARENT,
								getString(R.string.upOneLevel)));

					}
					for (File dir : mDirs)
						adapter.add(new ChooseListtem(ChooseListtem.Type.DIR,
								dir.getName()));
					for (File file : mFiles)
						adapter.add(new ChooseListtem(ChooseListtem.Type.DOC,
								file.getName()));

					lastPosition();
				}
			};
			mHandler.post(mUpdateFiles);

			watchDirectory();
			setFinishOnTouchOutside(true);

		}
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int positon,
				long arg3) {

			Log.e("ChooseDirActivity",
					"*************onListItemClick************  position: "
							+ positon);

			mPositions.put(mDirectory.getAbsolutePath(),
					dirList.getFirstVisiblePosition());

			// Example: at the root there is no parent row, so the offset is 0, and position 2 with
			// 4 directories opens mDirs[2].
			int parentOffset = (mParent == null) ? 0 : 1;
			if (positon < parentOffset) {
				mDirectory = mParent;
				watchDirectory();
				mHandler.post(mUpdateFiles);
			} else {
				positon -= parentOffset;
				if (positon < mDirs.length) {
					// Opening a directory also makes it the current selection, so the select
					// button can then return it.
					mDirectory = mDirs[positon];
					watchDirectory();
					mHandler.post(mUpdateFiles);
					Log.d("mDirs[positon]: ", mDirs[positon].getAbsolutePath());
					pathSlcted = mDirs[positon].getAbsolutePath();
				} else {
					positon -= mDirs.length;
					Log.e("*************Absolute File Path************",
							mFiles[positon].getAbsolutePath());
					// A file click only records the path, and onChooseDirClick then rejects it
					// because it is not a directory.
					pathSlcted = mFiles[positon].getAbsolutePath();
				}
			}
		}
	};

	/**
	 * Handler for the select button. It returns the selection only when it is a directory, and
	 * otherwise shows a toast and keeps the activity open.
	 */
	public void onChooseDirClick(View v) {
		if (!new File(pathSlcted).isDirectory()) {
			AlertBuilder.showToast(this,
					getString(R.string.pleaseChooseDirectory));
			return;
		}

		Log.e("*************onChooseDirClick**********", "selected path: "
				+ pathSlcted);

		File dir = new File(pathSlcted);

		boolean isHTML = false;
		// The directory qualifies if any entry's name contains "html" anywhere, such as
		// "index.html" or a folder named "html".
		if (dir.isDirectory()) {
			File[] innerFiles = dir.listFiles();
			// listFiles() returns null for unreadable directories
			if (innerFiles != null) {
				for (int i = 0; i < innerFiles.length; i++) {
					if (innerFiles[i].getName().contains("html")) {
						isHTML = true;
					}
				}
			}
		}
		if (!isHTML) {
			AlertBuilder.showToast(this,
					getString(R.string.pleaseChooseDirectoryHTML));
		} else {
			// The launching intent is reused as the result and carries the chosen directory's
			// absolute path.
			intent.putExtra("pathSlcted", pathSlcted);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}

	}

	private Handler mHandler;
	private Runnable mUpdateFiles;
	private FileObserver mDirFileObserver;

	/**
	 * Replaces any earlier observer, so only the current directory is watched. Events arrive on
	 * the observer's own thread and are posted to mHandler for a full relist.
	 */
	private void watchDirectory() {
		if (mDirFileObserver != null)
			mDirFileObserver.stopWatching();
		mDirFileObserver = new FileObserver(mDirectory.getPath(),
				FileObserver.CREATE | FileObserver.DELETE) {

			@Override
			public void onEvent(int event, String path) {
				mHandler.post(mUpdateFiles);
			}
		};
		mDirFileObserver.startWatching();
	}

	@Override
	protected void onDestroy() {
		// Stops the observer so no relist is posted after the activity is destroyed.
		if (mDirFileObserver != null)
			mDirFileObserver.stopWatching();
		super.onDestroy();
	}

	/**
	 * Restores the scroll position saved for the current directory, if any, once the adapter has
	 * been refilled.
	 */
	private void lastPosition() {
		String p = mDirectory.getAbsolutePath();
		if (mPositions.containsKey(p)) {
			dirList.setSelection(mPositions.get(p));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the first visible row so that this directory reopens at the same place.
		if (mDirectory != null)
			mPositions.put(mDirectory.getAbsolutePath(), dirList
					.getFirstVisiblePosition());
	}
}
