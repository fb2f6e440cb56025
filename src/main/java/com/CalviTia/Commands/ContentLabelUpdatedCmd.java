/*
 * Changes the label of a locally stored content item, found by its server content id within the
 * space found by its server space id, then broadcasts updateUI.
 */
package com.CalviTia.Commands;

import android.content.Context;
import android.content.Intent;

import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentLabelUpdatedCmd extends Command {
    Context ctx;
    String contentID;
    String newLabel;
    Navigator nav;
    ServerRequests sr;
    final Logger LOG = LoggerFactory.getLogger(ContentLabelUpdatedCmd.class);
    /**
     * Set only by execute when the space is found; otherwise it stays null, and the label update
     * is skipped.
     */
    Content content;
    String serverSpaceId;


    /**
     * newName becomes the new label; spaceSid is the server id of the containing space.
     */
    public ContentLabelUpdatedCmd(Context ctx, String contentID, String newName, String spaceSid) {
        this.ctx = ctx;
        this.contentID = contentID;
        this.newLabel = newName;
        nav = Navigator.getInstance(ctx);
        sr = new ServerRequests(ctx);
        this.serverSpaceId = spaceSid;
    }

    @Override
    public boolean execute() {

        Space rootSpace = nav.getSpaceByServerID(serverSpaceId);

        if(rootSpace != null)
            content = nav.getContentByServerIDAndLocalSpaceId(contentID, rootSpace.getLocalSpaceId());

        // Stays 0 when the space or the content is missing, so those cases and an update returning
        // 0 all return false with no broadcast.
        int result = 0;
        if (content != null)
            result = nav.updateContentLabelByLocalID(content.getLocalContentId(), newLabel);

        if (result == 0)
            return false;
        else {
            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);
        }
        return true;
    }
}
