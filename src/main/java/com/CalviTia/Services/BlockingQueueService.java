/*
 * Runs a foreground Android service that keeps Task objects in a priority queue and works through
 * them one at a time on a background thread. onCreate builds the queue, ordered by
 * Task.priorityComparator, and reloads saved tasks and maps from storage. onStartCommand goes
 * foreground and starts the Consumer thread if none is alive, and onDestroy stops that thread and
 * writes the remaining queue back. The Consumer takes each task, maps its type string onto
 * TasksTypes, and runs the matching server request or command object; many branches count attempts
 * and put a failed task back through addTask until a limit is reached. Bound clients reach the
 * same queue through LocalBinder to add tasks, clear it or read its size while the consumer runs.
 */
package com.CalviTia.Services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.CalviTia.Commands.ContentLabelUpdatedCmd;
import com.CalviTia.Commands.DeleteContentCommand;
import com.CalviTia.Commands.DeleteSpaceCommand;
import com.CalviTia.Commands.EditSpaceCommand;
import com.CalviTia.Commands.EditSpaceImageCommand;
import com.CalviTia.Commands.EditSpacePermissionCmd;
import com.CalviTia.Commands.MoveContentCommand;
import com.CalviTia.Commands.MoveSpaceCommand;
import com.CalviTia.Commands.NewContentCommand;
import com.CalviTia.Commands.NewSpaceCommand;
import com.CalviTia.Commands.RenameSpaceCommand;
import com.CalviTia.Commands.ShareSpaceCommand;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.LockStatus;
import com.CalviTia.Entities.ServerResponse;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Entities.User;
import com.CalviTia.Managers.AnnotationsManager;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.DigestHttpCon;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Quiz.QuizManager;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.NotificationMangerUtil;
import com.CalviTia.Utils.QueueSerializer;
import com.CalviTia.Utils.SerializeDeSerialize;
import com.CalviTia.Utils.SpaceViewHelper;
import com.CalviTia.Utils.Unzipper;
import com.CalviTia.Wrappers.ServerResponseWrapper;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.MainActivity;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingQueueService extends Service {
	final Logger LOG = LoggerFactory.getLogger(BlockingQueueService.class);
	/**
	 * Static context assigned in each onCreate from AppAktvtyStatus; the consumer thread uses it
	 * only in the createQuiz branch, to load the retry and failure strings and show toasts.
	 */
	private static Context ctx;

	/**
	 * Worker thread and the Runnable it runs. onStartCommand replaces them only when the thread is
	 * null or has ended, so at most one consumer started by this instance takes from pBq at a
	 * time.
	 */
	Thread thread;
	Consumer c;

	/**
	 * Loop condition for the consumer thread, written from the main thread in onDestroy; volatile
	 * makes that write visible to the loop. Clearing it alone does not wake a thread blocked in
	 * take(), which is why onDestroy also interrupts the thread.
	 */
	private volatile boolean threadShouldExecute = true;
	/**
	 * Shared between the binder clients (addTask, clearQueue, getQueueSize) and the consumer
	 * thread. PriorityBlockingQueue grows as needed, so put never blocks and the head is the task
	 * the comparator ranks first, not the oldest one.
	 */
	PriorityBlockingQueue<Task> pBq;

	SpaceViewHelper spcHlpr;
	SerializeDeSerialize sRdSr;
	/**
	 * Static and replaced by consume on every task, so run's isAlive check and handleQuizFromTool
	 * both use whichever instance consume created last.
	 */
	private static ServerRequests sr;
	FileManager fm;
	Navigator nav;
	AnnotationsManager am;
	BuddyPreferences bdpref;
	/**
	 * Read in onStartCommand together with the matching flags of UploadDownloadQueue and
	 * XMPPService to decide whether ExecuteBind has to run.
	 */
	public static boolean serviceStarted;

	// LocalBinder object
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same LocalBinder, which hands out a direct reference to this
		// service; this works only for clients in the same process.
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The 50 is only the starting capacity; the queue holds any number of tasks.
		pBq = new PriorityBlockingQueue<Task>(50, Task.priorityComparator);
		threadShouldExecute = true;

		bdpref = new BuddyPreferences(this);
		spcHlpr = SpaceViewHelper.getInstance(this);
		sRdSr = SerializeDeSerialize.getInstance(this);
		// A first ServerRequests so sr is set before the consumer thread first calls sr.isAlive()
		// in run.
		sr = new ServerRequests(this);
		nav = Navigator.getInstance(this);

		try {
			
			// Saved tasks go back into pBq before any consumer exists, so they are ordered
			// together with new tasks. The file name must match the one onDestroy writes. A
			// JSONException skips the map deserialization but the service still starts with
			// whatever was loaded.
			QueueSerializer.deserilaizeQueue(pBq, "taskQueue.txt", this);

			LOG.info("nuw- DeSerialize MAps @BlockingQueueService");
			sRdSr.deserialize();

		} catch (JSONException e) {

			e.printStackTrace();
		}
		ctx = AppAktvtyStatus.getMintAppContext();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		LOG.trace(String.format("onStartCommand started, startId: %s", startId));

		Notification note = NotificationMangerUtil.getInstance().createMintNotification(this);
		// Makes the service a foreground service with a visible notification on every start
		// command; onDestroy removes it again with stopForeground(true).
		startForeground(1337, note);

		// A Consumer and thread are created only when none is running, so one thread takes from pBq.
		if (thread == null || !thread.isAlive()) {
			c = new Consumer(pBq);
			// Reset before the new thread starts so the loop condition is true even if a flag from
			// an earlier stop is still set.
			threadShouldExecute = true;
			thread = new Thread(c);
			thread.start();
		}

		// Only while the main activity has not been destroyed: if any of the three services
		// reports it has not started, ExecuteBind runs with three true arguments; otherwise
		// nothing is bound here.
		if (!MainActivity.mainOnDestroy) {
			LOG.debug(String.format("BlockingQueueService Service started: %b", serviceStarted));
			LOG.debug(String.format("UploadDownloadQueue serviceStarted: %b ",
					UploadDownloadQueue.serviceStarted));
			if (!serviceStarted || !UploadDownloadQueue.serviceStarted
					|| !XMPPService.serviceStarted) {
				ExecuteBind eb = new ExecuteBind(this);
				eb.execute(true, true, true);
			}
		}

		// Runs on every start command, whether or not a new consumer thread was created.
		AppAktvtyStatus.restoreMintToForeground();

		// this will ensure is the service is killed by OS it will be restarted
		// with null intent
		return Service.START_STICKY;
	}

	/**
	 * Gives bound clients this service instance so they can call addTask, clearQueue and
	 * getQueueSize directly.
	 */
	public class LocalBinder extends Binder {
		public BlockingQueueService getService() {
			LOG.info("BlockingQueueService started");
			return BlockingQueueService.this;
		}
	}

	/**
	 * Entry point both for clients and for the consumer's own retries. A createQuiz task, when a
	 * user name is stored, is first added to the task index under its content id and given status
	 * "addtask" so its state can be followed before it runs. Other task types go straight into the
	 * queue, where the comparator decides how soon it is taken again.
	 */
	public void addTask(Task task) {

		if (task.getType().equals("createQuiz") && !BuddyPreferences.getUserName().isEmpty()) {
			LOG.debug("tsk- quiz- indexTask quiz");

			spcHlpr.addToTaskIndex(task, task.getContentID());

			LOG.debug("tsk- quiz- setTaskStatus() Quiz : addtask");
			LOG.debug("tsk- quiz- setTaskStatus() Quiz : task.getContentID() : "
					+ task.getContentID());
			spcHlpr.updatTaskStatus("addtask", task.getContentID());
		}
		pBq.put(task);
	}

	/**
	 * Shutdown order: drop the foreground notification, unregister the notification broadcast,
	 * clear the loop flag, interrupt the consumer so a blocked take() returns, then write pBq to
	 * the same file onCreate reads and serialize the maps.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		stopForeground(true);
        try {
        	
        	NotificationMangerUtil.getInstance().unregisterNotiicationBrodcast(this);
            LOG.trace("onDestroy started");
            LOG.error("********************BLOCKING QUEUE SERVICE IS FINISHING***********************************");
            // signal the thread to stop
            threadShouldExecute = false;
            if (thread != null) {
                // interrupt does not wait for the thread to finish, so a task the consumer is in
                // the middle of handling is not in pBq when it is written below.
                thread.interrupt();
            }
            LOG.info("nuw- Serialize MAps @BlockingQueueService");
            QueueSerializer.serliazeQueue(pBq, "taskQueue.txt", this);

            // Any exception caught below is only printed; because all steps share one try, a
            // failure while writing the queue also skips this map serialization.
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

	/**
	 * Consumer class is used to consume priority blocking queue of tasks
	 * 
	 * 
	 */
	class Consumer implements Runnable {

		/**
		 * Shadows the service's own nav field; consume reassigns this one, while
		 * handleQuizFromTool in the outer class reads the service's field set in onCreate.
		 */
		Navigator nav = Navigator.getInstance(BlockingQueueService.this);
		/**
		 * Raw type, so take returns Object and every use casts it to Task.
		 */
		private final PriorityBlockingQueue queue;
		private Content cntnt;
		/**
		 * The task consume is handling; set only when the server check in consume passes.
		 */
		private Task currentTask;

		Consumer(PriorityBlockingQueue q) {
			queue = q;
		}

		/**
		 * Loops until threadShouldExecute is false. When sr.isAlive() is false the loop goes round
		 * again at once without taking a task, so queued tasks wait in pBq until the check passes.
		 */
		public  void run() {

			LOG.debug((String.format("threadShouldExecute: %b", threadShouldExecute)));

                while (threadShouldExecute) {

                    try {

                        if (sr.isAlive()) {
                            if (queue != null) {
                                // BLOCKING
                                Object QT = queue.take();

                                if (QT != null) {
                                    // For createQuiz tasks the status moves to "notconsume" here,
                                    // before consume sets "consume" and later "inprogress", "done"
                                    // or "destroy".
                                    if (((Task) QT).getType().equals("createQuiz")) {
                                        LOG.debug("tsk- quiz- setTaskStatus() Quiz : notconsume");
                                        LOG.debug("tsk- quiz- setTaskStatus() Quiz : (Task) QT).getContentID() : "
                                                + ((Task) QT).getContentID());
                                        LOG.debug("tsk- quiz- setTaskStatus() Quiz : (Task) QT).getfileName() : "
                                                + ((Task) QT).getfileName());

                                        // The content looked up here is stored in the cntnt
                                        // field. A non-numeric
                                        // space id throws and is handled by the catch-all below,
                                        // which drops the task.
                                        cntnt = nav.getContentByServerIDAndLocalSpaceId(((Task) QT)
                                                .getContentID(), Integer
                                                .parseInt(((Task) QT).getSpaceID()));

                                        spcHlpr.updatTaskStatus("notconsume", ((Task) QT)
                                                .getContentID());
                                    }
                                    // Runs the task on this thread. Any exception thrown inside
                                    // consume reaches the handlers below, which only log it; the
                                    // task being handled is not put back into the queue.
                                    consume(QT);
                                }
                            }

                        }

                    } catch (InterruptedException e) {
                        // An interrupt that did not come with a cleared flag only logs, and the
                        // loop continues with the next take.
                        LOG.error(
                                "Error BlockingQueueService consuming task InterruptedException Cause : ",
                                e.getCause());
                        LOG.error(
                                "Error BlockingQueueService consuming task InterruptedException Message : ",
                                e.getMessage());
                        LOG.error(
                                "Error BlockingQueueService consuming task InterruptedException",
                                e);
                    } catch (NullPointerException e) {
                        LOG.error(
                                "Error BlockingQueueService consuming task NullPointerException Cause : ",
                                e.getCause());
                        LOG.error(
                                "Error BlockingQueueService consuming task NullPointerException Message : ",
                                e.getMessage());
                        LOG.error(
                                "Error BlockingQueueService consuming task NullPointerException",
                                e);
                    } catch (IllegalArgumentException e) {
                        LOG.error(
                                "Error BlockingQueueService consuming task IllegalArgumentException Cause : ",
                                e.getCause());
                        LOG.error(
                                "Error BlockingQueueService consuming task IllegalArgumentException Message : ",
                                e.getMessage());
                        LOG.error(
                                "Error BlockingQueueService consuming task IllegalArgumentException",
                                e);
                    } catch (Exception e) {
                        // Catch-all keeps the loop running for any other exception. An Error is
                        // not caught and ends the thread, after which the next onStartCommand sees
                        // a dead thread and starts a new consumer.
                        LOG.error(
                                "Error BlockingQueueService consuming task Exception Cause : ",
                                e.getCause());
                        LOG.error(
                                "Error BlockingQueueService consuming task Exception Message : ",
                                e.getMessage());
                        LOG.error(
                                "Error BlockingQueueService consuming task Exception",
                                e);
                    }

                }
            LOG.error("===================== Consumption LOOP is broken =======");
            LOG.error("======= threadShouldExecute = will be equal = false ");
            // The loop ends only because onDestroy ran; it already saved the queue and the maps.
            // Running it again here saved the queue it had just emptied over that file.
            LOG.error("===================== Consumption LOOP is broken =======");

        }

		/**
		 * consume(Object object) method instantiate dependency classes and
		 * gives job to its worker class
		 * 
		 * 
		 * 
		 * @param object
		 *            , is of type object here
		 */
		void consume(Object object) {
			// Fresh helpers are built for every task; the new ServerRequests also replaces the
			// static sr that run and handleQuizFromTool use.
			nav = Navigator.getInstance(BlockingQueueService.this);
			fm = FileManager.getInstance(nav, BlockingQueueService.this);

			sr = new ServerRequests(BlockingQueueService.this);
			am = new AnnotationsManager(BlockingQueueService.this, nav);

			// if we receive Which types of task?
			// set the tag accordingly and invoke suitable action

			Task t = (Task) object;

			// for exception handling for task type :
			// this method should be called at the begin of the task
			printTaskInfo(t);

			// Checked again on the new ServerRequests. If this fails, the else branch at the end
			// puts the task back without running it or counting an attempt.
			if (sr.isAlive()) {
				setCurrentTask(t);

				// set quiz mode
				if (getCurrentTask().getType().equals("createQuiz")) {
					LOG.debug("tsk- quiz- setTaskStatus() Quiz : consume");
					spcHlpr.updatTaskStatus("consume", t.getContentID());
				}

				// Null when the type string matches no TasksTypes constant; such a task is logged
				// below and not re-added.
				TasksTypes type = getTaskType(t);

				if(type != null) {
					
					switch (type) {
						/*
						 * [Note #1] To prevent the service from checking for tasks that
						 * automatically incremented in the case statements : e.g. : NewContentCmd :
						 * NewContentCommand
						 */
						// For Annotations

						case uploadSingleAnnot:
							// Retry pattern used by many branches: read the attempt count, add
							// one, store it, and re-add the task only if it failed and the new
							// count is at most 10. A task that starts at 0 fails with counts 1 to
							// 10 and is re-added each time; the attempt that sets 11 is the last,
							// so it runs at most 11 times.
							int trials = t.getNoOfTrials();

							LOG.debug(String.format("uploadSingleAnnot Task Trials: %d", (trials)));
							t.setNoOfTrials(++trials);
							LOG.debug(String.format("uploadSingleAnnot Task Trials after inc: %d",
									(trials)));
							LOG.debug(String.format("t.getContentID(): %s", t.getContentID()));
							// Passes 1 as the first argument; updateSingleAnnot passes 2 for the
							// same content id.
							boolean taskDone = am.syncAnnotation(1, t.getContentID());
							LOG.debug(String.format("taskdone: %s", taskDone));
							if (!taskDone) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}

							break;

						case uploadAssignmentAnnot:
							int trialsAnnot = t.getNoOfTrials();

							LOG.debug(String.format("uploadAssignmentAnnot Task Trials: %d",
									(trialsAnnot)));
							t.setNoOfTrials(++trialsAnnot);
							LOG.debug(String.format(
									"uploadAssignmentAnnot Task Trials after inc: %d",
									(trialsAnnot)));
							LOG.debug(String.format("t.getContentID(): %s", t.getContentID()));
							// Same as uploadSingleAnnot but also passes the task's link to the
							// assignment sync.
							boolean taskDoneAssignAnnot = am.syncAssignmentAnnotation(1,
									t.getContentID(), t.getLink());
							LOG.debug(String.format("taskdone: %s", taskDoneAssignAnnot));
							if (!taskDoneAssignAnnot) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}

							break;

						case updateSingleAnnot:
							// No attempt counting here; a failed update is only logged and the
							// task is not re-added.
							boolean taskDone1 = am.syncAnnotation(2, t.getContentID());
							LOG.debug(String.format("taskdone: %b", taskDone1));

							break;

						case updateSingleAnnotWithoutLocalID:

							// The task's file name carries the annotation as JSON text. A parse
							// failure leaves result null, which only marks the logged outcome as
							// false; this branch never re-adds the task.
							String result = null;
							JSONObject jObj;
							try {
								String s = t.getfileName();
								jObj = new JSONObject(s);
								LOG.debug("Annotation Json " + jObj.toString());

								result = sr.editAnnotation(jObj);

							} catch (JSONException e) {

								e.printStackTrace();
							}

							boolean taskDone14 = (result == null) ? false : true;
							LOG.debug(String.format("taskdone: %b", taskDone14));

							break;

						case downloadAnnots:
							LOG.info("task: downloadAnnots");
							// Neither the outcome of the download nor any exception-free failure
							// is checked; the task is not re-added.
							am.downloadAnnotations(t.getContentID(), t.getSpaceID());

							break;

						case deleteAnnots:
							LOG.info("task: deleteAnnots");
							/* [Note #1] */
							int trials10 = t.getNoOfTrials();

							LOG.debug(String.format("deleteAnnots Task Trials: %d", (trials10)));
							t.setNoOfTrials(++trials10);
							LOG.debug(String.format("deleteAnnots Task Trials after inc: %d",
									(trials10)));

							boolean taskDone10 = am.deleteAnnotation(t.getContentID());
							if (!taskDone10) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}

							break;

						case CheckUpdates:
							LOG.info("task: Check Update");
							boolean taskDone2 = false;
							// Runs only when the local space exists and has a non-empty server id,
							// then asks nav to compare that server id with the task's space
							// timestamp; the outcome is only logged.
							Space spc = nav.getSpaceByLocalID(Integer.valueOf(t
									.getSpaceID()));
							if (spc != null) {
								if (spc.getServerSpaceId() != null
										&& !spc.getServerSpaceId().isEmpty()) {
									taskDone2 = nav.checkSpaceUpdates(nav
											.getSpaceByLocalID(
													Integer.valueOf(t
															.getSpaceID()))
											.getServerSpaceId(), t
											.getSpaceTimeStamp());
								}
								LOG.debug(String.format(
										"CheckUpdates TaskDone: %b", taskDone2));
							}
							break;

						case NewSpaceCmd:

							LOG.info("task: NewSpaceCmd");

							// This and the other command-object branches build a command with the
							// service as context and the task's ids, then call execute. Only
							// NewContentCmd uses the returned value, to decide on a retry; the
							// others store it without further use.
							boolean taskdone42 = new NewSpaceCommand(
									BlockingQueueService.this, t.getSpaceID())
									.execute();
							LOG.debug(String.format("NewSpace TaskDone: %b",
									taskdone42));
							break;

						case NewContentCmd:
							LOG.info("task: NewContentCmd");

							/* [Note #1] */
							int trials55 = t.getNoOfTrials();

							LOG.debug(String.format("NewContentCmd Task Trials: %d", (trials55)));
							t.setNoOfTrials(++trials55);
							LOG.debug(String.format("NewContentCmd Task Trials after inc: %d",
									(trials55)));

							// execute returning false counts as a failed attempt and follows the
							// same 10-attempt retry rule as uploadSingleAnnot.
							if (!new NewContentCommand(
									BlockingQueueService.this,
									t.getContentID(), t.getSpaceID()).execute()) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}

							break;

						case DeleteSpaceCmd:
							LOG.info("task: DeleteSpaceCmd");

							boolean taskdone55 = new DeleteSpaceCommand(
									BlockingQueueService.this, t.getSpaceID())
									.execute();

							break;

						case DeleteContentCmd:
							LOG.info("task: DeleteContentCmd");

							boolean taskdone56 = new DeleteContentCommand(
									BlockingQueueService.this,
									t.getContentID(), t.getSpaceID())
									.execute();

							break;

						case MoveSpaceCmd:
							LOG.info("task: MoveSpaceCmd");

							boolean taskdone57 = new MoveSpaceCommand(
									BlockingQueueService.this, t.getSpaceID(), t
									.getParentSpaceID()).execute();

							break;

						case MoveContentCmd:
							LOG.info("task: MoveContentCmd");

							boolean taskdone58 = new MoveContentCommand(
									BlockingQueueService.this,
									t.getContentID(), t.getParentSpaceID(), t
									.getSpaceID()).execute();

							break;

						case ShareSpaceCmd:
							LOG.info("task: ShareSpaceCmd");
							LOG.debug(String
									.format("shared space: %s", t.getSpaceID()));

							boolean taskdone59 = new ShareSpaceCommand(
									BlockingQueueService.this, t.getSpaceID())
									.execute();

							break;

						case RenameSpaceCmd:
							LOG.info("task: RenameSpaceCmd");
							LOG.debug(String.format(
									"rename space: %s ,new space name: %s",
									t.getSpaceID(), t.getfileName()));

							boolean taskdone60 = new RenameSpaceCommand(
									BlockingQueueService.this, t.getSpaceID(), t
									.getfileName()).execute();

							break;

						case EditSpaceCmd:
							LOG.info("task: EditSpaceCmd");
							LOG.debug(String
									.format("edit space: %s", t.getSpaceID()));

							boolean taskdone61 = new EditSpaceCommand(
									BlockingQueueService.this, t.getSpaceID())
									.execute();

							break;

						case EditSpaceImageCmd:
							LOG.info("task: EditSpaceImageCmd");
							LOG.debug(String.format("edit space image: %s",
									t.getSpaceID()));

							boolean taskdone62 = new EditSpaceImageCommand(
									BlockingQueueService.this, t.getSpaceID())
									.execute();

							break;

						case ContentLabelUpdatedCmd:
							LOG.info("task: ContentLabelUpdatedCmd");
							LOG.debug(String.format(
									" update content: %s , with label: %s", t
											.getContentID(), t.getfileName()));

							boolean taskdone63 = new ContentLabelUpdatedCmd(
									BlockingQueueService.this,
									t.getContentID(), t.getfileName(),
									t.getSpaceID()).execute();

							break;

						case EditPermissionCmd:
							LOG.info("task: EditPermissionCmd");
							LOG.debug(String.format(
									"edit space permission: %s", t.getSpaceID()));

							// The file name must hold a decimal number for Long.parseLong;
							// anything else throws NumberFormatException, which reaches run's
							// handler and drops the task.
							boolean taskdone64 = new EditSpacePermissionCmd(
									BlockingQueueService.this, t.getSpaceID(),
									Long.parseLong(t.getfileName())).execute();

							break;

						case CreateSpace:
							LOG.info("task: CreateSpace");
							LOG.debug(String.format("CreateSpace name: %s",
									t.getfileName()));

							// Both this space and the parent at the next lookup must exist
							// locally; a missing one throws NullPointerException when its fields
							// are read, which reaches run's handler and the task is not re-added.
							Space spc11 = nav.getSpaceByLocalID(Integer
									.parseInt(t.getSpaceID()));
							LOG.debug(String.format("Create Space: %s", spc11));
							/* [Note #1] */
							int trials10000 = t.getNoOfTrials();

							LOG.debug(String.format("CreateSpace Task Trials: %d",
									(trials10000)));
							t.setNoOfTrials(++trials10000);
							LOG.debug(String.format(
									"CreateSpace Task Trials after inc: %d",
									(trials10000)));
							// Get parent space via parent space id
							Space spcParent = nav.getSpaceByLocalID(Integer
									.parseInt(t.getParentSpaceID()));
							String createSpaceResult = null;
							boolean taskdone2 = false;
							// Without a parent server id nothing is sent and the attempt counts as
							// failed, so the task is retried until the parent has been created on
							// the server or the limit is reached.
							if (spcParent.getServerSpaceId() != null) {
								// Sends the task's file name as the new space name, the parent's
								// server id, the user id and this space's objective, label and
								// type, plus two fixed string arguments.
								createSpaceResult = sr.createSpaceWithLabel(
										t.getfileName(), "150",
										spcParent.getServerSpaceId(),
										bdpref.getUserID(), "false",
										spc11.getObjective(),
										spc11.getSpaceLabel(),
										spc11.getSpaceType());
								ServerResponse res31 = null;
								// A response counts only if it is not null, not the text "null",
								// and not the timeout code from DigestHttpCon once trimmed; only
								// then is it parsed.
								if (createSpaceResult != null
										&& !createSpaceResult.equals("null")
										&& !createSpaceResult.trim().equals(String.valueOf(DigestHttpCon.TIME_OUT_ERROR))) {
									try {
										res31 = ServerResponseWrapper
												.wrapResponse(new JSONObject(
														createSpaceResult));
									} catch (JSONException e) {
										e.printStackTrace();
									}

									// Success means the response parsed and its object id,
									// trimmed, is not "-1". The local space then gets that object
									// id as its server id, and both the space and its parent get
									// the response timestamp before the updateUI broadcast.
									taskdone2 = (res31 == null || res31.getObjectId().trim().equals("-1")) ? false
											: true;
									if (taskdone2) {
										nav.updateServerSpaceIdByLocalId(
												Integer.valueOf(t.getSpaceID()),
												res31.getObjectId());
										// timestamps
										nav.updateSpaceTimeStampByLocalId(
												Integer.valueOf(t.getSpaceID()),
												res31.getTimeStamp());
										nav.updateSpaceTimeStampByLocalId(
												Integer.valueOf(t
														.getParentSpaceID()),
												res31.getTimeStamp());

										// update UI
										Intent intent = new Intent();
										intent.setAction("updateUI");
										sendBroadcast(intent);

										res31.getObjectId().trim();
									}

								}
							}
							// Same retry rule as the other counted branches: re-added while the
							// incremented count is at most 10.
							if (!taskdone2) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}

							break;

						case RenameSpace:
							LOG.info("task: RenameSpace ");
							LOG.debug(String.format("t.getSpaceID(): %s",
									t.getSpaceID()));
							LOG.debug(String.format("t.getfileName(): %s",
									t.getfileName()));

							ServerResponse result11;
							// Space
							Space spcRename = nav.getSpaceByLocalID(Integer.valueOf(t
									.getSpaceID()));
							boolean taskdone23 = false;
							if (spcRename.getServerSpaceId() != null
									&& !spcRename.getServerSpaceId().isEmpty()) {
								result11 = sr.renameSpace(spcRename.getServerSpaceId(),t.getfileName(), bdpref.getUserID());

								// Success requires a response whose error code, trimmed, is "2".
								// On success the parent (local parent id parsed as int) and the
								// space itself get the response timestamp. This branch does not
								// count attempts or re-add the task.
								taskdone23 = (result11 == null) ? false
										: (result11.equals("null") || result11.equals(String.valueOf(DigestHttpCon.TIME_OUT_ERROR)) || !result11
												.getErrorCode().trim()
												.equals("2")) ? false : true;

								if (taskdone23 == true) {
									nav.updateSpaceTimeStampByLocalId(Integer
											.parseInt(spcRename.getLocalParentSpaceId()),
											result11.getTimeStamp());
									nav.updateSpaceTimeStampByLocalId(
											spcRename.getLocalSpaceId(),
											result11.getTimeStamp());

								}
							}
							LOG.debug(String.format(
									"RenameSpace taskDone: %b", taskdone23));
							break;

						case DeleteContent:
							LOG.info("DeleteContent Task");
							LOG.debug(String.format("t.getContentID(): %s",
									t.getContentID()));
							LOG.debug(String.format("t.getSpaceID(): %s",
									t.getSpaceID()));

							/* [Note #1] */
							int trials1000 = t.getNoOfTrials();

							LOG.debug(String.format(
									"DeleteContent Task Trials: %d", (trials1000)));
							t.setNoOfTrials(++trials1000);
							LOG.debug(String
									.format("DeleteContent Task Trials after inc: %d",
											(trials1000)));

							ServerResponse result1 = null;
							// First used as an input check: with a missing or empty content or
							// space id the server is not called, the attempt still counts, and the
							// task is re-added until the limit. Example: an empty content id fails
							// on counts 1 to 10, is re-added each time, and is dropped after the
							// eleventh attempt.
							boolean taskdone8 = (t.getContentID() == null
									|| t.getContentID().isEmpty()
									|| t.getSpaceID() == null || t.getSpaceID()
									.isEmpty()) ? false : true;
							if (taskdone8) {
								// The task's content and space ids are sent as stored in the task,
								// without the local-to-server lookups other branches do.
								String deleteContentResult = sr.deleteContent(bdpref.getUserID(),t.getContentID(), t.getSpaceID());
								taskdone8 = false;
								if (deleteContentResult != null
										&& !deleteContentResult.equals("null")
										&& !deleteContentResult.equals(String.valueOf(DigestHttpCon.TIME_OUT_ERROR))) {
									try {
										result1 = ServerResponseWrapper
												.wrapResponse(new JSONObject(
														deleteContentResult));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									taskdone8 = (result1 != null && result1.getErrorCode().trim()
											.equals("2")) ? true : false;
								}

								if (taskdone8) {
									// On error code "2" the space gets the response timestamp and
									// the trimmed content id is removed from the list kept under
									// BuddyPreferences.getDeletedContents, which is then saved
									// back.
									nav.updateSpaceTimeStamp(t.getSpaceID(),result1.getTimeStamp());

									LOG.debug(String
											.format("DeletedContents before deleting content: %s",
													bdpref.getDeletedContents()));
									ArrayList<String> conts = bdpref
											.getDeletedContents();
									conts.remove(t.getContentID().trim());
									bdpref.setDeletedContents(conts);
									LOG.debug(String
											.format("DeletedContents after deleting space: %s",
													bdpref.getDeletedContents()));
								}
							}
							if (!taskdone8) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}
							LOG.debug(String
									.format("DeleteContent taskDone: %b",
											taskdone8));

							break;

						case DeleteSpace:
							LOG.info("task: DeleteSpace");
							LOG.debug(String.format("t.getSpaceID(): %s",
									t.getSpaceID()));

							ServerResponse result2 = null;
							boolean taskdone2300 = false;
							// The parent id must be non-null even though only the space id goes to
							// the server; the parent id is used afterwards to update the parent's
							// timestamp.
							if (t.getSpaceID() != null
									&& t.getParentSpaceID() != null
									&& !t.getSpaceID().isEmpty()) {
								String deleteSpaceResult = sr.deleteSpace(bdpref.getUserID(),t.getSpaceID());
								if (deleteSpaceResult != null
										&& !deleteSpaceResult.equals("null")
										&& !deleteSpaceResult.equals(String.valueOf(DigestHttpCon.TIME_OUT_ERROR))) {
									try {
										result2 = ServerResponseWrapper
												.wrapResponse(new JSONObject(
														deleteSpaceResult));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									taskdone2300 = (result2 != null && result2.getErrorCode().trim()
											.equals("2")) ? true : false;
								}

								if (taskdone2300 == true) {
									// Update Parent Space
									nav.updateSpaceTimeStamp(t
											.getParentSpaceID(),
											result2.getTimeStamp());

									LOG.debug(String
											.format("DeletedSpaces before deleting space: %s",
													bdpref.getDeletedSpaces()));

									// On success the trimmed space id is removed from the list
									// kept under getDeletedSpaces and the list is saved back. No
									// attempt is counted and the task is not re-added on failure.
									ArrayList<String> applications = bdpref
											.getDeletedSpaces();

									applications.remove(t.getSpaceID().trim());

									bdpref.setDeletedSpaces(applications);

									LOG.debug(String
											.format("DeletedSpaces after deleting space: %s",
													bdpref.getDeletedSpaces()));

								}
							}
							LOG.debug(String
									.format("DeleteSpace taskDone: %s",
											taskdone2300));
							break;

						case MoveSpace:
							LOG.info("task: MoveSpace");

							ServerResponse result4 = null;
							boolean taskdone24 = false;
							Space movedSpace = nav.getSpaceByLocalID(Integer
									.valueOf(t.getSpaceID()));
							Space spcParentM = nav.getSpaceByLocalID(Integer
									.valueOf(t.getParentSpaceID()));
							// Both the moved space and its new parent need non-empty server ids
							// before the move is sent; either space missing locally throws
							// NullPointerException before this check.
							if (movedSpace.getServerSpaceId() != null
									&& !movedSpace.getServerSpaceId()
											.isEmpty()
									&& spcParentM.getServerSpaceId() != null
									&& !spcParentM.getServerSpaceId()
											.isEmpty()) {
								String moveSpaceResult = sr.moveSpace(bdpref.getUserID(),movedSpace.getServerSpaceId(),spcParentM.getServerSpaceId());
								if (moveSpaceResult != null
										&& !moveSpaceResult.equals("null")
										&& !moveSpaceResult.equals(String.valueOf(DigestHttpCon.TIME_OUT_ERROR))) {
									try {
										result4 = ServerResponseWrapper
												.wrapResponse(new JSONObject(
														moveSpaceResult));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									taskdone24 = (result4 != null && result4.getErrorCode()
											.trim().equals("2")) ? true: false;
								}

								// The old parent comes from getMovedSpaceParent and the new one
								// from getParentSpaceID; both get the response timestamp. No retry
								// on failure.
								if (taskdone24 == true) {
									// Update Moved Space old parent
									nav.updateSpaceTimeStampByLocalId(Integer
											.valueOf(t.getMovedSpaceParent()),
											result4.getTimeStamp());
									// Update Moved Space new Parent
									nav.updateSpaceTimeStampByLocalId(Integer
											.valueOf(t.getParentSpaceID()),
											result4.getTimeStamp());

								}
							}

							LOG.debug(String.format("MoveSpace taskDone: %b",
									taskdone24));

							break;

						case MoveContent:
							LOG.info("task: MoveContent");

							ServerResponse result5 = null;
							boolean taskdone25 = false;
							Content cntObj = nav.getContentByLocalID(Integer
									.valueOf(t.getContentID()));
							if (cntObj != null) {
								// getSpaceID is the source and getParentSpaceID the target, each
								// turned into a server id inline; a missing space throws
								// NullPointerException, handled in run.
								String moveContentResult = sr.moveContent(
										bdpref.getUserID(),cntObj.getServerContentID(),
												nav.getSpaceByLocalID(
												Integer.valueOf(t.getSpaceID()))
														.getServerSpaceId(),
												nav.getSpaceByLocalID(
												Integer.valueOf(t
														.getParentSpaceID()))
														.getServerSpaceId());

								if (moveContentResult != null
										&& !moveContentResult.equals("null")
										&& !moveContentResult.equals(String.valueOf(DigestHttpCon.TIME_OUT_ERROR))) {
									try {
										result5 = ServerResponseWrapper
												.wrapResponse(new JSONObject(
														moveContentResult));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									taskdone25 = (result5 != null && result5.getErrorCode().trim()
											.equals("2")) ? true : false;
								}

								// Both the source and target spaces get the response timestamp. No
								// attempts are counted and the task is not re-added.
								if (taskdone25 == true) {
									// Update moved content old parent
									nav.updateSpaceTimeStampByLocalId(Integer
											.valueOf(t.getSpaceID()), result5
											.getTimeStamp());
									// Update moved content to new parent
									nav.updateSpaceTimeStampByLocalId(Integer
											.valueOf(t.getParentSpaceID()),
											result5.getTimeStamp());

								}
							}
							LOG.debug(String.format("MoveContent taskDone: %b",
									taskdone25));

							break;

						case AddUserImage:
							boolean taskdone26 = false;
							/* [Note #1] */
							int trials100 = t.getNoOfTrials();

							LOG.debug(String.format("AddUserImage Task Trials: %d ",
									(trials100)));
							t.setNoOfTrials(++trials100);
							LOG.debug(String.format(
									"AddUserImage Task Trials after inc: %d",
									(trials100)));

							// Success depends only on this upload result; problems with the local
							// file moves below are printed and do not affect the retry decision.
							User result6file = fm.uploadUserImage(t.getLink());

							if (result6file != null) {
								taskdone26 = true;
								String destDirectory = Environment
										.getExternalStorageDirectory()
										.toString()
										.concat("/")
										.concat(getString(R.string.app_name))
										.concat("/")
										.concat(bdpref.getUserName())
										.concat("/")
										.concat("UserImages/");

								LOG.debug(String.format("FM destDirectory: %s",
										destDirectory));

								String currentPath = t.getLink();
								File oldF = new File(currentPath);

								// Create missing folders if not exists
								File destF = new File(destDirectory);
								destF.mkdirs();

								// Builds the local copy's path from external storage, app name,
								// user name and the returned user id. For app name A, user name u
								// and user id 7 it gives <external>/A/u/UserImages/img7.pngA, with
								// the app name appended after the extension.
								String newPath = Environment
										.getExternalStorageDirectory()
										.toString()
										.concat("/")
										.concat(getString(R.string.app_name))
										.concat("/")
										.concat(bdpref.getUserName())
										.concat("/")
										.concat("UserImages/img")
										.concat(result6file.getUserID()
												.trim())
										.concat(".png")
										.concat(getString(R.string.app_name));
								File oldFLc = new File(newPath);

								try {
									// Copies first and deletes the original only if the copy did
									// not throw, so a failed copy leaves the original file in
									// place.
									fm.copyDirectory(oldF, oldFLc);
									fm.deleteCertainFile(t.getLink());
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if (!taskdone26) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}
							break;

						case EditUserImage:
							boolean taskdone100 = false;
							/* [Note #1] */
							int trials200 = t.getNoOfTrials();

							LOG.debug(String.format("EditUserImage Task Trials: %d",
									(trials200)));
							t.setNoOfTrials(++trials200);
							LOG.debug(String.format(
									"EditUserImage Task Trials after inc: %d",
									(trials200)));

							// Same flow as AddUserImage, calling editUserImage instead; the
							// resulting path and file handling are identical.
							User result7File = fm.editUserImage(t.getLink());

							if (result7File != null) {
								taskdone100 = true;
								String destDirectory = Environment
										.getExternalStorageDirectory()
										.toString()
										.concat("/")
										.concat(getString(R.string.app_name))
										.concat("/")
										.concat(bdpref.getUserName())
										.concat("/")
										.concat("UserImages/");

								LOG.debug(String.format("FM destDirectory: %s",
										destDirectory));
								String currentPath = t.getLink();
								File oldF = new File(currentPath);

								// Create missing folders if not exists
								File destF = new File(destDirectory);
								destF.mkdirs();

								String newPath = Environment
										.getExternalStorageDirectory()
										.toString()
										.concat("/")
										.concat(getString(R.string.app_name))
										.concat("/")
										.concat(bdpref.getUserName())
										.concat("/")
										.concat("UserImages/img")
										.concat(result7File.getUserID()
												.trim())
										.concat(".png")
										.concat(getString(R.string.app_name));
								File oldFLc = new File(newPath);

								try {
									fm.copyDirectory(oldF, oldFLc);
									fm.deleteCertainFile(t.getLink());
								} catch (IOException e) {
									e.printStackTrace();
								}

							}
							if (!taskdone100) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}
							break;

						case createQuiz: {

							LOG.info("task: createQuiz");

							/* [Note #1] */
							int trials2000 = t.getNoOfTrials();
							LOG.debug(String.format(
									"createQuiz Task Trials: %d", (trials2000)));
							t.setNoOfTrials(++trials2000);

							LOG.debug(String
									.format("createQuiz Task Trials after inc: %d",
											(trials2000)));

							boolean taskdone1 = false;

							int localSpaceId = Integer.parseInt(t
									.getSpaceID());

							Space currentSpace = nav
									.getSpaceByLocalID(localSpaceId);

							if (currentSpace != null) {
								if (currentSpace.getServerSpaceId() != null
										&& !currentSpace.getServerSpaceId()
												.trim().isEmpty()) {

									QuizManager qManager = new QuizManager(
											BlockingQueueService.this);

									// Quizzes made with the quiz tool are zipped and uploaded by
									// handleQuizFromTool; others are sent by sr.createQuiz with
									// the task's link.
									boolean isCreatedFromtool = qManager
											.isCreatedFromQuizTool(t
													.getContentID());

									String resultString = "";

									LOG.debug("tsk- quiz- setTaskStatus() : quiz -> inprogress");
									spcHlpr.updatTaskStatus("inprogress", t
											.getContentID());

									if (isCreatedFromtool) {

										resultString = handleQuizFromTool(t,
												currentSpace.getServerSpaceId());
									} else {

										resultString = sr.createQuiz(
												currentSpace.getServerSpaceId(),
												t.getLink());
									}

									String quizname = "";
									String quizServerId = "";

									try {

										Content cnt = null;

										// A null response or the text "null" marks the task
										// "destroy" and counts as a failed attempt.
										if ((resultString == null)
												|| (resultString.trim()
														.equals("null"))) {
											LOG.debug("tsk- quiz- setTaskStatus() : quiz -> -2- destroy");
											spcHlpr.updatTaskStatus("destroy",
													t.getContentID());
											taskdone1 = false;

											if (resultString != null) {
												LOG.debug("tsk- quiz- -> -2- result : "
														+ resultString);
											} else {
												LOG.debug("tsk- quiz- result is Null");
											}
										}

										else {
											ServerResponse res3 = new ServerResponse();

											res3 = ServerResponseWrapper
													.wrapResponse(new JSONObject(
															resultString));

											// An object id of "0" is treated as a failed creation.
											if ((res3 == null)
													|| res3.getObjectId()
															.equals("0")) {

												LOG.debug("tsk- quiz- setTaskStatus() : quiz -> -1- destroy");
												spcHlpr.updatTaskStatus("destroy",
														t.getContentID());
												taskdone1 = false;

												LOG.error("tsk- quiz- -1- response.getErrorCode() : "
														+ (res3 != null ? res3.getErrorCode() : null));
												LOG.error("tsk- quiz- -1- response : : "
														+ String.valueOf(res3));

											} else {
												// Fetches the created content from the server to get
												// its name and animation. If that returns null,
												// taskdone1 stays false and the retry logic below
												// treats the attempt as failed.
												cnt = sr.getContentInfoById(
														(res3.getObjectId()),
														currentSpace
																.getServerSpaceId());
												quizServerId = (res3
														.getObjectId());

												if (cnt != null) {
													/**
													 * **************************************Quiz
													 * animation
													 */

													nav.updateContentAnimationIDByLocalID(
															Integer.parseInt(t
																	.getContentID()),
															cnt.getAnimation());

													quizname = cnt.getName();
													nav.updateServerContentIdByLocalId(
															Integer.parseInt(t
																	.getContentID()),
															res3.getObjectId());
													nav.updateContentTimeStampByLocalId(
															Integer.parseInt(t
																	.getContentID()),
															res3.getTimeStamp());

													// Update Content Parent
													// space
													nav.updateSpaceTimeStampByLocalId(
															localSpaceId,
															res3.getTimeStamp());
													nav.updateContentStatusWithLocalID(
															Integer.parseInt(t
																	.getContentID()),
															"true");

													LOG.debug("tsk- quiz- setTaskStatus() : quiz -> -1- done");
													spcHlpr.updatTaskStatus(
															"done",
															t.getContentID());
													taskdone1 = true;

													if (isCreatedFromtool) {
														String destDirectory = Environment
																.getExternalStorageDirectory()
																.toString()
																.concat("/")
																.concat(getString(R.string.app_name))
																.concat("/")
																.concat(bdpref.getUserName())
																.concat("/")
																.concat(nav.getContentByLocalID(Integer.parseInt(t.getContentID())).getName().trim())
																.concat(t.getContentID())
																.concat("zipped/");

														// This must be the folder handleQuizFromTool zipped
														// into. It is built from the local content's name,
														// trimmed, as that method builds it.
														fm.deleteCertainFile(destDirectory);
													}

												} else {
													LOG.debug("tsk- quiz- QUIZ is == NULL");
												}
											}

										}

									} catch (JSONException e) {
										// A response that is not valid JSON marks the task
										// "destroy" and broadcasts updateUI; the retry block below
										// then runs as for any other failure.
										LOG.debug("tsk- quiz- setTaskStatus() : quiz -> -3- destroy");
										spcHlpr.updatTaskStatus("destroy", t
												.getContentID());
										taskdone1 = false;
										// update UI
										Intent intent = new Intent();
										intent.setAction("updateUI");
										sendBroadcast(intent);

										LOG.warn("tsk- quiz- createQuize JSONException"
												+ e);
									}

									if (!taskdone1) {

										// While the incremented count is at most 3 the user sees
										// the retry toast and the task is re-added; because
										// addTask marks createQuiz tasks "addtask" again, the
										// "destroy" status set here is replaced. Example: starting
										// at 0, failures with counts 1, 2 and 3 are re-added, and
										// a failure on the fourth attempt shows the failed toast
										// instead.
										if (t.getNoOfTrials() <= 3) {

											LOG.debug("tsk- quiz- setTaskStatus() : quiz -> -4- destroy");
											spcHlpr.updatTaskStatus(
													"destroy",
													t.getContentID());
											AlertBuilder.showToastFromBackThread(
													ctx,
													String.format(
															ctx.getString(R.string.upload_Retry),
															t.getfileName()),
													Toast.LENGTH_LONG);

											// update UI
											Intent intent = new Intent();
											intent.setAction("updateUI");
											sendBroadcast(intent);

											addTask(t);
										}

										else {
											LOG.debug("tsk- quiz- setTaskStatus() : quiz -> -5- destroy");
											// The task's file name is shown, as in the retry
											// toast.
											AlertBuilder.showToastFromBackThread(
													ctx,
													String.format(
															ctx.getString(R.string.upload_Failed),
															t.getfileName()),
													Toast.LENGTH_LONG);
											spcHlpr.updatTaskStatus(
													"destroy",
													t.getContentID());
											// update UI
											Intent intent = new Intent();
											intent.setAction("updateUI");
											sendBroadcast(intent);
										}

									} else {

										// Success sends a "Publish Quiz" analytics event labelled
										// with the quiz name and server id, then broadcasts
										// updateUI.
										EasyTracker easyTracker = EasyTracker
												.getInstance(BlockingQueueService.this);

										easyTracker
												.send(MapBuilder
														.createEvent(
																"Publish Quiz",
																"Publish Quiz",
																"QuizName: "
																		+ quizname
																		+ ", ID: "
																		+ quizServerId,
																null)
														.build());

										// update UI
										Intent intent = new Intent();
										intent.setAction("updateUI");
										sendBroadcast(intent);
									}

								}
							}

						}
							break;

						case submitAnswers:

							LOG.info("task: submitAnswers");

							/* [Note #1] */
							int trials3000 = t.getNoOfTrials();

							LOG.debug(String
									.format("submitAnswers Task Trials: %d",
											(trials3000)));
							t.setNoOfTrials(++trials3000);
							LOG.debug(String
									.format("submitAnswers Task Trials after inc: %d",
											(trials3000)));

							boolean taskdone10 = false;
							// Any response that is not null and does not trim to "null" counts as
							// success; the reply is not parsed further.
							String resultAswrs = sr.answerQuiz(t
									.getContentID(), bdpref.getUserID(), t.getfileName(), "",
									"", t.getLink(), t.getSpaceID(),
									t.getParentSpaceID());
							if (resultAswrs != null
									&& !resultAswrs.trim().equals("null")) {
								taskdone10 = true;
							}

							if (!taskdone10) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}
							break;

						case addAnnotToFav:
							LOG.info("task: addAnnotToFav");

							/* [Note #1] */
							int trials4000 = t.getNoOfTrials();

							LOG.debug(String.format("addAnnotToFav Task Trials: %d",
									(trials4000)));
							t.setNoOfTrials(++trials4000);
							LOG.debug(String
									.format("addAnnotToFav Task Trials after inc: %d",
											(trials4000)));

							boolean taskDone11 = false;
							// Without a content id nothing is sent, the attempt still counts, and
							// the task is re-added until the limit.
							if (t.getContentID() != null
									&& !t.getContentID().isEmpty()) {
								taskDone11 = nav.syncFavAnnotWithServer(t
										.getContentID());
							}
							if (!taskDone11) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}
							break;

						case deleteAnnotFromFav:
							LOG.info("task: deleteAnnotFromFav");

							/* [Note #1] */
							int trials5000 = t.getNoOfTrials();

							LOG.debug(String
									.format("deleteAnnotFromFav Task Trials: %d",
											(trials5000)));
							t.setNoOfTrials(++trials5000);
							LOG.debug(String
									.format("deleteAnnotsfromfav Task Trials after inc: %d",
											(trials5000)));

							boolean taskDone12 = false;
							if (t.getContentID() != null
									&& !t.getContentID().isEmpty()) {
								// Delegates to nav, whose boolean result decides the retry.
								taskDone12 = nav.deleteAnnotFromFavServer(t
										.getContentID());
							}

							LOG.debug(String.format(
									"deleteAnnotsfromfav taskdone: %b",
									taskDone12));

							if (!taskDone12) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}
							break;

						case addSpaceToFavs:
							boolean taskDone6 = false;
							LOG.info("task: addSpaceToFavs");

							/* [Note #1] */
							int trials6000 = t.getNoOfTrials();

							LOG.debug(String
									.format("addSpaceToFavs Task Trials: %d",
											(trials6000)));
							t.setNoOfTrials(++trials6000);
							String resultAddSpcToFav;
							// A space without a server id is not sent and counts as a failed
							// attempt. The raw reply must trim to "2" to count as success.
							Space spcToBeAdded = nav.getSpaceByLocalID(Integer
									.parseInt(t.getSpaceID()));
							if (spcToBeAdded != null) {
								if (spcToBeAdded.getServerSpaceId() != null) {
									resultAddSpcToFav = sr.addSpaceToFavs(
											bdpref.getUserID(),
											spcToBeAdded.getServerSpaceId());
									if (resultAddSpcToFav != null
											&& resultAddSpcToFav.trim().equals(
													"2")) {
										taskDone6 = true;
									}
								}
							}
							if (!taskDone6) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}
							break;

						case removeSpaceFromFavs:
							boolean taskDone21 = false;
							LOG.info("task: removeSpaceFromFavs");

							/* [Note #1] */
							int trials7000 = t.getNoOfTrials();

							LOG.debug(String.format("removeSpaceFromFavs Task Trials: %d",
									(trials7000)));
							t.setNoOfTrials(++trials7000);
							String resultRemoveSpcFromfav;
							Space spcToBeRemoved = nav
									.getSpaceByLocalID(Integer.parseInt(t
											.getSpaceID()));

							// Same rules as addSpaceToFavs, calling the removal request instead.
							if (spcToBeRemoved != null) {
								if (spcToBeRemoved.getServerSpaceId() != null) {
									resultRemoveSpcFromfav = sr
											.removeSpaceFromFavs(
													bdpref.getUserID(),
													spcToBeRemoved
															.getServerSpaceId());
									if (resultRemoveSpcFromfav != null
											&& resultRemoveSpcFromfav.trim()
													.equals("2")) {
										taskDone21 = true;
									}
								}
							}
							if (!taskDone21) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}
							break;

						case EditSpaceLabel:
							LOG.info("task: Edit Space Label ");
							LOG.debug(String.format("t.getSpaceID(): %s", t.getSpaceID()));
							LOG.debug(String.format("t.getfileName(): %s", t.getfileName()));
							ServerResponse result11Edit;
							// Space
							Space spc8000 = nav.getSpaceByLocalID(Integer.valueOf(t.getSpaceID()));
							boolean taskdone23Edit = false;
							// Same success rule and timestamp updates as RenameSpace, without
							// attempt counting or retry. Note the argument order: user id, server
							// space id, then the new label.
							if (spc8000.getServerSpaceId() != null && !spc8000.getServerSpaceId().isEmpty()) {
								result11Edit = sr.editSpaceLabel(bdpref.getUserID(), spc8000.getServerSpaceId(), 
										t.getfileName());
								taskdone23Edit = (result11Edit == null) ? false
										: (result11Edit.equals("null") || result11Edit.equals(String.valueOf(DigestHttpCon.TIME_OUT_ERROR)) || 
												!result11Edit.getErrorCode().trim().equals("2")) ? false : true;

								if (taskdone23Edit == true) {
									nav.updateSpaceTimeStampByLocalId(Integer
											.parseInt(spc8000.getLocalParentSpaceId()),
											result11Edit.getTimeStamp());
									nav.updateSpaceTimeStampByLocalId(spc8000.getLocalSpaceId(),
											result11Edit.getTimeStamp());

								}
							}
							LOG.debug(String.format(
									"EditSpaceLabel taskDone: %b", taskdone23Edit));
							break;

						case EditSpaceObjetive:
							LOG.info("task: Edit Space Objective ");
							LOG.debug(String.format("t.getSpaceID(): %s",t.getSpaceID()));
							LOG.debug(String.format("t.getfileName(): %s",t.getfileName()));
							ServerResponse result11ObjEdit;
							// Space
							Space spc9000 = nav.getSpaceByLocalID(Integer.valueOf(t.getSpaceID()));
							boolean taskdone23ObjEdit = false;
							// Same pattern as EditSpaceLabel, but this request takes the server
							// space id first and the user id second.
							if (spc9000.getServerSpaceId() != null && !spc9000.getServerSpaceId().isEmpty()) {
								result11ObjEdit = sr.editSpaceObjective(spc9000.getServerSpaceId()
										,bdpref.getUserID(), t.getfileName());
								taskdone23ObjEdit = (result11ObjEdit == null) ? false
										: (result11ObjEdit.equals("null") || result11ObjEdit.equals(String.valueOf(DigestHttpCon.TIME_OUT_ERROR)) || 
												!result11ObjEdit.getErrorCode().trim().equals("2")) ? false : true;

								if (taskdone23ObjEdit == true) {
									nav.updateSpaceTimeStampByLocalId(Integer
											.parseInt(spc9000.getLocalParentSpaceId()),
											result11ObjEdit.getTimeStamp());
									nav.updateSpaceTimeStampByLocalId(spc9000.getLocalSpaceId(),
											result11ObjEdit.getTimeStamp());

								}
							}
							LOG.debug(String.format(
									"EditSpaceObjective taskDone: %b", taskdone23ObjEdit));
							break;

						case ChangeSpaceType:
							LOG.info("task: Edit Space type ");
							LOG.debug(String.format("t.getSpaceID(): %s",t.getSpaceID()));
							LOG.debug(String.format("t.getfileName(): %s",t.getfileName()));
							ServerResponse result11ObjEditTy;
							// Space
							Space spc10000 = nav.getSpaceByLocalID(Integer.valueOf(t.getSpaceID()));
							boolean taskdone23TypeEdit = false;
							// Same pattern as EditSpaceLabel, with user id first and the new type
							// from the task's file name.
							if (spc10000.getServerSpaceId() != null && !spc10000.getServerSpaceId().isEmpty()) {
								result11ObjEditTy = sr.changeSpaceType(bdpref.getUserID(), 
										spc10000.getServerSpaceId(),t.getfileName());
								taskdone23TypeEdit = (result11ObjEditTy == null) ? false
										: (result11ObjEditTy.equals("null") || result11ObjEditTy.equals(String.valueOf(DigestHttpCon.TIME_OUT_ERROR)) || 
												!result11ObjEditTy.getErrorCode().trim().equals("2")) ? false : true;

								if (taskdone23TypeEdit == true) {
									nav.updateSpaceTimeStampByLocalId(Integer
											.parseInt(spc10000.getLocalParentSpaceId()),
											result11ObjEditTy.getTimeStamp());
									nav.updateSpaceTimeStampByLocalId(spc10000.getLocalSpaceId(),
											result11ObjEditTy.getTimeStamp());

								}
							}
							LOG.debug(String.format(
									"ChangeSpaceType taskDone: %b", taskdone23TypeEdit));
							break;		
							
						case AddSpaceImage: {

							/* [Note #1] */
							int trials12000 = t.getNoOfTrials();

							LOG.debug(String.format("AddSpaceImage Task Trials: %d",
									(trials12000)));
							t.setNoOfTrials(++trials12000);

							Space currentThemeSpace = nav
									.getSpaceByLocalID(Integer.parseInt(t
											.getSpaceID().trim()));
							// Success means addSpaceImage returned a Space; an IOException or
							// JSONException is printed and counted as a failed attempt, so the
							// task is retried up to the limit.
							boolean taskDone13 = false;
							if (currentThemeSpace != null
									&& (currentThemeSpace.getServerSpaceId() != null)
									&& (!currentThemeSpace.getServerSpaceId()
											.isEmpty())) {

								try {
									Space taskResult13 = sr
											.addSpaceImage(t.getLink(),
													bdpref.getUserID().trim(),
													currentThemeSpace
															.getServerSpaceId()
															.trim());

									taskDone13 = (taskResult13 == null) ? false
											: true;

								} catch (IOException e) {

									e.printStackTrace();
								} catch (JSONException e) {

									e.printStackTrace();
								}
							}
							if (!taskDone13) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}
						}
							break;

						case EditContentLabel: {
							boolean taskDone15 = false;

							LOG.info("task: Edit content label ");

							/* [Note #1] */
							int trials13000 = t.getNoOfTrials();

							LOG.debug(String.format("EditContentLabel Task Trials: %d",
									(trials13000)));
							t.setNoOfTrials(++trials13000);
							LOG.debug(String.format("t.getSpaceID(): %s", t.getSpaceID()));
							LOG.debug(String.format("t.getfileName(): %s",t.getfileName()));
							LOG.debug(String.format("t.getContentID(): %s",t.getContentID()));
							// Space
							Space spcEditCntntLbl = nav.getSpaceByLocalID(Integer.valueOf(t.getSpaceID()));
							// Space and content are looked up without null checks. If either
							// server id is missing nothing is sent, the attempt counts, and the
							// task is re-added until the limit.
							Content cont = nav.getContentByLocalID(Integer.parseInt(t.getContentID()));
							ServerResponse result36;
							if ((spcEditCntntLbl.getServerSpaceId() != null)&& !spcEditCntntLbl.getServerSpaceId().isEmpty()) {
								if (cont.getServerContentID() != null && !cont.getServerContentID().isEmpty()) {

									result36 = sr.editContentLabel(bdpref.getUserID(),
											spcEditCntntLbl.getServerSpaceId(),
											cont.getServerContentID(),
											t.getfileName().trim());
									// On error code "2" only the space's timestamp is updated; the
									// content's own timestamp is not changed here.
									taskDone15 = (result36 == null) ? false
											: (result36.equals("null")
													|| result36.equals(String.valueOf(DigestHttpCon.TIME_OUT_ERROR))
													|| !result36.getErrorCode().trim().equals(
											"2")) ? false : true;

									if (taskDone15 == true) {
										nav.updateSpaceTimeStampByLocalId(
												spcEditCntntLbl.getLocalSpaceId(), result36
												.getTimeStamp());

									}

								}

							}
							LOG.debug(String.format("EditContentLabel taskDone: %b",
									taskDone15));
							if (!taskDone15) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}
							break;

						}
						case addContentToFavs: {
							boolean taskdoneAddCntntFav = false;
							LOG.info("task: addContentToFavs");

							/* [Note #1] */
							int trials14000 = t.getNoOfTrials();

							LOG.debug(String
									.format("addContentToFavs Task Trials: %d",
											(trials14000)));
							t.setNoOfTrials(++trials14000);
							String resultAddCntntToFav;

							Content cnt16000 = nav
									.getContentByLocalID(Integer
											.parseInt(t.getContentID()));

							// Sends the content's space-content id, not its server content id; the
							// raw reply must trim to "2".
							if (cnt16000 != null
									&& cnt16000.getSpaceContentID() != null
									&& !cnt16000.getSpaceContentID().isEmpty()) {
								resultAddCntntToFav = sr.addContentToFavs(
										bdpref.getUserID(),
										cnt16000.getSpaceContentID());
								if (resultAddCntntToFav != null
										&& resultAddCntntToFav.trim().equals(
												"2")) {
									taskdoneAddCntntFav = true;
								}
							}
							if (!taskdoneAddCntntFav) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}
							break;
						}

						case removeContentFromFavs: {
							LOG.info("task: removeContentFromFavs");
							/* [Note #1] */
							int trials15000 = t.getNoOfTrials();

							LOG.debug(String.format(
									"removeContentFromFavs Task Trials: %d",
									(trials15000)));
							t.setNoOfTrials(++trials15000);

							String resultRemoveContentFromfav;

							Content cntRemove = nav
									.getContentByLocalID(Integer
											.parseInt(t.getContentID()));

							if (cntRemove != null
									&& cntRemove.getSpaceContentID() != null
									&& !cntRemove.getSpaceContentID()
											.isEmpty()) {
								// Sends the space-content id like addContentToFavs, but no re-add
								// happens in this branch whatever the response.
								resultRemoveContentFromfav = sr
										.removeContentFromFavs(
												bdpref.getUserID(), cntRemove
														.getSpaceContentID());
								if (resultRemoveContentFromfav != null
										&& resultRemoveContentFromfav.trim()
												.equals("2")) {
								}
							}

							break;

						}
						case copyContent: {

							boolean taskDone17 = false;
							LOG.info("task: copyContent");
							int trials17000 = t.getNoOfTrials();
							LOG.debug(String.format("copyContent Task Trials: %d",
									(trials17000)));
							t.setNoOfTrials(++trials17000);

							ServerResponse resultCopyContent;

							Content c17000 = nav
									.getContentByLocalID(Integer
											.parseInt(t.getContentID()));

							// The task's link, space id and parent space id are passed unchanged
							// to the copy request; the local content must exist and the link must
							// be non-empty, or the attempt counts as failed.
							if (c17000 != null && t.getLink() != null
									&& !t.getLink().isEmpty()) {
								resultCopyContent = sr.copyContent(
										bdpref.getUserID(), t.getLink(),
										t.getSpaceID(), t.getParentSpaceID());

								if (resultCopyContent != null) {
									// On error code "2" the local copy gets the new server content
									// id and space-content id, both spaces get the response
									// timestamp, and its status becomes "true".
									if (resultCopyContent.getErrorCode().trim()
											.equals("2")) {
										taskDone17 = true;
										// update content id
										nav.updateServerContentIdByLocalId(c17000
												.getLocalContentId(),
												resultCopyContent.getObjectId()
														.trim());
										// update spacecontent id
										nav.updateSpaceContentIdWithLocalID(
												c17000.getLocalContentId(),
												resultCopyContent
														.getSpaceContentId());
										// update tarhgetspace
										nav.updateSpaceTimeStamp(
												t.getSpaceID(),
												resultCopyContent
														.getTimeStamp());
										// update sourespace
										nav.updateSpaceTimeStamp(t.getParentSpaceID(), resultCopyContent
												.getTimeStamp());
										
										// change content status
										nav.updateContentStatusWithLocalID(c17000
												.getLocalContentId(), "true");
										// add thumbnails

										LOG.info("extracting thumbnail after copying");

										// Thumbnails are extracted only for image, video and pdf
										// application types, compared case-insensitively after
										// trimming.
										if ((c17000
												.getApplicationType()
												.toLowerCase().trim()
												.equals("image"))
												|| (c17000
														.getApplicationType()
														.toLowerCase().trim()
														.equals("video"))
												|| (c17000
														.getApplicationType()
														.toLowerCase().trim()
														.equals("pdf"))) {
											nav.extractContentThumbnail(c17000);
										}

									} else {
										// delete copied content
										if (resultCopyContent.getErrorCode()
												.trim().equals("5")) {
											// not authorized - delete copy
											nav.deleteRelationByContentId(c17000
													.getLocalContentId());
											nav.deleteContentByLocalId(c17000
													.getLocalContentId());
										}
									}

									// update UI
									Intent intent = new Intent();
									intent.setAction("updateUI");
									sendBroadcast(intent);
								}

							}

							if (!taskDone17) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}
							break;
						}
						case sendLockStatus: {
							boolean taskDoneSendLockStatus = false;
							LOG.info("task: sendLockStatus started");
							int trials18000 = t.getNoOfTrials();
							LOG.trace(String.format("sendLockStatus Task Trials: %d",
									(trials18000)));
							t.setNoOfTrials(++trials18000);

							LockStatus lock = null;
							try {
								// The first element of the task's object list must be a
								// LockStatus; a failed cast or empty list is logged, leaves lock
								// null, and counts as a failed attempt that is retried.
								lock = (LockStatus) t.getObjects().get(0);
								LOG.debug(String.format("lockStatus to send %s",
										lock.toString()));
							} catch (Exception e) {
								LOG.warn("Failed to cast lockStatus ",e);
							}
							if (lock != null) {
								taskDoneSendLockStatus = sr.sendLockStatus(
										lock.getLockerId(), bdpref.getUserID(),
										lock.isLocked(), lock.getLockType());
							}
							LOG.debug(String.format("sendLockStatus Task ended with result: %s",
									String.valueOf(taskDoneSendLockStatus)));
							if (!taskDoneSendLockStatus) {
								if (t.getNoOfTrials() <= 10) {
									addTask(t);
								}
							}
							break;
						}
						
						// getContentFavs, DownloadSpaceImage and DownloadContentImage have no case
						// above and land here; such tasks are only logged and not re-added.
						default:

							if (type != null) {
								LOG.error("TASk TYPE : " + type + " NOT FOUND ");
							}
							
						}
						
				} else {
					LOG.error("TASk TYPE EQUAL  == NULL");
				}

			} else {

				// Server not reachable: a createQuiz task with a stored user name is indexed and
				// marked "destroy", then re-added without counting an attempt; run takes again
				// only once sr.isAlive() reports true.
				if (t.getType().equals("createQuiz")
						&& !bdpref.getUserName().isEmpty()) {
					LOG.debug("tsk-2 quiz- indexTask quiz");
					spcHlpr.addToTaskIndex(t, t.getContentID());

					LOG.debug("tsk-2 quiz- setTaskStatus() Quiz : addtask");
					LOG.debug("tsk-2 quiz- setTaskStatus() Quiz : task.getContentID() : "
							+ t.getContentID());
					spcHlpr.updatTaskStatus("destroy", t.getContentID());
				}

				addTask(t);
				LOG.debug(String.format("PriorityQueue: %s",
						pBq.toString()));

			}

		}

		public Task getCurrentTask() {
			return currentTask;
		}

		public void setCurrentTask(Task currentTask) {
			this.currentTask = currentTask;
		}

	}

	/**
	 * Sets the local content's status to "inProgress" and broadcasts updateUI, reads grade,
	 * passing score and name from the quiz's info text file, zips the quiz folder and uploads the
	 * zip. Returns the server's raw reply, which the createQuiz branch parses.
	 */
	private String handleQuizFromTool(Task t, String spaceServerId) {
		Content quiz = nav.getContentByLocalID(Integer.parseInt(t.getContentID()));
		// Update content status
		nav.updateContentStatusWithLocalID(quiz.getLocalContentId(), "inProgress");
		// update UI
		Intent intent = new Intent();
		intent.setAction("updateUI");
		sendBroadcast(intent);

		String infoTextFile = "";

		// The task's link must be an existing directory; for anything else dir.list() returns null
		// and the loop throws NullPointerException.
		File dir = new File(t.getLink());
		String[] files = dir.list();

		// pick the first .txt file that is not a meta file
		for (int i = 0; i < files.length; i++) {
			// Any name containing "_meta" is skipped and the first remaining .txt name wins;
			// dir.list() gives no guaranteed order, so with several candidates the choice can
			// vary.
			if (files[i].contains("_meta")) {
				continue;
			}
			if (files[i].endsWith(".txt")) {
				infoTextFile = files[i];
				break;
			}
		}

		String totalGrade = "";
		String quizPassingScore = "";
		String quizName = "";
		// The path is the link and the file name joined without a separator, so the link must end
		// with one. Example: link /q/ and info.txt give /q/info.txt. With no .txt file found the
		// name is empty and the link itself is read.
		String s = fm.getStringFromFile(t.getLink() + infoTextFile);
		LOG.debug(infoTextFile+".txt containes: "+s);

		JSONObject infoTextObj = null;

		// A missing key or invalid JSON is logged; fields not read stay empty and the upload still
		// goes ahead with them.
		try {
			infoTextObj = new JSONObject(s);
						
			totalGrade = infoTextObj.getString("TotalGrade");
			quizPassingScore = infoTextObj.getString("QuizPassingScore");
			quizName = infoTextObj.getString("QuizName").toString();
		} catch (JSONException e) {
			LOG.warn("Error: ", e);
		}

		Unzipper z = new Unzipper();
		String destDirectory = "";

		try {
			// Zip folder path: external storage, app name, user name, trimmed content name,
			// content id, then "zipped/". The createQuiz branch deletes the same path after a
			// successful upload, so both must be built the same way.
			destDirectory = Environment.getExternalStorageDirectory()
			.toString()
			.concat("/")
			.concat(this.getString(R.string.app_name))
			.concat("/")
			.concat(bdpref.getUserName())
			.concat("/")
			.concat(quiz.getName().trim())
			.concat(t.getContentID())
			.concat("zipped/");

			z.zipFolder(t.getLink(), destDirectory);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String result1;

		// Sends the zip folder, the three values read from the info file (name trimmed), the
		// content label and the local content id; a failed zip is only printed and the upload is
		// still attempted.
		result1 = sr.uploadQuizFromTool(
				spaceServerId,
				destDirectory,
				totalGrade, quizPassingScore, quizName.trim(), quiz.getContentLabel(), 
				String.valueOf(quiz.getLocalContentId()));

		return result1;
	}	

	/**
	 * Matches the type string exactly and case-sensitively against the constant names. A null type
	 * gives NullPointerException and an unknown name gives IllegalArgumentException; both are
	 * logged and null is returned.
	 */
	private TasksTypes getTaskType(Task task) {
		
		TasksTypes type = null;
		
		try {
			
			type = TasksTypes.valueOf(task.getType());
			
		} catch (NullPointerException e) {
	
			LOG.error("getTaskType NullPointerException" + e);
			
		} catch (IllegalArgumentException e) {
			
			LOG.error("getTaskType IllegalArgumentException" + e);
			
		} catch (Exception e) {
			
			LOG.error("getTaskType Exception" + e);
		}
		
		return type;	
		
	}

	/**
	 * Logs every task field at error level before the task runs; any exception from the getters is
	 * caught so consume continues.
	 */
	private void printTaskInfo(Task task) {

		LOG.error("=================== printTaskInfo +++ START +++");

		try {

			if (task != null) {
				LOG.error("task.getBooleanParam() : " + task.getBooleanParam());
				LOG.error("task.getContentID() : " + task.getContentID());
				LOG.error("task.getContentTimeStamp() : "
						+ task.getContentTimeStamp());
				LOG.error("task.getfileName() : " + task.getfileName());
				LOG.error("task.getLink() : " + task.getLink());
				LOG.error("task.getMovedSpaceParent() : "
						+ task.getMovedSpaceParent());
				LOG.error("task.getNoOfTrials() : " + task.getNoOfTrials());
				LOG.error("task.getParentSpaceID() : "
						+ task.getParentSpaceID());
				LOG.error("task.getPriority() : " + task.getPriority());
				LOG.error("task.getSessionMessage() : "
						+ task.getSessionMessage());
				LOG.error("task.getSpaceID() : " + task.getSpaceID());
				LOG.error("task.getSpaceTimeStamp() : "
						+ task.getSpaceTimeStamp());
				LOG.error("task.getType() : " + task.getType());
			} else {
				LOG.error("This task is == NULL !!!! This task is == NULL !!!! ");
			}
		} catch (NullPointerException ne) {

			LOG.error("printTaskInfo - NullPointerException" + ne);

		} catch (IllegalArgumentException ie) {

			LOG.error("printTaskInfo - IllegalArgumentException" + ie);

		} catch (Exception e) {
			LOG.error("printTaskInfo - Exception" + e);
		}

		LOG.error("=================== printTaskInfo --- END/FIN ---");
	}
	
	/**
	 * Removes only tasks still waiting. A task the consumer is handling continues and may re-add
	 * itself, and createQuiz index entries and statuses are left as they are.
	 */
	public void clearQueue() {
		LOG.debug((String.format("...................Clearing Queue.........................")));
		this.pBq.clear();
	}
	
	public int getQueueSize() {	
		// Counts waiting tasks only, not the one the consumer is currently handling.
		return this.pBq.size();	
	}
	
	/**
	 * Constant names are the type strings tasks carry, including tasks reloaded from the saved
	 * queue file; renaming or removing a constant makes getTaskType return null for them, and
	 * consume then logs and drops those tasks.
	 */
	private enum TasksTypes {
		
		// for annotations
		uploadSingleAnnot,
		uploadAssignmentAnnot,
		updateSingleAnnot,
		downloadAnnots,
		// for synch reasons
		CheckUpdates,
		// for space items
		NewSpaceCmd,
		NewContentCmd,
		DeleteSpaceCmd,
		DeleteContentCmd,
		MoveSpaceCmd,
		MoveContentCmd,
		ShareSpaceCmd,
		RenameSpaceCmd,
		EditSpaceCmd,
		CreateSpace,
		EditSpaceImageCmd,
		ContentLabelUpdatedCmd,
		EditPermissionCmd,
		RenameSpace,
		DeleteContent,
		DeleteSpace,
		MoveSpace,
		MoveContent,
		deleteAnnots,
		AddUserImage,
		EditUserImage,
		createQuiz,
		submitAnswers, 
		getContentFavs, 
		addAnnotToFav, 
		deleteAnnotFromFav,
		addSpaceToFavs, 		
		removeSpaceFromFavs,
		EditSpaceLabel,
		EditSpaceObjetive,
		DownloadSpaceImage,
		DownloadContentImage,
		AddSpaceImage,
		EditContentLabel,
		addContentToFavs,
		removeContentFromFavs,
        copyContent, ChangeSpaceType,
        updateSingleAnnotWithoutLocalID, sendLockStatus;

	}
	
}
