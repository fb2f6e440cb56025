/*
 * Shows users in collapsible groups, each with a checkbox, and records which users are ticked. The
 * constructor keeps the given lists twice: as the current view (groupedUsers, userGroups), which
 * every row method reads, and as the full set (allUsers, allUserGroups), which the filter reads.
 * Filtering swaps the current view for filtered lists and leaves the full set in place.
 * selectionMap, keyed by user id, holds each tick so rebuilt rows show the right state. A click
 * updates both selectionMap and the checkedUsers list the caller passed in. Avatars load through a
 * Picasso instance with its own LRU memory cache.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.Entities.CommunityEntity;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InviteUsersExpListAdapter extends BaseExpandableListAdapter implements Filterable {
    final Logger LOG = LoggerFactory.getLogger(InviteUsersExpListAdapter.class);
    Context ctx;
    /**
     * Parallel to userGroups: groupedUsers.get(i) holds the users shown under header
     * userGroups.get(i), so the two lists must stay the same length and order.
     */
    ArrayList<ArrayList<CommunityEntity>> groupedUsers;
    ArrayList<CommunityEntity> checkedUsers;
    ArrayList<ArrayList<CommunityEntity>> allUsers;
    ArrayList<String> userGroups;
    ArrayList<String> allUserGroups;
    /**
     * One entry per user id, shared across groups and across filtering, so a user keeps the same
     * tick when the filter hides and shows them again; two users with the same id share one entry.
     */
    HashMap<Integer, Boolean> selectionMap;
    CustomLruCache lruCache;
    Picasso picasso;

    public InviteUsersExpListAdapter(Context context,
                                     ArrayList<ArrayList<CommunityEntity>> groupedUsers,
                                     ArrayList<CommunityEntity> checkedUsers,
                                     ArrayList<String> userGroups){
        ctx=context;
        this.groupedUsers=groupedUsers;
        this.checkedUsers=checkedUsers;
        // Same list object as groupedUsers at first; it stays as the unfiltered source after
        // publishResults replaces groupedUsers.
        allUsers=groupedUsers;
        this.userGroups=userGroups;
        allUserGroups=userGroups;
        selectionMap = new HashMap<>();
        // Every user starts unticked. getChildView unboxes the stored Boolean, so an id missing
        // from the map would throw there.
        for (int i=0;i<groupedUsers.size(); i++){
            for (int j=0;j<groupedUsers.get(i).size();j++){
                selectionMap.put(groupedUsers.get(i).get(j).getId(), false);
            }
        }
        lruCache = new CustomLruCache(ctx);
        // A dedicated Picasso whose memory cache is the custom LRU cache, rather than the shared
        // default instance.
        picasso = new Picasso.Builder(ctx)
                .memoryCache(lruCache)
                .build();
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the position within the group; hasStableIds returns false, so the list
        // does not rely on it across changes.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row;
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored, so the checkbox state
        // must come from selectionMap each time.
        row = inflater.inflate(R.layout.invite_users_child_view,parent,false);
        ImageView userAvatar = (ImageView)row.findViewById(R.id.inviteUserAvatar);
        TextView username = (TextView)row.findViewById(R.id.txtInviteUserName);
        CheckBox checkboxInviteUser = (CheckBox)row.findViewById(R.id.checkboxInviteUser);
        checkboxInviteUser.setChecked(selectionMap.get(groupedUsers.get(groupPosition).get(childPosition).getId()));
        username.setText(groupedUsers.get(groupPosition).get(childPosition).getUserName());
        // Names that contain Arabic text are aligned to the left.
        if (TextValidator.containsArabic(groupedUsers.get(groupPosition).get(childPosition).getUserName())){
            username.setGravity(Gravity.LEFT);
        }

        // Thumbnail URL is the base URL plus a fixed path plus the user id; for id 42 it ends in
        // "api/users/DownloadUserThumbnail/42".
        String url = BuddyPreferences.getBaseURL().concat("api/users/DownloadUserThumbnail/")
                .concat(String.valueOf(groupedUsers.get(groupPosition).get(childPosition).getId()));
        // Drops any memory-cached copy for this URL first, so each bind fetches the thumbnail
        // again and the profile_photo placeholder shows until it arrives.
        picasso.invalidate(url);
        picasso.load(url)
                .transform(new RoundedCornerTransformation(10,1))
                .placeholder(ctx.getResources().getDrawable(R.drawable.profile_photo))
                .into(userAvatar);

        // The final positions are captured here and looked up again in groupedUsers when the click
        // happens.
        checkboxInviteUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((CheckBox)view).isChecked()){
                    // The contains checks keep checkedUsers free of duplicates; contains and
                    // remove match by CommunityEntity.equals.
                    if (!checkedUsers.contains(groupedUsers.get(groupPosition).get(childPosition))){
                        checkedUsers.add(groupedUsers.get(groupPosition).get(childPosition));
                        selectionMap.put(groupedUsers.get(groupPosition).get(childPosition).getId(),true);
                    }
                } else {
                    if (checkedUsers.contains(groupedUsers.get(groupPosition).get(childPosition))){
                        checkedUsers.remove(groupedUsers.get(groupPosition).get(childPosition));
                        selectionMap.put(groupedUsers.get(groupPosition).get(childPosition).getId(),false);
                    }

                }
            }
        });

        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupedUsers.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        // Group count comes from userGroups, so after filtering it is the number of groups that
        // still have a match.
        return userGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Context ctx = parent.getContext();
        View row = LayoutInflater.from(ctx).inflate(R.layout.inv_users_group_row,null);
        TextView txtGroupTitle = (TextView)row.findViewById(R.id.txtGroupName);
        // Guards against a position past the current header list; the title is trimmed before
        // display and before the Arabic check.
        if (groupPosition < userGroups.size()) {
            txtGroupTitle.setText(userGroups.get(groupPosition).trim());
            if (TextValidator.containsArabic(userGroups.get(groupPosition).trim())) {
                txtGroupTitle.setGravity(Gravity.LEFT);
            }
        }
        return row;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; ticking happens only through the checkbox click listener.
        return false;
    }

    @Override
    public Filter getFilter() {
        // A new Filter on each call. Its newUserGroups field carries the matching headers from
        // performFiltering to publishResults, because FilterResults carries only the user lists.
        Filter filter = new Filter() {
            List<String> newUserGroups = new ArrayList<>();
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                groupedUsers = new ArrayList<ArrayList<CommunityEntity>>();
                userGroups = new ArrayList<String>();
                // The fresh lists built just above are replaced by the filter's lists;
                // notifyDataSetChanged then redraws from them.
                groupedUsers= (ArrayList<ArrayList<CommunityEntity>>) results.values;
                userGroups= (ArrayList<String>) newUserGroups;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<ArrayList<CommunityEntity>> filteredArrayUsers= new ArrayList<ArrayList<CommunityEntity>>();
                CharSequence filterString = constraint.toString().toLowerCase();
                // Blank or whitespace-only text restores the full lists instead of filtering.
                if (!filterString.toString().trim().isEmpty()) {
                    new ArrayList<String>();

                    for (int i=0; i<allUsers.size(); i++){
                        ArrayList<CommunityEntity> filteredUsers= new ArrayList<CommunityEntity>();
                        for (int j=0; j<allUsers.get(i).size(); j++){
                            // Case-insensitive prefix match on the trimmed user name: filter "al"
                            // matches "Alice " but not "Sally".
                            if (allUsers.get(i).get(j).getUserName().trim().toLowerCase().startsWith(filterString.toString())){
                                filteredUsers.add(allUsers.get(i).get(j));
                            }
                        }
                        // Groups with no match are dropped and their header goes with them,
                        // keeping the lists aligned: with groups ["A","B"] and matches only in B,
                        // the result is one user list and headers ["B"].
                        if (filteredUsers.size() > 0) {
                            filteredArrayUsers.add(filteredUsers);
                            newUserGroups.add(allUserGroups.get(i));
                        }

                    }
                } else {
                    filteredArrayUsers= allUsers;
                    newUserGroups = allUserGroups;
                }

                // The count is the number of groups, not of users.
                results.count=filteredArrayUsers.size();
                results.values=filteredArrayUsers;
                return results;
            }
        };
        return filter;
    }

}
