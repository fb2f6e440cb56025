/*
 * Shows a space's contents as an expandable list in which each header is one group and each group
 * has exactly one child row: a four-column grid of Content items. Two pairs of lists are kept.
 * allContent and allHeaders are the unfiltered source, and contentsList and headers are what is
 * displayed; the filter rebuilds the displayed pair from the source by matching names.
 * selectionList holds one boolean per item and is handed to each group's grid adapter. A long
 * press switches items into multi-select edit mode and shows the edit bar. A tap routes by status:
 * "true" runs OnContentClickTask to open the item, and "false" offers a download. clickedContents
 * blocks repeated taps while one is being handled.
 */
package com.CalviTia.Adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.CalviTia.Activities.SpaceBrowseExpandableActivity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.SessionMessage;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Factories.ActivityFactory;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Quiz.CurrentQuiz;
import com.CalviTia.Quiz.CurrentQuizWrapper;
import com.CalviTia.Quiz.QuizManager;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.Wrappers.SessionMessageWrapper;
import com.CalviTia.buddy.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpaceBrowseExpandableGridAdapter extends BaseExpandableListAdapter implements Filterable{

	final Logger LOG = LoggerFactory.
			getLogger(SpaceBrowseExpandableGridAdapter.class);

	
	/**
	 * Groups currently displayed, index-aligned with headers; the filter replaces it with its
	 * narrowed result.
	 */
	List<ArrayList<Content>> contentsList;
	Context ctx;
	List<String> headers;
	/**
	 * Holds at most one local content id while a tap is being handled; while it is non-empty,
	 * later taps are only logged and ignored.
	 */
	ArrayList<String> clickedContents;
	Navigator nav;
	String localSpaceId;
	ServerRequests sr;
	FileManager fm;
	Space space;

	LinearLayout filterContentBar;
	LinearLayout editContentBar;
	LinearLayout spaceBrowseTopBar;
	LinearLayout insideSpaceMainLayout;

	/**
	 * Unfiltered groups that the filter searches; blank filter text restores contentsList to this
	 * same list object.
	 */
	List<ArrayList<Content>> allContent;
	List<String> allHeaders;
	/**
	 * Static, so it is shared by every instance of this adapter; it is reset to empty by the
	 * constructor and by each long press.
	 */
	public static List<Content> checkedEditedContent;
	/**
	 * One flag per grid item, rebuilt all-false by the constructor, refill and each long press;
	 * each group's inner list is passed to that group's grid adapter.
	 */
	List<ArrayList<Boolean>> selectionList;

	public SpaceBrowseExpandableGridAdapter(Context context, List<ArrayList<Content>> contentsList,	
			List<String> headers, String localSpaceId, LinearLayout filterContentBar, LinearLayout editContentBar,
			LinearLayout spaceBrowseTopBar, LinearLayout insideSpaceMainLayout) {
		super();
		this.contentsList = contentsList;
		ctx = context;
		this.headers = headers;
		this.clickedContents = new ArrayList<String>();
		nav = Navigator.getInstance(ctx);
		this.localSpaceId = localSpaceId;
		sr=new ServerRequests(ctx);
		fm=FileManager.getInstance(nav, ctx);
		// localSpaceId must be a decimal integer string, or parseInt throws; the resolved space is
		// read later for its permission level.
		space = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));

		this.filterContentBar = filterContentBar;
		this.editContentBar = editContentBar;
		this.spaceBrowseTopBar = spaceBrowseTopBar;
		this.insideSpaceMainLayout = insideSpaceMainLayout;
		checkedEditedContent = new ArrayList<Content>();
		// These alias the caller's lists rather than copying them, so until refill runs, filtering
		// and display read the same outer lists.
		allContent = contentsList;
		allHeaders = headers;
		selectionList = new ArrayList<ArrayList<Boolean>>();
		ArrayList<Boolean> tmp = new ArrayList<Boolean>();
		// Gives every item an unchecked flag, with the same group and item shape as contentsList.
		for (int i = 0; i < contentsList.size(); i++) {
			tmp = new ArrayList<Boolean>();
			for (int j = 0; j < contentsList.get(i).size(); j++) {
				
				tmp.add(false);
			}
			selectionList.add(tmp);
		}

		// The check counts groups, not items, so an empty background appears only when there are
		// no groups at all.
		if(allContent.size() == 0){
			insideSpaceMainLayout.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.browse_empty));
		}
		else{
			insideSpaceMainLayout.setBackgroundColor(Color.parseColor("#ebf0f4"));
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Items are not served through this method; each grid reads them from its own
		// SpaceBrowseGridViewAdapter.
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPos, int childPos, boolean isLastChildd,
			View convertView, ViewGroup parent) {
		// Every group has one child row, so childPos is ignored and the whole group is rendered as
		// a single grid.
		ViewGroup item = getViewGroupChild(convertView, parent);
		GridView gridView = (GridView) item.findViewById(R.id.gridview_contents);
		
		// contentsList can become shorter than selectionList after filtering, so both bounds are
		// checked before indexing; an out-of-range group returns an empty row.
		if (contentsList.size() > 0 && groupPos < contentsList.size() && groupPos< selectionList.size()) {
		
			// A new grid adapter is built on every call, from the group's items and the flag list
			// for that same group index.
			SpaceBrowseGridViewAdapter adapter = new  SpaceBrowseGridViewAdapter(ctx, contentsList.get(groupPos), localSpaceId,
					selectionList.get(groupPos));
			gridView.setAdapter(adapter);
			// The group index is stored on the grid as a tag so the grid can be tied back to its
			// group.
			gridView.setTag(Integer.valueOf(groupPos));
			
			gridView.setOnItemClickListener(onItemClickListener);
			gridView.setOnItemLongClickListener(longClickListener);

			// Set height according to number of items
			final float ROW_HEIGHT;
			final float SPACING;
			int width = DeviceManager.getDeviceWidth(ctx);
			// Only a device width of exactly 600 gets the smaller row and spacing values; density
			// converts these dp figures into pixels.
			if (width == 600) {
				ROW_HEIGHT = 250 * ctx.getResources().getDisplayMetrics().density;
				SPACING = 7 * ctx.getResources().getDisplayMetrics().density;
			} else {
				ROW_HEIGHT = 290 * ctx.getResources().getDisplayMetrics().density;
				SPACING = 10 * ctx.getResources().getDisplayMetrics().density;
			}
			final int COLUMNS = 4;
			// Example: 9 items need ceil(9/4)=3 rows; at density 2 on a non-600 device a row is
			// 580+20 px, so the grid is set to 3*600=1800 px. An empty group gets height 0.
			int rowCount = (int) Math.ceil((double)
					contentsList.get(groupPos).size() / COLUMNS);
			int GRID_HEIGHT = Math.round(rowCount * ( ROW_HEIGHT + SPACING ));
			gridView.getLayoutParams().height = GRID_HEIGHT;
		}

		return item;
	}

	/**
	 * Reuses the recycled row only when it is a ViewGroup; otherwise it inflates the child row
	 * layout with no parent attached.
	 */
	private ViewGroup getViewGroupChild(View convertView, ViewGroup parent) {
		ViewGroup item;
		if (convertView instanceof ViewGroup) {
			item = (ViewGroup) convertView;
		} else {
			Context context = parent.getContext();
			item = (ViewGroup) LayoutInflater.from(context)
					.inflate(R.layout.space_browse_exp_list_child_row,
							null);
		}    
		return item;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		// Each group always reports one child, the grid row, whatever its item count.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {

		return headers.size();
	}

	@Override
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		View item = getViewGroupGroup(convertView, parent);
		TextView text = (TextView) item.findViewById(R.id.spacesGroupname);
		// The position is checked before indexing because headers can be swapped by the filter
		// between layout passes.
		if (groupPosition < headers.size() ) {
			text.setText(headers.get(groupPosition));
			// The first time a TextView is bound, its layout gravity is saved under its own id.
			// Arabic headers are then forced to left alignment, and when a recycled view shows a
			// non-Arabic header the saved gravity is restored.
			if (text.getTag(R.id.spacesGroupname) == null)
				text.setTag(R.id.spacesGroupname, Integer.valueOf(text.getGravity()));
			if (TextValidator.containsArabic(headers.get(groupPosition)))
				text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			else
				text.setGravity((Integer) text.getTag(R.id.spacesGroupname));
		}
		ImageView imgIndicator = (ImageView) item.findViewById(R.id.spaces_exp_list_indicator);

		// The indicator image follows the expanded state and is reset on every bind, because views
		// are recycled between groups.
		if(isExpanded) {
			imgIndicator.setImageDrawable(ctx.getResources().getDrawable(R.drawable.expanded_btn));
		}
		else {
			imgIndicator.setImageDrawable(ctx.getResources().getDrawable(R.drawable.collapseded_btn));
		}
		return item;
	}
	
	private View getViewGroupGroup(View convertView, ViewGroup parent) {
		// instanceof View holds for any non-null view, so any recycled view is reused and the
		// group layout is inflated only when convertView is null.
		if (convertView instanceof View) {
			convertView = (View) convertView;
		} else {
			Context context = parent.getContext();
			convertView = LayoutInflater.from(context)
					.inflate(R.layout.spaces_exp_list_group_view, null);
		}    
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows are not selectable; item taps and long presses are handled by the listeners
		// attached to each grid.
		return false;
	}
	
	/**
	 * Replaces the data with fresh outer lists while the per-group inner lists and Content objects
	 * are shared with the caller. It also clears the tap guard, rebuilds the all-false flags and
	 * updates the background.
	 */
	public void refill(List<ArrayList<Content>> contentsList, List<String> headers){
		this.contentsList = new ArrayList<ArrayList<Content>>();
		this.headers = new ArrayList<String>();
		this.clickedContents = new ArrayList<String>();
		this.allContent = new ArrayList<ArrayList<Content>>();
		this.allHeaders = new ArrayList<String>();

		this.headers.addAll(headers);
		this.contentsList.clear();
		this.contentsList.addAll(contentsList);
		this.allContent.addAll(contentsList);
		this.allHeaders.addAll(headers);
		
		// selectionList is rebuilt from the new data so its shape matches contentsList again.
		selectionList = new ArrayList<ArrayList<Boolean>>();
		ArrayList<Boolean> tmp = new ArrayList<Boolean>();
		for (int i = 0; i < contentsList.size(); i++) {
			tmp = new ArrayList<Boolean>();
			for (int j = 0; j < contentsList.get(i).size(); j++) {
				tmp.add(false);
			}
			selectionList.add(tmp);
		}

		if(allContent.size() == 0){
			insideSpaceMainLayout.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.browse_empty));
		}
		else{
			insideSpaceMainLayout.setBackgroundColor(Color.parseColor("#ebf0f4"));
		}
		
		notifyDataSetChanged();
	}

	
	@Override
	public Filter getFilter() {

		// performFiltering runs on a worker thread and publishResults on the UI thread. newHeaders
		// belongs to this Filter object and carries the matched headers from the first method to
		// the second.
		Filter filter = new Filter() {
			List<String> newHeaders = new ArrayList<String>();

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				LOG.error("==== allContent size: " + allContent.size());

				// Results are applied only when their group count equals the header count, which
				// keeps each header paired with its group. Either way the list is redrawn.
				if(((ArrayList<ArrayList<Content>>) results.values).size() == newHeaders.size()){
					contentsList = (ArrayList<ArrayList<Content>>) results.values;
					headers = newHeaders;
				}

				notifyDataSetChanged();
				
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<ArrayList<Content>> filteredArrayContent = new ArrayList<ArrayList<Content>>();
				// A name matches if its trimmed, lowercased form contains the lowercased text;
				// startsWith adds no further matches. Example: "bio" matches "Biology Notes".
				constraint = constraint.toString().toLowerCase();
				
				// Text that is empty or whitespace-only restores the full source lists as they
				// are, instead of filtering.
				if (!constraint.toString().trim().isEmpty()) {
					ArrayList<Content> filteredContent = new ArrayList<Content>();
					for (int i = 0; i < allContent.size(); i++) {
						filteredContent = new ArrayList<Content>();

						for (int j = 0; j < allContent.get(i).size(); j++) {
							if (allContent.get(i).get(j).getName().trim().toLowerCase()
									.startsWith(constraint.toString())
									|| allContent.get(i).get(j).getName().trim().toLowerCase()
									.contains(constraint.toString()))
								filteredContent.add(allContent.get(i).get(j));
						}

						// A group with no matching items is dropped along with its header.
						// Example: with headers [A, B] and matches only in B, the result is one
						// group with headers [B].
						if (filteredContent.size() > 0) {
							filteredArrayContent.add(filteredContent);
							newHeaders.add(allHeaders.get(i));
						}

					}
				} 
				else {
					filteredArrayContent = allContent;
					newHeaders = allHeaders;
				}

				// count is the number of groups kept, not the number of items.
				results.count = filteredArrayContent.size();
				results.values = filteredArrayContent;


				return results;
			}
		};

		return filter;

	}

	
	
	
	/**********************************
	 * End of filter section
	 **********************************/

	
	
	/*************************
	 *       Listeners       *
	 *************************/
	
	AdapterView.OnItemLongClickListener longClickListener =  new AdapterView.OnItemLongClickListener() {

		// A long press enters multi-select edit mode with the pressed item checked, swaps the top
		// bar for the edit bar and wires its cancel button.
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View _view, int pos,
				long id) {
			LOG.trace("OnItemLongClickListener");

			Content clickedContent = null ;
			try{
				// The item comes from the grid's adapter; if that throws, the error is logged and
				// clickedContent stays null.
				clickedContent = (Content)parent.getItemAtPosition(pos);
			}
			catch(Exception ex){
				LOG.error("error getting content ", ex);
			}

			Button btnCancelEditContent = (Button) editContentBar.findViewById(R.id.btnCancelEditContent);
			Button btnEditLabelContent = (Button) editContentBar.findViewById(R.id.btnEditContentLabel);
			Button btnDeleteContent = (Button) editContentBar.findViewById(R.id.btnDeleteContent);
			Button btnPuplishContent = (Button) editContentBar.findViewById(R.id.btnPublishContent);

			// Every checked state is cleared first, both the flags and each Content's own checked
			// field, so only the pressed item ends up selected.
			checkedEditedContent = new ArrayList<Content>();
			selectionList = new ArrayList<ArrayList<Boolean>>();
			ArrayList<Boolean> tmp = new ArrayList<Boolean>(); ;


			for (int i = 0; i < contentsList.size(); i++) {
				tmp = new ArrayList<Boolean>();
				for (int j = 0; j < contentsList.get(i).size(); j++) {

					tmp.add(false);
					contentsList.get(i).get(j).setIschecked(false);
				}
				selectionList.add(tmp);
			}

			// Items whose status is "waiting" or "inProgress" are not switched to edit mode and
			// cannot be checked. The pressed item is found again by comparing local content ids.
			for (int i = 0; i < contentsList.size(); i++) {
				for (int j = 0; j < contentsList.get(i).size(); j++) {
					if (!contentsList.get(i).get(j).getContentStatus().equals("waiting") &&
							!contentsList.get(i).get(j).getContentStatus().equals("inProgress")){
						// switch to multi-selection mode
						contentsList.get(i).get(j).setContentMode(Content.EDIT_MODE);
						if(clickedContent.getLocalContentId() ==contentsList.get(i).get(j).getLocalContentId()){

							contentsList.get(i).get(j).setIschecked(true);
							selectionList.get(i).set(j, true);
						}
					}
				}
			}
			notifyDataSetChanged();

			// Filter radio buttons are disabled while editing; the cancel handler below enables
			// them again.
			RadioGroup radioSpacesFilter = (RadioGroup) filterContentBar.findViewById(R.id.radioFiltersContent);
			for (int i = 0; i < radioSpacesFilter.getChildCount(); i++)
				radioSpacesFilter.getChildAt(i).setEnabled(false);


			// The top bar is hidden while the edit bar is shown. The cast requires ctx to be a
			// SpaceBrowseExpandableActivity, or a ClassCastException is thrown.
			editContentBar.setVisibility(View.VISIBLE);
			spaceBrowseTopBar.setVisibility(View.GONE);
			((SpaceBrowseExpandableActivity)ctx).enableEditContentBar();


			// Cancel returns every item to normal mode and unchecked, re-enables the filters and
			// restores the top bar. This listener is set again on every long press, replacing the
			// previous one.
			btnCancelEditContent.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {

					for (int i = 0; i < contentsList.size(); i++) {
						for (int j = 0; j < contentsList.get(i).size(); j++) {
							contentsList.get(i).get(j).setIschecked(false);
						}
					}

					// back to single-selection mode
					for (int i = 0; i < contentsList.size(); i++) {
						for (int j = 0; j < contentsList.get(i).size(); j++) {
							contentsList.get(i).get(j).setContentMode(Content.NORMAL_MODE);
						}
					}

					RadioGroup radioSpacesFilter = (RadioGroup) filterContentBar.findViewById(R.id.radioFiltersContent);
					for (int i = 0; i < radioSpacesFilter.getChildCount(); i++)
						radioSpacesFilter.getChildAt(i).setEnabled(true);

					editContentBar.setVisibility(View.GONE);
					spaceBrowseTopBar.setVisibility(View.VISIBLE);
					notifyDataSetChanged();

				}
			});
			
			// The space permission is parsed as a long. For VIEWER or USER levels the edit-label
			// button and its separator are hidden and the publish button is shown.
			if (Long.parseLong(space.getSpacePermission()) == Permissions.VIEWER || Long.parseLong(space.getSpacePermission()) == Permissions.USER){
				btnEditLabelContent.setVisibility(View.GONE);
				btnPuplishContent.setVisibility(View.VISIBLE);
				
				
				ImageView sepPublishContent = (ImageView) editContentBar.findViewById(R.id.sepEditContent);
				ImageView sepDeleteContent = (ImageView) editContentBar.findViewById(R.id.sepDeleteContent);
				sepPublishContent.setVisibility(View.GONE);
			}
			
			
			
			// Returning true marks the long press as handled.
			return true;
		}
	};
	
	
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			LOG.debug("onItemClick");

			Content clickedContent = null;
			// The tapped item is read again from the navigator by local id, so status checks use
			// the stored state rather than what the grid holds.
			clickedContent = (Content) parent.getItemAtPosition(pos);
				if (clickedContent != null) {

					clickedContent = nav.getContentByLocalID(clickedContent
							.getLocalContentId());

					LOG.debug(String.format("Clicked content status: %s",
							clickedContent.getContentStatus()));
					LOG.debug(String.format("clickedContents size: %d",
							clickedContents.size()));

					// Only statuses "true" (open) and "false" (offer download) get a response; any
					// other status, such as "waiting", is ignored.
					if (clickedContent.getContentStatus().equals("true")) {
						// The id is recorded as a guard before the task starts; OnContentClickTask
						// clears it in onPostExecute.
						if (clickedContents.size() == 0) {
							clickedContents.add(String.valueOf(clickedContent
									.getLocalContentId()));
							LOG.trace("content clicked");

							// allow only pdf files when in a session
							if (XMPPService.currentlyInASession
									&& !clickedContent.getApplicationType()
											.trim().equals("pdf")) {
								AlertBuilder
										.showToast(
												ctx,
												ctx.getResources()
														.getString(
																R.string.otherContentAlert));
								clickedContents = new ArrayList<String>();
							} else {
								new OnContentClickTask(
										String.valueOf(clickedContent
												.getLocalContentId()),localSpaceId).execute();
							}

						} else {
							LOG.trace(String
									.format("clickedcontents size is greater than 0, content: %s",
											clickedContents.get(0)));

						}
					} else if (clickedContent.getContentStatus().equals("false")) {
						if (clickedContents.size() == 0) {

							if (XMPPService.currentlyInASession
									&& !clickedContent.getApplicationType()
											.trim().equals("pdf")) {
								AlertBuilder
										.showToast(
												ctx,
												ctx.getResources()
														.getString(
																R.string.otherContentAlert));
								clickedContents = new ArrayList<String>();
							} else {
								// getFileSize is parsed as a long and divided by 1024 with integer
								// division, e.g. 1536000 becomes "1500" shown as KB; a non-numeric
								// size throws.
								final String fileSize = String.valueOf(Long
										.parseLong(clickedContent
												.getFileSize()) / 1024);
								final Content finalClickedContent = clickedContent;

								AlertDialog.Builder builder = new AlertDialog.Builder(
										ctx);
								builder.setTitle(ctx
										.getString(R.string.warning));
								builder.setMessage(ctx
										.getString(R.string.fileSizeIs)
										+ " "
										+ fileSize
										+ " KB, "
										+ ctx.getString(R.string.downloadFile));
								builder.setPositiveButton(
										ctx.getString(R.string.ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {

												LOG.debug("oksr- cnsmr- tsk- addDownkoadTask(finalClickedContent)");

												// Confirming queues the download first, then sends a
												// session message if a session is running and the
												// item is a pdf.
												DownloadContentTask(finalClickedContent);

												LOG.debug("session openFileIfInSession() have been called ");

												if (XMPPService.currentlyInASession
														&& finalClickedContent
																.getApplicationType()
																.trim()
																.equals("pdf")) {
													LOG.debug("session openFileIfInSession() have been called ");
													openFileIfInSession(finalClickedContent);
												}

											}
										});
								builder.setNegativeButton(
										ctx.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
								builder.setCancelable(false);
								builder.show();

								// The guard is cleared as soon as the dialog is shown, not when
								// the user answers it.
								clickedContents = new ArrayList<String>();
							}

						} else
							LOG.trace("clickedcontents size is greater than 0");

					}
				}
			}
	};

	
	
	
	
	/**
	 * Background task that decides what a tap on a "true"-status item leads to. The constructor
	 * shows a non-cancelable progress dialog, so it must be constructed on the UI thread.
	 * doInBackground returns an Intent to open the content, or null after setting one of the
	 * flags. onPostExecute reads the Intent and flags to pick the resulting action or message.
	 */
	public class OnContentClickTask extends AsyncTask<String, Void, Intent> {

		String contentID;
		String parentSpaceID;
		ProgressDialog contentClickPd;

		boolean quizTaken;
		boolean error;
		/**
		 * Starts true; it is set false when the server check fails for a quiz or an assignment.
		 */
		boolean isAlive;
		boolean contentLoading;
		String userScore;
		String totalGrade;
		QuizManager quizMngr;
		CurrentQuiz currentQuiz;
		Content clickedContent;

		public OnContentClickTask(String contentID, String parentSpaceID) {
			super();
			this.contentID = contentID;
			this.parentSpaceID = parentSpaceID;
			contentClickPd = ProgressDialog
					.show(ctx,
							ctx.getString(R.string.loading),
							ctx.getString(R.string.pleaseWait),
							true, false);
			quizTaken = false;
			error = false;
			isAlive = true;
			contentLoading = false;
		}

		@Override
		protected Intent doInBackground(String... params) {

			Intent intent = null;
			// If the id no longer resolves, null is returned with no flag set, so onPostExecute
			// only dismisses the dialog and clears the guard.
			clickedContent = nav
					.getContentByLocalID(Integer.parseInt(contentID));
			if (clickedContent != null) {
				// The status may have changed since the tap; anything other than "true" now means
				// the content is still loading.
				if (!clickedContent.getContentStatus().trim().equals("true")) {
					contentLoading = true;
					return intent;
				}

				// Quizzes owned by the current user open directly; other users' quizzes go through
				// the date and score checks below.
				if (clickedContent.getApplicationType().trim().equals("quiz")) {
					if (!clickedContent.getContentOwner().trim()
							.equals(BuddyPreferences.getUserID())) {
						quizMngr = new QuizManager(ctx);

						// If the stored quiz JSON fails to parse, the error is logged and the
						// empty CurrentQuiz created just before is used.
						String quizJson = quizMngr
								.getQuizJSON(String.valueOf(clickedContent
										.getLocalContentId()));
						currentQuiz = new CurrentQuiz();
						try {
							currentQuiz = CurrentQuizWrapper
									.wrapCurrentQuiz(new JSONObject(quizJson));
						} catch (JSONException e1) {
							LOG.error("Error ", e1);
						}

						// A start date of 0 skips the start check. A start date that is set but
						// not yet valid leaves the intent null with no flag set; onPostExecute
						// then shows the start time.
						if (currentQuiz.getQuizStartDate() == 0
								|| quizMngr.isValidStartDate(currentQuiz
										.getQuizStartDate())) {
							// Past the deadline with model answers allowed, the quiz opens so its
							// answers can be viewed.
							if (!quizMngr
									.IsValidSubmissionDeadline(currentQuiz
											.getQuizDeadline())
									&& currentQuiz.isViewModelAnswers()) {
								LOG.info("SHOW MODEL ANSWERS");
								intent = nav.openContentWithID(
										clickedContent, parentSpaceID);
							} else {
								// When the content is already marked not new, the score is
								// computed locally from the stored quiz, without the server.
								if (clickedContent.getIsNewContent().trim()
										.equals("false")) {
									LOG.debug("Student already took this quiz before");
									quizTaken = true;
									totalGrade = String
											.valueOf((double) currentQuiz
													.getTotalGrade());
									userScore = String
											.valueOf(quizMngr
													.getUserTotalGradeInQuiz(currentQuiz));

								} else {
									boolean serverAlive = sr.isAlive();

									// The server is needed unless the quiz was made in the quiz
									// tool; such quizzes use "-1" and are treated as new.
									if (serverAlive|| quizMngr.isCreatedFromQuizTool(String.valueOf(clickedContent.getLocalContentId()))) {
										LOG.debug("Getting user score in selected quiz");

										String result = null;
										if(quizMngr.isCreatedFromQuizTool(String.valueOf(clickedContent.getLocalContentId())))
											result = "-1";
										else
											result = sr.getUserScoreOnQuiz(clickedContent.getAnimation(),BuddyPreferences.getUserID());

										// A null result, the text "null", an empty string or the
										// literal "20" all set error, which produces the generic
										// retry toast.
										if (result == null
												|| result.equals("null")
												|| result.isEmpty()
												|| result.equals(String
														.valueOf(20))) {
											error = true;
											return intent;
										}

										// The reply is expected as quoted "score:total". Example:
										// "\"7:10\"" becomes "7:10", so userScore is 7 and
										// totalGrade is 10. The content is also marked as no
										// longer new.
										result = result.replace("\"", "");
										LOG.trace(String
												.format("result after removing quotes: %s",
														result));

										if (!result.trim().equals("-1")) {
											try {
												if (clickedContent
														.getIsNewContent()
														.trim().equals("true")) {
													nav.updateIsNewContentByLocalId(
															clickedContent
																	.getLocalContentId(),
															"false");
												}
												userScore = result.split(":")[0];
												totalGrade = result.split(":")[1];

											} catch (Exception e) {
												LOG.error(
														"failed getting user score",
														e);
											}

											LOG.debug("Student already took this quiz before");
											quizTaken = true;
											return intent;
										} else {
											LOG.debug("NEW QUIZ");
											intent = nav.openContentWithID(
													clickedContent,
													parentSpaceID);
										}

									} else {
										// Offline, and not a quiz-tool quiz: isAlive is set false,
										// and onPostExecute shows the must-be-online toast.
										isAlive = false;
										return intent;
									}

								}
							}
						}
					} else {
						intent = nav.openContentWithID(clickedContent,
								parentSpaceID);
					}

				} else {
					if (clickedContent.getApplicationType().trim()
							.equals("assignment")) {
						// Assignments need the server. Offline, isAlive is set false, and
						// onPostExecute offers to open them in preview mode instead.
						if (!sr.isAlive()) {
							isAlive = false;
							return intent;
						}
					}
					intent = nav
							.openContentWithID(clickedContent, parentSpaceID);

				}

			}

			return intent;
		}

		@Override
		protected void onPostExecute(Intent result) {

			try {

				// Repeats the start-date check on the UI thread so the start time can be shown,
				// formatted as year-month-day and 24-hour time.
				if (quizMngr != null
						&& currentQuiz != null
						&& currentQuiz.getQuizStartDate() != 0
						&& !quizMngr.isValidStartDate(currentQuiz
								.getQuizStartDate())) {
					AlertBuilder
							.showToast(
									ctx,
									ctx.getString(R.string.quizStartAt) + " ( "
											+ new SimpleDateFormat(
													"yyyy-MM-dd HH:mm:ss").format(
													currentQuiz
															.getQuizStartDate())
													.toString() + " )");

				}
				// Any exception while dismissing is swallowed, and the dialog reference is dropped
				// in finally either way.
				if (contentClickPd != null && contentClickPd.isShowing()) {
					 contentClickPd.dismiss();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				contentClickPd = null;
			}

			// Clears the tap guard set in onItemClick so the next tap is handled.
			clickedContents = new ArrayList<String>();
			// Outcomes are checked in a fixed order: an intent opens, then offline, quiz already
			// taken, error, and still loading; at most one of them applies.
			if (result != null) {
				ctx.startActivity(result);
			} else if (!isAlive) {
				if (clickedContent.getApplicationType().trim()
						.equals("assignment")) {
					showAssignmentAlert(clickedContent, parentSpaceID);
				} else {
					AlertBuilder
							.showLongToast(
									ctx,
									ctx.getString(R.string.mustBeOnlineToAnswerQuiz));
				}
			} else if (quizTaken) {
				AlertBuilder.showLongToast(ctx,
						ctx.getString(R.string.quizAlreadyTaken) + userScore + "/" + totalGrade);
			} else if (error) {
				AlertBuilder.showToast(
						ctx,
						ctx.getString(R.string.sorrySomethingWrongTryAgain));
			} else if (contentLoading) {
				AlertBuilder.showToast(ctx,
						ctx.getString(R.string.plsWaitContentLoading));
			}
		}
	}
	
	
	
	/**********************************
	 * end Async Task
	 **********************************/

	
	/*************************
	 *  Utilities Functions  *
	 *************************/
	
	private void DownloadContentTask(Content clickedContent) {
		// Requires the server to be reachable; otherwise only an error alert is shown. The item is
		// marked "Download" and "waiting" before queuing, which also excludes it from edit mode.
		// "Link" items are not queued, but the broadcast is still sent.
		if (sr.isAlive()) {

			Space space = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));
			LOG.trace("content clicked to be downloaded");

			if (!clickedContent.getApplicationType().equals("Link")) {
				nav.updateContentDownloadUploadStatus(
						clickedContent.getLocalContentId(), "Download");
				nav.updateContentStatusWithLocalID(
						clickedContent.getLocalContentId(), "waiting");

				// The URL is built as base URL + "api/Contents/ChunkDownloadContent/" + user id +
				// "/" + server space id + "/" + server content id.
				Task task = new Task(
						"download",
						BuddyPreferences
								.getBaseURL()
								.concat("api/Contents/ChunkDownloadContent/")
								.concat(BuddyPreferences.getUserID())
								.concat("/")
								.concat(space.getServerSpaceId())
								.concat("/")
								.concat(clickedContent.getServerContentID()),
						clickedContent.getName(),
						clickedContent.getServerContentID());
				task.setSpaceID(localSpaceId);
				// The priority is the current time in milliseconds, written as a string.
				task.setPriority(String.valueOf(System.currentTimeMillis()));

				if (ExecuteBind.mBoundDownloadService != null){
					ExecuteBind.mBoundDownloadService.addTask(task);
				} else {
					LOG.error("*****************mBoundDownloadService is null*************");
					// With no bound download service the status is reverted to "false", so the
					// item can be offered for download again.
					nav.updateContentStatusWithLocalID(clickedContent.getLocalContentId(), "false");
					AlertBuilder.showLongToast(ctx, ctx.getString(R.string.syncContentError));
				}
			}

			Intent intent = new Intent();
			// Broadcasts the "updateUI" action after the status changes.
			intent.setAction("updateUI");
			ctx.sendBroadcast(intent);
		} else
			AlertBuilder.displayAlert(ctx.getString(R.string.error),
					ctx.getString(R.string.noInternetPlsCheck), ctx);	
	}
	
	private void showAssignmentAlert(final Content clickedContent,
			final String parentSpaceID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(ctx.getString(R.string.warning));
		builder.setMessage(ctx.getString(R.string.assignmentPreviewMode));
		builder.setPositiveButton(ctx.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The static preview flag is set before the content is opened, so the
						// opening activity sees preview mode.
						ActivityFactory.isPreviewMode = true;

						Intent intent = nav.openContentWithID(clickedContent,
								parentSpaceID);
						ctx.startActivity(intent);
					}
				});
		builder.setNegativeButton(ctx.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.setCancelable(false);
		builder.show();
	}
	
	
	private void openFileIfInSession(Content content){
		// The message is sent only when the XMPP service is bound, a session is running, the item
		// has a non-blank space content id and the service has a group chat.
		if (ExecuteBind.mBoundXMPPService != null && XMPPService.currentlyInASession && !content.getSpaceContentID().trim().isEmpty())
		{	if(ExecuteBind.mBoundXMPPService.getMyMUC() != null){
				SessionMessage msg = new SessionMessage();
				// 6: add pdf to download list, 1: open pdf
				if(content.getContentStatus().equals("false"))
					msg.setCommand(6);
				else
					msg.setCommand(1);
				// spaceContentID must be a decimal integer string, or parseInt throws; the message
				// always starts at page 0.
				msg.setObjectId(Integer.parseInt(content.getSpaceContentID()));
				msg.setPage(0);
				String msgJson = SessionMessageWrapper.wrapMessageToJson(msg);
				LOG.debug("session openFileIfInSession() msgJson : "+msgJson);
				ExecuteBind.mBoundXMPPService.sendMessage(ExecuteBind.mBoundXMPPService.getMyMUC(), msgJson);
			}
		}
	}
	
	/**********************************
	 * end Utilities Functions
	 **********************************/
}
