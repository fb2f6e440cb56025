/*
 * Binds a list of annotation entities to a list view using three row layouts (bookmarks, text
 * markups and notes), and wires each row's actions. getView picks a layout through
 * getItemViewType, reuses the recycled row's ViewHolder, and fills the shared fields: description,
 * date header, privacy, owner badge and the author avatar, loaded through a Picasso instance
 * backed by the adapter's own LRU cache. Deletions go through deleteBM, which updates local
 * storage via Navigator and queues a server task on the bound service; DeleteFavs does the same
 * for favorites on a background thread. The click handlers capture row positions, then change or
 * replace allAnnots and call notifyDataSetChanged so the list rebinds from it. The Context must be
 * an Activity, because the handlers cast it to post to the UI thread and to start activities.
 */
package com.CalviTia.Adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CalviTia.Activities.DrawingActivity;
import com.CalviTia.AsyncTasks.AddFavorites;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Managers.AnnotationsManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;
import com.fenranix.annotation.AnnotationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvovel.training.android.androidpaint.Shape;

public class AllAnnotsListAdapter extends BaseAdapter {
    final Logger LOG = LoggerFactory.getLogger(AllAnnotsListAdapter.class);
    Context ctx;
    /**
     * Selects tab-specific behavior: tab 0 makes avatars filter the list by author, and tab 8
     * treats every row as a favorite to remove and drops the row once the removal finishes.
     */
    int currentTab;
    private LayoutInflater mInflater;
    /**
     * Backing list for every row. It starts as the caller's list, so removals done by the delete
     * dialogs change that list, but filterByUser and DeleteFavs can replace it with a new list.
     */
    List<AnnotationEntity> allAnnots;
    /**
     * View type codes 0 to 2 map to the three row layouts, so getViewTypeCount returns 3. Code 4
     * is returned only for a position past the end of the list, and getView then binds nothing.
     */
    private static final int TYPE_HIGHLIGHT = 1;
    private static final int TYPE_NOTEBOOK = 2;
    private static final int TYPE_MAX_COUNT = 3;
    private static final int TYPE_BOOKMARK = 0;
    private static final int TYPE_ERROR = 4;
    Navigator nav;
    /**
     * The host screen's filter widgets. Here only txtUserFilter and btnUserFilter are touched:
     * they are made visible when filterByUser narrows the list.
     */
    TextView txtUserFilter;
    ImageView btnUserFilter;
    ImageView btnFilterAll;
    ImageView btnFilterPage;
    ImageView btnFilterType;
    AnnotationsManager annotationsManager;
    /**
     * Picasso is built with this cache as its memory cache, so avatar bitmaps are stored there,
     * and picasso.invalidate in getView evicts entries from it.
     */
    CustomLruCache lruCache;
    Picasso picasso;


    /**
     * Stores the data list by reference and builds one Navigator-backed AnnotationsManager and one
     * Picasso instance. These are reused by every row that getView binds.
     */
    public AllAnnotsListAdapter(Context context, List<AnnotationEntity> data, int CurrentTab,
                                TextView txtUserFilter, ImageView btnFilterAll, ImageView btnFilterPage,
                                ImageView btnUserFilter, ImageView btnFilterType) {
        ctx = context;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.allAnnots = data;
        nav = Navigator.getInstance(context);
        annotationsManager = new AnnotationsManager(context, nav);
        currentTab = CurrentTab;
        this.btnFilterAll = btnFilterAll;
        this.btnFilterPage = btnFilterPage;
        this.txtUserFilter = txtUserFilter;
        this.btnUserFilter = btnUserFilter;
        this.btnFilterType = btnFilterType;
        lruCache = new CustomLruCache(ctx);
        picasso = new Picasso.Builder(ctx)
                .memoryCache(lruCache).build();

    }

    /**
     * Only "Bookmark" is compared untrimmed. The four markup names are compared after trimming,
     * and any other type string falls through to the notes layout. For example, " HighLight "
     * gives 1, while " Bookmark" gives 2.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < allAnnots.size()) {
            if (allAnnots.get(position).getType().equals("Bookmark"))
                return TYPE_BOOKMARK;
            else if (allAnnots.get(position).getType().trim()
                    .equals("HighLight")
                    || allAnnots.get(position).getType().trim()
                    .equals("StrikeOut")
                    || allAnnots.get(position).getType().trim()
                    .equals("Squiggly")
                    || allAnnots.get(position).getType().trim()
                    .equals("Underline"))
                return TYPE_HIGHLIGHT;
            else
                return TYPE_NOTEBOOK;
        }
        LOG.debug("getItemViewType finished with type: TYPE_ERROR");
        return TYPE_ERROR;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getCount() {
        return allAnnots.size();
    }

    /**
     * Returns the annotation's type string rather than the entity. Callers that need the entity
     * read allAnnots directly, as the handlers below do.
     */
    @Override
    public String getItem(int position) {
        return allAnnots.get(position).getType();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Binds one row in three stages. First it inflates or reuses the layout for the row's type.
     * Then it fills the fields specific to that type. Last, it applies the bindings shared by all
     * types: description, date, comments, the video-note buttons, privacy, owner badge, avatar,
     * favorites and the date header. Any exception is logged, and convertView is returned as it
     * stands, possibly only partly bound.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Stays null when the type is TYPE_ERROR. That branch is skipped entirely, so no field of
        // the holder is dereferenced.
        ViewHolder holder = null;
        final int type = getItemViewType(position);
        try {
            if (type != TYPE_ERROR) {
                final int finalPos = position;
                // The content ID is stored as a string and must parse as an int for the Navigator
                // lookup. A NumberFormatException, or a null content or space, ends the binding in
                // the catch block.
                final String localContentID = allAnnots.get(position).getContentID();
                final Content content = nav.getContentByLocalID(Integer.parseInt(localContentID));
                // find current space of annotation, and then find its permission
                // in this space
                final Space parentSpace = nav.getContentParentSpace(localContentID);
                // The annotation date is stored as epoch milliseconds in a string, which
                // Long.parseLong turns back into a Date.
                Date date = new Date(Long.parseLong(allAnnots.get(position).getDate()));

                // Day-level pattern: weekday, month, day and a two-digit year. The doubled
                // apostrophe prints one literal apostrophe before the year. isSameDate uses the
                // same pattern, so header grouping matches what is shown.
                String pattern = "EEE, MMM d, ''yy";
                SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.getDefault());
                LOG.error("default locale: " + Locale.getDefault().toString());
                String dateFormattedLocales = df.format(date);

                switch (type) {
                    case TYPE_BOOKMARK:
                        // The ListView recycles only rows of the same view type, so a non-null
                        // convertView here was inflated from the bookmark layout, and its tag is a
                        // ViewHolder.
                        if (convertView == null) {
                            holder = new ViewHolder();
                            convertView = mInflater.inflate(R.layout.bookmarks_list_row, null);
                            convertView.setTag(holder);
                        } else {
                            holder = (ViewHolder) convertView.getTag();
                        }

                        // Views are looked up again on every bind, even when the holder is reused.
                        // Here both date fields point at bmDate, so the shared date and header
                        // bindings write to the same TextView.
                        holder.dateTextView = (TextView) convertView
                                .findViewById(R.id.bmDate);
                        holder.dateHeaderTextView = (TextView) convertView
                                .findViewById(R.id.bmDate);
                        holder.descTextView = (TextView) convertView
                                .findViewById(R.id.bmdescriptionID);
                        holder.privacy = (ImageView) convertView
                                .findViewById(R.id.bmprivacyID);
                        holder.pageNum = (TextView) convertView
                                .findViewById(R.id.bmpageNumID);
                        holder.dateLinear = (LinearLayout) convertView
                                .findViewById(R.id.bmDateLinear);
                        holder.addFavs = (ImageView) convertView
                                .findViewById(R.id.addFavsBookMarks);
                        holder.addFavsTxt = (TextView) convertView
                                .findViewById(R.id.addFavsBookmarksTxt);
                        holder.privacyTxt = (TextView) convertView
                                .findViewById(R.id.bmPrivacyTxt);
                        holder.userNameTextView = (TextView) convertView
                                .findViewById(R.id.bmUserName);
                        holder.userNameTextView.setText(allAnnots.get(position).getUserName().trim());
                        holder.viewComBTN = (Button) convertView
                                .findViewById(R.id.btnViewCommentsBm);
                        holder.deleteBmBtn = (ImageView) convertView
                                .findViewById(R.id.deleteBmBtn);
                        holder.userImage = (ImageView) convertView.findViewById(R.id.bmuserImage);
                        holder.contentOwner = (ImageView) convertView.findViewById(R.id.bmcontentOwner);
                        holder.contentOwnerTxt = (TextView) convertView.findViewById(R.id.bmcontentOwnerTxt);
                        final FrameLayout deleteBmBtnLayout = (FrameLayout) convertView.findViewById(R.id.deleteBmBtnLayout);
                        // The listener captures finalPos for this binding. After a removal,
                        // notifyDataSetChanged rebinds the visible rows, so each listener picks up
                        // its row's new position.
                        holder.deleteBmBtn
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        ((Activity) ctx).runOnUiThread(new Runnable() {

                                            public void run() {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                                        ctx);
                                                builder.setTitle(ctx
                                                        .getString(R.string.warning));
                                                builder.setMessage(ctx
                                                        .getString(R.string.deleteBookmarkAlert));
                                                builder.setPositiveButton(
                                                        ctx.getString(R.string.ok),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                // deleteBM runs before the removal because it needs
                                                                // the entity, and allAnnots.remove(finalPos) would
                                                                // shift the later rows down by one.
                                                                deleteBM(allAnnots
                                                                        .get(finalPos));
                                                                allAnnots
                                                                        .remove(finalPos);
                                                                notifyDataSetChanged();
                                                            }

                                                        });
                                                builder.setNegativeButton(
                                                        ctx.getString(R.string.cancel),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(
                                                                    DialogInterface arg0,
                                                                    int arg1) {
                                                            }
                                                        });
                                                // Not cancelable, so only OK or Cancel closes the
                                                // dialog. Cancel does nothing.
                                                builder.setCancelable(false);
                                                builder.show();
                                            }

                                        });

                                    }
                                });
                        // The delete control shows if the current user wrote the bookmark, owns
                        // the content, or holds a space permission that parses to
                        // Permissions.OWNER. A blank or non-numeric permission throws, and the
                        // exception is caught at the end of getView.
                        if (BuddyPreferences.getUserID().trim().equals(allAnnots.get(position).getUserID()) ||
                                BuddyPreferences.getUserID().trim().equals(content.getContentOwner().trim()) ||
                                Long.parseLong(parentSpace.getSpacePermission().trim()) == Permissions.OWNER) {
                            holder.deleteBmBtn.setVisibility(View.VISIBLE);
                            deleteBmBtnLayout.setVisibility(View.VISIBLE);
                        } else {
                            // INVISIBLE rather than GONE keeps the button's space, so row layouts
                            // line up whether or not deletion is allowed.
                            holder.deleteBmBtn.setVisibility(View.INVISIBLE);
                            deleteBmBtnLayout.setVisibility(View.INVISIBLE);
                        }
                        // Page numbers are stored one lower than displayed: a stored "0" is shown
                        // as page 1.
                        holder.pageNum
                                .setText(ctx.getString(R.string.pageNum)
                                        + " "
                                        + (Integer.parseInt(allAnnots
                                        .get(position).getPageNum()
                                        .trim()) + 1));
                        break;
                    // Markup rows also show the annotated text as a title. They have no delete or
                    // video buttons, so those holder fields stay null for holders created here.
                    case TYPE_HIGHLIGHT:
                        if (convertView == null) {
                            holder = new ViewHolder();
                            convertView = mInflater.inflate(R.layout.highlights_list_row, null);
                            convertView.setTag(holder);
                        } else {
                            holder = (ViewHolder) convertView.getTag();
                        }
                        holder.dateTextView = (TextView) convertView
                                .findViewById(R.id.highlightDateHeader);
                        holder.descTextView = (TextView) convertView.findViewById(R.id.highlightdescID);
                        holder.titleTextView = (TextView) convertView
                                .findViewById(R.id.highloghttitleID);
                        holder.dateHeaderTextView = (TextView) convertView
                                .findViewById(R.id.HgbmDate);
                        holder.titleTextView.setText(allAnnots.get(position)
                                .getText());
                        holder.dateLinear = (LinearLayout) convertView
                                .findViewById(R.id.HgDateLinear);
                        holder.addFavs = (ImageView) convertView
                                .findViewById(R.id.addFavsHighLights);
                        holder.addFavsTxt = (TextView) convertView
                                .findViewById(R.id.addFavsHighlightsTxt);
                        holder.privacyTxt = (TextView) convertView
                                .findViewById(R.id.hgPrivacyTxt);
                        holder.userNameTextView = (TextView) convertView
                                .findViewById(R.id.hgUserName);
                        holder.userNameTextView.setText(allAnnots.get(position)
                                .getUserName());
                        holder.viewComBTN = (Button) convertView
                                .findViewById(R.id.btnViewCommentsHg);
                        holder.privacy = (ImageView) convertView.findViewById(R.id.hgPrivacy);
                        holder.userImage = (ImageView) convertView.findViewById(R.id.hguserImage);
                        holder.contentOwner = (ImageView) convertView.findViewById(R.id.hgcontentOwner);
                        holder.contentOwnerTxt = (TextView) convertView.findViewById(R.id.hgcontentOwnerTxt);

                        break;
                    // Note rows add a time line and the video-note edit and delete buttons.
                    case TYPE_NOTEBOOK:
                        if (convertView == null) {
                            holder = new ViewHolder();
                            convertView = mInflater.inflate(R.layout.notes_list_row, null);
                            convertView.setTag(holder);
                        } else {
                            holder = (ViewHolder) convertView.getTag();
                        }
                        holder.dateTextView = (TextView) convertView
                                .findViewById(R.id.notesDate);
                        holder.descTextView = (TextView) convertView.findViewById(R.id.notesDesc);
                        holder.userNameTextView = (TextView) convertView
                                .findViewById(R.id.notesUserName);
                        holder.userNameTextView.setText(allAnnots.get(position).getUserName().trim() + " ");
                        holder.dateHeaderTextView = (TextView) convertView
                                .findViewById(R.id.NotesbmDate);
                        holder.dateTimeTextView = (TextView) convertView
                                .findViewById(R.id.notesDateTime);
                        // Formats the time as 24-hour "HH:mm" with a trailing space, in the
                        // default locale. For example, 14:05 in the afternoon prints "14:05 ".
                        SimpleDateFormat df2 = new SimpleDateFormat("HH:mm ");
                        String dateTime = df2.format(date);
                        holder.dateTimeTextView.setText(ctx.getString(R.string.postedANoteAt)
                                + dateTime);
                        holder.viewComBTN = (Button) convertView
                                .findViewById(R.id.btnViewComments);
                        holder.privacy = (ImageView) convertView.findViewById(R.id.notesPrivacy);
                        holder.addFavsTxt = (TextView) convertView
                                .findViewById(R.id.addFavsNotesTxt);
                        holder.privacyTxt = (TextView) convertView
                                .findViewById(R.id.notesPrivacyTxt);
                        holder.dateLinear = (LinearLayout) convertView
                                .findViewById(R.id.NotesDateLinear);
                        holder.userImage = (ImageView) convertView.findViewById(R.id.userImage);
                        holder.contentOwner = (ImageView) convertView.findViewById(R.id.contentOwner);
                        holder.contentOwnerTxt = (TextView) convertView.findViewById(R.id.contentOwnerTxt);
                        holder.addFavs = (ImageView) convertView.findViewById(R.id.addFavNotes);
                        holder.deleteVideoBTN = (Button) convertView.findViewById(R.id.btnDeleteVideoNote);
                        holder.editVidoeBTN = (Button) convertView.findViewById(R.id.btnEditVideoNote);

                        LOG.debug(String.format("Content owner: %s", content.getContentOwner()));
                        // Both buttons are hidden first, because a recycled row can still show
                        // them from an earlier binding. Only the checks below make them visible
                        // again.
                        holder.editVidoeBTN.setVisibility(View.GONE);
                        holder.deleteVideoBTN.setVisibility(View.GONE);
                        // The buttons apply only to video or audio content. The author gets both
                        // edit and delete. The content owner, or a space owner, gets delete only.
                        if (content.getApplicationType().contains("video") || content.getApplicationType().contains("audio")) {
                            if (allAnnots.get(position).getUserID().trim().equals(BuddyPreferences.getUserID().trim())) {

                                holder.editVidoeBTN.setVisibility(View.VISIBLE);
                                holder.deleteVideoBTN.setVisibility(View.VISIBLE);
                            } else {
                                if (BuddyPreferences.getUserID().trim().equals(content.getContentOwner().trim()) ||
                                        Long.parseLong(parentSpace.getSpacePermission().trim()) == Permissions.OWNER) {
                                    holder.deleteVideoBTN.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;
                }
                // From here on the bindings are shared by every type. Each layout's case above has
                // set descTextView, dateTextView, viewComBTN, privacy, privacyTxt, contentOwner,
                // userImage, addFavs and dateLinear.
                holder.descTextView.setText(allAnnots.get(position)
                        .getDescription());
                holder.dateTextView.setText(dateFormattedLocales);
                holder.viewComBTN.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (allAnnots.get(finalPos) != null)
                            annotationsManager.openCommentsDialog(allAnnots.get(finalPos));
                        else
                            LOG.error("OpenCommentsTask Failed, Annotations is null");
                    }
                });
                // Only note rows set deleteVideoBTN. Bookmark and markup holders leave it null, so
                // the null check skips them.
                if (holder.deleteVideoBTN != null)
                    holder.deleteVideoBTN.setOnClickListener(new View.OnClickListener() {


                        @Override
                        public void onClick(View v) {
                            LOG.debug("video: deleteBtn clicked");
                            ((Activity) ctx).runOnUiThread(new Runnable() {

                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                                    builder.setTitle(ctx.getString(R.string.warning));
                                    builder.setMessage(ctx.getString(R.string.deleteNoteAlert));
                                    builder.setPositiveButton("Ok",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Deletes the annotation from storage, then removes
                                                    // its shape from AnnotationManager's page (keyed by
                                                    // the stored page number and the ID string) and
                                                    // clears the shape menu and selection flags. Both
                                                    // calls read allAnnots.get(finalPos), so they must
                                                    // run before the remove.
                                                    deleteBM(allAnnots.get(finalPos));
                                                    AnnotationManager.getInstance(ctx).removeAnnotationFromPage(Integer.valueOf(allAnnots.get(finalPos).getPageNum()),
                                                            String.valueOf(allAnnots.get(finalPos).getId()));
                                                    AnnotationManager.getInstance(ctx).setShapemenuclicked(false);
                                                    AnnotationManager.getInstance(ctx).setShapeSelected(false);
                                                    allAnnots.remove(finalPos);
                                                    notifyDataSetChanged();
                                                }

                                            });
                                    builder.setNegativeButton(ctx.getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface arg0, int arg1) {

                                                }
                                            });
                                    builder.setCancelable(false);
                                    builder.show();
                                }

                            });

                        }
                    });
                // Like the delete button, this exists only on note rows. A click selects the
                // matching shape in AnnotationManager and opens DrawingActivity to edit it.
                if (holder.editVidoeBTN != null)
                    holder.editVidoeBTN.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AnnotationManager.getInstance(ctx).setShapemenuclicked(true);
                            AnnotationManager.getInstance(ctx).setShapeSelected(true);
                            // Looks up the shapes drawn on this annotation's page, then marks as
                            // selected every shape whose local ID equals the annotation ID.
                            LinkedList<Shape> annotaionsOnPage = AnnotationManager.getInstance(ctx).mAnnotationsMap.get(Integer.parseInt(allAnnots.get(finalPos).getPageNum()));
                            for (int i = 0; i < annotaionsOnPage.size(); i++) {
                                if (annotaionsOnPage.get(i).getInfo().getLocalID().equals(allAnnots.get(finalPos).getId())) {
                                    annotaionsOnPage.get(i).setSelected(true);
                                }
                            }
                            AnnotationManager.getInstance(ctx).shapeSelected = true;

                            Intent draw = new Intent();
                            draw.setClass(ctx, DrawingActivity.class);
                            draw.putExtra("id", allAnnots.get(finalPos).getId());
                            // Mode 1 is used for a real ID, and mode 0 only when the ID is the
                            // string "-1".
                            if (!allAnnots.get(finalPos).
                                    getId().equals("-1")) {

                                draw.putExtra("mode", 1);
                            } else {

                                draw.putExtra("mode", 0);
                            }
                            // Passes the page number as stored, which is one less than the number
                            // displayed on bookmark rows.
                            draw.putExtra("page", (Integer.parseInt(allAnnots.get(finalPos).
                                    getPageNum())));
                            draw.putExtra("Drawing", 2);
                            draw.putExtra("editingVideonote", true);
                            draw.putExtra("contentLocalID", String.valueOf(content.getLocalContentId()));
                            ctx.startActivity(draw);


                        }
                    });
                // Only a trimmed value of exactly "Private" gets the private icon and label. Any
                // other value, including an empty one, shows as public.
                if (allAnnots.get(position).getPrivacy().trim().equals("Private")) {
                    holder.privacy.setImageResource(R.drawable.private_icon);
                    holder.privacyTxt.setText(ctx
                            .getString(R.string.privateStr));
                } else {
                    holder.privacy.setImageResource(R.drawable.public_icon);
                    holder.privacyTxt.setText(ctx
                            .getString(R.string.publicStr));
                }
                // The owner badge is reset to hidden for recycled rows. It shows only when the
                // trimmed author ID equals the content owner string, which is compared untrimmed
                // here.
                holder.contentOwner.setVisibility(View.GONE);
                holder.contentOwnerTxt.setVisibility((View.GONE));
                if (allAnnots.get(position).getUserID().trim().equals(content.getContentOwner())) {
                    holder.contentOwner.setVisibility(View.VISIBLE);
                    holder.contentOwnerTxt.setVisibility((View.VISIBLE));
                }
                // The avatar URL is the base URL, then the thumbnail path, then the trimmed author
                // ID. Evicting it from the cache before each load makes Picasso fetch the
                // thumbnail again, and the profile placeholder shows until the image arrives.
                String imageUrl = BuddyPreferences.getBaseURL().concat("api/users/DownloadUserThumbnail/").concat(allAnnots.get(position).getUserID().trim());
                picasso.invalidate(imageUrl);
                picasso.load(imageUrl).transform(new RoundedCornerTransformation(10, 1))
                        .placeholder(ctx.getResources().getDrawable(R.drawable.profile_photo)).into(holder.userImage);
                // The avatar is reset to not clickable for recycled rows. filterByUser makes it
                // clickable again only on tab 0.
                holder.userImage.setClickable(false);
                filterByUser(holder.userImage, position);

                // When checkIfFavAnnot returns false, or on tab 8, the row shows the red remove
                // state and a click runs DeleteFavs. Otherwise it shows the add state (also on a
                // recycled row) and a click runs AddFavorites. The same condition, negated,
                // decides both.
                if (!nav.checkIfFavAnnot(allAnnots.get(position)) ||
                        currentTab == 8) {
                    holder.addFavs.setImageResource(R.drawable.remove_favorite_active);
                    holder.addFavsTxt.setText(ctx.getString(R.string.remove));
                    holder.addFavsTxt.setTextColor(Color.parseColor("#c33c3c"));
                } else {
                    holder.addFavs.setImageResource(R.drawable.favorites_unpressed_new);
                    holder.addFavsTxt.setText(ctx.getString(R.string.favourite));
                    holder.addFavsTxt.setTextColor(Color.BLACK);
                }
                // Reads checkIfFavAnnot again at click time rather than using the value from
                // binding, so the action follows the current favorite state.
                holder.addFavs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (nav.checkIfFavAnnot(allAnnots.get(finalPos)) &&
                                currentTab != 8) {
                            // AddFavorites receives the adapter so it can update the list when it
                            // finishes. DeleteFavs is an inner class and reaches the adapter's
                            // fields directly.
                            AddFavorites add = new AddFavorites(allAnnots.get(finalPos), ctx, AllAnnotsListAdapter.this);
                            add.execute();

                        } else {
                            DeleteFavs add = new DeleteFavs(allAnnots.get(finalPos), finalPos);
                            add.execute();
                        }

                    }
                });
                // The first row always shows its date header. Each later row shows one only when
                // its formatted day differs from the previous row's. Grouping therefore covers
                // adjacent rows only: rows from the same day that are split by another day each
                // get a header.
                if (position == 0) {
                    holder.dateHeaderTextView.setText(dateFormattedLocales);
                    holder.dateLinear.setVisibility(View.VISIBLE);
                } else {
                    String dateSTr2 = allAnnots.get(position).getDate().trim();
                    String dateSTr1 = allAnnots.get(position - 1).getDate().trim();
                    if (isSameDate(dateSTr1, dateSTr2)) {
                        holder.dateLinear.setVisibility(View.GONE);
                    } else {
                        holder.dateHeaderTextView.setText(dateFormattedLocales);
                        holder.dateLinear.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Error", e);
        }

        return convertView;
    }

    /**
     * Formats both epoch-millisecond strings with the day-level pattern and compares the text. Two
     * timestamps hours apart on the same day match, while times either side of midnight do not.
     */
    private boolean isSameDate(String dateSTr1, String dateSTr2) {
        SimpleDateFormat df = new SimpleDateFormat("EEE, MMM d, ''yy");

        Date date1 = new Date(Long.parseLong(dateSTr1));
        String date1SF = df.format(date1);

        Date date2 = new Date(Long.parseLong(dateSTr2));
        String date2SF = df.format(date2);

        return date1SF.equals(date2SF);
    }

    /**
     * Removes an annotation. If the current user wrote it, it is deleted from the local database
     * and from favorites by local ID. Otherwise, only its favorite entry is removed, by server ID.
     * A "deleteAnnots" task with the server ID and a current-time priority is queued only when the
     * server ID is non-empty and the service is bound.
     */
    public void deleteBM(AnnotationEntity anE) {
        if (anE != null)
            LOG.debug(String.format("deleteBM started with annotation: %s", anE.toString()));
        Navigator nav = Navigator.getInstance(ctx);
        if (anE.getUserID().equals(BuddyPreferences.getUserID())) {
            nav.deleteAnnotFromDB(anE.getId());
            nav.deleteAnnotationFromFavsByLocalID(anE.getId());
        } else {
            nav.deleteAnnotationFromFavsByServerID(anE.getServerID());
        }
        Task task = new Task();
        task.setType("deleteAnnots");
        task.setContentID(anE.getServerID());
        task.setPriority(String.valueOf(System.currentTimeMillis()));
        if(anE!=null && (anE.getServerID() != null && !anE.getServerID().isEmpty()))
            if (ExecuteBind.mBoundService != null)
                ExecuteBind.mBoundService.addTask(task);
    }


    /**
     * Created once per inflated row and stored as the row's tag. Fields that a layout's case never
     * assigns stay null for that holder's lifetime.
     */
    public static class ViewHolder {
        public TextView titleTextView;
        public TextView pageNum;
        public TextView userNameTextView;
        public TextView descTextView;
        public TextView dateTextView;
        public TextView dateTimeTextView;
        public TextView dateHeaderTextView;
        public ImageView privacy;
        public LinearLayout dateLinear;
        public ImageView deleteBmBtn;
        public ImageView addFavs;
        public TextView addFavsTxt;
        public TextView privacyTxt;
        private Button viewComBTN;
        public ImageView userImage;
        public ImageView contentOwner;
        public TextView contentOwnerTxt;
        private Button deleteVideoBTN;
        private Button editVidoeBTN;
    }

    /**
     * On tab 0, a click on the avatar narrows the list to annotations whose trimmed user ID equals
     * the clicked row's. On other tabs the avatar ignores clicks.
     */
    public void filterByUser(final ImageView userImage, final int position) {
        final int finalPos = position;
        if (currentTab == 0) {
            userImage.setClickable(true);
            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ((Activity) ctx).runOnUiThread(new Runnable() {

                        public void run() {
                            txtUserFilter.setVisibility(View.VISIBLE);
                            btnUserFilter.setVisibility(View.VISIBLE);
                            AlertBuilder.showToast(ctx, ctx.getString(R.string.annotsFilteredByUser) + allAnnots.get(finalPos).getUserName());
                        }
                    });
                    List<AnnotationEntity> filteredAnnots = new ArrayList<AnnotationEntity>();
                    for (int i = 0; i < allAnnots.size(); i++) {
                        if (allAnnots.get(i).getUserID().trim().equals(allAnnots.get(finalPos).getUserID().trim())) {
                            filteredAnnots.add(allAnnots.get(i));
                        }
                    }
                    // Replaces the backing list with the filtered copy. Restoring the full list is
                    // not done in this method.
                    allAnnots = filteredAnnots;
                    notifyDataSetChanged();
                }
            });
        } else {
            userImage.setClickable(false);
        }
    }

    /**
     * Removes an annotation from favorites off the UI thread, then refreshes the list on it. On
     * tab 8 it also drops the row at the captured position.
     */
    public class DeleteFavs extends AsyncTask<String, String, String> {
        List<AnnotationEntity> updatedAnnots;
        AnnotationEntity annot;
        private int position;

        public DeleteFavs(AnnotationEntity annot, int position) {
            LOG.info("Deleting fav annots");
            this.position = position;
            this.annot = annot;
            // Keeps the list that allAnnots pointed to when the task was created. onPostExecute
            // removes the row from that list, even if allAnnots has since been replaced.
            updatedAnnots = allAnnots;
        }

        @Override
        protected String doInBackground(String... params) {
            // Favorites are removed by local ID when the current user wrote the annotation, and by
            // server ID otherwise, as in deleteBM. The server task is queued whenever a server ID
            // exists and the service is bound.
            if (annot.getUserID().equals(BuddyPreferences.getUserID())) {
                nav.deleteAnnotationFromFavsByLocalID(annot.getId());
            } else {
                nav.deleteAnnotationFromFavsByServerID(annot.getServerID());
            }
            if (annot.getServerID() != null) {
                Task task = new Task();
                task.setType("deleteAnnotFromFav");
                task.setContentID(annot.getServerID());
                task.setPriority(String.valueOf(System.currentTimeMillis()));
                if (ExecuteBind.mBoundService != null)
                    ExecuteBind.mBoundService.addTask(task);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            LOG.info("Finished Deleting fav annots");
            // Only the favorites tab drops the row and rebuilds allAnnots as a fresh copy of the
            // shortened list. Other tabs just refresh, so each row's favorite icon is recomputed
            // from checkIfFavAnnot.
            if (currentTab == 8) {
                LOG.debug("allannots size before remove: " + allAnnots.size());
                LOG.debug("updatedAnnots size before remove: " + updatedAnnots.size());
                updatedAnnots.remove(position);
                allAnnots = new ArrayList<AnnotationEntity>();
                allAnnots.addAll(updatedAnnots);
                LOG.debug("allannots size after remove: " + allAnnots.size());
                LOG.debug("updatedAnnots size after remove: " + updatedAnnots.size());

            }
            notifyDataSetChanged();
        }
    }
}
