/*
 * Sticky-header adapter for an assignment's students. Rows are grouped under headers taken from
 * the first character of each user's assignment status: 0 handed out, 1 solved, 2 corrected.
 * Headers and rows are recycled through view holders. Each row shows the optional name and a
 * Picasso thumbnail, and is styled by status and by the active flag. The list is not sorted here,
 * so users with the same status must already sit next to each other for each header to appear
 * once.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.Entities.User;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class AssignmentStudentStickyListAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {

	private List<User> usersList;
	private List<User> userListCorrected;
	private List<User> userListSolved;
	private List<User> userListNotSolved;
	boolean userNameVisible = false;
	private LayoutInflater inflater;
	private Context ctx;

	CustomLruCache lruCache;
	com.squareup.picasso.Picasso picasso;

	public AssignmentStudentStickyListAdapter(Context ctx, List<User> usersList,
			boolean userNameVisible) {

		this.ctx = ctx;
		inflater = LayoutInflater.from(ctx);
		this.userNameVisible = userNameVisible;
		this.usersList = usersList;

		lruCache = new CustomLruCache(ctx);
		picasso = new com.squareup.picasso.Picasso.Builder(ctx).memoryCache(
				lruCache).build();

	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(
					R.layout.assignment_student_row_header, parent, false);
			holder.tvHeader = (TextView) convertView
					.findViewById(R.id.tvHeader);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// Takes only the first character, so a status of "1" maps to the solved string; any other
		// character is shown as it is.
		String headerText = "" + usersList.get(position).getAssignmentStatus().subSequence(0, 1).charAt(0);
		
		// Status codes: 0 handed out, 1 solved, 2 corrected
		if(headerText.equals(String.valueOf(0))){
			headerText = ctx.getResources().getString(R.string.handed_out);
		} else if(headerText.equals(String.valueOf(1))){
			headerText = ctx.getResources().getString(R.string.solved);
		} else if(headerText.equals(String.valueOf(2))){
			headerText = ctx.getResources().getString(R.string.corrected);
		}
		
		holder.tvHeader.setText(headerText);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Returns the character's code; for example, '0' gives 48. Rows whose statuses share a
		// first character therefore share a header id.
		return usersList.get(position).getAssignmentStatus().subSequence(0, 1).charAt(0);
	}

	@Override
	public int getCount() {
		return usersList.size();
	}

	@Override
	public Object getItem(int position) {
		return usersList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.assignment_student_row,
					parent, false);
			holder.studentName = (TextView) convertView
					.findViewById(R.id.studentName);
			holder.userSeenImg = (ImageView) convertView
					.findViewById(R.id.assignment_row_imgUserSeen);
			holder.userImage = (ImageView) convertView
					.findViewById(R.id.studentPic);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.studentName.setText(usersList.get(position).getFirstName() + " "
				+ usersList.get(position).getLastName());
		if (userNameVisible) {
			holder.studentName.setVisibility(View.VISIBLE);
		} else {
			holder.studentName.setVisibility(View.GONE);
		}
		String url = BuddyPreferences.getBaseURL()
				.concat("api/users/DownloadUserThumbnail/")
				.concat(usersList.get(position).getUserID());

		// No invalidate here, so thumbnails already in the LRU cache are reused.
		picasso.load(url)
				.transform(new RoundedCornerTransformation(10, 1))
				.placeholder(ctx.getResources().getDrawable(R.drawable.assignment_user_default_avatar))
				.into(holder.userImage);
		
		// Here the whole trimmed status is parsed, unlike the first-character header. A value
		// outside 0 to 2 leaves the seen icon and alpha as they were last set on the recycled
		// view.
		switch (Integer.parseInt(usersList.get(position).getAssignmentStatus().trim())){
		case 0:	
			holder.userSeenImg.setVisibility(View.GONE);
			// Handed-out rows are drawn half transparent.
			convertView.setAlpha(0.5f);
			break;
		case 1:	
			holder.userSeenImg.setVisibility(View.GONE);
			convertView.setAlpha(1.0f);
			break;
		case 2:
			// The seen icon is shown only for corrected assignments.
			holder.userSeenImg.setVisibility(View.VISIBLE);
			convertView.setAlpha(1.0f);
			break;
		}

		
		
		// The background is set in both branches, so a recycled row never keeps the previous
		// user's colour.
		if (usersList.get(position).isActive()) {
			convertView.setBackgroundColor(ctx.getResources().getColor(
					R.color.mainActivity_tvLangBackgroundColor));
		} else {
			convertView.setBackgroundColor(ctx.getResources().getColor(
					R.color.gray));
		}
		
		return convertView;
	}

	class HeaderViewHolder {
		TextView tvHeader;
	}

	class ViewHolder {
		TextView studentName;
		ImageView userSeenImg;
		ImageView userImage;

	}

}
