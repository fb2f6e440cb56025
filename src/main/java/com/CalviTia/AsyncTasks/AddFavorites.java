/*
 * Adds one annotation to the favorites off the UI thread and reports the outcome. doInBackground
 * asks Navigator to add it and picks the message from the result; onPostExecute shows that message
 * as a toast and refreshes the adapter.
 */
package com.CalviTia.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.CalviTia.Adapters.AllAnnotsListAdapter;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddFavorites extends AsyncTask<String, String, String> {

	final Logger LOG = LoggerFactory.getLogger(AddFavorites.class);
	AnnotationEntity annotation;
	Navigator nav;
	AllAnnotsListAdapter adapter;
	Context ctx;
	String message;

	public AddFavorites(AnnotationEntity annotation, Context ctx,
			AllAnnotsListAdapter adapter) {
		this.annotation = annotation;

		LOG.info("Adding annotation to favorites");
		this.ctx = ctx;
		nav = Navigator.getInstance(ctx);
		this.adapter = adapter;
	}

	@Override
	protected String doInBackground(String... params) {

		// True means the annotation was added; false selects the already-in-favorites message.
		if (nav.addAnnotationtoFavs(annotation)) {

			message = ctx.getString(R.string.addedToFavs);

		} else {
			message = ctx.getString(R.string.alreadyInFavs);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		AlertBuilder.showToast(ctx, message);
		// Refreshes the list so it reflects the new favorite.
		adapter.notifyDataSetChanged();

	}

}
