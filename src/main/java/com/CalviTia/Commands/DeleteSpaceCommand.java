/*
 * Deletes a local space through SpaceManager.deleteSpacesRecursive when its server id is known
 * locally, then broadcasts updateUI.
 */
package com.CalviTia.Commands;

import android.content.Context;
import android.content.Intent;

import com.CalviTia.Entities.Space;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Managers.SpaceManager;
import com.CalviTia.Navigator.Navigator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteSpaceCommand extends Command {
    private String spaceID;
    Context ctx;
    final Logger LOG = LoggerFactory.getLogger(DeleteSpaceCommand.class);
    Navigator nav;
    FileManager fm;

    public DeleteSpaceCommand(Context ctx, String spaceID) {

        this.spaceID = spaceID;
        this.ctx = ctx;
        nav = Navigator.getInstance(ctx);
        fm = FileManager.getInstance(nav, ctx);
    }

    @Override
    public boolean execute() {
        LOG.info("Executing DeleteSpaceCommand");

        try {
            // Only this existence check trims the id; deleteSpacesRecursive is given spaceID as
            // received.
            Space s = nav.getSpaceByServerID(spaceID.trim());
            if (s != null) {
                SpaceManager sm = new SpaceManager(ctx);
                sm.deleteSpacesRecursive(spaceID);

                Intent intent = new Intent();
                intent.setAction("updateUI");
                ctx.sendBroadcast(intent);
            } else {
                LOG.debug("SPACE NOT FOUND");
            }
        } catch (Exception e) {
            // Any exception from the lookup or the deletion is logged and swallowed, so no
            // broadcast follows a failure.
            LOG.warn("Warning", e);
        }
        // Returns true whether the space was deleted, was absent, or an exception was caught.
        return true;
    }
}
