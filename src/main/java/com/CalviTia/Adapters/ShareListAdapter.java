/*
 * Lists users and classes that one or more selected spaces can be shared with, and runs the share
 * or unshare request from each row's buttons. getView fills each row from a CommunityEntity, with
 * type 0 as a user and type 1 as a class. It picks which buttons to show from the number of
 * selected space ids and the entity's shared flag. One space goes through ManageSpaceSharingTask,
 * and several go through the inner ManageGroupSpaceSharingTask. That task loops over every id on a
 * background thread, updates the local shared flag, then shows a toast and, when a response came
 * back, broadcasts "updateUI" and "refreshUsersView".
 */
package com.CalviTia.Adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.AsyncTasks.ManageSpaceSharingTask;
import com.CalviTia.Entities.CommunityEntity;
import com.CalviTia.Entities.ServerResponse;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.UserAchievements;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ShareListAdapter extends BaseAdapter {
    static Picasso picasso;
    /**
     * Set only by the constructor call that builds the shared picasso; adapters created later
     * leave it null.
     */
    CustomLruCache lruCache;
    Context ctx;
    List<CommunityEntity> data;
    /**
     * Server ids of the spaces chosen for sharing; its size decides between single-space and group
     * handling in both getView and the click listeners.
     */
    ArrayList<String> toBeSharedServerIds;

    public ShareListAdapter(Context ctx, List<CommunityEntity> data, ArrayList<String> toBeSharedServerIds) {
        this.ctx = ctx;
        this.data = data;
        this.toBeSharedServerIds = toBeSharedServerIds;
        // One loader, with its own memory cache, serves every adapter: a search builds a new
        // adapter each time, and each loader keeps its own threads.
        if (picasso == null) {
            lruCache = new CustomLruCache(ctx);
            picasso = new Picasso.Builder(ctx).memoryCache(lruCache).build();
        }
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int arg0) {
        return data.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        // The position doubles as the id, so an id points to the same entity only while data keeps
        // its order.
        return arg0;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        View row;
        // A fresh row is inflated on every call and convertView is ignored, so each row's
        // listeners capture the pos of this call.
        row = inflater.inflate(R.layout.share_list_item, parent, false);
        TextView textTitle = (TextView) row.findViewById(R.id.txtTitleShareList);
        TextView txtUserName = (TextView) row.findViewById(R.id.txtUserName);
        TextView txtClass = (TextView) row.findViewById(R.id.txtClass);
        ImageView classIcon = (ImageView) row.findViewById(R.id.classIcon);
        ImageView userImage = (ImageView) row.findViewById(R.id.shareUserImage);

        // if it is a user
        if (data.get(pos).getType() == 0) {
            txtUserName.setVisibility(View.VISIBLE);
            txtUserName.setText(data.get(pos).getUserName() + " - ");
            txtClass.setText(data.get(pos).getUserClass());
        } else {
            // it is a class
            txtUserName.setVisibility(View.GONE);
            // Class rows show school, member count and the members label; school "North" with
            // getMembersNo() "12" gives "North - 12 members" when the label string is "members".
            txtClass.setText(data.get(pos).getSchool().concat(" - ").concat(data.get(pos).getMembersNo()).concat(" ").concat(ctx.getString(R.string.members)));
        }

        Button btnAddToSpace = (Button) row.findViewById(R.id.btnAddShare);
        Button btnRemoveFromSpace = (Button) row.findViewById(R.id.btnRemoveShare);

        // With one space, the entity's shared flag picks the single button that applies; with
        // several spaces, both buttons are shown and the chosen action is sent for every selected
        // space.
        if (toBeSharedServerIds.size() == 1) // for 1 selected space only
        {
            if (data.get(pos).isShared()) {
                btnAddToSpace.setVisibility(View.GONE);
                btnRemoveFromSpace.setVisibility(View.VISIBLE);
            } else {
                btnAddToSpace.setVisibility(View.VISIBLE);
                btnRemoveFromSpace.setVisibility(View.GONE);
            }
        } else {
            btnAddToSpace.setVisibility(View.VISIBLE);
            btnRemoveFromSpace.setVisibility(View.VISIBLE);
        }


        /* <---------------------------------------------------
        ------------------- Share Space Event ----------------
        -----------------------------------------------------*/
        //AddToSpace Click Listner
        btnAddToSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toBeSharedServerIds.size() == 1) // for 1 selected space only
                {
                    // For one space, both buttons build the same ManageSpaceSharingTask, so
                    // whether it shares or unshares is decided by that task and the entity it
                    // receives.
                    new ManageSpaceSharingTask(ctx, toBeSharedServerIds.get(0), data.get(pos)).execute();
                } else
                    new ManageGroupSpaceSharingTask(ctx, toBeSharedServerIds, data.get(pos), true).execute();

            }
        });

        //RemoveFromSpace Click Listner
        btnRemoveFromSpace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toBeSharedServerIds.size() == 1) // for 1 selected space only
                    new ManageSpaceSharingTask(ctx, toBeSharedServerIds.get(0), data.get(pos)).execute();
                else
                    new ManageGroupSpaceSharingTask(ctx, toBeSharedServerIds, data.get(pos), false).execute();
            }
        });


        textTitle.setText(data.get(pos).getName());

        if (data.get(pos).getType() == 0) { // if it's a user.
            // The thumbnail URL is the base URL plus the user's id; id 42 gives the base followed
            // by "api/users/DownloadUserThumbnail/42".
            String imageUrl = BuddyPreferences.getBaseURL().concat("api/users/DownloadUserThumbnail/").concat(String.valueOf(data.get(pos).getId()));
            // Dropping the cached copy first makes Picasso load the image again rather than serve
            // it from the memory cache.
            picasso.invalidate(imageUrl);
            picasso.load(imageUrl).transform(new RoundedCornerTransformation(10, 1))
                    .placeholder(ctx.getResources().getDrawable(R.drawable.student_icon))
                    .into(userImage);
        } else if (data.get(pos).getType() == 1) { // if it's a class
            // Class rows use the bundled class icon and reveal classIcon; user rows leave
            // classIcon as the layout sets it.
            Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.class_icon);
            userImage.setImageBitmap(bm);
            classIcon.setVisibility(View.VISIBLE);
        }

        return row;
    }


    /**
     * Shares or unshares one user or class with several spaces in turn. The progress dialog opens
     * in the constructor, so the task must be created on the UI thread, and it closes in
     * onPostExecute.
     */
    private class ManageGroupSpaceSharingTask extends AsyncTask<String, String, ServerResponse> {
        ProgressDialog pd;
        ServerRequests sr;
        Context ctx;
        ArrayList<String> toBeSharedServerIds;
        CommunityEntity userOrGroup;
        Navigator nav;
        boolean share;
        boolean unshare;
        /**
         * Holds the last space reached by the loop; onPostExecute uses it for the analytics event.
         */
        Space space;
        ArrayList<UserAchievements> sharedUsers;
        EasyTracker easyTracker;

        public ManageGroupSpaceSharingTask(Context ctx, ArrayList<String> toBeSharedServerIds, CommunityEntity userOrGroup, boolean share) {
            this.userOrGroup = userOrGroup;
            this.ctx = ctx;
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            pd = ProgressDialog.show(ctx, ctx.getString(R.string.loading), ctx.getString(R.string.pleaseWait), true, false);
            sr = new ServerRequests(ctx);
            nav = Navigator.getInstance(ctx);
            this.toBeSharedServerIds = toBeSharedServerIds;
            this.share = share;
            easyTracker = EasyTracker.getInstance(ctx);
        }

        @Override
        protected ServerResponse doInBackground(String... params) {
            ServerResponse response = null;
            // When isAlive() is false, nothing is sent and null is returned, which onPostExecute
            // reports as a connection problem.
            if (sr.isAlive()) {
                boolean isUser = false;
                if (userOrGroup.getType() == 0)
                    isUser = true;

                space = null;
                // Requests run one space at a time. A null response ends the loop at once, so
                // earlier spaces stay changed and later ones are not tried. Otherwise only the
                // last space's response is returned.
                for (int i = 0; i < toBeSharedServerIds.size(); i++) {
                    space = nav.getSpaceByServerID(toBeSharedServerIds.get(i));
                    if (share) {
                        // set unshare flag to false because it's a share task
                        unshare = false;
                        response = sr.shareSpaceToUserOrGroup(BuddyPreferences.getUserID(), userOrGroup.getId(), space.getServerSpaceId(), Permissions.VIEWER, isUser);

                        if (response == null)
                            return null;

                        // An error code of "2" counts as success here and in onPostExecute; only
                        // then is the local copy of the space marked shared.
                        if (response.getErrorCode().equals("2")) {
                            nav.updateSpaceIsSharedByLocalID(space.getLocalSpaceId(), "true");
                        }

                    } else {
                        // set unshare flag to true because it's an unshare task

                        unshare = true;
                        response = sr.unShareSpaceToUserOrGroup(BuddyPreferences.getUserID(), userOrGroup.getId(), space.getServerSpaceId(), isUser);

                        if (response == null)
                            return null;

                        // The space's remaining community is fetched after each unshare. The local
                        // flag turns "false" only when that list comes back non-null and empty, so
                        // unsharing one of two users keeps the space marked shared.
                        sharedUsers = sr.getSpaceCommunity(BuddyPreferences.getUserID(), space.getServerSpaceId());

                        if (response.getErrorCode().equals("2") && sharedUsers != null && sharedUsers.size() == 0) {
                            nav.updateSpaceIsSharedByLocalID(space.getLocalSpaceId(), "false");
                        }
                    }
                }
            }
            // With an empty id list this stays null, and the no-internet toast is shown.
            return response;
        }

        @Override
        protected void onPostExecute(ServerResponse result) {
            super.onPostExecute(result);
            pd.dismiss();
            if (result != null) {
                if (result.getErrorCode().equals("2")) {
                    if (unshare) // if it is an unshare task
                    {
                        AlertBuilder.showToast(ctx, ctx.getString(R.string.spaceUnsharedSucc));
                    } else { // if it is a share task
                        //Sending event to Google Analytics
                        if (space != null)
                            easyTracker.send(MapBuilder
                                            .createEvent("Share Space",
                                                    "Space Name: " + space.getName(),
                                                    "Space ID: " + space.getServerSpaceId(),   // Event label
                                                    null)      // Event value
                                            .build()
                            );
                        AlertBuilder.showToast(ctx, ctx.getString(R.string.spaceSharedSucc));
                    }
                } else {
                    AlertBuilder.showToast(ctx, ctx.getString(R.string.sorrySomethingWentWrong));
                }

                // Both broadcasts go out whenever a response arrived, even a failed one, so their
                // receivers reload from the current state.
                Intent ii = new Intent();
                ii.setAction("updateUI");
                ctx.sendBroadcast(ii);

                // refresh the shared users screen
                Intent intent = new Intent();
                intent.setAction("refreshUsersView");
                ctx.sendBroadcast(intent);

            } else {
                AlertBuilder.showToast(ctx, ctx.getString(R.string.noInternetPlsCheck));
            }
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable as a list item; interaction goes only through each row's buttons.
        return false;
    }
}
