/*
 * Shows a dimmed popup window with one fragment container that switches between a repository list
 * and an upload screen, with a header that changes to match. onCreate builds the window, creates
 * both fragments once and shows the repository one first. onTabsClick then swaps which fragment is
 * attached, using currentTab so a click on the active tab does nothing. Each time a fragment is
 * shown it is given the space id read from the launching intent. The popup closes on a touch
 * outside or when a "finishAddContentPopup" broadcast arrives; the receiver for it is registered
 * in onCreate and unregistered in onDestroy.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.CalviTia.Fragments.RepoFragment;
import com.CalviTia.Fragments.UploadFragment;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddContentActivity extends Activity{
	
	final Logger LOG = LoggerFactory.getLogger(AddContentActivity.class);
	
	/**
	 * Tab ids compared against currentTab; TAB_MY_FILES is 0, matching the value currentTab starts
	 * with in onCreate.
	 */
	private static final int TAB_MY_FILES = 0;
	private static final int TAB_UPLOAD = 1;
	
	RepoFragment repoFragment;
	UploadFragment uploadFragment;
	int currentTab;
	FragmentManager fragmentManager;
	/**
	 * Created only when switching to the My Files tab; being public and static, it can be reached
	 * from outside this activity, and this file only creates it.
	 */
	public static ProgressDialog pdSwitchTabs;
	IntentFilter filter;
	FrameLayout popupHeader;
	TextView txtHeaderAddContent;
	Context ctx;
	String localSpaceId;
	
	/**
	 * Any broadcast that matches the filter set up in onCreate closes this popup, so other
	 * components can dismiss it without a reference to the activity.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	LOG.trace("myReceiver finish popup :onReceive started");
	        finish();// finish activity
	    }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ctx = this;
		
		// Inflated with no parent; the window's own attributes are then edited so 0.5 dims
		// whatever is behind the popup to half, and FLAG_LAYOUT_NO_LIMITS lets the window extend
		// beyond the screen edges.
		View view =  LayoutInflater.from(ctx).inflate(R.layout.add_content_popup_layout, null);
		WindowManager.LayoutParams window = this.getWindow().getAttributes();
		window.dimAmount = (float) 0.5;
		window.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		this.setContentView(view, window);
		
		this.setContentView(view, window);
		
		popupHeader = (FrameLayout)findViewById(R.id.hdr_addContent);
		txtHeaderAddContent = (TextView)findViewById(R.id.txtHeaderAddContent);
		
		// getExtras() returns null when the intent has no extras, so the launching intent must
		// carry extras; a missing "spaceID" key yields a null id that is then passed on to the
		// fragments.
		localSpaceId = getIntent().getExtras().getString("spaceID");
			
	    // Both fragments are created once here and reused by every tab switch, so each keeps the
	    // same instance for the life of the activity.
	    repoFragment = new RepoFragment();
	    uploadFragment = new UploadFragment();
	    fragmentManager = getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    // The repository fragment is shown first, matching currentTab = TAB_MY_FILES below.
	    fragmentTransaction.add(R.id.myFragment, repoFragment);
	    fragmentTransaction.attach(repoFragment);
	    fragmentTransaction.commit();
	    
	    if(repoFragment!=null){
			LOG.debug("Setting repoFragment params");
			// commit() only schedules the transaction, so the id is set before the fragment's own
			// lifecycle callbacks run.
			repoFragment.setLocalSpaceId(localSpaceId);
		}
	    
	    currentTab = 0;
	    
	    setFinishOnTouchOutside(true);//finish the activity if the user touches outside of the window
	    
	    // Must stay paired with unregisterReceiver in onDestroy; unregistering a receiver that was
	    // never registered throws IllegalArgumentException.
	    filter = new IntentFilter("finishAddContentPopup");
	    registerReceiver(myReceiver, filter);
	    
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LOG.trace("onResume started");		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
	}
	
	/**
	 * Click handler for both tab buttons, chosen by view id. Example: with currentTab 0, tapping
	 * the upload tab sets currentTab to 1, switches the header, detaches the repository fragment
	 * and adds the upload fragment to the same container; tapping it again does nothing.
	 */
	public void onTabsClick(View v){
        switch(v.getId()){
            
            case R.id.btnMyFilesTab:
            	if(!(currentTab == TAB_MY_FILES)){
                    currentTab = TAB_MY_FILES;
                    // Indeterminate and not cancelable (true, false), so the user cannot dismiss
                    // it by pressing back.
                    pdSwitchTabs = ProgressDialog.show(ctx, "Loading...", "Please wait",true, false);
                    
                  //change header when change tab in add content activity
                    popupHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.hdr_myfiles));
                    txtHeaderAddContent.setText(getString(R.string.myFilesHdrTxt));
                    
                    // The other fragment is detached first so only one fragment shows in
                    // R.id.myFragment.
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.detach(uploadFragment);
                    fragmentTransaction.add(R.id.myFragment, repoFragment);
                    fragmentTransaction.attach(repoFragment);
                    fragmentTransaction.commit();
                    
                    if(repoFragment!=null){
            			LOG.debug("Setting repoFragment params");
            			repoFragment.setLocalSpaceId(localSpaceId);
            		}
                } 
                break;
                
            case R.id.btnUploadTab:
            	if(!(currentTab == TAB_UPLOAD)){
                    currentTab = TAB_UPLOAD;
                  //change header when change tab in add content activity
                    popupHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.hdr_upload));
                    txtHeaderAddContent.setText(getString(R.string.uploadHdrTxt));
                    //change fragment to uploadFrag
                    
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.detach(repoFragment);
                    fragmentTransaction.add(R.id.myFragment, uploadFragment);
                    fragmentTransaction.attach(uploadFragment);
                    fragmentTransaction.commit();
                    
                    // Same space id as the repository tab, so both fragments work on one space.
                    if(uploadFragment!=null){
            			LOG.debug("Setting uploadFragment params");
            			uploadFragment.setLocalSpaceId(localSpaceId);
            		}
                } 
            	break;
        }
    }
	
	@Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop are paired through onStart and onStop, so each visible period
        // of the popup is counted once.
        EasyTracker.getInstance(ctx).activityStart(this);
    }

	@Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(ctx).activityStop(this);
    }
}
