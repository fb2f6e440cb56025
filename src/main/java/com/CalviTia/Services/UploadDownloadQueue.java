/*
 * Runs as an Android service that keeps a priority queue of upload and download tasks and works
 * through them one at a time on a background thread. onCreate builds the queue and reloads saved
 * tasks through QueueSerializer, onStartCommand starts the consumer thread if none is alive, and
 * onDestroy stops that thread and writes the queue back out. Bound clients reach the service
 * through LocalBinder and call addTask to enqueue work. The Consumer takes each task, marks its
 * status through SpaceViewHelper, dispatches on the task type to a FileManager transfer method,
 * and re-queues failed tasks through addTask until a per-type retry limit is reached. The queue,
 * the static ServerRequests and context, the stop flag and the static upload counter are all
 * shared between binder callers and the consumer thread.
 */
package com.CalviTia.Services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.CalviTia.Activities.SpaceBrowseExpandableActivity;
import com.CalviTia.Adapters.SpaceBrowseGridViewAdapter;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Managers.AnnotationsManager;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Managers.SpaceManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.Conceal;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.NewUploadUtils;
import com.CalviTia.Utils.NotificationMangerUtil;
import com.CalviTia.Utils.QueueSerializer;
import com.CalviTia.Utils.SerializeDeSerialize;
import com.CalviTia.Utils.SpaceViewHelper;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.MainActivity;
import com.CalviTia.buddy.R;
import com.artifex.mupdf.AsyncTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadDownloadQueue extends Service
{
    final Logger LOG = LoggerFactory.getLogger(UploadDownloadQueue.class);
    /**
     * Counts uploads started in the upload case: it goes up before uploadContent and down on
     * failure or success. The success path decrements the field directly, so it can drop below
     * zero; getUploadsNo resets it to 0 on the next read.
     */
    private static int uploadsNo = 0;

    /**
     * Read in onStartCommand together with the matching flags of BlockingQueueService and
     * XMPPService to decide whether ExecuteBind is run.
     */
    public static boolean serviceStarted = false;
    /**
     * Shared by binder callers (addTask, clearQueue, getQueue) and the consumer thread. Order
     * comes from Task.priorityComparator. The 50 is only an initial capacity, because a
     * PriorityBlockingQueue is unbounded, so put() does not block.
     */
    PriorityBlockingQueue<Task> pBq;
    BuddyPreferences bdpref;
    NewUploadUtils newUpUtils;
    SpaceBrowseGridViewAdapter SpcBrwsGrdVwAdpt;
    Navigator nav;
    /**
     * Static and replaced by a new instance on each consume call. run() checks its isAlive()
     * before taking a task, so it gates whether the queue is drained at all.
     */
    private static ServerRequests sr;
    FileManager fm;
    AnnotationsManager am;
    SpaceViewHelper spcHlpr;
    /**
     * Set at the end of onCreate and used by the consumer thread for toasts, string resources and
     * the updateUI broadcast.
     */
    private static Context ctx;
    SerializeDeSerialize sRdSr;
    public Thread thread;
    /**
     * The runnable behind thread; replaced whenever onStartCommand starts a new thread.
     */
    Consumer c;
    /**
     * Volatile so that the consumer thread sees the false written by onDestroy on its next loop
     * check.
     */
    private volatile boolean threadShouldExecute = true;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Constant names match the task type strings exactly, because consume maps a type with
     * TasksTypes.valueOf. Any other string throws IllegalArgumentException, which consume's
     * generic catch logs, so that task is dropped.
     */
    public enum TasksTypes {
        download, upload, uploadDocx, uploadLink, uploadPptx
    };

    /**
     * Local-only binder: clients in the same process cast the IBinder to this class to reach the
     * service object directly.
     */
    public class LocalBinder extends Binder {

        public UploadDownloadQueue getService() {
            // Return this service so clients can call its public methods
            return UploadDownloadQueue.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }



    @Override
    public void onCreate()
    {
        super.onCreate();
        // Tasks are ordered by the Task comparator, so take() returns the highest-priority task
        // rather than the oldest.
        pBq = new PriorityBlockingQueue<Task>(50, Task.priorityComparator);
        sRdSr = SerializeDeSerialize.getInstance(this);
        this.threadShouldExecute = true;
        this.bdpref = new BuddyPreferences(this);
        this.spcHlpr = SpaceViewHelper.getInstance(this);
        this.newUpUtils = NewUploadUtils.getInstance(this);
        this.nav = Navigator.getInstance(this);
        // Assigns the static field through this, so the instance is shared with any other user of
        // the class.
        this.sr = new ServerRequests(this);
        try {
            // Refills pBq from the file written by onDestroy, so pending tasks survive the service
            // being killed and recreated. A JSONException is only printed, and the service carries
            // on with whatever the queue then holds.
            QueueSerializer.deserilaizeQueue(pBq, "downloadTaskQueue.txt", this);
            sRdSr.deserialize();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Assigned after the restore so that a failed restore does not stop the context from being
        // set.
        ctx = AppAktvtyStatus.getMintAppContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LOG.debug(String.format("onStartCommand started, startId: %s", startId));
        // Going foreground with this notification asks the system to keep the service running
        // while transfers are queued.
        Notification note = NotificationMangerUtil.getInstance().createMintNotification(UploadDownloadQueue.this);
        startForeground(1337, note);
        // A Consumer and thread are created only when none is running, so one thread takes from pBq.
        if (this.thread == null || !this.thread.isAlive()) {
            this.c = new Consumer(pBq);
            // Resets the flag before the new thread starts so its while loop is entered even if
            // the flag was cleared earlier.
            this.threadShouldExecute = true;
            this.thread = new Thread(this.c);
            this.thread.start();
        }

        // Binding of the companion services is skipped when MainActivity reports it has been
        // destroyed.
        if (!MainActivity.mainOnDestroy) {
            LOG.debug(String.format(
                    "BlockingQueueService Service started: %b",
                    BlockingQueueService.serviceStarted));
            LOG.debug(String.format(
                    "UploadDownloadQueue serviceStarted: %b ", serviceStarted));
            // ExecuteBind runs when any of the three started flags is false. If all three are
            // true, nothing is bound again.
            if (!(BlockingQueueService.serviceStarted && serviceStarted && XMPPService.serviceStarted)) {
                ExecuteBind eb = new ExecuteBind(this);
                eb.execute(true, true, true);
            }
        }
        // Runs on every start command, after the consumer has been ensured.
        spcHlpr.cleanTaskMap();

        AppAktvtyStatus.restoreMintToForeground();

        // START_STICKY makes the system recreate the service after it is killed. onCreate then
        // reloads the saved queue.
        return Service.START_STICKY;
    }



    public void addTask(Task task)
    {
        LOG.debug("oksr- cnsmr- addTask-(Task task) +++START/Demarrer+++");

        // Singletons are fetched again on each call, so the method works even when called before
        // the consumer has run.
        this.nav = Navigator.getInstance(this);
        this.spcHlpr = SpaceViewHelper.getInstance(this);

        if (!bdpref.getUserName().isEmpty())
        {
            try
            {
                // Download tasks carry a server content id plus a local space id. Upload tasks
                // carry a local content id, which is why the lookups differ. A non-numeric id
                // makes parseInt throw, and the catch below then skips pBq.put, so the task is not
                // queued.
                if ((task.getType().equals("download")))
                {
                    this.nav = Navigator.getInstance(this);
                    Content content = nav.getContentByServerIDAndLocalSpaceId(task.getContentID(), Integer.parseInt(task.getSpaceID()));
                    if (content != null) {
                        LOG.debug("tsk- download- indexTask");
                        spcHlpr.addToTaskIndex(task, String.valueOf(content.getLocalContentId()));
                        LOG.debug("tsk- download- setTaskStatus() : addtask");
                        spcHlpr.updatTaskStatus("addtask", String.valueOf(content.getLocalContentId()));
                    }
                }
                if ((task.getType().equals("upload")) || (task.getType().equals("uploadDocx")) || (task.getType().equals("uploadLink")) || (task.getType().equals("uploadPptx")))
                {
                    this.nav = Navigator.getInstance(this);
                    String search;
                    Content content = this.nav.getContentByLocalID(Integer.parseInt(task.getContentID()));
                    if (content != null){
                        LOG.debug("tsk- upload- indexTask");
                        spcHlpr.addToTaskIndex(task, String.valueOf(content.getLocalContentId()));

                        LOG.debug("tsk- upload- setTaskStatus() : addtask");
                        spcHlpr.updatTaskStatus("addtask", String.valueOf(content.getLocalContentId()));

                        if ((task.getType().equals("upload"))) {
                            LOG.info("oksr- cnsmr- isResumeUpload: " + this.fm.isResumeUpload());

                            // For a plain upload that is being resumed, a copy of the same task
                            // may already be in the queue.
                            if (this.fm.isResumeUpload())
                            {
                                LOG.info("oksr- cnsmr- @else- current task info - BPref.getPausedFileName() : " + this.bdpref.getPausedFileName());
                                LOG.debug("oksr- cnsmr- @else- task.getContentID() : " + task.getContentID());
                                LOG.debug("oksr- cnsmr- @else- BPref.getNewUploadContentID() : " + this.bdpref.getPausedFileLocalContentId());

                                // The paused id is written by consume's upload case before each
                                // upload, so this matches only the task whose upload was last
                                // started.
                                if (task.getContentID().equals(this.bdpref.getPausedFileLocalContentId()) )
                                {
                                    LOG.info("oksr- cnsmr- @else- isResumeChunk() : " + this.sr.isResumeChunk());
                                    search = this.spcHlpr.searchPriorityBlockingQueue(String.valueOf(content.getLocalContentId()));
                                    // When chunk resume is off, or the helper reports the content
                                    // as "found" in the queue, any equal task is removed first.
                                    // The put below then leaves exactly one copy, and the status
                                    // is cycled through removetask back to addtask so the index
                                    // stays consistent.
                                    if ((!this.sr.isResumeChunk()) || (search.equals("found"))) {
                                        LOG.info("oksr- cnsmr- @else- pBq.remove(task)");

                                        this.pBq.remove(task);
                                        LOG.debug("svA_hlpr- setTaskStatus() : removetask");
                                        this.spcHlpr.updatTaskStatus("removetask", String.valueOf(content.getLocalContentId()));
                                        spcHlpr.updatTaskStatus("addtask", String.valueOf(content.getLocalContentId()));
                                    }
                                }
                            }
                        }
                    }
                }

                // Reached for every type once the checks above finish without an exception. The
                // queue is unbounded, so this returns at once.
                pBq.put(task);

            }
            catch (Exception x)
            {
                LOG.error("oksr- cnsmr- addTask- Exception Cause : " + x.getCause());
                LOG.error("oksr- cnsmr- addTask- Exception Message : " + x.getMessage());
                LOG.error("oksr- cnsmr- addTask- Exception : " + x.toString());
            }
            LOG.debug("oksr- cnsmr- addTask-(Task task) ---FIN/END---");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        try {
            LOG.trace("onDestroy started");
            LOG.error("********************UPLOAD/DOWNLOAD QUEUE SERVICE IS FINISHING***********************************");
            // The consumer checks this flag at the top of each loop pass; the interrupt wakes a
            // thread blocked in take() so the loop can end.
            this.threadShouldExecute = false;
            if (this.thread != null) {
                this.thread.interrupt();
            }
            // Undoes the notification broadcast registration made for the foreground notification.
            NotificationMangerUtil.getInstance().unregisterNotiicationBrodcast(this);

            // Writes the pending tasks to the same file name that onCreate reads, then saves
            // SerializeDeSerialize's own state. Each checked exception is only printed.
            QueueSerializer.serliazeQueue(pBq, "downloadTaskQueue.txt", this);
            sRdSr.serialize();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void clearQueue()
    {
        LOG.debug(String.format("...................Clearing Queue........................."));
        this.pBq.clear();
        LOG.debug("oksr- cnsmr- pBq.clear() : ");
    }

    public int getQueueSize()
    {
        return this.pBq.size();
    }

    public PriorityBlockingQueue<Task> getQueue()
    {
        LOG.debug("oksr- cnsmr- pBq : " + pBq);
        return this.pBq;
    }

    class Consumer implements Runnable
    {
        private final PriorityBlockingQueue<Task> queue;
        /**
         * Looked up in run() for each task and used by consume for every status key and toast
         * name. If the lookup returns null, the status update at the start of consume throws
         * NullPointerException, consume's catch logs it, and the task ends without running or
         * being re-queued.
         */
        private Content cntnt;

        /**
         * Set when consume starts a task with the server reachable and not cleared afterwards, so
         * it holds the last task started.
         */
        private Task currentTask;
        Consumer(PriorityBlockingQueue<Task> q) {
            this.queue = q;
            LOG.error("uD", "runnable started");
            LOG.info("oksr- cnsmr- runnable started");
        }
        public void run() {
            // Reads the shared flag on each pass. When sr.isAlive() is false the pass does nothing
            // and the loop checks again at once without blocking.
            nav = Navigator.getInstance(UploadDownloadQueue.this);
            LOG.debug("oksr- cnsmr- threadShouldExecute : " + threadShouldExecute);
            while (threadShouldExecute) {
                try {
                    if (sr.isAlive() && (this.queue != null)) {
                        // Blocks until a task arrives. The interrupt from onDestroy makes take()
                        // throw InterruptedException, which is logged below, and the loop then
                        // sees the cleared flag and exits.
                        Task QT = this.queue.take();

                        if ((QT.getType().equals("download"))) {
                            this.cntnt = nav.getContentByServerIDAndLocalSpaceId(QT.getContentID(), Integer.parseInt(QT.getSpaceID()));
                            if (this.cntnt != null) {
                                LOG.debug("tsk- wait- setTaskStatus() : notconsume");
                                spcHlpr.updatTaskStatus("notconsume", String.valueOf(this.cntnt.getLocalContentId()));
                            }
                        }

                        if ((QT.getType().equals("upload")) || (QT.getType().equals("uploadDocx")) || (QT.getType().equals("uploadLink")) || (QT.getType().equals("uploadPptx"))) {
                            this.cntnt = nav.getContentByLocalID(Integer.parseInt(QT.getContentID()));
                            if (this.cntnt != null) {
                                LOG.debug("tsk- wait- setTaskStatus() : notconsume");
                                spcHlpr.updatTaskStatus("notconsume", String.valueOf(this.cntnt.getLocalContentId()));
                            }
                        }

                        // Runs the task on this thread. Retries re-enter through addTask, so they
                        // wait their turn behind higher-priority tasks.
                        consume(QT);
                        Log.e("uD","take from Queue");
                    }
                } catch (InterruptedException e) {
                    LOG.error("Error consuming task InterruptedException Cause : " + e.getCause());
                    LOG.error("Error consuming task InterruptedException Message : " + e.getMessage());
                    LOG.error("Error consuming task InterruptedException" + e.toString());
                } catch (NullPointerException e) {
                    LOG.error("Error consuming task NullPointerException Cause : " + e.getCause());
                    LOG.error("Error consuming task NullPointerException Message : " + e.getMessage());
                    LOG.error("Error consuming task NullPointerException" + e);
                }
            }
        }

        void consume(Object object) {
            // Refreshes the outer fm, sr, am and newUpUtils fields each call, so addTask and run()
            // use the instances made here. If the new ServerRequests reports the server is not
            // alive, the task goes back through addTask instead of running. Every exception is
            // caught at the bottom, which drops the task.
            try {
                Log.e("uD","consume started");
                nav = Navigator.getInstance(UploadDownloadQueue.this);
                fm = FileManager.getInstance(nav,
                        UploadDownloadQueue.this);
                sr = new ServerRequests(
                        UploadDownloadQueue.this);
                am = new AnnotationsManager(
                        UploadDownloadQueue.this, nav);
                newUpUtils = NewUploadUtils.getInstance(UploadDownloadQueue.this);
                boolean taskDone;
                Task t = ((Task) object);
                if (sr.isAlive())
                {
                    setCurrentTask(t);
                    System.out.println("Upload/Download Task execute");
                    System.out.println("Upload/Download Task" + t.getType());

                    Log.e("uD","Task type " + t.getType());

                    LOG.debug("wait- cnsmr- *******separator*******");
                    LOG.debug("oksr- cnsmr- Upload/Download Task execute");
                    LOG.debug("oksr- cnsmr- Upload/Download Task Type : " + t.getType());

                    LOG.debug("svA_hlpr- setTaskStatus() : consume");
                    spcHlpr.updatTaskStatus("consume", String.valueOf(this.cntnt.getLocalContentId()));

                    // Any type string other than the five constants throws here, and the catch
                    // below drops the task.
                    TasksTypes type = TasksTypes.valueOf(t.getType());

                    switch (type)
                    {
                        case download:

                            // The count is stored on the task, so it carries through re-queues.
                            // Starting from 0, attempts 1 to 10 are re-queued on failure because
                            // the count is at most 10. The 11th attempt reaches the else branch,
                            // which reports a sync error and ends the task.
                            int trials = t.getNoOfTrials();
                            LOG.debug(String.format("download Task Trials: %d", trials));
                            trials++;
                            t.setNoOfTrials(trials);
                            LOG.debug(String.format("download Task Trials after inc: %d", trials));

                            // Cleared before the download so that only a pause during this
                            // chunkDownload call is seen by the check after it fails.
                            FileManager.pauseDownload = false;



                            Content content = null;
                            // A failed lookup is only logged. The download below still runs, but
                            // the status updates that depend on content are skipped.
                            try {

                                content = nav.getContentByServerIDAndLocalSpaceId(t.getContentID(), Integer.parseInt(t.getSpaceID()));

                            } catch (Exception e){
                                LOG.error("oksr- Exception @download while getting content");
                                LOG.error("oksr- Exception Cause : " + e.getCause());
                                LOG.error("oksr- Exception Message : " + e.getMessage());
                                LOG.error(e.toString());
                            }

                            if (content != null) {

                                // For quiz content the files at the stored path are encrypted
                                // before the download starts. After a successful download the
                                // record is read again and the files are encrypted again.
                                if (content.getApplicationType().equals("quiz")){
                                    Log.i("quiz", "consume: " + content.getFilePath());
                                    Conceal.encryptFilesRecursive(new File(content.getFilePath()), ctx);
                                }


                                nav.updateContentDownloadUploadStatus(content.getLocalContentId(), "Download");
                                LOG.debug("tsk- setTaskStatus() : Download -> inprogress");
                                spcHlpr.updatTaskStatus("inprogress", String.valueOf(this.cntnt.getLocalContentId()));
                            }
                            // Names and ids are trimmed before being passed on. The boolean result
                            // decides between the pause, retry, final-failure and success paths
                            // below.
                            taskDone = fm.chunkDownload(t.getLink(), t.getfileName().trim(), t.getContentID().trim(), t.getSpaceID());

                            LOG.debug(String.format("TASk: %s, Done: %b", t.getType(), taskDone));
                            if (!taskDone) {
                                // As for docx and pptx: a paused or cancelled download stays out of
                                // the queue; the tile queues it again on resume.
                                if (FileManager.pauseDownload)
                                    break;
                                LOG.debug("tsk- setTaskStatus() : Download -> destroy");
                                spcHlpr.updatTaskStatus("destroy", String.valueOf(this.cntnt.getLocalContentId()));
                                if (t.getNoOfTrials() <= 10) {
                                    AlertBuilder.showToastFromBackThread(ctx, new StringBuilder().append("Retry downloading ").append(this.cntnt.getName()).toString(), 1);
                                    LOG.error(String.format("DownloadUpload FAIL INFO"));
                                    LOG.error(String.format("TASk TYPE : %s", t.getType()));
                                    LOG.error(String.format("TASk fileName : %s", t.getfileName()));
                                    LOG.error(String.format("TASk NoOfTrials : %d", t.getNoOfTrials()));
                                    // Re-queued through addTask, so the retry also depends on a
                                    // user name being stored.
                                    addTask(t);
                                } else {
                                    Space space = nav.getSpaceByLocalID(Integer.valueOf(t.getSpaceID()));
                                    // Reached once retries run out; hands the content and its
                                    // space to SpaceManager's sync-error handling, and the task is
                                    // not queued again.
                                    SpaceManager.handleSyncErrors(UploadDownloadQueue.this, content, space);

                                    AlertBuilder.showToastFromBackThread(ctx, new StringBuilder().append("Downloading ").append(this.cntnt.getName()).append(" failed").toString(), 1);


                                }


                            } else {
                                LOG.info("====finished downloading=====");

                                LOG.debug("tsk- setTaskStatus() : Download -> done");
                                spcHlpr.updatTaskStatus("done", String.valueOf(this.cntnt.getLocalContentId()));


                                try {
                                    // Failures to send the download report are swallowed so they
                                    // do not undo a finished download.
                                    sr.sendDownloadContentReport(t.getContentID());
                                } catch (Exception ex){
                                    LOG.debug("DownloadContentView", ex.getMessage());
                                }

                                if (content.getApplicationType().equals("quiz")){
                                    // Re-read by local id so the encryption uses the record as
                                    // stored after the download.
                                    content = nav.getContentByLocalID(content.getLocalContentId());
                                    Conceal.encryptFilesRecursive(new File(content.getFilePath()), ctx);
                                }
                                EasyTracker easyTracker = EasyTracker.getInstance(UploadDownloadQueue.this);
                                easyTracker.send(MapBuilder
                                        .createEvent("Download Content",
                                                "Content type: " + content.getApplicationType(),
                                                "ContentName: " + t.getfileName()
                                                        + " , ID: " + t.getContentID(), null).build()
                                );
                                Space parentSpace = nav.getSpaceByLocalID(Integer.parseInt(t.getSpaceID()));
                                LOG.error("currently in session: " + XMPPService.currentlyInASession);
                                LOG.error("parentSpace.getServerSpaceId(): " + parentSpace.getServerSpaceId());


                                // The task's session message is run only while a session is active
                                // and the bound XMPP service's space id equals this content's
                                // parent space server id. An empty message is skipped.
                                if (XMPPService.currentlyInASession
                                        && ExecuteBind.mBoundXMPPService.getSpaceServerId() != null
                                        && ExecuteBind.mBoundXMPPService.getSpaceServerId().equals(parentSpace.getServerSpaceId())) {
                                    LOG.error("====sending broadcast=====");
                                    if (!t.getSessionMessage().isEmpty())
                                        ExecuteBind.mBoundXMPPService.executeSessionMessage(t.getSessionMessage());
                                }

                            }
                            break;
                        case upload:

                            Log.e("uD","case upload started");

                            Log.e("uD", "oksr- mu- upload no initial : " + getUploadsNo());
                            // Counter goes up before the upload and is undone right after
                            // uploadContent if it fails, so it tracks uploads in flight.
                            setUploadsNo(getUploadsNo() + 1);
                            Log.e("uD", "oksr- mu- upload no -1- : " + getUploadsNo());

                            taskDone = false;
                            LOG.debug("oksr- cnsmr- taskDone B- : " + taskDone);

                            // Same trial counter as downloads, but uploads allow fewer attempts:
                            // see the check against 3 below.
                            trials = t.getNoOfTrials();
                            LOG.debug("oksr- cnsmr- trials A- : " + trials);
                            trials++;
                            LOG.debug("oksr- cnsmr- trials B- : " + trials);
                            t.setNoOfTrials(trials);
                            LOG.debug("oksr- cnsmr- t.setNoOfTrials(trials); : " + t);
                            LOG.debug("oksr- cnsmr- getNoOfTrials() : " + t.getNoOfTrials());
                            LOG.debug(String.format("upload Task Trials after inc: %d", trials));

                            LOG.debug("oksr- cnsmr- <><><><><>< SEPARATOR - content ><><><><><>");
                            // If this lookup returns null, the first getName() log call throws
                            // NullPointerException, consume's catch logs it, and the task is not
                            // re-queued.
                            content = nav.getContentByLocalID(Integer.parseInt(t.getContentID()));
                            LOG.debug("oksr- cnsmr- content : " + content);
                            LOG.debug("oksr- cnsmr- content.getName() : " + content.getName());
                            LOG.debug("oksr- cnsmr- content.getLocalContentId() : " + content.getLocalContentId());
                            LOG.debug("oksr- cnsmr- content.getCategory() : " + content.getCategory());
                            LOG.debug("oksr- cnsmr- content.getContentStatus() : " + content.getContentStatus());
                            LOG.debug("oksr- cnsmr- content.getServerContentID() : " + content.getServerContentID());
                            LOG.debug("oksr- cnsmr- content.getSpaceContentID() : " + content.getSpaceContentID());
                            LOG.debug("oksr- cnsmr- content.getContentLabel() : " + content.getContentLabel());
                            LOG.debug("oksr- cnsmr- *****************************************");

                            LOG.debug("oksr- cnsmr- <><><><><>< SEPARATOR - cntnt ><><><><><>");
                            LOG.debug("oksr- cnsmr- content : " + this.cntnt);
                            LOG.debug("oksr- cnsmr- content.getName() : " + this.cntnt.getName());
                            LOG.debug("oksr- cnsmr- content.getLocalContentId() : " + this.cntnt.getLocalContentId());
                            LOG.debug("oksr- cnsmr- content.getCategory() : " + this.cntnt.getCategory());
                            LOG.debug("oksr- cnsmr- content.getContentStatus() : " + this.cntnt.getContentStatus());
                            LOG.debug("oksr- cnsmr- content.getServerContentID() : " + this.cntnt.getServerContentID());
                            LOG.debug("oksr- cnsmr- content.getSpaceContentID() : " + this.cntnt.getSpaceContentID());
                            LOG.debug("oksr- cnsmr- content.getContentLabel() : " + this.cntnt.getContentLabel());
                            LOG.debug("oksr- cnsmr- <><><><><>< SEPARATOR ><><><><><>");
                            LOG.debug("oksr- cnsmr- *****************************************");


                            if (this.cntnt != null)
                            {
                                LOG.debug(String.format("upload content: %s", this.cntnt.getName()));

                                Log.e("uD", "upload content name " + cntnt.getName() + "  ID:    " + cntnt.getLocalContentId());

                                LOG.debug("svA_hlpr- setTaskStatus() : Upload -> inprogress");
                                spcHlpr.updatTaskStatus("inprogress", String.valueOf(this.cntnt.getLocalContentId()));
                                nav.updateContentDownloadUploadStatus(Integer.parseInt(t.getContentID()), "Upload");

                                // Records which content is being uploaded so that addTask can
                                // recognise a resumed upload of the same content and avoid a
                                // duplicate queue entry.
                                BuddyPreferences.setPausedFileLocalContentId(t.getContentID());
                                BuddyPreferences.setPausedFileName(t.getfileName());

                                LOG.debug("oksr- will call fm.uploadContent using the following values");
                                LOG.debug("oksr- t.getLink() : " + t.getLink());
                                LOG.debug("oksr- t.getSpaceID() : " + t.getSpaceID());
                                LOG.debug("oksr- t.getContentID() : " + t.getContentID());
                                LOG.debug("oksr- calling fm.uploadContent...");

                                taskDone = fm.uploadContent(t.getLink(), t.getSpaceID(), t.getContentID());
                                if (!taskDone) setUploadsNo(getUploadsNo() - 1);
                                LOG.debug(String.format("TASk: %s, Done: %b", t.getType(), taskDone));
                                LOG.debug("oksr- cnsmr- taskDone C- : " + taskDone);
                                // Paused: the status stays inprogress and the method returns
                                // without re-queuing the task.
                                if (!taskDone && fm.isPauseUpload() && !fm.isResumeUpload())
                                {
                                    LOG.debug("svA_hlpr- setTaskStatus() : Upload -> inprogress");
                                    spcHlpr.updatTaskStatus("inprogress", String.valueOf(this.cntnt.getLocalContentId()));

                                    LOG.debug("oksr- pu- @fm upload is not done & pause is enabled");
                                    AlertBuilder.showToastFromBackThread(ctx, String.format(ctx.getString(R.string.upload_Paused),
                                                    this.cntnt.getName()), 1);
                                    return;
                                }
                                // Resume flag set while the upload is not done: the status stays
                                // inprogress and nothing is re-queued here.
                                if (!taskDone && !fm.isPauseUpload() && fm.isResumeUpload())
                                {
                                    LOG.debug("oksr- ru- @fm upload is not done & Resume is enabled");
                                    LOG.debug("oksr- svA_hlpr- setTaskStatus() : Upload -> done after Resume");
                                    spcHlpr.updatTaskStatus("inprogress", String.valueOf(this.cntnt.getLocalContentId()));

                                    return;
                                }
                                // A cancel raised by FileManager, ServerRequests or the grid
                                // adapter marks the content destroyed and ends the task without a
                                // retry.
                                if (!taskDone && (fm.isCancelUpload()
                                        || sr.isDestroyUpload()
                                        || SpaceBrowseGridViewAdapter.isCancelUpload()))
                                {
                                    LOG.debug("oksr- ru- @fm upload is not done & it was CANCELED");
                                    LOG.debug("svA_hlpr- setTaskStatus() : Upload -> destroy");
                                    spcHlpr.updatTaskStatus("destroy", String.valueOf(this.cntnt.getLocalContentId()));

                                    LOG.error(String.format("CANCELED Upload INFO"));
                                    LOG.error(String.format("CANCELED fileName : %s", t.getfileName()));
                                    AlertBuilder.showToastFromBackThread(ctx,
                                            String.format(ctx.getString(R.string.upload_Canceled),
                                                    this.cntnt.getName()), 1);

                                    return;
                                }
                                if (!taskDone)
                                {
                                    LOG.debug("svA_hlpr- setTaskStatus() : Upload -> destroy");
                                    spcHlpr.updatTaskStatus("destroy", String.valueOf(this.cntnt.getLocalContentId()));

                                    // If the server is now unreachable, the task is re-queued
                                    // whatever its trial count, so a server outage does not use up
                                    // the limit check below.
                                    if ((!taskDone) && (!sr.isAlive()))
                                    {
                                        addTask(t);
                                        LOG.debug("oksr- ru- pu @fm Upload added back to the task but Don't rety");
                                        AlertBuilder.showToastFromBackThread(ctx,
                                                String.format(ctx.getString(R.string.upload_Failed),
                                                        this.cntnt.getName()), 1);
                                    }
                                    else
                                    {
                                        // Starting from 0, attempts 1 and 2 are retried. On the
                                        // 3rd attempt the count is 3, which is not below 3, so the
                                        // final-failure branch runs.
                                        if (t.getNoOfTrials() < 3)
                                        {
                                            addTask(t);
                                            LOG.debug("oksr- cnsmr- mu- ru- pu @fm upload Retry" + t.getNoOfTrials());

                                            LOG.error(String.format("DownloadUpload FAIL INFO"));
                                            LOG.error(String.format("TASk TYPE : %s", t.getType()));
                                            LOG.error(String.format("TASk fileName : %s", t.getfileName()));
                                            LOG.error(String.format("TASk NoOfTrials : %d", t.getNoOfTrials()));

                                            AlertBuilder.showToastFromBackThread(ctx,
                                                    String.format(ctx.getString(R.string.upload_Retry),
                                                            this.cntnt.getName()), 1);
                                        }
                                        else
                                        {
                                            Space space = nav.getSpaceByLocalID(Integer.valueOf(t.getSpaceID()));
                                            SpaceManager.handleSyncErrors(UploadDownloadQueue.this, content, space);
                                            LOG.debug("oksr- cnsmr-  Upload  failed and finished trials");
                                            // After sync errors are handled, the content status is
                                            // set to "true" by local id and an updateUI broadcast
                                            // is sent through ctx for listeners to refresh.
                                            Intent intent = new Intent();
                                            intent.setAction("updateUI");

                                            nav.updateContentStatusWithLocalID(content.getLocalContentId(), "true");
                                            ctx.sendBroadcast(intent);

                                            AlertBuilder.showToastFromBackThread(ctx,
                                                    String.format(ctx.getString(R.string.upload_Failed),
                                                            this.cntnt.getName()), 1);
                                        }

                                    }
                                }
                                else
                                {
                                    AlertBuilder.showToastFromBackThread(ctx,
                                            String.format(ctx.getString(R.string.upload_Uploaded),
                                                    this.cntnt.getName()), 1);

                                    spcHlpr.updatTaskStatus("done", String.valueOf(this.cntnt.getLocalContentId()));

                                    Log.e("uD", "upload done upload content name " + cntnt.getName() + "  ID:    " + cntnt.getLocalContentId());
                                    // The post-decrement logs the value before it drops, and it
                                    // bypasses setUploadsNo's clamp.
                                    Log.e("uD", "upload no done " + uploadsNo--);
                                    LOG.debug("execute t.getSpaceID() : " + t.getSpaceID());
                                    // Asks the visible space browser to refresh the space only
                                    // when the XMPP service is bound, a session is active and the
                                    // resumed activity is a SpaceBrowseExpandableActivity that is
                                    // not finishing.
                                    if ((ExecuteBind.mBoundXMPPService != null) && XMPPService.currentlyInASession
                                            && (!AppAktvtyStatus.resumedActivity.isFinishing())
                                            && (AppAktvtyStatus.resumedActivity instanceof SpaceBrowseExpandableActivity))
                                        ((SpaceBrowseExpandableActivity) AppAktvtyStatus.resumedActivity).sendRefreshMessageToReciver(t.getSpaceID());
                                }
                            }
                            break;
                        case uploadDocx:

                            content = nav.getContentByLocalID(Integer.parseInt(t.getContentID()));
                            if (content != null)
                            {
                                LOG.debug(String.format("upload docx content: %s", content.getName()));

                                LOG.debug("tsk- setTaskStatus() : uploadDocx -> inprogress");
                                spcHlpr.updatTaskStatus("inprogress", String.valueOf(this.cntnt.getLocalContentId()));

                                // Cleared so that only a pause during this uploadDocx call stops
                                // the retry logic below. A paused docx upload leaves its status
                                // unchanged and is not re-queued.
                                FileManager.pauseUploadDocx = false;

                                taskDone = fm.uploadDocx(t.getLink(), t.getSpaceID(), t.getContentID());
                                if ((!taskDone) && (!FileManager.pauseUploadDocx))
                                {
                                    LOG.debug("tsk- setTaskStatus() : uploadDocx -> destroy");
                                    spcHlpr.updatTaskStatus("destroy", String.valueOf(this.cntnt.getLocalContentId()));

                                    // Compares the task's stored trial count with 10. This case
                                    // does not increment the count itself.
                                    if (t.getNoOfTrials() <= 10) {
                                        AlertBuilder.showToastEveryThreeSeconds(ctx,
                                                String.format(ctx.getString(R.string.upload_Retry),
                                                        this.cntnt.getName()), 1, "back");

                                        LOG.error(String.format("DownloadUpload FAIL INFO"));
                                        LOG.error(String.format("TASk TYPE : %s", t.getType()));
                                        LOG.error(String.format("TASk fileName : %s", t.getfileName()));
                                        LOG.error(String.format("TASk NoOfTrials : %d", t.getNoOfTrials()));

                                        addTask(t);

                                    } else {
                                        AlertBuilder.showToastFromBackThread(ctx,
                                                String.format(ctx.getString(R.string.upload_Failed),
                                                        this.cntnt.getName()), 1);

                                        // Uses the task's content id directly as the status key.
                                        // For upload tasks that id is the local id, as the
                                        // parseInt lookup above shows.
                                        spcHlpr.updatTaskStatus("destroy", t.getContentID());
                                    }

                                }

                                if (taskDone == true)
                                {
                                    LOG.debug("tsk- setTaskStatus() : uploadDocx -> done");
                                    spcHlpr.updatTaskStatus("done", String.valueOf(this.cntnt.getLocalContentId()));
                                }
                            }
                            break;

                        case uploadLink:
                            LOG.debug(String.format("upload link: %s", nav.getContentByLocalID(Integer.parseInt(t.getContentID()))));
                            LOG.debug(String.format("filenname: %s", t.getfileName()));

                            // Link uploads get one attempt: on failure they are marked destroyed
                            // with a failure toast and are not re-queued.
                            content = nav.getContentByLocalID(Integer.parseInt(t.getContentID()));
                            if (content != null) {

                                LOG.debug("tsk- setTaskStatus() : uploadLink -> inprogress");
                                spcHlpr.updatTaskStatus("inprogress", String.valueOf(this.cntnt.getLocalContentId()));

                                taskDone = fm.uploadLink(t.getLink(), t.getSpaceID(), t.getContentID(), t.getfileName());

                                if (taskDone) {

                                    LOG.debug("tsk- setTaskStatus() : uploadLink -> done");
                                    spcHlpr.updatTaskStatus("done", String.valueOf(this.cntnt.getLocalContentId()));


                                } else {
                                    AlertBuilder.showToastFromBackThread(ctx,
                                            String.format(ctx.getString(R.string.upload_Failed),
                                                    this.cntnt.getName()), 1);

                                    spcHlpr.updatTaskStatus("destroy", t.getContentID());
                                }

                            }
                            break;
                        case uploadPptx:
                            content = nav.getContentByLocalID(Integer.parseInt(t.getContentID()));
                            if (content != null) {
                                LOG.debug(String.format("upload pptx content: %s",
                                        content.getName()));

                                LOG.debug("tsk- setTaskStatus() : uploadPptx -> inprogress");
                                spcHlpr.updatTaskStatus("inprogress", String.valueOf(this.cntnt.getLocalContentId()));


                                // Same pause and retry rules as uploadDocx: the flag is cleared
                                // first, a pause skips everything, and other failures retry while
                                // the stored count is at most 10.
                                FileManager.pauseUploadPptx = false;
                                taskDone = fm.uploadPptx(t.getLink(), t.getSpaceID(),
                                        t.getContentID());
                                if ((!taskDone) && (!FileManager.pauseUploadPptx)) {
                                    LOG.debug("tsk- setTaskStatus() : uploadPptx -> destroy");
                                    spcHlpr.updatTaskStatus("destroy", String.valueOf(this.cntnt.getLocalContentId()));

                                    if (t.getNoOfTrials() <= 10) {
                                        AlertBuilder
                                                .showToastEveryThreeSeconds(
                                                        ctx,
                                                        String.format(
                                                                ctx.getString(R.string.upload_Retry),
                                                                this.cntnt.getName()), 1, "back");

                                        LOG.error(String.format("DownloadUpload FAIL INFO"));
                                        LOG.error(String.format("TASk TYPE : %s", t.getType()));
                                        LOG.error(String.format("TASk fileName : %s", t.getfileName()));
                                        LOG.error(String.format("TASk NoOfTrials : %d", t.getNoOfTrials()));

                                        addTask(t);

                                    } else {
                                        AlertBuilder
                                                .showToastFromBackThread(
                                                        ctx,
                                                        String.format(
                                                                ctx.getString(R.string.upload_Failed),
                                                                this.cntnt.getName()), 1);

                                        spcHlpr.updatTaskStatus("destroy", t.getContentID());
                                    }
                                }
                                if (taskDone) {
                                    LOG.debug("tsk- setTaskStatus() : uploadPptx -> done");
                                    spcHlpr.updatTaskStatus("done", String.valueOf(this.cntnt.getLocalContentId()));
                                }
                            }
                            break;

                    }
                }
                else
                {
                    // Server not reachable: put the task back into the queue
                    addTask(t);
                    LOG.debug(String.format("PriorityQueue: %s", pBq.toString()));
                }



            }
            catch (NullPointerException ne)
            {
                LOG.warn("Consume NullPointer Cause -> : ", ne.getCause());
                LOG.warn("Consume NullPointer Message -> : ", ne.getMessage());
                LOG.warn("Consume NullPointer -> : ", ne);
            }
            catch (Exception e) {
                LOG.warn("Consume Exception Cause -> : ", e.getCause());
                LOG.warn("Consume Exception Message -> : ", e.getMessage());
                LOG.warn("Consume Exception -> : ", e);
            }
        }

        public Task getCurrentTask() {
            return currentTask;
        }

        public void setCurrentTask(Task currentTask) {
            this.currentTask = currentTask;
        }
    }

    public static int getUploadsNo()
    {
        if (uploadsNo < 0) {
            uploadsNo = 0;
        }
        return uploadsNo;
    }

    public static void setUploadsNo(int uploadsNo)
    {
        if (uploadsNo < 0) {
            uploadsNo = 0;
        }
        UploadDownloadQueue.uploadsNo = uploadsNo;
    }

    /**
     * Sends the download report for the content id passed as params[0] on a background thread and
     * logs the response length on completion.
     */
    private class DownloadContentView extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            String sResponse = null;
            // Runs off the main thread, so the network request in sendDownloadContentReport does
            // not block the UI.
            sResponse = sr.sendDownloadContentReport(params[0]);


            return sResponse;
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            LOG.debug("value of response".concat(String.valueOf(result.length())));

        }
    }
}
