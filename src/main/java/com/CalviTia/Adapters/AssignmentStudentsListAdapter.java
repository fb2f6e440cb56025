/*
 * ArrayAdapter for an assignment's students, sorted by first name when it is built. It inflates a
 * new row for each position, showing the optional name, the user's thumbnail, a seen icon for
 * marked users, and an active background whose size depends on whether names are shown.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.Entities.User;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignmentStudentsListAdapter extends ArrayAdapter<User> {
	final Logger LOG = LoggerFactory.getLogger(AssignmentStudentsListAdapter.class);
	private List<User> usersList;
	boolean userNameVisible = false;

	private Context ctx;	

	CustomLruCache lruCache;
	com.squareup.picasso.Picasso picasso;
	
	public AssignmentStudentsListAdapter(Context context, List<User> usersList, boolean userNameVisible) {
		super(context, R.layout.assignment_student_row, usersList);
		ctx = context;
		this.usersList = usersList;
		// The sort works in place on the caller's list, which is also the list backing
		// ArrayAdapter, so positions here match the adapter's items.
		if (this.usersList != null && this.usersList.size() > 0) {
			Collections.sort(this.usersList, User.firstNameComparator);	
		}

		this.userNameVisible = userNameVisible;
		
		lruCache = new CustomLruCache(ctx);
		picasso = com.squareup.picasso.Picasso.with(ctx);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(ctx);
		View row = inflater.inflate(R.layout.assignment_student_row, parent, false);		
		ImageView userImage = (ImageView) row.findViewById(R.id.studentPic);
		ImageView userSeenImg = (ImageView) row.findViewById(R.id.assignment_row_imgUserSeen);
		TextView userName = (TextView) row.findViewById(R.id.studentName);		
		userName.setText(usersList.get(position).getFirstName() + " " + 
				usersList.get(position).getLastName());
		if(userNameVisible){
			userName.setVisibility(View.VISIBLE);
		}else{
			userName.setVisibility(View.GONE);
		}
		String url = BuddyPreferences.getBaseURL()
				.concat("api/users/DownloadUserThumbnail/")
				.concat(usersList.get(position).getUserID());

		// Invalidating first forces the thumbnail to be fetched again every time a row is built.
		picasso.with(ctx)
		.invalidate(url);
		picasso.with(ctx).load(url)
		.transform(new RoundedCornerTransformation(10, 1))
		.placeholder(ctx.getResources().getDrawable(R.drawable.assignment_user_default_avatar))
		.into(userImage);

		if(usersList.get(position).isMarked()){
			userSeenImg.setVisibility(View.VISIBLE);
		}else{
			userSeenImg.setVisibility(View.GONE);
		}
		
		// Inactive users get no background call and keep the layout's default; since rows are
		// never recycled, no stale background carries over.
		if(usersList.get(position).isActive()){
			if(userNameVisible){
			// Rows that show names use the large active cell; rows without names use the small
			// one.
			row.setBackgroundDrawable(row.getResources().getDrawable(R.drawable.assignment_cell_active_large));
			}else{
				row.setBackgroundDrawable(row.getResources().getDrawable(R.drawable.assignment_cell_active_small));	
			}
		}
		return row;
	}
}
