/*
 * Shows the signed-in user's message threads in a list and keeps them in step with the server.
 * onCreateView builds the helpers and the list, then onActivityCreated starts a GetUserThreads
 * task that writes new or changed threads into the local store through nav. The task then reloads
 * the list from that store, rebuilds the adapter and broadcasts "openThread" for the first thread.
 * threadsList and selectionList are read by position, and each new adapter rebuilds selectionList.
 * selectedThreadId is set before every "openThread" broadcast so that a receiver can read it
 * through getSelectedThreadId.
 */
package com.CalviTia.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CalviTia.Activities.MessagingActivity;
import com.CalviTia.Entities.MessageThread;
import com.CalviTia.Entities.User;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserThreadsFragment extends Fragment {

    final Logger LOG = LoggerFactory.getLogger(UserThreadsFragment.class);

    Context ctx;
    ServerRequests sr;
    Navigator nav;

    ListView listViewUserThreads;
    UserThreadsListAdapter adapter;
    ArrayList<MessageThread> threadsList;
    /**
     * One flag per threadsList position; a true flag marks the highlighted row. Each adapter
     * constructor replaces this list, with only position 0 set.
     */
    ArrayList<Boolean> selectionList;
    ProgressBar progressUserThreads;

    CustomLruCache lruCache;
    Picasso picasso;

    /**
     * Starts empty and is overwritten just before each "openThread" broadcast.
     */
    private String selectedThreadId = "";

    IntentFilter filterRefresh;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.user_threads_frag_layout, container, false);

        ctx = getActivity();
        nav = Navigator.getInstance(ctx);

        selectionList = new ArrayList<Boolean>();

        sr = new ServerRequests(ctx);
        threadsList = new ArrayList<MessageThread>();

        lruCache = new CustomLruCache(ctx);
        // Picasso is built over the custom LRU memory cache and is shut down again in onDestroy.
        picasso = new Picasso.Builder(ctx).memoryCache(lruCache).build();

        // listViewUserThreads must exist before any refreshListView or selectThread call, because
        // both use it without a null check.
        initUI(view);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first sync starts here, after the view exists, because the task's constructor
        // touches progressUserThreads.
        initThreadsListFromServer();
    }

    public void initThreadsListFromServer() {

        threadsList = new ArrayList<MessageThread>();
        threadsList.addAll(nav.getAllMessageThreads());

        // An empty local store asks for a full fetch (timestamp 0, all=true). Otherwise only
        // changes newer than the highest stored message timestamp are requested, and no request
        // starts when that timestamp is 0.
        if (threadsList.size() == 0) {
            new GetUserThreads(0, true).execute();

        } else {

            long timestamp = nav.getMessagesHighestTimeStamp();
            if (timestamp != 0) {
                new GetUserThreads(timestamp, false).execute();
            }


        }

    }

    /**
     * Shows the stored threads without any network call and opens the first one, if there is one.
     */
    public void initThreadsListFromDB() {

        threadsList = new ArrayList<MessageThread>();
        threadsList.addAll(nav.getAllMessageThreads());

        // Set up the ListView
        refreshListView();

        if (threadsList.size() == 0) {
            return;
        }

        selectedThreadId = threadsList.get(0).getThreadId();
        Intent intent = new Intent();
        intent.setAction("openThread");
        ctx.sendBroadcast(intent);
    }

    private void refreshListView() {

        // Mark the first thread as seen
        if (threadsList.size() > 0) {
            // The first row is the one the adapter highlights, so it is marked seen both in memory
            // and in the store.
            threadsList.get(0).setSeen(true);
            nav.updateThreadIsSeen(threadsList.get(0).getThreadId(), true);
        }

        // Set up the ListView
        adapter = new UserThreadsListAdapter(ctx, threadsList);
        listViewUserThreads.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }


    public void selectThread(String threadId) {

        ((MessagingActivity) ctx).getAutoUsersNewMsg().setText("");
        ((MessagingActivity) ctx).setSelectedUser(null);
        ((MessagingActivity) ctx).setSearchVisible(false);

        // If no thread has the given id, pos stays 0 and the first thread is selected. For
        // example, with ids [a, b, c], "b" gives pos 1 and "x" gives 0.
        int pos = 0;

        // Get thread pos
        for (int i = 0; i < threadsList.size(); i++) {
            if (threadsList.get(i).getThreadId().equals(threadId)) {
                pos = i;
                break;
            }
        }

        // Set selection for UI
        if (threadsList.size() > 0) {
            for (int i = 0; i < selectionList.size(); i++) {
                selectionList.set(i, false);
            }
            // This relies on selectionList having at least pos+1 entries, which holds while the
            // current adapter was built from this threadsList.
            selectionList.set(pos, true);

            // set properties of users thread and refresh list
            threadsList.get(pos).setSeen(true);
            nav.updateThreadIsSeen(threadsList.get(pos).getThreadId(), true);
        }


        // adapter must already exist, so this is only valid after refreshListView has run.
        adapter.notifyDataSetChanged();
        listViewUserThreads.smoothScrollToPosition(pos);

    }


    /**
     * Clears every highlight without choosing a new one. The null check covers calls made before
     * any list has been shown.
     */
    public void initSelectionList() {

        for (int i = 0; i < selectionList.size(); i++) {
            selectionList.set(i, false);
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    private void initUI(View view) {

        progressUserThreads = (ProgressBar) view.findViewById(R.id.progressUserThreads);

        listViewUserThreads = (ListView) view.findViewById(R.id.listViewUserThreads);
        listViewUserThreads.setOnItemClickListener(userThreadClickListener);

    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = ((Activity) ctx).getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, and then there is nothing to hide.
        if (v != null)
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    private class UserThreadsListAdapter extends ArrayAdapter<MessageThread> {

        List<MessageThread> threads;

        public UserThreadsListAdapter(Context context, List<MessageThread> threads) {
            super(context, R.layout.user_threads_list_row, threads);
            this.threads = threads;

            // The constructor has a side effect: it replaces the fragment's selectionList so that
            // only position 0 is selected.
            selectionList = new ArrayList<Boolean>();

            for (int i = 0; i < threads.size(); i++) {
                if (i == 0) {
                    selectionList.add(true);
                } else {
                    selectionList.add(false);
                }
            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is ignored, so each row,
            // including its avatar request, is built again on each refresh.
            View row = inflater.inflate(R.layout.user_threads_list_row, parent, false);

            TextView txtUserThreadsName = (TextView) row.findViewById(R.id.txtUserThreadsName);
            TextView txtUserSchoolClass = (TextView) row.findViewById(R.id.txtUserSchoolClass);
            ImageView imgUserThread = (ImageView) row.findViewById(R.id.imgUserThread);
            TextView txtUserThreadsDate = (TextView) row.findViewById(R.id.txtUserThreadsDate);
            LinearLayout layoutSeen = (LinearLayout) row.findViewById(R.id.layoutSeen);

            int userId = 0;
            String parentGroup = "";

            // Show the other participant of the thread, not the current user
            if (!threads.get(position).getCreatorName().equals(BuddyPreferences.getUserName())) {
                txtUserThreadsName.setText(threads.get(position).getCreatorName());
                userId = threads.get(position).getCreatorId();
                txtUserSchoolClass.setText(threads.get(position).getCreatorGroup());

                setParentIcon(threads.get(position).getCreatorGroup(), txtUserSchoolClass, false);
                parentGroup = threads.get(position).getCreatorGroup();

            } else {
                txtUserThreadsName.setText(threads.get(position).getUserName());
                userId = threads.get(position).getUserId();
                txtUserSchoolClass.setText(threads.get(position).getUserGroup());

                setParentIcon(threads.get(position).getUserGroup(), txtUserSchoolClass, false);
                parentGroup = threads.get(position).getUserGroup();
            }

            setUserAvatar(String.valueOf(userId), imgUserThread);

            // Seen or not
            if (!threads.get(position).isSeen()) {
                layoutSeen.setBackgroundDrawable(getResources().getDrawable(R.drawable.messages_unread));
            } else {
                if (selectionList.get(position)) {
                    layoutSeen.setBackgroundColor(Color.parseColor("#929292"));
                    txtUserSchoolClass.setTextColor(Color.WHITE);
                    txtUserThreadsName.setTextColor(Color.WHITE);
                    txtUserThreadsDate.setTextColor(Color.WHITE);
                    // This second setParentIcon call replaces the icon set above, so selected rows
                    // end up with the white variant.
                    setParentIcon(parentGroup, txtUserSchoolClass, true);
                } else {
                    layoutSeen.setBackgroundColor(Color.parseColor("#ffffff"));
                    txtUserSchoolClass.setTextColor(Color.parseColor("#8d8d8d"));
                    txtUserThreadsName.setTextColor(Color.parseColor("#8d8d8d"));
                    txtUserThreadsDate.setTextColor(Color.parseColor("#8d8d8d"));
                    setParentIcon(parentGroup, txtUserSchoolClass, false);
                }
            }

            // Display the last activity date relative to now
            CharSequence relativeTimeSpan = DateUtils.getRelativeTimeSpanString(threads.get(position).getLastActivityDate(),
                    System.currentTimeMillis(), 0);
            txtUserThreadsDate.setText(relativeTimeSpan);


            return row;

        }


    } // end of UserThreadsListAdapter


    /**
     * pos indexes threadsList and selectionList directly, which assumes the list has no header
     * rows.
     */
    private AdapterView.OnItemClickListener userThreadClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

            // Reset the typed text when changing threads and deselect users
            ((MessagingActivity) ctx).getAutoUsersNewMsg().setText("");
            ((MessagingActivity) ctx).setSelectedUser(null);
            ((MessagingActivity) ctx).setSearchVisible(false);

            hideKeyboard();

            // Deselect all selections and select only the chosen item
            for (int i = 0; i < selectionList.size(); i++) {
                selectionList.set(i, false);
            }
            // Clearing first keeps exactly one highlighted row.
            selectionList.set(pos, true);

            // set properties of users thread and refresh list
            nav.updateThreadIsSeen(threadsList.get(pos).getThreadId(), true);
            threadsList.get(pos).setSeen(true);
            adapter.notifyDataSetChanged();

            // Set before broadcasting so a receiver sees the thread that was just tapped.
            selectedThreadId = threadsList.get(pos).getThreadId();
            Intent intent = new Intent();
            intent.setAction("openThread");
            ctx.sendBroadcast(intent);


        }
    };


    private class GetUserThreads extends AsyncTask<String, String, Boolean> {

        ArrayList<MessageThread> threads = null;
        long lastUpdateDate;
        boolean all;

        public GetUserThreads(long lastUpdateDate, boolean all) {
            // The constructor runs on the calling thread and shows the progress bar, so the task
            // has to be created on the UI thread.
            progressUserThreads.setVisibility(View.VISIBLE);
            this.lastUpdateDate = lastUpdateDate;
            this.all = all;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // A null result means the request failed, and onPostExecute then shows the no-internet
            // toast.
            threads = sr.getUserThreads(BuddyPreferences.getUserID(), lastUpdateDate, all);
            if (threads != null) {

                for (int i = 0; i < threads.size(); i++) {

                    // Threads the store does not have yet are inserted. Known threads get their
                    // last activity time updated and are marked unseen, so they show the unread
                    // background.
                    if (nav.getMessageThreadByServerThreadId(threads.get(i).getThreadId()) == null) {
                        nav.addMessageThread(threads.get(i));

                    } else {
                        nav.updateThreadsLastTimeStamp(threads.get(i).getThreadId(), threads.get(i).getLastActivityDate());
                        nav.updateThreadIsSeen(threads.get(i).getThreadId(), false);
                    }
                }

            }
            // The Boolean result is not used; onPostExecute checks the threads field instead.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressUserThreads.setVisibility(View.GONE);

            if (threads != null) {
                // The list is reloaded from the store rather than from the response, because an
                // incremental fetch returns only changed threads.
                ArrayList<MessageThread> dbThreads = nav.getAllMessageThreads();

                threadsList.clear();
                threadsList.addAll(dbThreads);
                refreshListView();

                if (threadsList.size() > 0) {

                    // While the search box is visible, the first thread is not opened
                    // automatically, so the search is left as it is.
                    if (!((MessagingActivity) ctx).isSearchVisible()) {
                        selectedThreadId = threadsList.get(0).getThreadId();

                        Intent intent = new Intent();
                        intent.setAction("openThread");
                        ctx.sendBroadcast(intent);
                    }

                } else {
                    // Only a full fetch that found no threads, with no child id set, switches the
                    // activity to its first-time view.
                    if (all) {
                        if (((MessagingActivity) ctx).getChildId() == null) {
                            ((MessagingActivity) ctx).getTxtMsgsFirstTime().setVisibility(View.VISIBLE);
                            ((MessagingActivity) ctx).getMainLayoutPM().setVisibility(View.GONE);
                        }
                    }
                }

            } else
                AlertBuilder.showToast(ctx, ctx.getString(R.string.noInternetPlsCheck));

        }

    } // end of GetUserThreads task


    /**
     * Returns the id of the first thread where either side has the user's name and the same group
     * after trimming. It returns "0" for a null user or when nothing matches. For example, a user
     * "Ana" with class "5B " matches a thread created by "Ana" in group "5B".
     */
    public String isSelectedUserAlreadyInList(User user) {

        String threadId = "0";

        if (user == null) {
            return threadId;
        }

        // Search the list of threads for the current selected user
        for (int i = 0; i < threadsList.size(); i++) {
            if ((threadsList.get(i).getCreatorName().equals(user.getUserName()) &&
                    threadsList.get(i).getCreatorGroup().trim().equals(user.getUserClass().trim()))
                    ||
                    (threadsList.get(i).getUserName().equals(user.getUserName()) &&
                            threadsList.get(i).getUserGroup().trim().equals(user.getUserClass().trim()))) {

                threadId = threadsList.get(i).getThreadId();
                break;
            }
        }

        return threadId;

    }

    @Override
    public void onDestroy() {
        // picasso stays null if onCreateView never ran.
        if (picasso != null) {
            picasso.shutdown();
        }
        super.onDestroy();
    }


    public String getSelectedThreadId() {
        return selectedThreadId;
    }

    public void setSelectedThreadId(String selectedThreadId) {
        this.selectedThreadId = selectedThreadId;
    }


    private void setUserAvatar(String userId, ImageView imgUserAvatar) {

        // The thumbnail URL is built from the base URL and the user id.
        String url = BuddyPreferences.getBaseURL() + "api/users/DownloadUserThumbnail/" + userId;

        // Invalidate the cached image so the thumbnail is loaded again
        picasso.invalidate(url);

        picasso.load(url)
                .transform(new RoundedCornerTransformation(10, 1))
                .placeholder(ctx.getResources().getDrawable(R.drawable.default_img_small))
                .into(imgUserAvatar);

    }


    private void setParentIcon(String group, TextView txtView, boolean whiteIcon) {

        // The icon is shown when the group text contains the localized "parent" string. whiteIcon
        // picks the variant for selected rows, and any other group has its left drawable removed.
        if (group.contains(ctx.getString(R.string.parent))) {
            if (!whiteIcon) {
                txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msgs_parent_icon, 0, 0, 0);
            } else {
                txtView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msgs_parent_selected, 0, 0, 0);
            }
        } else
            txtView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

    }


} // end of class
