/*
 * Captures a content id, a target parent space id and a current space server id for a content
 * move; execute returns true.
 */
package com.CalviTia.Commands;

import android.content.Context;

import com.CalviTia.Navigator.Navigator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoveContentCommand extends Command {
    private String contentID;
    private String newParentSpaceID;
    Context ctx;
    Navigator nav;
    final Logger LOG = LoggerFactory.getLogger(MoveContentCommand.class);
    String serverSpaceId;

    /**
     * spaceSid is the server id of the space currently holding the content; newParentSpaceID is
     * the target of the move.
     */
    public MoveContentCommand(Context ctx, String contentID, String newParentSpaceID, String spaceSid) {
        this.contentID = contentID;
        this.newParentSpaceID = newParentSpaceID;
        this.ctx = ctx;
        nav = Navigator.getInstance(ctx);
        this.serverSpaceId = spaceSid;
    }

    @Override
    public boolean execute() {
        return true;
    }
}
