/*
 * Marks the annotations of one content item as "undrawn" through Navigator on a background thread;
 * onPostExecute adds nothing.
 */
package com.CalviTia.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.CalviTia.Navigator.Navigator;

public class ClearAnnotationsVisibilityStatus extends
		AsyncTask<String, String, String> {

	
	private Navigator nav;
	private Context ctx;
	private String localContentID;

	public ClearAnnotationsVisibilityStatus(Context ctx, String localContentID) {
		
		this.ctx = ctx;
		this.localContentID=localContentID;
		nav = Navigator.getInstance(ctx);
	}

	@Override
	protected String doInBackground(String... params) {
		// With a null id the task does no work and just returns.
		if(localContentID!=null)nav.updateAnnotationVisiblityStatusForContent(localContentID,"undrawn");
		
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
	}

}
