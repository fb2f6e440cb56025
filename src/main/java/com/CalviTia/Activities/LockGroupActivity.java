package com.CalviTia.Activities;

import android.app.Activity;
import android.os.Bundle;

import com.CalviTia.Fragments.LockGroupFragment;

/**
 * Hosts LockGroupFragment, the form that sends a group's lock schedule.
 */
public class LockGroupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, new LockGroupFragment())
					.commit();
		}
	}
}
