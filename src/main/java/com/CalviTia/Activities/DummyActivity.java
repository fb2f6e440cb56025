/*
 * Signs in with the "email" and "password" intent extras and the stored cloud id by starting
 * SignInTask, and shows only a placeholder layout meanwhile.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.CalviTia.AsyncTasks.SignInTask;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyActivity extends Activity {
	private final Logger LOG = LoggerFactory.getLogger(DummyActivity.class);
	private Context ctx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  setContentView(R.layout.dummy_activity);
		LOG.info("DummyActivity started");
		ctx = this;
		// getExtras() returns null when the intent carries no extras, so this line throws unless
		// the caller supplies them.
		String email = getIntent().getExtras().getString("email");
		String password = getIntent().getExtras().getString("password");
		
		new SignInTask(ctx, email, password,BuddyPreferences.getCloudId()).execute();
		
	}


}
