/*
 * Deletes the stored image file of a locally known space through FileManager. It writes no
 * database record and sends no broadcast.
 */
package com.CalviTia.Commands;

import android.content.Context;
import android.os.Environment;

import com.CalviTia.Entities.Space;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditSpaceImageCommand extends Command {
    Context ctx;
    String spaceID;
    Navigator nav;
    ServerRequests sr;
    final Logger LOG = LoggerFactory.getLogger(EditSpaceImageCommand.class);
    FileManager fm;

    /**
     * spaceID is the server id; execute trims it before the lookup.
     */
    public EditSpaceImageCommand(Context ctx, String spaceID) {
        this.ctx = ctx;

        this.spaceID = spaceID;
        nav = Navigator.getInstance(ctx);
        sr = new ServerRequests(ctx);
        fm = FileManager.getInstance(nav, ctx);
    }

    @Override
    public boolean execute() {
        LOG.info("Executing EditSpaceImageCommand");
        Space s = nav.getSpaceByServerID(spaceID.trim());
        if (s != null) {

            // Path pattern: external storage root/app name/user name/SpaceImages/img<localId>.png;
            // for example, local id 7 gives .../SpaceImages/img7.png.
            String imgPath = Environment.getExternalStorageDirectory() + "/"
                    + ctx.getString(R.string.app_name)
                    + "/"
                    + BuddyPreferences.getUserName()
                    + "/" + "SpaceImages/img"
                    + String.valueOf(s.getLocalSpaceId()).trim() + ".png";

            File probeFile = new File(imgPath);

            // Deletes only when the file exists, so a space without a stored image changes
            // nothing.
            if (probeFile.exists()) {
                LOG.debug("deleting old space image");
                fm.deleteCertainFile(imgPath);
            }


        }
        // Returns true whether or not the space or the file was found.
        return true;
    }
}
