/*
 * Imports content that a space gained on the server. It fetches the details, saves the content
 * locally, links it to the space by local ids and broadcasts updateUI. A quiz owned by another
 * user starts an UpdateQuizStatus task. For spaces marked to download automatically, a download
 * task is queued on the bound download service. Content already stored locally is skipped.
 */
package com.CalviTia.Commands;

import android.content.Context;
import android.content.Intent;

import com.CalviTia.AsyncTasks.UpdateQuizStatus;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewContentCommand extends Command {
    private String contentID;
    private String spaceID;
    Context ctx;
    ServerRequests sr;
    Space space;
    Navigator nav;
    final Logger LOG = LoggerFactory.getLogger(NewContentCommand.class);
    FileManager fm;

    public NewContentCommand(Context ctx, String contentID, String spaceID) {
        this.contentID = contentID;
        this.spaceID = spaceID;
        this.ctx = ctx;
        sr = new ServerRequests(ctx);
        nav = Navigator.getInstance(ctx);
        fm = FileManager.getInstance(nav, ctx);
    }

    @Override
    public boolean execute() {
        LOG.info("Executing NewContentCommand");
        space = nav.getSpaceByServerID(spaceID);
        // Skips both an unknown space and content already stored for that space, logging CONTENT
        // ALREADY FOUND in either case.
        if (space != null && nav.getContentByServerIDAndLocalSpaceId(contentID, space.getLocalSpaceId()) == null) {
            Content content = sr.getContentInfoById(contentID, spaceID);

            // Only a null server reply returns false; every other path returns true.
            if (content == null)
                return false;

            long localId = 0;
            // Status starts as "false", and Link items are marked "true" at once. The strings
            // "false", "waiting" and "true" serve as content status throughout.
            content.setContentStatus("false");

            if (content.getApplicationType().equals("Link"))
                content.setContentStatus("true");

            localId = nav.saveContent(content);
            // The relation pairs the new local content id with the local id of the space, which is
            // looked up again by server id.
            nav.saveRelationsByLocalIDs(String.valueOf(localId), String.valueOf(nav.getSpaceByServerID(spaceID).getLocalSpaceId()));

            //if it's a quiz then send acknowledgement
            if (content.getApplicationType().trim().equals("quiz") && !content.getContentOwner().trim().equals(BuddyPreferences.getUserID())) {
                UpdateQuizStatus uqs = new UpdateQuizStatus(content, ctx);
                uqs.execute();
            }

            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);

            if (space.getDownloadAutomatically().equals("true")) {
                if (!content.getApplicationType().equals("Link")) {
                    // Content is marked "waiting" before it is queued; if no download service is
                    // bound, the status falls back to "false".
                    nav.updateContentStatusWithLocalID(content.getLocalContentId(), "waiting");
                    //add download task to the DownloadService
                    String downloadURL = BuddyPreferences.getBaseURL().concat("api/Contents/ChunkDownloadContent/").concat(BuddyPreferences.getUserID()).concat("/").concat(spaceID).concat("/").concat(contentID);
                    Task dtEntry = new com.CalviTia.Entities.Task("download", downloadURL, content.getName(), contentID);
                    dtEntry.setSpaceID(String.valueOf(nav.getSpaceByServerID(spaceID).getLocalSpaceId()));
                    // Priority is the current time in milliseconds as a string, so later tasks get
                    // larger values.
                    dtEntry.setPriority(String.valueOf(System.currentTimeMillis()));
                    if (ExecuteBind.mBoundDownloadService != null) {
                        ExecuteBind.mBoundDownloadService.addTask(dtEntry);
                    } else {
                        LOG.error("UPLOAD/DOWNLOAD QUEUE SERVICE IS NULL");
                        nav.updateContentStatusWithLocalID(content.getLocalContentId(), "false");
                    }
                } else {
                    nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                }

                // A second updateUI broadcast follows the status change made in this branch.
                Intent i = new Intent();
                i.setAction("updateUI");
                ctx.sendBroadcast(i);
            }

        } else {
            LOG.debug("CONTENT ALREADY FOUND");
        }
        return true;
    }
}
