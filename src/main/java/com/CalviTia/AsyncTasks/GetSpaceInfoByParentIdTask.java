/*
 * Fetches the content entries under one parent space id and passes the list to an UpdateUiListner;
 * it is built on the AsyncTask class from the mupdf package, not Android's.
 */
package com.CalviTia.AsyncTasks;

import android.content.Context;

import com.CalviTia.Entities.SpaceContentDTO;
import com.CalviTia.Listners.UpdateUiListner;
import com.CalviTia.Networking.ServerRequests;
import com.artifex.mupdf.AsyncTask;

import java.util.List;

public class GetSpaceInfoByParentIdTask extends AsyncTask<String, String, List<SpaceContentDTO>> {

	private ServerRequests sr;
	private UpdateUiListner updateUiListner;

	public GetSpaceInfoByParentIdTask(Context context,
			UpdateUiListner updateUiListner) {
		this.sr = new ServerRequests(context);
		this.updateUiListner = updateUiListner;

	}

	@Override
	protected List<SpaceContentDTO> doInBackground(final String... params) {
		// params[0] is the parent id and must be present; the list is returned unchanged.
		final List<SpaceContentDTO> dtos = sr.getSpacesInfoByParentID(params[0]);
		return dtos;
	}

	@Override
	protected void onPostExecute(final List<SpaceContentDTO> spaceDtos) {

		// The listener gets the request's result as is, with no check for null or empty.
		updateUiListner.updateUiBySpaceInfoList(spaceDtos);
	}


}
