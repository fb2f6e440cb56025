/*
 * Renames a locally stored space by its server id and broadcasts updateUI when the update returns
 * a nonzero result.
 */
package com.CalviTia.Commands;

import android.content.Context;
import android.content.Intent;

import com.CalviTia.Entities.Space;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameSpaceCommand extends Command {
    String spaceID;
    Context ctx;
    Navigator nav;
    String newName;
    ServerRequests sr;
    final Logger LOG = LoggerFactory.getLogger(RenameSpaceCommand.class);

    /**
     * newName replaces the name of the space; spaceID is its server id.
     */
    public RenameSpaceCommand(Context ctx, String spaceID, String newName) {

        this.spaceID = spaceID;
        this.newName = newName;
        this.ctx = ctx;
        nav = Navigator.getInstance(ctx);
        sr = new ServerRequests(ctx);
    }

    @Override
    public boolean execute() {
        LOG.info("Executing RenameSpaceCommand");

        Space s = nav.getSpaceByServerID(spaceID.trim());
        if (s != null) {
            // The existence check uses the trimmed id and the rename uses the untrimmed one; a
            // zero result returns false without a broadcast.
            int result = nav.updateSpaceNameByServerID(spaceID, newName);
            if (result == 0)
                return false;
            else {
                Intent intent = new Intent();
                intent.setAction("updateUI");
                ctx.sendBroadcast(intent);
            }
        } else {
            LOG.debug("SPACE NOT FOUND");
        }
        // A missing space is only logged, and true is still returned.
        return true;
    }
}
