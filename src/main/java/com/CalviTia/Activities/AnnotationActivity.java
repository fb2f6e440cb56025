/*
 * Shows a small floating panel for the annotation currently selected on one page of a document:
 * the author's name and avatar, an optional note, and edit, delete and comment actions. Edit and
 * delete are hidden according to who wrote the annotation, who owns the content or space, and the
 * state of the current assignment. Everything is read from the intent extras and from the
 * AnnotationManager singleton's selected annotation for the page. For voice notes, Base64 audio
 * from the annotation's parameters is written to a temp file and played through a static
 * MediaPlayer. An AudioControllerView drives that player through the MediaPlayerControl methods at
 * the bottom of the class. Static fields carry the playing note's id and position across
 * instances, so a recreated panel can resume playback where the last one stopped.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.SessionMessage;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Factories.AnnotationsFactory;
import com.CalviTia.Managers.AnnotationsManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.Views.AudioControllerView;
import com.CalviTia.Wrappers.SessionMessageWrapper;
import com.CalviTia.buddy.R;
import com.artifex.mupdf.MuPDFActivity;
import com.squareup.picasso.Picasso;
import com.fenranix.annotation.AnnotaionInfo;
import com.fenranix.annotation.AnnotationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvovel.training.android.androidpaint.Shape;
import jalvovel.training.android.androidpaint.VoiceNote;

/**
 * This Activity shows an annotation's details with comments, edit and delete
 * options (depending on the user's rights).
 */

public class AnnotationActivity extends Activity implements
		AudioControllerView.MediaPlayerControl {

	/* create properties */
	private final Context ctx = this;
	/**
	 * Window attributes are edited in place, so the gravity, dim amount and x/y offsets set in
	 * onCreate position this panel at the annotation's screen point.
	 */
	WindowManager.LayoutParams layoutparams;
	private int page;
	/**
	 * Screen position of the panel; safeClose also writes it back to the shape's info as its show
	 * position.
	 */
	private int annotX, annotY;
	/**
	 * Kept as a string from the extras and parsed to an int for each navigator lookup.
	 */
	private String contentLocalID;
	TextView labeltextannotation;
	ImageView annotAvatar;
	AnnotationsFactory fac;
	TextView editTxt, deleteTxt;
	private TextView notesTxt;
	ImageView editImg, deleteImg, speechLowerImg;
	LinearLayout audioControllerContainer;
	AudioControllerView audioController;
	ProgressBar voiceNoteLoader;

	CustomLruCache lruCache;
	Picasso picasso;
	public int thickness = 2;
	int type, thicknessValue;
	AnnotationsManager annotationsManager;
	ServerRequests sr;
	LinearLayout linearlayout;
	boolean isPublic;
	Navigator nav;
	AnnotationEntity currentAnnot;
	Content content;
	AnnotationManager datasource;

	/**
	 * Playback position in ms saved by onDestroy while audio plays, or -1 when it was not playing.
	 * It is static so the next instance can resume from it.
	 */
	public static int currentPos = -1;
	/**
	 * Server id of the last voice note opened here. onCreate compares it with the newly selected
	 * note to choose between resuming and tearing down the previous note.
	 */
	static String currentVoiceNoteId = "";
	static Shape currentVoiceNote;
	/**
	 * Holds System.currentTimeMillis() cast to int. onCreate applies the same cast, so subtracting
	 * the two gives the elapsed milliseconds between destroy and recreate.
	 */
	static int timeOnDestroy = 0;
	/**
	 * Type code of voice-note shapes, compared with the selected annotation's info type.
	 */
	public static final int SHAPE_VOICE_NOTE = 15;
	/**
	 * Shared by all instances. Each new player releases the previous one first, so this class
	 * keeps at most one prepared player at a time.
	 */
	public static MediaPlayer voicePlayer;
	/**
	 * -1 means not set. onResume reads 0 as the MuPDF viewer's assignment status and 1 as the
	 * image viewer's; any other value hides nothing.
	 */
	private static int IMAGE_OR_PDF_ASSIGNMENT = -1;
	private static int STUDENT_OR_TEACHER = -1;

	static final Logger LOG = LoggerFactory.getLogger(AnnotationActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.annot_details);
			// Together with the outside-touch flags below, a tap outside the panel can close it.
			this.setFinishOnTouchOutside(true);
			nav = Navigator.getInstance(ctx);
			sr = new ServerRequests(ctx);
			annotationsManager = new AnnotationsManager(ctx, nav);
			datasource = AnnotationManager.getInstance(ctx);

			layoutparams = this.getWindow().getAttributes();
			// TOP|LEFT gravity makes layoutparams.x and y absolute offsets from the top-left
			// corner. A dim amount of 0 keeps the document underneath fully visible.
			layoutparams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutparams.dimAmount = 0;

			// NOT_TOUCH_MODAL lets touches outside the panel reach the document underneath.
			// WATCH_OUTSIDE_TOUCH still delivers ACTION_OUTSIDE to onTouchEvent, which calls
			// safeClose.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

			Bundle extras = getIntent().getExtras();

			page = extras.getInt("page");
			contentLocalID = extras.getString("contentLocalID");
			type = extras.getInt("type");
			// The content and its parent space feed the ownership check that decides whether edit
			// and delete stay visible.
			content = nav
					.getContentByLocalID(Integer.parseInt(contentLocalID));
			Space parentSpace = nav.getContentParentSpace(contentLocalID);

			if (extras != null) {
				// X and Y arrive as strings. If either is missing, the selected annotation's
				// stored show position is used, or 0 when nothing is selected.
				if (extras.getString("X") != null) {
					annotX = Integer.parseInt(extras.getString("X"));
				} else {
					if (datasource == null
							|| datasource.getSelectedAnnotation(page) == null) {
						annotX = 0;
					} else {
						annotX = datasource.getSelectedAnnotation(page)
								.getInfo().getShowX();
					}
				}

				if (extras.getString("Y") != null) {
					annotY = Integer.parseInt(extras.getString("Y"));
				} else {
					if (datasource == null
							|| datasource.getSelectedAnnotation(page) == null) {
						annotY = 0;
					} else {
						annotY = datasource.getSelectedAnnotation(page)
								.getInfo().getShowY();
					}
				}

				layoutparams.x = annotX;
				layoutparams.y = annotY;
			}
			overridePendingTransition(R.anim.grow_from_topleft_to_bottomright,
					R.anim.shrink_from_bottomright_to_topleft);

			// Find all controls
			notesTxt = (TextView) findViewById(R.id.note_text_annotation);
			annotAvatar = (ImageView) findViewById(R.id.annotAvatar);
			labeltextannotation = (TextView) findViewById(R.id.label_text_annotation);
			editImg = (ImageView) findViewById(R.id.annotEdit);
			notesTxt.setMovementMethod(new ScrollingMovementMethod());

			// In tap mode, the note text view shows the selected annotation's content and scrolls
			// through the movement method set above.
			if (extras.getBoolean("tapMode") && notesTxt != null) {
				notesTxt.setVisibility(View.VISIBLE);
				notesTxt.setText(datasource.getSelectedAnnotation(page)
						.getInfo().getContent());
			}
			editTxt = (TextView) findViewById(R.id.annotEditTxt);

			// Bundle.getInt returns 0 when "id" is missing, so a missing id still passes this
			// check.
			if (extras != null && extras.getInt("id") >= 0) {

				// The space permission string is parsed as a long before it is compared with
				// OWNER. Any parse or lookup failure falls into the outer catch, which closes the
				// panel.
				if (!datasource.getSelectedAnnotation(page).getInfo()
						.getUserID().equals(BuddyPreferences.getUserID().trim())
						&& !BuddyPreferences.getUserID().trim()
								.equals(content.getContentOwner().trim())

						&& Long.parseLong(parentSpace.getSpacePermission()
								.trim()) != Permissions.OWNER) {
					// user is neither the annotation's author, the content
					// owner nor the space owner, so hide edit and delete
					editImg.setVisibility(View.GONE);
					deleteImg = (ImageView) findViewById(R.id.annotDelete);
					deleteImg.setVisibility(View.GONE);
					deleteTxt = (TextView) findViewById(R.id.annotDeleteTxt);
					editTxt.setVisibility(View.GONE);
					deleteTxt.setVisibility(View.GONE);

				} else if (!datasource.getSelectedAnnotation(page).getInfo()
						.getUserID().equals(BuddyPreferences.getUserID().trim())) {
					editImg.setVisibility(View.GONE);
					editTxt.setVisibility(View.GONE);
					if (content.getApplicationType().equalsIgnoreCase(
							"assignment")) {
						deleteImg = (ImageView) findViewById(R.id.annotDelete);
						deleteImg.setVisibility(View.GONE);
						deleteTxt = (TextView) findViewById(R.id.annotDeleteTxt);
						editTxt.setVisibility(View.GONE);
						deleteTxt.setVisibility(View.GONE);
					}

				}

				// put userName
				labeltextannotation.setText(datasource
						.getSelectedAnnotation(page).getInfo().getUserName());
				// Put BubbleAnnot user avatar

				try {
					// Avatar URL is the base URL plus "api/users/DownloadUserThumbnail/" plus the
					// trimmed author id. The invalidate call drops Picasso's cached copy, so a
					// changed photo is fetched again.
					String url = BuddyPreferences.getBaseURL()
							.concat("api/users/DownloadUserThumbnail/")
							.concat(datasource
									.getSelectedAnnotation(page).getInfo()
									.getUserID().trim());
					Picasso.with(ctx).invalidate(url);
					Picasso.with(ctx).load(url)
							.transform(new RoundedCornerTransformation(10, 1))
							.placeholder(
									ctx.getResources().getDrawable(
											R.drawable.profile_photo))
							.into(annotAvatar);
				} catch (Exception e) {
					// Avatar failures are only logged; the panel stays open with the placeholder.
					LOG.info("Annotation is not saved");
					LOG.warn("warning", e);
				}
			}
		} catch (Exception e) {
			// Any failure during setup closes the panel and returns before the voice-note handling
			// below.
			e.printStackTrace();
			finish();
			return;
		}

		// Looks up the local stored entity by the shape's local id; it may be null when nothing is
		// stored locally.
		currentAnnot = nav.getAnnotationByID(datasource
				.getSelectedAnnotation(page).getInfo().getLocalID());
		if (datasource.getSelectedAnnotation(page).getInfo().getType() == SHAPE_VOICE_NOTE) {

			fac = new AnnotationsFactory(ctx);
			voiceNoteLoader = (ProgressBar) findViewById(R.id.voiceNoteLoader);
			// For a voice note by another user, the entity is built from the in-memory shape, and
			// its server id is set to the shape id. No local record is needed for playback.
			if (!datasource.getSelectedAnnotation(page).getInfo().getUserID()
					.equals(BuddyPreferences.getUserID().trim())) {

				currentAnnot = fac.setAnnotEntity(datasource
						.getSelectedAnnotation(page).getInfo(), datasource
						.getSelectedAnnotation(page), contentLocalID, "0");
				currentAnnot.setServerID(String.valueOf(datasource
						.getSelectedAnnotation(page).getId()));
			}
			// A null entity means the audio must be fetched first, so playback is set up later in
			// GetAnnotationFromServer.onPostExecute.
			if (currentAnnot == null) {
				new GetAnnotationFromServer().execute();
			} else {
				audioControllerContainer = (LinearLayout) findViewById(R.id.audioControllerContainer);
				audioController = new AudioControllerView(ctx);
				audioController.setAnchorView(audioControllerContainer);

				audioController.setVoiceNote((VoiceNote) datasource
						.getSelectedAnnotation(page));

				audioController.show();

				try {

					// The "VoiceEncoded" parameter is decoded into a temp file in the cache dir,
					// and the player reads that file through its file descriptor. Missing JSON or
					// a file error is only logged, and no player is attached to the controller.
					JSONObject jso = new JSONObject(
							currentAnnot.getParameters());
					String voiceNoteBase64 = jso.getString("VoiceEncoded");

					byte[] voiceBytes = Base64.decode(voiceNoteBase64,
							Base64.DEFAULT);

					File tempMp3 = File.createTempFile("temp", "amr",
							this.getCacheDir());
					tempMp3.deleteOnExit();

					FileOutputStream fos = new FileOutputStream(tempMp3);
					fos.write(voiceBytes);
					fos.close();

					if (voicePlayer != null) {
						voicePlayer.release();
					}
					// MediaPlayer.setDataSource(FileDescriptor) lets the caller close the
					// descriptor once it returns. The finally block therefore closes the stream
					// and deletes the temp file right after prepare.
					voicePlayer = new MediaPlayer();
					FileInputStream fis = new FileInputStream(tempMp3);
					try {
						voicePlayer.setDataSource(fis.getFD());
						voicePlayer.prepare();
					} finally {
						fis.close();
						tempMp3.delete();
					}
					voicePlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									// When playback ends, the update listener redraws the
									// annotations.
									AnnotationManager
											.getInstance(ctx).updateListner
											.onAnnotationUpdate();

								}
							});

					// resume playback of the same voice note after the dialog was recreated
					if (currentVoiceNoteId.equals(String.valueOf(datasource
							.getSelectedAnnotation(page).getId()))) {
						if (currentPos != -1 && currentPos != 0) {
							int diff = (int) System.currentTimeMillis()
									- timeOnDestroy;
							if ((currentPos + diff) < voicePlayer.getDuration()) {
								voicePlayer.start();
								voicePlayer.seekTo(currentPos + diff);
							}
						}

					} else {

						// A different note than before: the previous note's audio is loaded into a
						// temporary player, which is prepared, stopped and released. The
						// annotation view is then refreshed.
						if (currentVoiceNote != null) {
							AnnotationEntity oldVoiceNote = fac
									.setAnnotEntity(currentVoiceNote.getInfo(),
											currentVoiceNote, contentLocalID,
											"0");
							try {
								JSONObject json = new JSONObject(
										oldVoiceNote.getParameters());
								String oldVoiceEncoded = json
										.getString("VoiceEncoded");
								byte[] oldVoiceBytes = Base64.decode(
										oldVoiceEncoded, Base64.DEFAULT);
								File oldVoiceTempMp3 = File.createTempFile(
										"temp", "amr", this.getCacheDir());
								oldVoiceTempMp3.deleteOnExit();
								FileOutputStream oldVoiceFos = new FileOutputStream(
										oldVoiceTempMp3);
								oldVoiceFos.write(oldVoiceBytes);
								oldVoiceFos.close();
								MediaPlayer oldVoicePlayer = new MediaPlayer();
								FileInputStream oldVoiceFis = new FileInputStream(
										oldVoiceTempMp3);
								oldVoicePlayer.setDataSource(oldVoiceFis.getFD());
								oldVoicePlayer.prepare();
								oldVoicePlayer.stop();
								oldVoiceFis.close();
								oldVoiceTempMp3.delete();
								oldVoicePlayer.release();
								AnnotationManager
										.getInstance(ctx).updateListner
										.onAnnotationUpdate();
							} catch (JSONException e) {

							}
						}
					}

					fis.close();
					// The controller is bound to this activity only after voicePlayer is prepared,
					// because every control method calls voicePlayer directly.
					audioController.setMediaPlayer(this);

				} catch (JSONException e) {
					LOG.error("Error ", e);
				} catch (IOException e) {
					LOG.error("Error ", e);
				}

			}
			// Records this note as current so the next instance can recognise it and resume.
			currentVoiceNote = AnnotationManager.getInstance(ctx)
					.getSelectedAnnotation(page);
			currentVoiceNoteId = String.valueOf(datasource
					.getSelectedAnnotation(page).getId());
			LOG.debug("currentVoiceNoteId " + currentVoiceNoteId);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_OUTSIDE is delivered only because WATCH_OUTSIDE_TOUCH was set in onCreate.
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			this.safeClose();
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.grow_from_topleft_to_bottomright,
				R.anim.shrink_from_bottomright_to_topleft);
	}

	/**
	 * Closes the panel. It finds the page's shape whose id matches the selected annotation (the
	 * last match wins), stores annotX/annotY as its show position, and clears its selected and
	 * dialog-shown flags. It then triggers a redraw. Exceptions are logged, and finish is skipped.
	 */
	private void safeClose() {

		try {
			// replace the lastclicked points with new one
			AnnotaionInfo infoAnnot = new AnnotaionInfo();

			Shape shape = null;
			LinkedList<Shape> shapes = AnnotationManager.getInstance(
					getApplicationContext()).getAnnotationsByPage(page);

			for (int i = 0; i < shapes.size(); i++) {
				// verify it selected annotation
				if (datasource.getSelectedAnnotation(page).getId() == shapes
						.get(i).getId()) {
					shape = shapes.get(i);
					infoAnnot = shapes.get(i).getInfo();
				}
			}

			if (infoAnnot != null) {
				LOG.debug("info: {}", infoAnnot.toString());
			}

			// get X and Y of the shape and put into the Annotations class
			infoAnnot.setShowX(annotX);
			infoAnnot.setShowY(annotY);

			shape.setSelected(false);
			shape.setDialogShown(false);

			// refresh the annotations

			AnnotationManager
					.getInstance(ctx).updateListner
					.onAnnotationUpdate();

			finish();
		} catch (Exception e) {
			LOG.warn("warning", e);
		}
	}

	public void onCloseAnnotClick(View v) {
		this.safeClose();
	}

	// Edit or Delete Button Click from Annotation Dialog
	public void onBubbleEditDeleteClick(View v) {

		LOG.info("onBubbleEditDeleteClick started");

		// Edit opens DrawingActivity in mode 1 for the selected shape. The scale passed is the
		// reciprocal of the content scaling (x to the power -1); for example, a scaling of 2.0
		// gives 0.5.
		if (v == findViewById(R.id.annotEdit)) {

			datasource.setShapeSelected(true);

			final Intent intent = new Intent();
			intent.setClass(ctx, DrawingActivity.class);
			intent.putExtra("id", String.valueOf(datasource
					.getSelectedAnnotation(page).getId()));
			intent.putExtra("mode", 1);
			intent.putExtra("page", page);
			intent.putExtra("Drawing", type);
			intent.putExtra("contentLocalID", contentLocalID);
			intent.putExtra("scale", (float) Math.pow(
					Double.valueOf(datasource.getContentScaling()),
					(double) 1 / -1));
			LOG.debug(
					"type"
							+ datasource.getSelectedAnnotation(page).getInfo()
									.getType());
			// Voice notes are flagged so the drawing screen knows the shape is a voice note.
			if (datasource.getSelectedAnnotation(page).getInfo().getType() == SHAPE_VOICE_NOTE) {
				intent.putExtra("isVoiceNote", true);
			}
			ctx.startActivity(intent);

			// The panel finishes so the drawing screen takes its place.
			finish();
		} else if (v == findViewById(R.id.annotDelete)) {

			// Delete asks for confirmation in a dialog that cannot be dismissed with back. On OK
			// it deletes the annotation and broadcasts "refreshFeeder" without the refreshing
			// dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

			builder.setTitle(getString(R.string.warning));
			builder.setMessage(getString(R.string.deleteAnnotAlert));
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {

							deleteAnnotation();

							final Intent intent = new Intent();
							intent.setAction("refreshFeeder");
							intent.putExtra("showRefreshingFeedsDialog", false);
							ctx.sendBroadcast(intent);
						}
					});
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});
			builder.setCancelable(false);
			builder.show();

		}
	}

	/* Method to Delete Annotation */
	public void deleteAnnotation() {

		// Removes the selected annotation locally, queues the server-side removals, and notifies
		// any live session. It then clears the page's selection state, refreshes the drawing and
		// closes the panel.
		LOG.info(" deleting annotation started");

		AnnotationEntity anE = nav.getAnnotationByID(datasource
				.getSelectedAnnotation(page).getInfo().getLocalID());
		String annotServerID;
		if (anE != null) {

			// delete from DB
			nav.deleteAnnotFromDB(anE.getId());

			annotServerID = anE.getServerID();
			LOG.debug("anE.getServerID: " + annotServerID);
			// Favorite records are removed by local id only when the stored annotation's user id
			// exactly equals the current user id (no trimming here).
			if (anE.getUserID().equals(BuddyPreferences.getUserID())) {

				nav.deleteAnnotationFromFavsByLocalID(anE.getId());

			}

		} else {
			// not stored locally: delete favorite records by server id
			annotServerID = String.valueOf(datasource
					.getSelectedAnnotation(page).getId());
			LOG.debug("datasource.getSelectedAnnotation: " + annotServerID);
			nav.deleteAnnotationFromFavsByServerID(annotServerID);
		}

		// The favorite-removal task is queued whenever the background service is bound, even if no
		// server id is known. Its priority is the current time in ms as a string.
		Task t = new Task();
		t.setType("deleteAnnotFromFav");
		t.setContentID(annotServerID);
		t.setPriority(String.valueOf(System.currentTimeMillis()));

		if (ExecuteBind.mBoundService != null) {
			ExecuteBind.mBoundService.addTask(t);
		}

		Task task = new Task();
		task.setType("deleteAnnots");
		task.setContentID(annotServerID);
		task.setPriority(String.valueOf(System.currentTimeMillis()));

		// only annotations known to the server are deleted there
		if (annotServerID != null && !annotServerID.isEmpty() && ExecuteBind.mBoundService != null) {
			ExecuteBind.mBoundService.addTask(task);
			sendDeleteMessageToSession(annotServerID);
		}

		// The in-memory shape is removed and the menu and selection flags are cleared before the
		// listener redraws, so no stale selection remains on the page.
		AnnotationManager
				.getInstance(ctx).removeSelectedAnnotations(page);

		AnnotationManager
				.getInstance(ctx).setShapemenuclicked(false);

		AnnotationManager
				.getInstance(ctx).setShapeSelected(false);

		AnnotationManager
				.getInstance(ctx).updateListner
				.onAnnotationUpdate();
		System.gc();
		LOG.info("adding deleting annotation to queue");
		finish();
	}

	private void sendDeleteMessageToSession(String annotServerID) {
		// A message goes out only when the XMPP service is bound, a session is active and a group
		// chat exists. Command 5 carries the annotation's server id and the content's space id;
		// both are parsed as ints.
		if (ExecuteBind.mBoundXMPPService != null && XMPPService.currentlyInASession
				&& ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
			Content content = nav
					.getContentByLocalID(Integer.parseInt(contentLocalID));

			SessionMessage msg = new SessionMessage();
			msg.setCommand(5);
			msg.setAnnotId(Integer.parseInt(annotServerID.trim()));
			msg.setObjectId(Integer.parseInt(content.getSpaceContentID()));

			String msgJson = SessionMessageWrapper.wrapMessageToJson(msg);

			ExecuteBind.mBoundXMPPService.sendMessage(ExecuteBind.mBoundXMPPService.getMyMUC(), msgJson);
		}
	}

	public void onCommentsButtonClick(View v) {
		// Uses the entity already loaded. Otherwise it fetches it from the server before the
		// comments dialog opens.
		if (currentAnnot == null) {
			new openCommentsOnAnnotations().execute();
		} else {
			annotationsManager.openCommentsDialog(currentAnnot);
		}
	}

	private class openCommentsOnAnnotations extends
			AsyncTask<String, Void, AnnotationEntity> {

		/**
		 * The progress dialog is created when the task is constructed on the UI thread and
		 * dismissed in onPostExecute. A null server result means the annotation no longer exists,
		 * and a toast says so.
		 */
		ProgressDialog pd = ProgressDialog.show(ctx,
				ctx.getString(R.string.loading), ctx.getString(R.string.pleaseWait));

		public openCommentsOnAnnotations() {
		}

		@Override
		protected AnnotationEntity doInBackground(String... urls) {
			AnnotationEntity response = sr
					.getAnnotationByID(Integer.toString(datasource
							.getSelectedAnnotation(page).getId()));
			if (response != null) {
				response.setContentID(datasource
						.getSelectedAnnotation(page).getContentLocalID());
			}
			return response;

		}

		@Override
		protected void onPostExecute(AnnotationEntity result) {
			pd.dismiss();
			if (result != null) {
				annotationsManager.openCommentsDialog(result);
			} else {
				AlertBuilder.showToast(ctx, getString(R.string.annotDeleted));
			}
		}
	}

	private class GetAnnotationFromServer extends
			AsyncTask<String, Void, com.CalviTia.Entities.AnnotationEntity> {
		/**
		 * The loader becomes visible as soon as the task is constructed and is hidden again in
		 * onPostExecute, whatever the result.
		 */
		public GetAnnotationFromServer() {
			voiceNoteLoader.setVisibility(View.VISIBLE);
		}

		@Override
		protected com.CalviTia.Entities.AnnotationEntity doInBackground(
				String... urls) {
			if (datasource.getSelectedAnnotation(page) == null) {
				return null;
			}
			com.CalviTia.Entities.AnnotationEntity response = sr
					.getAnnotationByID(Integer.toString(datasource
							.getSelectedAnnotation(page).getId()));
			if (response != null
					&& datasource.getSelectedAnnotation(page) != null) {
				response.setContentID(datasource
						.getSelectedAnnotation(page).getContentLocalID());
			}
			return response;

		}

		@Override
		protected void onPostExecute(com.CalviTia.Entities.AnnotationEntity result) {
			voiceNoteLoader.setVisibility(View.GONE);
			// The fetched entity is stored for later comment clicks. Audio is set up only if a
			// voice note is still selected on the page when the result arrives.
			currentAnnot = result;
			if (currentAnnot != null
					&& datasource
							.getSelectedAnnotation(page) != null
					&& datasource
							.getSelectedAnnotation(page).getInfo()
							.getType() == SHAPE_VOICE_NOTE) {
				audioControllerContainer = (LinearLayout) findViewById(R.id.audioControllerContainer);
				audioController = new AudioControllerView(ctx);
				audioController.setAnchorView(audioControllerContainer);
				audioController.show();

				try {
					JSONObject jso = new JSONObject(
							currentAnnot.getParameters());
					String voiceNoteBase64 = jso.getString("VoiceEncoded");

					byte[] voiceBytes = Base64.decode(voiceNoteBase64,
							Base64.DEFAULT);

					File tempMp3 = File.createTempFile("temp", "amr",
							getCacheDir());
					tempMp3.deleteOnExit();

					FileOutputStream fos = new FileOutputStream(tempMp3);
					fos.write(voiceBytes);
					fos.close();

					if (voicePlayer != null) {
						voicePlayer.release();
					}
					voicePlayer = new MediaPlayer();
					FileInputStream fis = new FileInputStream(tempMp3);
					try {
						voicePlayer.setDataSource(fis.getFD());

						voicePlayer.prepare();
					} finally {
						fis.close();
						tempMp3.delete();
					}
					// Unlike the onCreate path, this path sets no completion listener and does no
					// resume check.
					audioController.setMediaPlayer(AnnotationActivity.this);

				} catch (JSONException e) {
					LOG.error("Error ", e);
				} catch (IOException e) {
					LOG.error("Error ", e);
				}
			}
		}
	}

	@Override
	public void start() {
		// The MediaPlayerControl methods delegate to the static voicePlayer. The controller calls
		// them only after setMediaPlayer has bound this activity.
		voicePlayer.start();
	}

	@Override
	public void pause() {
		voicePlayer.pause();
	}

	@Override
	public int getDuration() {
		return voicePlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return voicePlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		voicePlayer.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
		return voicePlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// Reports 0 buffering; playback reads a local file that is already fully written.
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public void toggleFullScreen() {
	}

	@Override
	protected void onDestroy() {
		// Saves the playing position and the time of destruction for the resume logic in onCreate.
		// When audio is not playing, the position becomes -1 so no resume happens.
		if (voicePlayer != null) {
			if (isPlaying()) {
				currentPos = getCurrentPosition();
				timeOnDestroy = (int) System.currentTimeMillis();
			} else {
				currentPos = -1;
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// The delete views are looked up again because onCreate fetches them only in some
		// permission branches.
		editImg = (ImageView) findViewById(R.id.annotEdit);
		editTxt = (TextView) findViewById(R.id.annotEditTxt);
		deleteImg = (ImageView) findViewById(R.id.annotDelete);
		deleteTxt = (TextView) findViewById(R.id.annotDeleteTxt);
		super.onResume();

		// hide edit and delete depending on the assignment's state and role
		switch (getImageOrPdfAssignment()) {
		case 0:
			if (getStudentOrTeacher() == 0) {
				switch (MuPDFActivity.getCurrentAssignmentStatus()) {
				case 2:
					editImg.setVisibility(View.GONE);
					editTxt.setVisibility(View.GONE);
					deleteTxt.setVisibility(View.GONE);
					deleteImg.setVisibility(View.GONE);
					break;

				}
			} else if (getStudentOrTeacher() == 1) {
				switch (MuPDFActivity.getCurrentAssignmentStatus()) {
				case 1:
					editImg.setVisibility(View.GONE);
					editTxt.setVisibility(View.GONE);
					deleteTxt.setVisibility(View.GONE);
					deleteImg.setVisibility(View.GONE);
					break;
				case 2:
					editImg.setVisibility(View.GONE);
					editTxt.setVisibility(View.GONE);
					deleteTxt.setVisibility(View.GONE);
					deleteImg.setVisibility(View.GONE);
					break;
				}

			}
			break;
		case 1:
			if (getStudentOrTeacher() == 0) {
				switch (ImageActivity.getCurrentAssignmentStatus()) {
				case 2:
					editImg.setVisibility(View.GONE);
					editTxt.setVisibility(View.GONE);
					deleteTxt.setVisibility(View.GONE);
					deleteImg.setVisibility(View.GONE);
					break;

				}
			} else if (getStudentOrTeacher() == 1) {
				switch (ImageActivity.getCurrentAssignmentStatus()) {
				case 1:
					editImg.setVisibility(View.GONE);
					editTxt.setVisibility(View.GONE);
					deleteTxt.setVisibility(View.GONE);
					deleteImg.setVisibility(View.GONE);
					break;
				case 2:
					editImg.setVisibility(View.GONE);
					editTxt.setVisibility(View.GONE);
					deleteTxt.setVisibility(View.GONE);
					deleteImg.setVisibility(View.GONE);
					break;
				}

			}
			break;
		default:

			break;
		}
	}

	/**
	 * Static, so the value set before launch stays in effect for every later instance until it is
	 * changed.
	 */
	private static int getImageOrPdfAssignment() {
		return IMAGE_OR_PDF_ASSIGNMENT;
	}

	public static void setImageOrPdfAssignment(int imageOrPdfAssignment) {
		IMAGE_OR_PDF_ASSIGNMENT = imageOrPdfAssignment;
	}

	public static int getStudentOrTeacher() {
		return STUDENT_OR_TEACHER;
	}

	public static void setStudentOrTeacher(int studentOrTeacher) {
		STUDENT_OR_TEACHER = studentOrTeacher;
	}
}
