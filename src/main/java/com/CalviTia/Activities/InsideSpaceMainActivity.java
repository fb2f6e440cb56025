/*
 * Provides the shared frame for the screens shown inside one space: it wraps each subclass layout
 * in a common top bar with Feeds, Browse and Community tab buttons and a drop-down menu. Switching
 * tabs follows one pattern: save the new tab in BuddyPreferences, finish this activity, start the
 * target activity, and broadcast "finishTabs" when leaving the quiz-details tab. The menu dialog
 * (MenuDialog) shows or hides its items by the space's permission and the current XMPP session
 * state. It then routes clicks to refresh, add content, achievements, sync, settings, leave space,
 * session and announcement actions. The static fields lockMenubuttons and pd hold state that
 * outlives a single instance.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CalviTia.AsyncTasks.CheckUpdatesTask;
import com.CalviTia.AsyncTasks.CloseSessionTask;
import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Managers.SpaceManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.buddy.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A subclass must call setContentView and setLocalSpaceId before this class's onCreate body runs,
 * because onCreate reads actContent and parses localSpaceId.
 */
public class InsideSpaceMainActivity extends Activity {

	/**
	 * The activity itself, kept as a Context so the inner dialog and listener classes can build
	 * intents, dialogs and alerts with it.
	 */
	Context ctx = this;
	final Logger LOG = LoggerFactory.getLogger(InsideSpaceMainActivity.class);

	LinearLayout layoutInsideSpaceTopBar;
	LinearLayout layoutSessionTopBar;
	LinearLayout insideSpaceMainLayout;
	public ImageView btnFeeds;
	public ImageView btnBrowse;
	protected ImageView btnCommunity;
	protected Button btnMenu;
	protected Button btnHome;
	private String localSpaceId;
	private Button btnLockGroupApi;
	TextView txtPercentage;
	ProgressBar spaceProgress;
	LinearLayout actContent;
	LinearLayout fullLayout;

	/**
	 * Tab ids are stored in BuddyPreferences as strings through String.valueOf, so TAB_BROWSE is
	 * saved as "1" and compared with equals against getSpaceCurrentTab().
	 */
	public static final int TAB_FEEDS = 0;
	public static final int TAB_BROWSE = 1;
	public static final int TAB_COMMUNITY = 2;
	public static final int TAB_SETTINGS = 3;
	public static final int TAB_ACHIEVEMENTS = 4;
	public static final int TAB_QUIZ_DETAILS = 5;

	Space space;

	public static int spacePercentage = 0;
	/**
	 * Static, so the loading dialog that the add-content menu item opens can be reached outside
	 * this instance.
	 */
	public static ProgressDialog pd;

	public static ProgressDialog pda;

	// operation result
	public static final int SPACE_OFFLINE = 1;
	public static final int SPACE_SYNCING = 2;
	public static final int SPACE_ALREADY_SYNCED = 3;

	ServerRequests sr;
	Navigator nav;
	/**
	 * When true, the menu dims achievements, settings and leave space, and it opens below both top
	 * bars. It is reset to false in onDestroy and before a session is closed or left.
	 */
	public static boolean lockMenubuttons = false;

	/**
	 * Created once in onCreate and reused by every Refresh click in the menu.
	 */
	CheckUpdatesTask chkUpdateTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LOG.trace("InsideSpaceMainActivity started");

		spaceProgress = (ProgressBar) findViewById(R.id.insidespace_progress);
		// actContent is assigned only by the setContentView override, so that call must already
		// have happened or this line throws.
		txtPercentage = (TextView) actContent.findViewById(R.id.txtSpacePercentage);
		btnFeeds = (ImageView) findViewById(R.id.btnFeeds);
		btnBrowse = (ImageView) findViewById(R.id.btnBrowse);
		btnCommunity = (ImageView) findViewById(R.id.btnCommunity);
		btnMenu = (Button) findViewById(R.id.btnMenu);
		btnHome = (Button) findViewById(R.id.btnHome);
		insideSpaceMainLayout = (LinearLayout) findViewById(R.id.insideSpaceMainLayout);

		// Navigator is obtained as a shared instance and is the source of the space and content
		// records.
		nav = Navigator.getInstance(ctx);
		sr = new ServerRequests(ctx);

		// Throws NumberFormatException if localSpaceId is null or not numeric, so setLocalSpaceId
		// must have been called with a numeric id.
		space = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));

		// When no stored space matches the id, the activity finishes at once and skips the rest of
		// the view setup.
		if (space == null) {
			LOG.debug("*******************SPACE IS DELETED**************");
			finish();
			return;
		}
		TextView text = (TextView) findViewById(R.id.spacesBrowseTitle);
		text.setText(space.getName());

		// Names that contain Arabic text are aligned left and centred vertically instead of using
		// the layout's default gravity.
		if (TextValidator.containsArabic(space.getName()))
			text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		layoutSessionTopBar = (LinearLayout) findViewById(R.id.layoutSessionTopBar);
		// The session bar starts hidden. Its height still feeds the menu offset when
		// lockMenubuttons is true.
		layoutSessionTopBar.setVisibility(LinearLayout.GONE);
		layoutInsideSpaceTopBar = (LinearLayout) findViewById(R.id.layoutInsideSpaceTopBar);

		chkUpdateTask = new CheckUpdatesTask();

	}

	@Override
	protected void onResume() {
		LOG.debug("onResume started");
		super.onResume();
		// Reloads the space on every resume, so the menu and sync checks use the stored status and
		// permission rather than the copy read in onCreate.
		space = nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));

	}

	@Override
	protected void onDestroy() {
		// Clears the static lock so that the next screen's menu does not start dimmed.
		lockMenubuttons = false;
		super.onDestroy();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates the shared frame, inflates the subclass layout into its actContent area, and
		// then calls the View overload of setContentView. That overload is not this int one, so
		// the call does not recurse.
		fullLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.insidespacemain_layout_new, null);
		actContent = (LinearLayout) fullLayout.findViewById(R.id.actContent);
		getLayoutInflater().inflate(layoutResID, actContent);
		setContentView(fullLayout);
	}

	/**
	 * The button is disabled first to block repeated taps. finish() only schedules the close, so
	 * the code after it still runs and starts the new tab.
	 */
	public void onCommunityClick(View v) {
		btnCommunity.setEnabled(false);
		finish();
		// The saved tab is still the old one here, so "finishTabs" is broadcast only when the user
		// is leaving the quiz-details tab.
		if (BuddyPreferences.getSpaceCurrentTab().equals(String.valueOf(TAB_QUIZ_DETAILS))) {
			Intent intent = new Intent();
			intent.setAction("finishTabs");
			sendBroadcast(intent);
		}

		BuddyPreferences.setSpaceCurrentTab(String.valueOf(TAB_COMMUNITY));
		btnCommunity.setImageDrawable(getResources().getDrawable(R.drawable.community_selector));
		Intent i = new Intent(ctx, CommunityActivity.class);
		i.putExtra("spaceID", localSpaceId);
		IntentsController.startMintActivity(ctx, i);
	}

	/**
	 * Same flow as the Community tab, but it targets SpaceBrowseExpandableActivity and saves
	 * TAB_BROWSE.
	 */
	public void onBrowseClick(View v) {
		btnBrowse.setEnabled(false);
		finish();
		if (BuddyPreferences.getSpaceCurrentTab().equals(String.valueOf(TAB_QUIZ_DETAILS))) {
			Intent intent = new Intent();
			intent.setAction("finishTabs");
			sendBroadcast(intent);
		}

		BuddyPreferences.setSpaceCurrentTab(String.valueOf(TAB_BROWSE));
		btnBrowse.setImageDrawable(getResources().getDrawable(R.drawable.space_browse_selector));
		Intent i = new Intent(ctx, SpaceBrowseExpandableActivity.class);
		i.putExtra("spaceID", localSpaceId);
		IntentsController.startMintActivity(ctx, i);
	}

	public void onFeedsClick(View v) {
		btnFeeds.setEnabled(false);

		// When Feeds is already the current tab, nothing else happens and the button stays
		// disabled. Otherwise the new activity starts before this one finishes.
		if (!BuddyPreferences.getSpaceCurrentTab().equals(String.valueOf(TAB_FEEDS))) {
			btnFeeds.setImageDrawable(getResources().getDrawable(R.drawable.feeds_selector));
			Intent i = new Intent(ctx, FeedsNewActivity.class);
			i.putExtra("spaceID", localSpaceId);
			IntentsController.startMintActivity(ctx, i);
			finish();
			if (BuddyPreferences.getSpaceCurrentTab().equals(String.valueOf(TAB_QUIZ_DETAILS))) {
				Intent intent = new Intent();
				intent.setAction("finishTabs");
				sendBroadcast(intent);

			}

			// The tab is saved last, so the quiz-details check above still sees the previous tab.
			BuddyPreferences.setSpaceCurrentTab(String.valueOf(TAB_FEEDS));

		}

	}

	/**
	 * The menu button is drawn pressed while the dialog is open. The dismiss listener restores the
	 * unpressed look whether the dialog closes through an item or by a touch outside it.
	 */
	public void onMenuClick(View v) {

		Dialog alert = new MenuDialog(ctx, android.R.style.Theme_Holo_Light_Panel);
		btnMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.menubtn_pressed));
		alert.show();

		// after dialog, return the background of the button to normal
		// (unpressed)
		// , using listener to detect when dialog closed
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				btnMenu.setBackgroundDrawable(getResources().getDrawable(R.drawable.menubtn_unpressed));

			}
		});

	}

	public String getLocalSpaceId() {
		return localSpaceId;
	}

	public void setLocalSpaceId(String localSpaceId) {
		this.localSpaceId = localSpaceId;
	}

	/**
	 * Unlike the tab buttons, this does not change the saved tab. It only closes the screen and
	 * ends the quiz tabs if they are current.
	 */
	public void onHomeButtonClick(View v) {
		finish();
		if (BuddyPreferences.getSpaceCurrentTab().equals(String.valueOf(TAB_QUIZ_DETAILS))) {
			Intent intent = new Intent();
			intent.setAction("finishTabs");
			sendBroadcast(intent);

		}
	}

	/**
	 * Checks run in a fixed order: server reachable, then the space has a server id, then
	 * spaceStatus is not 2, the value the leave-space handler treats as syncing. Each failed check
	 * shows its own alert.
	 */
	public void SyncAllContent() {

		boolean allDownloaded = false, allPublished = false;
		int downloadedCount = 0, publishedCount = 0;

		if (sr.isAlive()) {
			if (space.getServerSpaceId() != null && !space.getServerSpaceId().isEmpty()) {
				if (space.getSpaceStatus() != 2) {
					// query for space contents list
					List<Content> contentsList = nav.getContentsByLocalParentId(String.valueOf(space.getLocalSpaceId()));

					// A content counts as downloaded when its trimmed status is "true", and as
					// published when its server id is not null, not "null" and not blank. For
					// example, with three contents all "true" but only two server ids,
					// downloadedCount is 3 and publishedCount is 2, so the sync goes ahead.
					for (int i = 0; i < contentsList.size(); i++) {
						if (contentsList.get(i).getContentStatus().trim().equals("true")) {
							downloadedCount++;
						}
						if (contentsList.get(i).getServerContentID() == null
								|| contentsList.get(i).getServerContentID().trim().equals("null")
								|| contentsList.get(i).getServerContentID().trim().isEmpty()) {
						} else {
							publishedCount++;
						}

					}
					// An empty list gives 0 == 0 for both counts, so a space with no contents is
					// reported as already synced.
					if (downloadedCount == contentsList.size()) {
						allDownloaded = true;
					}
					if (publishedCount == contentsList.size()) {
						allPublished = true;
					}
					if (allPublished && allDownloaded) {
						AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.spaceAlreadySynced),
								ctx);
						return;
					}

					SpaceManager sm = new SpaceManager(ctx);

					// After the sync request, "updateUI" is broadcast so listening screens reload.
					// The user is then moved to the Browse tab unless it is already current.
					sm.syncSpaceContent(space);

					Intent intent = new Intent();
					intent.setAction("updateUI");
					ctx.sendBroadcast(intent);

					if (!BuddyPreferences.getSpaceCurrentTab().equals(String.valueOf(TAB_BROWSE))) {
						BuddyPreferences.setSpaceCurrentTab(String.valueOf(TAB_BROWSE));
						btnBrowse.setImageDrawable(getResources().getDrawable(R.drawable.space_browse_selector));

						Intent i = new Intent(ctx, SpaceBrowseExpandableActivity.class);
						i.putExtra("spaceID", localSpaceId);

						// This path uses startActivity directly and does not broadcast
						// "finishTabs", unlike the tab buttons.
						startActivity(i);
						finish();

					}

				} else {
					AlertBuilder
							.displayAlert(getString(R.string.error), getString(R.string.spaceAlreadySyncing), ctx);
				}

			} else {
				AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.spaceOffline), ctx);
			}

		} else {
			AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.noInternetPlsCheck), ctx);
		}

	}

	/**
	 * open achievements tab
	 */
	public void OpenAchievementsTabTask() {
		// Both a server id and a live connection are required. Long.parseLong throws if the stored
		// permission is not numeric.
		if (space.getServerSpaceId() != null && !space.getServerSpaceId().isEmpty()) {

			if (sr.isAlive()) {
				// only owners can open achievements tab

				if (Long.parseLong(space.getSpacePermission()) == Permissions.OWNER) {
					// Owners get the achievements tab, unless it or the quiz-details tab is
					// already current, in which case nothing happens.
					if (!BuddyPreferences.getSpaceCurrentTab().equals(String.valueOf(TAB_ACHIEVEMENTS))
							&& !BuddyPreferences.getSpaceCurrentTab().equals(String.valueOf(TAB_QUIZ_DETAILS))) {

						BuddyPreferences.setSpaceCurrentTab(String.valueOf(TAB_ACHIEVEMENTS));

						Intent i = new Intent(ctx, AchievementsNewActivity.class);
						i.putExtra("spaceID", localSpaceId);
						startActivity(i);
						finish();
					}
				} else {

					// For other users the role string is mapped as follows: VIEWER and USER give
					// "viewer", COLLABORATOR gives "collaborator", and any other value leaves it
					// empty. The user's own profile popup then opens with that role.
					String role = "";
					if (Long.parseLong(space.getSpacePermission()) == Permissions.OWNER) {
						role = "owner";
					} else if (Long.parseLong(space.getSpacePermission()) == Permissions.VIEWER
							|| Long.parseLong(space.getSpacePermission()) == Permissions.USER) {
						role = "viewer";
					} else if (Long.parseLong(space.getSpacePermission()) == Permissions.COLLABORATOR) {
						role = "collaborator";
					}
					Intent i = new Intent(ctx, UserAchievementProfilePopup.class);
					i.putExtra("userId", BuddyPreferences.getUserID());
					i.putExtra("userName", BuddyPreferences.getUserName());
					i.putExtra("achievementsFlag", true);
					i.putExtra("role", role);
					i.putExtra("spaceID", localSpaceId);

					i.putExtra("school", BuddyPreferences.getUserSchool());

					i.putExtra("class", BuddyPreferences.getUserClass());
					startActivity(i);
				}

			} else {
				AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.mustBeOnlineAchievements), ctx);
			}

		} else {
			AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.spaceOfflineAchievements), ctx);
		}

	}

	// ###################################################### Start Session
	// Button Click
	private void startSession() {

		// Opens the invite dialog with the local id as an int and firstTime set to true, but only
		// when the server is reachable.
		if (sr.isAlive()) {

			Intent i = new Intent(ctx, InviteUsersToSessionDialog.class);
			i.putExtra("spaceLocalId", Integer.parseInt(localSpaceId));
			i.putExtra("firstTime", true);
			startActivity(i);

		} else {
			AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.mustBeOnlineSession), ctx);
		}

	}

	/**
	 * Disables and greys the three items that lockMenubuttons governs, swapping in their dimmed
	 * icons. unlockMenuButtons below reverses each of these changes.
	 */
	private void lockMenuButtons(Button btnAchievements, Button btnSettings, Button btnLeaveSpace) {

		btnAchievements.setEnabled(false);
		btnSettings.setEnabled(false);
		btnLeaveSpace.setEnabled(false);

		btnAchievements.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.dropdown_achievments_dimmed), null, null, null);
		btnSettings.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.dropdown_settings_dimmed), null, null, null);
		btnLeaveSpace.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.menu_leave_space_icon_only_dimmed), null, null, null);

		btnAchievements.setTextColor(Color.parseColor("#787878"));
		btnSettings.setTextColor(Color.parseColor("#787878"));
		btnLeaveSpace.setTextColor(Color.parseColor("#787878"));

	}

	private void unlockMenuButtons(Button btnAchievements, Button btnSettings, Button btnLeaveSpace) {
		btnAchievements.setEnabled(true);
		btnSettings.setEnabled(true);
		btnLeaveSpace.setEnabled(true);

		btnAchievements.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.menu_achiv_icon_only), null, null, null);
		btnSettings.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.menu_setting_icon_only), null, null, null);
		btnLeaveSpace.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.menu_leave_space_icon_only), null, null, null);

		btnAchievements.setTextColor(Color.parseColor("#C6E7FF"));
		btnSettings.setTextColor(Color.parseColor("#C6E7FF"));
		btnLeaveSpace.setTextColor(Color.parseColor("#C6E7FF"));
	}

	/**
	 * Reads the activity's top bars, space, localSpaceId and chkUpdateTask while it is built, so
	 * it must be created after onCreate has bound them.
	 */
	protected class MenuDialog extends Dialog {

		protected MenuDialog(Context context, int theme) {
			super(context, theme);

			LayoutInflater factory = LayoutInflater.from(context);
			final View view = factory.inflate(R.layout.space_browse_menu, null);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.gravity = Gravity.TOP | Gravity.RIGHT;
			// The dialog opens just under the top bar. For example, a 60px top bar and a 40px
			// session bar with lockMenubuttons set give y = 100. The heights are read at
			// construction, so they are 0 if the bars have not been laid out.
			lp.y = layoutInsideSpaceTopBar.getHeight();
			if (lockMenubuttons)
				lp.y = layoutInsideSpaceTopBar.getHeight() + layoutSessionTopBar.getHeight();
			setContentView(view, lp);
			setCanceledOnTouchOutside(true);

			Button btnRefresh = (Button) view.findViewById(R.id.btnRefreshMenu);
			Button btnAddContent = (Button) view.findViewById(R.id.btnAddContentMenu);
			Button btnAchievements = (Button) view.findViewById(R.id.btnAchievementsMenu);
			Button btnSyncAll = (Button) view.findViewById(R.id.btnSyncAllMenu);
			Button btnSettings = (Button) view.findViewById(R.id.btnSettingsMenu);
			Button btnLeaveSpace = (Button) view.findViewById(R.id.btnLeaveSpace);
			Button btnStartSession = (Button) view.findViewById(R.id.btnStartSession);
			Button btnAnnounce = (Button) view.findViewById(R.id.btnAnnounce);

			btnLockGroupApi = (Button) view.findViewById(R.id.btnTestSessionApi);
			if (!BuddyPreferences.getGroupType().equals("1"))
				btnLockGroupApi.setVisibility(View.GONE);

			// The click opens LockGroupActivity without any extras.
			btnLockGroupApi.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent testSessionIntent = new Intent(InsideSpaceMainActivity.this, LockGroupActivity.class);
					IntentsController.startMintActivity(InsideSpaceMainActivity.this, testSessionIntent);

				}
			});
			btnLockGroupApi.setVisibility(View.GONE);
			if (lockMenubuttons) {

				lockMenuButtons(btnAchievements, btnSettings, btnLeaveSpace);
			} else {

				unlockMenuButtons(btnAchievements, btnSettings, btnLeaveSpace);
			}

			// The Turkish locale shrinks the Sync All label to 10dip.
			if (BuddyPreferences.getLocale().equals("tr")) {
				btnSyncAll.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			}

			LOG.error("Long.parseLong(space.getSpacePermission() " + Long.parseLong(space.getSpacePermission()));
			// VIEWER and USER lose Add Content. VIEWER, USER and COLLABORATOR lose Announce. USER,
			// or the space owner, loses Leave Space. Each hidden item also hides its separator.
			if (Long.parseLong(space.getSpacePermission()) == Permissions.VIEWER
					|| Long.parseLong(space.getSpacePermission()) == Permissions.USER) {

				btnAddContent.setVisibility(View.GONE);
				ImageView sepAddContent = (ImageView) view.findViewById(R.id.sepAddContent);
				sepAddContent.setVisibility(View.GONE);
			}

			if (Long.parseLong(space.getSpacePermission()) == Permissions.VIEWER
					|| Long.parseLong(space.getSpacePermission()) == Permissions.USER
					|| Long.parseLong(space.getSpacePermission()) == Permissions.COLLABORATOR) {

				btnAnnounce.setVisibility(View.GONE);
				ImageView announcementSeparator = (ImageView) view.findViewById(R.id.sepAnnounce);
				announcementSeparator.setVisibility(View.GONE);
			}

			LOG.error("user: " + Permissions.USER);
			if (Long.parseLong(space.getSpacePermission()) == Permissions.USER
					|| space.getSpaceOwner().equals(BuddyPreferences.getUserID())) {

				btnLeaveSpace.setVisibility(View.GONE);
				ImageView sepLeaveSpace = (ImageView) view.findViewById(R.id.sepLeaveSpace);
				sepLeaveSpace.setVisibility(View.GONE);

			}

			// Inside a session, the label is set to "close" when the bound service holds this
			// user's own MUC. When an auto-accept lock applies, the button is disabled instead.
			// Otherwise the label is set to "leave". The click handler later branches on this
			// label text.
			if (XMPPService.currentlyInASession) {
				if (ExecuteBind.mBoundXMPPService != null && ExecuteBind.mBoundXMPPService.getMyMUC() != null)
					btnStartSession.setText(getString(R.string.closeSession));
				else {
					if (DeviceControl.isSession_AutoAccept_Locked()) {
						btnStartSession.setEnabled(false);
						btnStartSession.setActivated(false);
						btnStartSession.setClickable(false);
					} else
						btnStartSession.setText(getString(R.string.leaveSession));
				}

			}

			// attach listeners to the menu buttons

			// refresh button
			btnRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The dialog is dismissed before the update check starts for this space.
					dismiss();
					chkUpdateTask.CheckUpdatesTasks(ctx, localSpaceId);

				}
			});

			// addContent button
			btnAddContent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					v.setEnabled(false);

					// The progress dialog is indeterminate and cannot be cancelled. It is stored
					// in the static pd before AddContentActivity starts.
					pd = ProgressDialog.show(ctx, getString(R.string.loading), getString(R.string.pleaseWait), true,
							false);

					Intent i = new Intent(ctx, AddContentActivity.class);
					i.putExtra("spaceID", localSpaceId);
					IntentsController.startMintActivity(ctx, i);
				}
			});

			// achievements button
			btnAchievements.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					v.setEnabled(false);
					// The achievements click runs the same permission and connectivity checks as
					// OpenAchievementsTabTask.
					OpenAchievementsTabTask();
				}
			});

			// syncAll button
			btnSyncAll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					v.setEnabled(false);
					// The sync click uses the same checks and alerts as SyncAllContent.
					SyncAllContent();
				}
			});

			// Settings button
			btnSettings.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					dismiss();
					// The click acts only when Settings is not the current tab. It starts the
					// screen, finishes this one, ends the quiz tabs if they are current, and then
					// saves TAB_SETTINGS.
					if (!BuddyPreferences.getSpaceCurrentTab().equals(String.valueOf(TAB_SETTINGS))) {

						Intent i = new Intent(ctx, SpaceSettingsActivity.class);
						i.putExtra("spaceID", localSpaceId);
						IntentsController.startMintActivity(ctx, i);

						finish();
						if (BuddyPreferences.getSpaceCurrentTab().equals(String.valueOf(TAB_QUIZ_DETAILS))) {
							Intent intent = new Intent();
							intent.setAction("finishTabs");
							sendBroadcast(intent);

						}

						BuddyPreferences.setSpaceCurrentTab(String.valueOf(TAB_SETTINGS));

					}

				}
			});

			// leaveSpace button
			btnLeaveSpace.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setEnabled(false);
					dismiss();
					// Nothing happens when no XMPP service is bound, because the dialog has
					// already been dismissed by this point.
					if (ExecuteBind.mBoundXMPPService != null) {

						boolean mySession = false;
						if (ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
							// My Session , Irrelevant Decision
							mySession = true;
						} else if (ExecuteBind.mBoundXMPPService.getOthersMUC() != null) {
							// Session Participant
							mySession = false;
						}
						// When an auto-accept lock is on and the session belongs to someone else,
						// the user may not leave and gets a toast instead.
						if (DeviceControl.isSession_AutoAccept_Locked() && !mySession) {
							// block leave session
							LOG.debug("You Can not close the session without the session Admin permission");
							AlertBuilder.showLongToast(ctx,
									ctx.getString(R.string.sessionLeave_NotAllowed));

						} else {

							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							builder.setTitle(getString(R.string.leaving) + " " + space.getName() + " !");
							builder.setMessage(getString(R.string.leaveSpaceConfirmation));
							builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									// The confirm action checks the server id and syncing status
									// again before starting LeaveSpaceTask.
									if (space.getServerSpaceId() != null && !space.getServerSpaceId().isEmpty()) {
										// status != isSyncing

										if (space.getSpaceStatus() == 2) {
											AlertBuilder.displayAlert(getString(R.string.error),
													getString(R.string.spaceAlreadySyncing), ctx);
										} else {

											new LeaveSpaceTask().execute();
										}

									} else {
										AlertBuilder.displayAlert(getString(R.string.error),
												getString(R.string.spaceOffline), ctx);
									}

								}
							});

							builder.setNegativeButton(ctx.getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
										}
									});

							// The confirmation can be closed only with OK or Cancel, not with Back
							// or an outside touch.
							builder.setCancelable(false);
							builder.show();
						}
					}
				}
			});

			// startSession button

			btnStartSession.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					dismiss();

					// v is final so the confirmation listener can read the button label later. The
					// label decides between starting a session and closing or leaving one.
					if (space.getServerSpaceId() != null && !space.getServerSpaceId().isEmpty()) {

						if (((Button) v).getText().equals(getString(R.string.startSession))) {

							if (DeviceControl.isSession_Creation_Locked()) {
								AlertBuilder.showLongToast(ctx,
										ctx.getString(R.string.sessionCreation_NotAllowed));
							} else {

								startSession();
							}
						} else {

							boolean mySession = false;
							// The title stays empty when the service holds neither its own MUC nor
							// another user's MUC.
							String title = "";
							if (ExecuteBind.mBoundXMPPService != null) {
								if (ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
									// My Session , Irrelevant Decision ...
									// allowed

									title = getString(R.string.closeSessionAlert);
									mySession = true;

								} else if (ExecuteBind.mBoundXMPPService.getOthersMUC() != null) {
									// Session Participant

									title = getString(R.string.leaveSessionAlert);
									mySession = false;
								}
								if (DeviceControl.isSession_AutoAccept_Locked() && !mySession) {
									// block leave session
									LOG.debug("You Can not close the session without the session Admin permission");

									AlertBuilder.showLongToast(ctx,
											ctx.getString(R.string.sessionLeave_NotAllowed));

								} else {
									AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
									builder.setTitle(getString(R.string.warning));
									builder.setMessage(title);
									builder.setPositiveButton(ctx.getString(R.string.ok),
											new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int whichButton) {

											// The close label runs CloseSessionTask in mode 1 and
											// any other label runs mode 2. Both first clear
											// lockMenubuttons.
											if (((Button) v).getText().equals(getString(R.string.closeSession))) {
												lockMenubuttons = false;
												new CloseSessionTask(1, ctx, true).execute();

											} else {
												lockMenubuttons = false;
												new CloseSessionTask(2, ctx, true).execute();
											}

										}
									});

									builder.setNegativeButton(ctx.getString(R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
												}
											});

									builder.show();
								}
							}
						}
					} else {
						AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.spaceOffline), ctx);
					}

				}
			});

			// announcement button
			btnAnnounce.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					onBtnAnnounceClick();
				}
			});

		}
	}

	public void onBtnAnnounceClick() {
		Intent i = new Intent(this, AddAnouncementPopup.class);
		// Passes the server space id, not the local one, under the "spaceId" key, together with
		// the display name.
		i.putExtra("spaceId", space.getServerSpaceId());
		i.putExtra("spaceName", space.getName());
		IntentsController.startMintActivity(ctx, i);
	}

	/**
	 * Leaves the space on the server, then deletes it locally when the response allows it.
	 */
	private class LeaveSpaceTask extends AsyncTask<String, String, Boolean> {

		String resultStr = "";
		/**
		 * This pd belongs to the task and is separate from the activity's static pd. It is shown
		 * at construction, on the UI thread where the OK handler creates the task.
		 */
		ProgressDialog pd = ProgressDialog.show(ctx, getString(R.string.loading),
				getString(R.string.pleaseWait));

		public LeaveSpaceTask() {
			super();

		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Returns false without a request when the server is unreachable. Otherwise it stores
			// the raw response, parsing the user id and the server space id as ints.
			if (sr.isAlive()) {
				resultStr = sr.leaveSpace(Integer.parseInt(BuddyPreferences.getUserID()),
						Integer.parseInt(space.getServerSpaceId()));

				return true;
			} else
				return false;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			pd.dismiss();
			// A false result means no connection. A trimmed response of "2" deletes the space and
			// its children locally, refreshes listeners, and closes this screen. Any other
			// non-null response shows the no-permission toast, and a null response only dismisses
			// the dialog.
			if (!result) {
				AlertBuilder.displayAlert(getString(R.string.error),
						getString(R.string.noInternetPlsCheck), ctx);
			}

			else if (resultStr != null){
				if (resultStr.trim().equals("2")) {
					SpaceManager spaceMng = new SpaceManager(ctx);
					spaceMng.deleteSpacesRecursiveByLocalId(space.getLocalSpaceId());

					Intent updateIntent = new Intent();
					updateIntent.setAction("updateUI");
					ctx.sendBroadcast(updateIntent);
					finish();
					if (BuddyPreferences.getSpaceCurrentTab().equals(String.valueOf(TAB_QUIZ_DETAILS))) {
						Intent intent = new Intent();
						intent.setAction("finishTabs");
						sendBroadcast(intent);
					}
				}
				else{
					AlertBuilder.showToast(ctx, getString(R.string.donotHavePermLeave));
				}
			
			}
		}
	}

}
