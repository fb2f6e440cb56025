/*
 * Re-parents a local space under another space, both given by server id, and broadcasts updateUI.
 * When the new parent is not known locally, the space is deleted through SpaceManager instead.
 * Exceptions are logged and swallowed.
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

public class MoveSpaceCommand extends Command {
    private String spaceID;
    private String newParentSpaceID;
    Context ctx;
    Navigator nav;
    final Logger LOG = LoggerFactory.getLogger(MoveSpaceCommand.class);
    FileManager fm;

    public MoveSpaceCommand(Context ctx, String spaceID, String newParentSpaceID) {
        this.spaceID = spaceID;
        this.newParentSpaceID = newParentSpaceID;
        this.ctx = ctx;
        nav = Navigator.getInstance(ctx);
        fm = FileManager.getInstance(nav, ctx);
    }

    @Override
    public boolean execute() {
        LOG.info("Executing MoveSpaceCommand");

        try {

            Space lc = nav.getSpaceByServerID(spaceID);
            Space assignedSpace = nav.getSpaceByServerID(newParentSpaceID);

            if (assignedSpace != null && lc != null) {
                // Two updates run: moveSpace works on server ids, and
                // moveSpaceByLocalIdAndLocalParent works on local ids. Only the result of the
                // first decides the return value.
                int result = nav.moveSpace(spaceID, newParentSpaceID);
                nav.moveSpaceByLocalIdAndLocalParent(lc.getLocalSpaceId(), String.valueOf(assignedSpace.getLocalSpaceId()));
                // A zero result returns false and skips the broadcast, though the local-id move
                // above has already run.
                if (result == 0)
                    return false;
                else {

                    Intent intent = new Intent();
                    intent.setAction("updateUI");
                    ctx.sendBroadcast(intent);

                }

            } else if(lc != null) {
                //we'll need to delete the moved space because the newParent does not exist

                LOG.debug("DELETING MOVED SPACE, NEW PARENT SPACE IS NOT FOUND");

                // Reached only when the space exists but the new parent does not. When the space
                // itself is missing, no branch runs and nothing changes.
                SpaceManager sm = new SpaceManager(ctx);
                sm.deleteSpacesRecursive(spaceID);

                Intent intent = new Intent();
                intent.setAction("updateUI");
                ctx.sendBroadcast(intent);
            }

        } catch (Exception e) {
            LOG.warn("Warning", e);
        }
        // Returns true on deletion, a successful move, a missing space or a caught exception; it
        // returns false only for a zero moveSpace result.
        return true;
    }
}
