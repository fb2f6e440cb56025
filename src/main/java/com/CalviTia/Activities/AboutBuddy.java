/*
 * Shows the about screen as a dialog-style activity that closes on an outside touch or the done
 * button, whose label is swapped for the ok string under the tr locale.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

public class AboutBuddy extends Activity {

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_buddy);
		setFinishOnTouchOutside( true );

		TextView txtDone = (TextView)findViewById(R.id.txtDoneAbout);
		if(BuddyPreferences.getLocale().equals("tr"))
			txtDone.setText(getString(R.string.ok));

	}
	
	public void onDoneClick(View v)
	{
		finish();
	}
}
