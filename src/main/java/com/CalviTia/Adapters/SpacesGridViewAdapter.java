/*
 * Renders spaces as grid cells and filters them by name prefix. spacesList holds what is shown,
 * and allSpaces keeps the unfiltered list that the filter searches. Each call to getView rebuilds
 * a whole cell: the edit checkbox, the sync progress overlay, the new or not-synced strip, and the
 * favourite and shared markers. The checkbox state is kept in step between selectionList, which is
 * indexed by position in allSpaces, and the static checkedEditedSpaces list in
 * SpacesExpandableGridAdapter. The strip's state is worked out from the space's contents, which
 * are fetched through Navigator. Click handlers hand favourites, sharing and sync cancel to
 * SpaceManager and ShareSpaceCheckCon, and repo mode disables favourites and sharing for cells
 * bound after it is set.
 */
package com.CalviTia.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CalviTia.AsyncTasks.ShareSpaceCheckCon;
import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Managers.SpaceManager;
import com.CalviTia.Managers.UserImagesManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpacesGridViewAdapter extends BaseAdapter implements Filterable {

    Context ctx;
    List<Space> spacesList;
    /**
     * Unfiltered list: the filter searches it (or returns it for an empty query), and selPos
     * indexes into it, so it must keep every space whatever filter is active.
     */
    List<Space> allSpaces;
    Navigator nav;
    int currentFilter;
    /**
     * When true, getView hides the strip and disables the favourite and share buttons of each cell
     * it binds.
     */
    private boolean isRepo = false;
    final Logger LOG = LoggerFactory.getLogger(SpacesGridViewAdapter.class);
    /**
     * Checked flags per space, indexed by position in allSpaces rather than in spacesList, so a
     * check survives filtering.
     */
    ArrayList<Boolean> selectionList;


    /**
     * Both lists begin as the same spcs instance. selectionList is read by position for every
     * mode-1 space, so it needs an entry at each such index of the full list.
     */
    public SpacesGridViewAdapter(Context cntx, List<Space> spcs, int isMine, ArrayList<Boolean> selectionList) {
        spacesList = spcs;
        ctx = cntx;
        allSpaces = spcs;
        nav = Navigator.getInstance(cntx);
        currentFilter = isMine;
        setRepo(false);
        this.selectionList = selectionList;
    }

    @Override
    public int getCount() {
        // Counts the filtered list, so the grid shows only the current matches.
        return spacesList.size();
    }

    @Override
    public Object getItem(int pos) {
        return spacesList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Uses the position as the id, so ids shift whenever the filter changes the list.
        return pos;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Casts ctx to Activity, so the adapter must be built with an Activity context; any other
        // Context throws ClassCastException here.
        LayoutInflater inflator = ((Activity) ctx).getLayoutInflater();
        View convertView = view;
        if (view == null) {
            // A recycled view keeps the previous space's state, which is why every view below is
            // set again on each call, including hiding views that this space doesn't need.
            convertView = inflator.inflate(R.layout.griditem_spaces, null);
        }
        TextView nameText = (TextView) convertView.findViewById(R.id.name);
        final ImageView bigLinear = (ImageView) convertView.findViewById(R.id.itemLinear);
        final ImageView newStrip = (ImageView) convertView.findViewById(R.id.newStrip);
        nameText.setText(spacesList.get(position).getName());
        final CheckBox checkBoxEdit = (CheckBox) convertView.findViewById(R.id.checkBoxSpaces);
        final Button btnAddRemoveFavs = (Button) convertView.findViewById(R.id.btnAddRemoveFavs);
        final Button btnShareSpace = (Button) convertView.findViewById(R.id.btnShareSpaceIcon);
        final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressSpaces);
        final TextView txtSpaceProgress = (TextView) convertView.findViewById(R.id.txtSpaceProgress);
        // The tag is built from the local id (local id 7 gives "downloadprogresstext7"), so this
        // text view can be found with findViewWithTag.
        txtSpaceProgress.setTag("downloadprogresstext" + spacesList.get(position).getLocalSpaceId());
        final ImageView imgSpaceDimmedLayer = (ImageView) convertView.findViewById(R.id.space_dimmed_layer);
        final ImageView btnCancelSync = (ImageView) convertView.findViewById(R.id.btnCancelSync);
        String temp = "";
        // Maps the filtered position back to allSpaces; indexOf uses Space.equals and returns the
        // first match if a space appears twice.
        final int selPos = allSpaces.indexOf(spacesList.get(position));

        // Hidden by default so a recycled cell of a non-edit space never shows a checkbox.
        checkBoxEdit.setVisibility(View.GONE);
        if (spacesList.get(position).getSpaceMode() == Space.EDIT_MODE) {
            if (currentFilter == 1)
                temp = "";
            checkBoxEdit.setVisibility(View.VISIBLE);
            // A space already checked in selectionList is added to the shared checkedEditedSpaces
            // list when it is bound; the contains check stops it being added twice on later binds.
            checkBoxEdit.setChecked(selectionList.get(selPos));
            if (checkBoxEdit.isChecked() && !com.CalviTia.Adapters.SpacesExpandableGridAdapter.checkedEditedSpaces.contains(spacesList.get(position))) {
                com.CalviTia.Adapters.SpacesExpandableGridAdapter.checkedEditedSpaces.add(spacesList.get(position));
            }
        } else {
            checkBoxEdit.setVisibility(View.GONE);
        }
        final int finalPos = position;
        // Keeps checkedEditedSpaces and selectionList in step; the flag only changes when the
        // shared list actually gains or loses the space.
        checkBoxEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((CheckBox) v).isChecked()) {
                    if (!com.CalviTia.Adapters.SpacesExpandableGridAdapter.checkedEditedSpaces.contains(spacesList.get(finalPos))) {
                        com.CalviTia.Adapters.SpacesExpandableGridAdapter.checkedEditedSpaces.add(spacesList.get(finalPos));
                        selectionList.set(selPos, true);
                    }
                } else {
                    if (com.CalviTia.Adapters.SpacesExpandableGridAdapter.checkedEditedSpaces.contains(spacesList.get(finalPos))) {
                        com.CalviTia.Adapters.SpacesExpandableGridAdapter.checkedEditedSpaces.remove(spacesList.get(finalPos));
                        selectionList.set(selPos, false);
                    }
                }
            }
        });

		/* 2) Check if the space status is waiting or in progress ? */
        // Get Space Contents by Space Local ID to check them
        List<Content> contentsList = nav.getContentsByLocalParentId(String.valueOf(spacesList.get(position).getLocalSpaceId()));
        // Boolean to check if we have Content which are not synced to the server
        boolean offlineContent = false;
        // this flag to indicate if we have online contents but still not downloaded ones
        boolean notDownloadedContent = false;
        // A content whose server id is null or blank sets offlineContent; a content whose trimmed
        // status isn't "true" sets notDownloadedContent; either flag later stops the space
        // counting as synced.
        for (int j = 0; j < contentsList.size(); j++) {
            if (contentsList.get(j).getContentStatus().trim().equals("inProgress"))
                if (!contentsList.get(j).getContentStatus().trim().equals("inProgress")) ;
            if (contentsList.get(j).getContentStatus().trim().equals("waiting"))
                if (!contentsList.get(j).getContentStatus().trim().equals("waiting")) ;
            if (contentsList.get(j).getServerContentID() == null || contentsList.get(j).getServerContentID().trim().isEmpty())
                offlineContent = true;
            if (!contentsList.get(j).getContentStatus().trim().equals("true"))
                notDownloadedContent = true;
        }

        /**
         * In case of Syncing space show the loading progress, otherwise hide the downloading progress ui
         */
        if (spacesList.get(position).getSpaceStatus() == 2) {
            // Status 2 shows the syncing UI: dimmed layer, percent text, progress bar and cancel
            // button.
            imgSpaceDimmedLayer.setVisibility(View.VISIBLE);
            txtSpaceProgress.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            btnCancelSync.setVisibility(View.VISIBLE);
            // The size string carries the sync percent. Values over 100 are clamped, so "130"
            // becomes "100" and shows "100%"; a non-numeric size throws NumberFormatException.
            if (Integer.parseInt(spacesList.get(position).getSize().trim()) > 100)
                spacesList.get(position).setSize("100");
            txtSpaceProgress.setText(spacesList.get(position).getSize() + "%");
            LOG.error("PROGRESSSSSSSSSSS: " + Integer.parseInt(spacesList.get(position).getSize()));

            // Writes the clamped value back through Navigator so the stored size matches the
            // displayed percent.
            nav.updateSpaceSizeByLocalID(spacesList.get(position).getLocalSpaceId(), spacesList.get(position).getSize());
        } else {
            // Spaces that aren't syncing hide all progress UI, because a recycled cell may still
            // show it.
            progressBar.setVisibility(View.GONE);
            txtSpaceProgress.setVisibility(View.GONE);
            imgSpaceDimmedLayer.setVisibility(View.GONE);
            btnCancelSync.setVisibility(View.GONE);
        }

		/*
		 * Show the new strip for spaces that are not fully published and synced
		 */
        if (Long.parseLong(spacesList.get(position).getSpacePermission()) == Permissions.OWNER)
            if (spacesList.get(position).getServerSpaceId() != null && !spacesList.get(position).getServerSpaceId().isEmpty() && !offlineContent && !notDownloadedContent) {
                // spacePermission is parsed as a long, so a non-numeric value throws. An owned
                // space with a server id and no offline or undownloaded content counts as synced:
                // the strip and progress UI are hidden. If that space is still at status 2, it is
                // set to 0 both in storage and in memory, which ends its syncing display.
                newStrip.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                txtSpaceProgress.setVisibility(View.GONE);
                imgSpaceDimmedLayer.setVisibility(View.GONE);
                btnCancelSync.setVisibility(View.GONE);
                if (spacesList.get(position).getSpaceStatus() == 2) {
                    nav.updateSpaceStatusByLocalID(spacesList.get(position).getLocalSpaceId(), 0);
                    spacesList.get(position).setSpaceStatus(0);
                }
            } else {
                // An owned space without a server id, or with pending contents, gets the
                // not-synced strip.
                newStrip.setVisibility(View.VISIBLE);
                newStrip.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.new_notsynced));
            }

        else {
            // For spaces the user doesn't own, a new space shows the new strip without the sync
            // check. Otherwise the same synced or not-synced rule as for owners applies.
            if (spacesList.get(position).isNewSpace()) {
                newStrip.setVisibility(View.VISIBLE);
                newStrip.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.new_newstrip));
            } else {
                if (spacesList.get(position).getServerSpaceId() != null && !spacesList.get(position).getServerSpaceId().isEmpty() && !offlineContent && !notDownloadedContent) {
                    newStrip.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    txtSpaceProgress.setVisibility(View.GONE);
                    imgSpaceDimmedLayer.setVisibility(View.GONE);
                    btnCancelSync.setVisibility(View.GONE);
                    if (spacesList.get(position).getSpaceStatus() == 2) {
                        nav.updateSpaceStatusByLocalID(spacesList.get(position).getLocalSpaceId(), 0);
                        spacesList.get(position).setSpaceStatus(0);
                    }
                } else {
                    newStrip.setVisibility(View.VISIBLE);
                    newStrip.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.new_notsynced));
                }
            }

        }

        final ImageView favStar = (ImageView) convertView.findViewById(R.id.favStar);
        // The star mirrors isFavorite at bind time.
        if (spacesList.get(position).isFavorite())
            favStar.setVisibility(View.VISIBLE);
        else
            favStar.setVisibility(View.INVISIBLE);

        // Add or remove is decided by the star's current visibility, not the Space's flag. The
        // star flips at once, before SpaceManager is called.
        btnAddRemoveFavs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.debug("Add/Remove Favs btn clicked");
                SpaceManager spaceMngr = new SpaceManager(ctx);
                if (favStar.getVisibility() == View.VISIBLE) {
                    favStar.setVisibility(View.INVISIBLE);
                    spaceMngr.removeSpaceFromFavs(spacesList.get(finalPos));
                } else {
                    favStar.setVisibility(View.VISIBLE);
                    spaceMngr.addSpaceToFavs(spacesList.get(finalPos));
                }
            }
        });

        ImageView shareIcon = (ImageView) convertView.findViewById(R.id.shareIcon);
        if (spacesList.get(position).isShared())
            shareIcon.setVisibility(View.VISIBLE);
        else
            shareIcon.setVisibility(View.INVISIBLE);
        // Sharing goes through three checks in order: owner permission, a server id that isn't
        // null, empty or the text "null", and the DeviceControl sharing lock. Each failed check
        // shows a toast. If all pass, ShareSpaceCheckCon is started with a one-element list
        // holding the local id.
        btnShareSpace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Space space = spacesList.get(finalPos);
                LOG.debug(String.format("Share btn Clicked on: %s", space.getName()));
                LOG.trace(String.format("item Name: %s , itemID: %d , item ParentID: %s , permission: %s", space.getName(),
                        space.getLocalSpaceId(), space.getLocalParentSpaceId(), space.getSpacePermission()));
                if (Long.parseLong(space.getSpacePermission()) != Permissions.OWNER) {
                    AlertBuilder.showToast(ctx, ctx.getString(R.string.permissionShareSpace));
                } else {
                    if (space.getServerSpaceId() == null || space.getServerSpaceId().isEmpty() || space.getServerSpaceId().equals("null")) {
                        AlertBuilder.showToast(ctx, ctx.getString(R.string.spaceMustBePublished));
                    } else {

                        if (!DeviceControl.isSpace_Sharing_Locked()) {
                            ArrayList<Integer> toBeSharedSpacesIds = new ArrayList<Integer>();
                            toBeSharedSpacesIds.add(space.getLocalSpaceId());
                            // test space sharing
                            ShareSpaceCheckCon ssc = new ShareSpaceCheckCon();
                            ssc.ShareSpaceCheckCon(ctx, toBeSharedSpacesIds);

                        } else {
                            AlertBuilder.showToast(ctx, ctx.getString(R.string.spaceSharing_NotAllowed));
                        }
                    }
                }
            }
        });

        // The button stays disabled while the confirm dialog is open and is enabled again on
        // dismiss, so repeated taps can't open more dialogs. Only the positive button calls
        // cancelSpaceSync.
        btnCancelSync.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                ((ImageView) v).setEnabled(false);
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle(ctx.getString(R.string.warning));
                builder.setMessage(ctx.getString(R.string.cancelSyncAlert));
                builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SpaceManager spaceMngr = new SpaceManager(ctx);
                        spaceMngr.cancelSpaceSync(spacesList.get(finalPos));
                    }
                });
                builder.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = builder.create();
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ((ImageView) v).setEnabled(true);
                    }
                });
                alert.show();
            }
        });

        // Resets to the default image before bigLinear is passed to downloadSpaceImages, so a
        // recycled cell starts without the previous space's picture.
        bigLinear.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.space_default));


        // Get Space Image Path from server
        UserImagesManager.downloadSpaceImages(ctx, spacesList.get(position).getLocalSpaceId(),
                bigLinear);

        // Runs last so repo mode overrides the strip visibility chosen above.
        if (isRepo) {
            newStrip.setVisibility(View.GONE);
            btnAddRemoveFavs.setEnabled(false);
            btnShareSpace.setEnabled(false);
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // The match is a case-insensitive prefix test on the trimmed name. The constraint "ma"
        // keeps "Math notes" but not "Big math", and an empty or all-space constraint keeps every
        // space.
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only spacesList is replaced; allSpaces stays intact, so selPos lookups and later
                // filters still see every space.
                spacesList = (ArrayList<Space>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ArrayList<Space> filteredArraySpaces = new ArrayList<>();
                constraint = constraint.toString().toLowerCase();
                if (!constraint.toString().trim().isEmpty()) {
                    for (int i = 0; i < allSpaces.size(); i++) {
                        if (allSpaces.get(i).getName().trim().toLowerCase().startsWith(constraint.toString())) {
                            filteredArraySpaces.add(allSpaces.get(i));
                        }
                    }
                } else {

                    // An empty query returns allSpaces itself, so both fields point at the same
                    // list again, as after construction.
                    filteredArraySpaces = (ArrayList<Space>) allSpaces;
                }

                results.count = filteredArraySpaces.size();
                results.values = filteredArraySpaces;
                return results;
            }
        };
        return filter;
    }

    public boolean isRepo() {
        return isRepo;
    }

    /**
     * Takes effect only on cells bound after the call, since getView is the only reader of the
     * flag.
     */
    public void setRepo(boolean isRepo) {
        this.isRepo = isRepo;
    }

}
