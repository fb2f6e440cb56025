/*
 * Adds a space shared with the user, fetched from the server by id, under the local space whose
 * local id is stored as the Shared With Me id in preferences. Automatic download is turned off for
 * it, then updateUI is broadcast.
 */
package com.CalviTia.Commands;

import android.content.Context;
import android.content.Intent;

import com.CalviTia.Entities.Space;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewSpaceCommand extends Command {
    private String spaceID;
    Context ctx;
    ServerRequests sr;
    Navigator nav;
    final Logger LOG = LoggerFactory.getLogger(NewSpaceCommand.class);

    public NewSpaceCommand(Context ctx, String spaceID) {
        this.spaceID = spaceID;
        this.ctx = ctx;
        sr = new ServerRequests(ctx);
        nav = Navigator.getInstance(ctx);
    }

    @Override
    public boolean execute() {

        LOG.info("Executing NewSpaceCommand");
        // Only a space not yet stored locally is fetched; an existing one is left untouched, and
        // true is returned.
        Space s = nav.getSpaceByServerID(spaceID.trim());
        if (s == null) {
            Space sS = sr.getSpaceInfoById(BuddyPreferences.getUserID(), spaceID);
            if (sS == null)
                return false;

            // getSharedWithMeId holds a local id as text, and Integer.parseInt throws
            // NumberFormatException if it is not a decimal integer.
            Space parentSpace = nav.getSpaceByLocalID(Integer.parseInt(BuddyPreferences.getSharedWithMeId()));
            LOG.trace(String.format("Parent Space localID: %d", parentSpace.getLocalSpaceId()));

            //link the new space with the sharedwithme space
            sS.setLocalParentSpaceId(BuddyPreferences.getSharedWithMeId());
            // The parent is recorded twice: the local parent id comes from preferences, and the
            // server parent id comes from that parent record.
            sS.setParentId(parentSpace.getServerSpaceId());
            sS.setDownloadAutomatically("false");

            nav.addSpace(sS);
            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);
        } else {
            LOG.debug("SPACE ALREADY FOUND");
        }
        return true;
    }
}
