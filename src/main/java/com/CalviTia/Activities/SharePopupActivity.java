/*
 * A popup for choosing the users or groups to share one or more spaces with. It reads local space
 * ids from the launching intent and maps each one to its server id through Navigator. Each edit of
 * the search box cancels the pending search and starts a new SearchUsersAndGroups task, and the
 * task's result replaces the list adapter; an empty query clears the list instead. Two broadcast
 * receivers, registered in onCreate and unregistered in onDestroy, let other components close the
 * popup or redraw the list. When exactly one space is being shared, GetSharedUsers first lists the
 * users who already have progress on it, marked as shared.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.CalviTia.Adapters.ShareListAdapter;
import com.CalviTia.Entities.CommunityEntity;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.UserAchievements;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharePopupActivity extends Activity {
	final Logger LOG = LoggerFactory.getLogger(SharePopupActivity.class);
	Context ctx = this;
	EditText searchUsers;
	ListView shareList;
	ShareListAdapter adapter;
	BroadcastReceiver receiver, receiverRefresh;
	IntentFilter filter, filterRefresh;
	/**
	 * Read from the "toBeSharedIds" intent extra. onCreate calls size() on it without a check, so
	 * the extra must be present.
	 */
	ArrayList<Integer> toBeSharedIds;
	ArrayList<String> toBeSharedServerIds;
	Navigator nav;
	ServerRequests sr;
	/**
	 * Written by both background tasks and read in their onPostExecute; each task replaces the
	 * list rather than adding to the previous one.
	 */
	List<CommunityEntity> data;
	ProgressBar progressShareList;
	/**
	 * The most recent search; the text watcher cancels it before starting a new one.
	 */
	SearchUsersAndGroups searchTask;
	/**
	 * Set only when exactly one space is shared; the search then uses the query scoped to this
	 * space.
	 */
	Space space;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_popup_layout);

		nav = Navigator.getInstance(ctx);
		data = new ArrayList<CommunityEntity>();
		sr = new ServerRequests(ctx);
		toBeSharedIds = getIntent().getIntegerArrayListExtra("toBeSharedIds");
		searchUsers = (EditText) findViewById(R.id.etInputSearchShare);
		shareList = (ListView) findViewById(R.id.shareList);
		progressShareList = (ProgressBar) findViewById(R.id.progressShareList);

		// Built in the same order as toBeSharedIds; this list tells the search-result adapter
		// which spaces the picks apply to.
		toBeSharedServerIds = new ArrayList<String>();
		for (int i = 0; i < toBeSharedIds.size(); i++)
			toBeSharedServerIds.add(nav.getSpaceByLocalID(toBeSharedIds.get(i)).getServerSpaceId());

		searchUsers.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null) {
					if (!s.toString().isEmpty()) {
						// cancel(false) does not interrupt the task's 500 ms sleep. The task sees
						// isCancelled() when it wakes and skips the server call, and Android then
						// runs onCancelled instead of onPostExecute, so a stale result never
						// replaces the list.
						if (searchTask != null && !searchTask.isCancelled()) {
							searchTask.cancel(false);
							LOG.debug("================CANCELLING SEARCH TASK===================");
						}
						searchTask = null;
						searchTask = new SearchUsersAndGroups(s.toString(), true);
						searchTask.execute();
					} else {
						if (searchTask != null && !searchTask.isCancelled()) {
							searchTask.cancel(false);
							LOG.debug("===============CANCELLING SEARCH TASK (Empty query)===================");
						}

						// An empty query cancels any pending search and shows an empty list, so
						// the old results disappear as soon as the box is cleared.
						progressShareList.setVisibility(View.GONE);
						adapter = new ShareListAdapter(ctx, new ArrayList<CommunityEntity>(), toBeSharedServerIds);
						shareList.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});

		setFinishOnTouchOutside(true);

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				LOG.debug("onReceive: Finishing activity");
				finish();
			}
		};

		receiverRefresh = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				LOG.debug("onReceive: Refreshing activity");
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		};

		filter = new IntentFilter();
		filter.addAction("finishPopup");
		registerReceiver(receiver, filter);

		filterRefresh = new IntentFilter();
		filterRefresh.addAction("refreshShareList");
		registerReceiver(receiverRefresh, filterRefresh);

		// A single space gets its current members loaded before any search. The space field is
		// assigned on the UI thread right after execute, and a search only uses the scoped query
		// once that field is set.
		if (toBeSharedIds.size() == 1) {
			new GetSharedUsers().execute();
			space = nav.getSpaceByLocalID(toBeSharedIds.get(0));
		}
	}

	public void onDoneClick(View v) {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		unregisterReceiver(receiverRefresh);
	}

	public class GetSharedUsers extends AsyncTask<String, String, Boolean> {
		List<UserAchievements> usersResult;
		/**
		 * Shadows the activity's space field; onPostExecute reads this copy.
		 */
		Space space;

		/**
		 * Runs on the thread that creates the task, here the UI thread, so it can show the
		 * progress bar. It also swaps in a fresh shared data list before the background work fills
		 * it.
		 */
		public GetSharedUsers() {
			progressShareList.setVisibility(View.VISIBLE);
			usersResult = new ArrayList<UserAchievements>();
			data = new ArrayList<CommunityEntity>();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			space = nav.getSpaceByLocalID(toBeSharedIds.get(0));
			usersResult = sr.getUsersProgressOnSpace(BuddyPreferences.getUserID(), space.getServerSpaceId());
			CommunityEntity user = new CommunityEntity();

			// A null reply sets data to null, and onPostExecute shows the no-internet toast
			// instead of a list.
			if (usersResult != null) {
				for (int i = 0; i < usersResult.size(); i++) {
					user = new CommunityEntity();
					// The user id text is trimmed and parsed as an int; text that is not a number
					// throws NumberFormatException on the background thread.
					user.setId(Integer.parseInt(usersResult.get(i).getUserID().trim()));
					user.setName(usersResult.get(i).getFirstName().trim() + " "
							+ usersResult.get(i).getLastName().trim());
					user.setType(0);
					user.setShared(true);
					user.setSchool(usersResult.get(i).getSchool().trim());
					user.setUserClass(usersResult.get(i).getUserClass().trim());
					user.setUserName(usersResult.get(i).getUserName().trim());
					data.add(user);
				}
			} else
				data = null;

			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (data != null) {
				ArrayList<String> spaceServerId = new ArrayList<String>();
				spaceServerId.add(space.getServerSpaceId());
				progressShareList.setVisibility(View.GONE);
				// This adapter gets only the one space's server id, not the whole
				// toBeSharedServerIds list.
				adapter = new ShareListAdapter(ctx, data, spaceServerId);
				shareList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				progressShareList.setVisibility(View.GONE);
				AlertBuilder.showToast(ctx, getString(R.string.noInternetPlsCheck));
			}
		}
	}

	public class SearchUsersAndGroups extends AsyncTask<String, String, Boolean> {
		String query;
		boolean sleep;

		public SearchUsersAndGroups(String query, boolean sleep) {
			this.query = query;
			this.sleep = sleep;
			progressShareList.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// short delay so that rapid typing cancels this task before it searches
				if (sleep)
					Thread.sleep(500);

				// A search cancelled during the sleep never reaches the server.
				if (!isCancelled()) {
					LOG.debug("=========== isCancelled is false ====== searching.......");
					if (sr.isAlive()) {
						// With one space, the scoped query is used; with several spaces, the
						// general search is used. Both request results 0 to 1000.
						if (toBeSharedIds.size() == 1 && space != null)
							data = sr.getUserOrGroupByNameQuery(query, 0, 1000, space.getServerSpaceId());
						else
							data = sr.searchForUserOrGroup(query, 0, 1000);
						return true;
					} else
						return false;
				} else
					LOG.debug("=========== isCancelled is true ====== Cancelling search");
			} catch (Exception e) {
				LOG.error("error searching ", e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			LOG.trace("onPostExecute started");
			progressShareList.setVisibility(View.GONE);

			// false covers an unreachable server, a task cancelled after it ran, and a caught
			// exception, and each shows the no-internet toast. true with null data shows the
			// timed-out toast instead.
			if (result && data != null) {
				adapter = new ShareListAdapter(ctx, data, toBeSharedServerIds);
				shareList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				if (!result)
					AlertBuilder.showToast(ctx, getString(R.string.noInternetPlsCheck));
				else
					AlertBuilder.showToast(ctx, getString(R.string.requestTimedOut));
			}
		}

		@Override
		protected void onCancelled() {
			// Replaces onPostExecute for a cancelled task, so the progress bar is left as the
			// newer task set it.
			LOG.error("--------------SearchUsersTask was cancelled--------------");
			super.onCancelled();
		}
	}
}
