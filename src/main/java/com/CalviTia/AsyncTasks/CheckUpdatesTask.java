/*
 * Queues "CheckUpdates" tasks on the bound service for a space and its parent space, but only
 * while connected. CheckUpdatesTasks runs on the caller's thread and looks the space up by local
 * id. It queues a task only for a space with a non-empty server id, carrying the local id, the
 * space timestamp and the current time as priority. When offline it only shows a toast.
 */
package com.CalviTia.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckUpdatesTask {
	final Logger LOG = LoggerFactory.getLogger(CheckUpdatesTask.class);

	ProgressDialog pd;
	ServerRequests sr;
	Navigator nav;
	Context ctx;
	boolean showLoader;
	String localSpaceId;

	public void CheckUpdatesTasks(Context ctx,String localSpaceId) {
		Log.i(CheckUpdatesTask.class.getName(), "update space : "
				+ localSpaceId);
		this.ctx=ctx;
		this.localSpaceId=localSpaceId;
		sr = new ServerRequests(ctx);
		nav = Navigator.getInstance(ctx);
		if (sr.isAlive()) { // Internet is connected.
			// localSpaceId must parse as an int, or Integer.parseInt throws.
			Space spaceObj=nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));
			
			if(spaceObj!=null)
			{
			// A space without a server id is skipped, and because the parent check is nested here,
			// the parent is only looked at when the child has a server id.
			if(spaceObj.getServerSpaceId()!=null && !spaceObj.getServerSpaceId().isEmpty())
			{
				
			LOG.trace(String.format("Adding CheckUpdates task for  space: %s with timeStamp: %s",spaceObj.getName(),spaceObj.getSpaceTimeStamp()));
			
			Task t = new Task();
			t.setType("CheckUpdates");
			t.setSpaceID(String.valueOf(spaceObj.getLocalSpaceId()));
			t.setSpaceTimeStamp(spaceObj.getSpaceTimeStamp());
			// Priority is the current time in milliseconds, as a string.
			t.setPriority(String.valueOf(System.currentTimeMillis()));
			// If the service is not bound, the task is dropped without notice.
			if(ExecuteBind.mBoundService!=null)ExecuteBind.mBoundService.addTask(t);	

			
			
			// The parent's local id is also parsed as an int.
			Space parentSpace=nav.getSpaceByLocalID(Integer.parseInt(spaceObj.getLocalParentSpaceId()));
			if(parentSpace!=null)
			{
				if(parentSpace.getServerSpaceId()!=null && !parentSpace.getServerSpaceId().isEmpty())
				{
				LOG.trace(String.format("Adding CheckUpdates task for  space: %s with timeStamp: %s",parentSpace.getName(),parentSpace.getSpaceTimeStamp()));
				
				Task t2 = new Task();
				t2.setType("CheckUpdates");
				t2.setSpaceID(String.valueOf(parentSpace.getLocalSpaceId()));
				t2.setSpaceTimeStamp(parentSpace.getSpaceTimeStamp());
				t2.setPriority(String.valueOf(System.currentTimeMillis()));
				if(ExecuteBind.mBoundService!=null)ExecuteBind.mBoundService.addTask(t2);	
				}
			}
			}
			}

		} else {
			AlertBuilder.showToast(ctx,
					ctx.getString(R.string.noInternetPlsCheck));
		}

	}

	

}
