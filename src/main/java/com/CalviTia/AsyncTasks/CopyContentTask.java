/*
 * Copies content items into another space locally and queues a "copyContent" sync task for each
 * one. CopyContentTasks runs on the caller's thread behind a non-cancellable dialog. For each item
 * it saves a new local row, clears its server id, links it to the new space, marks it "waiting"
 * and queues the task. Afterwards it broadcasts updateUI and finishAddContentPopup, switches to
 * the browse tab if needed, and warns when offline.
 */
package com.CalviTia.AsyncTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.CalviTia.Activities.InsideSpaceMainActivity;
import com.CalviTia.Activities.SpaceBrowseExpandableActivity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyContentTask {

	ProgressDialog pd;
	Navigator nav;
	Context ctx;
	List<Content> contentList;
	int newSpaceId;
	ServerRequests sr;
	String localSpaceId;
	final Logger LOG = LoggerFactory.getLogger(CopyContentTask.class);


	public void CopyContentTasks(Context ctx, List<Content> contentList, int newSpaceId,String localSpaceId) {

		this.ctx = ctx;
		pd = ProgressDialog.show(ctx, ctx.getString(R.string.copying),
				ctx.getString(R.string.pleaseWait), true, false);
		nav = Navigator.getInstance(ctx);
		this.contentList = contentList;
		this.newSpaceId = newSpaceId;
		sr = new ServerRequests(ctx);
		this.localSpaceId=localSpaceId;
		LOG.trace(String.format("Copycontent started with contentlist: %s, and newSpaceId: %d",contentList.toString(),newSpaceId));
		
		for (Content finalContent : contentList) {
			// copiedContent is the same object as finalContent; the id returned by saveContent
			// identifies the new local row.
			Content copiedContent = finalContent;
			long copiedContentId = nav.saveContent(copiedContent);
			nav.updateServerContentIdByLocalId(
					Integer.parseInt(String.valueOf(copiedContentId)), "");
			nav.saveRelationsByLocalIDs(String.valueOf(copiedContentId),
					String.valueOf(newSpaceId));

			// Adding sync tasks
			Space oldSpace = nav.getContentParentSpace(String
					.valueOf(finalContent.getLocalContentId()));
			Space newSpace = nav.getSpaceByLocalID(newSpaceId);
			Content content = nav.getContentByLocalID(Integer
					.parseInt(String.valueOf(copiedContentId)));
			
			nav.updateContentStatusWithLocalID(content.getLocalContentId(), "waiting");

			
			
			Task task = new Task();
			task.setType("copyContent");
			// The task carries server ids for the source space, the source content (as link) and
			// the target space, plus the copy's local id.
			task.setSpaceID(oldSpace.getServerSpaceId());
			task.setLink(finalContent.getServerContentID());
			task.setParentSpaceID(newSpace.getServerSpaceId());
			task.setContentID(String.valueOf(content.getLocalContentId()));
			task.setPriority(String.valueOf(System.currentTimeMillis()));
			if(ExecuteBind.mBoundService!=null)ExecuteBind.mBoundService.addTask(task);

		}
		pd.dismiss();

		Intent intent = new Intent();
		intent.setAction("updateUI");
		ctx.sendBroadcast(intent);

		Intent i = new Intent();
		i.setAction("finishAddContentPopup");
		ctx.sendBroadcast(i);

		// When the browse tab is not current, it stores that tab, opens the browse activity for
		// localSpaceId, and tells the tab host to finish.
		if (!BuddyPreferences.getSpaceCurrentTab().equals(
				String.valueOf(InsideSpaceMainActivity.TAB_BROWSE))) {
			BuddyPreferences.setSpaceCurrentTab(String.valueOf(InsideSpaceMainActivity.TAB_BROWSE));
			Intent in = new Intent(ctx,
					SpaceBrowseExpandableActivity.class);
			in.putExtra("spaceID", localSpaceId);
			ctx.startActivity(in);
			Intent iTabs = new Intent();
			iTabs.setAction("finishTabs");
			ctx.sendBroadcast(iTabs);
		}

		// The offline warning comes after the copy; tasks are already queued if the service was
		// bound.
		if (!sr.isAlive()) {
			AlertBuilder.showLongToast(ctx,
					ctx.getString(R.string.noInternetPlsCheck));
		}

	}

}
