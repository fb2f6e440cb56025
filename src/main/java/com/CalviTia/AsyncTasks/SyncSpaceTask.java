/*
 * Checks the selected spaces for content that still needs to be uploaded or downloaded, then asks
 * the user to confirm before starting that work. The constructor shows a progress dialog. The
 * background step walks each space and marks it with status 2. It queues create, favourite, image
 * or update-check tasks on the bound service, or fetches the contents of a space from the server.
 * It collects unsynced contents and their byte totals. On completion the dialog lists per-space
 * sizes. OK queues downloads or publishes local contents, and Cancel reverts status 2 to 0.
 */
package com.CalviTia.AsyncTasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import com.CalviTia.Activities.SpacesMainGridView;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.SpaceContentDTO;
import com.CalviTia.Entities.Task;
import com.CalviTia.Managers.SpaceManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Quiz.QuizManager;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncSpaceTask extends AsyncTask<String, String, Boolean> {

	final Logger LOG = LoggerFactory.getLogger(SyncSpaceTask.class);
	/**
	 * Shown as soon as the task is built and dismissed in onPostExecute, so it stays up for the
	 * whole background pass.
	 */
	ProgressDialog pd;
	ServerRequests sr;
	Navigator nav;
	Context ctx;
	List<Space> spacesList;
	/**
	 * Byte total of the space currently being scanned; reset at the start of each space.
	 */
	long totalNoOfBytes = 0;
	List<Content> undownloadedContentList;
	/**
	 * Holds exactly one entry per space in spacesList order, because every loop pass adds one
	 * value. The dialog and the OK handler can therefore use the same index i for both lists.
	 */
	ArrayList<Long> totalNoOfBytesArr;

	long fileSizes = 0;
	/**
	 * Created empty in the constructor and not read or written anywhere else in this class.
	 */
	ArrayList<Boolean> spacesStillSyncing;
	/*
	 * constructor
	 */
	public SyncSpaceTask(Context ctx, List<Space> selectedItems) {
		this.ctx = ctx;
		spacesList = selectedItems;
		nav = Navigator.getInstance(ctx);
		sr = new ServerRequests(ctx);
		// ProgressDialog.show needs the UI thread, so the task must be constructed there; true
		// makes it indeterminate and false makes it non-cancelable.
		pd = ProgressDialog.show(ctx, ctx.getString(R.string.syncing), ctx.getString(R.string.pleaseWait), true,
				false);
		undownloadedContentList = new ArrayList<Content>();
		spacesStillSyncing = new ArrayList<Boolean>();
		totalNoOfBytesArr = new ArrayList<Long>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		// If the server is unreachable no space is touched and null is returned, which
		// onPostExecute turns into a no-internet alert.
		if (sr.isAlive()) {
			for (int l = 0; l < spacesList.size(); l++) {
				totalNoOfBytes = 0;

				// Non-owners get no work for a space that is still new, but a 0 entry is still
				// added to keep the byte list aligned with spacesList.
				if (Long.parseLong(spacesList.get(l).getSpacePermission().trim()) != Permissions.OWNER
						&& spacesList.get(l).isNewSpace()) {
					totalNoOfBytesArr.add(0L);
					continue;
				}

				// Spaces already at status 2 are skipped entirely and record 0 bytes at the end of
				// the loop.
				if (spacesList.get(l).getSpaceStatus() != 2) {
					nav.updateSpaceStatusByLocalID(spacesList.get(l).getLocalSpaceId(), 2);
					spacesList.get(l).setSpaceStatus(2);
					nav.updateSpaceSizeByLocalID(spacesList.get(l).getLocalSpaceId(), "0");
					// update new space uuid with 0
					nav.updateSpaceUUIDByLocalID(spacesList.get(l).getLocalSpaceId(), "0");
					/** Update space image url with 0 */
					nav.updateSpaceImageUrlByLocalID(spacesList.get(l).getLocalSpaceId(), "0");

					// Resets the static list that SpacesMainGridView reads, discarding progress
					// from any earlier sync.
					SpacesMainGridView.progressArray = new ArrayList<>();

					// get all contents of space
					Space s = spacesList.get(l);
					List<Content> clist = nav.getContentsByLocalParentId(String.valueOf(s.getLocalSpaceId()));

					// A space with no server id counts as unpublished, whether the id is null, the
					// text "null" or empty; only owners then queue a CreateSpace task.
					if (s.getServerSpaceId() == null || s.getServerSpaceId().equals("null")
							|| s.getServerSpaceId().isEmpty()) {
						if (Long.parseLong(s.getSpacePermission().trim()) == Permissions.OWNER) {
							Task task = new Task();
							task.setType("CreateSpace");
							task.setfileName(s.getName());
							task.setSpaceID(
									String.valueOf(s.getLocalSpaceId()));
							task.setParentSpaceID(
									s.getLocalParentSpaceId());
							task.setPriority(String.valueOf(System.currentTimeMillis()));
							// Each queued task is silently dropped when the service is not bound;
							// nothing is retried here.
							if (ExecuteBind.mBoundService != null) {
								ExecuteBind.mBoundService.addTask(task);
							}

							if (s.isFavorite()) {
								Task t = new Task();
								t.setType("addSpaceToFavs");
								t.setSpaceID(String.valueOf(s.getLocalSpaceId()));
								t.setPriority(String.valueOf(System.currentTimeMillis()));
								if (ExecuteBind.mBoundService != null) {
									ExecuteBind.mBoundService.addTask(t);
								}
							}

							// add space image if exists

							String imgPath = Environment.getExternalStorageDirectory().toString().concat("/")
									.concat(ctx.getString(R.string.app_name)).concat("/")
									.concat(BuddyPreferences.getUserName()).concat("/").concat("SpaceImages/img")
									.concat(String.valueOf(s.getLocalSpaceId())
											.trim())
									.concat(".png");

							File imgFile = new File(imgPath);
							if (imgFile.exists()) {
								Task t = new Task();
								t.setType("AddSpaceImage");
								t.setSpaceID(String.valueOf(s.getLocalSpaceId()));
								t.setLink(imgPath);
								t.setPriority(String.valueOf(System.currentTimeMillis()));
								if (ExecuteBind.mBoundService != null) {
									ExecuteBind.mBoundService.addTask(t);
								}
							}

						}
					} else if (clist == null || clist.size() == 0) {

						// A space known to the server but with no local contents gets its content
						// list from the server and stored locally, so the reload below can count
						// it.
						List<SpaceContentDTO> dto = sr.getSpacesInfoByParentID(s.getServerSpaceId());
						SpaceManager.manageContent(dto, nav, ctx);

					} else {

						if (sr.isAlive()) {
							LOG.debug(String.format("Adding CheckUpdates task for  space: %d to queue",
									s.getLocalSpaceId()));
							Task t = new Task();
							t.setSpaceID(String.valueOf(s.getLocalSpaceId()));
							t.setType("CheckUpdates");
							t.setSpaceTimeStamp(s.getSpaceTimeStamp());
							t.setPriority(String.valueOf(System.currentTimeMillis()));
							if (ExecuteBind.mBoundService != null) {
								ExecuteBind.mBoundService.addTask(t);
							}
						}

					}
					fileSizes = 0;
					// Reloaded so that contents just stored by SpaceManager are included in the
					// scan.
					clist = nav.getContentsByLocalParentId(String.valueOf(s.getLocalSpaceId()));
					for (int k = 0; k < clist.size(); k++) {
						// Java precedence groups this as (no server id AND not inProgress AND not
						// waiting) OR status "false". A local-only item in "waiting" is therefore
						// excluded, while any item with status "false" is counted even if it has a
						// server id.
						if ((clist.get(k).getServerContentID() == null
								|| clist.get(k).getServerContentID().trim().isEmpty())
								&& !clist.get(k).getContentStatus().trim().equals("inProgress")
								&& !clist.get(k).getContentStatus().trim().toLowerCase().equals("waiting")
								|| clist.get(k).getContentStatus().trim().equals("false")) {
							undownloadedContentList.add(clist.get(k));
							// getFileSize is parsed as a long, so a non-numeric size throws
							// NumberFormatException and aborts the task.
							fileSizes += Long.parseLong(clist.get(k).getFileSize());
							totalNoOfBytes += Long.parseLong(clist.get(k).getFileSize());
						}
					}
				}
				totalNoOfBytesArr.add(totalNoOfBytes);
			}
			return true;
		} else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		pd.dismiss();
		if (result != null) {

			// The confirmation dialog only appears when at least one content needs transfer; the
			// updateUI broadcast below is sent either way.
			if (undownloadedContentList.size() > 0) {
				String alertMsg = "";
				for (int i = 0; i < totalNoOfBytesArr.size(); i++) {
					// Spaces with a zero total are left out of the message.
					if (totalNoOfBytesArr.get(i) != 0) {
						// Example: 5242880 bytes / 1048576 = 5.0, which is formatted as "5.00MB";
						// Locale.ENGLISH keeps the decimal separator a dot.
						Double sizeinmb = (double) totalNoOfBytesArr.get(i) / (1024 * 1024);
						DecimalFormat decim = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
						decim.applyPattern("0.00");
						String fileSizesMb = decim.format(sizeinmb) + "MB";
						alertMsg += ctx.getString(R.string.spaceColon) + " " + spacesList.get(i).getName() + " "
								+ ctx.getString(R.string.hasContent) + fileSizesMb;
						if (i != totalNoOfBytesArr.size() - 1)
							alertMsg += "\r\n";
						else
							alertMsg += ", ";
					}
				}
				alertMsg += ctx.getString(R.string.areYouSureDownloadUpload);
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(ctx.getString(R.string.warning));
				builder.setMessage(alertMsg);
				builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						for (int i = 0; i < totalNoOfBytesArr.size(); i++) {
							// Stores each space's byte total in its UUID column, replacing the "0"
							// written during the background pass.
							nav.updateSpaceUUIDByLocalID(spacesList.get(i).getLocalSpaceId(),
									String.valueOf(totalNoOfBytesArr.get(i)));
						}

						// start syncing tutorials
						for (int i = 0; i < spacesList.size(); i++) {
							// get all contents of space
							Space s = spacesList.get(i);

							List<Content> clist = nav
									.getContentsByLocalParentId(String.valueOf(spacesList.get(i).getLocalSpaceId()));

							for (int k = 0; k < clist.size(); k++) {
								// Contents with status "false" are downloaded, except Link types,
								// which have nothing to fetch.
								if (clist.get(k).getContentStatus().trim().equals("false")) {
									if (clist.get(k).getApplicationType().equals("Link")) {
										continue;
									}
									nav.updateContentDownloadUploadStatus(clist.get(k).getLocalContentId(),
											"Download");
									nav.updateContentStatusWithLocalID(
											nav.getContentByServerIDAndLocalSpaceId(clist.get(k).getServerContentID(),
													spacesList.get(i).getLocalSpaceId()).getLocalContentId(),
											"waiting");

									// The download URL is base URL +
									// api/Contents/ChunkDownloadContent/ +
									// userId/serverSpaceId/serverContentId.
									Task task = new Task("download",
											BuddyPreferences.getBaseURL().concat("api/Contents/ChunkDownloadContent/")
													.concat(BuddyPreferences.getUserID()).concat("/")
													.concat(spacesList.get(i).getServerSpaceId()).concat("/")
													.concat(clist.get(k).getServerContentID()),
											clist.get(k).getName(), clist.get(k).getServerContentID());
									task.setSpaceID(String.valueOf(spacesList.get(i).getLocalSpaceId()));
									task.setPriority(String.valueOf(System.currentTimeMillis()));
									if (ExecuteBind.mBoundDownloadService != null) {
										ExecuteBind.mBoundDownloadService.addTask(task);
									}  else {
										// Without a download service the content is put back to
										// "false" so a later sync picks it up again.
										LOG.error("*****************mBoundDownloadService is null*************");
										nav.updateContentStatusWithLocalID(
												nav.getContentByServerIDAndLocalSpaceId(clist.get(k).getServerContentID(),
														spacesList.get(i).getLocalSpaceId()).getLocalContentId(),
												"false");
										AlertBuilder.showLongToast(ctx, ctx.getString(R.string.syncContentError));
									}
								} else {
									// Local-only contents that are not already in progress or
									// waiting get published; quizzes go through QuizManager, all
									// others through Navigator.
									if ((clist.get(k).getServerContentID() == null
											|| clist.get(k).getServerContentID().trim().isEmpty())
											&& !clist.get(k).getContentStatus().trim().equals("inProgress")
											&& !clist.get(k).getContentStatus().trim().toLowerCase().equals("waiting")) {
										if (!clist.get(k).getApplicationType().trim().equals("quiz")) {

											nav.publishContent(clist.get(k), String.valueOf(s.getLocalSpaceId()));
										} else {

											QuizManager qm = new QuizManager(ctx);

											qm.publishQuiz(String.valueOf(s.getLocalSpaceId()),
													String.valueOf(clist.get(k).getLocalContentId()),
													clist.get(k).getContentLabel().trim(), false);

										}
									}
								}
							}

						}
					}

				});
				builder.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Cancel undoes the status 2 mark so the spaces are no longer shown as
						// syncing, then asks the UI to refresh.
						for (int i = 0; i < spacesList.size(); i++) {
							if (spacesList.get(i).getSpaceStatus() == 2) {
								nav.updateSpaceStatusByLocalID(spacesList.get(i).getLocalSpaceId(), 0);
								spacesList.get(i).setSpaceStatus(0);
							}
						}
						Intent intent = new Intent();
						intent.setAction("updateUI");
						ctx.sendBroadcast(intent);
					}
				});
				// Prevents dismissing the dialog without choosing, so one of the two handlers
				// always runs.
				builder.setCancelable(false);
				builder.show();
			}
			Intent intent = new Intent();
			intent.setAction("updateUI");
			ctx.sendBroadcast(intent);
		} else {
			AlertBuilder.displayAlert(ctx.getString(R.string.error), ctx.getString(R.string.noInternetPlsCheck), ctx);

		}
	}
}
