/*
 * Adapter for the comments on one content item. Each row shows the author's name in green ahead of
 * the comment text, an owner badge when the author owns the content, and the author's thumbnail
 * loaded by Picasso through a custom LRU memory cache. The delete button is shown to the content
 * owner, to the comment's author, or when the parent space's permission equals OWNER. After
 * confirmation, DeleteCommentTask calls the server in the background. On success it removes the
 * comment from the shared list and refreshes, showing the noComments view once the list is empty.
 */
package com.CalviTia.Adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.CalviTia.Entities.Comment;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllCommentsListAdapter extends ArrayAdapter<Comment> {
	final Logger LOG = LoggerFactory.getLogger(AllCommentsListAdapter.class);
	Context ctx;
	List<Comment> comments;
	Content content;
	ServerRequests sr;
	Navigator nav;
	TextView noComments;
	CustomLruCache lruCache;
	com.squareup.picasso.Picasso picasso;

	/**
	 * The comments list is the same list handed to ArrayAdapter, so removing from it in
	 * DeleteCommentTask changes what the adapter shows.
	 */
	public AllCommentsListAdapter(Context context,List<Comment> comments, Content content
			,TextView noComments) {
		super(context, R.layout.all_comments_list_row, comments);
		ctx = context;
		this.comments = comments;
		this.content = content;
		this.noComments = noComments;
		nav = Navigator.getInstance(ctx);
		sr = new ServerRequests(ctx);
		lruCache = new CustomLruCache(ctx);
		// Each adapter gets its own Picasso instance, backed by its own CustomLruCache.
		picasso = new com.squareup.picasso.Picasso.Builder(ctx)
		.memoryCache(lruCache).build();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {			
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.all_comments_list_row, parent, false);
		final CommentsViewWrapper myWrapper = new CommentsViewWrapper(row);			
		SpannableString text = new SpannableString(comments.get(position).
				getUserName().trim() + " " + comments.get(position).getCommentText());
		// The span covers only the trimmed user name. For a name of "Ann", characters 0 to 3 are
		// coloured, and the space and the comment text keep the default colour.
		text.setSpan(new ForegroundColorSpan(Color.rgb(103, 153, 35)), 0, 
				comments.get(position).getUserName().trim().length(), 0);		
		myWrapper.getCommentText().setText(text, TextView.BufferType.SPANNABLE);	
		// Both badge views are hidden first and shown again only for comments written by the
		// content owner.
		myWrapper.getBorder().setVisibility(View.GONE);
		myWrapper.getBorderTxt().setVisibility(View.GONE);
		
		if(comments.get(position).getUserID().trim().equals(content.getContentOwner()))	{
			myWrapper.getBorder().setVisibility(View.VISIBLE);
			myWrapper.getBorderTxt().setVisibility(View.VISIBLE);			
		}
		
		String url = BuddyPreferences.getBaseURL()
				.concat("api/users/DownloadUserThumbnail/")
				.concat(comments.get(position).getUserID());
		// Invalidating the URL first drops any cached copy, so the thumbnail is fetched again each
		// time a row is built.
		picasso
		.invalidate(url);
		picasso.load(url)
		.transform(new RoundedCornerTransformation(10, 1))
		.placeholder(ctx.getResources()
				.getDrawable(R.drawable.profile_photo))
				.into(myWrapper.getAvatar());
		
		
		Space parentSpace = nav.getContentParentSpace(String.valueOf(content.getLocalContentId()));
		
		// The checks short-circuit, so the space permission is read only when the user is neither
		// the content owner nor the comment's author; a non-numeric permission string makes
		// parseLong throw.
		if (BuddyPreferences.getUserID().trim()
				.equals(content.getContentOwner())
				|| comments.get(position).getUserID().trim()
				.equals(BuddyPreferences.getUserID().trim())
				|| Long.parseLong(parentSpace.getSpacePermission()) == Permissions.OWNER) {
			myWrapper.getDeleteBtn().setVisibility(View.VISIBLE);
			myWrapper.getDeleteBtnText().setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the button's space, so the row layout stays the
			// same.
			myWrapper.getDeleteBtn().setVisibility(View.INVISIBLE);
			myWrapper.getDeleteBtnText().setVisibility(View.INVISIBLE);
		}
		myWrapper.getDeleteBtn().setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {				
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(ctx.getString(R.string.warning));
				builder.setMessage(ctx.getString(R.string.deleteCommentAlert));

				String okText = ctx.getString(R.string.ok);
				builder.setPositiveButton(okText,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {				
						// Disables the button so a second tap cannot start another delete while
						// the task is running.
						myWrapper.getDeleteBtn().setEnabled(false);
						// Uses the position captured when this row was built; the task deletes the
						// comment at that index.
						new DeleteCommentTask(position).execute();
					}
				});

				String cancleText = ctx.getString(R.string.cancel);
				builder.setNegativeButton(cancleText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});

				builder.setCancelable(false);
				builder.show();
			}});

		return row;
	}

	/**
	 * Its constructor runs on the caller's thread and opens an indeterminate, non-cancelable
	 * progress dialog, which onPostExecute dismisses.
	 */
	public class DeleteCommentTask extends AsyncTask<String, String, String>{
		ProgressDialog pd;
		int position;
		public DeleteCommentTask(int position){
			LOG.info("Deleting comment started");
			this.position = position;
			pd = ProgressDialog.show(ctx, ctx.getString(R.string.deletingComment), ctx.getString(R.string.pleaseWait), true, false);			
		}
		@Override
		protected String doInBackground(String... params) {
			// The result stays null when sr.isAlive() is false, and onPostExecute reports that
			// case as no internet.
			String result = null;
			if (sr.isAlive()) {	
				result = sr.deleteCommentByID(comments.get(position).getCommentID());				
			}			
			LOG.trace(String.format("doInBackground ended with result: %s", result));
			return result;
		}	

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result != null) {
				// Only a trimmed reply of "2" counts as success. Any other non-null reply shows
				// the delete-error toast.
				if (result.trim().equals("2")) {
					LOG.trace(String.format("commentsList size before deleting: %d", comments.size()));
					comments.remove(comments.get(position));
					LOG.trace(String.format("commentsList size after deleting: %d", comments.size()));
					//empty list
					if(comments.size() == 0){
						noComments.setVisibility(View.VISIBLE);
					}
					// Refreshing also rebuilds the rows. Because getView inflates every row
					// afresh, a failed delete leaves a new, enabled delete button.
					notifyDataSetChanged();	

				}else{
					AlertBuilder.showToast(ctx,ctx.getString(R.string.deleteCommentError));
					notifyDataSetChanged();
				}				
			} else {
				AlertBuilder.showToast(ctx,ctx.getString(R.string.noInternet));
				notifyDataSetChanged();
			}
			LOG.info("finished deleting comment");
		}	
	}



}
