/*
 * Shows the contents of one space as an expandable grid grouped by label, date or type, and lets
 * the user filter, search, relabel, delete, publish and download them, and follow a live session.
 * onCreate reads the space id from the intent, starts GetContentTask to load or fetch the
 * contents, and registers broadcast receivers. Later reloads come from those broadcasts, the
 * filter radio buttons and the filter dialog. Every load fills the shared contentsList, headers
 * and expListContents fields and then refills or replaces the SpaceBrowseExpandableGridAdapter.
 * Session broadcasts open a PDF at a page or annotation, queue a download that carries the session
 * command, or lock the UI by session role.
 */
package com.CalviTia.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.CalviTia.Adapters.ContentFilterAdapter;
import com.CalviTia.Adapters.SpaceBrowseExpandableGridAdapter;
import com.CalviTia.AsyncTasks.CheckUpdatesTask;
import com.CalviTia.AsyncTasks.CloseSessionTask;
import com.CalviTia.AsyncTasks.GetSpaceAchievmentTask;
import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.SessionMessage;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.SpaceContentDTO;
import com.CalviTia.Entities.Task;
import com.CalviTia.Fragments.SessionStudentsFragment;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Managers.SpaceManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Quiz.QuizManager;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.Utils.SerializeDeSerialize;
import com.CalviTia.Utils.SpaceViewHelper;
import com.CalviTia.Wrappers.SessionMessageWrapper;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.R;
import com.artifex.mupdf.MuPDFActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.fenranix.annotation.AnnotationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles all content browsing related operations
 */

public class SpaceBrowseExpandableActivity extends InsideSpaceMainActivity {
	/*
	 * Defined Constants
	 */
	public static final int FILTER_ALL = 1;
	/**
	 * These and FILTER_ALL above are the values of currentFilter. ALL and LABEL group by label,
	 * RECENT groups by date, FAVS groups favorites by label, and TYPE groups by application type.
	 * The switches in getContentFromDB and updateProgressReceiver use them to choose the organize
	 * method.
	 */
	public static final int FILTER_RECENT = 2;
	public static final int FILTER_FAVS = 3;
	public static final int FILTER_LABEL = 4;
	public static final int FILTER_TYPE = 5;

	/**
	 * Intent extra read in onCreate. When true the UI is locked for a session, and the intent's
	 * mode extra picks the initiator (1) or participant (2) layout.
	 */
	public static final String EXTRAS_LOCK = "lock";

	final Logger LOG = LoggerFactory
			.getLogger(SpaceBrowseExpandableActivity.class);

	/**
	 * Assigned in onCreate from the SerializeDeSerialize instance; onPause calls serialize on it.
	 */
	static SerializeDeSerialize serDeSer;

	/*
	 * Context and Navigator
	 */
	Context ctx;
	/**
	 * Built in initVariables, which onCreate runs before it reads the space, so nav is ready for
	 * getSpaceByLocalID.
	 */
	Navigator nav;
	ServerRequests sr;
	FileManager fm;

	/*
	 * UI Controls
	 */
	ExpandableListView expGrid;
	/**
	 * Replaced with a new adapter whenever the filter changes. The updateUI receiver and onResume
	 * call refill on it instead when it already exists.
	 */
	SpaceBrowseExpandableGridAdapter adapter;

	LinearLayout filterContentBar;
	LinearLayout editContentBar;
	LinearLayout spaceBrowseTopBar;
	LinearLayout searchBar;
	Button btnDeleteContent;
	Button btnPublishContent;

	/**
	 * Each text change is passed to the adapter's filter by the TextWatcher added in onCreate.
	 */
	EditText etSearchContent;

	ProgressBar progressBar;

	/**
	 * Back-button confirmation dialog. handleBackButton builds it once and reuses it, so repeated
	 * back events never stack dialogs.
	 */
	private AlertDialog alert;

	/*
	 * Fragments
	 */

	SessionStudentsFragment studentsFrag;

	/*
	 * Containers
	 */
	List<Content> contentsList;
	/**
	 * Selections made in ContentFilterDialog. getContentFromDB reads filteredTypes again to
	 * rebuild a type-filtered view.
	 */
	List<String> filteredTypes, filteredLabels;
	/**
	 * Group i holds the contents whose label, date or type matches headers.get(i). The two lists
	 * must therefore be replaced together and kept in the same order.
	 */
	List<ArrayList<Content>> expListContents;
	List<String> headers;
	/**
	 * Reset to a new empty list on every onResume.
	 */
	ArrayList<String> clickedContents;

	static SpaceViewHelper spcHlpr;

	/**
	 * Set to FILTER_ALL in onCreate and changed by the radio buttons. getContentFromDB and the
	 * progress receiver branch on it.
	 */
	int currentFilter;

	/**
	 * Shown by onEditContentBarClick and by the delete confirmation. It is dismissed on the
	 * early-return paths, or by the updateUI receiver once the reload has run.
	 */
	ProgressDialog pdEditBar;

	Space space;
	/**
	 * Local space id as a string, taken from the "spaceID" extra. It is parsed with
	 * Integer.parseInt wherever an int is needed, so a non-numeric value throws.
	 */
	String localSpaceId;

	/**
	 * Orders header names case-insensitively by lowercasing both sides, so "art", "Biology" and
	 * "chem" sort in that order. A null header throws.
	 */
	private static Comparator<String> alphabeticStringComparator = new Comparator<String>() {
		@Override
		public int compare(final String lhs, final String rhs) {
			return lhs.toLowerCase().compareTo(rhs.toLowerCase());
		}
	};

	/**
	 * Static, assigned in initUIControls. enableEditContentBar and disableEditContentBar toggle it
	 * together with the delete and publish buttons.
	 */
	static Button btnEditContentLabel;

	/*
	 * Networking Tasks
	 */

	GetSpaceAchievmentTask getSpaceAchTask;
	/**
	 * Started in onCreate. The loading dialog's cancel listener cancels it, together with the
	 * achievement task, and then finishes the activity.
	 */
	GetContentTask getContentTask;

	List<String> contentTypes; // used to fill dialog Types List

	/**
	 * Set to 1 when a filter dialog is shown and back to 0 on dismiss, so a second radio click
	 * while the dialog is open does not show another one.
	 */
	int labelDialogCount = 0;
	int typeDialogCount = 0;
	/**
	 * Set by the keep-files checkbox and reset to false each time the delete dialog opens. When
	 * true, published non-quiz contents become local contents instead of going through
	 * nav.deleteContentFromBuddy.
	 */
	boolean keepFiles = false;

	/*
	 * Broadcast Receivers
	 */

	IntentFilter updateProgressFilter;
	IntentFilter filterOfficeError;
	IntentFilter filter;
	IntentFilter filterTabs;
	IntentFilter filterOpenFile, filterLockUI;
	IntentFilter filterGoToPage, filterDrawAnnot;
	IntentFilter filterDownloadFailed;
	private IntentFilter filterDownFile;
	private IntentFilter filterRefreshSpaceContent;

	/**
	 * handle download progress broadcast
	 */
	private BroadcastReceiver updateProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {

			LOG.trace("updateProgressReceiver myReceiver:onReceive started");
			// goAsync keeps the broadcast pending until result.finish. finish is called once the
			// regrouping has been posted to the UI thread, not once it has run.
			final PendingResult result = goAsync();
			Thread thread = new Thread() {
				public void run() {
					// The intent must carry extras, or getExtras returns null here. The progress
					// value is a percentage and is shown with a trailing %.
					int progress = intent.getExtras().getInt("progress");

					String serverContentId = intent
							.getStringExtra("serverContentID");
					String localContentId = intent
							.getStringExtra("localContentID");
					int i = 0;
					// A content matches on its trimmed server content id, or else on its local id
					// compared as a string. The break stops at the first match. Example:
					// serverContentID "42" matches a content whose server id is " 42 ".
					while (i < contentsList.size()) {
						Content content = contentsList.get(i);
						if ((content != null && content.getServerContentID() != null
								&& serverContentId != null && content
								.getServerContentID().trim()
								.equals(serverContentId))
								|| (content != null && localContentId != null && String
										.valueOf(content.getLocalContentId())
										.equals(localContentId))) {
							final Content con = content;
							// The percentage is stored in the content's rating field, both in
							// memory and, below, through nav.updateContentRatingByLocalID.
							contentsList.get(i).setRating(
									String.valueOf(progress));
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// Views are found by tags built from the local id, e.g.
									// "downloadprogress17" and "downloadprogresstext17" for local
									// id 17. A view that is not found is logged and skipped.
									ProgressBar progBar = (ProgressBar) expGrid
											.findViewWithTag("downloadprogress"
													+ con.getLocalContentId());

									if (progBar != null)
										progBar.setProgress(Integer.parseInt(con
												.getRating()));
									else
										LOG.error("content Progress bar is null!!");

									TextView downloadPercentageText = (TextView) expGrid
											.findViewWithTag("downloadprogresstext"
													+ con.getLocalContentId());

									if (downloadPercentageText != null) {
										downloadPercentageText
												.setText(String
														.valueOf(progress)
														+ "%");
									} else {
										LOG.error("content progressbar percentage textview is null!!");
									}

								}
							});

							nav.updateContentRatingByLocalID(
									content.getLocalContentId(),
									content.getRating());
							break;
						}
						i++;
					}

					// The groups are rebuilt on the UI thread from the current headers.
					// Label and type grouping also sort the shared headers list in place. The
					// adapter is not told here; it picks up the change on its next refill or
					// rebuild.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
					// FILTER_RECENT regroups by date from the contents' timestamps. FILTER_TYPE
					// sorts the shared headers in place, like the label grouping.
					switch (currentFilter) {
					case FILTER_ALL:
					case FILTER_FAVS:
					case FILTER_LABEL:
						expListContents = organizeContentsByLabels(headers,
								contentsList);
						break;
					case FILTER_RECENT:
						expListContents = organizeContentsByDates(headers,
								contentsList);
						break;
					case FILTER_TYPE:
						expListContents = organizeContentsByTypes(headers,
								contentsList);
						break;
					default:
						break;
					}
						}
					});
					result.finish();
				}
			};
			thread.start();
		}
	};

	/**
	 * handle office alert broadcast
	 */
	private BroadcastReceiver myReceiverOfficeError = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiverOfficeError started");
			// The toast puts the "contentName" extra between two string resources.
			String contentName = intent.getStringExtra("contentName");
			AlertBuilder.showLongToast(ctx, getString(R.string.officeErrorAlert)
					+ " "
					+ contentName
					+ " "
					+ getString(R.string.officeErrorAlertCont));
		}
	};

	/**
	 * handle download failed broadcast
	 */
	private BroadcastReceiver myReceiverDownloadFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiverDownloadFailed started");
			String contentName = intent.getStringExtra("error");
			// Intents without an "error" extra show no toast.
			if (contentName != null) {
				AlertBuilder.showToast(ctx, getString(R.string.failedDownload)
						+ " " + contentName);
			}
		}
	};

	/**
	 * When User Click on the Invite User Button from the Top Bar
	 */
	private View.OnClickListener addUsersClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(ctx, InviteUsersToSessionDialog.class);
			// localSpaceId is sent as an int, so a non-numeric id throws here.
			i.putExtra("spaceLocalId", Integer.parseInt(localSpaceId));
			i.putExtra("firstTime", false);

			LOG.debug("loaclSpaceId : " + localSpaceId);
			IntentsController.startMintActivity(ctx, i);
		}
	};

	/**
	 * When Initiator Click on the Close Button from the Top Bar To Finish and
	 * Close the session or the session Admin when active session
	 */
	private View.OnClickListener LeaveOrCloseSessionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The title depends on the room the XMPP service holds: its own room (close) or
			// another user's room (leave). Nothing happens when the service is not bound.
			boolean mySession = false;
			String title = "";
			if (ExecuteBind.mBoundXMPPService != null) {
				if (ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
					title = getString(R.string.closeSessionAlert);
					mySession = true;
				} else if (ExecuteBind.mBoundXMPPService.getOthersMUC() != null) {
					title = getString(R.string.leaveSessionAlert);
					mySession = false;
				}
				// Under the device-control auto-accept lock a participant only gets a toast, while
				// the room's owner can still close it.
				if (DeviceControl.isSession_AutoAccept_Locked()
						&& !mySession) {
					LOG.debug("-A- You Can not close the session without the session Admin permission");
					AlertBuilder.showLongToast(ctx, ctx
							.getString(R.string.sessionClose_NotAllowed));
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle(getString(R.string.warning));

					builder.setMessage(title);
					builder.setPositiveButton(ctx.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// closing session

									if (ExecuteBind.mBoundXMPPService
											.getMyMUC() != null) {

										// The first argument is 1 for the user's own room and 2
										// for a joined room. The room is checked again when OK is
										// pressed instead of reusing mySession.
										new CloseSessionTask(1, ctx, true)
												.execute();

									} else if (ExecuteBind.mBoundXMPPService
											.getOthersMUC() != null) {
										new CloseSessionTask(2, ctx, true)
												.execute();
									}
								}
							});

					builder.setNegativeButton(ctx.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Canceled.
								}
							});
					builder.show();
				}
			}
		}
	};

	/**
	 * Set when GetContentTask or QueryDbForContentTask has built the grid. Until then onResume
	 * skips its database reload and leaves the first load to GetContentTask.
	 */
	boolean shownFlag = false;

	/**
	 * Time in ms of the last not-allowed toast from handleBackButton. It limits that toast to at
	 * most one per 3000 ms.
	 */
	private long backButtonCalled = 0;

	/**
	 * handles updating Content gridview depending on current filter
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiver:onReceive started");
			// goAsync keeps the broadcast pending while a worker thread hands the reload to the
			// UI thread, where the database read and the adapter and view updates run.
			final PendingResult result = goAsync();
			Thread thread = new Thread() {
				public void run() {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							getContentFromDB();
							if (adapter == null)

							{
								adapter = new SpaceBrowseExpandableGridAdapter(
										ctx, expListContents, headers,
										localSpaceId, filterContentBar,
										editContentBar, spaceBrowseTopBar,
										insideSpaceMainLayout);
								expGrid.setAdapter(adapter);
								expandAll();
								adapter.notifyDataSetChanged();
							} else {

								adapter.refill(expListContents, headers);
							}

							// After the reload the edit bar is hidden, the filter radio buttons
							// are enabled and the top bar is shown, returning the screen to browse
							// mode.
							editContentBar.setVisibility(View.GONE);

							RadioGroup radioGroup = (RadioGroup) filterContentBar
									.findViewById(R.id.radioFiltersContent);
							for (int i = 0; i < radioGroup.getChildCount(); i++) {
								radioGroup.getChildAt(i).setEnabled(true);
							}

							spaceBrowseTopBar.setVisibility(View.VISIBLE);

							try {

								// This closes the progress dialog that the delete confirmation
								// shows before it broadcasts updateUI.
								if (pdEditBar != null
										&& pdEditBar.isShowing())
									pdEditBar.dismiss();

							} catch (IllegalArgumentException e) {
								LOG.error(" pdEditBar.dismiss() IllegalArgumentException : "
										+ e);
							} catch (NullPointerException e) {
								LOG.error(" pdEditBar.dismiss()NullPointerException : "
										+ e);
							} catch (Exception e) {
								LOG.error(" pdEditBar.dismiss()Exception : "
										+ e);
							}
						}
					});
					result.finish();
				}

			};
			thread.start();
		}
	};

	boolean dialogShown = false;

	/**
	 * Read by onDestroy: while it is false and a session is active, destroying the activity closes
	 * or leaves the session. The finishTabs receiver sets it from its extra, and onCreate sets it
	 * to true for an unknown space.
	 */
	boolean keepSession = false;

	/**
	 * Receives message to finish activity
	 */
	private BroadcastReceiver myReceiverTabs = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A finishTabs broadcast without the extra keeps the session, because the default is
			// true.
			keepSession = intent.getBooleanExtra("keepSession", true);
			LOG.trace("myReceiver finish tab :onReceive started with keepSession: "
					+ keepSession);
			finish();
		}
	};

	/**
	 * handles locking of UI with every alert
	 */
	private BroadcastReceiver myReceiverLockUI = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiver lock UI :onReceive started");
			// With lock set, mode 1 locks as initiator and mode 2 as participant, and any other
			// mode changes nothing. With lock false the UI is always unlocked.
			boolean lockUI = intent.getBooleanExtra("lock", false);
			int mode = intent.getIntExtra("mode", 0);

			// Check LockUI flag, if lock = true --> Lock UI
			if (lockUI) {
				if (mode == 1) {
					lockUIForSession(true);
				} else if (mode == 2) {
					lockUIForSession(false);
				}

			} else {
				unLockUIForSession();
			}

		}
	};

	private BroadcastReceiver myReceiverDownloadFile = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiver open file :onReceive started");
			String spaceContentId = intent.getStringExtra("spaceContentId");

			// command 6 only downloads the content if it is not downloaded yet
			openFile(6, spaceContentId, 0, -1);
		}
	};

	/**
	 * Reloads the space contents from the database and checks the space for
	 * updates
	 */

	private BroadcastReceiver myReceiverRefreshSpaceContent = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.debug("myReceiver open file :onReceive started");
			String spaceContentId = intent.getStringExtra("spaceContentId");

			// Whatever the current filter, QueryDbForContentTask groups all contents by label. The
			// server check for updates starts at the same time.
			new QueryDbForContentTask().execute();

			CheckUpdatesTask chkUpdateTask = new CheckUpdatesTask();
			chkUpdateTask.CheckUpdatesTasks(ctx, localSpaceId);

		}
	};

	/**
	 * handles opening of content received by broadcast in case session view
	 * only mode
	 */
	private BroadcastReceiver myReceiverOpenFile = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiver open file :onReceive started");
			String spaceContentId = intent.getStringExtra("spaceContentId");
			int page = intent.getIntExtra("pageNo", 0);
			int enableMultiAnno = intent.getIntExtra("enableMultiAnno", 0);

			// Multi-annotation is kept only while the XMPP service is bound, a session is active
			// and the session mode is 2. Otherwise the extra is forced to 0 before it is stored on
			// the AnnotationManager instance.
			if (!(ExecuteBind.mBoundXMPPService != null
					&& XMPPService.currentlyInASession && XMPPService.SessionMode == 2)) {
				enableMultiAnno = 0;
			}

			AnnotationManager.getInstance(context).ENABLE_MULTI_ANNOTATION_IN_SESSION = enableMultiAnno;

			LOG.debug("oooooooooo myReceiverOpenFile :ENABLE_MULTI_ANNOTATION_IN_SESSION  "
					+ AnnotationManager.getInstance(ctx).ENABLE_MULTI_ANNOTATION_IN_SESSION);

			// open file using the startMintActivity method
			openFile(1, spaceContentId, page, -1);
		}
	};
	/**
	 * handles going to a page of content received by broadcast in case session
	 * view only mode
	 */
	private BroadcastReceiver myReceiverGoToPage = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiver go to page :onReceive started");
			String spaceContentId = intent.getStringExtra("spaceContentId");
			int page = intent.getIntExtra("pageNo", 0);
			int enableMultiAnno = intent.getIntExtra("enableMultiAnno", 0);

			// Same rule as the open-file receiver: outside a mode-2 session, multi-annotation is
			// forced to 0.
			if (!(ExecuteBind.mBoundXMPPService != null
					&& XMPPService.currentlyInASession && XMPPService.SessionMode == 2)) {
				enableMultiAnno = 0;
			}

			AnnotationManager.getInstance(context).ENABLE_MULTI_ANNOTATION_IN_SESSION = enableMultiAnno;

			LOG.debug("oooooooooo myReceiverGoToPage :ENABLE_MULTI_ANNOTATION_IN_SESSION  "
					+ AnnotationManager.getInstance(ctx).ENABLE_MULTI_ANNOTATION_IN_SESSION);

			// open file using the startMintActivity method
			openFile(3, spaceContentId, page, -1);
		}
	};
	/**
	 * handles drawing an annotation of content received by broadcast in case
	 * session view only mode
	 */
	private BroadcastReceiver myReceiverDrawAnnot = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiver draw annot :onReceive started");
			String spaceContentId = intent.getStringExtra("spaceContentId");
			// annotId defaults to 0. Command 4 uses only the annotation id, so the page argument
			// -1 plays no part.
			int annotServerId = intent.getIntExtra("annotId", 0);
			int enableMultiAnno = intent.getIntExtra("enableMultiAnno", 0);

			// Same multi-annotation rule as the other session receivers.
			if (!(ExecuteBind.mBoundXMPPService != null
					&& XMPPService.currentlyInASession && XMPPService.SessionMode == 2)) {
				enableMultiAnno = 0;
			}

			AnnotationManager.getInstance(context).ENABLE_MULTI_ANNOTATION_IN_SESSION = enableMultiAnno;

			LOG.debug("oooooooooo myReceiverDrawAnnot :ENABLE_MULTI_ANNOTATION_IN_SESSION  "
					+ AnnotationManager.getInstance(ctx).ENABLE_MULTI_ANNOTATION_IN_SESSION);

			// open file using the startMintActivity method
			openFile(4, spaceContentId, -1, annotServerId);
		}
	};

	/**
	 * Only broadcasts the "deleteUsers" action; no receiver in this activity registers for it.
	 */
	private View.OnClickListener deleteUsersClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setAction("deleteUsers");
			ctx.sendBroadcast(intent);
		}
	};

	/**
	 * Sends a refresh command for the space to the session members when the
	 * user owns the current session
	 * 
	 * @param localSpaceId
	 */
	public void sendRefreshMessageToReciver(String localSpaceId) {
		// Sends only when the XMPP service is bound, a session is active and the user owns the
		// room. The message is command 7 with page 0 and the space's local id as object id,
		// wrapped as JSON.
		if (ExecuteBind.mBoundXMPPService != null
				&& XMPPService.currentlyInASession
				&& ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
			Navigator.getInstance(ctx);
			SessionMessage msg = new SessionMessage();
			msg.setCommand(7);
			msg.setPage(0);
			msg.setObjectId(Integer.parseInt(localSpaceId));

			String msgJson = SessionMessageWrapper.wrapMessageToJson(msg);
			ExecuteBind.mBoundXMPPService.sendMessage(
					ExecuteBind.mBoundXMPPService.getMyMUC(), msgJson);
		}
	}

	/**
	 * opens content using "openContentOnPage" in Navigator class in case view
	 * only
	 * 
	 * @param spaceContentId
	 * @param page
	 */
	private void openFile(final int command, String spaceContentId, int page,
			int annotServerId) {

		// The content is looked up by server space-content id. Status "true" may open it and
		// "false" queues a download. Any other status, such as "waiting", or an unknown id does
		// nothing.
		Content content = nav.getContentByServerSpaceContentId(spaceContentId);
		if (content != null
				&& content.getContentStatus().trim().equals("true")) {

			// Only PDFs are opened, only when the space is known, and never for command 6.
			// Example: command 6 on a downloaded PDF does nothing, while on a not-downloaded one
			// it queues the download below.
			if (content.getApplicationType().trim().equals("pdf")
					&& space != null && command != 6) {

				Intent i = null;
				LOG.debug(String
						.format("MuPDFActivity isOpened: %b",
								MuPDFActivity.isOpened()));
				// Nothing is started while MuPDFActivity reports that it is already open.
				if (!MuPDFActivity.isOpened()) {
					switch (command) {
					case 1:// Go to page Command + open file
					case 3:// Go to page Command
						i = nav.openContentOnPage(content,
								String.valueOf(space.getLocalSpaceId()), page);
						break;

					case 4:// draw annotation by id
						i = nav.openContentWithIDFromFeeds(content,
								String.valueOf(space.getLocalSpaceId()),
								String.valueOf(annotServerId), false);
						break;
					default:
					}

					IntentsController.startMintActivity(ctx, i);
				}
			}
		} else if (content != null
				&& content.getContentStatus().trim().equals("false")) {
			LOG.info("Session: Downloading content");

			// The content is marked as a pending download with status "waiting" before the task is
			// queued. If the download service is not bound, the status goes back to "false", so a
			// later request takes this branch again.
			nav.updateContentDownloadUploadStatus(content.getLocalContentId(),
					"Download");
			nav.updateContentStatusWithLocalID(content.getLocalContentId(),
					"waiting");

			// The URL is the base URL, then "api/Contents/ChunkDownloadContent/", then the user
			// id, "/", the server space id, "/" and the server content id. Example: user 5, space
			// 12 and content 99 end in ChunkDownloadContent/5/12/99.
			Task task = new Task(
					"download",
					BuddyPreferences
							.getBaseURL()
							.concat("api/Contents/ChunkDownloadContent/")
							.concat(BuddyPreferences.getUserID())
							.concat("/")
							.concat(space.getServerSpaceId())
							.concat("/")
							.concat(content.getServerContentID()),
					content.getName(), content.getServerContentID());
			task.setSpaceID(localSpaceId);
			// The current time in ms, as a string, is the task priority.
			task.setPriority(String.valueOf(System.currentTimeMillis()));
			// The session command travels with the download as JSON, so the same open, page or
			// annotation request is attached to the task.
			task.setSessionMessage(constructSessionMessage(command, content,
					page, annotServerId));

			if (ExecuteBind.mBoundDownloadService != null) {
				ExecuteBind.mBoundDownloadService.addTask(task);

			} else {

				LOG.error("*****************mBoundDownloadService is null*************");
				nav.updateContentStatusWithLocalID(
						content.getLocalContentId(), "false");

				AlertBuilder.showLongToast(ctx,
						ctx.getString(R.string.syncContentError));

			}

			// send broad cast message to update content view
			Intent intent = new Intent();
			// updateUI makes myReceiver reload from the database, so the row shows its new waiting
			// state.
			intent.setAction("updateUI");
			ctx.sendBroadcast(intent);
		}

	}

	private String constructSessionMessage(int command, Content content,
			int page, int annotServerId) {
		// Commands 1 and 3 carry the page and command 4 carries the annotation id. Others, such as
		// 6, carry only the command and the object id. The object id is the space-content id
		// parsed as an int, which throws if it is not numeric.
		SessionMessage msg = new SessionMessage();
		msg.setCommand(command);

		switch (command) {

		case 1:// Go to page Command + open file
		case 3:// Go to page Command
			msg.setPage(page);
			break;

		case 4:// draw annotation by id
			msg.setAnnotId(annotServerId);
			break;
		default:
		}

		msg.setObjectId(Integer.parseInt(content.getSpaceContentID()));

		String msgJson = SessionMessageWrapper.wrapMessageToJson(msg);

		return msgJson;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(SpaceBrowseExpandableActivity.class.getName(), "opening");
		// ctx must be set before initVariables, which builds Navigator, ServerRequests and
		// FileManager from it.
		ctx = this;
		initVariables();
		spcHlpr = SpaceViewHelper.getInstance(ctx);
		serDeSer = SerializeDeSerialize.getInstance(ctx);
		localSpaceId = getIntent().getExtras().getString("spaceID");
		space = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));

		// An unknown space broadcasts "finishTabs" so the tab activities close. Creation stops
		// once the base activity is set up.
		if (space == null) {
			Intent intent = new Intent();
			intent.setAction("finishTabs");
			ctx.sendBroadcast(intent);
		}

		// The base class receives the space id and the layout before its onCreate runs. Keep this
		// order when moving these lines.
		super.setLocalSpaceId(localSpaceId);
		this.setContentView(R.layout.space_browse_exp_list);
		super.onCreate(savedInstanceState);
		if (space == null) {
			// keepSession true stops onDestroy from closing a running session. Returning here
			// skips registerReceivers, which is why onDestroy unregisters only when space is
			// non-null.
			keepSession = true;
			finish();
			return;
		}
		// Browse is the current tab, so its button is disabled and shown pressed, while feeds and
		// community get their normal selectors.
		btnBrowse.setEnabled(false);
		btnFeeds.setImageDrawable(getResources().getDrawable(
				R.drawable.feeds_selector));
		btnBrowse.setImageDrawable(getResources().getDrawable(
				R.drawable.browse_pressed));
		btnCommunity.setImageDrawable(getResources().getDrawable(
				R.drawable.community_selector));

		initUIControls();

		currentFilter = FILTER_ALL;
		// pd is inherited and cancelable (the last argument is true). GetContentTask dismisses it
		// through InsideSpaceMainActivity.pd when the load ends.
		pd = ProgressDialog.show(ctx,
				getString(R.string.loading),
				getString(R.string.pleaseWait), true,true);

		// Only the back key can cancel it, not a touch outside the dialog.
		pd.setCanceledOnTouchOutside(false);
		
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
			
				LOG.debug("Cancelling Async Tasks");
				
				if(getContentTask !=null)
					getContentTask.cancel(true);
				
				if(getSpaceAchTask !=null)
				getSpaceAchTask.cancel(true);								
				
				finish();
				
			}
		});

		LOG.error("here  um start the task  getContentTask : ");
		
		// The initial load reads or fetches the contents off the UI thread and builds the first
		// adapter in onPostExecute.
		getContentTask = new GetContentTask();
		getContentTask.execute();

		// Receivers are registered after the load has started. An updateUI broadcast that arrives
		// before any adapter exists takes the adapter == null branch in myReceiver.
		registerReceivers();
		etSearchContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				// Typing before the first adapter exists is ignored.
				if (adapter != null)
					adapter.getFilter().filter(cs);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The mode extra, 0 when absent, goes into XMPPService.SessionMode, which the session
		// receivers compare with 2.
		int mode = getIntent().getIntExtra("mode", 0);
		XMPPService.SessionMode = mode;

		boolean lock = getIntent().getBooleanExtra(EXTRAS_LOCK, false);
		if (lock) {
			if (mode == 1) {
				lockUIForSession(true);
			} else if (mode == 2) {
				lockUIForSession(false);
			}
		} else {
			unLockUIForSession();
		}
	}

	private void initVariables() {
		contentsList = new ArrayList<Content>();
		filteredTypes = new ArrayList<String>();
		headers = new ArrayList<String>();
		nav = Navigator.getInstance(ctx);
		clickedContents = new ArrayList<String>();
		sr = new ServerRequests(ctx);
		filteredLabels = new ArrayList<String>();
		fm = FileManager.getInstance(nav, ctx);
		expListContents = new ArrayList<ArrayList<Content>>();
		contentTypes = new ArrayList<String>();
		// Seven type names from string resources, in this order. This is the list the type filter
		// dialog shows, and the chosen names are compared case-insensitively with each content's
		// application type.
		contentTypes.add(getString(R.string.typePDF));
		contentTypes.add(getString(R.string.typeImage));
		contentTypes.add(getString(R.string.typeVideo));
		contentTypes.add(getString(R.string.typeAudio));
		contentTypes.add(getString(R.string.typeAssignment));
		contentTypes.add(getString(R.string.typeHTML));
		contentTypes.add(getString(R.string.typeQuiz));
	}

	private void initUIControls() {
		expGrid = (ExpandableListView) findViewById(R.id.exp_list_contents);
		filterContentBar = (LinearLayout) findViewById(R.id.filter_content_bar);
		editContentBar = (LinearLayout) findViewById(R.id.edit_content_bar);
		spaceBrowseTopBar = (LinearLayout) findViewById(R.id.spaceBrowseTopBar);
		searchBar = (LinearLayout) findViewById(R.id.search_bar);
		btnEditContentLabel = (Button) findViewById(R.id.btnEditContentLabel);
		btnDeleteContent = (Button) findViewById(R.id.btnDeleteContent);
		btnPublishContent = (Button) findViewById(R.id.btnPublishContent);
		etSearchContent = (EditText) findViewById(R.id.etSearchContent);
	}

	/**
	 * Nine receivers are registered here, and unregisterReceivers removes the same nine. Change
	 * both together, since unregistering a receiver that was never registered throws
	 * IllegalArgumentException. The goToPage and drawAnnot filters are only created here.
	 */
	private void registerReceivers() {
		filter = new IntentFilter("updateUI");
		registerAppReceiver(myReceiver, filter);

		filterOfficeError = new IntentFilter("officeError");
		registerAppReceiver(myReceiverOfficeError, filterOfficeError);

		updateProgressFilter = new IntentFilter("updateProgress");
		registerAppReceiver(updateProgressReceiver, updateProgressFilter);

		filterTabs = new IntentFilter("finishTabs");
		registerAppReceiver(myReceiverTabs, filterTabs);

		filterOpenFile = new IntentFilter("openFile");
		registerAppReceiver(myReceiverOpenFile, filterOpenFile);

		filterDownFile = new IntentFilter("downFile");
		registerAppReceiver(myReceiverDownloadFile, filterDownFile);

		filterRefreshSpaceContent = new IntentFilter("refreshSpace");
		registerAppReceiver(myReceiverRefreshSpaceContent,
				filterRefreshSpaceContent);

		filterLockUI = new IntentFilter("lockUI");
		registerAppReceiver(myReceiverLockUI, filterLockUI);

		filterGoToPage = new IntentFilter("goToPage");

		filterDrawAnnot = new IntentFilter("drawAnnot");

		filterDownloadFailed = new IntentFilter("downloadFailed");
		registerAppReceiver(myReceiverDownloadFailed, filterDownloadFailed);
	}

	private void registerAppReceiver(BroadcastReceiver receiver,
			IntentFilter intentFilter) {
		// On Android 13 and later the receivers are registered as not exported, so broadcasts from
		// other apps do not reach them. Older versions take no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, intentFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, intentFilter);
		}
	}

	protected void onPause() {
		// State is serialized on every pause, before the base class's onPause. The inherited
		// loading dialog is then dismissed, and any error from the dismissal is logged.
		serDeSer.serialize();
		super.onPause();
		try {
		if (pd != null && pd.isShowing())
			pd.dismiss();
		} catch (IllegalArgumentException e) {
			LOG.error("ProgressDialog pd - IllegalArgumentException " + e);
		}catch (Exception e) {
			LOG.error("ProgressDialog pd - Exception " + e);
		}
	}

	protected void onDestroy() {
		// Receivers exist only when the space was found, which matches the early return in
		// onCreate.
		if (space != null)
			unregisterReceivers();
	// While the device-control auto-accept lock is on, nothing is closed here. Otherwise an active
	// session is closed (1, own room) or left (2), unless keepSession is set.
	if(!DeviceControl.isSession_AutoAccept_Locked()){
		LOG.debug(String.format("onDestroy started with keepSession: %b",
				keepSession));
		if (!keepSession && XMPPService.currentlyInASession) {
			if (ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
				new CloseSessionTask(1, ctx,
						false).execute();
			} else {
				new CloseSessionTask(2, ctx,
						false).execute();
			}
		}
	}
	else{
		LOG.debug("Device Control is On try to not destroy");
	}
		super.onDestroy();
	}

	private void unregisterReceivers() {
		unregisterReceiver(myReceiver);
		unregisterReceiver(updateProgressReceiver);
		unregisterReceiver(myReceiverOfficeError);
		unregisterReceiver(myReceiverTabs);
		unregisterReceiver(myReceiverOpenFile);
		unregisterReceiver(myReceiverLockUI);
		unregisterReceiver(myReceiverDownloadFailed);
		unregisterReceiver(myReceiverDownloadFile);
		unregisterReceiver(myReceiverRefreshSpaceContent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LOG.trace("onResume started");
		// Go-to-page and draw-annotation are registered here, because onStop removes them. The
		// other receivers stay registered from onCreate to onDestroy.
		registerAppReceiver(myReceiverGoToPage, filterGoToPage);
		registerAppReceiver(myReceiverDrawAnnot, filterDrawAnnot);

		// A fresh empty list on each resume.
		clickedContents = new ArrayList<String>();

		// False until the first full load has finished, so a resume during the initial load does
		// not read the database a second time.
		if (shownFlag)

		{
			// Reloads using the current filter. For FILTER_RECENT getContentFromDB changes
			// nothing, so the last recent list is refilled as it was.
			getContentFromDB();
			if (adapter == null) {
				adapter = new SpaceBrowseExpandableGridAdapter(ctx,
						expListContents, headers, localSpaceId,
						filterContentBar, editContentBar, spaceBrowseTopBar,
						insideSpaceMainLayout);
				expGrid.setAdapter(adapter);
				expandAll();
				adapter.notifyDataSetChanged();
			} else {
				adapter.refill(expListContents, headers);
			}
		}

		editContentBar.setVisibility(View.GONE);

		RadioGroup radioGroup = (RadioGroup) filterContentBar
				.findViewById(R.id.radioFiltersContent);
		for (int i = 0; i < radioGroup.getChildCount(); i++) {
			radioGroup.getChildAt(i).setEnabled(true);

		}

		spaceBrowseTopBar.setVisibility(View.VISIBLE);
		try {
		if (pdEditBar != null && pdEditBar.isShowing())
			pdEditBar.dismiss();
		} catch (IllegalArgumentException e) {
			LOG.error("ProgressDialog pd - IllegalArgumentException " + e);
		}catch (Exception e) {
			LOG.error("ProgressDialog pd - Exception " + e);
		}
		// Search is closed on resume: the filter bar is shown, the search bar hidden and the
		// keyboard dismissed. The search text itself is left as it is.
		filterContentBar.setVisibility(View.VISIBLE);
		searchBar.setVisibility(View.GONE);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearchContent.getWindowToken(), 0);
	}

	/**
	 * Get the content according to the current filter then organize it into
	 * headers by calling organize methods
	 */
	public void getContentFromDB() {
		LOG.info("Getting content from DB ()");
		// Results go into the shared fields, and nothing here notifies the adapter: callers must
		// refill it or create a new one. FILTER_RECENT falls to default and leaves the fields
		// unchanged, because recent contents come from the server.
		switch (currentFilter) {
		case FILTER_ALL:
			// A null result from the database leaves contentsList empty.
			contentsList = new ArrayList<Content>();
			headers = new ArrayList<String>();
			expListContents = new ArrayList<ArrayList<Content>>();
			List<Content> contents = nav
					.getContentsByLocalParentId(localSpaceId);
			if (contents != null)
				contentsList.addAll(contents);
			headers = nav.getContentLabelsByLocalSpaceId(Integer
					.parseInt(localSpaceId));
			expListContents = organizeContentsByLabels(headers, contentsList);

			break;

		case FILTER_FAVS:
			contentsList = new ArrayList<Content>();
			headers = new ArrayList<String>();
			expListContents = new ArrayList<ArrayList<Content>>();
			contentsList = nav.getFavoriteContents(localSpaceId);
			headers = nav.getFavContentLabelsByLocalSpaceId(Integer
					.parseInt(localSpaceId));
			expListContents = organizeContentsByLabels(headers, contentsList);

			break;
		case FILTER_LABEL:
			contentsList = new ArrayList<Content>();
			expListContents = new ArrayList<ArrayList<Content>>();
			// Keeps only contents whose trimmed, lowercased label matches one of the current
			// headers, i.e. the labels chosen in the dialog. Headers left with no content drop
			// out. Example: headers ["Math"] and labels "math " and "Art" keep only the first
			// content. The local filteredLabels shadows the field, which stays unchanged.
			List<String> filteredLabels = new ArrayList<String>();
			contents = nav.getContentsByLocalParentId(localSpaceId);
			for (int i = 0; i < contents.size(); i++) {
				for (int j = 0; j < headers.size(); j++) {
					if (contents.get(i).getContentLabel().trim().toLowerCase()
							.equals(headers.get(j).trim().toLowerCase())) {
						contentsList.add(contents.get(i));
						if (!filteredLabels.contains(headers.get(j)))
							filteredLabels.add(headers.get(j));
					}
				}
			}
			headers = new ArrayList<String>();
			headers.addAll(filteredLabels);
			expListContents = organizeContentsByLabels(headers, contentsList);
			break;

		case FILTER_TYPE:
			contentsList = new ArrayList<Content>();
			expListContents = new ArrayList<ArrayList<Content>>();
			contents = nav.getContentsByLocalParentId(localSpaceId);
			for (int i = 0; i < contents.size(); i++) {
				// Keeps contents whose application type matches an entry in filteredTypes. headers
				// is left as it was, so the groups stay the types chosen in the dialog.
				for (int j = 0; j < filteredTypes.size(); j++) {
					if (contents.get(i).getApplicationType().trim()
							.toLowerCase()
							.equals(filteredTypes.get(j).trim().toLowerCase())) {
						contentsList.add(contents.get(i));
					}
				}
			}
			expListContents = organizeContentsByTypes(headers, contentsList);
			break;

		default:
			break;
		}
	}

	public void onRadioButtonContentClick(View v) {
		// The three shared lists are reset first. Every case that does not return ends in a new
		// adapter built from whatever the case left in those lists.
		boolean checked = ((RadioButton) v).isChecked();

		contentsList = new ArrayList<Content>();
		headers = new ArrayList<String>();
		expListContents = new ArrayList<ArrayList<Content>>();

		switch (v.getId()) {
		case R.id.radioAllContent:
			if (checked) {
				LOG.info("Filter by: ALL");
				currentFilter = FILTER_ALL;
				// The adapter built below starts empty. QueryDbForContentTask replaces it with the
				// label grouping when it finishes, and CheckUpdatesTask checks the space for
				// changes.
				new QueryDbForContentTask().execute();

				CheckUpdatesTask chkUpdateTask = new CheckUpdatesTask();
				chkUpdateTask.CheckUpdatesTasks(ctx, localSpaceId);
			}
			break;
		case R.id.radioRecentContent:
			if (checked) {
				LOG.info("Filter by: RECENT");
				currentFilter = FILTER_RECENT;
				// An unpublished space (server id null, empty, or the text "null") only gets a
				// toast and an empty grid. Otherwise GetRecentContent replaces the empty adapter
				// later.
				if (space.getServerSpaceId() == null
						|| space.getServerSpaceId().isEmpty()
						|| space.getServerSpaceId().equals("null")) {
					Toast toast = Toast.makeText(getApplicationContext(),
							getString(R.string.spaceMustBePublishedToView),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					new GetRecentContent().execute();
				}
			}
			break;
		case R.id.radioFavsContent:
			if (checked) {
				LOG.info("Filter by: FAVS");
				currentFilter = FILTER_FAVS;
				// Favorites are read and grouped on the UI thread, and the adapter is built from
				// them at the end of this method.
				contentsList = nav.getFavoriteContents(localSpaceId);
				headers = nav.getFavContentLabelsByLocalSpaceId(Integer
						.parseInt(localSpaceId));
				expListContents = organizeContentsByLabels(headers,
						contentsList);
			}
			break;

		case R.id.radioLabelContent:
			if (checked) {
				LOG.info("Filter by: LABEL");
				currentFilter = FILTER_LABEL;
				contentsList = nav.getContentsByLocalParentId(localSpaceId);
				headers = nav.getContentLabelsByLocalSpaceId(Integer
						.parseInt(localSpaceId));

				// With contents present, the dialog takes over and the method returns before the
				// adapter rebuild; the dialog's Filter button does that rebuild. With no contents
				// a toast is shown, and the grid is rebuilt from the lists as they were loaded.
				if (contentsList != null && contentsList.size() != 0) {
					Dialog alert = new ContentFilterDialog(ctx, headers,
							currentFilter, contentsList,
							android.R.style.Theme_Holo_Light_Panel);
					// The count stops a second click from showing another dialog while one is
					// open. The dismiss listener sets it back to 0.
					if (labelDialogCount == 0) {
						alert.show();
						labelDialogCount = 1;
					}
					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							labelDialogCount = 0;
						}
					});
					return;

				} else if (contentsList != null) {
					AlertBuilder.showToast(ctx, getString(R.string.noContent));
				}
			}
			break;

		case R.id.radioTypeContent:
			if (checked) {
				LOG.info("Filter by: TYPE");
				currentFilter = FILTER_TYPE;
				contentsList = nav.getContentsByLocalParentId(localSpaceId);

				if (contentsList != null && contentsList.size() != 0) {
					// The type dialog lists the fixed contentTypes instead of the labels found in
					// the space.
					Dialog alert = new ContentFilterDialog(ctx, contentTypes,
							currentFilter, contentsList,
							android.R.style.Theme_Holo_Light_Panel);
					if (typeDialogCount == 0) {
						alert.show();
						typeDialogCount = 1;
					}

					alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							typeDialogCount = 0;
						}
					});
					return;
				} else if (contentsList != null) {
					AlertBuilder.showToast(ctx, getString(R.string.noContent));
				}
			}
			break;
		default:
			break;
		}

		adapter = new SpaceBrowseExpandableGridAdapter(ctx, expListContents,
				headers, localSpaceId, filterContentBar, editContentBar,
				spaceBrowseTopBar, insideSpaceMainLayout);
		expGrid.setAdapter(adapter);
		expandAll();
		adapter.notifyDataSetChanged();
	}

	private void expandAll() {
		// The group count is read from the adapter set on expGrid, so this must run after
		// setAdapter. Every group is expanded.
		int count = expGrid.getExpandableListAdapter().getGroupCount();
		for (int i = 0; i < count; i++) {
			expGrid.expandGroup(i);
		}
	}

	/**
	 * Organize contents by their labels
	 * 
	 * @param headers
	 *            Names of the group headers (Labels)
	 * @param contentsList
	 *            List of contents
	 * @return List of arrays (ArrayList of contents contains the contents of
	 *         the same label)
	 */
	public List<ArrayList<Content>> organizeContentsByLabels(
			List<String> headers, List<Content> contentsList) {

		// Sorts the caller's headers in place, so they end up in the same order as the returned
		// groups. A header with no match gets an empty group, and a content with no matching
		// header is left out. Example: headers ["b", "A"] and labels "a", "B " and "c" give ["A",
		// "b"] and [[a], [B ]], and "c" is dropped.
		Collections.sort(headers, alphabeticStringComparator);

		List<ArrayList<Content>> expListContents = new ArrayList<ArrayList<Content>>();
		ArrayList<Content> contentsByHeaders;
		ArrayList<Content> addedContent = new ArrayList<Content>();
		for (int i = 0; i < headers.size(); i++) {
			contentsByHeaders = new ArrayList<Content>();
			for (int j = 0; j < contentsList.size(); j++) {
				if (headers.get(i)
						.trim()
						.toLowerCase()
						.equals(contentsList.get(j).getContentLabel().trim()
								.toLowerCase())) {
					contentsByHeaders.add(contentsList.get(j));
				}
			}
			// Each group is ordered by Content.alphabeticContentComparator.
			Collections.sort(contentsByHeaders,
					Content.alphabeticContentComparator);

			expListContents.add(contentsByHeaders);
		}

		return expListContents;
	}

	/**
	 * Organize contents by their Dates
	 * 
	 * @param headers
	 *            Names of the group headers (Dates)
	 * @param contentsList
	 *            List of contents
	 * @return List of arrays (ArrayList of contents contains the contents of
	 *         the same date
	 */
	public List<ArrayList<Content>> organizeContentsByDates(
			List<String> headers, List<Content> contentsList) {

		List<ArrayList<Content>> expListContents = new ArrayList<ArrayList<Content>>();
		ArrayList<Content> contentsByHeaders;
		ArrayList<Content> addedContent = new ArrayList<Content>();
		// Unlike the other organize methods, this one leaves the headers in the caller's order.
		// Each timestamp is read as milliseconds and formatted with the device's default locale
		// and time zone, so headers must use the same pattern. A timestamp that is not a number
		// throws NumberFormatException.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"EEE, MMM d, yyyy");
		for (int i = 0; i < headers.size(); i++) {
			contentsByHeaders = new ArrayList<Content>();
			for (int j = 0; j < contentsList.size(); j++) {
				Date date = new Date(Long.parseLong(contentsList.get(j)
						.getContentTimeStamp().trim()));
				if (headers.get(i).trim().equals(simpleDateFormat.format(date))) {
					contentsByHeaders.add(contentsList.get(j));
				}

			}

			Collections.sort(contentsByHeaders,
					Content.alphabeticContentComparator);

			expListContents.add(contentsByHeaders);
		}

		return expListContents;
	}

	/**
	 * Organize contents by their types
	 * 
	 * @param headers
	 *            Names of the group headers (types)
	 * @param contentsList
	 *            List of contents
	 * @return List of arrays (ArrayList of contents contains the contents of
	 *         the same type
	 */
	public List<ArrayList<Content>> organizeContentsByTypes(
			List<String> headers, List<Content> contentsList) {

		// Works like organizeContentsByLabels but matches on application type, and it also sorts
		// the headers in place. Example: headers ["Video", "pdf"] become ["pdf", "Video"].
		Collections.sort(headers, alphabeticStringComparator);
		List<ArrayList<Content>> expListContents = new ArrayList<ArrayList<Content>>();
		ArrayList<Content> contentsByHeaders;
		ArrayList<Content> addedContent = new ArrayList<Content>();
		for (int i = 0; i < headers.size(); i++) {
			contentsByHeaders = new ArrayList<Content>();
			for (int j = 0; j < contentsList.size(); j++) {
				if (headers.get(i)
						.trim()
						.toLowerCase()
						.equals(contentsList.get(j).getApplicationType().trim()
								.toLowerCase())) {
					contentsByHeaders.add(contentsList.get(j));
				}
			}

			Collections.sort(contentsByHeaders,
					Content.alphabeticContentComparator);

			expListContents.add(contentsByHeaders);
		}

		return expListContents;
	}

	/**
	 * From editBar invokes the edit label, delete and publish/sync
	 * functionalities
	 * 
	 * @param v
	 */
	public void onEditContentBarClick(View v) {
		// Shows a non-cancelable progress dialog and disables the three edit buttons. Every early
		// return below re-enables them.
		pdEditBar = ProgressDialog.show(ctx, getString(R.string.loading),
				getString(R.string.pleaseWait), true, false);

		disableEditContentBar();
		// If no contents have been checked then toast alert
		if (SpaceBrowseExpandableGridAdapter.checkedEditedContent.isEmpty()) {
			AlertBuilder.showToast(ctx, getString(R.string.mustChooseContent));
			enableEditContentBar();
			try {
				if (pdEditBar != null && pdEditBar.isShowing())
					pdEditBar.dismiss();
			} catch (IllegalArgumentException e) {
				LOG.error("ProgressDialog pd - IllegalArgumentException " + e);
			} catch (Exception e) {
				LOG.error("ProgressDialog pd - Exception " + e);
			} finally {
				pdEditBar = null;
			}
			return;
		}

		// One pass over the checked contents, a static list on the adapter, counts each property.
		// Each all-flag below becomes true only when its count equals the number checked. Any
		// status other than "true", including "waiting", counts as not downloaded.
		int notDownloadedCount = 0;
		int downloadedCount = 0;
		int favsCount = 0;
		int publishedCount = 0;
		int sharedCount = 0;
		int quizzesCount = 0;

		boolean allNotDownloaded = false;
		boolean allDownloaded = false;

		boolean allPublished = false;
		boolean allShared = false;

		boolean allQuizzes = false;

		// Validate if clicked contents are shared or not
		ArrayList<String> sharedContent = new ArrayList<String>();

		for (int i = 0; i < SpaceBrowseExpandableGridAdapter.checkedEditedContent
				.size(); i++) {
			// Not downloaded Contents
			if (!SpaceBrowseExpandableGridAdapter.checkedEditedContent.get(i)
					.getContentStatus().trim().equals("true"))
				notDownloadedCount++;
			// Downloaded Contents
			else if (SpaceBrowseExpandableGridAdapter.checkedEditedContent
					.get(i).getContentStatus().trim().equals("true"))
				downloadedCount++;

			// Favorite Contents
			if (SpaceBrowseExpandableGridAdapter.checkedEditedContent.get(i)
					.isFavorite())
				favsCount++;

			// Published Contents
			if (SpaceBrowseExpandableGridAdapter.checkedEditedContent.get(i)
					.getServerContentID() != null
					&& !SpaceBrowseExpandableGridAdapter.checkedEditedContent
							.get(i).getServerContentID().trim()
							.equals("null")
					&& !SpaceBrowseExpandableGridAdapter.checkedEditedContent
							.get(i).getServerContentID().trim().isEmpty())
				publishedCount++;

			// Quiz Contents
			if (SpaceBrowseExpandableGridAdapter.checkedEditedContent.get(i)
					.getApplicationType().trim().toLowerCase().equals("quiz"))
				quizzesCount++;

			// Shared Content
			if (!SpaceBrowseExpandableGridAdapter.checkedEditedContent.get(i)
					.getContentOwner().equals(BuddyPreferences.getUserID())
					&& Long.parseLong(space.getSpacePermission().trim()) != Permissions.OWNER) {
				// A content counts as shared when its owner is not the user and the space
				// permission, parsed as a long, is not Permissions.OWNER. Example: with three
				// checked contents, two of them shared, allShared stays false, so label editing
				// goes on for the third and a toast names the other two.
				sharedCount++;
				sharedContent
						.add(SpaceBrowseExpandableGridAdapter.checkedEditedContent
								.get(i).getName());

			}
		}

		if (notDownloadedCount == SpaceBrowseExpandableGridAdapter.checkedEditedContent
				.size())
			allNotDownloaded = true;

		if (downloadedCount == SpaceBrowseExpandableGridAdapter.checkedEditedContent
				.size())
			allDownloaded = true;

		if (favsCount == SpaceBrowseExpandableGridAdapter.checkedEditedContent
				.size()) {
		}

		if (publishedCount == SpaceBrowseExpandableGridAdapter.checkedEditedContent
				.size())
			allPublished = true;

		if (sharedCount == SpaceBrowseExpandableGridAdapter.checkedEditedContent
				.size())
			allShared = true;

		if (quizzesCount == SpaceBrowseExpandableGridAdapter.checkedEditedContent
				.size())
			allQuizzes = true;

		switch (v.getId()) {
		// -------------------------------- Label Editing
		// ---------------------------------------------
		case R.id.btnEditContentLabel:
			try {
				if (pdEditBar != null && pdEditBar.isShowing())
					pdEditBar.dismiss();
			} catch (IllegalArgumentException e) {
				LOG.error("ProgressDialog pd - IllegalArgumentException " + e);
			} catch (Exception e) {
				LOG.error("ProgressDialog pd - Exception " + e);
			}
			// If content are not owned by the User then edit label toast alert
			if (allShared) {
				AlertBuilder.showToast(ctx,
						getString(R.string.sharedContentCannotBeEdited));
				enableEditContentBar();
				return;
			}

			// Collects local ids, as strings, of the contents the user owns, or of every content
			// when the user owns the space. EditContentLabelDialog receives them with the space
			// id.
			ArrayList<String> contentIds = new ArrayList<String>();

			for (int i = 0; i < SpaceBrowseExpandableGridAdapter.checkedEditedContent
					.size(); i++) {
				if (SpaceBrowseExpandableGridAdapter.checkedEditedContent
						.get(i).getContentOwner()
						.equals(BuddyPreferences.getUserID())|| 
						Long.parseLong(space.getSpacePermission().trim()) == Permissions.OWNER) {
					contentIds
							.add(String
									.valueOf(SpaceBrowseExpandableGridAdapter.checkedEditedContent
											.get(i).getLocalContentId()));
				}
			}

			Intent i = new Intent(ctx, EditContentLabelDialog.class);

			// passes the contentIds to edit their labels
			i.putStringArrayListExtra("contentIds", contentIds);

			// pass the spaceid
			i.putExtra("spaceId", localSpaceId);

			IntentsController.startMintActivity(ctx, i);
			// The toast naming the shared contents is shown right after the label dialog is
			// started.
			handleSharedContent(sharedContent, getString(R.string.edited));
			break;
		// -------------------------------- Delete Content
		// ---------------------------------------------
		case R.id.btnDeleteContent:
			try {
				if (pdEditBar != null && pdEditBar.isShowing())
					pdEditBar.dismiss();
			} catch (IllegalArgumentException e) {
				LOG.error("ProgressDialog pd - IllegalArgumentException " + e);
			} catch (Exception e) {
				LOG.error("ProgressDialog pd - Exception " + e);
			}
			final Dialog deleteConfDialog = new Dialog(ctx,
					android.R.style.Theme_Holo_Light_Panel);
			LayoutInflater factory = LayoutInflater.from(ctx);
			final View deleteConf = factory.inflate(R.layout.delete_confirmation,
					null);
			deleteConfDialog.setContentView(deleteConf);
			// Any dismissal, including the one done by the delete button, re-enables the edit
			// buttons.
			deleteConfDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface arg0) {
					enableEditContentBar();
				}
			});
			ImageView delete = (ImageView) deleteConf
					.findViewById(R.id.deleteConfBTN);
			CheckBox checkBoxKeepFiles = (CheckBox) deleteConf
					.findViewById(R.id.checkBoxKeepFiles);
			// The checkbox is hidden when every choice is not downloaded, a quiz, or shared, since
			// keeping files changes nothing for those.
			if (allNotDownloaded || allQuizzes || allShared)
				checkBoxKeepFiles.setVisibility(View.INVISIBLE);
			// Each dialog starts with keep files off, whatever the last dialog chose.
			keepFiles = false;

			checkBoxKeepFiles
					.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View view) {
							LOG.debug(String.format(
									"Keep Files CheckBox: isChecked: %b",
									((CheckBox) view).isChecked()));
							keepFiles = ((CheckBox) view).isChecked();
						}
					});
			final Dialog finalDialog = deleteConfDialog;
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						if (finalDialog != null && finalDialog.isShowing())
							finalDialog.dismiss();
					} catch (IllegalArgumentException e) {
						LOG.error("ProgressDialog pd - IllegalArgumentException "
								+ e);
					} catch (Exception e) {
						LOG.error("ProgressDialog pd - Exception " + e);
					}
					LOG.debug(String.format(
							"Keep Files CheckBox: isChecked: %b", keepFiles));

					// This dialog stays up until the updateUI broadcast at the end makes
					// myReceiver reload and dismiss pdEditBar.
					pdEditBar = ProgressDialog.show(ctx,
							getString(R.string.loading),
													"Please wait", true,
													false);

					for (int i = 0; i < SpaceBrowseExpandableGridAdapter.checkedEditedContent
							.size(); i++) {

						Content content = SpaceBrowseExpandableGridAdapter.checkedEditedContent
								.get(i);
						// Only contents with status "true" or "false" are handled; one in another
						// state, such as "waiting", is skipped.
						if (SpaceBrowseExpandableGridAdapter.checkedEditedContent
								.get(i).getContentStatus().trim().equals("true")
								|| SpaceBrowseExpandableGridAdapter.checkedEditedContent
										.get(i).getContentStatus().trim()
										.equals("false")) {

							if (!SpaceBrowseExpandableGridAdapter.checkedEditedContent
									.get(i).getContentOwner()
									.equals(BuddyPreferences.getUserID())
									&& Long.parseLong(space
											.getSpacePermission().trim()) != Permissions.OWNER) {
								// content not owned by the user: only roll
								// back the local download
								nav.rollBackPreviouselyDownloadedContent(content);

							} else {
								// Quiz deletions are sent to Google Analytics as a "Delete Quiz"
								// event with the quiz name and server id.
								if(content.getApplicationType().equalsIgnoreCase("quiz"))
								EasyTracker.getInstance(ctx).send(
										MapBuilder
												.createEvent(
														"Delete Quiz",
														"Delete Quiz",
														"QuizName: "
																+ content
																		.getName()
																+ ", ID: "
																+ content
																		.getServerContentID(),
														null).build());

								LOG.debug(String.format(
										"Delete btn Clicked on: %s",
										content.getName()));
								LOG.trace(String
										.format("content Name: %s , contentID: %d , parent spaceID: %d",
												content.getName(),
												content.getLocalContentId(),
												space.getLocalSpaceId()));
								// A published content in a published space has its server id added
								// to the deleted-contents preference. A DeleteContent task is then
								// queued, but only when ExecuteBind.mBoundService is bound.
								if (content.getServerContentID() != null
										&& !content.getServerContentID()
												.isEmpty()) {
									if (space.getServerSpaceId() != null
											&& !space.getServerSpaceId()
													.isEmpty()) {
										// update the sharedPref so if it is
										// deleted
										// but not deleted from the server wont
										// try to download it again
										ArrayList<String> deletedContents = BuddyPreferences
												.getDeletedContents();
										deletedContents.add(content
												.getServerContentID());
										BuddyPreferences
												.setDeletedContents(deletedContents);

										Task t = new Task();
										t.setContentID(content
												.getServerContentID());
										t.setSpaceID(space.getServerSpaceId());
										t.setType("DeleteContent");
										t.setPriority(String
												.valueOf(System
														.currentTimeMillis()));
										if (ExecuteBind.mBoundService != null)
											ExecuteBind.mBoundService.addTask(t);

										// With keep files, a non-quiz content loses its server id
										// and gets status "true", which turns it into a local
										// content.
										if (keepFiles
												&& !content
														.getApplicationType()
														.trim()
														.equalsIgnoreCase(
																"quiz")) {
											// Keep Files From being Deleted
											nav.updateServerContentIdByLocalId(
													content.getLocalContentId(),
													"");
											// make the status true so user can
											// view it
											nav.updateContentStatusWithLocalID(
													content.getLocalContentId(),
													"true");
										}

									}
								}

								// This reads the status held in the checked list, not the row just
								// updated, so a not-downloaded content is still removed even with
								// keep files. Example: a not-downloaded published content has its
								// row set to "true", then deleted below.
								if (SpaceBrowseExpandableGridAdapter.checkedEditedContent
										.get(i).getContentStatus().trim()
										.equals("true")) {

									if (!keepFiles
											|| content.getApplicationType()
													.trim()
													.equalsIgnoreCase("quiz")) {
										// downloaded content
										nav.deleteContentFromBuddy(content);
										spcHlpr.deleteFromIndexView(String
												.valueOf(content
														.getLocalContentId()));
									}
								} else {
									// not downloaded content
									nav.deleteRelationByContentId(content
											.getLocalContentId());
									nav.deleteContentByLocalId(content
											.getLocalContentId());
									spcHlpr.deleteFromIndexView(String
											.valueOf(content
													.getLocalContentId()));
								}
							}
						}

					}

					// update UI
					Intent intent = new Intent();
					// The reload refreshes the grid and closes the progress dialog.
					intent.setAction("updateUI");
					ctx.sendBroadcast(intent);
				}

			});

			deleteConfDialog.setCanceledOnTouchOutside(true);
			deleteConfDialog.show();
			break;

		// Content Publishing
		case R.id.btnPublishContent:
			try {
				if (pdEditBar != null && pdEditBar.isShowing())
					pdEditBar.dismiss();
			} catch (IllegalArgumentException e) {
				LOG.error("ProgressDialog pd - IllegalArgumentException " + e);
			} catch (Exception e) {
				LOG.error("ProgressDialog pd - Exception " + e);
			}

			// if space is not published alert user to publish the space first
			if (space.getServerSpaceId() == null
					|| space.getServerSpaceId().isEmpty()) {
				AlertBuilder.showToast(ctx, getString(R.string.spaceMustBeSyncedBeforeContent));
				enableEditContentBar();
				try {
					if (pdEditBar != null && pdEditBar.isShowing())
						pdEditBar.dismiss();
				} catch (IllegalArgumentException e) {
					LOG.error("ProgressDialog pd - IllegalArgumentException "
							+ e);
				} catch (Exception e) {
					LOG.error("ProgressDialog pd - Exception " + e);
				}
				return;
			}

			// Already synced Content Toast Alert
			if (allDownloaded && allPublished) {
				AlertBuilder.showToast(ctx, getString(R.string.contentsAlreadySynced));
				enableEditContentBar();
				try {
					if (pdEditBar != null && pdEditBar.isShowing())
						pdEditBar.dismiss();
				} catch (IllegalArgumentException e) {
					LOG.error("ProgressDialog pd - IllegalArgumentException "
							+ e);
				} catch (Exception e) {
					LOG.error("ProgressDialog pd - Exception " + e);
				}
				return;
			}

			// Ask User if he want to continue or not
			SyncContentTask();

			break;

		default:
			break;
		}
	}

	public void disableEditContentBar() {
		btnEditContentLabel.setEnabled(false);
		btnDeleteContent.setEnabled(false);
		btnPublishContent.setEnabled(false);
	}

	public void enableEditContentBar() {
		btnEditContentLabel.setEnabled(true);
		btnDeleteContent.setEnabled(true);
		btnPublishContent.setEnabled(true);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Places the group indicator at the list's right edge: for a list starting at its parent's
		// left edge with width 800, the bounds are 760 to 800 pixels.
		expGrid.setIndicatorBounds(expGrid.getRight() - 40, expGrid.getWidth());
	}

	/**
	 * Content can be modified or deleted only if owner of the content Shared
	 * content toast alert
	 * 
	 * @param sharedContentFinal
	 * @param action
	 *            edited or deleted
	 */
	public void handleSharedContent(ArrayList<String> sharedContentFinal,
			String action) {
		// Joins the names with ", " and picks the plural or singular string, then appends the
		// action. Example: ["A", "B"] and an edited action give "A, B" + spacesAreShared + action.
		if (sharedContentFinal.size() > 0) {
			String contentNames = "";
			for (int i = 0; i < sharedContentFinal.size(); i++) {
				contentNames = contentNames.concat(sharedContentFinal.get(i));
				if (i != sharedContentFinal.size() - 1)
					contentNames = contentNames.concat(", ");
			}

			if (sharedContentFinal.size() > 1)
				AlertBuilder.showToast(
						ctx,
						contentNames + getString(R.string.spacesAreShared)
								+ action);
			else
				AlertBuilder.showToast(
						ctx,
						contentNames + getString(R.string.spaceIsShared)
								+ action);
		}
	}

	/**
	 * Opens search bar to filter contents
	 * 
	 * @param v
	 */
	public void onSearchContentClick(View v) {
		// Clearing the text fires the TextWatcher from onCreate, which resets the adapter's filter
		// to show every content.
		filterContentBar.setVisibility(View.GONE);
		searchBar.setVisibility(View.VISIBLE);
		etSearchContent.setText("");
	}

	/**
	 * Cancels searching and removes the filtered contents
	 * 
	 * @param v
	 */
	public void onCancelSearchClick(View v) {
		filterContentBar.setVisibility(View.VISIBLE);
		searchBar.setVisibility(View.GONE);
		// Expects an adapter to exist. The empty filter string shows all contents again.
		adapter.getFilter().filter("");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etSearchContent.getWindowToken(), 0);
	}

	/**
	 * Returns recent contents in the current space
	 * 
	 */
	private class GetRecentContent extends
			AsyncTask<String, String, Boolean> {
		List<Content> recentContent;
		ProgressDialog pd = null;

		/**
		 * The progress dialog is shown when the task is constructed on the UI thread, and
		 * onPostExecute dismisses it.
		 */
		public GetRecentContent() {
			recentContent = new ArrayList<Content>();
			
				pd = ProgressDialog.show(ctx,
												getString(R.string.loading),
												getString(R.string.pleaseWait),
												true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean connectedToServer = false;
			// Returns false without asking for data when sr.isAlive reports the server
			// unreachable; onPostExecute turns that into a toast.
			if (sr.isAlive()) {
				recentContent = sr.getUserRecentContent(space
						.getServerSpaceId());
				connectedToServer = true;
			} else
				connectedToServer = false;

			return connectedToServer;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
			if (pd != null && pd.isShowing())
				pd.dismiss();
			} catch (IllegalArgumentException e) {
				LOG.error("ProgressDialog pd - IllegalArgumentException " + e);
			}catch (Exception e) {
				LOG.error("ProgressDialog pd - Exception " + e);
			}
			if (result) {

				if (recentContent != null) {
					List<String> contentsTimeStamps = new ArrayList<String>();
					Date date;
					SimpleDateFormat simpleDateFormat;
					ArrayList<Content> updatedRecents = new ArrayList<Content>();
					Content content;

					// Each server entry is matched to the local content with the same trimmed
					// server id in this space, and entries with no local copy are skipped. The
					// local object takes the server timestamp, and each formatted date is added
					// once, in the order first seen. Example: dates D1, D1, D2 give headers [D1,
					// D2].
					for (int i = 0; i < recentContent.size(); i++) {
						content = nav
								.getContentByServerIDAndLocalSpaceId(
										recentContent.get(i).getServerContentID().trim(),
										Integer.parseInt(localSpaceId));
						if (content != null) {
							content.setContentTimeStamp(recentContent.get(i)
									.getContentTimeStamp());
							updatedRecents.add(content);

							date = new Date(Long.parseLong(recentContent.get(i)
									.getContentTimeStamp()));
							simpleDateFormat = new SimpleDateFormat(
									"EEE, MMM d, yyyy");
							if (!contentsTimeStamps.contains(simpleDateFormat
									.format(date)))
								contentsTimeStamps.add(simpleDateFormat
										.format(date));
						}
					}

					// The fields are replaced and a new adapter is built. The timestamps set above
					// are not written back through nav.
					contentsList = updatedRecents;
					headers = contentsTimeStamps;

					expListContents = organizeContentsByDates(headers,
							contentsList);

					adapter = new SpaceBrowseExpandableGridAdapter(ctx,
							expListContents, headers, localSpaceId,
							filterContentBar, editContentBar,
							spaceBrowseTopBar, insideSpaceMainLayout);
					expGrid.setAdapter(adapter);
					expandAll();
					adapter.notifyDataSetChanged();
				}

			} else {
				AlertBuilder.showToast(ctx,
						getString(R.string.mustBeOnlineToViewContent));
			}
		}

	}

	/**
	 * Lists the given names (labels, or the seven content types) through a ContentFilterAdapter.
	 * Its Filter button regroups the contents passed in by the selected names, installs a new grid
	 * adapter and closes the dialog.
	 */
	public class ContentFilterDialog extends Dialog {

		protected ContentFilterDialog(final Context context,
				final List<String> types, final int currentFilter,
				final List<Content> contents, int theme) {
			super(context, theme);

			View view = LayoutInflater.from(context).inflate(
					R.layout.user_filter_dialog, null);
			// The dialog is centered and dims what is behind it by half, and the same layout
			// params are passed to setContentView.
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.gravity = Gravity.CENTER;
			lp.dimAmount = 0.5f;
			lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| WindowManager.LayoutParams.FLAG_DIM_BEHIND;

			setCanceledOnTouchOutside(true);

			setContentView(view, lp);

			ListView listView = (ListView) view.findViewById(R.id.filterList);
			Button btnFilter = (Button) view.findViewById(R.id.btnFilter);

			final ContentFilterAdapter filterAdapter = new ContentFilterAdapter(
					ctx, types, currentFilter);

			listView.setAdapter(filterAdapter);

			// These two views are looked up through the dialog after setContentView, so they are
			// found in the inflated layout.
			EditText inputSearch = (EditText) findViewById(R.id.etInputSearch);
			LinearLayout inputSearchBar = (LinearLayout) findViewById(R.id.inputSearchBar);
			TextView txtFilterTitle = (TextView) view
					.findViewById(R.id.txtFilterTitle);
			TextView txtFilterMessage = (TextView) view
					.findViewById(R.id.txtFilterMessage);

			// For the type filter the search box is hidden and the title and message change. The
			// label filter keeps search, which filters the list as the user types.
			if (currentFilter == FILTER_TYPE) {
				inputSearch.setVisibility(View.GONE);
				inputSearchBar.setVisibility(View.GONE);
				txtFilterTitle.setText(ctx.getString(R.string.fileType));
				txtFilterMessage
						.setText(getString(R.string.plsSelectAnnotType));
			}

			inputSearch.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence cs, int arg1,
						int arg2, int arg3) {
					filterAdapter.getFilter().filter(cs);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});

			final int currentFilterFinal = currentFilter;

			btnFilter.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Both selection fields are reset, so afterwards only the one for the current
					// filter holds values. getContentFromDB later reads filteredTypes for
					// FILTER_TYPE.
					filteredTypes = new ArrayList<String>();
					filteredLabels = new ArrayList<String>();
					LOG.debug(String.format("Filtered types/labels size: %d",
							filterAdapter.getFilteredLabels().size()));
					LOG.debug(String.format("Contents size: %d",
							contents.size()));

					// With nothing selected a toast is shown and the dialog stays open.
					if (filterAdapter.getFilteredLabels().size() != 0) {
						if (currentFilterFinal == FILTER_TYPE) {
							filteredTypes = filterAdapter.getFilteredLabels();
							if (filteredTypes.size() != 0) {

								contentsList = new ArrayList<Content>();
								headers = new ArrayList<String>();
								expListContents = new ArrayList<ArrayList<Content>>();
								// The selected types become the headers, and contents of those
								// types are kept. Example: choosing "pdf" and "Video" gives two
								// groups, sorted to ["pdf", "Video"].
								headers.addAll(filteredTypes);
								for (int i = 0; i < contents.size(); i++) {
									for (int j = 0; j < filteredTypes.size(); j++) {
										if (contents.get(i).getApplicationType()
												.trim().toLowerCase()
												.equals(filteredTypes.get(j).trim()
														.toLowerCase())) {
											contentsList.add(contents.get(i));
										}
									}
								}

								LOG.debug(String.format(
										"ContentsList size: %d",
										contentsList.size()));
								expListContents = organizeContentsByTypes(headers,
										contentsList);
							}

						} else {
							// Labels work the same way: the chosen labels become the headers and
							// the contents with those labels are kept.
							filteredLabels = filterAdapter.getFilteredLabels();
							if (filteredLabels.size() != 0) {
								contentsList = new ArrayList<Content>();
								expListContents = new ArrayList<ArrayList<Content>>();

								headers = new ArrayList<String>();
								headers.addAll(filteredLabels);
								for (int i = 0; i < contents.size(); i++) {
									for (int j = 0; j < filteredLabels.size(); j++) {
										if (contents
												.get(i)
												.getContentLabel()
												.trim()
												.toLowerCase()
												.equals(filteredLabels.get(j)
														.trim().toLowerCase())) {
											contentsList.add(contents.get(i));
										}
									}
								}

								LOG.debug(String.format(
										"ContentsList size: %d",
										contentsList.size()));
								expListContents = organizeContentsByLabels(headers,
										contentsList);
							}
						}

						// A new adapter replaces the old one before the dialog closes.
						adapter = new SpaceBrowseExpandableGridAdapter(ctx,
								expListContents, headers, localSpaceId,
								filterContentBar, editContentBar,
								spaceBrowseTopBar, insideSpaceMainLayout);
						expGrid.setAdapter(adapter);
						expandAll();
						adapter.notifyDataSetChanged();
						ContentFilterDialog.this.dismiss();
					} else {
						AlertBuilder.showToast(ctx,
								getString(R.string.mustChooseFromList));
						return;
					}
				}
			});
		}
	}

	private class QueryDbForContentTask extends
			AsyncTask<String, Void, String> {

		/**
		 * As a field initializer, the progress dialog appears as soon as the task object is
		 * constructed on the UI thread.
		 */
		ProgressDialog progress = ProgressDialog.show(ctx,
																			getString(R.string.loading),
												getString(R.string.pleaseWait),
												true, false);

		List<Content> loadedContents = new ArrayList<Content>();
		List<String> loadedHeaders;
		List<ArrayList<Content>> loadedExpList;

		public QueryDbForContentTask() {
		}

		@Override
		protected String doInBackground(String... urls)

		{
			// Builds the lists on the background thread, always grouping all contents by label;
			// onPostExecute hands them to the activity.
			LOG.info("doInBackground Getting content from DB");
			List<Content> contents = nav
					.getContentsByLocalParentId(localSpaceId);
			if (contents != null)
				loadedContents.addAll(contents);
			loadedHeaders = nav.getContentLabelsByLocalSpaceId(Integer
					.parseInt(localSpaceId));
			loadedExpList = organizeContentsByLabels(loadedHeaders, loadedContents);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Lists built off the UI thread reach the shared fields only here, on the UI thread.
			contentsList = loadedContents;
			headers = loadedHeaders;
			expListContents = loadedExpList;
			try {
			if (progress != null && progress.isShowing())
				progress.dismiss();
			} catch (IllegalArgumentException e) {
				LOG.error("ProgressDialog pd - IllegalArgumentException " + e);
			}catch (Exception e) {
				LOG.error("ProgressDialog pd - Exception " + e);
			}

			// An empty space gets a toast and the browse_empty background.
			if (contentsList.size() == 0) {
				AlertBuilder.showToast(ctx, getString(R.string.noContent));
				insideSpaceMainLayout
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.browse_empty));
			}

			adapter = new SpaceBrowseExpandableGridAdapter(ctx, expListContents,
					headers, localSpaceId, filterContentBar, editContentBar,
					spaceBrowseTopBar, insideSpaceMainLayout);
			expGrid.setAdapter(adapter);
			expandAll();
			adapter.notifyDataSetChanged();

			// From now on onResume reloads from the database.
			shownFlag = true;
			LOG.trace(String.format("Updating shown flag: %b", shownFlag));
		}

	}
	
	private class GetContentTask extends AsyncTask<String, String, String> {
		List<Content> loadedContents = new ArrayList<Content>();
		List<String> loadedHeaders = new ArrayList<String>();
		List<ArrayList<Content>> loadedExpList = new ArrayList<ArrayList<Content>>();

		@Override
		protected String doInBackground(String... params) {
			// When there are no local contents, or the space is flagged to download content, a
			// published space is fetched from the server and the database re-read. An unreachable
			// server returns "false", and an unpublished space returns "true" with empty lists.
			// Otherwise the local contents are shown, and CheckUpdates tasks are queued when the
			// server is reachable.
			List<Content> contents = nav
					.getContentsByLocalParentId(localSpaceId);

			LOG.trace(String.format("contents size: %d", contents.size()));
			if (contents.size() == 0 || space.isDownloadContent()) {
				// pull the contents of the space from the server
				if (space.getServerSpaceId() != null
						&& !space.getServerSpaceId().isEmpty()) {

					if (sr.isAlive()) {
						ArrayList<SpaceContentDTO> dtoList = sr
								.getSpacesInfoByParentID(space
										.getServerSpaceId());

						// The server DTOs go to SpaceManager.manageContent, and the contents are
						// then read back from the database rather than from the DTOs.
						SpaceManager.manageContent(dtoList, nav, ctx);
					} else
						return "false";

					LOG.error("here um start the task localSpaceId : "
							+ localSpaceId);

					contents = nav.getContentsByLocalParentId(localSpaceId);
					if (contents != null)

						loadedContents.addAll(contents);
					loadedHeaders = nav.getContentLabelsByLocalSpaceId(Integer
							.parseInt(localSpaceId));
					loadedExpList = organizeContentsByLabels(loadedHeaders,
							loadedContents);

				}
			} else {
				loadedContents.addAll(contents);

				loadedHeaders = nav.getContentLabelsByLocalSpaceId(Integer
						.parseInt(localSpaceId));
				loadedExpList = organizeContentsByLabels(loadedHeaders,
						loadedContents);

				// syncing

				if (sr.isAlive()) {
					LOG.trace(String
							.format("Adding CheckUpdates task for  space: %s with timeStamp: %s",
									space.getName(), space.getSpaceTimeStamp()));
					Task t = new Task();
					t.setType("CheckUpdates");
					t.setSpaceID(String.valueOf(space.getLocalSpaceId()));
					t.setSpaceTimeStamp(space.getSpaceTimeStamp());
					t.setPriority(String.valueOf(System.currentTimeMillis()));
					if (ExecuteBind.mBoundService != null)
						ExecuteBind.mBoundService.addTask(t);

					// check updates for the parent space if it is published
					Space parentSpace = nav.getSpaceByLocalID(Integer
							.parseInt(space.getLocalParentSpaceId()));
					if (parentSpace != null) {
						if (parentSpace.getServerSpaceId() != null
								&& !parentSpace.getServerSpaceId().isEmpty()) {
							LOG.trace(String
									.format("Adding CheckUpdates task for  space: %s with timeStamp: %s",
											parentSpace.getName(),
											parentSpace.getSpaceTimeStamp()));
							Task task = new Task();
							task.setType("CheckUpdates");
							task.setSpaceID(String.valueOf(parentSpace
									.getLocalSpaceId()));
							task.setSpaceTimeStamp(parentSpace
									.getSpaceTimeStamp());
							task.setPriority(String.valueOf(System
									.currentTimeMillis()));
							if (ExecuteBind.mBoundService != null)
								ExecuteBind.mBoundService.addTask(task);
						}
					}
				}
			}
			return "true";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			contentsList = loadedContents;
			headers = loadedHeaders;
			expListContents = loadedExpList;

			try {
				// The dialog shown in onCreate is the base class's static pd, dismissed here
				// whatever the result.
				if (InsideSpaceMainActivity.pd != null &&InsideSpaceMainActivity. pd.isShowing())
					InsideSpaceMainActivity.pd.dismiss();

			} catch (IllegalArgumentException e) {
				LOG.error(" pd.dismiss() IllegalArgumentException : " + e);
			} catch (NullPointerException e) {
				LOG.error(" pd.dismiss()NullPointerException : " + e);
			} catch (Exception e) {
				LOG.error(" pd.dismiss()Exception : " + e);
			}

			if (result != null) {
				// For "true" the grid is built, shownFlag set and the space's download-content
				// flag cleared, so the next open takes the local path. For "false" a toast is
				// shown and no adapter is set.
				if (result.equals("true")) {
					if (contentsList.size() == 0) {
						AlertBuilder.showToast(ctx,
								getString(R.string.noContent));
						insideSpaceMainLayout.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.browse_empty));
					}

					adapter = new SpaceBrowseExpandableGridAdapter(ctx,
							expListContents, headers, localSpaceId,
							filterContentBar, editContentBar,
							spaceBrowseTopBar, insideSpaceMainLayout);
					expGrid.setAdapter(adapter);
					expandAll();
					adapter.notifyDataSetChanged();

					shownFlag = true;
					LOG.trace(String.format("Updating shown flag: %b",
							shownFlag));
					nav.updateDownloadContentByLocalSpaceId(
							space.getLocalSpaceId(), false);
				} else {
					AlertBuilder.showLongToast(
									ctx,
									getString(R.string.ContentCouldNotBeDownloaded));
					insideSpaceMainLayout
							.setBackgroundDrawable(getResources().getDrawable(
									R.drawable.browse_empty));
				}
			}

			// A published space then loads its achievement progress into the base class's
			// percentage text and progress views.
			if (space.getServerSpaceId() != null
					&& !space.getServerSpaceId().isEmpty()) {
				getSpaceAchTask = new GetSpaceAchievmentTask(
						space, txtPercentage, spaceProgress, ctx);
				getSpaceAchTask.execute();
			}
		}

	}

	/********
	 * Lock the UI for the session
	 *******/
	private void lockUIForSession(boolean isInitiator) {

		// Disable Communication between spaces
		btnFeeds.setEnabled(false);
		// isInitiator is true for mode 1 and false for mode 2. Feeds, community and home are
		// disabled and dimmed, the base class's lockMenubuttons is set, and the session top bar
		// and student list are shown for both roles.
		btnCommunity.setEnabled(false);

		// Disable Home Button
		btnHome.setEnabled(false);

		// Lock Space Menu Buttons
		lockMenubuttons = true;

		// Change the Buttons Images
		btnHome.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.home_dimmed));
		btnFeeds.setImageDrawable(getResources().getDrawable(
				R.drawable.feeds_dimmed));
		btnCommunity.setImageDrawable(getResources().getDrawable(
				R.drawable.community_dimmed));

		// Change the Top Bar to Session Top Bar
		layoutSessionTopBar.setVisibility(LinearLayout.VISIBLE);
		// initSessionTopBar hides the user-management buttons for a participant.
		initSessionTopBar(isInitiator);

		addSessionStudentsFragment();

		if (!isInitiator) {
			// Disable Menu Button
			ImageView bgOpaque = (ImageView) findViewById(R.id.bgOpaque);
			// A participant also gets the bgOpaque overlay shown, focused and clickable, so it
			// takes touches meant for the views under it, and the menu button is dimmed.
			bgOpaque.setVisibility(ImageView.VISIBLE);
			bgOpaque.requestFocus();
			bgOpaque.requestFocusFromTouch();
			bgOpaque.setClickable(true);

			btnMenu.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.menubtn_dimmed));
		}
	}

	/**
	 * Reverses lockUIForSession for either role: it restores button states and images, clears
	 * lockMenubuttons, hides the session top bar and the overlay, and removes the student list.
	 */
	private void unLockUIForSession() {

		// Enable Communication between spaces
		btnFeeds.setEnabled(true);
		btnCommunity.setEnabled(true);

		// Enable Home Button
		btnHome.setEnabled(true);

		// Unlock Space Menu Buttons
		lockMenubuttons = false;

		// Change the Buttons Images
		btnHome.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.homebtn_withleftmargin));
		btnFeeds.setImageDrawable(getResources().getDrawable(
				R.drawable.feeds_selector));
		btnCommunity.setImageDrawable(getResources().getDrawable(
				R.drawable.community_selector));

		// Hide the Session Top Bar

		layoutSessionTopBar.setVisibility(LinearLayout.GONE);

		removeSessionStudentsFragment();

		// Enable Menu Button
		ImageView bgOpaque = (ImageView) findViewById(R.id.bgOpaque);
		bgOpaque.setVisibility(ImageView.GONE);

		btnMenu.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.menu_selector));
	}

	/**** Initialize the Session Top Bar *******/
	private void initSessionTopBar(boolean isInitiator) {

		// Buttons
		ImageView btnLeaveOrClose = (ImageView) findViewById(R.id.btnLeaveSession);
		ImageView btnAddUsers = (ImageView) findViewById(R.id.btnAddUsers);

		ImageView btnDeleteUsers = (ImageView) findViewById(R.id.btnDeleteUsers);

		// Session title
		TextView txtSessionTitle = (TextView) findViewById(R.id.txtSessionTitle);
		txtSessionTitle
				.setText(getString(R.string.session)
						+ " - " + space.getName());

		// Hide user management buttons if not initiator
		if (!isInitiator) {
			btnAddUsers.setVisibility(View.GONE);
			btnDeleteUsers.setVisibility(View.GONE);
		}

		// The close button is wired for both roles; its listener chooses between close and leave
		// from the room held at click time.
		btnLeaveOrClose.setOnClickListener(LeaveOrCloseSessionClickListener);
		btnDeleteUsers.setOnClickListener(deleteUsersClickListener);

		btnAddUsers.setOnClickListener(addUsersClickListener);

	}

	/**** Add sessionStudentsFragment to view *******/
	private void addSessionStudentsFragment() {
		// Resize mainInsideContainer
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// The main layout moves right by 48 pixels, not dp, while the student list is shown;
		// removeSessionStudentsFragment sets the margin back to 0.
		params.leftMargin = 48;
		insideSpaceMainLayout.setLayoutParams(params);

		// Show Students List Container
		((LinearLayout) findViewById(R.id.sessionStudentsFragment))
				.setVisibility(LinearLayout.VISIBLE);

		// Add Students list fragment
		studentsFrag = new SessionStudentsFragment();
		// Each lock creates a new fragment and replaces the container's content, adding the
		// transaction to the back stack under "studentsFrag".
		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		fragmentTransaction
				.replace(R.id.sessionStudentsFragment, studentsFrag)
				.addToBackStack("studentsFrag").commit();

	}

	/**** remove sessionStudentsFragment from view *******/
	private void removeSessionStudentsFragment() {
		try {
			// Resize mainInsideContainer to be fullscreen
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = 0;
			insideSpaceMainLayout.setLayoutParams(params);

			// Hide Students List Container
			((LinearLayout) findViewById(R.id.sessionStudentsFragment))
					.setVisibility(LinearLayout.GONE);

			// Remove Students List Fragment
			FragmentTransaction fragmentTransaction = getFragmentManager()
					.beginTransaction();
			// Only the fragment from the most recent lock is removed. MuPDFActivity.inSession is
			// cleared, and any exception is logged rather than thrown.
			if (studentsFrag != null)
				fragmentTransaction.remove(studentsFrag).commit();

			MuPDFActivity.inSession = false;
		} catch (Exception e) {
			LOG.error("Error ", e);
		}
	}

	/**
	 * Handles the back button: finishes the activity when not in a session,
	 * otherwise asks the user to close or leave the session
	 */
	private synchronized void handleBackButton() {
		LOG.debug("onBackPressed, currentlyInASession: "
				+ XMPPService.currentlyInASession);
		// ctx is refreshed through AppAktvtyStatus.verifyContext before dialogs and toasts use it.
		ctx = AppAktvtyStatus.verifyContext(ctx);

		// Outside a session, back finishes the activity. In a session with the XMPP service not
		// bound, nothing happens.
		if (!XMPPService.currentlyInASession) {
			LOG.debug("onBackPressed, finish()");
			SpaceBrowseExpandableActivity.this.finish();

		} else {

			if (ExecuteBind.mBoundXMPPService != null) {
				LOG.debug("onBackPressed, ExecuteBind.mBoundXMPPService != null");
				boolean mySession = false;
				if (ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
					mySession = true;
				} else if (ExecuteBind.mBoundXMPPService.getOthersMUC() != null) {
					mySession = false;
				}
				if (DeviceControl.isSession_AutoAccept_Locked()
						&& !mySession) {
					LOG.debug("-B- You Can not close the session without the session Admin permission");
					// Back button pressed too often gets alert for only once
					if (System.currentTimeMillis() > backButtonCalled + 3000) {
						// Example: presses at t, t+1000 and t+3500 ms show the toast at t and
						// t+3500 only.
						backButtonCalled = System.currentTimeMillis();
						AlertBuilder.showLongToast(ctx,
								ctx.getString(R.string.sessionClose_NotAllowed));
					}

				} else {

					// The dialog is built once and kept in alert. It is shown only when the
					// activity is not finishing and the dialog is not already showing, so repeated
					// back events show it once.
					if (alert == null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ctx);
						builder.setTitle(getString(R.string.warning));
						builder.setMessage(getString(R.string.backCloseSession));
						builder.setPositiveButton(
								ctx.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();

										if (ExecuteBind.mBoundXMPPService
												.getMyMUC() != null) {
											// As with the close button, 1 closes the user's own
											// room and 2 leaves another's, checked again when OK
											// is pressed.
											new CloseSessionTask(
													1,
													ctx, true).execute();
										} else {
											new CloseSessionTask(
													2,
													ctx, true).execute();
										}
									}
								});
						builder.setNegativeButton(getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						builder.setCancelable(false);
						
						alert = builder.create();

					}

					if (alert != null && !SpaceBrowseExpandableActivity.this.isFinishing() && !alert.isShowing())
						alert.show();
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The base handler runs but its result is ignored, and true is returned for every key.
        // Back is handled on both key down and key up, so handleBackButton must tolerate repeat
        // calls.
        super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LOG.debug("onKeyDown back pressed");
			handleBackButton();
		}
		return true;
	}

	public void onBackPressed() {
		LOG.debug("onBackPressed started");
		handleBackButton();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Key up repeats the back handling; the cached alert and the 3000 ms toast limit keep the
		// second call from showing anything new.
		super.onKeyUp(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LOG.debug("onKeyUp BackPressed");
			handleBackButton();
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		// EasyTracker records the activity's start and stop for Google Analytics.
		EasyTracker.getInstance(ctx).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		LOG.debug("onStop started");
		EasyTracker.getInstance(ctx).activityStop(this);

		// goToPage and drawAnnot are unregistered on every stop and registered again in onResume.
		// Any exception, such as one from unregistering a receiver that is not registered, is
		// logged.
		try {
			unregisterReceiver(myReceiverGoToPage);
			unregisterReceiver(myReceiverDrawAnnot);
		} catch (Exception e) {
			LOG.error("error stoping activity: ", e);
		}
	}

	/**
	 * Asks the user to confirm syncing the checked contents: local contents
	 * get published and missing contents get downloaded
	 */
	public void SyncContentTask() {
		// When the server is unreachable only an error alert is shown. enableEditContentBar runs
		// as this method returns, right after the dialog appears, not after the user answers.
		if (sr.isAlive()) {

			// Calculate total file Size
			long totalUploadSize = 0l;
			LOG.error("SpaceBrowseExpandableGridAdapter.checkedEditedContent size: "
					+ SpaceBrowseExpandableGridAdapter.checkedEditedContent
							.size());
			for (int i = 0; i < SpaceBrowseExpandableGridAdapter.checkedEditedContent
					.size(); i++) {
				Content cntnt = SpaceBrowseExpandableGridAdapter.checkedEditedContent
						.get(i);
				// Counts the contents that are not downloaded or have no server id, parsing file
				// sizes from strings. The total is shown in KB by integer division, so 1536 + 2048
				// bytes shows as 3 KB.
				if (!cntnt.getContentStatus().trim().equals("true")
						|| cntnt.getServerContentID() == null
						|| cntnt.getServerContentID().trim().isEmpty()) {
					totalUploadSize += Long.parseLong(cntnt.getFileSize());
				}
			}
			LOG.error("Upload Dialog: Total File Size to be Synced : "
					+ totalUploadSize);
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(ctx.getString(R.string.warning));

			builder.setMessage(String.format(
					ctx.getString(R.string.syncFilesUpDown_Size),
					totalUploadSize / 1024)
					+ " KB, "
					+ ctx.getString(R.string.syncFilesUpDown_confirm));

			builder.setPositiveButton(ctx.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							boolean downloadDone = true, publishDone = true;
							for (int i = 0; i < SpaceBrowseExpandableGridAdapter.checkedEditedContent
									.size(); i++) {
								// Downloaded contents without a server id are published when the
								// space is published. nav.publishContent comes first in the &&, so
								// every content is tried even after a failure, and publishDone
								// stays false once one fails. Quizzes go to
								// QuizManager.publishQuiz, whose result is not tracked.
								Content content = SpaceBrowseExpandableGridAdapter.checkedEditedContent
										.get(i);
								// if content needs to be published
								if ((content.getContentStatus().trim()
										.equals("true")
										&& space.getServerSpaceId() != null && !space
										.getServerSpaceId().isEmpty())) {
									if ((content.getServerContentID() == null || content
											.getServerContentID().isEmpty())) {
										// quizzes are published by the quiz
										// manager
										if (!content.getApplicationType()
												.trim().equals("quiz"))
											publishDone = nav
													.publishContent(
															content,
															localSpaceId)
													&& publishDone;
										else {
											QuizManager quizMngr = new QuizManager(
													ctx);
											quizMngr.publishQuiz(localSpaceId,
													String.valueOf(content
															.getLocalContentId()),
													content.getContentLabel()
															.trim(), false);
										}
									}
								}
								// else if it needs to be downloaded
								else if (content.getContentStatus().trim()
										.equals("false")
										&& space.getServerSpaceId() != null
										&& !space.getServerSpaceId()
												.isEmpty()) {
									// Not-downloaded contents whose type is not "Link" are queued
									// for download as in openFile, but with no session message. An
									// unbound download service resets the status to "false" and
									// clears downloadDone.
									if (!content.getApplicationType().equals(
											"Link")) {

										nav.updateContentDownloadUploadStatus(
												content.getLocalContentId(),
												"Download");
										nav.updateContentStatusWithLocalID(
												content.getLocalContentId(),
												"waiting");

										Task task = new Task(
												"download",
												BuddyPreferences
														.getBaseURL()
														.concat("api/Contents/ChunkDownloadContent/")
														.concat(BuddyPreferences
																.getUserID())
														.concat("/")
														.concat(space
																.getServerSpaceId())
														.concat("/")
														.concat(content
																.getServerContentID()),
												content.getName(), content
														.getServerContentID());
										task.setSpaceID(localSpaceId);
										task.setPriority(String
												.valueOf(System
														.currentTimeMillis()));
										if (ExecuteBind.mBoundDownloadService != null)
											ExecuteBind.mBoundDownloadService
													.addTask(task);
										else {
											LOG.error("*****************mBoundDownloadService is null*************");
											nav.updateContentStatusWithLocalID(
													content.getLocalContentId(),
													"false");
											downloadDone = false;
										}
									}
								}
							}

							// A single toast reports any publish or download failure.
							if (!publishDone || !downloadDone) {
								AlertBuilder.showLongToast(ctx,
										getString(R.string.syncContentError));
							}

						}
					});
			builder.setNegativeButton(ctx.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setCancelable(false);
			builder.show();
		} else
			AlertBuilder.displayAlert("Error",
					getString(R.string.noInternetPlsCheck), ctx);
		enableEditContentBar();
	}

	/**
	 * Returns the initial-load task started in onCreate, or null before onCreate has reached it.
	 */
	public GetContentTask getGetContentTask() {
		return getContentTask;
	}
}
