/*
 * Plays a locally stored video or audio file with play, pause, seek and skip controls, and shows
 * the timed notes tied to it. onCreate builds the player, the controls and a popup note list, then
 * starts GetVideoAnnots, which loads the user's notes for this content, files each under its
 * whole-second mark in the shared annotation manager, and then calls playSong to open the file. A
 * once-a-second timer copies notes filed under the playhead's current second into the popup list,
 * while a 100 ms handler loop keeps the seek bar and time labels current. Playback starts once the
 * player is prepared and, for video, once the frame size is known. A social feed fragment beside
 * the player slides in and out on touches and on orientation changes.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.CalviTia.Adapters.AllAnnotsListAdapter;
import com.CalviTia.Adapters.CustomDynamicListAdapter;
import com.CalviTia.AsyncTasks.DeleteDecryptedContent;
import com.CalviTia.AsyncTasks.ScrollFeederTask;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Managers.AnnotationsManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.SocialFeeder.SocialFeederFragment;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.Utils.Utilities;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Picasso;
import com.fenranix.annotation.AnnotaionInfo;
import com.fenranix.annotation.AnnotaionUpdate;
import com.fenranix.annotation.AnnotationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvovel.training.android.androidpaint.Shape;
import jalvovel.training.android.androidpaint.StickyNote;

/**
 * The activity registers itself as the listener on the MediaPlayer, the SeekBar, the SurfaceHolder
 * and the annotation manager, so all of their callbacks arrive on this one instance.
 */
public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener,
		SurfaceHolder.Callback, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener, AnnotaionUpdate {

	final Logger LOG = LoggerFactory.getLogger(VideoActivity.class);

	private SeekBar songProgressBar;
	private TextView songTitleLabel;
	private TextView songCurrentDurationLabel;
	private TextView songTotalDurationLabel;
	private ImageButton btnPlay;
	private ImageButton btnForward;
	private ImageButton btnBackward;
	private ImageButton btnAddNote;
	private Utilities utilities;
	AnnotationManager annotationManager;
	/**
	 * Server ID of one note to jump to after loading, read from the intent; when it is null,
	 * playSong skips the jump.
	 */
	String annotationServerID;
	IntentFilter filter;
	ImageView image;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	private MediaPlayer mp;
	SocialFeederFragment fragment;
	View menu;
	/**
	 * When true, the comments dialog for the jumped-to note is opened as well.
	 */
	boolean showComments;
	/**
	 * Playback starts only when this flag and mIsVideoReadyToBePlayed are both true, or, for
	 * audio, once the player is prepared.
	 */
	private boolean mIsVideoSizeKnown;
	private boolean mIsVideoReadyToBePlayed;

	private String contentLocalID;
	private String videoUrl;

	AnnotationsManager annotationsManager;
	Navigator nav;

	public static final int ALLANNOTS = 0;
	public static final int NOTES = 1;
	public static final int BOOKMARKS = 2;
	public static final int HIGHLIGHTS = 3;
	public static final int FAVS = 4;
	public static final int REFERENCES = 5;

	public static final int FILTER_ALL = 6;
	public static final int FILTER_PAGE = 7;

	public boolean restAnnotaions = true;
	public int annotationTimeFrame = 0;

	/**
	 * Set in onBackPressed so that onError stops reopening the file once the user leaves.
	 */
	boolean backPressed = false;

	/**
	 * Created on the UI thread when the activity is built, so mUpdateTimeTask always runs on the
	 * UI thread.
	 */
	private Handler mHandler = new Handler();

	// 5 seconds is the default value to go forward or backward
	private int seekForwardTime = 5000;
	private int seekBackwardTime = 5000;

	/**
	 * Loads this user's notes for the content off the UI thread, then files them and starts
	 * playback on the UI thread. The progress dialog is shown from a field initializer, so
	 * constructing the task must happen on the UI thread.
	 */
	public class GetVideoAnnots extends AsyncTask<String, String, String> {
		List<AnnotationEntity> annots = new ArrayList<AnnotationEntity>();
		/**
		 * The dialog is indeterminate and cannot be cancelled, so the screen stays blocked until
		 * onPostExecute dismisses it.
		 */
		ProgressDialog pd = ProgressDialog.show(ctx, getString(R.string.loading), getString(R.string.pleaseWait), true,
				false);

		public GetVideoAnnots() {
			LOG.info("Getting video annots");
		}

		@Override
		protected String doInBackground(String... params) {
			annots = nav.getAnnotationByContentIDForUser(contentLocalID);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onCreate finished the screen of a content not stored here; its player is released.
			if (isFinishing())
				return;
			// Resets the manager before filing the loaded notes, so the pages hold only this
			// load's results.
			annotationManager.resetAnnotations();

			for (int i = 0; i < annots.size(); i++) {
				Shape s = new Shape();
				s.setContentLocalID(annots.get(i).getContentID());

				// For video, the page number is the second of playback. The timer looks pages up
				// by getCurrentPosition() / 1000, so a note on page "12" is picked up while the
				// playhead is between 12000 and 12999 ms. A non-numeric page string throws here.
				s.setPageNo(Integer.parseInt(annots.get(i).getPageNum()));

				AnnotaionInfo info = new AnnotaionInfo();
				info.setContent(annots.get(i).getDescription());
				// Colour, stroke and position are zeroed; these notes are shown in the list, not
				// drawn at a place on a page.
				info.setrgb(0, 0, 0);
				info.setStrokeThickness(0);
				info.setShowX(0);
				info.setShowY(0);
				info.setLocalID(annots.get(i).getId());
				info.setSubject(annots.get(i).getType());
				// Type 8 is the same type the add-note button gives to new notes.
				info.setType(8);
				info.setUserID(annots.get(i).getUserID());
				info.setUserName(annots.get(i).getUserName());
				// Only the exact word "Public", after trimming spaces, marks a note public; any
				// other value, including a different letter case, makes it private.
				if (annots.get(i).getPrivacy().trim().equals("Public")) {
					info.setPublicNote(true);
				} else {
					info.setPublicNote(false);
				}
				s.setInfo(info);
				annotationManager.addAnnotationsToPage(Integer.parseInt(annots.get(i).getPageNum()), s);
			}

			pd.dismiss();

			// Playback starts only after every note is filed, so the first timer tick can already
			// find them.
			playSong();
		}

	}

	private Context ctx = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_socialfeeder);
		LOG.trace("Video activity started");

		lruCache = new CustomLruCache(ctx);
		picasso = new Picasso.Builder(ctx).memoryCache(lruCache).build();

		nav = Navigator.getInstance(ctx);
		annotationsManager = new AnnotationsManager(ctx, nav);

		// The intent must carry contentLocalID as a numeric string; parseInt below throws on
		// anything else.
		contentLocalID = getIntent().getExtras().getString("contentLocalID");
		videoUrl = getIntent().getExtras().getString("url");
		localContent = nav.getContentByLocalID(Integer.parseInt(contentLocalID));
		if (localContent == null) {
			finish();
		}

		annotationServerID = getIntent().getExtras().getString("annotationServerID");
		showComments = getIntent().getExtras().getBoolean("showComments");

		// Points the shared annotation manager at this content before any notes are added to it.
		AnnotationManager.getInstance(ctx).resetAnnotations();
		AnnotationManager.getInstance(ctx).contentLocalID = contentLocalID;
		AnnotationManager.getInstance(ctx).contentType = 0;

		btnPlay = (ImageButton) findViewById(R.id.btnPlay);
		btnForward = (ImageButton) findViewById(R.id.btnForward);
		btnBackward = (ImageButton) findViewById(R.id.btnBackward);
		btnAddNote = (ImageButton) findViewById(R.id.btnPlaylist);

		songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
		songTitleLabel = (TextView) findViewById(R.id.songTitle);
		songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
		songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
		mPreview = (SurfaceView) findViewById(R.id.surfaceView1);
		holder = mPreview.getHolder();

		holder.addCallback(this);
		// Older Android releases need this setting for MediaPlayer to push frames into the
		// surface; newer ones set it automatically.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mp = new MediaPlayer();
		utilities = new Utilities();
		annotationManager = AnnotationManager.getInstance(this);
		annotationManager.setUpdateListner(this);

		// When isAudio is set, onPrepared starts playback without waiting for a video size.
		isAudio = getIntent().getExtras().getBoolean("isAudio");

		songProgressBar.setOnSeekBarChangeListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnVideoSizeChangedListener(this);
		mp.setOnPreparedListener(this);
		mp.setOnErrorListener(this);

		// The task is only scheduled in playSong, with a 1000 ms period. Timer threads cannot
		// touch views, so each tick posts its work to the UI thread.
		scheduledTask = new TimerTask() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (mp.isPlaying()) {
							// Example: at 45300 ms the lookup is for page 45. A null result means
							// no notes are filed for that second.
							List<Shape> s = annotationManager.getAnnotationsByPage(mp.getCurrentPosition() / 1000);

							if (s != null && mp.isPlaying()) {
								for (Shape shape : s) {
									listAnnotAdapter.addData(shape);
									shape.setDialogShown(true);
								}

							}
						}
					}
				});

			}
		};

		// Toggles between pause and play, and swaps the icon to match the new state.
		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// check for already playing
				if (mp.isPlaying()) {
					if (mp != null) {
						mp.pause();
						// Changing button image to play button
						btnPlay.setImageResource(R.drawable.play_btn);
					}
				} else {
					// Resume song
					if (mp != null) {
						mp.start();
						// Changing button image to pause button
						btnPlay.setImageResource(R.drawable.pause_btn);
					}
				}
			}
		});

		// A TimerTask can be scheduled only once, so playSong must run only once for each
		// activity.
		scheduledTimer = new Timer();

		// Example: at 58000 ms of a 60000 ms file, 58000 + 5000 exceeds the duration, so the
		// player seeks to 60000 instead.
		btnForward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// get current song position
				int currentPosition = mp.getCurrentPosition();
				// check if seekForward time is lesser than song duration
				if (currentPosition + seekForwardTime <= mp.getDuration()) {
					// forward song
					mp.seekTo(currentPosition + seekForwardTime);
				} else {
					// forward to end position
					mp.seekTo(mp.getDuration());
				}
			}
		});

		// Example: at 3000 ms, 3000 - 5000 is below zero, so the player seeks to 0.
		btnBackward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// get current song position
				int currentPosition = mp.getCurrentPosition();
				// check if seekBackward time is greater than 0 sec
				if (currentPosition - seekBackwardTime >= 0) {
					// backward song
					mp.seekTo(currentPosition - seekBackwardTime);
				} else {
					// backward to starting position
					mp.seekTo(0);
				}
			}
		});

		// Pauses playback and creates an empty sticky note at the current second. It files the
		// note with the manager, then opens the drawing screen on that second so the user can
		// write the note.
		btnAddNote.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				mp.pause();
				// Change button image to play button
				btnPlay.setImageResource(R.drawable.play_btn);

				// Example: at 12750 ms the note is filed under page 12.
				int pageno = mp.getCurrentPosition() / 1000;

				annotationManager.setShapeObjectToBeCreated(AnnotationManager.SHAPE_STICKY_NOTE);
				Shape currentGraphicObject = new StickyNote(VideoActivity.this, view);
				currentGraphicObject.setSelected(true);
				currentGraphicObject.setVisiable(true);
				annotationManager.setShapemenuclicked(true);
				annotationManager.setShapeSelected(true);

				float x = 0, y = 0;

				// The note is created at the origin, as with loaded notes, whose positions are
				// also zero.
				currentGraphicObject.createShape(x, y);
				annotationManager.addAnnotationsToPage(pageno, currentGraphicObject);
				currentGraphicObject.setContentLocalID(contentLocalID);
				// Loaded notes carry their stored ID, while a new one gets "-1".
				currentGraphicObject.getInfo().setLocalID("-1");
				currentGraphicObject.getInfo().setType(8);

				currentGraphicObject.setPageNo(pageno);

				Intent intent = new Intent();
				intent.setClass(VideoActivity.this, DrawingActivity.class);
				// The drawing screen receives the same second the note was filed under.
				intent.putExtra("page", pageno);
				intent.putExtra("mode", 0);
				intent.putExtra("Drawing", 2);
				intent.putExtra("contentLocalID", contentLocalID);
				startActivity(intent);
			}
		});

		menu = findViewById(R.id.menuVideo);
		slctedAnnots = new ArrayList<AnnotationEntity>();
		allAnnots = new ArrayList<AnnotationEntity>();
		notesAnnots = new ArrayList<AnnotationEntity>();
		highLightAnnots = new ArrayList<AnnotationEntity>();
		bookmarksAnnots = new ArrayList<AnnotationEntity>();

		// The fragment gets the player and the play button so that it can control playback from
		// the feed.
		fragment = (SocialFeederFragment) getFragmentManager().findFragmentById(R.id.socialFeederFragment);
		if (fragment != null && fragment.isInLayout()) {
			LOG.debug(String.format("Setting Fragment params: %d", SocialFeederFragment.Activities.Video.ordinal()));
			fragment.setLocalContentID(contentLocalID);
			fragment.setMenuView(menu);
			fragment.setMediaPlayer(mp);
			fragment.setPlayBtn(btnPlay);
			fragment.setAttachedActivity(SocialFeederFragment.Activities.Video.ordinal());
		}
		fragment.scroll();
		// Draws the notes filed under page "0" onto the video surface.
		AnnotationManager.getInstance(this).drawAnnotationsOnPage("0", mPreview);

		fragment.scrollView.setVisibility(View.INVISIBLE);

		// Runs asynchronously; the file is opened only when this load finishes.
		new GetVideoAnnots().execute();

		// Builds the popup that lists notes as the timer reaches their seconds. The list starts
		// empty and grows through listAnnotAdapter.addData.
		list = new ListView(this);

		ViewGroup.LayoutParams layParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		list.setLayoutParams(layParams);

		popUp = new PopupWindow(this);
		ArrayList<Shape> shapesList = new ArrayList<Shape>();

		listAnnotAdapter = new CustomDynamicListAdapter(this, shapesList);
		list.setAdapter(listAnnotAdapter);

		popUp.setContentView(list);
		popUp.setBackgroundDrawable(null);
		// With the popup not focusable, key events and the back button still reach the activity.
		popUp.setFocusable(false);
		popUp.setWidth(600);
		popUp.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popUp.setTouchable(true);
		popUp.setOutsideTouchable(false);

		// The feed task runs only on a fresh start, not when the activity is restored from saved
		// state.
		if (savedInstanceState == null) {
			(new ScrollFeederTask(fragment, 2)).execute();
		}
	}

	CustomLruCache lruCache;
	Picasso picasso;

	Content localContent;

	TimerTask scheduledTask;

	Timer scheduledTimer;

	ListView list;
	PopupWindow popUp;
	CustomDynamicListAdapter listAnnotAdapter;

	List<AnnotationEntity> slctedAnnots;
	List<AnnotationEntity> allAnnots;
	List<AnnotationEntity> notesAnnots;
	List<AnnotationEntity> highLightAnnots;
	List<AnnotationEntity> bookmarksAnnots;
	AllAnnotsListAdapter adapter;

	List<AnnotationEntity> othersAllAnnots;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	boolean isAudio = false;

	/**
	 * Resets the player, starts the note timer, and opens the file through a descriptor. It then
	 * prepares the player synchronously, updates the labels and starts the progress loop. Any
	 * exception is printed, and the method still goes on to the note jump and the surface sizing.
	 */
	public void playSong() {
		LOG.info("Playing video/audio");
		try {
			mp.reset();
			if (scheduledTimer != null) {
				scheduledTimer.scheduleAtFixedRate(scheduledTask, 0, 1000);
			}

			LOG.debug(String.format("videoURL: %s", videoUrl));
			// Removes the file URL prefix so that the rest can be opened as a file path.
			videoUrl = videoUrl.replace("file:///", "");
			File f = new File(videoUrl);
			if (f.getParentFile().exists() == false) {
				LOG.debug("*******VIDEO: PARENT FILE DOESNOT EXIST*********");
				f.getParentFile().mkdirs();
			}
			// Opening through a descriptor lets the player read a file in the app's private
			// directory.
			FileInputStream fileInputStream = new FileInputStream(videoUrl);
			mp.setDataSource(fileInputStream.getFD());
			mp.setDisplay(holder);
			mp.prepare();

			mp.setOnCompletionListener(this);
			mp.setOnPreparedListener(this);
			mp.setOnVideoSizeChangedListener(this);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setOnBufferingUpdateListener(this);

			mp.setOnErrorListener(this);

			String songTitle = new File(videoUrl).getName();
			songTitleLabel.setText(songTitle);

			btnPlay.setImageResource(R.drawable.pause_btn);
			// Setting the flag here lets onVideoSizeChanged start playback as soon as a size
			// arrives.
			mIsVideoReadyToBePlayed = true;
			songProgressBar.setProgress(0);
			// The bar works in percent, with 0 to 100 covering the whole file.
			songProgressBar.setMax(100);

			updateProgressBar();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Display the annotation passed in the intent, fetching it from the server if not stored locally
		if (annotationServerID != null) {
			LOG.debug("annotationServerID: " + annotationServerID);
			AnnotationEntity anE = nav.getAnnotationByServerID(annotationServerID);
			if (anE == null) {
				// The task reads annotationServerID itself; the null passed in is replaced by the
				// server's reply.
				new GetAnnotation(anE).execute();
			} else {
				seekAnnotation(anE);
				if (showComments) {
					annotationsManager.openCommentsDialog(anE);
				}

			}
		}

		handleVideoAspectRatio();
	}

	/**
	 * Fills the window width and sets the height to keep the video's shape. Example: for a
	 * 1280x720 video in a 1080 px wide window, the height is 720 / 1280 * 1080 = 607.5, truncated
	 * to 607.
	 */
	private void handleVideoAspectRatio() {
		int videoWidth = mp.getVideoWidth();
		int videoHeight = mp.getVideoHeight();
		int windowWidth = getWindowManager().getDefaultDisplay().getWidth();

		ViewGroup.LayoutParams lp = mPreview.getLayoutParams();
		lp.width = windowWidth;
		lp.height = (int) (((float) videoHeight / (float) videoWidth) * (float) windowWidth);

		mPreview.setLayoutParams(lp);
	}

	/**
	 * Update timer on seekbar
	 * */
	public void updateProgressBar() {
		// Each run of mUpdateTimeTask posts itself again, so the loop continues until
		// removeCallbacks removes every pending post of it.
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Runnable that refreshes the progress bar and time labels
	 * */
	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			// Reads the total length and the current position, both in milliseconds.
			long totalDuration = mp.getDuration();
			long currentDuration = mp.getCurrentPosition();

			// Displaying Total Duration time
			songTotalDurationLabel.setText("" + utilities.milliSecondsToTimer(totalDuration));
			// Displaying time completed playing
			songCurrentDurationLabel.setText("" + utilities.milliSecondsToTimer(currentDuration));

			// Updating progress bar
			int progress = utilities.getProgressPercentage(currentDuration, totalDuration);
			// The percentage matches the bar's maximum of 100 set in playSong.
			songProgressBar.setProgress(progress);

			// Running this again after 100 milliseconds
			mHandler.postDelayed(this, 100);
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

	}

	/**
	 * When user starts moving the progress handler
	 * */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message Handler from updating progress bar
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * When user stops moving the progress hanlder
	 * */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The loop stays stopped while seeking. progressToTimer turns the 0 to 100 bar value back
		// into milliseconds from the total duration.
		mHandler.removeCallbacks(mUpdateTimeTask);
		int totalDuration = mp.getDuration();
		int currentPosition = utilities.progressToTimer(seekBar.getProgress(), totalDuration);
		// forward or backward to certain seconds
		mp.seekTo(currentPosition);
		// update timer progress again
		updateProgressBar();
	}

	/**
	 * Resets the play button when playback is completed
	 * */
	@Override
	public void onCompletion(MediaPlayer player) {
		// Only the icon is reset; the position stays at the end until the user seeks or plays
		// again.
		btnPlay.setImageResource(R.drawable.play_btn);
	}

	@Override
	public void onDestroy() {
		// Removes pending progress updates before releasing the player, so no queued run can query
		// a released player.
		LOG.trace("Video: onDestroy started");
		super.onDestroy();
		mHandler.removeCallbacks(mUpdateTimeTask);
		mp.release();
		annotationManager.resetAnnotations();
		// Cancelling the Timer ends its thread, so the note task never runs again.
		scheduledTimer.cancel();
		picasso.shutdown();

		if (popUp != null)
			popUp.dismiss();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A size of zero means no video frame size is known yet, as with audio, so playback is not
		// started from here.
		if (width == 0 || height == 0) {
			return;
		}
		mIsVideoSizeKnown = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	private void startVideoPlayback() {
		mp.start();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		LOG.debug(String.format("onError: what %d , extra: %d", what, extra));
		if (!backPressed) {
			mp.reset();
			try {
				LOG.debug(String.format("videoURL: %s", videoUrl));
				videoUrl = videoUrl.replace("file:///", "");
				File f = new File(videoUrl);
				if (f.getParentFile().exists() == false) {
					LOG.debug("*******VIDEO: PARENT FILE DOESNOT EXIST*********");
					f.getParentFile().mkdirs();
				}
				FileInputStream fileInputStream = new FileInputStream(videoUrl);
				mp.setDataSource(fileInputStream.getFD());
				mp.setDisplay(holder);
				mp.prepare();

			} catch (IllegalArgumentException e1) {
				LOG.error("Error ", e1);
			} catch (SecurityException e1) {
				LOG.error("Error ", e1);
			} catch (IllegalStateException e1) {
				LOG.error("Error ", e1);
			} catch (IOException e1) {
				LOG.error("Error ", e1);
			}

			mp.setOnCompletionListener(this);
			mp.setOnPreparedListener(this);
			mp.setOnVideoSizeChangedListener(this);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setOnBufferingUpdateListener(this);

			mp.setOnErrorListener(this);

			String songTitle = new File(videoUrl).getName();
			songTitleLabel.setText(songTitle);

			btnPlay.setImageResource(R.drawable.pause_btn);
			mIsVideoReadyToBePlayed = true;
			songProgressBar.setProgress(0);
			songProgressBar.setMax(100);

			updateProgressBar();
		}

		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		LOG.debug(String.format("onPrepared: Total duration: %d", mp.getDuration()));
		mIsVideoReadyToBePlayed = true;

		popUp.showAtLocation((View) findViewById(R.id.mainlayout), Gravity.NO_GRAVITY, 20, 100);

		if (mIsVideoReadyToBePlayed && (mIsVideoSizeKnown || isAudio)) {
			startVideoPlayback();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	Toast currentToast;

	@Override
	public void onAnnotationUpdate() {
		LOG.trace("onAnnotationUpdate started");

	}

	@Override
	public void onShowFeeHandDoneMenu() {

	}

	@Override
	public void onFreeHandStart() {

	}

	/**
	 * Passes every event on to the views first, then slides the feed back when a touch lands left
	 * of a threshold while it is out. On resolution-2 devices the limit is a fixed x value; on
	 * other devices, touches above yVar use the image width and touches below it use the ribbon
	 * width. Example: a landscape touch at x 400 on a resolution-2 device slides the feed back,
	 * since 400 < 550.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		super.dispatchTouchEvent(ev);

		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int yVar = Math.round(getResources().getDimension(R.dimen.socialFeederPortraitY));
		int xVar;
		int xVarRibbon;

		if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (DeviceManager.getResolution(ctx) == 2) {
				if (x < 550) {
					if (fragment.scrollClass.isMenuOut()) {
						fragment.scroll();
					}
				}
			} else {
				xVar = Math.round(getResources().getDimension(R.dimen.socialFeederLandscapeXImg));
				xVarRibbon = Math.round(getResources().getDimension(R.dimen.socialFeederLandscapeXRibbon));
				if (y > yVar && x < xVarRibbon) {
					if (fragment.scrollClass.isMenuOut()) {
						fragment.scroll();
					}
				}
				if (y < yVar && x < xVar) {
					if (fragment.scrollClass.isMenuOut()) {
						fragment.scroll();
					}
				}
			}
		} else {
			if (DeviceManager.getResolution(ctx) == 2) {
				if (x < 150) {
					if (fragment.scrollClass.isMenuOut()) {
						fragment.scroll();
					}
				}
			} else {
				xVar = Math.round(getResources().getDimension(R.dimen.socialFeederPortraitX));
				xVarRibbon = Math.round(getResources().getDimension(R.dimen.socialFeederPortraitXRibbon));
				if (y > yVar && x < xVarRibbon) {
					if (fragment.scrollClass.isMenuOut()) {
						fragment.scroll();
					}
				}
				if (y < yVar && x < xVar) {
					if (fragment.scrollClass.isMenuOut()) {
						fragment.scroll();
					}
				}
			}
		}

		// Returning false does not block anything, because super has already dispatched the event.
		return false;
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity. The flag set next keeps onError from reopening the file
		// while the screen closes.
		super.onBackPressed();
		backPressed = true;
		mp.stop();
		annotationManager.resetAnnotations();
		// Stops further note ticks at once; the Timer itself is cancelled later in onDestroy.
		scheduledTask.cancel();
		if (currentToast != null) {
			currentToast.cancel();
		}

		// delete unzipped folder from protected directory if not owner
		if (!localContent.getContentOwner().trim().equals(BuddyPreferences.getUserID())) {

			String exportFilePath = ctx.getFilesDir().toString().concat("/").concat(localContent.getName().trim())
					.concat(contentLocalID).concat("unzipped/");

			(new DeleteDecryptedContent(ctx, exportFilePath, false)).execute();
		}
	}

	/**
	 * Reached only by touches that no view consumed. Each finger lift toggles between play and
	 * pause.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {

			// check for already playing
			if (mp.isPlaying()) {
				mp.pause();
				// Changing button image to play button
				btnPlay.setImageResource(R.drawable.play_btn);
			} else {
				// Resume song
				mp.start();
				// Changing button image to pause button
				btnPlay.setImageResource(R.drawable.pause_btn);
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		LOG.trace("onPause started");
		// The slide and add-note buttons stay disabled until onResume, so no note can be started
		// while the screen is paused.
		super.onPause();
		
		//Disable sliding menu
		if(fragment != null && fragment.btnSlide != null)
			fragment.btnSlide.setEnabled(false);
		if(btnAddNote != null)
			btnAddNote.setEnabled(false);
		
		// Stops the progress loop and pauses playback. onResume restarts the loop, but playback
		// stays paused until the user resumes it.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mp.pause();
		btnPlay.setImageResource(R.drawable.play_btn);
	}

	@Override
	protected void onResume() {
		LOG.trace("onResume started");
		
		//Make slider enabled
		if(fragment != null && fragment.btnSlide != null)
			fragment.btnSlide.setEnabled(true);
		btnAddNote.setEnabled(true);
		
		// Also runs right after onCreate, so the progress loop starts before the notes load.
		super.onResume();
		updateProgressBar();
		// Records the server and space IDs of the content now open, with the current time in
		// milliseconds as a string.
		BuddyPreferences.setCurrentContentData(localContent.getServerContentID(), localContent.getSpaceContentID(),
				String.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Builds a short custom toast with the sender's thumbnail, the note text and a "from:" line.
	 * The toast is kept in currentToast so that onBackPressed can cancel it.
	 */
	public void showToast(String userID, String userName, String content) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_layout_id));

		image = (ImageView) layout.findViewById(R.id.image);

		if (userID != null) {
			String imgURL = BuddyPreferences.getBaseURL().concat("api/users/DownloadUserThumbnail/")
					.concat(userID.trim());
			// The cached thumbnail is dropped first, so each toast loads the current photo.
			picasso.invalidate(imgURL);
			picasso.load(imgURL)
					.transform(new RoundedCornerTransformation(10, 1))
					.placeholder(ctx.getResources().getDrawable(R.drawable.profile_photo)).into(image);
		}

		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(content);

		TextView textby = (TextView) layout.findViewById(R.id.textdoneby);
		String textbyuser = "<font color=#ffffff>from: </font> <font color=#04b3d2>"
				+ (userName == null ? null : TextUtils.htmlEncode(userName))
				+ "</font>";
		textby.setText(Html.fromHtml(textbyuser));

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.TOP | Gravity.LEFT, 20, 100);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		currentToast = toast;
		toast.show();
		LOG.debug(String.format("Showing anootaion on: %d", annotationTimeFrame));

	}

	/**
	 * Seeks one second before the note's mark and plays. Example: a note on page 12 seeks to (12 -
	 * 1) * 1000 = 11000 ms. A toast is shown only when the note belongs to another user.
	 */
	public void seekAnnotation(AnnotationEntity annotE) {
		LOG.debug("seekAnnotation");
		// move to video position
		LOG.trace(String.format("Annot current position : %s", annotE.getPageNum()));
		mp.seekTo((Integer.parseInt(annotE.getPageNum()) - 1) * 1000);
		LOG.trace(String.format("Seek To: : %d", (Integer.parseInt(annotE.getPageNum()) - 1)
				* 1000));
		mp.start();
		btnPlay.setImageResource(R.drawable.pause_btn);

		LOG.debug(String.format("userID: %s", annotE.getUserID()));
		if (!annotE.getUserID().trim().equals(BuddyPreferences.getUserID().trim())) {
			// show a toast here with the annot
			showToast(annotE.getUserID(), annotE.getUserName(), annotE.getDescription());
		}
	}

	/**
	 * Fetches one note from the server by annotationServerID. If its content is stored locally, it
	 * points the note at the local content ID and saves it, then jumps to the note. The progress
	 * dialog is shown in the constructor, so the task must be created on the UI thread.
	 */
	private class GetAnnotation extends AsyncTask<String, String, String> {

		AnnotationEntity anE;
		ServerRequests sr;
		ProgressDialog pd;

		public GetAnnotation(AnnotationEntity anE) {
			this.anE = anE;
			sr = new ServerRequests(ctx);
			pd = ProgressDialog.show(ctx, getString(R.string.loading), getString(R.string.pleaseWait));
		}

		@Override
		protected String doInBackground(String... params) {
			anE = sr.getAnnotationByID(annotationServerID);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (anE != null) {
				// The server reply carries the server-side content ID, which has to be mapped to
				// the local one.
				Content c = nav.getContentByServerSpaceContentId(anE.getContentID());
				if (c != null) {
					anE.setContentID(String.valueOf(c.getLocalContentId()));
					nav.updateAnnotationByID(anE.getId(), anE);
				}
				seekAnnotation(anE);
				if (showComments) {
					annotationsManager.openCommentsDialog(anE);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Starts analytics tracking for this screen; onStop ends it, so the two calls stay paired.
		EasyTracker.getInstance(ctx).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(ctx).activityStop(this);
	}

	/**
	 * Runs instead of recreating the activity when the activity handles configuration changes
	 * itself. It resizes the surface for the new width, gives the fragment its player and controls
	 * again, and reruns the feed task with 1 instead of the 2 used in onCreate.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LOG.trace("Video: onConfigurationChanged started");

		handleVideoAspectRatio();
		if (fragment != null && fragment.isInLayout()) {
			LOG.debug(String.format("onConfig: Setting Fragment params: %d", SocialFeederFragment.Activities.Video.ordinal()));
			fragment.setLocalContentID(contentLocalID);
			fragment.setMenuView(menu);
			fragment.setMediaPlayer(mp);
			fragment.setPlayBtn(btnPlay);
			fragment.setAttachedActivity(SocialFeederFragment.Activities.Video.ordinal());
		}

		fragment.scroll();

		fragment.scrollView.setVisibility(View.INVISIBLE);

		(new ScrollFeederTask(fragment, 1)).execute();
	}

}
