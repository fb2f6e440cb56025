/*
 * Lists the users of a session either as CommunityEntity objects (initiatorUsersList) or as plain
 * user names (receiverUserList); when the first list is non-null it is used, otherwise the second.
 * The constructor sorts whichever lists it gets in place, and getView then shows an optional name,
 * an online or offline icon, and a thumbnail loaded by user name through a Picasso instance backed
 * by a CustomLruCache. When kicking is enabled, each row's delete button carries its position as a
 * tag, and a shared click listener starts a KickUserTask. That task asks the bound XMPP service to
 * kick the user from the current MUC in the background, and on success removes the user, refreshes
 * the list and, once the list is empty, sends a "displayAlert" broadcast.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.Entities.CommunityEntity;
import com.CalviTia.Fragments.SessionStudentsFragment;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionStudentsAdapter extends BaseAdapter {
	final Logger LOG = LoggerFactory.getLogger(SessionStudentsAdapter.class);

	/**
	 * One listener serves every row and reads the position from the view tag. The button is
	 * disabled at once so the same button cannot start a second kick task.
	 */
	private View.OnClickListener kickUsersClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int position = (Integer) v.getTag();
			v.setEnabled(false);

			if (getCount() > 0) {
				new KickUserTask(position).execute();
			}
		}
	};
	Context ctx;
	/**
	 * Preferred data source; the receiver name list is used only when this is null.
	 */
	List<CommunityEntity> initiatorUsersList;
	List<String> receiverUserList;
	/**
	 * When false, user names are hidden and rows show only the image and status.
	 */
	boolean fragmentOut;
	Picasso picasso;
	CustomLruCache lruCache;
	/**
	 * Shows the delete button on each row when true.
	 */
	boolean kickUsers;

	public SessionStudentsAdapter(Context context, List<CommunityEntity> initiatorUsersList, List<String> receiverUserList, boolean fragmentOut,
								  boolean kickUsers) {
		super();
		this.ctx = context;
		this.initiatorUsersList = initiatorUsersList;

		// Sorted in place, so the caller's list is reordered too and positions used elsewhere
		// follow the sorted order.
		if (this.initiatorUsersList != null && initiatorUsersList.size() > 0)
			Collections.sort(this.initiatorUsersList, CommunityEntity.usernameComparator);

		this.receiverUserList = receiverUserList;

		if (this.receiverUserList != null && receiverUserList.size() > 0)
			Collections.sort(this.receiverUserList);

		this.fragmentOut = fragmentOut;

		this.kickUsers = kickUsers;

		lruCache = new CustomLruCache(ctx);
		// A Picasso instance owned by this adapter, so its memory cache is the CustomLruCache
		// created above.
		picasso = new Picasso.Builder(ctx).memoryCache(lruCache).build();
	}

	@Override
	public int getCount() {

		// Count comes from the initiator list if present, otherwise the receiver list, and is 0
		// when both are null.
		int count = 0;

		if (initiatorUsersList != null)
			count = initiatorUsersList.size();
		else if (receiverUserList != null)
			count = receiverUserList.size();

		return count;
	}

	@Override
	public Object getItem(int arg0) {

		return null;
	}

	@Override
	public long getItemId(int arg0) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = LayoutInflater.from(ctx).inflate(
				R.layout.session_students_list_row, parent, false);

		TextView userName = (TextView) row
				.findViewById(R.id.txtSessionStudent);
		ImageView userImage = (ImageView) row
				.findViewById(R.id.imgSessionStudent);
		ImageView imgOfflineOnline = (ImageView) row
				.findViewById(R.id.imgOfflineOnline);
		ImageView btnDeleteStudent = (ImageView) row
				.findViewById(R.id.btnDeleteStudList);

		if (kickUsers) {
			btnDeleteStudent.setVisibility(View.VISIBLE);
			btnDeleteStudent.setTag(position);
		} else {
			btnDeleteStudent.setVisibility(View.GONE);
		}

		// The tag is set even when the button is hidden, and the shared listener is attached to
		// every row.
		btnDeleteStudent.setTag(position);

		btnDeleteStudent.setOnClickListener(kickUsersClickListener);

		if (fragmentOut) {
			userName.setVisibility(View.VISIBLE);

			if (initiatorUsersList != null) {
				userName.setText(initiatorUsersList.get(position).getUserName()
						.trim());
			} else if (receiverUserList != null) {
				userName.setText(receiverUserList.get(position).trim());
			}

		} else {
			userName.setVisibility(View.GONE);
		}

		// Initiator entries show their real online state; receiver names are always shown as
		// online.
		if (initiatorUsersList != null) {
			String userId = String
					.valueOf(initiatorUsersList.get(position).getId());

			String mucName = "";
			if (initiatorUsersList.get(position).getId() == -1)
				mucName = initiatorUsersList.get(position).getUserName();

			if (initiatorUsersList.get(position).isOnline()) {
				imgOfflineOnline.setImageDrawable(ctx.getResources()
						.getDrawable(R.drawable.session_student_online));

			} else {
				imgOfflineOnline.setImageDrawable(ctx.getResources()
						.getDrawable(R.drawable.session_student_offline));
			}
		} else {
			String userId = receiverUserList.get(position);

			imgOfflineOnline.setImageDrawable(ctx.getResources()
					.getDrawable(R.drawable.session_student_online));
		}

		String userNameLoading = "";
		if (initiatorUsersList != null)
			userNameLoading = initiatorUsersList.get(position).getUserName();
		else
			userNameLoading = receiverUserList.get(position);

		// The thumbnail is requested by user name, e.g. "sara" gives the base URL followed by
		// "api/users/DownloadUserThumbnailByName/sara".
		String url = BuddyPreferences
				.getBaseURL()
				.concat("api/users/DownloadUserThumbnailByName/")
				.concat(userNameLoading);

		// a trailing slash keeps the part after the dot from being taken as a file extension
		if (userNameLoading.trim().contains("."))
			url = url + "/";

		// The cached image for this URL is dropped first, so the thumbnail is fetched again each
		// time the row is drawn.
		picasso.invalidate(url);

		picasso
				.load(url)
				.placeholder(ctx.getResources().getDrawable(R.drawable.default_img_small))
				.into(userImage);

		return row;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

// kick user in session

	private class KickUserTask extends AsyncTask<String, String, String> {

		/**
		 * Set on the background thread and read in onPostExecute; it stays false if the service is
		 * not bound.
		 */
		boolean done;

		int pos;

		CommunityEntity user;

		public KickUserTask(int position) {

			this.pos = position;
			// The user object is taken here, on the calling thread, so the later removal targets
			// this user even if list positions shift before the task finishes.
			this.user = initiatorUsersList.get(position);
		}

		@Override
		protected String doInBackground(String... params) {
			// The kick is sent for the service's current MUC with an empty reason; without a bound
			// service nothing is sent.
			if (ExecuteBind.mBoundXMPPService != null)
				done = ExecuteBind.mBoundXMPPService.kickUser(
						ExecuteBind.mBoundXMPPService.getMyMUC(), user.getUserName(), "");

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (done) {

				if (initiatorUsersList != null) {
					// Removes the user captured when the kick started.
					initiatorUsersList.remove(user);

					// Refreshing rebuilds the rows, so surviving rows get fresh, enabled buttons
					// with updated position tags.
					notifyDataSetChanged();
					LOG.debug("initiatorUsersList size: " + initiatorUsersList.size());

					// Logs the size of the fragment's own static list alongside this adapter's
					// list.
					LOG.debug("fragment initiatorUsersList size: " + SessionStudentsFragment.getInitiatorUsersList().size());

					// When the last user has been removed, a broadcast with action "displayAlert"
					// is sent through the adapter's context.
					if (initiatorUsersList.size() == 0) {
						Intent i = new Intent();
						i.setAction("displayAlert");
						ctx.sendBroadcast(i);
					}

				}

			}
		}
	}
}
