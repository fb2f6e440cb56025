/*
 * Removes a local content item, found by its server id inside the space with the given server id,
 * and broadcasts updateUI when something was deleted.
 */
package com.CalviTia.Commands;

import android.content.Context;
import android.content.Intent;

import com.CalviTia.Entities.Content;
import com.CalviTia.Navigator.Navigator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteContentCommand extends Command {

    private String contentID;
    Context ctx;
    Navigator nav;
    final Logger LOG = LoggerFactory.getLogger(DeleteContentCommand.class);
    String serverSpaceId;

    public DeleteContentCommand(Context ctx, String contentID, String spaceSid) {
        this.contentID = contentID;
        this.ctx = ctx;
        nav = Navigator.getInstance(ctx);
        this.serverSpaceId = spaceSid;
    }

    @Override
    public boolean execute() {
        LOG.info("Executing DeleteContentCommand");

        try {
            // If no space matches serverSpaceId, the getLocalSpaceId call throws a
            // NullPointerException, which the catch below logs as a warning.
            Content lc = nav.getContentByServerIDAndLocalSpaceId(contentID, nav.getSpaceByServerID(serverSpaceId).getLocalSpaceId());
            if (lc != null) {
                nav.deleteContentFromBuddy(lc);
                Intent intent = new Intent();
                intent.setAction("updateUI");
                ctx.sendBroadcast(intent);
            } else {
                LOG.debug("CONTENT NOT FOUND");
            }
        } catch (Exception e) {
            LOG.warn("Warning", e);
        }
        // Returns true in every case, including missing content and caught exceptions, so callers
        // cannot tell whether a deletion happened.
        return true;
    }
}
