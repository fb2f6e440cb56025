/*
 * Shows the user's spaces as an expandable grid grouped under labels, owner usernames or dates,
 * with filters, bulk edit actions, unread badges and, for an invalid license, a swipeable tutorial
 * instead of the grid. Loading and filtering code fills the shared fields spacesList, headers and
 * expListSpaces, then builds a new SpacesExpandableGridAdapter or refills the current one. Edit
 * actions act on SpacesExpandableGridAdapter.checkedEditedSpaces, and several end by broadcasting
 * "updateUI", which UpdatingUI answers with a reload for currentFilter. Reloads wait for
 * shownFlag, which the first QueryDBTask sets, and pause while filterDialogShown is true.
 * "updateSpaceProgress" broadcasts update download percentages.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.CalviTia.Adapters.SpacesExpandableGridAdapter;
import com.CalviTia.Adapters.UserLabelFiltersAdapter;
import com.CalviTia.AsyncTasks.CheckUpdatesTask;
import com.CalviTia.AsyncTasks.GetAllSpacesTask;
import com.CalviTia.AsyncTasks.GetNoOfAnnouncementsAndPM;
import com.CalviTia.AsyncTasks.ResetNoOfAnnouncements;
import com.CalviTia.AsyncTasks.ResetNoOfMessages;
import com.CalviTia.AsyncTasks.ShareSpaceCheckCon;
import com.CalviTia.AsyncTasks.SyncSpaceTask;
import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Entities.User;
import com.CalviTia.Managers.SpaceManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.buddy.MainActivity;
import com.CalviTia.buddy.R;
import com.androidquery.service.MarketService;
import com.artifex.mupdf.MuPDFActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * headers and expListSpaces run in parallel: group i is titled headers.get(i) and holds
 * expListSpaces.get(i), so code that replaces one must replace the other in the same order. The
 * organize methods keep this by returning exactly one group per header, in the order the header
 * list has after any sorting they do. QueryDBTask reads parentsList, and UpdateSpaceProgress edits
 * a Space taken from the grid, on worker threads.
 */
public class SpacesMainGridView extends Activity {
    final Logger LOG = LoggerFactory.getLogger(SpacesMainGridView.class);
    private ExpandableListView expGrid;
    Context ctx;
    LinearLayout editSpacesBar, filterSpacesBar, spacesTopBar;
    Button btnEditSpace, btnDeleteSpace, btnPublishSpace, btnShareSpace, btnCancelEdit;
    Button btnUnpublishSpace, btnAddFavsSpace, btnRemoveFavsSpace;
    /**
     * Holds one of the FILTER_* constants below. onCreate starts it at FILTER_ALL and each radio
     * button sets it. getSpacesFromDB switches on it to decide how a reload rebuilds the lists,
     * and each new adapter receives it.
     */
    int currentFilter;
    SpacesExpandableGridAdapter adapter;
    ImageView headerSeparator;
    List<Space> spacesList;
    List<String> headers;
    List<ArrayList<Space>> expListSpaces;
    ImageView createBTn;
    Button btnMessages;

    /**
     * True from the moment a UserLabelFilterDialog is constructed until its dismiss listener runs.
     * While it is true, onResume and UpdatingUI skip getSpacesFromDB, so an "updateUI" broadcast
     * or a return to this screen does not rebuild the grid while the user is picking users or
     * labels.
     */
    boolean filterDialogShown = false;
    /**
     * Each count is 0 or 1. A filter dialog is shown only when its count is 0. Showing it sets the
     * count to 1 and the dismiss listener puts it back to 0, so tapping the same radio button
     * again while that dialog is open does not stack a second one.
     */
    int userDialogCount = 0, labelDialogCount = 0;

    TextView txtTitle;
    IntentFilter filter, updateProgressFilter, filterRefreshCounter, filterDownloadFailed;
    Navigator nav;

    private ImageView btnSettings;
    private ImageView btnFreeTrialAlert;
    ImageView imgViewAnnouncements;
    TextView txtNewAnnouncementsCounter;
    TextView txtNewPMCounter;

    ProgressDialog pd, pdEditBar;

    ArrayList<String> clickedSpaces;

    /**
     * Local ids, as strings, of the spaces directly under the default space; the All and Label
     * views pool the spaces under each of these parents. It starts as the "parents_list" intent
     * extra, which QueryDBTask reads for the first load, and getSpacesFromDB rebuilds it from the
     * database on every reload.
     */
    ArrayList<String> parentsList;
    /**
     * Users picked in the user filter dialog. The dialog's Filter button replaces it and the
     * dialog adapter receives it. On a reload, getSpacesFromDB uses the ids in it to reselect
     * shared spaces, while headers keep the matching usernames.
     */
    List<User> filteredUsers;

    ServerRequests sr;
    /**
     * Registered in onStart and unregistered in onStop, so failure toasts appear only while the
     * activity is started. The "error" extra carries the content name; a broadcast without it
     * shows nothing.
     */
    private BroadcastReceiver myReceiverDownloadFailed = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            LOG.trace("myReceiverDownloadFailed started");
            String contentName = intent.getStringExtra("error");
            if (contentName != null)
                AlertBuilder.showToast(ctx, getString(R.string.failedDownload) + " " + contentName);

        }
    };

    /**
     * Opens the announcements popup on every tap. The reset task runs first, and only when the
     * stored counter is positive; it receives the counter view.
     */
    View.OnClickListener btnAnnouncementClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (BuddyPreferences.getNewAnnouncementsCounter() > 0) {
                new ResetNoOfAnnouncements(ctx, txtNewAnnouncementsCounter).execute();
            }

            Intent i = new Intent(ctx, SchoolAnnouncementsPopup.class);
            IntentsController.startMintActivity(ctx, i);
        }
    };
    /**
     * State of the Keep Files checkbox in the delete confirmation. It is set to false each time
     * that dialog is built and is read when Delete is confirmed, so a choice never carries over to
     * the next delete.
     */
    boolean keepFiles = false;
    /**
     * Registered in onCreate and unregistered in onDestroy, so badges refresh even while the
     * activity is paused. It repeats the badge rule of onCreate and onResume: a positive stored
     * count is shown as its number, and zero or less hides the badge. For example, a PM counter of
     * 3 shows "3", and 0 hides txtNewPMCounter.
     */
    private BroadcastReceiver myReceiverRefreshCounter = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.trace("myReceiver:onReceive refresh Counters started");
            if (BuddyPreferences.getNewAnnouncementsCounter() > 0) {
                txtNewAnnouncementsCounter.setVisibility(View.VISIBLE);
                txtNewAnnouncementsCounter.setText("" + BuddyPreferences.getNewAnnouncementsCounter());
            } else
                txtNewAnnouncementsCounter.setVisibility(View.GONE);
            if (BuddyPreferences.getNewPMCounter() > 0) {
                txtNewPMCounter.setVisibility(View.VISIBLE);
                txtNewPMCounter.setText("" + BuddyPreferences.getNewPMCounter());
            } else
                txtNewPMCounter.setVisibility(View.GONE);
        }
    };
    /**
     * Stays false until the first QueryDBTask has filled the grid. onResume and UpdatingUI reload
     * only once it is true, so neither runs getSpacesFromDB before the initial load has finished.
     */
    boolean shownFlag = false;

    /**
     * Position of the latest touch, truncated to whole pixels, written by dispatchTouchEvent for
     * every event. Because the fields are static, every instance of this class shares them and
     * they outlive it; onCreate sets both back to 0.
     */
    public static int touchX, touchY;

    /**
     * Filter mode codes stored in currentFilter and passed to each adapter. UserLabelFilterDialog
     * tests its filter argument against the literal 4, which is FILTER_USER, so that value cannot
     * change without the dialog changing too.
     */
    public static final int FILTER_ALL = 1;
    public static final int FILTER_RECENT = 2;
    public static final int FILTER_FAVS = 3;
    public static final int FILTER_USER = 4;
    public static final int FILTER_LABEL = 5;
    public static final int FILTER_MY_SPACES = 6;
    public static final int FILTER_SHARED = 7;

    /**
     * Static list of the distinct percentages reached by any space's download. UpdateSpaceProgress
     * only adds to it and nothing here clears it, so it lasts for the life of the process.
     */
    public static ArrayList<Long> progressArray = new ArrayList<Long>();

    // ////////////////////////////TRIAL EXPIRED VIEW
    private LinearLayout layoutSpacesMain, layoutExpiredMain;
    /**
     * Set in onCreate when the license is not valid. It makes dispatchTouchEvent feed the gesture
     * detector and lets the swipe methods run. drawablesArr and tipsTextArr are filled only when
     * it is true.
     */
    private boolean expiredViewShown;
    private ImageView imgTutorial, bullet0, bullet1, bullet2, bullet3;
    private TextView txtTip;
    private ArrayList<String> tipsTextArr;
    private ArrayList<Drawable> drawablesArr;
    /**
     * Index of the tutorial page on screen, from 0 to 3, shared by drawablesArr, tipsTextArr and
     * bullet0 to bullet3. It starts at 0, and the swipe methods keep it inside the lists' bounds.
     */
    private int currentBullet;
    /**
     * Static, so it survives activity recreation for as long as the process lives. onCreate clears
     * it after showing the welcome dialog with three or fewer trial days left, so that reason
     * alone opens the dialog only once per process.
     */
    private static boolean showThreeDaysRemaining = true;
    // ////////////////////////////TRIAL EXPIRED VIEW

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up state, views, badges and receivers, then starts the first database load behind a
        // loading dialog. The trial, license and version checks that follow run while that load is
        // still in progress.
        super.onCreate(savedInstanceState);
        LOG.info("Spaces Main GridView started");
        setContentView(R.layout.spaces_main_grid);
        // ctx must be set before ServerRequests, Navigator and the tasks below are built, because
        // each of them receives it.
        ctx = this;
        touchX = 0;
        touchY = 0;
        sr = new ServerRequests(ctx);
        // The list fields start empty, so a progress broadcast handled before QueryDBTask finishes
        // iterates an empty expListSpaces rather than null.
        spacesList = new ArrayList<Space>();
        headers = new ArrayList<String>();
        filteredUsers = new ArrayList<User>();
        nav = Navigator.getInstance(ctx);

        clickedSpaces = new ArrayList<String>();
        expListSpaces = new ArrayList<ArrayList<Space>>();

        // QueryDBTask, started below, iterates this list on a worker thread, so the intent that
        // opens this screen supplies the parent ids for the first load. Later reloads rebuild the
        // list in getSpacesFromDB.
        parentsList = getIntent().getStringArrayListExtra("parents_list");

        // initUI must run before the badge code below, because it looks up every view this method
        // touches.
        initUI();
        // The same badge rule is used here, in onResume and in the refresh receiver: a positive
        // stored count is shown as its number, and anything else hides the badge.
        if (BuddyPreferences.getNewAnnouncementsCounter() > 0) {
            txtNewAnnouncementsCounter.setVisibility(View.VISIBLE);
            txtNewAnnouncementsCounter.setText("" + BuddyPreferences.getNewAnnouncementsCounter());
        } else
            txtNewAnnouncementsCounter.setVisibility(View.GONE);
        if (BuddyPreferences.getNewPMCounter() > 0) {
            txtNewPMCounter.setVisibility(View.VISIBLE);
            txtNewPMCounter.setText("" + BuddyPreferences.getNewPMCounter());
        } else
            txtNewPMCounter.setVisibility(View.GONE);
        new GetNoOfAnnouncementsAndPM(ctx, txtNewAnnouncementsCounter, txtNewPMCounter).execute();
        filter = new IntentFilter("updateUI");
        // Receivers registered here: updateProgressReceiver and myReceiverRefreshCounter are
        // unregistered in onDestroy. myReceiver is registered in onResume and unregistered in
        // onPause, and the download-failed receiver is registered in onStart and unregistered in
        // onStop.
        updateProgressFilter = new IntentFilter("updateSpaceProgress");
        registerReceiver(updateProgressReceiver, updateProgressFilter);

        filterRefreshCounter = new IntentFilter("refreshCounters");
        registerReceiver(myReceiverRefreshCounter, filterRefreshCounter);

        filterDownloadFailed = new IntentFilter("downloadFailed");
        // A BuddyPreferences instance is built with this context and then dropped; every
        // preference read in this file goes through static methods.
        new BuddyPreferences(ctx);
        LOG.debug("groupType " + BuddyPreferences.getGroupType());
        // An empty group type means none has been stored yet. GetGroupTypeTask asks the server and
        // stores "1" or "2". If the answer matches neither, the value stays empty and the request
        // repeats on the next onCreate.
        if (BuddyPreferences.getGroupType().equals("")) {
            new GetGroupTypeTask().execute();

        }
        // The screen always opens on the All view. The loading dialog is indeterminate and not
        // cancelable, since the last argument is false. QueryDBTask dismisses it when the grid is
        // filled, or onPause does if the user leaves first.
        currentFilter = FILTER_ALL;

        pd = ProgressDialog.show(ctx, getString(R.string.loading),
                getString(R.string.pleaseWait), true, false);
        new QueryDBTask().execute();
        // The welcome dialog opens when the launching intent asks for it, or when three or fewer
        // trial days remain and the static flag still allows it. For example, with 2 days left the
        // first creation shows it and clears the flag, and a later creation without the extra does
        // not. With 5 days left, only the extra opens it.
        boolean showWelcomeDialog = getIntent().getBooleanExtra("showWelcomeScreen", false);
        if (showWelcomeDialog
                || (BuddyPreferences.getTrialDaysLeft() <= 3 && showThreeDaysRemaining)) {
            Intent welcomeIntent = new Intent(ctx, WelcomeFreeTrialDialog.class);
            welcomeIntent.putExtra("showWelcomeScreen", showWelcomeDialog);
            IntentsController.startMintActivity(ctx, welcomeIntent);
            if (BuddyPreferences.getTrialDaysLeft() <= 3) {
                showThreeDaysRemaining = false;
            }
        }

        // The free-trial icon becomes visible for a "free" license type, compared after trimming
        // and lowercasing, or when ten or fewer trial days remain. Otherwise it keeps the
        // visibility set in the layout.
        if (BuddyPreferences.getLicenseType().trim().toLowerCase().equals("free")
                || BuddyPreferences.getTrialDaysLeft() <= 10) {
            btnFreeTrialAlert.setVisibility(View.VISIBLE);
        }

        // With an invalid license, the grid layout is hidden and the tutorial layout shown. Its
        // images and tips are loaded first so the swipe handlers have pages to show. The upper
        // buttons are disabled here and again in every onResume. QueryDBTask still runs and fills
        // the hidden grid.
        if (!BuddyPreferences.isLicenseValid()) {
            expiredViewShown = true;
            initDrawables();
            initTipsText();
            layoutSpacesMain.setVisibility(View.GONE);
            layoutExpiredMain.setVisibility(View.VISIBLE);

            enableDisableUpperButtons(false);

        }

        // The Play Store check runs only when the installed version code is below the Play Store
        // version code stored in preferences. For example, installed 12 and stored 14 triggers it,
        // while equal codes skip it.
        MarketService ms = new MarketService(this);
        LOG.debug("play store version: " + BuddyPreferences.getPlayStoreVersionCode());
        if (DeviceManager.getVersionCode(ctx) < BuddyPreferences.getPlayStoreVersionCode()) {
            ms.force(true);
            ms.level(0).checkVersion();
        }
    }

    /**
     * Looks up the views this activity uses and attaches the announcements click listener. It must
     * run before any other method touches these fields, which is why onCreate calls it before the
     * first view access.
     */
    private void initUI() {
        setExpGrid((ExpandableListView) findViewById(R.id.exp_list_spaces));
        createBTn = (ImageView) findViewById(R.id.btnCreateSpace);
        btnCancelEdit = (Button) findViewById(R.id.btnCancelEdit);
        btnSettings = (ImageView) findViewById(R.id.btnBuddySettings);
        headerSeparator = (ImageView) findViewById(R.id.spacesHeaderSeparator);
        txtTitle = (TextView) findViewById(R.id.tvSpaceTitle1);
        filterSpacesBar = (LinearLayout) findViewById(R.id.filter_spaces_bar);
        editSpacesBar = (LinearLayout) findViewById(R.id.edit_space_bar);
        spacesTopBar = (LinearLayout) findViewById(R.id.spacesTopBar);
        btnEditSpace = (Button) findViewById(R.id.btnEditSpace);
        btnDeleteSpace = (Button) findViewById(R.id.btnDeleteSpace);
        btnShareSpace = (Button) findViewById(R.id.btnShareSpace);
        imgViewAnnouncements = (ImageView) findViewById(R.id.btnAnnouncements);
        imgViewAnnouncements.setOnClickListener(btnAnnouncementClickListener);
        txtNewAnnouncementsCounter = (TextView) findViewById(R.id.txtSchoolAnnouncementsCount);
        txtNewPMCounter = (TextView) findViewById(R.id.txtPMNotifNo);
        btnFreeTrialAlert = (ImageView) findViewById(R.id.btnFreeTrial);

        layoutSpacesMain = (LinearLayout) findViewById(R.id.layout_spaces_main);
        layoutExpiredMain = (LinearLayout) findViewById(R.id.layout_expired_main);
        bullet0 = (ImageView) findViewById(R.id.bullet0_expired);
        bullet1 = (ImageView) findViewById(R.id.bullet1_expired);
        bullet2 = (ImageView) findViewById(R.id.bullet2_expired);
        bullet3 = (ImageView) findViewById(R.id.bullet3_expired);
        txtTip = (TextView) findViewById(R.id.txt_trial_expired_tip);
        imgTutorial = (ImageView) findViewById(R.id.img_trial_expired_tutorial);
        btnMessages = (Button) findViewById(R.id.btnMessages);
    }

    /**
     * Tutorial images in page order. Index i here pairs with index i in tipsTextArr and with the
     * matching bullet, so both lists must keep four entries in the same order.
     */
    private void initDrawables() {
        drawablesArr = new ArrayList<Drawable>();
        drawablesArr.add(getResources().getDrawable(R.drawable.trial_priod_spaces_1));
        drawablesArr.add(getResources().getDrawable(R.drawable.trial_priod_achievements_2));
        drawablesArr.add(getResources().getDrawable(R.drawable.trial_priod_annotations_3));
        drawablesArr.add(getResources().getDrawable(R.drawable.trial_priod_assignment_4));
    }

    /**
     * Tip texts in the same page order as drawablesArr.
     */
    private void initTipsText() {
        tipsTextArr = new ArrayList<String>();
        tipsTextArr.add(getString(R.string.trial_expired_tutorial_download));
        tipsTextArr.add(getString(R.string.trial_expired_tutorial_revisions));
        tipsTextArr.add(getString(R.string.trial_expired_tutorial_collaboration));
        tipsTextArr.add(getString(R.string.trial_expired_tutorial_exams));

    }

    /**
     * Switches the filter. All three list fields are emptied first, then the chosen case fills
     * them. After the switch a new adapter is built from whatever the lists hold, except in the
     * Label and User cases, which open a dialog and return early. The All and Recent cases load
     * asynchronously, so the adapter built here starts empty and their tasks fill the grid later.
     */
    public void onRadioButtonClick(View v) {
        // Each case acts only when the clicked button ended up checked. An unchecked click still
        // falls through to building an adapter over the emptied lists.
        boolean checked = ((RadioButton) v).isChecked();
        spacesList = new ArrayList<Space>();
        headers = new ArrayList<String>();
        expListSpaces = new ArrayList<ArrayList<Space>>();
        switch (v.getId()) {
            case R.id.radioAll:
                if (checked) {
                    LOG.info("Filter by: ALL");
                    currentFilter = FILTER_ALL;
                    // QueryDBTask fills the lists later. Because adapter is non-null by then, its
                    // onPostExecute refills the adapter built at the end of this method instead of
                    // creating another.
                    new QueryDBTask().execute();

                    // check for updates
                    List<int[]> spaceIDs = new ArrayList<int[]>();
                    // One update check is started per child of the default space, keyed by the
                    // child's local id. For the Shared and My Spaces views, a single check is
                    // keyed by the parent id instead.
                    List<Space> spaces = nav.getSpacesByLocalParentId(BuddyPreferences
                            .getDefaultSpaceID());

                    for (int i = 0; i < spaces.size(); i++) {
                        LOG.trace(String
                                .format("Adding CheckUpdates task for  space: %s with timeStamp: %s",
                                        spaces.get(i).getName(),
                                        spaces.get(i).getSpaceTimeStamp()));
                        CheckUpdatesTask chkUpdateTask = new CheckUpdatesTask();
                        chkUpdateTask.CheckUpdatesTasks(ctx,
                                String.valueOf(spaces.get(i).getLocalSpaceId()));

                    }

                }
                break;
            case R.id.radioMySpaces:
                if (checked) {
                    LOG.info("Filter by: MY SPACES");
                    currentFilter = FILTER_MY_SPACES;
                    // My Spaces shows the children of the stored My Spaces id, grouped by the
                    // labels Navigator returns for that view.
                    spacesList = nav.getSpacesByLocalParentId(BuddyPreferences.getMySpacesId()
                            .trim());
                    headers = nav.getMySpacesLabels();
                    expListSpaces = organizeSpacesByLabels(headers, spacesList);

                    // check for updates
                    CheckUpdatesTask chkUpdateTask = new CheckUpdatesTask();
                    chkUpdateTask.CheckUpdatesTasks(ctx, BuddyPreferences.getMySpacesId());
                }
                break;
            case R.id.radioLabel:
                if (checked) {
                    LOG.info("Filter by: LABEL");
                    currentFilter = FILTER_LABEL;
                    // Label filter: every label becomes a candidate and the spaces under each
                    // parent in parentsList are pooled, then the dialog lets the user pick labels.
                    // The return skips the adapter rebuild, so the grid shown before the click
                    // stays until the dialog's Filter button installs a new one.
                    headers = nav.getAllSpaceLabels();
                    for (int j = 0; j < parentsList.size(); j++) {
                        List<Space> spaces = nav.getSpacesByLocalParentId(parentsList.get(j));
                        spacesList.addAll(spaces);
                    }
                    if (spacesList.size() != 0) {
                        Dialog alert = new UserLabelFilterDialog(ctx, null, null, headers,
                                currentFilter, spacesList, android.R.style.Theme_Holo_Light_Panel);
                        if (labelDialogCount == 0) {
                            alert.show();
                            labelDialogCount = 1;
                        }
                        // Dismissal happens later on the UI thread, so attaching the listener
                        // after show() still catches it. The listener clears filterDialogShown,
                        // which lets reloads resume, and allows the dialog to be shown again.
                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                labelDialogCount = 0;
                                filterDialogShown = false;
                            }
                        });
                        return;
                    } else {
                        // With no spaces, a toast is shown, then the break leads to an adapter
                        // over the emptied lists, so the grid goes blank.
                        AlertBuilder.showToast(ctx, getString(R.string.noSpaces));
                    }
                }
                break;
            case R.id.radioUser:
                if (checked) {
                    LOG.info("Filter by: USER");
                    currentFilter = FILTER_USER;

                    // Builds the distinct owners of the spaces shared with the user, comparing
                    // trimmed owner ids; the first space seen for an owner supplies the username.
                    // For example, owners "7", "7" and "9" give two users.
                    List<User> users = new ArrayList<User>();
                    List<Space> sharedSpaces = nav.getSpacesByLocalParentId(BuddyPreferences
                            .getSharedWithMeId().trim());
                    for (int i = 0; i < sharedSpaces.size(); i++) {
                        User user = new User();
                        user.setUserID(sharedSpaces.get(i).getSpaceOwner().trim());
                        user.setUserName(sharedSpaces.get(i).getSpaceOwnerUsername().trim());
                        boolean found = false;
                        for (int j = 0; j < users.size(); j++) {
                            if (users.get(j).getUserID().trim()
                                    .equals(sharedSpaces.get(i).getSpaceOwner().trim()))
                                found = true;
                        }
                        if (!found)
                            users.add(user);
                    }
                    // The dialog receives the users and the shared spaces it will filter. With no
                    // shared spaces, a toast is shown and the grid is emptied, as in the Label
                    // case.
                    if (sharedSpaces.size() != 0) {
                        Dialog alert = new UserLabelFilterDialog(ctx, users, sharedSpaces, null,
                                currentFilter, null, android.R.style.Theme_Holo_Light_Panel);
                        if (userDialogCount == 0) {
                            alert.show();
                            userDialogCount = 1;
                        }
                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface arg0) {
                                userDialogCount = 0;
                                filterDialogShown = false;
                            }
                        });
                        return;
                    } else {
                        AlertBuilder.showToast(ctx, getString(R.string.noSharedSpaces));
                    }

                }
                break;
            case R.id.radioFavs:
                if (checked) {
                    LOG.info("Filter by: FAVS");
                    currentFilter = FILTER_FAVS;
                    // Favorites come straight from Navigator with their own label list, and no
                    // update check is started for this view.
                    spacesList = nav.getFavoriteSpaces();
                    headers = nav.getFavoriteSpacesLabels();
                    expListSpaces = organizeSpacesByLabels(headers, spacesList);
                }
                break;
            case R.id.radioShared:
                if (checked) {
                    LOG.info("Filter by: SHARED SPACES");
                    // An empty Shared view still builds headers and starts the update check; the
                    // toast only tells the user there is nothing to show.
                    currentFilter = FILTER_SHARED;
                    spacesList = nav.getSpacesByLocalParentId(BuddyPreferences.getSharedWithMeId()
                            .trim());
                    if (spacesList.size() == 0) {
                        AlertBuilder.showToast(ctx, getString(R.string.noSharedSpaces));
                    }
                    headers = nav.getSharedSpacesLabels();
                    expListSpaces = organizeSpacesByLabels(headers, spacesList);

                    // check for updates
                    CheckUpdatesTask chkUpdateTask = new CheckUpdatesTask();
                    chkUpdateTask.CheckUpdatesTasks(ctx, BuddyPreferences.getSharedWithMeId());
                }
                break;
            case R.id.radioRecent:
                if (checked) {
                    LOG.info("Filter by: RECENT");
                    currentFilter = FILTER_RECENT;
                    // When it finishes, GetRecentSpaces builds and installs its own adapter,
                    // replacing the empty one created below.
                    new GetRecentSpaces().execute();
                }
                break;
        }
        // A fresh adapter is created on every filter change that reaches this point. expandFirst
        // opens group 0 when there is at least one group.
        adapter = new SpacesExpandableGridAdapter(ctx, expListSpaces, headers, txtTitle, createBTn,
                btnCancelEdit, filterSpacesBar, editSpacesBar, btnSettings, headerSeparator,
                currentFilter, spacesTopBar);
        getExpGrid().setAdapter(adapter);
        expandFirst();
        adapter.notifyDataSetChanged();
    }

    /**
     * Recomputes the lists for currentFilter from the database on the calling thread. onResume and
     * UpdatingUI call it on the UI thread and then create or refill the adapter. parentsList is
     * rebuilt first from the children of the default space. The Label and User cases treat the
     * current headers, and filteredUsers, as the user's earlier choice. FILTER_RECENT leaves all
     * lists as they are, because recent spaces are fetched only by GetRecentSpaces.
     */
    public void getSpacesFromDB() {
   
        LOG.debug("getSpacesFromDB started");
        parentsList = new ArrayList<String>();
        List<Space> childSpaces = nav.getSpacesByLocalParentId(BuddyPreferences.getDefaultSpaceID()
                .trim());
       
        LOG.error("childSpaces : " + childSpaces);
        for (int i = 0; i < childSpaces.size(); i++) {
            parentsList.add(String.valueOf(childSpaces.get(i).getLocalSpaceId()));
            LOG.error("parentsList of i  = " + i + " is  : getLocalSpaceId  : "
                    + String.valueOf(childSpaces.get(i).getLocalSpaceId()));
        }
        switch (currentFilter) {
            // All: the spaces under every parent id, grouped by every known label.
            case FILTER_ALL:
                headers = new ArrayList<String>();
                expListSpaces = new ArrayList<ArrayList<Space>>();
                spacesList = new ArrayList<Space>();
                for (int j = 0; j < parentsList.size(); j++) {
                    List<Space> spaces = nav.getSpacesByLocalParentId(parentsList.get(j));
                    spacesList.addAll(spaces);
                }
                headers = nav.getAllSpaceLabels();
                expListSpaces = organizeSpacesByLabels(headers, spacesList);
                break;
            // Label: keeps only the previously chosen labels that still match a space, comparing
            // trimmed text with case. For example, headers ["Math", "Art"] and spaces labelled
            // Math, Math and Bio give two Math spaces and headers ["Math"], so a label with no
            // spaces left drops out of the grid.
            case FILTER_LABEL:
                spacesList = new ArrayList<Space>();
                expListSpaces = new ArrayList<ArrayList<Space>>();
                List<String> filteredLabels = new ArrayList<String>();
                List<Space> spaces = new ArrayList<Space>();
                for (int j = 0; j < parentsList.size(); j++) {
                    spaces.addAll(nav.getSpacesByLocalParentId(parentsList.get(j)));
                }
                for (int i = 0; i < spaces.size(); i++) {
                    for (int j = 0; j < headers.size(); j++) {
                        if (spaces.get(i).getSpaceLabel().trim().equals(headers.get(j).trim())) {
                            spacesList.add(spaces.get(i));
                            if (!filteredLabels.contains(headers.get(j)))
                                filteredLabels.add(headers.get(j));
                        }
                    }
                }
                headers = new ArrayList<String>();
                headers.addAll(filteredLabels);
                expListSpaces = organizeSpacesByLabels(headers, spacesList);
                break;
            case FILTER_RECENT:

                break;
            case FILTER_FAVS:
                spacesList = new ArrayList<Space>();
                headers = new ArrayList<String>();
                expListSpaces = new ArrayList<ArrayList<Space>>();
                spacesList = nav.getFavoriteSpaces();
                headers = nav.getFavoriteSpacesLabels();
                expListSpaces = organizeSpacesByLabels(headers, spacesList);
                break;
            case FILTER_USER:
                spacesList = new ArrayList<Space>();
                expListSpaces = new ArrayList<ArrayList<Space>>();
                List<Space> sharedSpaces = nav.getSpacesByLocalParentId(BuddyPreferences
                        .getSharedWithMeId().trim());
                for (int i = 0; i < sharedSpaces.size(); i++) {
                    // Headers keep the usernames picked in the user dialog. Spaces are
                    // reselected by owner id against filteredUsers from that dialog.
                    for (int j = 0; j < filteredUsers.size(); j++) {
                        if (sharedSpaces.get(i).getSpaceOwner().trim()
                                .equals(filteredUsers.get(j).getUserID().trim()))
                            spacesList.add(sharedSpaces.get(i));
                    }
                }
                // The grouping then matches the stored usernames against each space's owner
                // username. A space whose owner id matched, but whose username differs from the
                // stored header, lands in no group.
                expListSpaces = organizeSpacesByUsers(headers, spacesList);
                break;
            // My Spaces and Shared rebuild exactly as their radio cases do, but without starting
            // update checks.
            case FILTER_MY_SPACES:
                spacesList = new ArrayList<Space>();
                headers = new ArrayList<String>();
                expListSpaces = new ArrayList<ArrayList<Space>>();
                spacesList = nav.getSpacesByLocalParentId(BuddyPreferences.getMySpacesId().trim());
                headers = nav.getMySpacesLabels();
                expListSpaces = organizeSpacesByLabels(headers, spacesList);
                break;
            case FILTER_SHARED:
                spacesList = new ArrayList<Space>();
                headers = new ArrayList<String>();
                expListSpaces = new ArrayList<ArrayList<Space>>();
                spacesList = nav.getSpacesByLocalParentId(BuddyPreferences.getSharedWithMeId()
                        .trim());
                headers = nav.getSharedSpacesLabels();
                expListSpaces = organizeSpacesByLabels(headers, spacesList);
                break;
        }
    }

    @Override
    protected void onResume() {
        // Registers the "updateUI" receiver, which onPause unregisters. The method then reloads
        // when allowed and puts the screen back into its browsing state: radio buttons and edit
        // buttons enabled, edit bar hidden, and the title reset to the welcome text with the
        // display name.
        super.onResume();
        LOG.trace("**************onResume started*******************");
        registerReceiver(myReceiver, filter);
        clickedSpaces = new ArrayList<String>();
        // Reloads only after the first load and while no filter dialog is open. An adapter that is
        // already in place is refilled rather than replaced.
        if (shownFlag && !filterDialogShown) {
            getSpacesFromDB();
            if (adapter == null) {
                adapter = new SpacesExpandableGridAdapter(ctx, expListSpaces, headers, txtTitle,
                        createBTn, btnCancelEdit, filterSpacesBar, editSpacesBar, btnSettings,
                        headerSeparator, currentFilter, spacesTopBar);
                getExpGrid().setAdapter(adapter);
                expandFirst();
                adapter.notifyDataSetChanged();
            } else
                adapter.refill(expListSpaces, headers);
        }

        // Re-enables every child of the filter radio group.
        RadioGroup radioGroup = (RadioGroup) filterSpacesBar.findViewById(R.id.radioFilters);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            radioGroup.getChildAt(i).setEnabled(true);
        }
        editSpacesBar.setVisibility(View.GONE);
        spacesTopBar.setVisibility(View.VISIBLE);
        enableEditSpaceBar();
        btnEditSpace.setText(getString(R.string.editSpace));
        txtTitle.setText(getString(R.string.welcome).concat(" " + BuddyPreferences.getDisplayName()));
        btnCancelEdit.setVisibility(View.GONE);
        btnSettings.setVisibility(View.VISIBLE);
        btnSettings.setEnabled(true);
        createBTn.setVisibility(View.VISIBLE);
        createBTn.setEnabled(true);
        // This runs after the explicit enables above, so with an invalid license the settings and
        // create buttons end up disabled again.
        enableDisableUpperButtons(BuddyPreferences.isLicenseValid());
        headerSeparator.setVisibility(View.VISIBLE);
        try {
            // Closes any progress dialog left up by an edit action. An exception from dismiss is
            // logged and swallowed, so resuming does not fail on it.
            if (pdEditBar != null && pdEditBar.isShowing()) {
                pdEditBar.dismiss();
            }
        } catch (IllegalArgumentException e) {
            LOG.error("pdEditBar.dismiss() IllegalArgumentException : " + e);
        } catch (NullPointerException e) {
            LOG.error("pdEditBar.dismiss()NullPointerException : " + e);
        } catch (Exception e) {
            LOG.error("pdEditBar.dismiss()Exception : " + e);
        }
        if (BuddyPreferences.getNewAnnouncementsCounter() > 0) {
            txtNewAnnouncementsCounter.setVisibility(View.VISIBLE);
            txtNewAnnouncementsCounter.setText("" + BuddyPreferences.getNewAnnouncementsCounter());
        } else
            txtNewAnnouncementsCounter.setVisibility(View.GONE);
        if (BuddyPreferences.getNewPMCounter() > 0) {
            txtNewPMCounter.setVisibility(View.VISIBLE);
            txtNewPMCounter.setText("" + BuddyPreferences.getNewPMCounter());
        } else
            txtNewPMCounter.setVisibility(View.GONE);

    }

    @Override
    protected void onPause() {
        // Closes the initial loading dialog if it is still up and stops listening for "updateUI".
        // Broadcasts sent while paused are not received; the reload in onResume covers them
        // instead.
        super.onPause();
        LOG.trace("onPause started");
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        } catch (IllegalArgumentException e) {
            LOG.error("pd.dismiss() IllegalArgumentException : " + e);
        } catch (NullPointerException e) {
            LOG.error("pd.dismiss()NullPointerException : " + e);
        } catch (Exception e) {
            LOG.error("pd.dismiss()Exception : " + e);
        }
        unregisterReceiver(myReceiver);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the two receivers registered in onCreate. The other two receivers are paired
        // with onPause and onStop.
        super.onDestroy();
        unregisterReceiver(updateProgressReceiver);
        unregisterReceiver(myReceiverRefreshCounter);
    }

    public void onSettingsClick(View v) {
        // The button is disabled so repeated taps cannot open Settings twice; onResume enables it
        // again. The time-lock request starts only when no earlier check exists or the last one
        // has finished.
        btnSettings.setEnabled(false);
        IntentsController.startMintActivity(ctx, new Intent(ctx, Settings.class));
        LOG.debug("MintTimeManager -> onSettingsClick");
        if (ServerRequests.getTimeLockcheckAsync() == null
                || ServerRequests.getTimeLockcheckAsync().getStatus() == AsyncTask.Status.FINISHED) {
            sr.getTimeLock();
        }
    }

    public void onCreateSpaceClick(View v) {
        // Creation is refused when DeviceControl locks it. Otherwise, the create button stays
        // disabled until onResume, and CreateSpaceDialog opens in create mode under the My Spaces
        // parent with an empty list of edited ids.
        if (!DeviceControl.isSpace_Creation_Locked()) {
            createBTn.setEnabled(false);
            Intent i = new Intent(ctx, CreateSpaceDialog.class);
            i.putExtra("parentSpaceId", BuddyPreferences.getMySpacesId().trim());
            i.putExtra("editMode", false);
            i.putStringArrayListExtra("editedSpacesIds", new ArrayList<String>());
            IntentsController.startMintActivity(ctx, i);
        } else {
            AlertBuilder.showLongToast(ctx, ctx.getString(R.string.spaceCreation_NotAllowed));
            LOG.debug("You cann't Create space");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is always passed to the views first. The return value then depends on the
        // mode: the gesture detector's result while the tutorial is showing, and true otherwise.
        super.dispatchTouchEvent(ev);
        touchX = 0;
        touchY = 0;
        // Coordinates are cast from float, which drops the fraction; for example, 120.7 becomes
        // 120.
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
        return expiredViewShown ? gestureDetector.onTouchEvent(ev) : true;
    }
/**
 * Handles each "updateUI" broadcast: it waits about a second on a worker thread, then, on the UI
 * thread, reloads and resets the screen as onResume does. Unlike onResume, it expands every group
 * of a new adapter and leaves the edit-bar buttons, upper buttons and badges untouched. Each
 * broadcast starts its own task, so three quick broadcasts give three reloads.
 */
private class UpdatingUI extends AsyncTask<String,Void, String>{

        @Override
        protected String doInBackground(String... arg0) {
            try {
                // An interrupted sleep is only logged, and the reload still happens.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LOG.warn("Warning", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            LOG.trace(String.format("ShownFlag: %b", shownFlag));
            // This is the same gate as in onResume: nothing reloads before the first load or while
            // a filter dialog is open. The screen reset below runs either way.
            if (shownFlag && !filterDialogShown) {
                getSpacesFromDB();
                if (adapter == null) {
                    adapter = new SpacesExpandableGridAdapter(ctx, expListSpaces, headers, txtTitle,
                            createBTn, btnCancelEdit, filterSpacesBar, editSpacesBar, btnSettings,
                            headerSeparator, currentFilter, spacesTopBar);
                    getExpGrid().setAdapter(adapter);
                    expandAll();
                    adapter.notifyDataSetChanged();
                } else
                    adapter.refill(expListSpaces, headers);
            }
            RadioGroup radioGroup = (RadioGroup) filterSpacesBar.findViewById(R.id.radioFilters);
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                radioGroup.getChildAt(i).setEnabled(true);
            }
            editSpacesBar.setVisibility(View.GONE);
            spacesTopBar.setVisibility(View.VISIBLE);
            txtTitle.setText(getString(R.string.welcome).concat(
                    " " + BuddyPreferences.getDisplayName()));
            btnEditSpace.setText(getString(R.string.editSpace));
            btnCancelEdit.setVisibility(View.GONE);
            createBTn.setVisibility(View.VISIBLE);
            btnSettings.setVisibility(View.VISIBLE);
            headerSeparator.setVisibility(View.VISIBLE);
            try {
                // Closes the edit bar's progress dialog. One example is the dialog shown when
                // Delete is confirmed, which that path leaves open and hands over through the
                // broadcast.
                if (pdEditBar != null && pdEditBar.isShowing()) {
                    pdEditBar.dismiss();
                }
            } catch (IllegalArgumentException e) {
                LOG.error(" pdEditBar.dismiss() IllegalArgumentException : " + e);
            } catch (NullPointerException e) {
                LOG.error(" pdEditBar.dismiss()NullPointerException : " + e);
            } catch (Exception e) {
                LOG.error(" pdEditBar.dismiss()Exception : " + e);
            }
        }
    }
    /**
     * Registered for "updateUI" only between onResume and onPause.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.trace("myReceiver:onReceive UPDATE UI started");
            new UpdatingUI().execute();
           
        }
    };

    /**
     * Expands groups 0 to count-1 of whichever adapter the grid holds, so an adapter must already
     * be set on the grid.
     */
    public void expandAll() {
        int count = getExpGrid().getExpandableListAdapter().getGroupCount();
        for (int i = 0; i < count; i++) {
            getExpGrid().expandGroup(i);
        }
    }

    /**
     * Opens only the first group, and nothing for an empty grid.
     */
    private void expandFirst() {
        int count = getExpGrid().getExpandableListAdapter().getGroupCount();
        if (count != 0)
            getExpGrid().expandGroup(0);
    }

    /**
     * Groups spaces by label. The headers list passed in is sorted in place, ignoring case, so the
     * caller's list, often the headers field, is reordered too. Each header gets one group,
     * possibly empty, of the spaces whose trimmed label equals it ignoring case, sorted with
     * Space.alphabeticComparator. A space whose label matches no header is left out. For example,
     * headers ["b", "A"] and labels "a ", "B" and "c" give headers ["A", "b"] and groups [[a],
     * [B]], and c is dropped.
     */
    public List<ArrayList<Space>> organizeSpacesByLabels(List<String> headers, List<Space> spacesList) {
        Collections.sort(headers, alphabeticStringComparator);
        List<ArrayList<Space>> expListSpaces = new ArrayList<ArrayList<Space>>();
        new ArrayList<Space>();
        for (int i = 0; i < headers.size(); i++) {
            ArrayList<Space> spacesByHeaders = new ArrayList<Space>();
            for (int j = 0; j < spacesList.size(); j++) {
                if (headers.get(i).trim().toLowerCase()
                        .equals(spacesList.get(j).getSpaceLabel().trim().toLowerCase()))
                    spacesByHeaders.add(spacesList.get(j));
            }
            Collections.sort(spacesByHeaders, Space.alphabeticComparator);
            expListSpaces.add(spacesByHeaders);
        }
        return expListSpaces;
    }

    @Override
    public void onBackPressed() {
        LOG.error("onBackPressed() -> SpacesMainGridView");
        // Leaves for MainActivity unless a locked session forbids it. When the XMPP service is
        // bound, mySession is true only if getMyMUC() is non-null. Leaving is refused when a MuPDF
        // session is active, DeviceControl locks auto-accept, and mySession is false.
        // super.onBackPressed is never called.
        if (ExecuteBind.mBoundXMPPService != null) {

            boolean mySession = false;
            if (ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
                mySession = true;
                LOG.error("onBackPressed mySession : " + mySession);
            } else if (ExecuteBind.mBoundXMPPService.getOthersMUC() != null) {
                mySession = false;
                LOG.error("onBackPressed mySession : " + mySession);
            }

            if (MuPDFActivity.inSession && DeviceControl.isSession_AutoAccept_Locked()
                    && !mySession) {
                LOG.error("You Can not close the session without the session Admin permission");
                AlertBuilder.showLongToast(ctx, ctx.getString(R.string.sessionLeave_NotAllowed));
            } else {
                LOG.error("onBackPressed backToMain() : ");
                backToMain();
            }
        } else {
            backToMain();
        }
    }

    /**
     * Starts MainActivity through IntentsController; this method does not finish the current
     * activity itself.
     */
    private void backToMain() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        IntentsController.startMintActivity(this, mainIntent);
    }

    /**
     * Relabels the given spaces. The constructor shows a progress dialog, so the task must be
     * created on the UI thread. In the background, each space is relabelled locally. A published
     * space, meaning its server id is present, non-empty and not "null", also gets an
     * EditSpaceLabel task queued if the service is bound. onPostExecute closes the dialog and
     * broadcasts "updateUI". Its pd field hides the activity's pd of the same name.
     */
    private class EditSharedSpacesLabelsTask extends AsyncTask<String, String, String> {
        String newLabel;
        List<Space> sharedSpaces;
        ProgressDialog pd;

        public EditSharedSpacesLabelsTask(String label, List<Space> sharedSpaces) {
            newLabel = label;
            this.sharedSpaces = sharedSpaces;
            pd = ProgressDialog.show(ctx, getString(R.string.loading),
                    getString(R.string.pleaseWait), true, false);
        }

        @Override
        protected String doInBackground(String... params) {
            for (int i = 0; i < sharedSpaces.size(); i++) {
                nav.updateSpaceLabelByLocalID(sharedSpaces.get(i).getLocalSpaceId(), newLabel);
                if (sharedSpaces.get(i).getServerSpaceId() != null
                        && !sharedSpaces.get(i).getServerSpaceId().isEmpty()
                        && !sharedSpaces.get(i).getServerSpaceId().equals("null")) {
                    // The task carries the local id in its space id and the new label in its
                    // file-name field; its priority is the current time in milliseconds.
                    Task task = new Task();
                    task.setType("EditSpaceLabel");
                    task.setSpaceID(String.valueOf(sharedSpaces.get(i).getLocalSpaceId()));
                    task.setfileName(newLabel);
                    task.setPriority(String.valueOf(System.currentTimeMillis()));
                    if(ExecuteBind.mBoundService != null)
                    ExecuteBind.mBoundService.addTask(task);
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (IllegalArgumentException e) {
                LOG.error("pd.dismiss() IllegalArgumentException : " + e);
            } catch (NullPointerException e) {
                LOG.error("pd.dismiss()NullPointerException : " + e);
            } catch (Exception e) {
                LOG.error("pd.dismiss()Exception : " + e);
            }
            Intent intent = new Intent();
            intent.setAction("updateUI");
            ctx.sendBroadcast(intent);
        }
    }

    /**
     * Shows the spaces the server reports as recent, grouped by day. A field initializer shows the
     * progress dialog, so creating the task shows it, and creation must happen on the UI thread.
     * doInBackground fetches only when sr.isAlive() is true. Otherwise it returns false, which
     * leads to a must-be-online toast.
     */
    public class GetRecentSpaces extends AsyncTask<String, String, Boolean> {
        List<Space> recentSpaces = new ArrayList<Space>();
        ProgressDialog pd = ProgressDialog.show(ctx, getString(R.string.loading),
                getString(R.string.pleaseWait), true, false);

        @Override
        protected Boolean doInBackground(String... params) {
            if (sr.isAlive()) {
                recentSpaces = sr.getUserRecentSpaces();
                return true;
            } else
                return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (IllegalArgumentException e) {
                LOG.error("pd.dismiss() IllegalArgumentException : " + e);
            } catch (NullPointerException e) {
                LOG.error("pd.dismiss()NullPointerException : " + e);
            } catch (Exception e) {
                LOG.error("pd.dismiss()Exception : " + e);
            }
            // headers and expListSpaces are cleared before the result is checked, so after a
            // failure they are empty while the grid keeps its previous adapter.
            List<String> spacesTimeStamps = new ArrayList<String>();
            headers = new ArrayList<String>();
            expListSpaces = new ArrayList<ArrayList<Space>>();
            if (result) {
                if (recentSpaces != null) {
                    ArrayList<Space> updatedSpaces = new ArrayList<Space>();
                    for (int i = 0; i < recentSpaces.size(); i++) {
                        // Only recent spaces that also exist locally, looked up by server id, are
                        // kept, and each local Space takes the server's timestamp. Dates are
                        // collected in first-seen order and not sorted, so the group order follows
                        // the server's list. For example, three recent spaces where the first and
                        // third share a day give two headers, and the first holds two spaces.
                        Space space = nav.getSpaceByServerID(recentSpaces.get(i)
                                .getServerSpaceId());
                        if (space != null) {
                            space.setSpaceTimeStamp(recentSpaces.get(i).getSpaceTimeStamp());
                            updatedSpaces.add(space);
                            // The timestamp is read as milliseconds since the epoch and formatted
                            // in the device's default locale and time zone. A non-numeric
                            // timestamp throws NumberFormatException here.
                            Date date = new Date(Long.parseLong(recentSpaces.get(i)
                                    .getSpaceTimeStamp()));
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                    "EEE, MMM d, yyyy");
                            if (!spacesTimeStamps.contains(simpleDateFormat.format(date)))
                                spacesTimeStamps.add(simpleDateFormat.format(date));
                        }

                    }
                    spacesList = updatedSpaces;
                    headers = spacesTimeStamps;
                    expListSpaces = organizeSpacesByDates(headers, spacesList);
                    adapter = new SpacesExpandableGridAdapter(ctx, expListSpaces, headers,
                            txtTitle, createBTn, btnCancelEdit, filterSpacesBar, editSpacesBar,
                            btnSettings, headerSeparator, currentFilter, spacesTopBar);
                    getExpGrid().setAdapter(adapter);
                    expandAll();
                    adapter.notifyDataSetChanged();
                }
            } else
                AlertBuilder.showToast(ctx, getString(R.string.mustBeOnlineRecentSpaces));

        }
    }

    /**
     * Same grouping as organizeSpacesByLabels, but it matches headers against each space's owner
     * username, ignoring case. The user filter fills headers with the chosen users' usernames.
     */
    public List<ArrayList<Space>> organizeSpacesByUsers(List<String> headers, List<Space> spacesList) {
        // As in organizeSpacesByLabels, the headers list, here of usernames, is sorted in place,
        // so the order the caller built is lost; for example, ["u2", "U1"] becomes ["U1", "u2"].
        Collections.sort(headers, alphabeticStringComparator);
        List<ArrayList<Space>> expListSpaces = new ArrayList<ArrayList<Space>>();
        new ArrayList<Space>();
        for (int i = 0; i < headers.size(); i++) {
            ArrayList<Space> spacesByHeaders = new ArrayList<Space>();
            for (int j = 0; j < spacesList.size(); j++) {
                if (headers.get(i).trim().toLowerCase()
                        .equals(spacesList.get(j).getSpaceOwnerUsername().trim().toLowerCase()))
                    spacesByHeaders.add(spacesList.get(j));
            }
            Collections.sort(spacesByHeaders, Space.alphabeticComparator);
            expListSpaces.add(spacesByHeaders);
        }
        return expListSpaces;
    }

    /**
     * Groups spaces under date headers the caller has already built, without sorting them. Each
     * space's trimmed timestamp is parsed as epoch milliseconds and formatted with the pattern
     * GetRecentSpaces uses, so a header matches only text produced that way. With distinct
     * headers, each space lands in exactly one group or none. A timestamp that is not a number
     * throws NumberFormatException out of this method.
     */
    public List<ArrayList<Space>> organizeSpacesByDates(List<String> headers, List<Space> spacesList) {
        List<ArrayList<Space>> expListSpaces = new ArrayList<ArrayList<Space>>();
        new ArrayList<Space>();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, MMM d, yyyy");
        for (int i = 0; i < headers.size(); i++) {
            ArrayList<Space> spacesByHeaders = new ArrayList<Space>();
            for (int j = 0; j < spacesList.size(); j++) {
                Date date = new Date(Long.parseLong(spacesList.get(j).getSpaceTimeStamp().trim()));
                if (headers.get(i).trim().equals(simpleDateFormat.format(date)))
                    spacesByHeaders.add(spacesList.get(j));
            }
            Collections.sort(spacesByHeaders, Space.alphabeticComparator);
            expListSpaces.add(spacesByHeaders);
        }
        return expListSpaces;
    }

    /**
     * Picker for users or labels. Constructing it sets filterDialogShown at once, before show() is
     * called. The window is centred, dims what lies behind it by half, and closes on an outside
     * touch. Filter rebuilds the lists from the checked items, installs a new adapter with all
     * groups expanded, then dismisses the dialog, so the dismiss listener set in
     * onRadioButtonClick clears the flags.
     */
    public class UserLabelFilterDialog extends Dialog {

        protected UserLabelFilterDialog(Context context, List<User> users, List<Space> sharedSpaces,
                List<String> labels, int currentFilter, List<Space> spaces, int theme) {
            super(context, theme);
            filterDialogShown = true;
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.user_filter_dialog, null);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.gravity = Gravity.CENTER;
            lp.dimAmount = 0.5f;
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            setCanceledOnTouchOutside(true);
            setContentView(dialogView, lp);
            final ListView listView = (ListView) dialogView.findViewById(R.id.filterList);
            Button btnFilter = (Button) dialogView.findViewById(R.id.btnFilter);
            TextView txtFilterTitle = (TextView) dialogView.findViewById(R.id.txtFilterTitle);
            TextView txtFilterMessage = (TextView) dialogView.findViewById(R.id.txtFilterMessage);
            // 4 is FILTER_USER: the user picker gets its own title and message, while the label
            // picker keeps the texts from the layout.
            if (currentFilter == 4) {
                txtFilterTitle.setText(getString(R.string.userName));
                txtFilterMessage.setText(getString(R.string.userfilterText));
            }
            // The adapter receives either users or labels, with the other null, plus the current
            // filteredUsers field.
            final UserLabelFiltersAdapter filterAdapter = new UserLabelFiltersAdapter(ctx, users,
                    labels, currentFilter, filteredUsers);
            listView.setAdapter(filterAdapter);
            // Looked up on the dialog itself, which works because setContentView has already run.
            // Every keystroke passes the text to the adapter's filter.
            final EditText inputSearch = (EditText) findViewById(R.id.etInputSearch);
            inputSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    filterAdapter.getFilter().filter(cs);
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                }

                @Override
                public void afterTextChanged(Editable arg0) {

                }
            });
            // Copies of the constructor arguments for use in the click listener below.
            List<Space> sharedSpacesFinal = sharedSpaces;
            int currentFilterFinal = currentFilter;
            btnFilter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // User path: at least one user must be checked. headers become the chosen
                    // usernames in the order the adapter returns them, and organizeSpacesByUsers
                    // then sorts them. spacesList gets every shared space whose trimmed owner id
                    // belongs to a chosen user. For example, choosing one user who owns two of
                    // five shared spaces gives one header and a group of two.
                    if (currentFilterFinal == FILTER_USER) {
                        if (filterAdapter.getFilteredUsers().size() == 0) {
                            AlertBuilder.showToast(ctx, getString(R.string.mustChooseUser));
                            return;
                        }
                        filteredUsers = new ArrayList<User>();
                        filteredUsers = filterAdapter.getFilteredUsers();
                        LOG.debug(String.format("Filtered users size: %d", filteredUsers.size()));
                        if (filteredUsers.size() != 0) {
                            headers = new ArrayList<String>();
                            for (int i = 0; i < filteredUsers.size(); i++)
                                headers.add(filteredUsers.get(i).getUserName());
                            spacesList = new ArrayList<Space>();
                            for (int i = 0; i < sharedSpacesFinal.size(); i++) {
                                for (int j = 0; j < filteredUsers.size(); j++) {
                                    if (sharedSpacesFinal.get(i).getSpaceOwner().trim()
                                            .equals(filteredUsers.get(j).getUserID().trim()))
                                        spacesList.add(sharedSpacesFinal.get(i));
                                }
                            }

                        }
                        expListSpaces = organizeSpacesByUsers(headers, spacesList);
                    } else if (currentFilterFinal == FILTER_LABEL) {
                        // Label path: at least one label must be checked. The pool comes from the
                        // spaces argument. Labels are matched trimmed and with case here, while
                        // the grouping that follows ignores case.
                        if (filterAdapter.getFilteredLabels().size() == 0) {
                            AlertBuilder.showToast(ctx, getString(R.string.mustChooseLabel));
                            return;
                        }
                        List<Space> spacesForLabels = new ArrayList<Space>();
                        LOG.debug(String.format("Filtered labels size: %d", filterAdapter
                                .getFilteredLabels().size()));
                        List<String> filteredLabels = filterAdapter.getFilteredLabels();
                        if (filteredLabels.size() != 0) {
                            headers = new ArrayList<String>();
                            headers.addAll(filteredLabels);
                            spacesList = new ArrayList<Space>();
                            for (int i = 0; i < spaces.size(); i++) {
                                for (int j = 0; j < filteredLabels.size(); j++) {
                                    if (spaces.get(i).getSpaceLabel().trim()
                                            .equals(filteredLabels.get(j).trim()))
                                        spacesList.add(spaces.get(i));
                                }
                            }

                        }
                        expListSpaces = organizeSpacesByLabels(headers, spacesList);
                    }
                    // The adapter is built with the dialog's own filter value. expandAll runs
                    // after setAdapter because it reads the group count from the grid's adapter.
                    adapter = new SpacesExpandableGridAdapter(ctx, expListSpaces, headers,
                            txtTitle, createBTn, btnCancelEdit, filterSpacesBar, editSpacesBar,
                            btnSettings, headerSeparator, currentFilterFinal, spacesTopBar);
                    getExpGrid().setAdapter(adapter);
                    expandAll();
                    adapter.notifyDataSetChanged();
                    dismiss();
                }
            });

        }
    }

    /**
     * Relabel dialog, opened when every checked space is shared. The text box autocompletes from
     * every known space label and is prefilled only when one space is being edited. Done dismisses
     * the dialog first, which runs the dismiss listener set in onEditSpaceBarClick and restores
     * the edit bar.
     */
    public class EditSharedSpacesLabel extends Dialog {

        protected EditSharedSpacesLabel(Context context, List<Space> sharedSpaces, int theme) {
            super(context, theme);
            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.edit_content_label_dialog, null);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.gravity = Gravity.CENTER;
            lp.dimAmount = 0.5f;
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            setCanceledOnTouchOutside(true);
            setContentView(dialogView, lp);
            final AutoCompleteTextView txtLabel = (AutoCompleteTextView) dialogView
                    .findViewById(R.id.contentLabel);
            final List<String> allLabels = nav.getAllSpaceLabels();
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(SpacesMainGridView.this,
                    android.R.layout.simple_dropdown_item_1line, allLabels);
            txtLabel.setAdapter(adapter);
            if (sharedSpaces.size() == 1)
                txtLabel.setText(sharedSpaces.get(0).getSpaceLabel().trim());
            Button btnDoneEditing = (Button) dialogView.findViewById(R.id.editcontentLabelBtn);
            final List<Space> finalSharedSpaces = sharedSpaces;
            btnDoneEditing.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dismiss();
                    String selectedLabel = txtLabel.getText().toString().trim();
                    // An unchanged single label, compared ignoring case and surrounding spaces,
                    // only triggers a reload. Otherwise, a non-empty label takes the casing of an
                    // existing label that equals it ignoring case, so typing "math" when "Math"
                    // exists saves "Math". An empty label shows an error alert, and nothing is
                    // saved.
                    if (finalSharedSpaces.size() == 1
                            && selectedLabel.toLowerCase().equals(
                                    finalSharedSpaces.get(0).getSpaceLabel().trim().toLowerCase())) {
                        Intent intent = new Intent();
                        intent.setAction("updateUI");
                        ctx.sendBroadcast(intent);

                    } else {
                        if (!selectedLabel.trim().isEmpty()) {
                            for (String label : allLabels) {
                                if (selectedLabel.trim().equalsIgnoreCase(label)) {
                                    selectedLabel = label;
                                    break;
                                }
                            }
                            EditSharedSpacesLabelsTask editTask = new EditSharedSpacesLabelsTask(
                                    selectedLabel.trim(), finalSharedSpaces);
                            editTask.execute();
                        } else {
                            AlertBuilder.displayAlert(getString(R.string.error),
                                    getString(R.string.spaceLabelEmpty), ctx);
                        }
                    }

                }
            });

        }
    }

    /**
     * Tells the user which checked spaces were left alone because they are shared. Names are
     * joined with ", ", the plural text is used for more than one name and the singular otherwise,
     * and the action is appended after a space; an empty list shows nothing. For example, ["A",
     * "B"] with "deleted" gives "A, B", the plural text, then "deleted".
     */
    public void handleSharedSpaces(ArrayList<String> sharedSpacesFinal, String action) {
        if (sharedSpacesFinal.size() > 0) {
            String spacesNames = "";
            for (int i = 0; i < sharedSpacesFinal.size(); i++) {
                spacesNames = spacesNames.concat(sharedSpacesFinal.get(i));
                if (i != sharedSpacesFinal.size() - 1)
                    spacesNames = spacesNames.concat(", ");
            }
            if (sharedSpacesFinal.size() > 1)
                AlertBuilder.showToast(ctx, spacesNames + " " + getString(R.string.spacesAreShared)
                        + " " + action);
            else
                AlertBuilder.showToast(ctx, spacesNames + " " + getString(R.string.spaceIsShared)
                        + " " + action);
        }
    }

    /**
     * Joins names as handleSharedSpaces does, but inserts no spaces around the message text, so
     * the string resources must carry their own spacing. It is called with the owned spaces that
     * could not be shared because they have no server id.
     */
    public void handleOfflineSpaces(ArrayList<String> offlineSpacesNames, String action) {
        if (offlineSpacesNames.size() > 0) {
            String spacesNames = "";
            for (int i = 0; i < offlineSpacesNames.size(); i++) {
                spacesNames = spacesNames.concat(offlineSpacesNames.get(i));
                if (i != offlineSpacesNames.size() - 1)
                    spacesNames = spacesNames.concat(", ");
            }
            if (offlineSpacesNames.size() > 1)
                AlertBuilder.showToast(ctx, spacesNames + getString(R.string.spacesAreOffline)
                        + action);
            else
                AlertBuilder.showToast(ctx, spacesNames + getString(R.string.spaceIsOffline)
                        + action);
        }
    }

    /**
     * Entry point for every edit-bar button. It disables the bar and shows pdEditBar; then, for a
     * non-empty selection, it classifies the checked spaces once and dispatches on the button id.
     * Each branch either re-enables the bar itself or leaves it disabled until a dismiss listener
     * or onResume enables it.
     */
    public void onEditSpaceBarClick(View v) {
        disableEditSpaceBar();
        pdEditBar = ProgressDialog.show(ctx, getString(R.string.loading),
                getString(R.string.pleaseWait), true, false);
        boolean allShared = false, allPublished = false, allSynced = false, allFavs = false;
        boolean somePublished = false, someFavs = false;
        int countShared = 0, countPublished = 0, countFavs = 0;
        ArrayList<String> sharedSpaces = new ArrayList<String>();

        // An empty selection stops here with a toast, after undoing the two steps above.
        if (SpacesExpandableGridAdapter.checkedEditedSpaces.isEmpty()) {
            AlertBuilder.showToast(ctx, getString(R.string.mustChooseSpace));
            enableEditSpaceBar();
            try {
                if (pdEditBar != null && pdEditBar.isShowing()) {
                    pdEditBar.dismiss();
                }
            } catch (IllegalArgumentException e) {
                LOG.error("pdEditBar.dismiss() IllegalArgumentException : " + e);
            } catch (NullPointerException e) {
                LOG.error("pdEditBar.dismiss()NullPointerException : " + e);
            } catch (Exception e) {
                LOG.error("pdEditBar.dismiss()Exception : " + e);
            }
            return;
        } else {
            // A space counts as shared when its permission, parsed as a long, is not
            // Permissions.OWNER; as published when its server id is non-null, not "null" and
            // non-empty; and as a favorite when isFavorite is true. A permission that is not a
            // number throws NumberFormatException. For example, three checked spaces, one owned
            // and published and two shared, give countShared 2, so allShared stays false while
            // somePublished is true.
            for (int i = 0; i < SpacesExpandableGridAdapter.checkedEditedSpaces.size(); i++) {
                if (Long.parseLong(SpacesExpandableGridAdapter.checkedEditedSpaces.get(i)
                        .getSpacePermission().trim()) != Permissions.OWNER)
                {
                    countShared++;
                    sharedSpaces.add(SpacesExpandableGridAdapter.checkedEditedSpaces.get(i).getName());
                }
                if (SpacesExpandableGridAdapter.checkedEditedSpaces.get(i).getServerSpaceId() != null
                        && !SpacesExpandableGridAdapter.checkedEditedSpaces.get(i).getServerSpaceId()
                                .equals("null")
                        && !SpacesExpandableGridAdapter.checkedEditedSpaces.get(i).getServerSpaceId()
                                .isEmpty()) {
                    countPublished++;
                    somePublished = true;
                }

                if (SpacesExpandableGridAdapter.checkedEditedSpaces.get(i).isFavorite()) {
                    countFavs++;
                    someFavs = true;
                }
            }
            // The all flags need every checked space to match. With a non-empty selection,
            // allPublished and allFavs imply somePublished and someFavs.
            if (countShared == SpacesExpandableGridAdapter.checkedEditedSpaces.size())
                allShared = true;
            if (countPublished == SpacesExpandableGridAdapter.checkedEditedSpaces.size())
                allPublished = true;
            if (countFavs == SpacesExpandableGridAdapter.checkedEditedSpaces.size())
                allFavs = true;

            final ArrayList<String> sharedSpacesFinal = sharedSpaces;
            switch (v.getId()) {
                // Edit: only owned spaces go to CreateSpaceDialog in edit mode, and the names of
                // the shared ones are reported. When every checked space is shared, the button
                // text changes to the edit-label text and EditSharedSpacesLabel opens for the
                // whole selection instead; dismissing it restores the text and the bar.
                case R.id.btnEditSpace:
                    try {
                        if (pdEditBar != null && pdEditBar.isShowing()) {
                            pdEditBar.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        LOG.error("pdEditBar.dismiss() IllegalArgumentException : " + e);
                    } catch (NullPointerException e) {
                        LOG.error("pdEditBar.dismiss()NullPointerException : " + e);
                    } catch (Exception e) {
                        LOG.error("pdEditBar.dismiss()Exception : " + e);
                    }
                    ArrayList<String> spacesIds = new ArrayList<String>();
                    for (int i = 0; i < SpacesExpandableGridAdapter.checkedEditedSpaces.size(); i++) {
                        if (Long.parseLong(SpacesExpandableGridAdapter.checkedEditedSpaces.get(i)
                                .getSpacePermission().trim()) == Permissions.OWNER)
                            spacesIds
                                    .add(String.valueOf(SpacesExpandableGridAdapter.checkedEditedSpaces
                                            .get(i).getLocalSpaceId()));
                    }
                    if (allShared) {
                        ((Button) v).setText(getString(R.string.editLabel));
                        Dialog editLabelDialog = new EditSharedSpacesLabel(ctx,
                                SpacesExpandableGridAdapter.checkedEditedSpaces,
                                android.R.style.Theme_Holo_Light_Panel);
                        editLabelDialog.show();
                        final View vFinal = v;
                        editLabelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                enableEditSpaceBar();
                                ((Button) vFinal).setText(getString(R.string.editSpace));

                            }
                        });
                    } else {
                        Intent editIntent = new Intent(ctx, CreateSpaceDialog.class);
                        editIntent.putExtra("parentSpaceId", BuddyPreferences.getMySpacesId().trim());
                        editIntent.putExtra("editMode", true);
                        editIntent.putStringArrayListExtra("editedSpacesIds", spacesIds);
                        IntentsController.startMintActivity(ctx, editIntent);
                        handleSharedSpaces(sharedSpacesFinal, getString(R.string.edited));
                    }
                    break;
                // Delete: a selection made only of shared spaces is refused. Otherwise, a
                // confirmation dialog with a Keep Files checkbox opens, and the bar is re-enabled
                // whenever that dialog is dismissed, whether confirmed or cancelled.
                case R.id.btnDeleteSpace:
                    try {
                        if (pdEditBar != null && pdEditBar.isShowing()) {
                            pdEditBar.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        LOG.error("pdEditBar.dismiss() IllegalArgumentException : " + e);
                    } catch (NullPointerException e) {
                        LOG.error("pdEditBar.dismiss()NullPointerException : " + e);
                    } catch (Exception e) {
                        LOG.error("pdEditBar.dismiss()Exception : " + e);
                    }
                    if (allShared)
                    {
                        AlertBuilder.showToast(ctx, getString(R.string.sharedSpacesDelete));
                        enableEditSpaceBar();
                        return;
                    } else
                    {
                        final Dialog deleteConfDialog = new Dialog(ctx,
                                android.R.style.Theme_Holo_Light_Panel);
                        LayoutInflater factory = LayoutInflater.from(ctx);
                        View deleteConf = factory.inflate(R.layout.delete_confirmation, null);
                        WindowManager.LayoutParams lp = deleteConfDialog.getWindow()
                                .getAttributes();
                        lp.dimAmount = 0.5f;
                        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                        deleteConfDialog.setContentView(deleteConf, lp);
                        deleteConfDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                enableEditSpaceBar();
                            }
                        });
                        ImageView delete = (ImageView) deleteConf.findViewById(R.id.deleteConfBTN);
                        CheckBox checkBoxKeepFiles = (CheckBox) deleteConf
                                .findViewById(R.id.checkBoxKeepFiles);
                        keepFiles = false;
                        checkBoxKeepFiles.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                LOG.debug(String.format("Keep Files CheckBox: isChecked: %b",
                                        ((CheckBox) arg0).isChecked()));
                                keepFiles = ((CheckBox) arg0).isChecked();

                            }
                        });
                        final Dialog finalDialog = deleteConfDialog;
                        delete.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {

                                try {
                                    if (finalDialog != null && finalDialog.isShowing()) {
                                        finalDialog.dismiss();
                                    }
                                } catch (IllegalArgumentException e) {
                                    LOG.error("finalDialog.dismiss() IllegalArgumentException : "
                                            + e);
                                } catch (NullPointerException e) {
                                    LOG.error("finalDialog.dismiss()NullPointerException : " + e);
                                } catch (Exception e) {
                                    LOG.error("finalDialog.dismiss()Exception : " + e);
                                }
                                // Shown again for the deletion work; it stays up until UpdatingUI
                                // or onResume closes it.
                                pdEditBar = ProgressDialog.show(ctx, getString(R.string.loading),
                                        getString(R.string.pleaseWait), true, false);
                                // found is set when keepFiles is on and a published space is
                                // skipped. After the loop it decides the download-first toast.
                                boolean found = false;
                                for (int i = 0; i < SpacesExpandableGridAdapter.checkedEditedSpaces
                                        .size(); i++) {
                                    Space space = SpacesExpandableGridAdapter.checkedEditedSpaces
                                            .get(i);
                                    // Only owned spaces are handled. For each one, an analytics
                                    // event records the name and the server id, or "-1" when the
                                    // space has no server id.
                                    if (Long.parseLong(space.getSpacePermission().trim()) == Permissions.OWNER)
                                    {
                                        String serverId = "-1";
                                        if (space.getServerSpaceId() != null
                                                && !space.getServerSpaceId().trim().isEmpty()
                                                && !space.getServerSpaceId().trim().equals("null"))
                                            serverId = space.getServerSpaceId();
                                        EasyTracker.getInstance(ctx)
                                                .send(MapBuilder
                                                        .createEvent("Delete Space",
                                                                "Space Name: " + space.getName(),
                                                                "Space ID: " + serverId, null)
                                                        .build());
                                        LOG.trace(String
                                                .format("space Name: %s , spaceID: %d , space ParentID: %s",
                                                        space.getName(), space.getLocalSpaceId(),
                                                        space.getLocalParentSpaceId()));
                                        // Published space: with Keep Files on, a space with any
                                        // content whose status is "false" is skipped entirely, so
                                        // it is neither unpublished nor deleted. Otherwise, the
                                        // space and its contents lose their server ids locally and
                                        // quiz contents are removed. In every case that is not
                                        // skipped, the server id is added to the stored
                                        // deleted-spaces list, and a DeleteSpace task is queued if
                                        // the service is bound.
                                        if (space.getServerSpaceId() != null
                                                && !space.getServerSpaceId().isEmpty()
                                                && !space.getServerSpaceId().equals("null")) {
                                            List<Content> contentsList = nav
                                                    .getContentsByLocalParentId(String
                                                            .valueOf(space.getLocalSpaceId()));
                                            if (keepFiles) {
                                                boolean skip = false;
                                                for (Content content : contentsList) {
                                                    if (content.getContentStatus().trim()
                                                            .equals("false")) {
                                                        skip = true;
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                                if (skip)
                                                    continue;
                                                nav.updateServerSpaceIdByLocalId(
                                                        space.getLocalSpaceId(), "");
                                                for (int j = 0; j < contentsList.size(); j++) {
                                                    nav.updateServerContentIdByLocalId(contentsList
                                                            .get(j).getLocalContentId(), "");
                                                    if (contentsList
                                                            .get(j)
                                                            .getApplicationType().trim()
                                                            .equalsIgnoreCase("quiz")) {
                                                        nav.deleteContentFromBuddy(contentsList
                                                                .get(j));
                                                    }
                                                }
                                            }
                                            ArrayList<String> deletedSpaces = BuddyPreferences
                                                    .getDeletedSpaces();
                                            deletedSpaces.add(space.getServerSpaceId());
                                            BuddyPreferences.setDeletedSpaces(deletedSpaces);
                                            Task t = new Task();
                                            t.setSpaceID(space.getServerSpaceId());
                                            t.setParentSpaceID(space.getParentId());
                                            t.setType("DeleteSpace");
                                            t.setPriority(String.valueOf(System.currentTimeMillis()));
                                            if(ExecuteBind.mBoundService != null)
                                            ExecuteBind.mBoundService.addTask(t);
                                        }
                                        LOG.debug(String.format(
                                                "Keep Files CheckBox: isChecked: %b", keepFiles));
                                        // Without Keep Files, the space is also deleted locally
                                        // through SpaceManager. An unpublished owned space is
                                        // therefore left untouched when Keep Files is on.
                                        if (!keepFiles) {
                                            SpaceManager spaceMng = new SpaceManager(ctx);
                                            spaceMng.deleteSpacesRecursiveByLocalId(space
                                                    .getLocalSpaceId());
                                        }
                                    }
                                }

                                if (found) {
                                    AlertBuilder.showToast(ctx,
                                            getString(R.string.downloadBeforeUnPublish));
                                }
                                // The broadcast makes UpdatingUI reload the grid and close
                                // pdEditBar.
                                Intent intent = new Intent();
                                intent.setAction("updateUI");
                                ctx.sendBroadcast(intent);
                                handleSharedSpaces(sharedSpacesFinal, getString(R.string.deleted));
                            }
                        });
                        deleteConfDialog.setCanceledOnTouchOutside(true);
                        deleteConfDialog.show();
                    }

                    break;
                // Publish: a checked space counts as synced when it has a non-blank server id and
                // every content has a non-empty server id and status "true"; a space with no
                // contents needs only the server id. If all are synced, a toast says so.
                // Otherwise, SyncSpaceTask gets the whole selection, synced spaces included. For
                // example, two checked spaces where one has a content with status "false" start
                // the task.
                case R.id.btnPublishSpace:
                    try {
                        if (pdEditBar != null && pdEditBar.isShowing()) {
                            pdEditBar.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        LOG.error("pdEditBar.dismiss() IllegalArgumentException : " + e);
                    } catch (NullPointerException e) {
                        LOG.error("pdEditBar.dismiss()NullPointerException : " + e);
                    } catch (Exception e) {
                        LOG.error("pdEditBar.dismiss()Exception : " + e);
                    }
                    int syncCoun = 0;
                    for (int i = 0; i < SpacesExpandableGridAdapter.checkedEditedSpaces.size(); i++) {
                        Space space = SpacesExpandableGridAdapter.checkedEditedSpaces.get(i);
                        int contentCount = 0;
                        List<Content> contentsList = nav.getContentsByLocalParentId(String
                                .valueOf(space.getLocalSpaceId()));
                        for (int j = 0; j < contentsList.size(); j++) {
                            if (contentsList.get(j).getServerContentID() != null
                                    && !contentsList.get(j).getServerContentID().isEmpty()
                                    && contentsList.get(j).getContentStatus().trim().equals("true"))
                                contentCount++;
                        }
                        if (contentCount == contentsList.size() && space.getServerSpaceId() != null
                                && !space.getServerSpaceId().trim().isEmpty())
                            syncCoun++;

                    }
                    if (syncCoun == SpacesExpandableGridAdapter.checkedEditedSpaces.size())
                        allSynced = true;
                    if (allSynced) {
                        AlertBuilder.showToast(ctx, getString(R.string.allSpacesSynced));
                        enableEditSpaceBar();
                        return;
                    } else
                    {
                        SyncSpaceTask syncTask = new SyncSpaceTask(ctx,
                                SpacesExpandableGridAdapter.checkedEditedSpaces);
                        syncTask.execute();
                    }
                    break;
                // Share, when DeviceControl allows it: an all-shared selection is refused with a
                // singular or plural message. If at least one checked space is published, owned
                // published spaces go to ShareSpaceCheckCon by local id, owned unpublished ones
                // are named in an offline toast, and shared ones are ignored. If none is
                // published, an all-offline toast appears. When sharing is locked, only the
                // permission toast is shown.
                case R.id.btnShareSpace:
                    try {
                        if (pdEditBar != null && pdEditBar.isShowing()) {
                            pdEditBar.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        LOG.error("pdEditBar.dismiss() IllegalArgumentException : " + e);
                    } catch (NullPointerException e) {
                        LOG.error("pdEditBar.dismiss()NullPointerException : " + e);
                    } catch (Exception e) {
                        LOG.error("pdEditBar.dismiss()Exception : " + e);
                    }
                    if (!DeviceControl.isSpace_Sharing_Locked()) {
                        if (allShared) {
                            if (SpacesExpandableGridAdapter.checkedEditedSpaces.size() == 1) {
                                AlertBuilder.showToast(ctx, getString(R.string.permissionShareSpace));
                            } else {
                                AlertBuilder
                                        .showToast(ctx, getString(R.string.permissionShareSpaces));
                            }
                            enableEditSpaceBar();
                            return;
                        } else if (allPublished || somePublished) {
                            ArrayList<Integer> toBeSharedIds = new ArrayList<Integer>();
                            ArrayList<String> offlineSpacesNames = new ArrayList<String>();
                            for (int i = 0; i < SpacesExpandableGridAdapter.checkedEditedSpaces
                                    .size(); i++) {
                                Space space = SpacesExpandableGridAdapter.checkedEditedSpaces.get(i);
                                LOG.debug(String.format("Share btn Clicked on: %s", space.getName()));
                                LOG.trace(String
                                        .format("item Name: %s , itemID: %d , item ParentID: %s , permission: %s",
                                                space.getName(), space.getLocalSpaceId(),
                                                space.getLocalParentSpaceId(),
                                                space.getSpacePermission()));
                                if (Long.parseLong(space.getSpacePermission().trim()) == Permissions.OWNER) {
                                    if (space.getServerSpaceId() != null
                                            && !space.getServerSpaceId().isEmpty()
                                            && !space.getServerSpaceId().equals("null"))
                                    {
                                        toBeSharedIds.add(space.getLocalSpaceId());
                                    } else {
                                        offlineSpacesNames.add(space.getName());
                                    }
                                }
                            }
                            if (toBeSharedIds.size() > 0) {
                                ShareSpaceCheckCon ssc = new ShareSpaceCheckCon();
                                ssc.ShareSpaceCheckCon(ctx, toBeSharedIds);
                            }
                            if (offlineSpacesNames.size() > 0) {
                                handleOfflineSpaces(offlineSpacesNames, getString(R.string.shared));
                            }
                        } else {
                            AlertBuilder.showToast(ctx, getString(R.string.allSpacesOffline));
                            enableEditSpaceBar();
                            return;
                        }
                    } else
                    {
                        AlertBuilder.showToast(ctx, getString(R.string.permissionShareSpace));
                    }
                    break;
                // Unpublish: refused when every checked space is shared or none is published.
                // Otherwise, each owned published space gets a DeleteSpace task, queued if the
                // service is bound, and its own server id and its contents' server ids are cleared
                // locally. Unlike Delete, the local space is kept.
                case R.id.btnUnpublishSpace:
                    if (allShared) {
                        AlertBuilder.showToast(ctx, "Shared Spaces cannot be unpublished!");
                        enableEditSpaceBar();
                        pdEditBar.dismiss();
                        return;
                    }
                    if (!allPublished && !somePublished) {
                        AlertBuilder.showToast(ctx, "All the spaces you chose are already offline!");
                        enableEditSpaceBar();
                        try {
                            if (pdEditBar != null && pdEditBar.isShowing()) {
                                pdEditBar.dismiss();
                            }
                        } catch (IllegalArgumentException e) {
                            LOG.error("pdEditBar.dismiss() IllegalArgumentException : " + e);
                        } catch (NullPointerException e) {
                            LOG.error("pdEditBar.dismiss()NullPointerException : " + e);
                        } catch (Exception e) {
                            LOG.error("pdEditBar.dismiss()Exception : " + e);
                        }
                        return;
                    } else
                    {
                        for (int i = 0; i < SpacesExpandableGridAdapter.checkedEditedSpaces.size(); i++) {
                            Space space = SpacesExpandableGridAdapter.checkedEditedSpaces.get(i);
                            if (Long.parseLong(space.getSpacePermission().trim()) == Permissions.OWNER) {
                                if (space.getServerSpaceId() != null
                                        && !space.getServerSpaceId().equals("null")
                                        && !space.getServerSpaceId().isEmpty()) {
                                    Task t = new Task();
                                    t.setSpaceID(space.getServerSpaceId());
                                    t.setParentSpaceID(space.getParentId());
                                    t.setType("DeleteSpace");
                                    t.setPriority(String.valueOf(System.currentTimeMillis()));
                                    if(ExecuteBind.mBoundService != null)
                                    ExecuteBind.mBoundService.addTask(t);
                                    nav.updateServerSpaceIdByLocalId(space.getLocalSpaceId(),"");
                                    List<Content> contentsList = nav
                                            .getContentsByLocalParentId(String.valueOf(space
                                                    .getLocalSpaceId()));
                                    for (int j = 0; j < contentsList.size(); j++) {
                                        nav.updateServerContentIdByLocalId(contentsList.get(j)
                                                .getLocalContentId(), "");
                                    }
                                }
                            }
                        }
                        Intent intent = new Intent();
                        intent.setAction("updateUI");
                        ctx.sendBroadcast(intent);
                        handleSharedSpaces(sharedSpaces, "unpublished");
                    }
                    break;
                // Add to favorites: refused only when every checked space is already a favorite.
                // Otherwise, addSpaceToFavs runs for every checked space, existing favorites
                // included.
                case R.id.btnAddFavsSpace:
                    if (allFavs) {
                        AlertBuilder.showToast(ctx, "All the spaces you chose are already in Favorites!");
                        enableEditSpaceBar();
                        try {
                            if (pdEditBar != null && pdEditBar.isShowing()) {
                                pdEditBar.dismiss();
                            }
                        } catch (IllegalArgumentException e) {
                            LOG.error("pdEditBar.dismiss() IllegalArgumentException : " + e);
                        } catch (NullPointerException e) {
                            LOG.error("pdEditBar.dismiss()NullPointerException : " + e);
                        } catch (Exception e) {
                            LOG.error("pdEditBar.dismiss()Exception : " + e);
                        }
                        return;
                    } else
                    {

                        for (int i = 0; i < SpacesExpandableGridAdapter.checkedEditedSpaces.size(); i++) {
                            Space space = SpacesExpandableGridAdapter.checkedEditedSpaces.get(i);
                            SpaceManager spaceMngr = new SpaceManager(ctx);
                            spaceMngr.addSpaceToFavs(space);
                        }
                        Intent intent = new Intent();
                        intent.setAction("updateUI");
                        ctx.sendBroadcast(intent);
                    }
                    break;
                // Remove from favorites: refused when no checked space is a favorite. Otherwise,
                // removeSpaceFromFavs runs for every checked space.
                case R.id.btnRemoveFavsSpace:
                    if (!allFavs && !someFavs) {
                        AlertBuilder.showToast(ctx,
                                "All the spaces you chose are already not in Favorites!");
                        enableEditSpaceBar();
                        try {
                            if (pdEditBar != null && pdEditBar.isShowing()) {
                                pdEditBar.dismiss();
                            }
                        } catch (IllegalArgumentException e) {
                            LOG.error("pdEditBar.dismiss() IllegalArgumentException : " + e);
                        } catch (NullPointerException e) {
                            LOG.error("pdEditBar.dismiss()NullPointerException : " + e);
                        } catch (Exception e) {
                            LOG.error("pdEditBar.dismiss()Exception : " + e);
                        }
                        return;
                    } else
                    {
                        for (int i = 0; i < SpacesExpandableGridAdapter.checkedEditedSpaces.size(); i++) {
                            Space space = SpacesExpandableGridAdapter.checkedEditedSpaces.get(i);
                            SpaceManager spaceMngr = new SpaceManager(ctx);
                            spaceMngr.removeSpaceFromFavs(space);
                        }
                        Intent intent = new Intent();
                        intent.setAction("updateUI");
                        ctx.sendBroadcast(intent);
                    }
                    break;
            }
        }
    }

    /**
     * Only the edit, delete and share buttons are toggled here.
     */
    public void disableEditSpaceBar() {
        btnEditSpace.setEnabled(false);
        btnDeleteSpace.setEnabled(false);
        btnShareSpace.setEnabled(false);
    }

    /**
     * Share stays disabled while DeviceControl locks sharing, so re-enabling the bar does not
     * reopen it.
     */
    public void enableEditSpaceBar() {
        btnEditSpace.setEnabled(true);
        btnDeleteSpace.setEnabled(true);
        if (DeviceControl.isSpace_Sharing_Locked())
            btnShareSpace.setEnabled(false);
        else
            btnShareSpace.setEnabled(true);

    }

    /**
     * Toggles the five top-bar controls together. onCreate disables them for an invalid license,
     * and onResume sets them from the license each time.
     */
    private void enableDisableUpperButtons(boolean enable) {
        btnSettings.setEnabled(enable);
        createBTn.setEnabled(enable);
        btnFreeTrialAlert.setEnabled(enable);
        imgViewAnnouncements.setEnabled(enable);
        btnMessages.setEnabled(enable);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Places the group indicator using the grid's laid-out right edge and width, which are
        // known by the time the window's focus changes. For a grid at left 0 and 800 pixels wide,
        // the bounds are 760 and 800, a 40-pixel band at the right edge.
        getExpGrid().setIndicatorBounds(getExpGrid().getRight() - 40, getExpGrid().getWidth());
    }

    /**
     * Registered for "updateSpaceProgress" from onCreate to onDestroy. The extras carry an int
     * "progress", which is added to the space's running count, and the space's "localSpaceId";
     * each broadcast starts one UpdateSpaceProgress task.
     */
    private BroadcastReceiver updateProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LOG.trace("updateProgressReceiver myReceiver:onReceive started");
            int progress = intent.getExtras().getInt("progress");
            String localSpaceId = intent.getExtras().getString("localSpaceId");
            new UpdateSpaceProgress(localSpaceId, progress).execute();

        }
    };

    /**
     * Turns one progress broadcast into a percentage for the space with the given local id.
     * onPreExecute finds the matching Space in expListSpaces, doInBackground edits that Space
     * object off the UI thread, and onPostExecute then shows and saves the percentage.
     */
    private class UpdateSpaceProgress extends AsyncTask<String, String, String> {
        int progress, groupPos = 0, childPos = 0;
        String localSpaceId;
        Space space;

        public UpdateSpaceProgress(String localSpaceId, int progress) {
            this.progress = progress;
            this.localSpaceId = localSpaceId;
        }

        @Override
        protected void onPreExecute() {
            // The break leaves only the inner loop, so when the same local id sits in more than
            // one group, the last match is used. If no space matches, space stays null and the
            // task does nothing.
            for (int i = 0; i < expListSpaces.size(); i++) {
                for (int j = 0; j < expListSpaces.get(i).size(); j++) {
                    if (String.valueOf(expListSpaces.get(i).get(j).getLocalSpaceId()).equals(
                            localSpaceId)) {
                        groupPos = i;
                        childPos = j;
                        space = expListSpaces.get(i).get(j);
                        break;
                    }
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            long spaceProgress = 0;
            if (space != null) {
                try {
                    // The image URL field is parsed as a number, the increment is added, and the
                    // result is saved through Navigator. The UUID field is parsed as the total, so
                    // the percentage is count * 100 / total in integer arithmetic. For example,
                    // 200 plus 300 gives 500, and a total of 2000 gives 25. A non-numeric field or
                    // a zero total is caught and logged, and the result is then 0.
                    space.setImageURL(String.valueOf(Long.parseLong(space.getImageURL())
                            + progress));
                    nav.updateSpaceImageUrlByLocalID(space.getLocalSpaceId(), space.getImageURL());
                    LOG.trace("progress: " + progress);
                    LOG.trace("spaceTotalBytesCounter: " + space.getImageURL());
                    LOG.trace("space: " + space.getName() + " total no of bytes (uuid): "
                            + space.getSpaceUUID());
                    spaceProgress = Long.parseLong(space.getImageURL()) * 100
                            / Long.parseLong(space.getSpaceUUID());
                } catch (Exception e) {
                    LOG.error("Error setting space progress ", e);
                }
            }
            return String.valueOf(spaceProgress);
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            if (space == null)
                return;
            long spaceProgress = Long.valueOf(result);
            // progressArray is static and this class only adds to it. A percentage equal to the
            // space's stored size is skipped, so each space updates its text and database row
            // once per new percentage.
            if (!String.valueOf(spaceProgress).equals(space.getSize())) {

                if (!progressArray.contains(spaceProgress))
                    progressArray.add(spaceProgress);

                space.setSize(String.valueOf(spaceProgress));
                LOG.trace("==========spaceProgress: " + spaceProgress);
                // The cap applies after the percentage has been added to progressArray, so a
                // computed 120 is stored there while the text and the database show 100.
                if (Integer.parseInt(space.getSize().trim()) > 100)
                    space.setSize("100");
                // The progress text is found by its tag, "downloadprogresstext" plus the local id.
                // When no view in the grid carries that tag, the lookup returns null and only the
                // Space and the database are updated.
                TextView txtSpaceProgress = (TextView) expGrid.findViewWithTag("downloadprogresstext"
                        + space.getLocalSpaceId());
                if (txtSpaceProgress != null) {
                    txtSpaceProgress.setText(space.getSize() + "%");
                }
                LOG.trace("PROGRESSSSSSSSSSS: " + Integer.parseInt(space.getSize()));
                nav.updateSpaceSizeByLocalID(space.getLocalSpaceId(), space.getSize());

            }

        }
    }

    public ExpandableListView getExpGrid() {
        return expGrid;
    }

    public void setExpGrid(ExpandableListView expGrid) {
        this.expGrid = expGrid;
    }

    /**
     * Resets the message counter only when it is positive, then always opens messaging.
     */
    public void onMessagesClick(View v) {

        if (BuddyPreferences.getNewPMCounter() > 0)
            new ResetNoOfMessages(ctx, txtNewPMCounter).execute();
        Intent i = new Intent(ctx, MessagingActivity.class);
        IntentsController.startMintActivity(ctx, i);

    }

    public void onFreeTrialAlertClick(View v) {
        IntentsController.startMintActivity(ctx, new Intent(ctx, WelcomeFreeTrialDialog.class));
    }

    public void onUpgradeNowClick(View v) {
        IntentsController.startMintActivity(ctx, new Intent(ctx, ActivateMintDialog.class));
    }

    /**
     * Turns a fling on the tutorial into a page change. Only the horizontal distance between start
     * and end counts, not the speed: more than 50 pixels leftwards calls SwipeLeft, and more than
     * 50 rightwards calls SwipeRight. For example, a start at x 300 and an end at x 200 is 100
     * pixels leftwards and shows the next page. The fling is always reported as handled.
     */
    GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (expiredViewShown) {
                float sensitvity = 50;
                if (e1.getX() - e2.getX() > sensitvity) {
                    SwipeLeft();
                } else if (e2.getX() - e1.getX() > sensitvity) {
                    SwipeRight();
                }
            }
            return true;
        }
    };

    /**
     * Fed by dispatchTouchEvent only while the tutorial is shown.
     */
    GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);

    /**
     * Loads the All view from the database. doInBackground builds the lists on a worker thread,
     * and onPostExecute assigns them to spacesList, headers and expListSpaces and reads them.
     * parentsList must be non-null by then.
     */
    private class QueryDBTask extends AsyncTask<String, Void, String> {
        List<Space> loadedSpaces;
        List<String> loadedHeaders;
        List<ArrayList<Space>> loadedExpList;

        @Override
        protected String doInBackground(String... urls) {

            LOG.info("Getting spaces from DB");
            loadedSpaces = new ArrayList<Space>();
            LOG.info("====parentsList size: " + parentsList.size());
            for (int j = 0; j < parentsList.size(); j++) {
                List<Space> spaces = nav.getSpacesByLocalParentId(parentsList.get(j));
                loadedSpaces.addAll(spaces);
            }
            // The grouping is also done in the background; only the assignment to the shared
            // fields waits for onPostExecute on the UI thread.
            loadedHeaders = nav.getAllSpaceLabels();
            loadedExpList = organizeSpacesByLabels(loadedHeaders, loadedSpaces);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            LOG.info("======QueryDbTask onPostExecute");
            spacesList = loadedSpaces;
            headers = loadedHeaders;
            expListSpaces = loadedExpList;
            try {
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // pd is cleared whatever dismiss did, so onPause later finds nothing to close.
                pd = null;
            }
            // An empty result either starts GetAllSpacesTask, when the stored no-spaces-in-server
            // value is 2, or shows a no-spaces toast.
            if (spacesList.size() == 0) {
                if (BuddyPreferences.getNoSpacesInServer() == 2) {
                    LOG.debug("3amltnah alsodah");
                    new GetAllSpacesTask(ctx).execute();
                } else {
                    AlertBuilder.showToast(ctx, getString(R.string.noSpaces));
                }
            }
            // The adapter is created on the first load. When a filter click has already made one,
            // it is refilled, so the grid keeps that instance.
            if (adapter == null) {
                adapter = new SpacesExpandableGridAdapter(ctx, expListSpaces, headers, txtTitle,
                        createBTn, btnCancelEdit, filterSpacesBar, editSpacesBar, btnSettings,
                        headerSeparator, currentFilter, spacesTopBar);
                getExpGrid().setAdapter(adapter);
            } else
                adapter.refill(expListSpaces, headers);
            expandFirst();
            adapter.notifyDataSetChanged();
            // From here on, onResume and UpdatingUI may reload the grid.
            shownFlag = true;
            LOG.trace(String.format("Updating shown flag: %b", shownFlag));
        }
    }

    /**
     * Fetches the user's group type from the server in the background. A result containing
     * "Teachers" stores "1" and one containing "Students" stores "2", checked in that order. A
     * null or other result stores nothing, so onCreate asks again next time.
     */
    private class GetGroupTypeTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            LOG.info("Getting user group type");
            String result = sr.getUserGroupType(BuddyPreferences.getUserID());
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                if (result.trim().contains("Teachers")) {
                    BuddyPreferences.setGroupType("1");
                    LOG.info("GroupType: TEACHER");
                } else if (result.trim().contains("Students")) {
                    BuddyPreferences.setGroupType("2");
                    LOG.info("GroupType: STUDENT");
                }

            }
        }
    }

    // Swipe handling for the trial expired tutorial

    private void SwipeLeft() {

        // Moves to the next page unless it is already on the last index, which is 3 with four
        // pages; the bullets are redrawn either way.
        if (expiredViewShown) {

            if (currentBullet != drawablesArr.size() - 1) {
                currentBullet += 1;
                imgTutorial.setImageDrawable(drawablesArr.get(currentBullet));
                txtTip.setText(tipsTextArr.get(currentBullet));

            }

            handleBullets();

        }
    }

    private void SwipeRight() {
        if (expiredViewShown) {
            // Moves back one page unless it is already on page 0.
            if (currentBullet != 0) {
                currentBullet -= 1;
                imgTutorial.setImageDrawable(drawablesArr.get(currentBullet));
                txtTip.setText(tipsTextArr.get(currentBullet));
            }
            handleBullets();
        }
    }

    // //////////////////////////////////BULLETS////////////////////////////
    private void handleBullets() {

        // All four bullets are reset to inactive before the current one is lit, so exactly one
        // shows as active for indexes 0 to 3.
        bullet0.setImageDrawable(getResources().getDrawable(R.drawable.expired_inactive_bullet));
        bullet1.setImageDrawable(getResources().getDrawable(R.drawable.expired_inactive_bullet));
        bullet2.setImageDrawable(getResources().getDrawable(R.drawable.expired_inactive_bullet));
        bullet3.setImageDrawable(getResources().getDrawable(R.drawable.expired_inactive_bullet));
        switch (currentBullet) {
            case 0:
                bullet0.setImageDrawable(getResources().getDrawable(R.drawable.expired_active_bullet));
                break;
            case 1:
                bullet1.setImageDrawable(getResources().getDrawable(R.drawable.expired_active_bullet));
                break;
            case 2:
                bullet2.setImageDrawable(getResources().getDrawable(R.drawable.expired_active_bullet));
                break;
            case 3:
                bullet3.setImageDrawable(getResources().getDrawable(R.drawable.expired_active_bullet));
                break;

        }
    }

    @Override
    public void onStart() {
        // Paired with onStop: analytics tracking starts here and the download-failed receiver is
        // registered, so failure toasts show only while the activity is started. The filter is
        // rebuilt on each start.
        super.onStart();
        // Google Analytics
        EasyTracker.getInstance(ctx).activityStart(this);

        filterDownloadFailed = new IntentFilter("downloadFailed");
        registerReceiver(myReceiverDownloadFailed, filterDownloadFailed);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Google Analytics
        EasyTracker.getInstance(ctx).activityStop(this);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; any exception here is logged and does not stop onStop.
        try {
            unregisterReceiver(myReceiverDownloadFailed);
        } catch (Exception e) {
            LOG.error("Error unregistering receiver: ", e);
        }
    }

    /**
     * Appends the text "Log file" to Logback.txt in a Mint folder on external storage, creating
     * the folder first. mkdirs returns false when the folder already exists; that result is only
     * logged. Open and write failures are printed, not rethrown.
     */
    private void createLogFile() {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Mint/");
        boolean result = dir.mkdirs();
        LOG.error(" creating logBack.txt, result: " + result);
        File file = new File(dir, "Logback.txt");
        LOG.error("LOG file exists(): " + file.exists());

        try {
            final FileOutputStream os = new FileOutputStream(file, true);
            OutputStreamWriter out = new OutputStreamWriter(os);
            out.write("Log file");
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Orders strings ignoring case by lowercasing both; for example, "apple" sorts before
     * "Banana", although a plain compareTo would put "Banana" first. It is shared by the label and
     * username grouping, and a null header throws NullPointerException.
     */
    private static Comparator<String> alphabeticStringComparator = new Comparator<String>() {
        @Override
        public int compare(final String lhs, final String rhs) {
            return lhs.toLowerCase().compareTo(rhs.toLowerCase());
        }
    };
}
