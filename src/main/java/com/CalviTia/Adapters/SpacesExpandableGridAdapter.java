/*
 * Adapts labelled groups of spaces to an expandable list. Each group is a label header whose only
 * child is a GridView of that group's spaces, and `selectionList` keeps one false/true flag per
 * space in the same shape as `spacesList`. A short click opens a space: directly when it already
 * has local contents, otherwise through `ItemClickTask`, which first fetches or syncs content in
 * the background. A long click puts every non-syncing space into edit mode, checks the clicked one
 * and swaps the host screen's top bar for the edit bar. `MyDragListener` moves a dropped space to
 * the target group's label, queues a server task and reloads all groups from `Navigator`. Whenever
 * `spacesList` is replaced, `selectionList` and the static `checkedEditedSpaces` are reset with
 * it.
 */
package com.CalviTia.Adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.CalviTia.Activities.EditSpaceLabelDialog;
import com.CalviTia.Activities.FeedsNewActivity;
import com.CalviTia.Activities.InsideSpaceMainActivity;
import com.CalviTia.Activities.SpacesMainGridView;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.SpaceContentDTO;
import com.CalviTia.Entities.Task;
import com.CalviTia.Managers.SpaceManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group count follows `headers`, while child rows read `spacesList`, so the two lists are expected
 * to line up by index.
 */
public class SpacesExpandableGridAdapter extends BaseExpandableListAdapter {

    Context ctx;
    List<String> headers;
    List<ArrayList<Space>> spacesList;
    /**
     * Local ids of spaces whose opening is in progress; while it is non-empty, short clicks are
     * ignored, and only `refill` replaces it with an empty list.
     */
    ArrayList<String> clickedSpaces;
    Navigator nav;
    TextView txtTitle;
    ImageView btnCreateSpace;
    Button btnCancelEdit;
    /**
     * Static, so it is shared by every instance; each constructor call, long click, `refill` and
     * drag reload replaces it with an empty list.
     */
    public static List<Space> checkedEditedSpaces;
    LinearLayout filterSpacesBar, editSpacesBar, spacesTopBar;
    ImageView btnSettings, headerSeparator;
    /**
     * Passed to every grid adapter; a value of 1 also makes each child row carry its group index
     * as a tag.
     */
    int currentFilter;
    /**
     * One list per group and one flag per space, all false after every rebuild; each group's list
     * is handed to that group's grid adapter.
     */
    List<ArrayList<java.lang.Boolean>> selectionList;
    /**
     * Holds only the grid adapter of the most recently built child row, since `getChildView`
     * overwrites it each time.
     */
    SpacesGridViewAdapter adapter;

    /**
     * The context is later cast to `SpacesMainGridView`, so it must be that activity. `myGridList`
     * is kept by reference, not copied, and the views are parts of the host screen that long click
     * and cancel toggle.
     */
    public SpacesExpandableGridAdapter(Context applicationContext, List<ArrayList<Space>> myGridList,
                                       List<String> headers, TextView txtTitle, ImageView btnCreateSpace2,
                                       Button btnCancelEdit2, LinearLayout filterSpacesBar, LinearLayout editSpacesBar,
                                       ImageView settings, ImageView headerSeparator, int currentFilter, LinearLayout topRadioGroup) {
        this.spacesList = myGridList;
        this.ctx = applicationContext;
        this.headers = headers;
        this.clickedSpaces = new ArrayList<>();
        nav = Navigator.getInstance(ctx);
        this.txtTitle = txtTitle;
        this.btnCreateSpace = btnCreateSpace2;
        this.btnCancelEdit = btnCancelEdit2;
        this.checkedEditedSpaces = new ArrayList<>();
        this.filterSpacesBar = filterSpacesBar;
        this.editSpacesBar = editSpacesBar;
        this.spacesTopBar = topRadioGroup;
        this.btnSettings = settings;
        this.headerSeparator = headerSeparator;
        this.currentFilter = currentFilter;

        // Builds one all-false flag list per group; for groups of 3 and 1 spaces it yields
        // [[false,false,false],[false]].
        selectionList = new ArrayList<ArrayList<Boolean>>();
        ArrayList<java.lang.Boolean> tmp = new ArrayList<java.lang.Boolean>();
        for (int i = 0; i < myGridList.size(); i++) {
            tmp = new ArrayList<Boolean>();
            for (int j = 0; j < myGridList.get(i).size(); j++) {
                tmp.add(false);
            }
            selectionList.add(tmp);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Items are served by each group's grid adapter, so no child object is exposed here.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // A new row is inflated on every call and `convertView` is not reused.
        View item = LayoutInflater.from(ctx).inflate(
                R.layout.spaces_exp_list_child_row, null);
        final GridView gridView = (GridView) item.findViewById(R.id.gridview_spaces);
        // Guards groups that have a header but no matching entry in `spacesList`; such a group
        // gets an unfilled row.
        if(spacesList.size()>0 && groupPosition<spacesList.size()) {
            adapter = new SpacesGridViewAdapter(ctx, spacesList.get(groupPosition), currentFilter, this.selectionList.get(groupPosition));
            gridView.setAdapter(adapter);

            gridView.setTag(groupPosition);

            gridView.setOnItemClickListener(onItemClickListener);
            gridView.setOnItemLongClickListener(longClickListener);

            // The drop handler in `MyDragListener` parses an integer group position from its
            // target view's tag.
            if (currentFilter == 1) {
                item.setTag(groupPosition);
            }

            final float ROW_HEIGHT;
            final float SPACING;
            int deviceWidth = DeviceManager.getDeviceWidth(ctx);
            // Sizes are in dp scaled by display density, with smaller values only when the device
            // width is exactly 600.
            if (deviceWidth == 600) {
                ROW_HEIGHT = 250 * this.ctx.getResources().getDisplayMetrics().density;
                SPACING = 7 * this.ctx.getResources().getDisplayMetrics().density;
            } else {
                ROW_HEIGHT = 290 * this.ctx.getResources().getDisplayMetrics().density;
                SPACING = 10 * this.ctx.getResources().getDisplayMetrics().density;
            }
            // three spaces per grid row
            int gridItemCount = spacesList.get(groupPosition).size();
            // Three spaces per row: with density 2 and another width, 7 spaces give ceil(7/3)=3
            // rows and round((580+20)*3)=1800 px.
            final int N_ROWS = (int) (Math.ceil(gridItemCount / 3.0));
            final int GRID_HEIGHT = Math.round((ROW_HEIGHT + SPACING) * N_ROWS);

            // A fixed height makes the grid show all its rows inside the list instead of scrolling
            // on its own.
            gridView.getLayoutParams().height = GRID_HEIGHT;
        }
        return (item);

    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // Every group has exactly one child, the grid of its spaces.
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
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View item = LayoutInflater.from(ctx).inflate(
                R.layout.spaces_exp_list_group_view, null);
        TextView text = (TextView) item.findViewById(R.id.spacesGroupname);
        text.setText(headers.get(groupPosition));

        // Arabic headers are aligned to the left; other headers keep the layout's gravity.
        if (TextValidator.containsArabic(headers.get(groupPosition))) {
            text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        Button btnEditSpaceLabel = (Button) item.findViewById(R.id.btnEditSpaceLabel);

        // The edit-label button follows the mode of the group's first space; for an empty group
        // its visibility stays as the layout sets it.
        if (spacesList.size() > 0 && groupPosition < spacesList.size()) {
            if (spacesList.get(groupPosition).size() > 0) {
                // space mode 1 = edit mode
                if (spacesList.get(groupPosition).get(0).getSpaceMode() == Space.EDIT_MODE) {
                    btnEditSpaceLabel.setVisibility(View.VISIBLE);
                } else {
                    btnEditSpaceLabel.setVisibility(View.GONE);
                }
            }
        }

        // Sends the local ids of all spaces in the group, plus the group's label, to
        // `EditSpaceLabelDialog`.
        btnEditSpaceLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> spacesIds = new ArrayList<String>();
                for (Space space : spacesList.get(groupPosition)) {
                    spacesIds.add(String.valueOf(space.getLocalSpaceId()));
                }
                Intent i = new Intent(ctx, EditSpaceLabelDialog.class);
                i.putStringArrayListExtra("spacesIds", spacesIds);
                i.putExtra("label", headers.get(groupPosition));
                ctx.startActivity(i);
            }
        });

        ImageView imgIndicator = (ImageView) item.findViewById(R.id.spaces_exp_list_indicator);
        // The indicator drawable reflects whether the group is currently expanded.
        if (isExpanded == true)
            imgIndicator.setImageDrawable(ctx.getResources().getDrawable(R.drawable.expanded_btn));
        else
            imgIndicator.setImageDrawable(ctx.getResources().getDrawable(R.drawable.collapseded_btn));

        return (item);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    final Logger LOG = LoggerFactory.getLogger(SpacesExpandableGridAdapter.class);
    // Short Click Event
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            LOG.debug("on gridview Item Click: pos: " + position);

            // The item comes from the group's grid adapter and is cast to `Space`.
            Space clickedSpace = (Space) parent.getItemAtPosition(position);
            final String selectedSpaceID = String.valueOf(clickedSpace.getLocalSpaceId());
            LOG.debug(String.format("Selected spaceID: %s", selectedSpaceID));
            if (clickedSpace != null) {
                // Only one open at a time: the id added below stays in `clickedSpaces` until
                // `refill` clears it.
                if (clickedSpaces.size() == 0) {// ignore clicks while a space is being opened
                    LOG.trace("space clicked");
                    // space status 2 = still syncing
                    if (clickedSpace.getSpaceStatus() != 2) {
                        clickedSpaces.add(selectedSpaceID);
                        List<Content> contentsList = nav.getContentsByLocalParentId(String.valueOf(clickedSpace.getLocalSpaceId()));
                        // No local contents or a pending download flag sends the open through
                        // `ItemClickTask`; null contents without the flag take the direct path
                        // below.
                        if ((contentsList != null && contentsList.size() == 0) || (clickedSpace.isDownloadContent())) {
                            new ItemClickTask(ctx, selectedSpaceID).execute();
                        } else {
                            // The space is read again from `Navigator` by its local id, so only a
                            // space still stored locally is opened.
                            clickedSpace = nav.getSpaceByLocalID(Integer.parseInt(selectedSpaceID.trim()));
                            if (clickedSpace != null) {
                                nav.updateSpaceIsNewByLocalID(clickedSpace.getLocalSpaceId(), false);
                                // The progress is reset and the feeds tab is selected before
                                // `FeedsNewActivity` starts with the space id.
                                InsideSpaceMainActivity.spacePercentage = 0;
                                BuddyPreferences.setSpaceCurrentTab(String.valueOf(InsideSpaceMainActivity.TAB_FEEDS));
                                Intent i = new Intent(ctx, FeedsNewActivity.class);
                                i.putExtra("spaceID", selectedSpaceID);
                                ctx.startActivity(i);
                            }
                        }

                    } else {
                        AlertBuilder.showToast(ctx, ctx.getString(R.string.plsWaitSpaceSyncing));
                    }
                } else {
                    LOG.trace("clickedspaces size is greater than 0");
                }
            }
        }
    };

    /**
     * Shows a loading dialog from its constructor, so it is built on the UI thread.
     * `doInBackground` returns "true", "false" or null, and `onPostExecute` opens the space for
     * any non-null result.
     */
    public class ItemClickTask extends AsyncTask<String, String, String> {

        ProgressDialog itemClickPd;
        ServerRequests sr;
        Space selectedSpace;
        String selectedSpaceID;
        ArrayList<String> parentsIds;

        public ItemClickTask(Context applicationContext, String spaceID) {
            this.sr = new ServerRequests(applicationContext);
            this.selectedSpaceID = spaceID;
            parentsIds = new ArrayList<String>();
            // The dialog is indeterminate and cannot be cancelled by the user.
            itemClickPd = ProgressDialog.show(applicationContext, applicationContext.getString(R.string.loading), applicationContext.getString(R.string.pleaseWait), true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            // Contents are queried again here because they may have changed since the click.
            List<Content> contents = nav.getContentsByLocalParentId(selectedSpaceID);
            selectedSpace = nav.getSpaceByLocalID(Integer.parseInt(selectedSpaceID.trim()));
            // A space missing locally broadcasts "finishTabs" and cancels the task; a cancelled
            // `AsyncTask` does not call `onPostExecute`, so nothing is opened.
            if (selectedSpace == null) {
                Intent intent = new Intent();
                intent.setAction("finishTabs");
                ctx.sendBroadcast(intent);
                cancel(true);
                itemClickPd.dismiss();
                return null;
            }
            LOG.trace(String.format("contents size: %d", contents.size()));
            // Fetch path: without a server id there is nothing to download and the result is
            // "true"; if the server is unreachable the result is "false".
            if (contents.size() == 0 || selectedSpace.isDownloadContent()) {
                if (selectedSpace.getServerSpaceId() == null || selectedSpace.getServerSpaceId().isEmpty()) {
                    // not on the server yet, nothing to fetch
                } else {
                    if (sr.isAlive()) {
                        ArrayList<SpaceContentDTO> dtoList = sr.getSpacesInfoByParentID(selectedSpace
                                .getServerSpaceId());
                        // Downloaded content descriptors for the space's server id are stored
                        // locally through `SpaceManager`.
                        SpaceManager.manageContent(dtoList, nav, ctx);
                    } else {

                        return "false";
                    }
                }
                return "true";
            } else {
                // Content already present: when the server is reachable, a CheckUpdates task with
                // the space's timestamp is queued, but only if the bound service exists; the
                // result is "true" either way.
                if (sr.isAlive()) {
                    LOG.debug(String.format("Adding CheckUpdates task for " +
                            " space: %s to queue", selectedSpaceID));

                    Task t = new Task();
                    t.setSpaceID(String.valueOf(selectedSpace.getLocalSpaceId()));
                    t.setType("CheckUpdates");
                    t.setSpaceTimeStamp(selectedSpace.getSpaceTimeStamp());
                    // Priority is the current time in milliseconds, as a string.
                    t.setPriority(String.valueOf(System.currentTimeMillis()));
                    if (ExecuteBind.mBoundService != null) {
                        ExecuteBind.mBoundService.addTask(t);
                    }
                }
                return "true";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Dismissal is wrapped because the dialog's window may no longer be attached; a
            // failure is only logged.
            try {
                if (itemClickPd != null) {
                    if (itemClickPd.isShowing()) {
                        itemClickPd.dismiss();
                    }
                }
            } catch (Exception e) {
                LOG.warn("error trying to dismiss dialog:  ", e);
            }

            // Clearing the new and download flags means that a later click on this space goes
            // straight to the feeds screen, provided it has local contents.
            if (result != null) {
                nav.updateSpaceIsNewByLocalID(selectedSpace.getLocalSpaceId(), false);
                nav.updateDownloadContentByLocalSpaceId(selectedSpace.getLocalSpaceId(), false);
                BuddyPreferences.setSpaceCurrentTab(String.valueOf(InsideSpaceMainActivity.TAB_FEEDS));
                InsideSpaceMainActivity.spacePercentage = 0;
                Intent i = new Intent(ctx, FeedsNewActivity.class);
                i.putExtra("spaceID", selectedSpaceID);
                ctx.startActivity(i);

            }

        }
    }

    // Item Long Click Event
    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        // Returns true, consuming the long click. Selection flags and checked spaces are reset
        // before the clicked space is marked.
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                       long id) {
            LOG.trace("OnItemLongClickListener");
            Space clickedSpace = (Space) parent.getItemAtPosition(position);
            checkedEditedSpaces = new ArrayList<>();
            LOG.trace(String.format("Clicked Space : %s", clickedSpace.toString()));

            selectionList = new ArrayList<ArrayList<java.lang.Boolean>>();
            ArrayList<java.lang.Boolean> tmp = new ArrayList<java.lang.Boolean>();
            for (int i = 0; i < spacesList.size(); i++) {
                tmp = new ArrayList<Boolean>();
                for (int j = 0; j < spacesList.get(i).size(); j++) {
                    tmp.add(false);
                }
                selectionList.add(tmp);
            }

            // switch all non-syncing spaces (status 2) to edit mode (1) and check the clicked one
            for (int i = 0; i < spacesList.size(); i++) {
                for (int j = 0; j < spacesList.get(i).size(); j++) {
                    if (spacesList.get(i).get(j).getSpaceStatus() != 2) {
                        spacesList.get(i).get(j).setSpaceMode(Space.EDIT_MODE);
                        // Matching is by local id, so every entry with that id in any group is
                        // checked.
                        if (clickedSpace.getLocalSpaceId() == (spacesList.get(i).get(j).getLocalSpaceId())) {
                            spacesList.get(i).get(j).setIschecked(true);
                            selectionList.get(i).set(j, true);
                        }
                    }
                }
            }
            notifyDataSetChanged();

            // Disable filter bar while editing
            RadioGroup radioGroup = (RadioGroup) filterSpacesBar.findViewById(R.id.radioFilters);
            // Every filter radio button is disabled until cancel re-enables them.
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                radioGroup.getChildAt(i).setEnabled(false);

            }

            editSpacesBar.setVisibility(View.VISIBLE);
            spacesTopBar.setVisibility(View.GONE);

            ((SpacesMainGridView) ctx).enableEditSpaceBar();
            txtTitle.setText((ctx.getString(R.string.editSpaces)));
            btnCreateSpace.setVisibility(View.GONE);
            btnCancelEdit.setVisibility(View.VISIBLE);
            btnSettings.setVisibility(View.GONE);
            headerSeparator.setVisibility(View.GONE);
            // The listener is replaced on each long click. Cancel unchecks every space and sets
            // every space to `NORMAL_MODE`, including syncing ones that never entered edit mode.
            btnCancelEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    for (int i = 0; i < spacesList.size(); i++) {
                        for (int j = 0; j < spacesList.get(i).size(); j++) {
                            spacesList.get(i).get(j).setIschecked(false);
                        }
                    }

                    // back to normal mode (0)
                    for (int i = 0; i < spacesList.size(); i++) {
                        for (int j = 0; j < spacesList.get(i).size(); j++) {
                            spacesList.get(i).get(j).setSpaceMode(Space.NORMAL_MODE);
                        }

                    }

                    btnCreateSpace.setVisibility(View.VISIBLE);
                    btnSettings.setVisibility(View.VISIBLE);
                    btnCancelEdit.setVisibility(View.GONE);
                    // The title becomes the welcome string, a space, then the stored display name.
                    txtTitle.setText(ctx.getString(R.string.welcome) + " ".concat(BuddyPreferences.getDisplayName()));

                    headerSeparator.setVisibility(View.VISIBLE);

                    // Re-enable filter bar
                    RadioGroup radioGroup = (RadioGroup) filterSpacesBar.findViewById(R.id.radioFilters);
                    for (int i = 0; i < radioGroup.getChildCount(); i++) {
                        radioGroup.getChildAt(i).setEnabled(true);
                    }

                    editSpacesBar.setVisibility(View.GONE);
                    spacesTopBar.setVisibility(View.VISIBLE);
                    notifyDataSetChanged();
                }
            });
            return true;
        }
    };

    /**
     * Copies the given lists' elements into new lists, so later changes to the caller's outer
     * lists do not affect the adapter. Replacing `clickedSpaces` lets short clicks open spaces
     * again.
     */
    public void refill(List<ArrayList<Space>> myList, List<String> labels) {
        // first clear current data
        this.headers = new ArrayList<String>();
        this.spacesList = new ArrayList<>();
        this.clickedSpaces = new ArrayList<>();
        // add new data in the array
        this.spacesList.addAll(myList);
        this.headers.addAll(labels);

        // Rebuilt from `myList` so the flags match the new groups one to one.
        selectionList = new ArrayList<ArrayList<java.lang.Boolean>>();
        ArrayList<java.lang.Boolean> tmp = new ArrayList<java.lang.Boolean>();
        for (int i = 0; i < myList.size(); i++) {
            tmp = new ArrayList<Boolean>();
            for (int j = 0; j < myList.get(i).size(); j++) {
                tmp.add(false);
            }
            selectionList.add(tmp);
        }

        checkedEditedSpaces = new ArrayList<Space>();

        notifyDataSetChanged();// Notify the adapter about the changes made
    }

    /**
     * Returns true for every drag event, so the view keeps receiving the rest of the drag.
     */
    class MyDragListener implements View.OnDragListener {

        float y = 0;

        @Override
        public boolean onDrag(View v, DragEvent event) {

            switch (event.getAction()) {

                case DragEvent.ACTION_DRAG_ENDED:
                    v.invalidate();
                    // A drop that was not handled, for example one released outside any target,
                    // triggers a reload that restores the groups from stored data.
                    if (event.getResult()) {
                        LOG.debug("The drop was handled.");
                    } else {
                        LOG.debug("The drop didn't work.");

                        List<Space> newSpacesList = new ArrayList<>();
                        // Spaces from both the own-spaces parent and the shared-with-me parent are
                        // combined before grouping.
                        List<Space> spaces = nav.getSpacesByLocalParentId(BuddyPreferences.getMySpacesId());
                        newSpacesList.addAll(spaces);
                        spaces = nav.getSpacesByLocalParentId(BuddyPreferences.getSharedWithMeId());
                        newSpacesList.addAll(spaces);


                        headers = new ArrayList<>();
                        spacesList = new ArrayList<>();

                        headers = nav.getAllSpaceLabels();
                        // Groups are rebuilt by the host activity from all stored labels.
                        spacesList = ((SpacesMainGridView) ctx).organizeSpacesByLabels(headers, newSpacesList);

                        // Reloaded spaces are put back into edit mode, since dragging happens
                        // while editing.
                        for (int i = 0; i < spacesList.size(); i++) {
                            for (int j = 0; j < spacesList.get(i).size(); j++) {
                                spacesList.get(i).get(j).setSpaceMode(Space.EDIT_MODE);
                            }
                        }

                        SpacesExpandableGridAdapter.checkedEditedSpaces = new ArrayList<>();
                        selectionList = new ArrayList<ArrayList<java.lang.Boolean>>();
                        for (int i = 0; i < spacesList.size(); i++) {
                            ArrayList<java.lang.Boolean> tmp = new ArrayList<Boolean>();
                            for (int j = 0; j < spacesList.get(i).size(); j++) {
                                tmp.add(false);
                            }
                            selectionList.add(tmp);
                        }

                        notifyDataSetChanged();


                    }
                    break;

                case DragEvent.ACTION_DROP:
                    // Dropped, move the space to the label of the target group
                    View view = (View) event.getLocalState();
                    LinearLayout container = (LinearLayout) v;

                    TextView mTV = null;
                    int newGroupPos;
                    String oldLabel;

                    view.setVisibility(View.VISIBLE);

                    // The target must be a LinearLayout whose tag is the group index; any other
                    // tag makes `parseInt` throw.
                    newGroupPos = Integer.parseInt((container.getTag()).toString());

                    Space draggedSpace;
                    // The header is used as the label only when the target group is empty.
                    String newLabel = headers.get(newGroupPos);

                    // The destination label is taken from the first space in the target group, or
                    // from the group's header when it has no spaces.
                    if (spacesList.get(newGroupPos).size() > 0) {
                        newLabel = spacesList.get(newGroupPos).get(0).getSpaceLabel().trim();
                    }

                    mTV = (TextView) view.findViewById(R.id.name);
                    draggedSpace = null;
                    for (int i = 0; i < spacesList.size() && draggedSpace == null; i++) {
                        for (int j = 0; j < spacesList.get(i).size(); j++) {
                            // Spaces are matched by displayed name, ignoring case and surrounding
                            // whitespace. The first match ends both loops.
                            if (spacesList.get(i).get(j).getName().trim().toLowerCase().equals(mTV.getText().toString().trim().toLowerCase())) {
                                draggedSpace = spacesList.get(i).get(j);
                                break;
                            }
                        }
                    }
                    // A space whose name matches the dragged view's name text must exist; with
                    // duplicate names, the one in the earliest group is moved.
                    oldLabel = draggedSpace.getSpaceLabel();


                    // Labels are compared trimmed and case-insensitively, so "Work " and "work"
                    // count as the same and nothing is saved.
                    if (oldLabel.trim().toLowerCase().equals(newLabel.trim().toLowerCase())) {

                    } else {

                        // The label is changed locally first, then an EditSpaceLabel task carrying
                        // the new label in its file-name field is queued for the bound service.
                        nav.updateSpaceLabelByLocalID(draggedSpace.getLocalSpaceId(), newLabel);

                        Task task = new Task();
                        task.setType("EditSpaceLabel");
                        task.setSpaceID(String.valueOf(draggedSpace.getLocalSpaceId()));
                        task.setfileName(newLabel);
                        task.setPriority(System.currentTimeMillis() + "");
                        if (ExecuteBind.mBoundService != null) {
                            ExecuteBind.mBoundService.addTask(task);
                        }
                    }

                    // Same reload as after a failed drop, so the moved space appears under its new
                    // label, still in edit mode.
                    List<Space> newSpacesList = new ArrayList<>();
                    List<Space> spaces = nav.getSpacesByLocalParentId(BuddyPreferences.getMySpacesId());
                    newSpacesList.addAll(spaces);
                    spaces = nav.getSpacesByLocalParentId(BuddyPreferences.getSharedWithMeId());
                    newSpacesList.addAll(spaces);


                    headers = new ArrayList<>();
                    spacesList = new ArrayList<>();

                    headers = nav.getAllSpaceLabels();
                    spacesList = ((SpacesMainGridView) ctx).organizeSpacesByLabels(headers, newSpacesList);

                    for (int i = 0; i < spacesList.size(); i++) {
                        for (int j = 0; j < spacesList.get(i).size(); j++) {
                            spacesList.get(i).get(j).setSpaceMode(Space.EDIT_MODE);
                        }
                    }

                    SpacesExpandableGridAdapter.checkedEditedSpaces = new ArrayList<>();
                    selectionList = new ArrayList<ArrayList<java.lang.Boolean>>();
                    ArrayList<java.lang.Boolean> tmp = new ArrayList<java.lang.Boolean>();
                    for (int i = 0; i < spacesList.size(); i++) {
                        tmp = new ArrayList<Boolean>();
                        for (int j = 0; j < spacesList.get(i).size(); j++) {
                            tmp.add(false);
                        }
                        selectionList.add(tmp);

                    }

                    notifyDataSetChanged();
                    break;
            }
            return true;
        }

    }
}
