/*
 * Shows every comment on one annotation and lets the user post a new one. onCreate reads the
 * annotation and content ids from the intent and looks up the content item through Navigator. It
 * then loads the user's avatar and marks the row when the current user owns that content.
 * GetAllComments fetches the list in the background and builds the adapter, and AddComment posts
 * one comment and appends it to the same comments list. AddComment's result handling uses the
 * adapter that GetAllComments creates, so a load must finish before a posted comment can be shown.
 * The Picasso instance built in onCreate is shut down in onDestroy.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.CalviTia.Adapters.AllCommentsListAdapter;
import com.CalviTia.Entities.Comment;
import com.CalviTia.Entities.Content;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllCommentsActivity extends Activity{

	final Logger LOG = LoggerFactory.getLogger(AllCommentsActivity.class);
	
	ServerRequests serverReq;
	String annotID;
	String contentID;
	
	EditText editText;	
	
	Context ctx;
	List<Comment> comments;	
	Navigator nav;
	ImageView btnRefresh;
	ListView commentsListView;
	AllCommentsListAdapter adapter;
	TextView noComments;
	com.CalviTia.Entities.Content content;
	Picasso picasso;
	CustomLruCache lruCache;
	
	ImageView userAvatar;
	ImageView border;
	TextView borderTxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_comments_layout);
		
		ctx = this;
		// Picasso is built over a custom LRU memory cache rather than the default instance, which
		// is why onDestroy shuts it down.
		lruCache = new CustomLruCache(ctx);
		picasso = new Picasso.Builder(ctx).memoryCache(lruCache).build();
		
		comments = new ArrayList<Comment>();
		serverReq = new ServerRequests(ctx);
		
		nav = Navigator.getInstance(ctx);
		// Both ids come from the intent extras; contentID must be a decimal integer string, as
		// Integer.parseInt throws NumberFormatException otherwise.
		annotID = getIntent().getExtras().getString("annotID");
		
		contentID = getIntent().getExtras().getString("contentID");
		
		LOG.error("contentID: "+contentID);
		
		// This field is handed to each new AllCommentsListAdapter in GetAllComments.
		content = nav.getContentByLocalID(Integer.parseInt(contentID));
		
		if(content == null){
		}
		
		commentsListView = (ListView)findViewById(R.id.commentsList);
		// ALWAYS_SCROLL moves the list to its end whenever the data changes, so a newly appended
		// comment comes into view.
		commentsListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		noComments = (TextView)findViewById(R.id.noCommentsTxt);
		
		userAvatar = (ImageView)findViewById(R.id.userAvatar);
		border =  (ImageView)findViewById(R.id.ownerPostCom);
		btnRefresh =  (ImageView)findViewById(R.id.btnRefreshComments);
		borderTxt = (TextView)findViewById(R.id.ownerPostComTxt);
		
		nav = Navigator.getInstance(ctx);
		editText = (EditText) findViewById(R.id.commentEditTxt);
		
		LOG.info("Comments Activity started");
		
		// concat adds no separator, so the base URL must end with one for the path to join
		// correctly; the user id is trimmed before it is appended.
		String userThumbnailLink = BuddyPreferences.getBaseURL().concat("api/users/DownloadUserThumbnail/").concat(BuddyPreferences.getUserID().trim());
		
		// Dropping any cached copy first makes the avatar load fresh instead of showing an older
		// cached image.
		picasso.invalidate(userThumbnailLink);
		
		picasso
		.load(userThumbnailLink)
		.placeholder(ctx.getResources().getDrawable(R.drawable.profile_photo)) // optional
		.into(userAvatar);
		
		
		// Owner marker: both views are hidden by default and shown only when the content exists
		// and its owner equals the trimmed current user id.
		Content content = nav.getContentByLocalID(Integer.parseInt(contentID));
		border.setVisibility(View.GONE);
		borderTxt.setVisibility(View.GONE);
		
		if(content != null && BuddyPreferences.getUserID().trim().equals(content.getContentOwner())){
			border.setVisibility(View.VISIBLE);
			borderTxt.setVisibility(View.VISIBLE);
		}
		
    	new GetAllComments().execute();
    	setFinishOnTouchOutside(true);//finish the activity if the user touches outside of the window
	}
	
	@Override
	protected void onDestroy() {
		// Releases the custom Picasso instance before the activity is torn down.
		picasso.shutdown();
		super.onDestroy();
	}
	
	public void onRefreshClick(View v){
		// A new empty list replaces the old one; the list view keeps its current adapter until
		// GetAllComments finishes and sets a new one.
		comments = new ArrayList<Comment>();		
    	new GetAllComments().execute();
	}
	
	public void onPostCommentClick(View v){
		// Text is trimmed first, so input made only of whitespace shows the toast instead of
		// posting.
		if(!editText.getText().toString().trim().isEmpty()){
			new AddComment(editText.getText().toString().trim()).execute();
			editText.setText("");
			editText.setHint(getString(R.string.writeComment));
		}else{
			Toast.makeText(ctx, getString(R.string.pleaseWriteComment), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The progress dialog is shown in the constructor, so the task has to be created on the UI
	 * thread.
	 */
	private class AddComment extends AsyncTask<String, String, Comment>{
		
		ProgressDialog pd;
		String commentText;
		
		public AddComment(String commentText){
			LOG.info("Adding comment");
			this.commentText = commentText;
			pd = ProgressDialog.show(ctx, getString(R.string.addingComment), getString(R.string.pleaseWait),true, false);
		}

		@Override
		protected Comment doInBackground(String... params) {
			Comment comment = null;
			// When the server check fails, null is returned and onPostExecute shows the
			// must-be-online alert.
			if(serverReq.isAlive())
				comment = serverReq.commentOnAnnot(annotID, BuddyPreferences.getUserID(), commentText);
						
			return comment;
		}
		
		@Override
		protected void onPostExecute(Comment result) {
			pd.dismiss();
			if(result != null){
				// Hides the empty-list label once the first comment exists.
				if(noComments.getVisibility() == View.VISIBLE)
					noComments.setVisibility(View.GONE);
				// The comment is appended to the list the adapter was built with, so
				// notifyDataSetChanged below shows it.
				comments.add(result);
				
				Tracker easyTracker = EasyTracker.getInstance(ctx);
                easyTracker.send(MapBuilder.createEvent("Add Comment",     // Event category (required)
                        "Add Comment",  // Event action (required)
                        "AnnotId: "+result.getAnnotationID(),          // Event label
                        null)            // Event value
                        .build());
				
				adapter.notifyDataSetChanged();
				
				LOG.info("finished adding comment");
			}
			else{
				AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.addCommentMustBeOnline), ctx);
				LOG.warn("adding comment failed (No internet connection)");
			}
		}
	}
	
	/**
	 * The constructor locks the orientation to the sensor variant of the current one, so a
	 * rotation cannot recreate the activity while loading; onPostExecute restores free sensor
	 * rotation.
	 */
	private class GetAllComments extends AsyncTask<String, String, Boolean>{
		
		private ProgressDialog pd;
		
		public GetAllComments() {
			LOG.info("Getting all comments");
			
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			
			pd = ProgressDialog.show(ctx, getString(R.string.loading), getString(R.string.pleaseWait),true, false);
			// Unlike AddComment's dialog, this one can be cancelled with back.
			pd.setCancelable(true);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean done = false;
			
			if(!serverReq.isAlive())
				return done;
			else{
				// The result replaces the shared comments field; the two arguments are passed as
				// fixed strings.
				comments = serverReq.getAnnotationsComments(annotID, "0", "1000");
				done = true;
			}
				
			return done;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
		if(pd != null){
			pd.dismiss();
			
			if(result == true){
			
				// An empty result shows the label; the adapter receives the label too and may
				// toggle it later.
				if(comments.size() == 0){
					noComments.setVisibility(View.VISIBLE);
				}
				
				adapter = new AllCommentsListAdapter(ctx, comments,content,noComments);
				
				if(comments != null){
					LOG.trace(String.format("Comments list: %s",comments.toString()));			
				}
				
				commentsListView.setAdapter(adapter);	
			}else{
				AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.commentsMustBeOnline), ctx);
			}
		}
			// Runs whatever the result, so the orientation lock from the constructor is always
			// released.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			
			LOG.info("finished getting comments");
		}
	}
}
