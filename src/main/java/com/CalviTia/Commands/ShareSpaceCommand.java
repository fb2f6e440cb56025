/*
 * Adds a space shared with the user by fetching it from the server and storing it under the local
 * space named Shared With Me. Automatic download is turned off for it, then updateUI is broadcast.
 */
package com.CalviTia.Commands;

import android.content.Context;
import android.content.Intent;

import com.CalviTia.Entities.Space;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareSpaceCommand extends Command {
    private String spaceID;
    Context ctx;
    ServerRequests sr;
    Navigator nav;
    /**
     * Log lines from this class appear under the RenameSpaceCommand logger name.
     */
    final Logger LOG = LoggerFactory.getLogger(RenameSpaceCommand.class);
    FileManager fm;

    public ShareSpaceCommand(Context ctx, String spaceID) {
        this.spaceID = spaceID;
        this.ctx = ctx;
        nav = Navigator.getInstance(ctx);
        fm = FileManager.getInstance(nav, ctx);
        sr = new ServerRequests(ctx);
    }

    @Override
    public boolean execute() {
        LOG.info("Executing ShareSpaceCommand");

        Space s = nav.getSpaceByServerID(spaceID.trim());
        if (s == null) {
            // The parent is found by the display name Shared With Me, unlike NewSpaceCommand,
            // which reads its local id from preferences. If no space has that name, the
            // getServerSpaceId call below throws a NullPointerException.
            Space sharedWithMe = nav.getSpaceByName("Shared With Me");
            Space sS = null;

            LOG.trace(String.format("shared space: %s", spaceID));

            sS = sr.getSpaceInfoById(BuddyPreferences.getUserID(), spaceID);
            if (sS == null)
                return false;

            sS.setParentId(sharedWithMe.getServerSpaceId().trim());
            sS.setLocalParentSpaceId(String.valueOf(sharedWithMe.getLocalSpaceId())); //we'll store the local id of the parent space
            sS.setDownloadAutomatically("false");

            nav.addSpace(sS);
            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);

        } else {
            LOG.debug("SPACE ALREADY FOUND");
        }
        // Returns true both after adding and when the space already exists; it returns false only
        // when the server returns null.
        return true;
    }
}
