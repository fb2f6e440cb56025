/*
 * Shows a space's activity feed in a pull-to-refresh list with six filter buttons: all feeds,
 * content, comments, quizzes, posts and announcements. Each filter button swaps in a fresh list
 * and adapter, then starts a background task that fetches the first page of that kind from the
 * server. The field currentFilter is the shared state: click handlers set it, and the refresh
 * listener and the endless scroll listener branch on it to pick which task to start and which page
 * and last-id counters to use. Each fetch task appends its rows to feedsArrayList, records the
 * feed ID of the last row as the cursor for the next page, and reinstalls the scroll listener.
 * Tapping a row opens the matching content, a quiz after a score check, or the content that an
 * annotation belongs to, and offers a download when the file is not on the device. Announcements
 * are read from the local database, topped up from the server, and shown as feed rows.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.CalviTia.Adapters.FeedsListAdapter;
import com.CalviTia.AsyncTasks.DownloadContentTask;
import com.CalviTia.AsyncTasks.GetSpaceAchievmentTask;
import com.CalviTia.Badging.BadgeManager;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.Announcement;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Feed;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.User;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Quiz.CurrentQuiz;
import com.CalviTia.Quiz.CurrentQuizWrapper;
import com.CalviTia.Quiz.QuizManager;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feeds tab of a space screen. onCreate must set the local space ID on the base activity before
 * calling its onCreate, and it uses the inherited buttons only after that call.
 */
public class FeedsNewActivity extends InsideSpaceMainActivity {

	final Logger LOG = LoggerFactory.getLogger(FeedsNewActivity.class);
	private PullToRefreshListView feedsList;
	private FeedsListAdapter feedsAdapter;
	ArrayList<Feed> feedsArrayList;
	private ServerRequests serverRequests;
	ProgressDialog pd;
	/**
	 * Values that currentFilter can take. They are also the case labels in the refresh and scroll
	 * listeners. They differ from the notification codes read from the "feedType" extra in
	 * onCreate.
	 */
	private static final int FILTER_FEEDS = 0;
	private static final int FILTER_CONTENT = 1;
	private static final int FILTER_COMMENTS = 2;
	private static final int FILTER_QUIZZES = 3;
	private static final int FILTER_POSTS = 4;
	private static final int FILTER_ANNOUNCEMENT = 5;

	/**
	 * Compared against Feed.getFeedType() when a row is tapped and sent to the server as the type
	 * of a filtered fetch. The posts filter uses the "Annotation" type.
	 */
	private static final String TYPE_CONTENT = "Content";
	private static final String TYPE_COMMENT = "Comment";
	private static final String TYPE_QUIZ = "Quiz";
	private static final String TYPE_POST = "Annotation";

	GetSpaceAchievmentTask getSpaceAchTask;

	GetFeedsByTypeTask getFeedsByType;
	FrameLayout filterContent;
	FrameLayout filterComments;
	FrameLayout filterQuizzes;
	FrameLayout filterPosts;
	FrameLayout filterAnnouncements;
	LinearLayout filterFeeds;
	private TextView notificationCommentsCounter;
	private TextView notificationContentsCounter;
	private TextView notificationQuizCounter;
	private TextView notificationAnnouncementCounter;

	TextView txtspaceOwners;
	String spaceObjective = "";
	SpannableString spannableObjective;
	ImageView spaceImage;
	TextView spaceObj;
	TextView txtPercentage;

	private Space currentSpace;
	ArrayList<User> spaceOwners;
	GetSpaceOwners getSpaceOwnersTask;

	/**
	 * Kept as the tag of btnExpandObj. onExpandObjectiveClick parses the tag back to an int to
	 * decide which way to toggle.
	 */
	private static final int EXPANDED = 0;
	private static final int COLLAPSED = 1;

	View footerView;
	ProgressBar progressFeeds;
	boolean showComments = false;

	/**
	 * Starts as FILTER_FEEDS, but the default start-up path builds a GetSpaceAnnouncements task,
	 * whose constructor switches this to FILTER_ANNOUNCEMENT before the first list is shown.
	 */
	int currentFilter = FILTER_FEEDS;
	ImageView btnExpandObj;

	/**
	 * Delegates to onFilterContent so that onCreate can open the same filter directly when
	 * launched from a content notification.
	 */
	View.OnClickListener filterContentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onFilterContent(v);
		}
	};

	View.OnClickListener filterCommentsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onFilterComments(v);
		}
	};

	View.OnClickListener filterQuizzesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onFilterQuizzes(v);

		}
	};

	/**
	 * The activity itself. GetFeedsAsync casts it back to Activity to check isFinishing before
	 * touching views.
	 */
	private Context ctx = this;
	private Navigator nav;

	private String localSpaceID;

	/**
	 * One page counter per filter. EndlessScrollListener raises the counter of the current filter
	 * each time the list grows. Filter switches and pull-to-refresh reset the counter to 0.
	 */
	private int pageNum = 0;
	private int pageNumContent = 0;
	private int pageNumComments = 0;
	private int pageNumPosts = 0;
	private int pageNumQuizzes = 0;

	/**
	 * Cursor for the all-feeds list: the numeric feed ID of the last loaded row, sent with the
	 * next page request. The per-type fields below play the same role for their filters.
	 */
	private int lastId = 0;
	/**
	 * Switches to the unfiltered feed. A typed fetch still in flight is interrupted with
	 * cancel(true), and the announcements task is cancelled as well. Then page 0 is loaded with
	 * isFilter set, so the space owners are not refetched.
	 */
	View.OnClickListener filterFeedsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (currentFilter != FILTER_FEEDS) {
				if (getFeedsByType != null && !getFeedsByType.isCancelled()) {
					getFeedsByType.cancel(true);
					LOG.debug("CANCELLING FEEDS TASK");
				}
				getFeedsByType = null;
				if (getSpaceAnnouncements != null) {
					getSpaceAnnouncements.cancel(false);
				}

				// A new list and adapter replace the old ones rather than clearing them. Rows from
				// the previous filter disappear at once, before the new fetch returns.
				feedsArrayList = new ArrayList<Feed>();
				feedsAdapter = new FeedsListAdapter(ctx, feedsArrayList);
				feedsList.setAdapter(feedsAdapter);
				feedsAdapter.notifyDataSetChanged();

				((LinearLayout) v).setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.feeds_pressed));

				filterContent.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.content_not_pressed));
				filterComments.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.comments_not_pressed));
				filterQuizzes.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.quizzes_not_pressed));
				filterPosts.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.annotations_not_pressed));
				filterAnnouncements
						.setBackgroundDrawable(getResources()
								.getDrawable(
										R.drawable.announcement_feed_notpressed));

				currentFilter = FILTER_FEEDS;

				// Resets the background so that an empty-state drawable left by another filter
				// does not show behind the new rows.
				feedsList.getRefreshableView()
						.setBackgroundColor(Color.WHITE);
				pageNum = 0;
				lastId = 0;
				// Page 0 makes the task clear the list before appending. refresh=true makes it
				// install a fresh EndlessScrollListener, so paging restarts from zero.
				getFeedsTask = new GetFeedsAsync(pageNum, true, true);
				getFeedsTask.execute();
			}
		}
	};

	private int lastIdContent = 0;
	private int lastIdQuizzes = 0;
	private int lastIdPosts = 0;

	View.OnClickListener filterPostsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same sequence as the other filters: reset the list, highlight this button and clear
			// the others, cancel all running fetch tasks, then load page 0 of "Annotation" feeds.
			if (currentFilter != FILTER_POSTS) {

				// reset feed object
				feedsArrayList = new ArrayList<Feed>();
				feedsAdapter = new FeedsListAdapter(ctx, feedsArrayList);
				feedsList.setAdapter(feedsAdapter);
				feedsAdapter.notifyDataSetChanged();
				// end reset

				((FrameLayout) v).setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.annotations_pressed));

				filterContent.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.content_not_pressed));
				filterComments.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.comments_not_pressed));
				filterQuizzes.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.quizzes_not_pressed));
				filterFeeds.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.feeds_not_pressed));

				filterAnnouncements
						.setBackgroundDrawable(getResources()
								.getDrawable(
										R.drawable.announcement_feed_notpressed));

				currentFilter = FILTER_POSTS;
				feedsList.getRefreshableView()
						.setBackgroundColor(Color.WHITE);

				// cancel async
				if (getFeedsTask != null && !getFeedsTask.isCancelled()) {
					getFeedsTask.cancel(false);
				}
				getFeedsTask = null;

				if (getFeedsByType != null && !getFeedsByType.isCancelled()) {
					getFeedsByType.cancel(false);
				}
				getFeedsByType = null;

				if (getSpaceAnnouncements != null
						&& !getSpaceAnnouncements.isCancelled()) {
					getSpaceAnnouncements.cancel(false);
				}
				getSpaceAnnouncements = null;
				// end cancel

				pageNumPosts = 0;
				lastIdPosts = 0;
				// Starts from an empty cursor (0) and page 0. The task clears feedsArrayList and
				// records lastIdPosts from the last row it receives.
				getFeedsByType = new GetFeedsByTypeTask(TYPE_POST, lastIdPosts,
						pageNumPosts, true);
				getFeedsByType.execute();
			}
		}
	};

	View.OnClickListener filterAnnouncementsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Switches to announcements. The list is filled from the database and the server by
			// GetSpaceAnnouncements, not by a paged feed request.
			if (currentFilter != FILTER_ANNOUNCEMENT) {

				// reset feed object
				feedsArrayList = new ArrayList<Feed>();
				feedsAdapter = new FeedsListAdapter(ctx, feedsArrayList);
				feedsList.setAdapter(feedsAdapter);
				feedsAdapter.notifyDataSetChanged();
				// end reset

				((FrameLayout) v)
						.setBackgroundDrawable(getResources()
								.getDrawable(
										R.drawable.announcement_feed_pressed));

				filterContent.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.content_not_pressed));
				filterComments.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.comments_not_pressed));
				filterQuizzes.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.quizzes_not_pressed));
				filterPosts.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.annotations_not_pressed));
				filterFeeds.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.feeds_not_pressed));

				currentFilter = FILTER_ANNOUNCEMENT;
				feedsList.getRefreshableView()
						.setBackgroundColor(Color.WHITE);

				// cancel async
				if (getFeedsTask != null && !getFeedsTask.isCancelled()) {
					getFeedsTask.cancel(false);
				}
				getFeedsTask = null;

				if (getFeedsByType != null && !getFeedsByType.isCancelled()) {
					getFeedsByType.cancel(false);
				}
				getFeedsByType = null;

				pageNumPosts = 0;
				lastIdPosts = 0;

				if (getSpaceAnnouncements != null
						&& !getSpaceAnnouncements.isCancelled()) {
					getSpaceAnnouncements.cancel(false);
				}
				getSpaceAnnouncements = null;

				// The task's constructor also sets currentFilter, which the assignment above
				// already did.
				getSpaceAnnouncements = new GetSpaceAnnouncements(currentSpace
						.getServerSpaceId());
				getSpaceAnnouncements.execute();
			}
		}
	};

	private int lastIdComments = 0;
	/**
	 * Closes this screen whenever a "finishTabs" broadcast arrives, including the one this
	 * activity sends itself when the space is unknown. It is registered only after the space
	 * lookup succeeds.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiver finish tab :onReceive started");
			finish();
		}

	};
	IntentFilter filter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set and the views are looked up before the base onCreate runs, because
		// both exit paths below call the base onCreate themselves.
		setContentView(R.layout.feeds_new_layout);

		feedsList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		nav = Navigator.getInstance(ctx);
		spaceOwners = new ArrayList<User>();

		spaceImage = (ImageView) findViewById(R.id.spaceImageView);
		spaceObj = (TextView) findViewById(R.id.spacesObj_main);

		txtPercentage = (TextView) findViewById(R.id.txtSpacePercentage);

		txtspaceOwners = (TextView) findViewById(R.id.txtSpaceOwners);

		btnExpandObj = (ImageView) findViewById(R.id.btnExpandObj);

		notificationCommentsCounter = (TextView) findViewById(R.id.comments_feeds_counter);
		notificationContentsCounter = (TextView) findViewById(R.id.content_feeds_counter);
		notificationQuizCounter = (TextView) findViewById(R.id.quiz_feeds_counter);
		notificationAnnouncementCounter = (TextView) findViewById(R.id.announcements_feeds_counter);
		filterFeeds = (LinearLayout) findViewById(R.id.filterFeeds);
		filterContent = (FrameLayout) findViewById(R.id.filterContent);
		filterComments = (FrameLayout) findViewById(R.id.filterComments);
		filterQuizzes = (FrameLayout) findViewById(R.id.filterQuizzes);

		filterPosts = (FrameLayout) findViewById(R.id.filterPosts);
		filterAnnouncements = (FrameLayout) findViewById(R.id.filterAnnouncements);

		filterFeeds.setOnClickListener(filterFeedsClickListener);
		filterContent.setOnClickListener(filterContentClickListener);
		filterComments.setOnClickListener(filterCommentsClickListener);
		filterQuizzes.setOnClickListener(filterQuizzesClickListener);
		filterPosts.setOnClickListener(filterPostsClickListener);
		filterAnnouncements.setOnClickListener(filterAnnouncementsClickListener);
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A footer holding the paging spinner is added below the list. Fetch tasks show it while a
		// page loads and hide it when they finish.
		footerView = inflater.inflate(R.layout.feeds_list_footer, null, false);
		feedsList.getRefreshableView().addFooterView(footerView);
		progressFeeds = (ProgressBar) footerView
				.findViewById(R.id.progressFeeds);

		feedsArrayList = new ArrayList<Feed>();
		serverRequests = new ServerRequests(ctx);
		// The launching intent must carry a numeric "spaceID" string extra. A missing extras
		// bundle or a non-numeric value throws here or in parseInt.
		localSpaceID = getIntent().getExtras().getString("spaceID");

		currentSpace = nav.getSpaceByLocalID(Integer.parseInt(localSpaceID));

		// An unknown space closes the tabs; the base activity, set up for it, finishes this one.
		if (currentSpace == null) {
			Intent intent = new Intent();
			intent.setAction("finishTabs");
			ctx.sendBroadcast(intent);
			super.setLocalSpaceId(localSpaceID);
			super.onCreate(savedInstanceState);
			return;
		}
		// Opening the feeds resets the space's stored notification counters for comments,
		// contents, quizzes and announcements, and clears its "new" flag.
		nav.updateSpaceCommentsNumber(currentSpace.getLocalSpaceId(), 0);
		nav.updateSpaceContentsNumber(currentSpace.getLocalSpaceId(), 0);
		nav.updateSpaceQuizsNumber(currentSpace.getLocalSpaceId(), 0);
		nav.updateSpaceAnnouncementsNumber(currentSpace.getLocalSpaceId(), 0);

		nav.updateSpaceIsNewByLocalID(currentSpace.getLocalSpaceId(), false);
		BuddyPreferences.setSpaceCurrentTab(String.valueOf(InsideSpaceMainActivity.TAB_FEEDS));
		super.setLocalSpaceId(localSpaceID);

		super.onCreate(savedInstanceState);
		BadgeManager.clearMintBadgeCount(ctx);
		// These buttons are inherited from the base activity and are styled only after its
		// onCreate has run. The Feeds button is disabled because it is the current tab.
		btnFeeds.setEnabled(false);
		btnBrowse.setImageDrawable(getResources().getDrawable(
				R.drawable.space_browse_selector));
		btnCommunity.setImageDrawable(getResources().getDrawable(
				R.drawable.community_selector));
		btnFeeds.setImageDrawable(getResources().getDrawable(
				R.drawable.feedsbtn_pressed));

		// Objectives containing Arabic text are aligned vertically centred and to the left.
		if (TextValidator.containsArabic(currentSpace.getObjective())) {
			spaceObj.setGravity(Gravity.CENTER_VERTICAL
					| Gravity.LEFT);
		}
		spaceObj.setMovementMethod(new ScrollingMovementMethod());
		updateUI();

		// Created here, but attached to the list only when a fetch task finishes, through
		// setOnScrollListener in onPostExecute.
		scroller = new EndlessScrollListener();

		feedsAdapter = new FeedsListAdapter(ctx, feedsArrayList);
		feedsList.setAdapter(feedsAdapter);
		feedsList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						LOG.debug(String.format("position %s", pos));
						// The list reports positions with its header row counted, so subtracting
						// one gives the index into the data list. A tap on the footer gives an
						// index equal to the size and is rejected by the bounds checks.
						pos = pos - 1;

						if (currentFilter == FILTER_ANNOUNCEMENT) {
							LOG.debug("announcement clicked");
							try {
								if (announcementsFeedsArrayList != null
										&& pos < announcementsFeedsArrayList
												.size()) {
									// Flips the announcement message's score between 0 and 1 and
									// redraws. createFeedsListFromAnnouncements starts every row
									// at 0.
									if (announcementsFeedsArrayList.get(pos)
											.getNewFeedMsg().getScore() == 0) {
										announcementsFeedsArrayList.get(pos)
												.getNewFeedMsg().setScore(1);
									} else {
										announcementsFeedsArrayList.get(pos)
												.getNewFeedMsg().setScore(0);
									}

									feedsAdapter.notifyDataSetChanged();
								}
							} catch (NullPointerException e) {
								LOG.error("NullPointerException : " + e);
							} catch (Exception e) {
								LOG.error("Exception : " + e);
							}
						} else {

							if (pos < feedsArrayList.size()) {
								// Rows whose message contains "deleted", in any letter case, do
								// nothing when tapped.
								if (!feedsArrayList.get(pos).getFeedMsg()
										.toLowerCase().contains("deleted")) {
									if (feedsArrayList.get(pos).getFeedType()
											.equals(TYPE_CONTENT)
											|| feedsArrayList.get(pos)
													.getFeedType()
													.equals(TYPE_QUIZ)) {
										// Content and quiz rows point to a content item by its
										// server ID within this local space. If no local record is
										// found, the tap is ignored.
										Content content = nav
												.getContentByServerIDAndLocalSpaceId(
														feedsArrayList
																.get(pos)
																.getFeedObjectID(),
														Integer.parseInt(localSpaceID));
										if (content != null) {
											// A status of "true" opens the item: ordinary content
											// goes straight to its viewer, and a quiz goes through
											// OnFeedsQuizClick first. Any other status leads to
											// the download prompt.
											if (content.getContentStatus()
													.trim().equals("true")) {

												if (!content.getApplicationType()
														.equals("quiz")) {
													Intent i = nav
															.openContentWithID(
																	content,
																	localSpaceID);
													IntentsController
															.startMintActivity(
																	ctx, i);
												} else {
													new OnFeedsQuizClick(
															content).execute();
												}
											} else {
												// The file size is stored in bytes and shown in
												// whole KB using integer division. For example,
												// "153600" becomes 150 and "1500" becomes 1. A
												// non-numeric size throws NumberFormatException.
												final String fileSize = String
														.valueOf(Long
																.parseLong(content
																		.getFileSize()) / 1024);
												AlertDialog.Builder builder = new AlertDialog.Builder(
														ctx);
												builder.setTitle(ctx
														.getString(R.string.warning));
												builder.setMessage(ctx
														.getString(R.string.file)
														+ " ("
														+ fileSize
														+ " KB) "
														+ ctx.getString(R.string.notDownloaded)
														+ ctx.getString(R.string.downloadFile));
												final Content c = content;
												builder.setPositiveButton(
														ctx.getString(R.string.ok),
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// Pressing OK hands the content and local space ID
																// to DownloadContentTask. Cancel only closes the
																// dialog, and the dialog cannot be dismissed any
																// other way.
																DownloadContentTask cdt = new DownloadContentTask();
																cdt.DownloadContentTasks(
																		c,
																		localSpaceID,
																		ctx);
															}
														});
												builder.setNegativeButton(
														ctx.getString(R.string.cancel),
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface arg0,
																	int arg1) {

															}
														});
												builder.setCancelable(false);
												builder.show();
											}
										}
									} else if (feedsArrayList.get(pos)
											.getFeedType().equals(TYPE_POST)) {
										// Post rows open the annotated content without the
										// comments view, while comment rows pass true. The flag
										// goes through DrawAnnotsAsync to
										// openContentWithIDFromFeeds.
										showComments = false;
										new DrawAnnotsAsync(feedsArrayList
												.get(pos), showComments)
												.execute();
									} else if (feedsArrayList.get(pos)
											.getFeedType().equals(TYPE_COMMENT)) {
										showComments = true;
										new DrawAnnotsAsync(feedsArrayList
												.get(pos), showComments)
												.execute();
									}
								}
							}
						}

					}
				});

		// Notification codes map to filters: 2 opens content, 5 opens comments, and 3, 4 or 6 open
		// quizzes. Any other value, including a missing extra (which defaults to 0), loads
		// announcements.
		int notificationType = getIntent().getExtras().getInt("feedType",
				FILTER_FEEDS);

		switch (notificationType) {

		// content
		case 2:
			onFilterContent(filterContent);

			break;
		// comments
		case 5:
			onFilterComments(filterComments);
			break;
		// quizes
		case 3:
		case 4:
		case 6:
			onFilterQuizzes(filterQuizzes);
			break;
		default:
			getSpaceAnnouncements = new GetSpaceAnnouncements(currentSpace
					.getServerSpaceId());
			getSpaceAnnouncements.execute();
			break;
		}

		// Registered only on this path, after the null-space early return. onDestroy checks the
		// same condition before unregistering.
		filter = new IntentFilter("finishTabs");
		registerReceiver(myReceiver, filter);

		feedsList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-to-refresh resets the page and cursor of the current filter and
						// reloads page 0 with refresh=true, which also gives the list a fresh
						// scroll listener. Announcements go through refreshAnnouncements instead.
						switch (currentFilter) {
						case FILTER_FEEDS:
							pageNum = 0;
							lastId = 0;
							getFeedsTask = new GetFeedsAsync(pageNum, true,
									true);
							getFeedsTask.execute();
							break;
						case FILTER_CONTENT:
							pageNumContent = 0;
							lastIdContent = 0;
							getFeedsByType = new GetFeedsByTypeTask(
									TYPE_CONTENT, lastIdContent, pageNumContent,
									true);
							getFeedsByType.execute();
							break;
						case FILTER_COMMENTS:
							pageNumComments = 0;
							lastIdComments = 0;
							getFeedsByType = new GetFeedsByTypeTask(
									TYPE_COMMENT, lastIdComments,
									pageNumComments, true);
							getFeedsByType.execute();
							break;
						case FILTER_POSTS:
							pageNumPosts = 0;
							lastIdPosts = 0;
							getFeedsByType = new GetFeedsByTypeTask(TYPE_POST,
									lastIdPosts, pageNumPosts, true);
							getFeedsByType.execute();
							break;
						case FILTER_QUIZZES:
							pageNumQuizzes = 0;
							lastIdQuizzes = 0;
							getFeedsByType = new GetFeedsByTypeTask(TYPE_QUIZ,
									lastIdQuizzes, pageNumQuizzes, true);
							getFeedsByType.execute();
							break;
						case FILTER_ANNOUNCEMENT:
							refreshAnnouncements();
							break;
						}

					}

				});

		// Left empty. Paging is driven by the EndlessScrollListener that fetch tasks attach.
		feedsList
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
					}
				});

	}

	@Override
	protected void onResume() {
		super.onResume();
		LOG.trace("onResume started");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate, which is skipped when the space lookup fails.
		// Unregistering a receiver that was never registered would throw.
		if (currentSpace != null)
			unregisterReceiver(myReceiver);
	}

	/**
	 * Fills the header from currentSpace: the owner's username, a shortened objective, the
	 * notification badges and the space image. A counter of zero hides its badge rather than
	 * showing 0.
	 */
	@SuppressWarnings("deprecation")
	public void updateUI() {

		txtspaceOwners.setText(currentSpace.getSpaceOwnerUsername());

		spaceObjective = "";
		if (currentSpace.getObjective().trim().length() > 500) {
			spaceObj.setText(currentSpace.getObjective().substring(0, 500));
		} else {
			if (countLines(currentSpace.getObjective()) > 8) {
				String[] lines = currentSpace.getObjective().split(
						"\r\n|\r|\n");

				for (int i = 0; i < 8; i++) {
					spaceObjective += lines[i];
					if (i != 7) {
						spaceObjective += "\r\n";
					}

				}

				spaceObj.setText(spaceObjective);

			} else {
				spaceObj.setText(currentSpace.getObjective());
				// Only short objectives hide the expand arrow. updateUI never makes it visible
				// again.
				btnExpandObj.setVisibility(View.INVISIBLE);
			}

		}
		btnExpandObj.setTag(COLLAPSED);

		if (currentSpace.getCommentsNotificationNumber() > 0) {
			notificationCommentsCounter.setText(Integer.toString(currentSpace
					.getCommentsNotificationNumber()));
		} else {
			notificationCommentsCounter.setVisibility(View.GONE);
		}

		if (currentSpace.getQuizNotificationNumber() > 0) {
			notificationQuizCounter.setText(Integer.toString(currentSpace
					.getQuizNotificationNumber()));
		} else {
			notificationQuizCounter.setVisibility(View.GONE);
		}

		if (currentSpace.getContentsNotificationNumber() > 0) {
			notificationContentsCounter.setText(Integer.toString(currentSpace
					.getContentsNotificationNumber()));
		} else {
			notificationContentsCounter.setVisibility(View.GONE);
		}

		if (currentSpace.getAnnouncementsNotificationNumber() > 0) {
			notificationAnnouncementCounter.setText(Integer
					.toString(currentSpace
							.getAnnouncementsNotificationNumber()));
		} else {
			notificationAnnouncementCounter.setVisibility(View.GONE);
		}

		// The path is external storage, then the app name, then the user name, then
		// SpaceImages/img followed by the local space ID and ".png". For local space "7" the path
		// ends in SpaceImages/img7.png. If the file is missing, the layout's default image stays.
		String imagePath = Environment.getExternalStorageDirectory()
				+ "/".concat(ctx.getString(R.string.app_name))
						.concat("/")
						.concat(BuddyPreferences.getUserName())
						.concat("/")
						.concat("SpaceImages/img")
						.concat(localSpaceID.trim())
						.concat(".png");

		File imgFile = new File(imagePath);
		if (imgFile.exists()) {
			LOG.debug("Setting space image");
			Bitmap userImage = BitmapFactory.decodeFile(imgFile
					.getAbsolutePath());
			LOG.debug(String.format("Image path: %s", imgFile.getAbsolutePath()));
			spaceImage.setImageBitmap(userImage);
		}
	}

	/**
	 * Static, so shared by every instance. Updated with the coordinates of each touch before
	 * normal dispatch.
	 */
	static float touchX, touchY;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		touchX = ev.getX();
		touchY = ev.getY();

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Toggles the objective. When collapsed, it expands to the full text with an up arrow. When
	 * expanded, it collapses using the same 500-character and 8-line rules as updateUI. The view's
	 * tag must hold EXPANDED or COLLAPSED as an int.
	 */
	public void onExpandObjectiveClick(View v) {
		if (Integer.parseInt(v.getTag().toString()) == COLLAPSED) {
			v.setTag(EXPANDED);
			((ImageView) v).setImageDrawable(getResources().getDrawable(
					R.drawable.feeds_arrow_up));

			spaceObj.setText(currentSpace.getObjective());

		} else {
			v.setTag(COLLAPSED);
			spaceObjective = "";
			((ImageView) v).setImageDrawable(getResources().getDrawable(
					R.drawable.feeds_arrow));

			if (currentSpace.getObjective().trim().length() > 500) {
				spaceObj.setText(currentSpace.getObjective()
						.substring(0, 500));
			} else {
				if (countLines(currentSpace.getObjective()) > 8) {
					String[] lines = currentSpace.getObjective().split(
							"\r\n|\r|\n");

					for (int i = 0; i < 8; i++) {
						spaceObjective += lines[i];
						if (i != 7) {
							spaceObjective += "\r\n";
						}

					}

					spaceObj.setText(spaceObjective);

				} else {
					spaceObj.setText(currentSpace.getObjective());
				}
			}

		}
	}

	/**
	 * Counts line breaks of any style (CRLF, CR or LF). split drops trailing empty strings, so
	 * "a\nb\n" counts 2 lines, and an empty string counts 1.
	 */
	private int countLines(String str) {
		String[] lines = str.split("\r\n|\r|\n");
		return lines.length;
	}

	/**
	 * Switches to the content filter. It does nothing if content is already showing, so repeated
	 * taps do not restart the fetch.
	 */
	private void onFilterContent(View v) {
		if (currentFilter != FILTER_CONTENT) {

			// reset feed object
			feedsArrayList = new ArrayList<Feed>();
			feedsAdapter = new FeedsListAdapter(ctx, feedsArrayList);
			feedsList.setAdapter(feedsAdapter);
			feedsAdapter.notifyDataSetChanged();
			// end reset

			((FrameLayout) v).setBackgroundDrawable(getResources().getDrawable(
					R.drawable.content_pressed));

			filterFeeds.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.feeds_not_pressed));
			filterComments.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.comments_not_pressed));
			filterQuizzes.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.quizzes_not_pressed));
			filterPosts.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.annotations_not_pressed));
			filterAnnouncements
					.setBackgroundDrawable(getResources()
							.getDrawable(
									R.drawable.announcement_feed_notpressed));

			currentFilter = FILTER_CONTENT;
			feedsList.getRefreshableView()
					.setBackgroundColor(Color.WHITE);

			// All three kinds of fetch task are cancelled and their references cleared. A late
			// result from another filter therefore cannot mix into this list.
			if (getFeedsTask != null && !getFeedsTask.isCancelled()) {
				getFeedsTask.cancel(false);
			}
			getFeedsTask = null;

			if (getFeedsByType != null && !getFeedsByType.isCancelled()) {
				getFeedsByType.cancel(false);
			}
			getFeedsByType = null;

			if (getSpaceAnnouncements != null
					&& !getSpaceAnnouncements.isCancelled()) {
				getSpaceAnnouncements.cancel(false);
			}
			getSpaceAnnouncements = null;

			// "Content" is the same string as TYPE_CONTENT. The task records lastIdContent from
			// the last row it loads.
			pageNumContent = 0;
			lastIdContent = 0;
			getFeedsByType = new GetFeedsByTypeTask("Content", lastIdContent,
					pageNumContent, true);
			getFeedsByType.execute();
		}
	}

	/**
	 * Quiz counterpart of onFilterContent. It also runs from onCreate for quiz notification codes
	 * 3, 4 and 6.
	 */
	private void onFilterQuizzes(View v) {
		if (currentFilter != FILTER_QUIZZES) {
			// reset feed object
			feedsArrayList = new ArrayList<Feed>();
			feedsAdapter = new FeedsListAdapter(ctx, feedsArrayList);
			feedsList.setAdapter(feedsAdapter);
			feedsAdapter.notifyDataSetChanged();
			// end reset

			((FrameLayout) v).setBackgroundDrawable(getResources().getDrawable(
					R.drawable.quizzes_pressed));
			filterContent.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.content_not_pressed));
			filterComments.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.comments_not_pressed));
			filterFeeds.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.feeds_not_pressed));
			filterPosts.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.annotations_not_pressed));
			filterAnnouncements
					.setBackgroundDrawable(getResources()
							.getDrawable(
									R.drawable.announcement_feed_notpressed));

			currentFilter = FILTER_QUIZZES;
			feedsList.getRefreshableView()
					.setBackgroundColor(Color.WHITE);

			if (getFeedsTask != null && !getFeedsTask.isCancelled()) {
				getFeedsTask.cancel(false);
			}
			getFeedsTask = null;

			if (getFeedsByType != null && !getFeedsByType.isCancelled()) {
				getFeedsByType.cancel(false);
			}
			getFeedsByType = null;

			if (getSpaceAnnouncements != null
					&& !getSpaceAnnouncements.isCancelled()) {
				getSpaceAnnouncements.cancel(false);
			}
			getSpaceAnnouncements = null;

			pageNumQuizzes = 0;
			lastIdQuizzes = 0;
			getFeedsByType = new GetFeedsByTypeTask("Quiz", lastIdQuizzes,
					pageNumQuizzes, true);
			getFeedsByType.execute();
		}
	}

	/**
	 * Comment counterpart of onFilterContent. It also runs from onCreate for notification code 5.
	 */
	private void onFilterComments(View v) {
		if (currentFilter != FILTER_COMMENTS) {

			// reset feed object
			feedsArrayList = new ArrayList<Feed>();
			feedsAdapter = new FeedsListAdapter(ctx, feedsArrayList);
			feedsList.setAdapter(feedsAdapter);
			feedsAdapter.notifyDataSetChanged();
			// end reset

			((FrameLayout) v).setBackgroundDrawable(getResources().getDrawable(
					R.drawable.comments_pressed));

			filterContent.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.content_not_pressed));
			filterFeeds.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.feeds_not_pressed));
			filterQuizzes.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.quizzes_not_pressed));
			filterPosts.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.annotations_not_pressed));
			filterAnnouncements
					.setBackgroundDrawable(getResources()
							.getDrawable(
									R.drawable.announcement_feed_notpressed));
			currentFilter = FILTER_COMMENTS;
			feedsList.getRefreshableView()
					.setBackgroundColor(Color.WHITE);

			if (getFeedsTask != null && !getFeedsTask.isCancelled()) {
				getFeedsTask.cancel(false);
			}
			getFeedsTask = null;

			if (getFeedsByType != null && !getFeedsByType.isCancelled()) {
				getFeedsByType.cancel(false);
			}
			getFeedsByType = null;

			if (getSpaceAnnouncements != null
					&& !getSpaceAnnouncements.isCancelled()) {
				getSpaceAnnouncements.cancel(false);
			}
			getSpaceAnnouncements = null;

			pageNumComments = 0;
			lastIdComments = 0;
			getFeedsByType = new GetFeedsByTypeTask("Comment", lastIdComments,
					pageNumComments, true);
			getFeedsByType.execute();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts and stops the Google Analytics activity tracking along with the activity's
		// visible lifetime.
		EasyTracker.getInstance(ctx).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(ctx).activityStop(this);
	}

	/**
	 * Rows shown under the announcements filter. The row tap handler indexes into this list, not
	 * into feedsArrayList.
	 */
	ArrayList<Feed> announcementsFeedsArrayList;
	/**
	 * Converts each announcement into a feed row with the action "announced", the body as text,
	 * the title as object name and a score of 0. The local list of the same name shadows the
	 * field, and the caller assigns the returned list to the field.
	 */
	private ArrayList<Feed> createFeedsListFromAnnouncements(
			ArrayList<Announcement> announcements) {
		ArrayList<Feed> announcementsFeedsArrayList = new ArrayList<Feed>();
		Feed feed;

		for (int i = 0; i < announcements.size(); i++) {
			feed = new Feed();
			feed.setCreationDate(announcements.get(i).getCreationDate());
			feed.setUserID(announcements.get(i).getCreatorId());

			Feed.FeedMessage feedMsg = feed.new FeedMessage();
			feedMsg.setAction("announced");
			feedMsg.setText(announcements.get(i).getBody());
			feedMsg.setUsername(announcements.get(i).getCreatorName());
			feedMsg.setObjectName(announcements.get(i).getTitle());
			feedMsg.setScore(0);

			feed.setNewFeedMsg(feedMsg);

			announcementsFeedsArrayList.add(feed);
		}

		return announcementsFeedsArrayList;
	}

	ArrayList<Announcement> announcementsArrayList;
	/**
	 * Replaces announcementsArrayList with the stored announcements for this space's server ID. A
	 * space without a server ID gets an empty list.
	 */
	private void getAnnouncementsFromDb() {
		announcementsArrayList = new ArrayList<Announcement>();
		if (currentSpace.getServerSpaceId() != null
				&& !currentSpace.getServerSpaceId().isEmpty()) {
			announcementsArrayList = nav
					.getSchoolAnnouncements(String.valueOf(currentSpace
							.getServerSpaceId()));
		}
	}

	GetSpaceAnnouncements getSpaceAnnouncements;
	/**
	 * Also sets currentFilter to FILTER_ANNOUNCEMENT, through the task's constructor.
	 */
	private void refreshAnnouncements() {
		getSpaceAnnouncements = new GetSpaceAnnouncements(currentSpace
				.getServerSpaceId());
		getSpaceAnnouncements.execute();
	}

	/**
	 * Loads the stored announcements, asks the server for more, saves any returned ones, and then
	 * rebuilds the list from the database. After that, it starts the space achievement task.
	 */
	private class GetSpaceAnnouncements extends
			AsyncTask<String, String, ArrayList<Announcement>> {
		String spaceId;

		public GetSpaceAnnouncements(String _spaceId) {
			this.spaceId = _spaceId;
			currentFilter = FILTER_ANNOUNCEMENT;
		}

		@Override
		protected ArrayList<Announcement> doInBackground(String... params) {
			getAnnouncementsFromDb();

			// With stored announcements, asks for up to 1000 more, passing the creation timestamp
			// of the first stored one and true. With none stored, passes "0" and false. Returns
			// null when sr.isAlive() is false.
			return sr.isAlive() ? (announcementsArrayList.size() > 0 ? sr
					.getSpaceAnnouncements(spaceId, 1000,
							announcementsArrayList.get(0).getCreationTimeStamp(),
							true) : sr.getSpaceAnnouncements(spaceId, 1000, "0",
					false)) : null;
		}

		@Override
		protected void onPostExecute(ArrayList<Announcement> result) {
			super.onPostExecute(result);
			feedsList.onRefreshComplete();
			progressFeeds.setVisibility(View.GONE);
			// A null result shows a no-connection toast, but the stored announcements are still
			// displayed below.
			if (result == null) {
				AlertBuilder.showToast(ctx,
						getString(R.string.noInternetSpaceAnnouncements));
			} else if (result != null && result.size() > 0) {

				for (int i = 0; i < result.size(); i++) {
					// New announcements are saved one by one, then the list is reloaded from the
					// database so that it reflects the stored set.
					nav.addAnnouncement(result.get(i));
				}
				getAnnouncementsFromDb();
			}

			announcementsFeedsArrayList = new ArrayList<Feed>();
			announcementsFeedsArrayList = createFeedsListFromAnnouncements(announcementsArrayList);

			feedsAdapter = new FeedsListAdapter(ctx, announcementsFeedsArrayList);
			feedsList.setAdapter(feedsAdapter);
			// An empty result shows the empty-announcements drawable behind the list instead of a
			// white background.
			if (feedsAdapter.getCount() == 0) {
				feedsList.getRefreshableView()
						.setBackgroundResource(R.drawable.feeds_empty_announcement_drawable);
			} else {
				feedsList.getRefreshableView()
						.setBackgroundColor(Color.WHITE);
			}

			// space, spaceProgress and sr are inherited. The achievement percentage is requested
			// only when the space has a server ID.
			if (space.getServerSpaceId() != null
					&& !space.getServerSpaceId().isEmpty()) {
				getSpaceAchTask = new GetSpaceAchievmentTask(space,
						txtPercentage, spaceProgress, ctx);
				getSpaceAchTask.execute();
			}

		}

	}

	EndlessScrollListener scroller;

	/**
	 * Scroll listener that counts the list's header and footer in totalItemCount. Once the list
	 * has grown past previousTotal, it raises the current filter's page counter. Near the end, it
	 * requests a page further on.
	 */
	public class ListScrollListener implements AbsListView.OnScrollListener {
		private int visibleThreshold = 5;
		private int previousTotal = 0;
		private boolean loading = true;

		public ListScrollListener() {

		}

		public ListScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			switch (currentFilter) {
			case FILTER_FEEDS:
				LOG.error("=========================================FILTER FEEEEEEEDS");
				if (loading) {
					if (totalItemCount > previousTotal) {
						loading = false;
						previousTotal = totalItemCount;
						pageNum++; // page increment
						LOG.debug("=====onScroll: FIRST IF==========");
					}
				}
				int visibleItemCount1 = visibleItemCount;
				// Starts the next request when the rows below the visible ones number no more than
				// visibleThreshold. For example, with 30 items, 10 visible and the first visible
				// at 16: 30 − 10 = 20 ≤ 21.
				if (!loading
						&& (totalItemCount - visibleItemCount1) <= (firstVisibleItem + visibleThreshold)) {
					loading = true;
					LOG.debug("=====onScroll: SECOND IF==========");

					// canceling old task
					if (getFeedsTask != null && !getFeedsTask.isCancelled()) {
						getFeedsTask.cancel(false);
						LOG.debug("================================CANCELLING FEEDS TASK===================");
					}
					getFeedsTask = null;

					// new call with new page number
					getFeedsTask = new GetFeedsAsync(pageNum + 1, false, true);
					getFeedsTask.execute();
				}
				break;
			case FILTER_CONTENT:
				if (loading) {
					if (totalItemCount > previousTotal) {
						loading = false;
						previousTotal = totalItemCount;
						pageNumContent++;
					}
				}
				if (!loading
						&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
					getFeedsByType = new GetFeedsByTypeTask(TYPE_CONTENT,
							lastIdContent, pageNumContent + 1, true);
					getFeedsByType.execute();
					loading = true;
				}
				break;
			case FILTER_COMMENTS:
				if (loading) {
					if (totalItemCount > previousTotal) {
						loading = false;
						previousTotal = totalItemCount;
						pageNumComments++;
					}
				}
				if (!loading
						&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
					getFeedsByType = new GetFeedsByTypeTask(TYPE_COMMENT,
							lastIdComments, pageNumComments + 1, true);
					getFeedsByType.execute();
					loading = true;
				}
				break;
			case FILTER_QUIZZES:
				if (loading) {
					if (totalItemCount > previousTotal) {
						loading = false;
						previousTotal = totalItemCount;
						pageNumQuizzes++;
					}
				}
				if (!loading
						&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
					getFeedsByType = new GetFeedsByTypeTask(TYPE_QUIZ,
							lastIdQuizzes, pageNumQuizzes + 1, true);
					getFeedsByType.execute();
					loading = true;
				}
				break;
			case FILTER_POSTS:
				if (loading) {
					if (totalItemCount > previousTotal) {
						loading = false;
						previousTotal = totalItemCount;
						pageNumPosts++;
					}
				}
				if (!loading
						&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
					getFeedsByType = new GetFeedsByTypeTask(TYPE_POST,
							lastIdPosts, pageNumPosts + 1, true);
					getFeedsByType.execute();
					loading = true;
				}
				break;
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
	}

	GetFeedsAsync getFeedsTask;

	/**
	 * Fetches one page of feeds of a single type (content, comment, quiz or annotation) for this
	 * space. With page 0 it replaces the list; otherwise it appends. It then stores the new cursor
	 * for that type.
	 */
	private class GetFeedsByTypeTask extends
			AsyncTask<String, String, ArrayList<Feed>> {

		ProgressDialog progress;
		boolean synced = true;
		String type;
		int page;
		int lastFeedsId;
		boolean refresh = false;

		public GetFeedsByTypeTask(String type, int lastFeedsId, int page,
				boolean refresh) {
			this.type = type;
			this.page = page;
			this.lastFeedsId = lastFeedsId;
			this.refresh = refresh;
			// The footer spinner shows for a first page only when the list is empty, so a
			// pull-to-refresh over existing rows does not add a second spinner. For later pages it
			// shows only when refresh is false.
			if (this.page == 0) {
				if (feedsArrayList.size() == 0) {
					progressFeeds.setVisibility(View.VISIBLE);
				}

			} else {
				if (!this.refresh) {
					progressFeeds.setVisibility(View.VISIBLE);
				}

			}

		}

		@Override
		protected ArrayList<Feed> doInBackground(String... params) {

			LOG.debug(String.format("GetFeedsByTypeTask server spaceID: %s",
					currentSpace.getServerSpaceId()));

			ArrayList<Feed> result = null;
			// A space without a server ID never contacts the server. synced is set to false so
			// that no connection toast appears. An offline server leaves result null with synced
			// still true.
			if (currentSpace.getServerSpaceId() != null
					&& !currentSpace.getServerSpaceId().isEmpty()) {

				if (sr.isAlive()) {
					result = serverRequests.getFeedsOnSpaceByType(
							currentSpace.getServerSpaceId(),
							String.valueOf(page),
							String.valueOf(lastFeedsId), type);
				}

			} else {
				synced = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Feed> result) {
			super.onPostExecute(result);
			// Finishing any typed fetch resets the all-feeds page counter to 0.
			pageNum = 0;

			progressFeeds.setVisibility(View.GONE);

			try {
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
			} catch (IllegalArgumentException e) {
				LOG.error(" progress.dismiss() IllegalArgumentException : " + e);
			} catch (NullPointerException e) {
				LOG.error(" progress.dismiss()NullPointerException : " + e);
			} catch (Exception e) {
				LOG.error(" progress.dismiss()Exception : " + e);
			}

			if (result != null) {
				// Page 0 clears rows left by the previous load. Any other page appends to what is
				// already shown.
				if (page == 0) {
					feedsArrayList.clear();
				}
				feedsArrayList.addAll(result);
				// refresh=true installs a new scroll listener with previousTotal 0 and loading
				// true, so the next growth of the list counts as the first page. Scroll-triggered
				// loads pass false and keep the current listener's state.
				if (refresh) {
					scroller = new EndlessScrollListener();
				}
				feedsList.setOnScrollListener(scroller);

				if (feedsArrayList.size() > 0) {
					feedsList.getRefreshableView()
							.setBackgroundColor(Color.WHITE);
					// The cursor becomes the numeric feed ID of the last row. For example, rows
					// ending in feed "418" make the next request send lastId 418. A non-numeric ID
					// throws NumberFormatException.
					if (type.equals(TYPE_CONTENT)) {
						lastIdContent = Integer.parseInt(feedsArrayList.get(
								feedsArrayList.size() - 1).getFeedID());
						LOG.debug(String.format("lastIDContent: %d",
								lastIdContent));
					} else if (type.equals(TYPE_COMMENT)) {
						lastIdComments = Integer.parseInt(feedsArrayList.get(
								feedsArrayList.size() - 1).getFeedID());
						LOG.debug(String.format("lastIDComment: %d",
								lastIdComments));
					} else if (type.equals(TYPE_QUIZ)) {
						lastIdQuizzes = Integer.parseInt(feedsArrayList.get(
								feedsArrayList.size() - 1).getFeedID());
						LOG.debug(String.format("lastIDQuizzes: %d",
								lastIdQuizzes));
					} else if (type.equals(TYPE_POST)) {
						lastIdPosts = Integer.parseInt(feedsArrayList.get(
								feedsArrayList.size() - 1).getFeedID());
						LOG.debug(String.format("lastIDPosts: %d", lastIdPosts));
					}
					feedsAdapter.notifyDataSetChanged();
				} else {
					feedsList.getRefreshableView()
							.setBackgroundResource(R.drawable.feeds_empty_copy_drawable);
				}

			} else {
				// A failed fetch keeps the rows already shown and switches to the empty-state
				// drawable only if the list is empty.
				if (synced) {
					AlertBuilder.showToast(ctx,
							getString(R.string.noInternetFeeds));
				}
				if (feedsArrayList.size() == 0) {
					feedsList.getRefreshableView()
							.setBackgroundResource(R.drawable.feeds_empty_copy_drawable);
				}

			}
			feedsList.onRefreshComplete();

		}

	}

	/**
	 * Fetches one page of the unfiltered feed, using the shared lastId as cursor. Its
	 * post-processing matches GetFeedsByTypeTask but updates lastId, and it may start
	 * GetSpaceOwners.
	 */
	private class GetFeedsAsync extends
			AsyncTask<String, String, ArrayList<Feed>> {

		ProgressDialog pd;
		boolean synced = true;
		int page;
		boolean isFilter = false;
		boolean refresh = false;

		public GetFeedsAsync(int pageNo, boolean isFilter, boolean refresh) {
			this.page = pageNo;
			this.isFilter = isFilter;
			this.refresh = refresh;
			// Views are not touched when the activity is already finishing.
			if (!((Activity) ctx).isFinishing()) {
				if (page == 0) {
					if (feedsArrayList.size() == 0) {
						progressFeeds.setVisibility(View.VISIBLE);
					}
				} else {
					if (!refresh) {
						progressFeeds.setVisibility(View.VISIBLE);
					}
				}
			}

		}

		@Override
		protected ArrayList<Feed> doInBackground(String... params) {
			LOG.debug(String.format("GetFeedsAsync server spaceID: %s",
					currentSpace.getServerSpaceId()));
			ArrayList<Feed> result = null;
			if (currentSpace.getServerSpaceId() != null
					&& !currentSpace.getServerSpaceId().isEmpty()) {

				if (sr.isAlive()) {
					result = serverRequests.getFeedsOnSpace(
							currentSpace.getServerSpaceId(),
							String.valueOf(page), String.valueOf(lastId));
				}

			} else {
				synced = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Feed> result) {
			super.onPostExecute(result);
			feedsList.onRefreshComplete();
			progressFeeds.setVisibility(View.GONE);
			try {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} catch (IllegalArgumentException e) {
				LOG.error(" pd.dismiss() IllegalArgumentException : " + e);
			} catch (NullPointerException e) {
				LOG.error(" pd.dismiss()NullPointerException : " + e);
			} catch (Exception e) {
				LOG.error(" pd.dismiss()Exception : " + e);
			}

			if (result != null) {
				if (page == 0) {
					feedsArrayList.clear();
				}
				feedsArrayList.addAll(result);
				if (refresh) {
					scroller = new EndlessScrollListener();
				}
				feedsList.setOnScrollListener(scroller);

				if (feedsArrayList.size() > 0) {
					feedsList.getRefreshableView()
							.setBackgroundColor(Color.WHITE);
					lastId = Integer.parseInt(feedsArrayList.get(
							feedsArrayList.size() - 1).getFeedID());
					LOG.debug(String.format("lastID: %d", lastId));
					feedsAdapter.notifyDataSetChanged();
				} else {
					feedsList.getRefreshableView()
							.setBackgroundResource(R.drawable.feeds_empty_copy_drawable);
				}

			} else {
				if (synced) {
					AlertBuilder.showToast(ctx,
							getString(R.string.noInternetFeeds));
				}
				if (feedsArrayList.size() == 0) {
					feedsList.getRefreshableView()
							.setBackgroundResource(R.drawable.feeds_empty_copy_drawable);
				}
			}
			// The space owners are fetched only after a page-0 load that was not started as a
			// filter switch. Every caller in this file passes isFilter true or a page above 0.
			if (page == 0 && !isFilter) {
				getSpaceOwnersTask = new GetSpaceOwners();
				getSpaceOwnersTask.execute();
			}
		}
	}

	/**
	 * Fetches the space owners in the background and replaces the username that updateUI showed. A
	 * null or empty result leaves that username in place.
	 */
	public class GetSpaceOwners extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			spaceOwners = serverRequests.getSpaceOwners(currentSpace
					.getServerSpaceId());
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (spaceOwners != null) {
				if (spaceOwners.size() > 0) {
					txtspaceOwners.setText("");
					String spaceOwnerstxt = "";
					// Joins the owners as "First Last" separated by commas, then removes the
					// trailing comma. For example, two owners give "A B,C D,", which becomes "A
					// B,C D".
					for (int i = 0; i < spaceOwners.size(); i++) {

						spaceOwnerstxt += spaceOwners.get(i).getFirstName()
								+ " " + spaceOwners.get(i).getLastName() + ",";
					}
					spaceOwnerstxt = spaceOwnerstxt.substring(0,
							spaceOwnerstxt.length() - 1);

					txtspaceOwners.setText(spaceOwnerstxt);

				}
			}
		}
	}

	/**
	 * Decides what a tap on a quiz does. The owner opens it directly. Past the deadline with model
	 * answers allowed, it opens to show the answers. A quiz not yet taken opens for solving. A
	 * quiz already taken shows the user's score instead.
	 */
	public class OnFeedsQuizClick extends AsyncTask<String, String, Intent> {

		ProgressDialog pd;
		Content content;
		boolean quizTaken;
		String userScore;
		String totalGrade;
		boolean error;
		ServerRequests sr = new ServerRequests(ctx);
		boolean isAlive;

		public OnFeedsQuizClick(Content content) {
			this.content = content;
			// Shows a modal, non-cancelable spinner at construction, so the task must be built on
			// the UI thread. onPostExecute dismisses it.
			pd = ProgressDialog.show(ctx, getString(R.string.loading),
					getString(R.string.pleaseWait), true, false);
			quizTaken = false;
			error = false;
			isAlive = true;
		}

		@Override
		protected Intent doInBackground(String... params) {
			Intent intent = null;

			if (!content.getContentOwner().trim()
					.equals(BuddyPreferences.getUserID())) {

				QuizManager quizMngr = new QuizManager(ctx);
				String quizJson = quizMngr.getQuizJSON(String.valueOf(content
						.getLocalContentId()));

				CurrentQuiz currentQuiz = new CurrentQuiz();
				try {
					// If the stored quiz JSON cannot be parsed, the default CurrentQuiz is kept
					// and the deadline checks run against it.
					currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(
							quizJson));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (!quizMngr.IsValidSubmissionDeadline(currentQuiz
						.getQuizDeadline()) && currentQuiz.isViewModelAnswers()) {
					LOG.debug("SHOW MODEL ANSWERS");
					intent = nav.openContentWithID(content, localSpaceID);
				} else {
					boolean serverAlive = sr.isAlive();
					// The server is needed to fetch the user's score, except for quizzes made with
					// the quiz tool. Those skip the request, are treated as "-1" (not taken), and
					// so open even when offline.
					if (serverAlive
							|| quizMngr.isCreatedFromQuizTool(String
									.valueOf(content.getLocalContentId()))) {
						LOG.debug("Getting user score in selected quiz");
						String result;
						if (quizMngr.isCreatedFromQuizTool(String
								.valueOf(content.getLocalContentId()))) {
							result = "-1";
						} else {
							result = sr.getUserScoreOnQuiz(
									content.getAnimation(), BuddyPreferences
											.getUserID());
						}

						// The response must be non-null, non-empty and not the text "null".
						// Otherwise error is set and a generic retry toast appears.
						if (result != null && !result.equals("null")
								&& !result.isEmpty()) {

							// removing quotes from result if any
							result = result.replace("\"", "");
							LOG.trace(String.format(
									"result after removing quotes: %s", result));

							if (result.trim().equals("-1")) {
								LOG.debug("NEW QUIZ");
								// open quiz for user to solve it
								intent = nav.openContentWithID(content,
										localSpaceID);
							} else {
								try {
									// mark newly taken quiz as old (not new)
									if (content.getIsNewContent().trim()
											.equals("true")) {

										nav.updateIsNewContentByLocalId(
												content.getLocalContentId(),
												"false");
									}

									// student already took quiz so display his
									// score
									userScore = result.split(":")[0];
									totalGrade = result.split(":")[1];
								} catch (Exception e) {
									LOG.error("failed getting user score", e);
								}
								LOG.debug("Student already took this quiz before");
								quizTaken = true;
							}

						} else {
							error = true;
						}
					} else {
						isAlive = false;
					}

				}
			} else {
				intent = nav.openContentWithID(content, localSpaceID);
			}

			return intent;
		}

		@Override
		protected void onPostExecute(Intent result) {
			super.onPostExecute(result);

			try {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			} catch (IllegalArgumentException e) {
				LOG.error(" pd.dismiss() IllegalArgumentException : " + e);
			} catch (NullPointerException e) {
				LOG.error(" pd.dismiss()NullPointerException : " + e);
			} catch (Exception e) {
				LOG.error(" pd.dismiss()Exception : " + e);
			}

			// The outcomes are checked in order: an intent opens the content, then offline, then
			// already taken, then error. When none is set, the tap has no visible effect once the
			// spinner closes.
			if (result != null) {
				IntentsController.startMintActivity(ctx, result);
			} else if (!isAlive) {
				Toast toast = Toast.makeText(getApplicationContext(),
						getString(R.string.mustBeOnlineToAnswerQuiz),
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (quizTaken) {
				Toast toast = Toast.makeText(getApplicationContext(),
						getString(R.string.quizAlreadyTaken) + userScore + "/"
								+ totalGrade, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else if (error) {
				Toast.makeText(ctx,
						getString(R.string.sorrySomethingWrongTryAgain),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Paging listener that fetch tasks attach to the list. While loading, it waits until the data
	 * row count (the total minus header and footer views) grows past previousTotal, then raises
	 * the current filter's page counter. Once idle, it starts the next fetch when the end is
	 * within visibleThreshold rows. The announcements filter has no case here and is never paged.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {

		public static final int DEFAULT_VISIBLE_THRESHOLD = 5;

		private int visibleThreshold;
		private int previousTotal;
		private boolean loading;

		public EndlessScrollListener() {
			this(DEFAULT_VISIBLE_THRESHOLD);
			previousTotal = 0;
			loading = true;
		}

		public EndlessScrollListener(int visibleItemThreshold) {
			this.visibleThreshold = visibleItemThreshold;
			previousTotal = 0;
			loading = true;
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			ListView listView = (ListView) view;
			int headerViewsCount = listView.getHeaderViewsCount();
			int footerViewsCount = listView.getFooterViewsCount();

			// item count without the list's header and footer views
			int liquidTotalItemCount = totalItemCount - headerViewsCount
					- footerViewsCount;

			LOG.debug(String.format("loading %s", loading));
			// For example, after the first page of 20 rows loads, the data count goes from 0 to
			// 20. loading becomes false, previousTotal becomes 20, and pageNum goes to 1, ready
			// for the next request.
			if (loading) {
				if (liquidTotalItemCount > previousTotal) {
					loading = false;
					previousTotal = liquidTotalItemCount;

					LOG.debug(String.format("currentFilter %s",
							String.valueOf(currentFilter)));
					switch (currentFilter) {
					case FILTER_FEEDS:
						pageNum++; // page increment
						break;
					case FILTER_CONTENT:
						pageNumContent++;
						break;
					case FILTER_COMMENTS:
						pageNumComments++;
						break;
					case FILTER_QUIZZES:
						pageNumQuizzes++;
						break;
					case FILTER_POSTS:
						pageNumPosts++;
						break;

					}

					LOG.debug("=====onScroll: FIRST IF==========");
				}
			}
			// This comparison uses the raw totalItemCount, including the header and footer. For
			// example, with 22 items, 8 visible and the first visible at 9, 22 − 8 = 14 ≤ 14
			// starts the next page.
			if (!loading
					&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {

				LOG.debug("=====onScroll: SECOND IF==========");

				switch (currentFilter) {

				// Any older task of the same kind is cancelled first, so only the newest page
				// request can deliver rows. Requests pass refresh=false so this listener keeps its
				// counters.
				case FILTER_FEEDS:
					// canceling old task
					if (getFeedsTask != null && !getFeedsTask.isCancelled()) {
						getFeedsTask.cancel(false);
						LOG.debug("================================CANCELLING FEEDS TASK===================");
					}
					getFeedsTask = null;

					// new call with new page number
					getFeedsTask = new GetFeedsAsync(pageNum, false, false);
					getFeedsTask.execute();
					break;
				case FILTER_CONTENT:
					if (getFeedsByType != null && !getFeedsByType.isCancelled()) {
						getFeedsByType.cancel(false);
					}
					getFeedsByType = null;
					getFeedsByType = new GetFeedsByTypeTask(TYPE_CONTENT,
							lastIdContent, pageNumContent, false);
					getFeedsByType.execute();
					break;
				case FILTER_COMMENTS:
					if (getFeedsByType != null && !getFeedsByType.isCancelled()) {
						getFeedsByType.cancel(false);
					}
					getFeedsByType = null;
					getFeedsByType = new GetFeedsByTypeTask(TYPE_COMMENT,
							lastIdComments, pageNumComments, false);
					getFeedsByType.execute();
					break;
				case FILTER_QUIZZES:
					if (getFeedsByType != null && !getFeedsByType.isCancelled()) {
						getFeedsByType.cancel(false);
					}
					getFeedsByType = null;

					getFeedsByType = new GetFeedsByTypeTask(TYPE_QUIZ,
							lastIdQuizzes, pageNumQuizzes, false);
					getFeedsByType.execute();
					break;
				case FILTER_POSTS:
					if (getFeedsByType != null && !getFeedsByType.isCancelled()) {
						getFeedsByType.cancel(false);
					}
					getFeedsByType = null;
					getFeedsByType = new GetFeedsByTypeTask(TYPE_POST,
							lastIdPosts, pageNumPosts, false);
					getFeedsByType.execute();
					break;

				}

				// Blocks further requests until the list grows again, which happens when the
				// started task appends its rows.
				loading = true;
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public boolean isLoading() {
			return loading;
		}

	}

	/**
	 * Resolves an annotation feed row to the content it belongs to. It looks in the local database
	 * first and falls back to the server. It then opens the content or offers to download its
	 * file.
	 */
	private class DrawAnnotsAsync extends AsyncTask<String, String, String> {

		ProgressDialog pd;
		Feed feed;
		Content content;
		boolean found;
		boolean showComments;

		DrawAnnotsAsync(Feed feed, boolean showComments) {
			pd = ProgressDialog.show(ctx, getString(R.string.loading),
					getString(R.string.pleaseWait), false, false);
			this.feed = feed;
			content = null;
			found = true;
			this.showComments = showComments;
			LOG.debug(String.format("Clicked Feed: %s", feed.toString()));
		}

		@Override
		protected String doInBackground(String... params) {
			// A local annotation stores a local content ID, which is parsed as an int. One fetched
			// from the server carries a server content ID, which is looked up with
			// getContentByServerSpaceContentId.
			AnnotationEntity annotation = nav.getAnnotationByServerID(feed
					.getFeedObjectID()); // annotationID
			LOG.debug(String.format("annotation ID %s", feed.getFeedObjectID()));
			if (annotation == null) {
				// if the annotation is not in the db, get it from the server
				annotation = serverRequests.getAnnotationByID(feed.getFeedObjectID());
				if (annotation != null) {
					content = nav.getContentByServerSpaceContentId(annotation
							.getContentID());
					LOG.debug(String.format("annotation desc %s",
							annotation.getDescription()));
				} else {
					found = false;
				}
			} else {

				// found an annotation, return the content that annotation
				// is attached to
				content = nav.getContentByLocalID(Integer.parseInt(annotation
						.getContentID()));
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
				LOG.error(" pd.dismiss() IllegalArgumentException : " + e);
			} catch (NullPointerException e) {
				LOG.error(" pd.dismiss()NullPointerException : " + e);
			} catch (Exception e) {
				LOG.error(" pd.dismiss()Exception : " + e);
			}

			// The same toast appears when the annotation is found nowhere and when its content has
			// no local record.
			if (found) {
				if (content != null) {
					if (content.getContentStatus().trim().equals("true")) {
						Intent i = nav.openContentWithIDFromFeeds(content,
								localSpaceID, feed.getFeedObjectID(),
								showComments);
						IntentsController.startMintActivity(ctx, i);
					} else {
						// The same bytes-to-KB conversion as the row tap handler. For example,
						// "2048" is shown as 2 Kb.
						final String fileSize = String.valueOf(Long
								.parseLong(content.getFileSize()) / 1024);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ctx);
						builder.setTitle(ctx.getString(R.string.warning));
						builder.setMessage(ctx.getString(R.string.file)
								+ " (" + fileSize + " Kb) "
								+ ctx.getString(R.string.notDownloaded) + " "
								+ ctx.getString(R.string.downloadFile));
						final Content c = content;
						builder.setPositiveButton(ctx.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										DownloadContentTask cdt = new DownloadContentTask();
										cdt.DownloadContentTasks(c,
												localSpaceID, ctx);
									}
								});
						builder.setNegativeButton(ctx.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {

									}
								});
						builder.setCancelable(false);
						builder.show();
					}
				} else {
					AlertBuilder.showToast(ctx,
							getString(R.string.contentDeleted));
				}
			} else {
				AlertBuilder.showToast(ctx, getString(R.string.contentDeleted));
			}

		}
	}
}
