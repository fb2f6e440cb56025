/*
 * Lets the user pick downloaded content and copy it into the target space named by localSpaceId.
 * Radio buttons switch between two modes. Content mode shows the user's own content in a flat list
 * loaded by GetContent. Spaces mode shows the other spaces and the content the user owns in them
 * in an expandable list loaded by GetSpaces. Both tasks fill shared fields in the background, and
 * on completion each wraps a new chosenContent list in a fresh adapter; the adapter fills that
 * list and the add button reads it. setLocalSpaceId must be called with a numeric string before
 * onActivityCreated, which parses it.
 */
package com.CalviTia.Fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.CalviTia.Activities.AddContentActivity;
import com.CalviTia.Activities.InsideSpaceMainActivity;
import com.CalviTia.Adapters.RepoFilesAdapter;
import com.CalviTia.Adapters.RepoSpacesAdapter;
import com.CalviTia.AsyncTasks.CopyContentTask;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepoFragment extends Fragment {
	final Logger LOG = LoggerFactory.getLogger(RepoFragment.class);
	Context ctx;
	/**
	 * Kept as a string and parsed with Integer.parseInt wherever it is used, so it must hold a
	 * numeric value.
	 */
	private String localSpaceId;
	/**
	 * This is the same list instance the current adapter holds. It is replaced whenever a load
	 * task finishes, so switching mode drops any earlier selection.
	 */
	public List<Content> chosenContent;
	Navigator nav;
	ProgressDialog pdRepo;
	ExpandableListView expListRepo;
	ListView listViewContent;
	Button btnAddFile;
	Button btnCancel;
	TextView txtFileSpaceNameRepo;
	EditText etRepoSearch;
	RadioButton radioFiles;
	RadioButton radioSpaces;
	
	
	List<Content> contentList;
	RepoSpacesAdapter spacesAdapter;
	RepoFilesAdapter contentAdapter;
	/**
	 * Holds one child list per space header built in GetSpaces, in the same order as those
	 * headers.
	 */
	ArrayList<ArrayList<Content>> expListData;
	/**
	 * An int field starts at 0, which equals FILTER_SPACES, until onActivityCreated sets
	 * FILTER_CONTENT.
	 */
	int currentFilter;
	private static final int FILTER_SPACES = 0;
	private static final int FILTER_CONTENT = 1;
	Space currentSpace;
	
	public RepoFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ctx = getActivity();
		nav = Navigator.getInstance(ctx);	
		
		contentList = new ArrayList<Content>();
		chosenContent = new ArrayList<Content>();
		expListData = new ArrayList<ArrayList<Content>>();
		
		View view = inflater.inflate(R.layout.repo_fragment_layout, container, false);

		btnAddFile = (Button) view.findViewById(R.id.btnAddFile);
		btnCancel = (Button) view.findViewById(R.id.btnCancelRepo);
		
		radioFiles = (RadioButton) view.findViewById(R.id.radioContent);
		radioSpaces = (RadioButton) view.findViewById(R.id.radioSpaces);
		radioSpaces.setOnClickListener(radioButtonsClickListener);
		radioFiles.setOnClickListener(radioButtonsClickListener);

		listViewContent = (ListView) view.findViewById(R.id.listViewContent);
		
		etRepoSearch = (EditText) view.findViewById(R.id.etRepoSearch);
		txtFileSpaceNameRepo = (TextView) view.findViewById(R.id.txtFileSpaceNameRepo);
		expListRepo = (ExpandableListView) view.findViewById(R.id.exp_list_Repo);
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Cancel does not close anything itself. It broadcasts the "finishAddContentPopup"
				// action for whatever receiver hosts this fragment.
				Intent i = new Intent();
				i.setAction("finishAddContentPopup");
				ctx.sendBroadcast(i);				
			}
		});
		
		btnAddFile.setOnClickListener(addFileClickListener);
		
		etRepoSearch.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// The search text filters whichever adapter belongs to the mode that is showing.
				if(currentFilter == FILTER_CONTENT)
				{					
					contentAdapter.getFilter().filter(cs);
				}
				else
				{
					spacesAdapter.getFilter().filter(cs);
				}
				
			}

			
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}

			
			public void afterTextChanged(Editable arg0) {
				
			}
		});
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The content list is loaded first and the mode is set to content. A first press on the
		// Content radio therefore does nothing, because that mode is already active.
		currentSpace = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));
		new GetContent().execute();
		currentFilter = FILTER_CONTENT;
		txtFileSpaceNameRepo.setText(ctx.getString(R.string.fileName));
	}
	
	/**
	 * Runs on the background thread inside GetContent. It keeps an item only if its status is
	 * "true", its type is not "quiz" in any letter case, it has a non-empty server id, and its
	 * trimmed file path has not been seen yet. When paths repeat, the first item wins: entries "
	 * a.pdf" and "a.pdf" both trim to "a.pdf", so only the first is kept.
	 */
	public void fillContentList() {		
		contentList = new ArrayList<Content>();
		contentList = nav.getMyContent();
		List<Content> downloadedContent = new ArrayList<Content>();
		List<String> filePaths = new ArrayList<String>();
		for (int i = 0; i < contentList.size(); i++) {
			if (contentList.get(i).getContentStatus().trim().equals("true") 
					&& !contentList.get(i).getApplicationType().trim().toLowerCase().equals("quiz")
					&& contentList.get(i).getServerContentID() != null 
					&& !contentList.get(i).getServerContentID().isEmpty()
					&& !filePaths.contains(contentList.get(i).getFilePath().trim())) {
				downloadedContent.add(contentList.get(i));	
				filePaths.add(contentList.get(i).getFilePath().trim());
			}
		}
		contentList = downloadedContent;
	}

	public class GetContent extends AsyncTask<String, String, String>{

		public GetContent() {
			// The dialog is indeterminate and cannot be cancelled. Because it is shown from the
			// constructor, the task must be created on the UI thread.
			pdRepo = ProgressDialog.show(ctx, ctx.getString(R.string.loading), ctx.getString(R.string.pleaseWait), true, false);
		}

		
		@Override
		protected String doInBackground(String... params) {
			fillContentList();			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(pdRepo != null)
			{
				pdRepo.dismiss();
			}
			chosenContent = new ArrayList<Content>();
			contentAdapter = new RepoFilesAdapter(ctx, contentList, chosenContent);
			listViewContent.setAdapter(contentAdapter);			
			contentAdapter.notifyDataSetChanged();
			// Besides its own dialog, this also dismisses the static progress dialogs of the two
			// host activities if they exist.
			if(InsideSpaceMainActivity.pd != null) {
				InsideSpaceMainActivity.pd.dismiss();
			}
			if(AddContentActivity.pdSwitchTabs != null) {
				AddContentActivity.pdSwitchTabs.dismiss();
			}
		}
	}

	public class GetSpaces extends AsyncTask<String, String, String> {

		List<Space> headers;

		public GetSpaces() {
			pdRepo = ProgressDialog.show(ctx, ctx.getString(R.string.loading), ctx.getString(R.string.pleaseWait), true, false);
			headers = new ArrayList<Space>();
			expListData = new ArrayList<ArrayList<Content>>();
		}

		@Override
		protected String doInBackground(String... params) {
			// Starts from every space under the "my spaces" parent, then leaves out the target
			// space itself.
			List<Space> spacesList = nav.getSpacesByLocalParentId(BuddyPreferences.getMySpacesId());
			List<Space> updatedSpaces = new ArrayList<Space>();
			for (int i = 0; i < spacesList.size(); i++) {
				if (spacesList.get(i).getLocalSpaceId() != Integer.parseInt(localSpaceId.trim())) {
					updatedSpaces.add(spacesList.get(i));
				}
			}
			List<Content> childContent = new ArrayList<Content>();
			List<String> filePaths = new ArrayList<String>();
			List<Content> downloadedContent = new ArrayList<Content>();
			for (int i = 0; i < updatedSpaces.size(); i++)
			{
				// The filter here adds an ownership check against the current user id. filePaths
				// is shared across all spaces, so a file whose path appears in spaces A and B is
				// listed only under whichever comes first.
				childContent = nav.getContentsByLocalParentId(String.valueOf(updatedSpaces.get(i).getLocalSpaceId()));
				if (childContent != null && childContent.size() > 0) {
					downloadedContent = new ArrayList<Content>();
					for (int j = 0; j < childContent.size(); j++) {
						if (childContent.get(j).getContentStatus().trim().equals("true") 
								&& !childContent.get(j).getApplicationType().trim().toLowerCase().equals("quiz")
								&& childContent.get(j).getServerContentID() != null 
								&& !childContent.get(j).getServerContentID().isEmpty() 
								&& BuddyPreferences.getUserID().equals(childContent.get(j).getContentOwner())
								&& !filePaths.contains(childContent.get(j).getFilePath().trim())) {
							downloadedContent.add(childContent.get(j));
							filePaths.add(childContent.get(j).getFilePath().trim());
						}
					}
					childContent = downloadedContent;
					// Spaces left with no qualifying content get neither a header nor a child
					// list, which keeps headers and expListData index-aligned.
					if (childContent.size() > 0) {
						// The cast holds because childContent now refers to downloadedContent,
						// which was created as an ArrayList.
						expListData.add((ArrayList<Content>) childContent);
						headers.add(updatedSpaces.get(i));							
					}	
				}									
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pdRepo.dismiss();
			chosenContent = new ArrayList<Content>();
			spacesAdapter = new RepoSpacesAdapter(ctx, expListData, headers, chosenContent);
			expListRepo.setAdapter(spacesAdapter);
			expandAll();
			spacesAdapter.notifyDataSetChanged();
		}
	}
	
	public String getLocalSpaceId() {
		return localSpaceId;
	}

	public void setLocalSpaceId(String localSpaceId) {
		this.localSpaceId = localSpaceId;
	}
	
	/**
	 * Counts groups from the adapter currently set on expListRepo, so it has to be called after
	 * setAdapter.
	 */
	public void expandAll() {
        int count = expListRepo.getExpandableListAdapter().getGroupCount();
        for (int i = 0; i < count; i++)
        {
        	expListRepo.expandGroup(i);
        }
    }

    public View.OnClickListener radioButtonsClickListener = new View.OnClickListener()
	{	
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.radioContent:
				{
					// Acts only when the mode actually changes. Pressing the active button again
					// neither reloads nor clears the selection.
					if(currentFilter == FILTER_SPACES) {
						currentFilter = FILTER_CONTENT;
						txtFileSpaceNameRepo.setText(ctx.getString(R.string.fileName));
						expListRepo.setVisibility(View.GONE);
						listViewContent.setVisibility(View.VISIBLE);
						new GetContent().execute();
					}
					break;
				}
				case R.id.radioSpaces:
				{
					if(currentFilter == FILTER_CONTENT) {
						currentFilter = FILTER_SPACES;
						txtFileSpaceNameRepo.setText(ctx.getString(R.string.spaceName));
						expListRepo.setVisibility(View.VISIBLE);
						listViewContent.setVisibility(View.GONE);
						new GetSpaces().execute();
					}
					break;
				}
			}			
		}
	};
	
	public View.OnClickListener addFileClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(chosenContent.size() == 0)
			{
				AlertBuilder.showToast(ctx, ctx.getString(R.string.mustChooseContent));
			} 			
			else if(chosenContent.size() > 0)
			{
				LOG.debug(String.format("Chosen content: %s", chosenContent.toString()));
				// Copying requires the target space to have a server id. Without one, an offline
				// alert is shown and nothing is copied.
				if (currentSpace.getServerSpaceId() != null && !currentSpace.getServerSpaceId().isEmpty()) {
					List<Content> discardedContent = new ArrayList<Content>();
					List<Content> toBeCopiedContent = new ArrayList<Content>();
					for (int i = 0; i < chosenContent.size(); i++) {
						// The target space's contents are fetched again for each chosen item. An
						// item whose trimmed path matches an existing file there is discarded
						// rather than copied.
						List<Content> spaceContents = nav.getContentsByLocalParentId(String.valueOf(currentSpace.getLocalSpaceId()));
						boolean toCopy = true;
						for (int j = 0; j < spaceContents.size(); j++) {
							if (chosenContent.get(i).getFilePath().trim().equals(spaceContents.get(j).getFilePath().trim())) {
								discardedContent.add(chosenContent.get(i));
								toCopy = false;
								break;
							}
						}
						if (toCopy) {
							toBeCopiedContent.add(chosenContent.get(i));
						}
					}
					
					// If every chosen item exists, an error is shown. If some exist, a toast
					// naming them is shown and the rest are copied.
					if (discardedContent.size() == chosenContent.size()) {
						AlertBuilder.displayAlert(ctx.getString(R.string.error), ctx.getString(R.string.contentAlreadyExists), ctx);
					} else if(discardedContent.size() > 0) {						
						// discardedContent is non-empty here, so the trailing ", " can be cut:
						// names A and B give "A, B, ", which becomes "A, B".
						String msg = "";
						for (Content content: discardedContent) {
							msg += (content.getName() + ", ");
						}
						msg = msg.substring(0, msg.length() - 2);
						if (discardedContent.size() == 1) {
							AlertBuilder.showLongToast(ctx, msg + " " + ctx.getString(R.string.contentExistsSingular));
						} else {
							AlertBuilder.showLongToast(ctx, msg + " " + ctx.getString(R.string.contentExistPlural));
						}
						LOG.debug(String.format("ToBeCopied content size: %d", toBeCopiedContent.size()));
						CopyContentTask cct = new CopyContentTask();
						// The copy task receives the target space's local id both as an int and as
						// the original string.
						cct.CopyContentTasks(ctx, toBeCopiedContent, currentSpace.getLocalSpaceId(), localSpaceId);
					} else {
						LOG.debug(String.format("ToBeCopied content size: %d", toBeCopiedContent.size()));
						CopyContentTask cct = new CopyContentTask();
						cct.CopyContentTasks(ctx, toBeCopiedContent, currentSpace.getLocalSpaceId(), localSpaceId); 
					}
				} else {
					AlertBuilder.displayAlert(ctx.getString(R.string.error), ctx.getString(R.string.spaceOfflineCannotCopy), ctx);
				}
			}
		}
	};
}
