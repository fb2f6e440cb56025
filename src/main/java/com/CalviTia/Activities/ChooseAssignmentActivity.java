/*
 * Lets the user browse external storage and pick one file, then returns that file's absolute path
 * to the caller under the "pathSlcted" extra with RESULT_OK. The "type" extra chooses the title
 * and which file extensions are listed. A single Runnable, mUpdateFiles, rebuilds the list for
 * mDirectory on the main thread. It is posted once at start, again after every navigation click,
 * and whenever the FileObserver reports a create or delete in the watched directory. The current
 * directory and the per-directory scroll positions are static, so a later launch in the same
 * process opens where the last one left off.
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
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.CalviTia.Adapters.ChooseDirAdapter;
import com.CalviTia.Entities.ChooseListtem;
import com.CalviTia.buddy.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChooseAssignmentActivity extends Activity {
	private ChooseDirAdapter adapter;
	/**
	 * Matching files of the current directory, sorted by name; row indexes that fall past the
	 * directories map into this array.
	 */
	private File mFiles[];
	/**
	 * Subdirectories of the current directory, sorted case-insensitively; they fill the rows right
	 * after the optional parent row.
	 */
	private File mDirs[];
	ListView dirList;
	Button selectBtn;
	Intent intent;
	/**
	 * Absolute path of the last clicked directory or file; only a file click sends it back to the
	 * caller.
	 */
	String pathSlcted = "";
	

	/**
	 * Parent of mDirectory, or null at the filesystem root, in which case no "up" row is shown and
	 * row indexes start at the directories.
	 */
	private File mParent;
	
	/**
	 * Values of the "type" intent extra. Any other value leaves the title empty and lists no
	 * files, because neither switch has a default case.
	 */
	public static final int TYPE_ASSIGNMENT = 1;
	public static final int TYPE_VOICENOTE = 2;
	public static final int TYPE_QUIZ = 3;
	
	private int type = TYPE_ASSIGNMENT;
	
	/**
	 * Directory being listed. It is static so it survives the activity, and it is set to the
	 * public Downloads folder only while it is still null.
	 */
	private static File mDirectory;
	/**
	 * Maps a directory's absolute path to the first visible row when the user last left it, so
	 * returning to that directory restores the scroll.
	 */
	private static Map<String, Integer> mPositions = new HashMap<String, Integer>();
	private final Logger LOG = LoggerFactory.getLogger(ChooseAssignmentActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_dir_activity);
		dirList = (ListView) findViewById(R.id.listview_Dir);
		selectBtn=(Button) findViewById(R.id.selectBtn);
		// The select button plays no part in picking a file, because a file click returns at once.
		selectBtn.setVisibility(View.GONE);
		intent=getIntent();
		type = intent.getIntExtra("type", TYPE_ASSIGNMENT);
		
		LOG.debug(String.format("Type: %d", type));

		
		// Listing needs storage that is mounted, either read-write or read-only; otherwise a
		// dialog is shown whose button finishes the activity, and nothing is listed.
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
			// Rebuilds the whole list from disk. It writes all of the list state, so it must run
			// on the main thread through mHandler.
			mUpdateFiles = new Runnable() {
				public void run() {
					Resources res = getResources();
					String appName = res.getString(R.string.app_name);
					String version = res.getString(R.string.version);
					String title = "";
					
					switch (type) {
					case TYPE_ASSIGNMENT:
						title = getString(R.string.chooseAssignment);
						break;
					case TYPE_VOICENOTE:
						title = getString(R.string.importVoice);
						break;
					case TYPE_QUIZ:
						title = getString(R.string.uploadQuiz);
						break;
					}
					
					// The title resource is a format string; String.format ignores any arguments
					// it does not reference.
					ChooseAssignmentActivity.this.setTitle(String.format(title, appName, version, mDirectory));
					
					// For voice notes, the title set just above is replaced by the raw title
					// resource followed by a small size note rendered from HTML.
					if (type == TYPE_VOICENOTE) {
						ChooseAssignmentActivity.this.setTitle(Html.fromHtml(title
								+ " <small><font color='#000000' >"
								+ getString(R.string.voiceNoteSize)
								+ "</font></small>"));
					}
					
					// Update Files 
					mParent = mDirectory.getParentFile();

					// Add directories first
					mDirs = mDirectory.listFiles(new FileFilter() {
						public boolean accept(File file) {
							return file.isDirectory();
						}
					});
					// listFiles returns null when the path is not a readable directory; an empty
					// array keeps the loops and the click indexing working.
					if (mDirs == null) {
						mDirs = new File[0];
					}

					// Next add files
					mFiles = mDirectory.listFiles(new FileFilter() {
						public boolean accept(File file) {
							boolean ok = false;
							if (!file.isDirectory()) {
								// Lower-casing first makes the extension checks case-insensitive,
								// so "SCAN.PDF" matches ".pdf".
								String fname = file.getName().toLowerCase();

								switch (type) {
								case TYPE_ASSIGNMENT:
									if (fname.endsWith(".pdf"))
										ok = true;
									else if (fname.endsWith(".jpg"))
										ok = true;
									else if (fname.endsWith(".gif"))
										ok = true;
									else if (fname.endsWith(".png"))
										ok = true;
									else if (fname.endsWith(".bmp"))
										ok = true;
									else if (fname.endsWith(".webp"))
										ok = true;
									else if (fname.endsWith(".jpeg"))
										ok = true;
									else if (fname.endsWith(".jpg"))
										ok = true;
									break;
								case TYPE_VOICENOTE:
									if (fname.endsWith(".mp3"))
										ok = true;
									else if (fname.endsWith(".amr"))
										ok = true;
									else if (fname.endsWith(".3gp"))
										ok = true;
									else if (fname.endsWith(".mp4"))
										ok = true;
									else if (fname.endsWith(".m4a"))
										ok = true;
									else if (fname.endsWith(".wav"))
										ok = true;
									else if (fname.endsWith(".ogg"))
										ok = true;
									break;
								case TYPE_QUIZ:
									if (fname.endsWith(".zip"))
										ok = true;
									break;
								}
								
							}
							return ok;
						}
					});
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
					for (File dir : mDirs) {
						adapter.add(new ChooseListtem(ChooseListtem.Type.DIR,
								dir.getName()));
					}
					for (File file : mFiles) {
						adapter.add(new ChooseListtem(ChooseListtem.Type.DOC,
								file.getName()));
					}

					// Restores the saved scroll position only after the adapter is refilled, so
					// the saved row exists.
					lastPosition();
				}
			};
			// First listing; later ones come from clicks and file events.
			mHandler.post(mUpdateFiles);

			// The current directory is watched. A CREATE or DELETE there triggers a full relist.
			watchDirectory();
			
			// A touch outside the activity's window finishes it without a result being set.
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

			// The scroll position of the directory being left is saved before mDirectory changes.
			mPositions.put(mDirectory.getAbsolutePath(),
					dirList.getFirstVisiblePosition());

			// Example: with a parent row and 3 directories, position 5 becomes 4 after the offset.
			// That is not below 3, so 4 − 3 selects mFiles[1].
			int parentOffset = (mParent == null) ? 0 : 1;
			if (positon < parentOffset) {
				mDirectory = mParent;
				// The observer is moved to the new directory before the relist, so events from the
				// old directory stop triggering updates.
				watchDirectory();
				mHandler.post(mUpdateFiles);
			} else {
				positon -= parentOffset;
				if (positon < mDirs.length) {
					mDirectory = mDirs[positon];
					watchDirectory();
					mHandler.post(mUpdateFiles);
					Log.d("mDirs[positon]: ", mDirs[positon].getAbsolutePath());
					pathSlcted = mDirs[positon].getAbsolutePath();
				} else {
					positon -= mDirs.length;
					Log.e("*************Absolute File Path************",
							mFiles[positon].getAbsolutePath());
					pathSlcted = mFiles[positon].getAbsolutePath();
					
					// return selected file
					intent.putExtra("pathSlcted", pathSlcted);
		            setResult(Activity.RESULT_OK, intent);
		            finish();
				}
			}
		}
	};

	public void onChooseDirClick(View v) {
	}
	

	
	private Handler mHandler;
	private Runnable mUpdateFiles;
	private FileObserver mDirFileObserver;

	/**
	 * Stops any previous observer and watches only mDirectory for created or deleted entries.
	 * FileObserver delivers events on its own thread, so each event posts a full relist to
	 * mHandler instead of touching the list directly.
	 */
	private void watchDirectory() {
		if (mDirFileObserver != null) {
			mDirFileObserver.stopWatching();
		}
		mDirFileObserver = new FileObserver(mDirectory.getPath(),
				FileObserver.CREATE | FileObserver.DELETE) {

			@Override
			public void onEvent(int event, String path) {
				mHandler.post(mUpdateFiles);
			}
		};
		mDirFileObserver.startWatching();
	}

	/**
	 * Scrolls to the first visible row saved for the current directory, if one was stored; it runs
	 * at the end of every relist.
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
		
		// Saves the scroll position so that reopening this directory later restores it.
		if (mDirectory != null) {
			mPositions.put(mDirectory.getAbsolutePath(), dirList.getFirstVisiblePosition());
		}
	}

	@Override
	protected void onDestroy() {
		// Stops watching so that no further refreshes are posted after the activity is gone.
		if (mDirFileObserver != null) {
			mDirFileObserver.stopWatching();
		}
		super.onDestroy();
	}
}
