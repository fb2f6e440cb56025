/*
 * Refreshes the objective and label of a local space from the server copy fetched for the current
 * user, then broadcasts updateUI. A space id that is not known locally is only logged.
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

public class EditSpaceCommand  extends Command {
    Context ctx;
    String spaceID;
    Navigator nav;
    ServerRequests sr;
    final Logger LOG = LoggerFactory.getLogger(EditSpaceCommand.class);

    public EditSpaceCommand(Context ctx, String spaceID) {
        this.ctx = ctx;
        this.spaceID = spaceID;
        nav = Navigator.getInstance(ctx);
        sr = new ServerRequests(ctx);
    }

    @Override
    public boolean execute() {
        LOG.info("Executing EditSpaceCommand");
        Space s = nav.getSpaceByServerID(spaceID.trim());
        if (s != null) {


            // Local ids come from the local record s, while the objective and the label come from
            // this server copy.
            Space temp_server_space = sr.getSpaceInfoById(BuddyPreferences.getUserID(), spaceID.trim());

            // Objective and label are written in two separate updates keyed by the same local id.
            nav.updateSpaceObjByLocalID(s.getLocalSpaceId(), temp_server_space.getObjective());
            nav.updateSpaceLabelByLocalID(s.getLocalSpaceId(), temp_server_space.getSpaceLabel());
            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);
        } else {
            LOG.debug("SPACE NOT FOUND");
        }
        // Returns true even when the space is not found locally.
        return true;
    }
}
