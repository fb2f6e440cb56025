/*
 * Shows a small popup with one user's username, names, email, class, school and thumbnail, placed
 * near the point touched in FeedsNewActivity. onCreate positions the window from those static
 * touch coordinates, binds the views and starts GetUserAsync. That task fetches the user and their
 * group/organization JSON, then fills the views. If the server is unreachable it shows a toast and
 * closes.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CalviTia.Entities.User;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPopUpActivity extends Activity {

	private ProgressBar progressBar;
	private TextView usernameTxt, firstnameTxt, lastnameTxt, emailTxt,classTxt,schoolTxt;
	private ImageView userImg;
	private ServerRequests sr;
	private String userID, orgInfo;
	private User user;
	private Context ctx = this;
	final Logger LOG = LoggerFactory.getLogger(UserPopUpActivity.class);
	/**
	 * Touch coordinates copied from FeedsNewActivity's static fields; only y affects the vertical
	 * placement.
	 */
	int x, y;
	LinearLayout userLayout;
	Picasso picasso;
	CustomLruCache lruCache;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialize LRU Cache for pictures
		lruCache = new CustomLruCache(ctx);
		picasso = new Picasso.Builder(ctx).memoryCache(lruCache).build();
		
		userID = getIntent().getExtras().getString("userID");
		
		//getting the current global X and Y from the previous activity 
		x = (int) FeedsNewActivity.touchX;
		y = (int) FeedsNewActivity.touchY;
				
		WindowManager.LayoutParams lp_space = getWindow().getAttributes();
		
		lp_space.gravity = Gravity.TOP|Gravity.LEFT;
		// The horizontal offset is fixed at 120 whatever the touch x was.
		lp_space.x = 120;
	  
		// Touches below y 990 place the popup 300 pixels higher and switch to the downward
		// background; for example y = 1200 gives a window y of 900.
		if(y<990){
			lp_space.y = y;
		}
		else{
			lp_space.y = y-300;
		}
	        
        View view = LayoutInflater.from(ctx).inflate(R.layout.userpopup_layout, null);
		setContentView(view,lp_space);
		userLayout = (LinearLayout) findViewById(R.id.userPopupBackground);
		if(y>=990){
			userLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.userpopup_down));
		}
	
		progressBar = (ProgressBar) findViewById(R.id.progress_bar_user_popup);
		usernameTxt = (TextView) findViewById(R.id.username_popup);
		lastnameTxt = (TextView) findViewById(R.id.lastname_popup);
		firstnameTxt = (TextView) findViewById(R.id.firstname_popup);
		emailTxt = (TextView) findViewById(R.id.email_popup);
		schoolTxt = (TextView) findViewById(R.id.school_popup);
		classTxt = (TextView) findViewById(R.id.class_popup);
		userImg = (ImageView) findViewById(R.id.userimage_popup);
		sr = new ServerRequests(ctx);
		
		//generate a dismiss on touch outside
		setFinishOnTouchOutside(true);
		
	    // Started after all views are bound, because onPostExecute writes to them directly.
	    new GetUserAsync().execute();

	}

	@Override
	protected void onDestroy() {
		// Shuts down this popup's own Picasso instance and its cache.
		picasso.shutdown();
		super.onDestroy();
	}

	private class GetUserAsync extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			Boolean b;
			LOG.info("Getting user information");
			// Both requests run only if the server answers; a null user or null orgInfo still
			// counts as success and just leaves those fields empty.
			if (sr.isAlive()) {
				user = sr.getUserByID(userID);
				orgInfo = sr.getUserGroupAndOrganization(userID);
				LOG.debug(String.format("Org Info: %s", orgInfo));
				b = true;
			} else {
				b = false;
			}
		

			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			if (result) {
				if (user != null) {
					
					usernameTxt.setText(user.getUserName());
					firstnameTxt.setText(user.getFirstName());
					lastnameTxt.setText(user.getLastName());
					emailTxt.setText(user.getEmail());
					
					String url = BuddyPreferences.getBaseURL()
							.concat("api/users/DownloadUserThumbnail/")
							.concat(user.getUserID());
					
					picasso.invalidate(url);
					picasso.load(url)
							.transform(new RoundedCornerTransformation(10, 1))
							.placeholder(ctx.getResources().getDrawable(R.drawable.feeds_student_img_popup))
							.into(userImg);
				}
				
				if(orgInfo != null){
					try {
						// Expects "Group" and "Organization" keys; a parse failure is only logged,
						// leaving class and school blank.
						JSONObject json = new JSONObject(orgInfo);
						classTxt.setText((json.getString("Group")));
						schoolTxt.setText(json.getString("Organization"));
						
					} catch (JSONException e) {
						LOG.error("Error ", e);
					}
				}

			} else {
				// Shown only when the server was unreachable, after which the popup closes.
				AlertBuilder.showLongToast(ctx, getString(R.string.cannotGetUserData));
			    finish();
			}
		}
	}

}
