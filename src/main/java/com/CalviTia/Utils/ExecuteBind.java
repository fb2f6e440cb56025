/*
 * Starts and binds three background services (a blocking queue, an upload/download queue and an
 * XMPP service), each only when asked and only if its static serviceStarted flag is still false.
 * Each start is paired with a bind using BIND_IMPORTANT. The binding completes asynchronously: the
 * matching ServiceConnection later stores the service object in a public static field, which stays
 * null until then. Static flags and fields are shared by every ExecuteBind instance. The
 * per-instance bound flags make each unbind method act only for the instance that bound.
 */
package com.CalviTia.Utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.CalviTia.Services.BlockingQueueService;
import com.CalviTia.Services.UploadDownloadQueue;
import com.CalviTia.Services.XMPPService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuteBind {
    static final Logger LOG = LoggerFactory.getLogger(ExecuteBind.class);
    Context ctx;
    /**
     * Per-instance flags recording that this object issued a bind; the unbind methods act only
     * when the matching flag is set, so a repeated unbind or an unbind without a bind does
     * nothing.
     */
    boolean mIsBound;
    boolean mUploadDownloadIsBound;
    boolean mXmppIsBound;

    public ExecuteBind(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Each boolean selects one service independently; with all three false, the method only logs
     * the current static start flags.
     */
    public void execute(boolean activateBlockingQ, boolean activateUploadDownloadQ, boolean activateXMPP) {

        LOG.trace(String.format("execute started with activateBlockingQ: %b, activateUploadDownloadQ: %b,  activateXMPP: %b ",
                activateBlockingQ, activateUploadDownloadQ, activateXMPP));
        LOG.debug(String.format("BlockingQueueService: serviceStarted: %b", BlockingQueueService.serviceStarted));
        LOG.debug(String.format("UploadDownloadQueue: serviceStarted: %b", UploadDownloadQueue.serviceStarted));
        LOG.debug(String.format("XMPPService: serviceStarted: %b", XMPPService.serviceStarted));
        if (activateBlockingQ) {
            if (!BlockingQueueService.serviceStarted) {
                LOG.trace("********************BLOCKING QUEUE SERVICE IS STARTING***********************************");
                // The flag is raised before startService and binding, so a later execute from any
                // instance takes the else branch instead of starting and binding a second time.
                BlockingQueueService.serviceStarted = true;
                LOG.info(".....................Blocking Service Started.........................");
                ctx.startService(new Intent(ctx, BlockingQueueService.class));
                doBindService();
            } else {
                LOG.debug("********************BLOCKING QUEUE SERVICE ALREADY STARTED***********************************");
            }
        }
        if (activateUploadDownloadQ) {
            if (!UploadDownloadQueue.serviceStarted) {
                LOG.trace("********************UPLOAD/DOWNLOAD QUEUE SERVICE IS STARTING***********************************");
                Log.e("uD", "********************UPLOAD/DOWNLOAD QUEUE SERVICE IS STARTING***********************************");
                LOG.info(".....................Upload/download Service Started.........................");
                UploadDownloadQueue.serviceStarted = true;
                ctx.startService(new Intent(ctx, UploadDownloadQueue.class));
                doBindUploadDownloadService();

            } else {
                LOG.debug("********************UPLOAD/DOWNLOAD QUEUE SERVICE ALREADY STARTED***********************************");
                Log.i("uD", "********************UPLOAD/DOWNLOAD QUEUE SERVICE ALREADY STARTED***********************************");
            }
        }
        // XMPP goes through startXMPPService so it shares the same start-once guard as a direct
        // call to that method.
        if (activateXMPP) {
            startXMPPService();
        }
    }

    /**
     * Public entry for starting XMPP alone, with the same check-flag, start, then bind order used
     * for the queues in execute.
     */
    public void startXMPPService() {
        LOG.debug(String.format("XMPPService: serviceStarted: %b", XMPPService.serviceStarted));
        if (!XMPPService.serviceStarted) {
            LOG.info(".....................XMPPService Started.........................");
            XMPPService.serviceStarted = true;
            ctx.startService(new Intent(ctx, XMPPService.class));
            doBindXMPPService();
        } else {
            LOG.debug("********************XMPPService ALREADY STARTED***********************************");
        }
    }

    /**
     * The service is destroyed only after both this stop request and the unbind below, and only if
     * no other client still holds a binding. Clearing the static flag lets a later
     * startXMPPService start and bind again.
     */
    public void stopXMPPService() {

        Intent ixmpp = new Intent(ctx, XMPPService.class);
        ctx.stopService(ixmpp);
        LOG.debug(String.format("XMPPService serviceStarted: %b ", XMPPService.serviceStarted));
        XMPPService.serviceStarted = false;
        doUnbindXMPPService();

    }

    /**
     * Shared across all instances and read by other code; null until onServiceConnected runs, so
     * callers must expect null right after execute returns.
     */
    public static BlockingQueueService mBoundService;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LOG.info("**********************************Service connected (Blocking) **************************");
            // The cast expects the binder from the service to be its LocalBinder; any other binder
            // type throws ClassCastException here.
            mBoundService = ((BlockingQueueService.LocalBinder) service).getService();
            LOG.debug(String.format("mBoundService: %s", mBoundService));
        }

        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the connection is lost, not on unbindService, so after a
            // normal unbind the static field keeps its last value.
            mBoundService = null;
            LOG.error("**********************************Service Disconnected (Blocking) **************************");
        }
    };
    public static UploadDownloadQueue mBoundDownloadService;

    private ServiceConnection mDownloadConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LOG.info("**********************************Service connected (upload/download) **************************");
            mBoundDownloadService = ((UploadDownloadQueue.LocalBinder) service).getService();
            LOG.debug(String.format("mBoundDownloadService: %s", mBoundDownloadService));

        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundDownloadService = null;
            LOG.error("**********************************Service Disconnected (upload/download)**************************");
        }
    };
    public static XMPPService mBoundXMPPService;

    private ServiceConnection mXMPPConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LOG.info("**********************************Service connected (XMPP) **************************");
            mBoundXMPPService = ((XMPPService.LocalBinder) service).getService();
            LOG.debug(String.format("mBoundXMPPService: %s", mBoundXMPPService));

        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundXMPPService = null;
            LOG.error("**********************************Service Disconnected (XMPP)**************************");
        }
    };


    void doBindService() {
        // bindService returns false if the service cannot be found or bound; that result is only
        // logged.
        boolean done = ctx.bindService(new Intent(ctx, BlockingQueueService.class),
                mConnection, Context.BIND_IMPORTANT);
        LOG.debug(String.format("doBindService queue Done: %b", done));
        // Set regardless of the bind result, so doUnbindService will later call unbindService with
        // this connection.
        mIsBound = true;
    }

    /**
     * Unbinds only if this instance bound, then clears the flag so a second call does nothing.
     */
    public void doUnbindService() {
        if (mIsBound) {
            ctx.unbindService(mConnection);
            mIsBound = false;
        }
    }

    void doBindUploadDownloadService() {
        boolean downloadQueueDone = ctx.bindService(new Intent(ctx, UploadDownloadQueue.class),
                mDownloadConnection, Context.BIND_IMPORTANT);
        LOG.debug(String.format("doBindService download/upload queue Done: %b", downloadQueueDone));
        mUploadDownloadIsBound = true;
    }

    public void doUnbindUploadDownloadService() {
        if (mUploadDownloadIsBound) {
            ctx.unbindService(mDownloadConnection);
            mUploadDownloadIsBound = false;
        }
    }

    /**
     * Public so the XMPP binding can be made again without a new start; it follows the same
     * pattern as the two queue bind methods.
     */
    public void doBindXMPPService() {
        boolean xmppDone = ctx.bindService(new Intent(ctx, XMPPService.class),
                mXMPPConnection, Context.BIND_IMPORTANT);
        LOG.debug(String.format("doBindService download/upload queue Done: %b", xmppDone));
        mXmppIsBound = true;
    }

    public void doUnbindXMPPService() {
        if (mXmppIsBound) {
            ctx.unbindService(mXMPPConnection);
            mXmppIsBound = false;
        }
    }
}
