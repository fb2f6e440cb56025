/*
 * Binds each Content to a grid tile whose widgets follow the content's status string ("true",
 * "false", "inProgress", "waiting" or "paused"), its application type and its owner. It also wires
 * the tile's checkbox, pause/resume, cancel and favourite buttons to Navigator, FileManager, the
 * bound services and "updateUI" broadcasts. getView re-reads each item from Navigator by local id,
 * and the button handlers re-read status again when clicked, so the display follows that store
 * rather than the list objects. A "waiting" tile starts verifyContentWaitingStatus, which asks
 * SpaceViewHelper about the task on a background thread and may call setToOriginalView to restore
 * the stored status. getFilter narrows contentsList by name prefix while allContent keeps the full
 * list, and selectionList follows allContent's positions.
 */
package com.CalviTia.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Managers.SpaceManager;
import com.CalviTia.Managers.UserImagesManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.NewServerRequests;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.NewUploadUtils;
import com.CalviTia.Utils.SerializeDeSerialize;
import com.CalviTia.Utils.SpaceViewHelper;
import com.CalviTia.buddy.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceBrowseGridViewAdapter extends BaseAdapter implements Filterable {

	/**
	 * The list getView, getCount and getItem index. publishResults replaces it after each filter
	 * pass, so a position means a place in the filtered list, not in allContent.
	 */
	ArrayList<Content> contentsList;
	/**
	 * The context passed to this adapter's constructor. getView casts it to Activity.
	 */
	Context ctx;
	final Logger LOG = LoggerFactory
			.getLogger(SpaceBrowseGridViewAdapter.class);
	Navigator nav;
	SpaceViewHelper spcHlpr;
	SerializeDeSerialize srDsr;

	String localSpaceId;
	/**
	 * The unfiltered list, the same object the constructor received. performFiltering scans it,
	 * and an empty constraint makes it the shown list again.
	 */
	ArrayList<Content> allContent;
	ArrayList<Boolean> selectionList;
	/**
	 * Only ever written as false, at the start of setToOriginalView.
	 */
	private boolean forceToTrueView;
	NewUploadUtils newUpUtils;
	NewServerRequests nSr;

	Space space;
	/**
	 * When true, getView hides the new strip and disables the favourites button after every status
	 * branch has run, so it overrides them. Set through setRepo.
	 */
	private boolean isRepo = false;
	/**
	 * Static, so one cancel flag is shared by every instance of this adapter. The cancel handler
	 * sets it before choosing a branch and checks it before starting terminateUpload.
	 */
	private static boolean cancelUpload = false;
	FileManager fm;
	/**
	 * Passes a content from setToOriginalView into the AsyncTask it builds. It is read and written
	 * only through the synchronized accessors.
	 */
	private Content tempCntnt;

	public SpaceBrowseGridViewAdapter(Context context,
			ArrayList<Content> arrayList, String _localSpaceId,
			ArrayList<Boolean> _selectionList) {
		this.contentsList = arrayList;
		ctx = context;
		nav = Navigator.getInstance(context);
		fm = FileManager.getInstance(nav, context);
		spcHlpr = SpaceViewHelper.getInstance(ctx);
		srDsr = SerializeDeSerialize.getInstance(ctx);
		localSpaceId = _localSpaceId;
		allContent = arrayList;
		isRepo = false;
		// selectionList is indexed by the same positions as allContent.
		selectionList = _selectionList;
		nSr = NewServerRequests.getNewServerRequestsInstance(ctx);
		newUpUtils = NewUploadUtils.getInstance(ctx);
		sr = new ServerRequests(context);

		// Integer.parseInt throws NumberFormatException if the local space id is not a decimal
		// integer, so construction fails there. The handlers use this space's server id when they
		// build download and delete tasks.
		space = nav.getSpaceByLocalID(Integer.parseInt(_localSpaceId));
	}

	@Override
	public int getCount() {
		// Counts contentsList, so after filtering only the matching items are counted.
		return contentsList.size();
	}

	@Override
	public Object getItem(int pos) {
		return contentsList.get(pos);

	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so an item's id changes when a filter moves it to another
		// position.
		return position;
	}

	/** The checked content with the local id of the item at position, or null. */
	private Content checkedContent(int position) {
		for (Content content : SpaceBrowseExpandableGridAdapter.checkedEditedContent)
			if (content.getLocalContentId() == contentsList.get(position).getLocalContentId())
				return content;
		return null;
	}

	/** The index in allContent, and so in selectionList, of the item at position. */
	private int selectionIndex(int position) {
		return allContent.indexOf(contentsList.get(position));
	}

	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup arg2) {
		// ctx is cast to Activity here, so a context that is not an Activity throws
		// ClassCastException on the first bind.
		LayoutInflater inflator = ((Activity) ctx).getLayoutInflater();
		// convertView is never reused. A fresh layout is inflated on every call, so no widget
		// state from a recycled row leaks into this one.
		final View globalView= inflator.inflate(R.layout.grid_item_content,null);
		TextView nameText = (TextView) globalView.findViewById(R.id.name);
		ImageView bigLinear=(ImageView) globalView.findViewById(R.id.itemLinear);
		TextView txtContentType = (TextView) globalView.findViewById(R.id.txtContentType);
		ImageView newStrip = (ImageView) globalView.findViewById(R.id.newStrip);
		final ProgressBar progress = (ProgressBar) globalView.findViewById(R.id.itemProgress);
		final ProgressBar progressDownload = (ProgressBar) globalView
				.findViewById(R.id.progress_download);
		// The tag joins a fixed prefix and the local id: id 42 gives "downloadprogress42". Each
		// row's bar therefore gets a distinct tag that findViewWithTag can match, and the
		// percentage text is tagged the same way below.
		progressDownload.setTag("downloadprogress"+contentsList.get(position).getLocalContentId());
		final ImageView pauseBtn = (ImageView) globalView.findViewById(R.id.pauseIcon);
		final ImageView cancelBtn = (ImageView) globalView
				.findViewById(R.id.cancelIcon);
		final ImageView downloadBtn = (ImageView) globalView
				.findViewById(R.id.downloadIcon);
		final ImageView favStar = (ImageView) globalView
				.findViewById(R.id.favStar);
		final CheckBox checkBoxEdit = (CheckBox) globalView.findViewById(R.id.checkBoxSpaces);
		Button btnAddRemoveFavs = (Button) globalView
				.findViewById(R.id.btnAddRemoveFavsContent);
		
		
		ImageView imgBookCover = (ImageView) globalView.findViewById(R.id.bookCover);
		FrameLayout downloadLayout = (FrameLayout) globalView
				.findViewById(R.id.downloadLayout);
		TextView txtStartDownloading = (TextView) globalView
				.findViewById(R.id.txtStartDownloading);
		 TextView txtDownloadPercentage = (TextView) globalView
		 .findViewById(R.id.txtDownloadPercentage);
		 txtDownloadPercentage.setTag("downloadprogresstext"+contentsList.get(position).getLocalContentId());
		final ImageView downloadGrayBg = (ImageView) globalView
				.findViewById(R.id.downloadbg);
		LinearLayout txtDownloadingLayout=(LinearLayout) globalView.findViewById(R.id.txtDownloadingLayout);
		
		
		checkBoxEdit.setVisibility(View.GONE);
		// Content mode 1 shows the selection checkbox. A checked item is added to the shared
		// static list in SpaceBrowseExpandableGridAdapter. The local id check keeps a rebound or
		// reloaded row from adding it twice.
		if(contentsList.get(position).getContentMode()==Content.EDIT_MODE)
		{
			checkBoxEdit.setVisibility(View.VISIBLE);
			// selectionIndex maps the filtered position back to allContent. The item must be
			// present there, because indexOf returns -1 and selectionList.get(-1) throws.
			checkBoxEdit.setChecked(selectionList.get(selectionIndex(position)));
			if(checkBoxEdit.isChecked())
			{
				// checkedContent matches on local id rather than object identity, so another
				// Content instance for the same item also counts as already checked.
				if(checkedContent(position) == null)
				SpaceBrowseExpandableGridAdapter.checkedEditedContent.add(contentsList.get(position));
			}
		}
		else
		{
			checkBoxEdit.setVisibility(View.GONE);
		}
		
		// The position is captured when the row is bound. On a click, both helpers read
		// contentsList.get(position) again to find the item.
		checkBoxEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time onClick runs the CheckBox has already toggled, so isChecked is the
				// new state.
				if(((CheckBox) v).isChecked())
				{
					 if(checkedContent(position) == null)
					 {
						 SpaceBrowseExpandableGridAdapter.checkedEditedContent.add(contentsList.get(position));
						 selectionList.set(selectionIndex(position), true);
					 }
				}
				else
				{
					if(checkedContent(position) != null)
					 {
						// Removes the object that checkedContent found. It may be a different
						// instance from this row's item that has the same local id.
						SpaceBrowseExpandableGridAdapter.checkedEditedContent.remove(checkedContent(position));
						 selectionList.set(selectionIndex(position), false);
					 }
				}
			}
		});
		
		

		nameText.setText(contentsList.get(position).getName());
		// The tile is drawn from Navigator's copy, looked up by local id, rather than from the
		// list element. Rating is the exception: it is read from the list element below.
		Content content = nav.getContentByLocalID(contentsList.get(position)
				.getLocalContentId());
		
		// If the lookup returns null, none of the status, type or button wiring below runs. The
		// tile then shows only its name and the inflated defaults.
		if (content != null) {

			// "true" and "false" are compared untrimmed, while the later statuses are trimmed
			// first. A status that matches none of the five leaves the status widgets as they were
			// inflated.
			if ((content.getContentStatus()).equals("true")) {
				
				// The helper gets this content for the "true" and "false" statuses. The
				// updateIsNewContentInContentIndexView calls below keep its new flag equal to the
				// strip that is shown.
				spcHlpr.indexContentView(content, String	.valueOf(content.getLocalContentId()));
				btnAddRemoveFavs.setEnabled(true);

				progressDownload.setVisibility(View.GONE);
				progress.setVisibility(View.INVISIBLE);
				 downloadLayout.setVisibility(View.GONE);
				 pauseBtn.setVisibility(View.GONE);
				 cancelBtn.setVisibility(View.GONE);
				 downloadBtn.setVisibility(View.GONE);
				 txtDownloadPercentage.setVisibility(View.GONE);
				if ((content.isFavorite())) {
					favStar.setVisibility(View.VISIBLE);
				}
				// For the user's own content, the strip marks content that has not been synced.
				// For anyone else's content, it marks content whose IsNewContent is "true".
				if (content.getContentOwner().trim()
						.equals(BuddyPreferences.getUserID().trim())
						) 
				{
					// A null or empty server content id means the content has no server copy yet,
					// so the not-synced strip is shown.
					if((content.getServerContentID() != null && !content
							.getServerContentID().isEmpty()))
					{
						
						newStrip.setVisibility(View.GONE);
						spcHlpr.updateIsNewContentInContentIndexView(String.valueOf(content.getLocalContentId()),false);
					}
					else
					{
						newStrip.setVisibility(View.VISIBLE);
						newStrip.setBackgroundDrawable(ctx.getResources()
								.getDrawable(R.drawable.new_notsynced));
						LOG.debug("sbgv- true- offline NotSynced");
						spcHlpr.updateIsNewContentInContentIndexView(String.valueOf(content.getLocalContentId()),true);
						
					}
				} else {

					if ((content.getIsNewContent().trim().equals("true"))) {
						newStrip.setVisibility(View.VISIBLE);
						newStrip.setBackgroundDrawable(ctx.getResources()
								.getDrawable(R.drawable.new_newstrip));
						spcHlpr.updateIsNewContentInContentIndexView(String.valueOf(content.getLocalContentId()),true);
					} else {
						newStrip.setVisibility(View.GONE);
						spcHlpr.updateIsNewContentInContentIndexView(String.valueOf(content.getLocalContentId()),false);
					}
				}
			} 
			else if ((content.getContentStatus()).equals("false")) {
				// Not-downloaded content shows a dimmed cover and the download button. The
				// favourites button is disabled because favourites only act on status "true".
				progressDownload.setVisibility(View.GONE);
				progress.setVisibility(View.INVISIBLE);
				 downloadLayout.setVisibility(View.VISIBLE);
				 cancelBtn.setVisibility(View.GONE);
				 pauseBtn.setVisibility(View.GONE);
				 downloadBtn.setVisibility(View.VISIBLE);
				 txtStartDownloading.setText(ctx.getString(R.string.download));
				 txtDownloadPercentage.setVisibility(View.GONE);
				newStrip.setVisibility(View.GONE);
				btnAddRemoveFavs.setEnabled(false);
				 imgBookCover.setBackgroundDrawable(ctx.getResources()
				 .getDrawable(R.drawable.book_cover_dimmed));
				 downloadGrayBg.setBackgroundDrawable(ctx.getResources()
				 .getDrawable(R.drawable.dl_bg));
				 txtStartDownloading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
					// Centres the label block, with zero margins, across the full width of the
					// download layout.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, 0, 0);
					params.gravity = Gravity.CENTER;
					txtDownloadingLayout.setLayoutParams(params);
					spcHlpr.indexContentView(content, String	.valueOf(content.getLocalContentId()));

			} else if ((content.getContentStatus()).trim().equals("inProgress")) {

				progressDownload.setVisibility(View.VISIBLE);

				try {

					// The list item's rating string is used as a percentage: "37" sets the bar to
					// 37 and the label to "37%". A non-numeric rating throws
					// NumberFormatException, which is caught, so the label stays hidden and the
					// rating is not written back.
					progressDownload.setProgress(Integer
							.parseInt(contentsList.get(position).getRating()));
					 txtDownloadPercentage.setVisibility(View.VISIBLE);
					 txtDownloadPercentage.setText(contentsList.get(position)
					 .getRating().trim()
					 + "%");
					// Copies the list item's rating into Navigator's store under the same local
					// id.
					nav.updateContentRatingByLocalID(
							contentsList.get(position).getLocalContentId(),
							contentsList.get(position).getRating());
				} catch (Exception e) {
					e.printStackTrace();
				}

				progress.setVisibility(View.GONE);

				 downloadLayout.setVisibility(View.VISIBLE);
					newStrip.setVisibility(View.GONE);
					pauseBtn.setVisibility(View.VISIBLE);
					cancelBtn.setVisibility(View.VISIBLE);
					downloadBtn.setVisibility(View.GONE);
					pauseBtn.setBackgroundDrawable(ctx.getResources()
							.getDrawable(R.drawable.pause_downloadbtn));
					pauseBtn.setEnabled(true);
				// Only a fullscreen value of exactly "Download" counts as a download; any other
				// value is labelled as uploading. In both directions the pause button is hidden
				// when the description is "pptx" or "docx".
				if ((nav.getContentByLocalID(content.getLocalContentId()))
						.getFullscreen().equals("Download")) {

					txtStartDownloading.setText(ctx.getString(R.string.downloading));
					
					if((nav.getContentByLocalID(content.getLocalContentId())).getDescription().trim().equals("pptx") ||(nav.getContentByLocalID(content.getLocalContentId())).getDescription().trim().equals("docx"))
						pauseBtn.setVisibility(View.GONE);
					else
					pauseBtn.setVisibility(View.VISIBLE);
				} else {
					txtStartDownloading.setText(ctx.getString(R.string.uploading));
					
					if((nav.getContentByLocalID(content.getLocalContentId())).getDescription().trim().equals("pptx") ||(nav.getContentByLocalID(content.getLocalContentId())).getDescription().trim().equals("docx"))
						pauseBtn.setVisibility(View.GONE);
					else
					pauseBtn.setVisibility(View.VISIBLE);
				}
				btnAddRemoveFavs.setEnabled(false);

			}else if ((content.getContentStatus()).trim().equals("waiting")) {
				// Every bind of a waiting row starts a new background check. Each rebind of the
				// same row therefore launches another verifyContentWaitingStatus task.
				progressDownload.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				downloadLayout.setVisibility(View.VISIBLE);
				 txtDownloadPercentage.setVisibility(View.GONE);
				txtStartDownloading.setText(ctx.getString(R.string.waiting));
				newStrip.setVisibility(View.GONE);
				pauseBtn.setVisibility(View.GONE);
				cancelBtn.setVisibility(View.GONE);
				downloadBtn.setVisibility(View.GONE);
				btnAddRemoveFavs.setEnabled(false);
				verifyContentWaitingStatus(content);
			} else if ((content.getContentStatus()).trim().equals("paused")) {
				progressDownload.setVisibility(View.VISIBLE);
				try {

					progressDownload.setProgress(Integer
							.parseInt(contentsList.get(position).getRating()));
					 txtDownloadPercentage.setVisibility(View.VISIBLE);
					 txtDownloadPercentage.setText(contentsList.get(position)
					 .getRating().trim()
					 + "%");
				} catch (Exception e) {
					e.printStackTrace();
				}
				txtStartDownloading.setText(ctx.getString(R.string.paused));
				 downloadLayout.setVisibility(View.VISIBLE);
					progress.setVisibility(View.INVISIBLE);
					newStrip.setVisibility(View.GONE);
					pauseBtn.setVisibility(View.VISIBLE);
					cancelBtn.setVisibility(View.VISIBLE);
					downloadBtn.setVisibility(View.GONE);
					// While paused, the pause button shows the start-download image, so the same
					// button acts as resume.
					pauseBtn.setImageDrawable(ctx.getResources()
							.getDrawable(R.drawable.new_start_download));

				btnAddRemoveFavs.setEnabled(false);
			}

			// The first substring match, taken in this order, picks the type: video, pdf, image,
			// Link, html, audio, quiz, assignment. For example, a type containing both "image" and
			// "quiz" is drawn as an image. The matches are case-sensitive.
			if (content.getApplicationType().trim().contains("video")) {

				// The image download starts with bigLinear as its target. The local thumbnail is
				// then read straight away: if the png exists it becomes the background with the
				// bitmap-sized params, and otherwise the type icon is used with the icon-sized
				// params.
				UserImagesManager.downloadContentImages(ctx, content
						.getLocalContentId(), bigLinear);

				Bitmap bitmap = getContentBitmap(content);
				if (bitmap != null) {
					Drawable d = new BitmapDrawable(ctx.getResources(), bitmap);
					bigLinear.setBackgroundDrawable(d);
					FrameLayout.LayoutParams layoutParams = getProperLayoutParams(true);
					bigLinear.setLayoutParams(layoutParams);
				} else {
					bigLinear.setBackgroundDrawable(ctx.getResources()
							.getDrawable(R.drawable.file_video));
					FrameLayout.LayoutParams layoutParams = getProperLayoutParams(false);
					bigLinear.setLayoutParams(layoutParams);
				}
				txtContentType.setText(ctx.getString(R.string.typeVideo));
				txtContentType.setTextColor(Color.parseColor("#146db2"));


			} else if (content.getApplicationType().trim().contains("pdf")) {
				UserImagesManager.downloadContentImages(ctx, content
						.getLocalContentId(), bigLinear);

				Bitmap bitmap = getContentBitmap(content);
				if (bitmap != null) {
					Drawable d = new BitmapDrawable(ctx.getResources(), bitmap);
					bigLinear.setBackgroundDrawable(d);
					FrameLayout.LayoutParams layoutParams = getProperLayoutParams(true);
					bigLinear.setLayoutParams(layoutParams);
				} else {
					bigLinear.setBackgroundDrawable(ctx.getResources()
							.getDrawable(R.drawable.file_pdf));
					FrameLayout.LayoutParams layoutParams = getProperLayoutParams(false);
					bigLinear.setLayoutParams(layoutParams);
				}
				txtContentType.setText(ctx.getString(R.string.typePDF));
				txtContentType.setTextColor(Color.parseColor("#9f0000"));

			} else if (content.getApplicationType().trim().contains("image")) {
				UserImagesManager.downloadContentImages(ctx, content
						.getLocalContentId(), bigLinear);

				Bitmap bitmap = getContentBitmap(content);
				if (bitmap != null) {
					Drawable d = new BitmapDrawable(ctx.getResources(), bitmap);
					bigLinear.setBackgroundDrawable(d);
					FrameLayout.LayoutParams layoutParams = getProperLayoutParams(true);
					bigLinear.setLayoutParams(layoutParams);
				} else {
					bigLinear.setBackgroundDrawable(ctx.getResources()
							.getDrawable(R.drawable.file_image));
					FrameLayout.LayoutParams layoutParams = getProperLayoutParams(false);
					bigLinear.setLayoutParams(layoutParams);
				}
				txtContentType.setText(ctx.getString(R.string.typeImage));
				txtContentType.setTextColor(Color.parseColor("#b25b14"));
			} else if (content.getApplicationType().trim().contains("Link")) {
				// Link, html and audio tiles never look for a thumbnail and always use their icon
				// with the icon-sized params.
				bigLinear.setBackgroundDrawable(ctx.getResources()
						.getDrawable(R.drawable.file_link));
				txtContentType.setText(ctx.getString(R.string.typeLink));
				txtContentType.setTextColor(Color.parseColor("#34b7e4"));
				FrameLayout.LayoutParams layoutParams = getProperLayoutParams(false);
				bigLinear.setLayoutParams(layoutParams);
			} else if (content.getApplicationType().trim().contains("html")) {
				bigLinear.setBackgroundDrawable(ctx.getResources()
						.getDrawable(R.drawable.file_app));
				txtContentType.setText(ctx.getString(R.string.typeHTML));
				txtContentType.setTextColor(Color.parseColor("#77838a"));
				FrameLayout.LayoutParams layoutParams = getProperLayoutParams(false);
				bigLinear.setLayoutParams(layoutParams);
			} else if (content.getApplicationType().trim().contains("audio")) {
				bigLinear.setBackgroundDrawable(ctx.getResources()
						.getDrawable(R.drawable.file_audio));
				txtContentType.setText(ctx.getString(R.string.typeAudio));
				txtContentType.setTextColor(Color.parseColor("#8424b5"));
				FrameLayout.LayoutParams layoutParams = getProperLayoutParams(false);
				bigLinear.setLayoutParams(layoutParams);
			} 
			else if (content.getApplicationType().trim().contains("quiz")) {
				// For quizzes the status handling runs a second time with quiz-specific strip
				// rules, after the general status branch has already run. Whatever it sets
				// replaces what that branch set.
				if (content != null) {
					bigLinear.setBackgroundDrawable(ctx.getResources()
							.getDrawable(R.drawable.file_quiz));

					if ((content.getContentStatus()).equals("true")) {
						
						spcHlpr.indexContentView(content, String	.valueOf(content.getLocalContentId()));
						progress.setVisibility(View.INVISIBLE);
						 downloadLayout.setVisibility(View.GONE);
						 pauseBtn.setVisibility(View.GONE);
						 cancelBtn.setVisibility(View.GONE);
						 downloadBtn.setVisibility(View.GONE);
						// Same owner and server id test as the general branch, but it writes no
						// new flag to the helper.
						if ((BuddyPreferences.getUserID().trim().equals(content.getContentOwner().trim()))) {
							if((content.getServerContentID() != null && !content
									.getServerContentID().isEmpty()))
							newStrip.setVisibility(View.GONE);
							else
							{
								newStrip.setVisibility(View.VISIBLE);
								newStrip.setBackgroundDrawable(ctx.getResources()
										.getDrawable(R.drawable.new_notsynced));
								
							}
						} else {
							if ((content.getIsNewContent().trim().equals("true"))) {
								newStrip.setVisibility(View.VISIBLE);
								newStrip.setBackgroundDrawable(ctx.getResources()
										.getDrawable(R.drawable.new_newstrip));
							} else {
								// Another user's quiz that is not new shows the taken strip, where
								// the general branch would hide the strip.
								newStrip.setVisibility(View.VISIBLE);
								newStrip.setBackgroundDrawable(ctx.getResources()
										.getDrawable(R.drawable.new_takenstrip));
							}
						}
					} else if ((content.getContentStatus()).equals("false")) {
						
						spcHlpr.indexContentView(content, String	.valueOf(content.getLocalContentId()));
						progress.setVisibility(View.INVISIBLE);
						newStrip.setVisibility(View.GONE);
						 downloadLayout.setVisibility(View.VISIBLE);
						 cancelBtn.setVisibility(View.GONE);
						 pauseBtn.setVisibility(View.GONE);
						 downloadBtn.setVisibility(View.VISIBLE);
						 txtStartDownloading.setText(ctx.getString(R.string.download));
						 downloadGrayBg.setBackgroundDrawable(ctx.getResources()
						 .getDrawable(R.drawable.dl_bg));
						 txtStartDownloading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.MATCH_PARENT,
									FrameLayout.LayoutParams.WRAP_CONTENT);
							params.setMargins(0, 0, 0, 0);
							params.gravity = Gravity.CENTER;
							txtDownloadingLayout.setLayoutParams(params);

					} else if ((content.getContentStatus()).equals("inProgress")) {

						progressDownload.setVisibility(View.VISIBLE);

						try {

							progressDownload.setProgress(Integer
									.parseInt(contentsList.get(position)
											.getRating()));
							 txtDownloadPercentage.setVisibility(View.VISIBLE);
							 txtDownloadPercentage.setText(contentsList
							 .get(position).getRating().trim()
							 + "%");
							nav.updateContentRatingByLocalID(contentsList.get(
									position).getLocalContentId(), contentsList
									.get(position).getRating());

						} catch (Exception e) {
							e.printStackTrace();
						}

						progress.setVisibility(View.GONE);

						 downloadLayout.setVisibility(View.VISIBLE);
							newStrip.setVisibility(View.GONE);
							pauseBtn.setVisibility(View.VISIBLE);
							cancelBtn.setVisibility(View.VISIBLE);
							downloadBtn.setVisibility(View.GONE);
							pauseBtn.setBackgroundDrawable(ctx.getResources()
									.getDrawable(R.drawable.pause_downloadbtn));
							pauseBtn.setEnabled(true);
						if ((nav.getContentByLocalID(content.getLocalContentId()))
								.getFullscreen().equals("Download")) {
							txtStartDownloading.setText(ctx.getString(R.string.downloading));
						} else {
							txtStartDownloading.setText(ctx.getString(R.string.uploading));
						}
						btnAddRemoveFavs.setEnabled(false);

					} else if ((content.getContentStatus()).trim().equals("waiting")) {
						progressDownload.setVisibility(View.GONE);
						progress.setVisibility(View.VISIBLE);
						downloadLayout.setVisibility(View.VISIBLE);
						 txtDownloadPercentage.setVisibility(View.GONE);
						txtStartDownloading.setText(ctx.getString(R.string.waiting));
						newStrip.setVisibility(View.GONE);
						pauseBtn.setVisibility(View.GONE);
						cancelBtn.setVisibility(View.GONE);
						downloadBtn.setVisibility(View.GONE);
						btnAddRemoveFavs.setEnabled(false);
						LOG.debug("tsk- quiz- Index (waiting) verifyContentWaitingStatus");
						verifyContentWaitingStatus(content);
					} else if ((content.getContentStatus()).trim().equals("paused")) {
						progressDownload.setVisibility(View.VISIBLE);
						try {

							progressDownload.setProgress(Integer
									.parseInt(contentsList.get(position).getRating()));
							 txtDownloadPercentage.setVisibility(View.VISIBLE);
							 txtDownloadPercentage.setText(contentsList.get(position)
							 .getRating().trim()
							 + "%");
						} catch (Exception e) {
							e.printStackTrace();
						}
						txtStartDownloading.setText(ctx.getString(R.string.paused));
						 downloadLayout.setVisibility(View.VISIBLE);
							progress.setVisibility(View.INVISIBLE);
							newStrip.setVisibility(View.GONE);
							pauseBtn.setVisibility(View.VISIBLE);
							cancelBtn.setVisibility(View.VISIBLE);
							downloadBtn.setVisibility(View.GONE);
							pauseBtn.setImageDrawable(ctx.getResources()
									.getDrawable(R.drawable.new_start_download));

						btnAddRemoveFavs.setEnabled(false);
					}
					
					txtContentType.setText(ctx.getString(R.string.typeQuiz));
					txtContentType.setTextColor(Color.parseColor("#69350b"));
					FrameLayout.LayoutParams layoutParams = getProperLayoutParams(false);
					bigLinear.setLayoutParams(layoutParams);
				}
			}
			else if (content.getApplicationType().trim().contains("assignment")) {
				bigLinear.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.file_assignment));
				FrameLayout.LayoutParams layoutParams = getProperLayoutParams(false);
				bigLinear.setLayoutParams(layoutParams);
				// Assignments clear the type text and show the assignment icon as the text view's
				// background in its place.
				txtContentType.setText("");
				txtContentType.setBackgroundDrawable(ctx.getResources()
						.getDrawable(R.drawable.assignment_icon));
			}
			
			
			
			// One Intent per bind, used by the pause handler's broadcasts. The cancel handler
			// builds its own.
			final Intent intent = new Intent();
			// A snapshot from bind time. The handlers still read status, fullscreen and
			// description through nav by its local id, but the name, server ids and current
			// version come from this snapshot.
			final Content finalContent = content;
			pauseBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					LOG.debug(String.format("content file status: %s", nav.getContentByLocalID(finalContent.getLocalContentId()).getFullscreen()));
					// The download side has two cases: inProgress pauses, and paused queues a new
					// download task. Any other status does nothing on click.
					if ((nav.getContentByLocalID(finalContent.getLocalContentId()))
							.getFullscreen().equals("Download")) {
						if ((nav.getContentByLocalID(finalContent.getLocalContentId())).getContentStatus().trim().equals("inProgress")) {
							LOG.debug("pause download clicked");
							// notifyDataSetChanged rebinds every row from Navigator. The widget
							// changes just before it only last until that redraw.
							fm.pauseDownload(finalContent.getLocalContentId());
							((ImageView) v).setImageDrawable(ctx.getResources()
									.getDrawable(R.drawable.new_start_download));

							progress.setVisibility(View.INVISIBLE);
							progressDownload.setVisibility(View.GONE);
							notifyDataSetChanged();
						} else if ((nav.getContentByLocalID(finalContent.getLocalContentId())).getContentStatus().trim().equals("paused")) {
							LOG.debug("resume download clicked");
							((ImageView) v).setImageDrawable(ctx.getResources()
									.getDrawable(R.drawable.pause_downloadbtn));
							
							// The URL joins the base URL, a fixed path, the user id, the server
							// space id and the server content id. Each part must be non-null,
							// because String.concat throws NullPointerException on null.
							Task task = new Task(
									"download",
									BuddyPreferences.getBaseURL()
									.concat("api/Contents/ChunkDownloadContent/")
									.concat(BuddyPreferences.getUserID())
									.concat("/")				
									.concat(space.getServerSpaceId())
									.concat("/")
									.concat(finalContent.getServerContentID()),
									finalContent.getName(),
									finalContent.getServerContentID());
							task.setSpaceID(localSpaceId);
							// Priority is the current time in milliseconds as a string, so a later
							// task gets a larger value.
							task.setPriority(String.valueOf(System.currentTimeMillis()));
							// When the download service is not bound, the task is not queued and
							// only an error is logged. The status below still becomes "waiting",
							// so the waiting check decides later.
							if(ExecuteBind.mBoundDownloadService!=null)
							{
								ExecuteBind.mBoundDownloadService.addTask(task);
							}
							else
							{
								LOG.error("*****************mBoundDownloadService is null*************");
							}
							// The local id for the status write comes from a lookup by server id
							// within this space. notifyDataSetChanged then redraws the tile as
							// waiting, which starts verifyContentWaitingStatus.
							nav.updateContentStatusWithLocalID(nav.getContentByServerIDAndLocalSpaceId(finalContent.getServerContentID(),Integer.parseInt(localSpaceId)).getLocalContentId(), "waiting");
							notifyDataSetChanged();
						}
					} else {
						LOG.debug("pause download clicked");
	                	 LOG.debug("OkSr- pu- uploading content is Paused");
		    			 if ((nav.getContentByLocalID(finalContent.getLocalContentId())).getContentStatus().trim().equals("inProgress")) {
		    			
		    				 LOG.debug("OkSr- pu- uploading content : " 
							    	+ finalContent.getLocalContentId() + " Pausing..");		    		
						    	
		    				 // The upload pause writes "paused" and broadcasts before telling
		    				 // FileManager. docx and pptx are paused by their own calls on the UI
		    				 // thread; other files are paused on a background task.
		    				 nav.updateContentStatusWithLocalID(finalContent.getLocalContentId(),"paused");
		    				 
							((ImageView) v).setImageDrawable(ctx.getResources()
									.getDrawable(R.drawable.new_start_download));

							progress.setVisibility(View.INVISIBLE);
							progressDownload.setVisibility(View.GONE);
							
							intent.setAction("updateUI");
							ctx.sendBroadcast(intent);
							
							notifyDataSetChanged();

							if ((nav.getContentByLocalID(finalContent.getLocalContentId())).getDescription().trim().equals("docx")) {
								fm.pauseUploadDocx(finalContent.getLocalContentId());
							} else if ((nav.getContentByLocalID(finalContent.getLocalContentId())).getDescription().trim().equals("pptx")) {
								fm.pauseUploadPptx(finalContent.getLocalContentId());
							} else {
								// onPreExecute stores the paused local id in preferences on the UI
								// thread before fm.pauseUpload runs in the background.
								// onPostExecute clears the field again.
								pauseUpload = new AsyncTask<Void, Void, Void>() {

									@Override
									protected void onPreExecute() {
										LOG
												.debug("OkSr- pu- pauseUpload - onPreExecute()");
										LOG.debug("OkSr- pu- pausing the Upload - Step1");
										LOG.debug("OkSr- pu- finalContent.getLocalContentId() pausing : "
												+ finalContent.getLocalContentId());
										BuddyPreferences.setPausedFileLocalContentId(String
												.valueOf(finalContent.getLocalContentId()));
									}

									@Override
									protected Void doInBackground(
											Void... params) {
										LOG
												.debug("oksr- pu- pauseUpload - doInBackground()");
										fm.pauseUpload(finalContent.getLocalContentId());
										return null;
									}

									@Override
									protected void onPostExecute(
											Void result) {
										LOG
												.debug("oksr- pu- pauseUpload - onPostExecute()");
										AlertBuilder.showLongToast(ctx, String.format(ctx.getResources().getString(R.string.upload_Pausing), finalContent.getName()));
										pauseUpload = null;
									}

								};

								pauseUpload.execute(null, null, null);
							}
		    			}
		    			 else 
		    			 {
		    				 LOG.debug("OkSr- pu- Number of Paused files : " + FileManager.getNumberOfPausedFiles());
		    				 LOG.debug("OkSr- pu- 0 isUploadMechanismInProgress() : " + fm.isUploadMechanismInProgress());
		    				 LOG.debug("OkSr- ui- ru- isAlive() : " + sr.isAlive());
		    				 
		    				 // A fresh resume needs two things: no upload mechanism running, and
		    				 // sr.isAlive() returning true, otherwise a no-internet toast is
		    				 // shown. If a mechanism is running, only the file named as paused in
		    				 // preferences can switch back; anything else gets the cannot-resume
		    				 // toast.
		    				 if(!fm.isUploadMechanismInProgress())
		    				 {
		    					 // Resume case.
		    					 if(sr.isAlive())
		 	    				 {
		    					 LOG.debug("OkSr- ru- Resume the Upload - Step1 +START+");

		    					 LOG.debug("OkSr- ru- uploading content with LocalContentId() : " 
									    	+ finalContent.getLocalContentId() + " is Resuming..");	
		    					 
		    					 // The resume flags are flipped before the status is set to
		    					 // "inProgress" and the broadcast is sent.
		    					 FileManager.setPauseUpload(false);		    						    					 
		    					 FileManager.setResumeUpload(true);
		    					 
		    					 AlertBuilder.showLongToast(ctx, String.format(ctx.getResources().getString(R.string.upload_Resuming), finalContent.getName()));
		    			    						    	
	 				    		 
	 				    		 LOG.debug("OkSr- ru- ui- space- -1- Update UI to inProgress");
	 				    		 
	 				    		 nav.updateContentStatusWithLocalID(finalContent.getLocalContentId(), "inProgress");

	 				    			((ImageView) v).setImageDrawable(ctx.getResources()
	 				    					.getDrawable(R.drawable.pause_downloadbtn));
	 				    		        
							    	progress.setVisibility(View.VISIBLE);
							    	
							    	intent.setAction("updateUI");
									ctx.sendBroadcast(intent);
									
	 				    			LOG.debug("OkSr- ru- ui- space- -2- Update UI to inProgress");
	 				    			
									// Docx and Pptx files are re-queued as a fresh upload task.
									if(((nav.getContentByLocalID(finalContent.getLocalContentId())).getDescription().trim().equals("docx")
											|| (nav.getContentByLocalID(finalContent.getLocalContentId())).getDescription().trim().equals("pptx")))
									{
										//Resume Pptx, Docs
										
										Task t = new Task();
										// The server copy of the content is queued for deletion on
										// mBoundService; nothing is queued if that service is
										// unbound. A fresh upload task follows.
										t.setContentID(finalContent.getServerContentID());
										t.setSpaceID(space.getServerSpaceId());
										
										t.setType("DeleteContent");
										t.setPriority(String.valueOf(System.currentTimeMillis()));
										
										if(ExecuteBind.mBoundService!=null)
										{
										ExecuteBind.mBoundService.addTask(t);
										}
										
		    							// The upload task carries the local id, not the server id,
		    							// and its link is the current version. Its type is
		    							// uploadDocx unless the description is "pptx".
		    							Task task = new Task();
		    						    	task.setLink(finalContent.getCurrentVersion());
		    						    	task.setfileName(finalContent.getName());
		    					    	task
		    					    			.setPriority(String.valueOf(System.currentTimeMillis()));
		    					    	task.setContentID(String.valueOf(finalContent.getLocalContentId()));
		    					    	task.setSpaceID(localSpaceId);
		    					    	
		    					    	task.setType("uploadDocx");

		    					    	if ((nav.getContentByLocalID(finalContent.getLocalContentId()))
		    									.getDescription().trim().equals("pptx")) {
		    								task.setType("uploadPptx");
		    							} 
		    					
		    					    	// No else branch: when the download service is unbound the
		    					    	// upload is not queued, but the status below still becomes
		    					    	// "waiting".
		    					    	if(ExecuteBind.mBoundDownloadService!=null)
		    								ExecuteBind.mBoundDownloadService.addTask(task);

		    					    	nav.updateContentStatusWithLocalID(nav.getContentByServerIDAndLocalSpaceId(finalContent.getServerContentID(),Integer.parseInt(localSpaceId)).getLocalContentId(), "waiting");
		    					    	notifyDataSetChanged();
									}
									else
									{
										LOG.debug("OkSr- cnsmr- @SpcGrdVw - publishContent @else");
										
										
										// publishContent runs in onPreExecute on the UI thread,
										// before fm.resumeUpload runs on the background thread.
										resumeUpload = new AsyncTask<Void, Void, Void>() {

											@Override
											protected void onPreExecute() {
												LOG
														.debug("OkSr- ru- resumeUpload - onPreExecute()");
												
												nav.publishContent(finalContent, localSpaceId);
											}

											@Override
											protected Void doInBackground(
													Void... params) {
												LOG
														.debug("OkSr- ru- resumeUpload - doInBackground()");
												

												
												LOG.info("OkSr- ru- caling fm.resumeUpload() ");
												
												LOG.info("OkSr- ru- localSpaceId : " + localSpaceId);
												
												fm.resumeUpload(finalContent.getLocalContentId());
												
												LOG.info("OkSr- ru- fm.resumeUpload() Called ");
												
												return null;
											}

											@Override
											protected void onPostExecute(
													Void result) {
												LOG
														.debug("OkSr- ru- resumeUpload - onPostExecute()");
												
												resumeUpload = null;
											}

										};

										resumeUpload.execute(null, null, null);
								    	
									}
	 				    		LOG.debug("OkSr- ru- Resume the Upload - Step1 -END-");
		    					 }
		    					 else
		    					 {
		    						 AlertBuilder.showLongToast(ctx, String.format(ctx.getResources().getString(R.string.noInternetPlsCheck)));
		    					 }
		    				 }
		    				 // The same file was paused for a short time and is switched back to upload.
		    				 else if(finalContent.getName().equals(BuddyPreferences.getPausedFileName()))
		    				 {
		    					 LOG.debug("OkSr- ru- Same File Pause Resume Switching, user maybe Playing");
			    		
		    					 ((ImageView) v).setImageDrawable(ctx.getResources()
												.getDrawable(R.drawable.pause_downloadbtn));
												progress.setVisibility(View.VISIBLE);

									               intent.setAction("updateUI");
									               ctx.sendBroadcast(intent);

				 				    		 LOG.debug("oksr- ru- ui- Update UI to inProgress");
									     
									               nav.updateContentStatusWithLocalID(finalContent.getLocalContentId(),"inProgress");
									               
									               // A second broadcast is sent after the status write,
									               // so receivers see "inProgress". The first broadcast
									               // went out before that write.
									               Intent intent2 = new Intent();
									               intent2.setAction("updateUI");
									    			ctx.sendBroadcast(intent2);
									    			
									    			FileManager.setPauseUpload(false);
									    			
									    			LOG.debug("oksr- ru- isPauseUpload >> : " + FileManager.isPauseUpload());
									    			
									    			FileManager.setResumeUpload(true);
									    			
									    			LOG.debug("oksr- ru- isResumeUpload >> : " + FileManager.isResumeUpload());
									    			
									    			LOG.debug("oksr- ru- (before)Number of Paused files : " + FileManager.getNumberOfPausedFiles());
									    			
									    			// Reduces the shared paused-file count by one; for
									    			// example, 2 becomes 1.
									    			FileManager.setNumberOfPausedFiles((FileManager.getNumberOfPausedFiles())-1);
									    			
									    			LOG.debug("oksr- ru- (after)Number of Paused files : " + FileManager.getNumberOfPausedFiles());
									    			
				 				    				// Marks the mechanism as running, so another resume
				 				    				// click goes to this same-file branch rather than to
				 				    				// a fresh resume.
				 				    				fm.setUploadMechanismInProgress(true);
				 				    				
				 				    				LOG.debug("oksr- cnsmr- fm- pu- 6/6 isUploadMechanismInProgress()  : "
				 											+ fm.isUploadMechanismInProgress());
		    				 }
		    				 else
		    				 {
		    					 AlertBuilder.showLongToast(ctx, String.format(ctx.getResources().getString(R.string.upload_CanNotResume)));
		    				 }
		    				 		    				  
		    			 }
				}

			}
		});

		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The rating is reset to "0" before the direction check, so it is reset for
				// cancels in both directions.
				nav.updateContentRatingByLocalID(finalContent.getLocalContentId(), "0");
				
				if ((nav.getContentByLocalID(finalContent.getLocalContentId()))
						.getFullscreen().equals("Download")) {
					// A download cancel acts only on inProgress or paused content. For any other
					// status, the only effect of the click is the rating reset.
					if ((nav.getContentByLocalID(finalContent.getLocalContentId())).getContentStatus().trim().equals("inProgress") || (nav.getContentByLocalID(finalContent.getLocalContentId())).getContentStatus().trim().equals("paused")) {
					LOG.debug("cancel download clicked");
					// Cancelling a download pauses it if running, sets the status to "false" (not
					// downloaded) and deletes the local files.
					if ((nav.getContentByLocalID(finalContent.getLocalContentId())).getContentStatus().trim().equals("inProgress"))
						fm.pauseDownload(finalContent.getLocalContentId());
					nav.updateContentStatusWithLocalID(
							finalContent.getLocalContentId(), "false");
					progressDownload.setVisibility(View.GONE);
					progress.setVisibility(View.INVISIBLE);
					cancelBtn.setVisibility(View.GONE);
					pauseBtn.setVisibility(View.VISIBLE);
					pauseBtn.setEnabled(false);
					pauseBtn.setBackgroundDrawable(ctx.getResources()
							.getDrawable(R.drawable.downloadbtn));
					
					notifyDataSetChanged();
					
					// The path is built from the storage root, the app name, the user name, the
					// content name and the local id. A content named "Intro" with id 7 gives
					// ".../Intro7unzipped/" here and ".../Intro7.zip" below.
					String unzippedContent = Environment
							.getExternalStorageDirectory()
							.toString()
							.concat("/")
							.concat(ctx.getString(R.string.app_name))
							.concat("/")
							.concat(BuddyPreferences.getUserName())

							.concat("/")
							.concat(finalContent.getName())
							.concat(String.valueOf(finalContent
									.getLocalContentId())).concat("unzipped/");
					String zippedContent = Environment
							.getExternalStorageDirectory()
							.toString()
							.concat("/")
							.concat(ctx.getString(R.string.app_name))
							.concat("/")
							.concat(BuddyPreferences.getUserName())

							.concat("/")
							.concat(finalContent.getName())
							.concat(String.valueOf(finalContent
									.getLocalContentId())).concat(".zip");
					// Each file is deleted only if it exists, so cancelling content with nothing
					// on disk removes nothing.
					if (new File(zippedContent).exists()) {
						fm.deleteCertainFile(zippedContent);
					}
					if (new File(unzippedContent).exists()) {
						fm.deleteRecursive(new File(unzippedContent));
					}
				}
				} else {
					LOG.debug("cancel Upload clicked");
					LOG.debug("OkSr- clr- Cancel at the SpaceGride");					
					
					// The static flag is set for every upload cancel, before the branch for docx,
					// pptx, quiz or other content is chosen.
					setCancelUpload(true);
					
					LOG.debug("OkSr- clr- setCancelUpload : " + isCancelUpload());
		    			
					if ((nav.getContentByLocalID(finalContent.getLocalContentId())).getDescription().trim().equals("docx")) {
						fm.pauseUploadDocx(finalContent.getLocalContentId());
						
						pauseBtn.setImageDrawable(ctx.getResources()
								.getDrawable(R.drawable.new_start_download));

						progress.setVisibility(View.INVISIBLE);
						progressDownload.setVisibility(View.GONE);
						
						notifyDataSetChanged();
					} else if ((nav.getContentByLocalID(finalContent.getLocalContentId())).getDescription().trim().equals("pptx")) {
						fm.pauseUploadPptx(finalContent.getLocalContentId());
						
						pauseBtn.setImageDrawable(ctx.getResources()
								.getDrawable(R.drawable.new_start_download));

						progress.setVisibility(View.INVISIBLE);
						progressDownload.setVisibility(View.GONE);
						
						
						notifyDataSetChanged();
					}
					
					/**Added for cancel quiz */
					else if((nav.getContentByLocalID(finalContent.getLocalContentId())).getApplicationType().trim().equals("quiz"))
					{
						fm.pauseUploadQuiz(finalContent.getLocalContentId());
						pauseBtn.setImageDrawable(ctx.getResources()
								.getDrawable(R.drawable.new_start_download));

						progress.setVisibility(View.INVISIBLE);
						progressDownload.setVisibility(View.GONE);
						
						
						nav.updateContentStatusWithLocalID(finalContent.getLocalContentId(), "true");
					}
					else
					{

				LOG.debug("OkSr- clr- remove task from the qu");
			
					// A local copy that shadows the space field, fetched again by local id.
					Space space = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));
					Task t = new Task();
					t.setContentID(finalContent.getServerContentID());
					t.setSpaceID(space.getServerSpaceId());
					
					t.setType("DeleteContent");
					t.setPriority(String.valueOf(System.currentTimeMillis()));
					
					if(ExecuteBind.mBoundService!=null)
					{
						ExecuteBind.mBoundService.addTask(t);
					}
				
				
				// The server id is cleared and the status set to "true". On the owner's next bind,
				// getView therefore shows the not-synced strip for this content.
				nav.updateServerContentIdByLocalId(finalContent.getLocalContentId(),"");
				
				nav.updateContentStatusWithLocalID(
						finalContent.getLocalContentId(), "true");
				
				// The stored last chunk is cleared as well.
				nav.updateContentLastChunck(finalContent.getLocalContentId(),"");
				
				Intent intent = new Intent();
				intent.setAction("updateUI");
				ctx.sendBroadcast(intent);
				
				// The flag was set at the top of this handler, so this passes unless another
				// caller has cleared the static flag in the meantime.
				if(isCancelUpload())
				{
					terminateUpload = new AsyncTask<Void, Void, Void>() {

						@Override
						protected void onPreExecute() {
							
							LOG
									.debug("OkSr- clr- terminateUpload - onPreExecute()");
							
								LOG
										.debug("OkSr- clr- remove file upload data");
							
							// The cancel is recorded in preferences, in the upload operation info
							// and in FileManager's flag on the UI thread, before the background
							// step runs.
							BuddyPreferences
									.setUploadedFileStatus("cancel");

							newUpUtils
									.updateUploadOperationInfo(String
											.valueOf(finalContent
													.getLocalContentId()));
							
							FileManager.setCancelUpload(true);
						}

						@Override
						protected Void doInBackground(Void... params) {
							LOG
									.debug("OkSr- clr- terminateUpload - doInBackground()");
							
							// Chunk data is cleared only while sr reports no upload in progress.
							// Otherwise this task clears nothing.
							if(!sr.isUploadInProgress())
							{
								LOG
								.debug("OkSr- clr- terminateUpload - for Content : "+String
										.valueOf(finalContent
												.getLocalContentId()));
								
								LOG
								.debug("OkSr- clr- terminateUpload - for Content Name : "+finalContent
										.getName());
				
								sr
								.clearUploadContentDataChunks(String
										.valueOf(finalContent
												.getLocalContentId()));
								
								
							}
									
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							LOG
									.debug("OkSr- clr- terminateUpload - onPostExecute()");
							
							terminateUpload = null;
						}

					};

					terminateUpload.execute(null, null, null);
				}
					}

					LOG.debug("OkSr- clr- Cancel Toast");
					
					// Shown for every upload cancel, including docx, pptx and quiz. Download
					// cancels show no toast.
					AlertBuilder.showLongToast(ctx, String.format(ctx.getResources().getString(R.string.upload_Canceling), finalContent.getName()));

			}
			}

		});

		btnAddRemoveFavs.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A new SpaceManager is created on each click.
				SpaceManager spaceMngr = new SpaceManager(ctx);

				// Checks the bind-time snapshot's status rather than re-reading it. Only content
				// with status "true" can change favourites.
				if ((finalContent.getContentStatus()).trim()
						.equals("true")) {
					// The star's visibility is the toggle state: a visible star means the item is
					// removed from favourites, and otherwise it is added. The helper's favourite
					// flag is updated to match.
					if (favStar.getVisibility() == View.VISIBLE) {
						favStar.setVisibility(View.INVISIBLE);
						spaceMngr.removeContentFromFavs(finalContent);

							spcHlpr.updateFavoriteInContentIndexView(
									String.valueOf(finalContent
											.getLocalContentId()), false);

					} else {
						favStar.setVisibility(View.VISIBLE);
						spaceMngr.addContentToFavs(finalContent);
					
							spcHlpr.updateFavoriteInContentIndexView(
									String.valueOf(finalContent
											.getLocalContentId()), true);

					}
				}
			}
		});
		}

		// Applied last, so repository mode wins over every status and type branch.
		if (isRepo) {
			newStrip.setVisibility(View.GONE);
			btnAddRemoveFavs.setEnabled(false);
		}

		return globalView;
	}

	/**
	 * A device width of exactly 600 always gets fixed pixel params of 130 by 185 with margins 0,
	 * 2, 2, 0, whatever fromBmp is. Any other width uses dimension resources: the imageViewContent
	 * pair when fromBmp is true, otherwise the imageViewContentCode pair.
	 */
	private FrameLayout.LayoutParams getProperLayoutParams(boolean fromBmp) {

		FrameLayout.LayoutParams layoutParams = null;
		if (DeviceManager.getDeviceWidth(ctx) == 600) {

			layoutParams = new FrameLayout.LayoutParams(130, 185);

			layoutParams.setMargins(0, 2, 2, 0);

		} else {

			if (!fromBmp) {

				// getDimension returns pixels as a float, and Math.round makes them whole; for
				// example, 120.5 becomes 121.
				layoutParams = new FrameLayout.LayoutParams(
						Math
								.round(ctx
										.getResources()
										.getDimension(
												R.dimen.imageViewContentCodeWidth)),
						Math
								.round(ctx
										.getResources()
										.getDimension(
												R.dimen.imageViewContentCodeHeight)));

			} else {
				layoutParams = new FrameLayout.LayoutParams(
						Math.round(ctx.getResources().getDimension(
								R.dimen.imageViewContentWidth)),
						Math.round(ctx.getResources().getDimension(
								R.dimen.imageViewContentHeight)));

			}

		}

		// Every branch gives a non-null params object, and it is always centred.
		layoutParams.gravity = Gravity.CENTER;

		return layoutParams;

	}

	public Bitmap getContentBitmap(Content content) {

		Bitmap thumbnail = null;

		// The + appends the storage root to a string that the concat chain has already built from
		// "/" onward. The result is <root>/<app name>/<user>/ContentImages/<trimmed name><local
		// id>.png, so " Notes " with id 5 gives "Notes5.png".
		final String imagePath = Environment
				.getExternalStorageDirectory()
				+ "/"
				.concat(ctx.getString(R.string.app_name))
				.concat("/")
				.concat(BuddyPreferences.getUserName())
				.concat("/")
				.concat("ContentImages/")
				.concat(content.getName().trim())
				.concat(String.valueOf(content.getLocalContentId()))
				.concat(".png");

		File imgFile = new File(imagePath);

		if (imgFile.exists()) {

			// Decoded on the calling thread, which is the UI thread in getView. BitmapFactory
			// returns null for a file it cannot decode, so callers fall back to the icon in that
			// case too.
			thumbnail = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

		}
		return thumbnail;

	}



	@Override
	public Filter getFilter() {
		// A new Filter is built on each call. Filter runs performFiltering on a worker thread and
		// publishResults on the UI thread.
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// Replaces the shown list and redraws. The selection indexes stay valid because
				// selectionIndex maps positions through allContent.
				contentsList = (ArrayList<Content>) results.values;
				notifyDataSetChanged();

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<Content> filteredArrayContent = new ArrayList<Content>();

				// The constraint is lowercased but not trimmed; trim is only used for the empty
				// test. Names are trimmed and lowercased, so "ab" matches " Abacus", while " ab",
				// with a leading space, matches nothing.
				constraint = constraint.toString().toLowerCase();

				if (!constraint.toString().trim().isEmpty()) {

					for (int i = 0; i < allContent.size(); i++) {

						if (allContent.get(i).getName().trim().toLowerCase()
								.startsWith(constraint.toString())) {
							filteredArrayContent.add(allContent.get(i));
						}
					}
				} else {

					// An empty or whitespace constraint returns allContent itself, so the shown
					// list becomes the full list object again.
					filteredArrayContent = allContent;
				}

				results.count = filteredArrayContent.size();
				results.values = filteredArrayContent;

				return results;
			}
		};

		return filter;
	}

	public boolean isRepo() {
		return isRepo;
	}

	/**
	 * Takes effect on the next bind of each row.
	 */
	public void setRepo(boolean isRepo) {
		this.isRepo = isRepo;

	}

	private boolean isForceToTrueView() {
		return forceToTrueView;
	}

	private void setForceToTrueView(boolean forceToTrueView) {
		this.forceToTrueView = forceToTrueView;
	}

	/**
	 * Each field holds the latest task of its kind until that task's onPostExecute sets it to
	 * null. Starting another task of the same kind overwrites the reference.
	 */
	AsyncTask<Void, Void, Void> pauseUpload,resumeUpload,terminateUpload,whyWaiting,setToOriginalView;

	/**
	 * Created in the constructor. Resume uses its isAlive, and the cancel task uses its
	 * isUploadInProgress and clearUploadContentDataChunks.
	 */
	ServerRequests sr;
	
	/**
	 * Restores the content status to the one stored in its original view.
	 * @param content
	 */
	private void setToOriginalView(Content content) {
		setForceToTrueView(false);
		
		srDsr = SerializeDeSerialize.getInstance(ctx);
		
		// When the helper's view map is empty, it is loaded from storage on the UI thread before
		// the background read.
		if(spcHlpr.getViewMapSize()==0)
			srDsr.deserializeViewMap();
		
		setTempCntnt(content);
		
		setToOriginalView = new AsyncTask<Void, Void, Void>() {

			// The field initialiser runs on the UI thread when the task is constructed, right
			// after setTempCntnt. So it takes this call's content even if another call sets
			// tempCntnt later.
			Content cnTnt = getTempCntnt();
			JSONObject originalView = new JSONObject();

			@Override
			protected Void doInBackground(Void... params) {
				
				// Only the stored view lookup runs off the UI thread. Every status decision is
				// made in onPostExecute.
				originalView = spcHlpr.getOriginalView(String
						.valueOf(cnTnt.getLocalContentId()));

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				try {
					// A stored "true" or "false" restores that status along with the stored
					// favourite and new flags. Any other value forces "true" and shows a
					// possible-corruption toast. A missing key throws JSONException, which is only
					// logged, so the status stays "waiting".
					if (originalView.getString("originalview").equals("true")) {
						nav.updateContentStatusWithLocalID(
								cnTnt.getLocalContentId(), "true");

						// The flags are set on the content object passed in; only the status is
						// written through nav.
						cnTnt.setFavorite(originalView.getBoolean("isFavorite"));
						cnTnt.setIsNewContent(originalView
								.getString("IsNewContent"));

						/**
						 * @see HACK to refresh the current View.
						 */
						Intent intent = new Intent();
						intent.setAction("updateUI");
						ctx.sendBroadcast(intent);
						
						LOG.debug("waiting- viewStatus the content view was set back to its original TRUE state : " + originalView);
						
					} else if (originalView.getString("originalview").equals(
							"false")) {
						nav.updateContentStatusWithLocalID(
								cnTnt.getLocalContentId(), "false");

						cnTnt.setFavorite(originalView.getBoolean("isFavorite"));
						cnTnt.setIsNewContent(originalView
								.getString("IsNewContent"));
						
						/**
						 * @see HACK to refresh the current View.
						 */
						Intent intent = new Intent();
						intent.setAction("updateUI");
						ctx.sendBroadcast(intent);
						
						LOG.debug("waiting- viewStatus the content view was set back to its FALSE original state : " + originalView);
					} else {
						
						LOG.warn("waiting- unKnown originalView!!! : " + originalView);
						
						LOG.warn("waiting- FORCING ITS VIEW TO {TRUE}");
						
						nav.updateContentStatusWithLocalID(
								cnTnt.getLocalContentId(), "true");
						
						/**
						 * @see HACK to refresh the current View.
						 */
						Intent intent = new Intent();
						intent.setAction("updateUI");
						ctx.sendBroadcast(intent);
						
						AlertBuilder.showLongToast(ctx, String.format(ctx.getResources().getString(R.string.fileMaybeCorrupted), cnTnt.getName()));
					}
				} catch (JSONException e) {
					LOG
							.warn("waiting- JSONException Failed to Restor view to its original view !!! ");
					LOG.warn("waiting- JSONException Failure Message : "+e.getMessage());
					LOG.warn("waiting- JSONException Failure Cause : "+e.getCause());
					LOG.warn("waiting- JSONException Failure Cause : "+e);
				}

				setToOriginalView = null;
			}

		};

		setToOriginalView.execute(null, null, null);
	}
	
	
	/**
	 * Check why the file place is still waiting.
	 * @param contnt
	 */
	private void verifyContentWaitingStatus(final Content contnt)
	{
		setTempCntnt(contnt);
		// Decision by task status: addtask and consume leave the content waiting. notconsume
		// restores only when the count from tasksConsumption is above 3 and two queue searches
		// both miss. removetask, destroy, done, gettaskstatus, fail, notfound and any unknown
		// value restore. inprogress only logs.
		whyWaiting = new AsyncTask<Void, Void, Void>() {
			
		boolean backToOriginalview = false;	
			
		String myTaskStatus ="";
		
		String searchpBqResult="";
		String nSearchpBqResult="";
		
			@Override
			protected Void doInBackground(Void... params) {
				
				// The content passed to this call is read here on the background thread, so a
				// later bind of another waiting row does not change which content these reads see.
				LOG.debug("waiting- content.getLocalContentId() : "+contnt.getLocalContentId());
				LOG.debug("waiting- content.getName() : "+contnt.getName());
				LOG.debug("waiting- content.getFileSize() : "+contnt.getFileSize());
				myTaskStatus = spcHlpr.myTaskStatus(String
						.valueOf(contnt.getLocalContentId()));
				
				// For addtask, a search that misses leaves backToOriginalview at its initial
				// false, so the content keeps waiting.
				if(myTaskStatus.equals("addtask"))
				{
			  		 searchpBqResult = spcHlpr.searchPriorityBlockingQueue(String
		     					.valueOf(contnt.getLocalContentId()));
			  		 
			  		 
		     			if(searchpBqResult.equals("found"))
		     			{
		     				 //Everything is so fine it has a to wait into Q
		     	    		LOG.debug("waiting- sbgv- taskstatus : the file place is waiting :)");
		  		    		
		     				backToOriginalview = false;
		     			}
				}
				else if(myTaskStatus.equals("notconsume"))
				{
					searchpBqResult = spcHlpr.searchPriorityBlockingQueue(String
		     					.valueOf(contnt.getLocalContentId()));
					
	     	 		 LOG.debug("waiting- sbgv- taskstatus : File is in Transition state, Should not wait here for long");
	     	 		 
	     	 		// The returned count must be above 3; for example, 4 with both searches
	     	 		// missing restores the view, while 3 does nothing yet.
	     	 		if(spcHlpr.tasksConsumption(String
	     					.valueOf(contnt.getLocalContentId()), "notconsume") > 3)
	     			{
		     			if(searchpBqResult.equals("found"))
		     			{
		     				 //Everything is so fine it has a to wait into Q
		     	    		LOG.debug("waiting- sbgv- taskstatus : notconsume & the file place is waiting :)");

		     				backToOriginalview = false;
		     			}
		     			else
		     			{
		     				// Repeats the same queue search a moment after the first one missed.
		     				// The view is restored only when both searches miss.
		     				nSearchpBqResult = spcHlpr.searchPriorityBlockingQueue(String
			     					.valueOf(contnt.getLocalContentId()));
		     				
		     				if(nSearchpBqResult.equals("found"))
			     			{
		     					 //Everything is so fine it has a to wait into Q
				     	    	LOG.debug("waiting- sbgv- taskstatus : found & waiting for Consumption, waiting ;)");
			     			}
		     				else
		     				{
			     				LOG.warn("waiting- sbgv- taskstatus : notconsume & not found in up/Dwn Queue!!!");

				     			backToOriginalview = true;
		     				}
		     			}
	     			}
				}
				else if(myTaskStatus.equals("consume"))
				{
								
 				 //This will not be a problem since this will consume so much faster
 		 		LOG.debug("waiting- sbgv- taskstatus : File is in consume state");

					
					backToOriginalview = false;
 					// The count is updated for "consume" too, but its result is not used.
 					spcHlpr.tasksConsumption(String
							.valueOf(contnt.getLocalContentId()), "consume");
				}
				
				else if(myTaskStatus.equals("removetask") || myTaskStatus.equals("destroy"))
				{
	 				LOG.debug("waiting- sbgv- taskstatus : The file should go back to their original state & update the TaskMap");

					backToOriginalview = true;
				}
				
				else if(myTaskStatus.equals("inprogress") )
				{
						     LOG.debug("waiting- taskstatus : The file is inprogress , it should NOT be in a waiting state");
				}
				else if(myTaskStatus.equals("done") )
				{
						     LOG.debug("waiting- taskstatus : The file should NOT be in a waiting state");
					 
					 backToOriginalview = true;
				}
				else if(myTaskStatus.equals("gettaskstatus") || myTaskStatus.equals("fail") || myTaskStatus.equals("notfound")  )
				{
					LOG.debug("waiting- taskstatus : can't get file status!!! put it back to its original state");

    
					 backToOriginalview = true;

				}
				else
				{
					LOG.error("waiting- taskstatus : DEMON FILE STATE !!!");
					
					backToOriginalview = true;
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				
				// Runs on the UI thread and starts a second AsyncTask through setToOriginalView.
				if(backToOriginalview)
				{
					setToOriginalView(contnt);//Finally NOT WAITING
				}
				backToOriginalview = false;
				whyWaiting = null;
			}

		};

		whyWaiting.execute(null, null, null);
		
	}
	

	/**
	 * Synchronized, so the UI-thread write and the read in the task's initialiser go through the
	 * same lock.
	 */
	private synchronized Content getTempCntnt() {
		return tempCntnt;
	}

	private synchronized void setTempCntnt(Content tempCntnt) {
		this.tempCntnt = tempCntnt;
	}

	/**
	 * Static, so every adapter instance reads the same flag.
	 */
	public static boolean isCancelUpload() {
		return cancelUpload;
	}

	public static void setCancelUpload(boolean cancelUpload) {
		SpaceBrowseGridViewAdapter.cancelUpload = cancelUpload;
	}
	
}
