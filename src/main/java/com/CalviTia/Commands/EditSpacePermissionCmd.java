/*
 * Stores a new permission value on a locally known space and broadcasts updateUI. The comparisons
 * that follow only choose which debug message to log.
 */
package com.CalviTia.Commands;

import android.content.Context;
import android.content.Intent;

import com.CalviTia.Entities.Space;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditSpacePermissionCmd  extends Command {
    Context ctx;
    String spaceID;
    Navigator nav;
    ServerRequests sr;
    final Logger LOG = LoggerFactory.getLogger(EditSpacePermissionCmd.class);
    /**
     * Compared against Permissions.OWNER, VIEWER, COLLABORATOR and USER; any other value is still
     * stored, just without a debug line.
     */
    long permission;

    public EditSpacePermissionCmd(Context ctx, String spaceID, long permission) {
        this.ctx = ctx;
        this.spaceID = spaceID;
        this.permission = permission;
        nav = Navigator.getInstance(ctx);
        sr = new ServerRequests(ctx);
    }

    @Override
    public boolean execute() {
        LOG.info("Executing EditSpacePermission Command");
        Space s = nav.getSpaceByServerID(spaceID.trim());
        if (s != null) {
            // The update runs for every value, before and independent of the constant checks
            // below.
            nav.updateSpacePermissionByLocalID(s.getLocalSpaceId(), permission);
            if(permission == Permissions.OWNER){
                LOG.debug("*******************UPDATING PERMISSION TO OWNER************");
            } else if (permission == Permissions.VIEWER){
                LOG.debug("*******************UPDATING PERMISSION TO VIEWER************");
            } else if (permission == Permissions.COLLABORATOR){
                LOG.debug("*******************UPDATING PERMISSION TO COLLABORATOR************");
            } else if (permission == Permissions.USER){
                LOG.debug("*******************UPDATING PERMISSION TO USER************");
            }
            // The broadcast is sent for any found space, even when the value matched none of the
            // four constants.
            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);
        } else {
            LOG.debug("SPACE NOT FOUND");
        }

        // Returns true whether or not the space exists locally.
        return true;
    }
}
