/*
 * Shows a slide-out panel that lists the annotations on one piece of content open in a PDF, image,
 * video or HTML host. It has a notes tab (all or favorites, narrowed by the All, Me, page, user or
 * type filters) and a references tab for the content owner's public annotations. Button clicks and
 * two broadcasts choose a loader task; each loader merges rows from the local store (nav) with
 * server batches (sr), sorts them with AnnotationEntity.annotsComparator in the background, and
 * then on the UI thread either binds a new AllAnnotsListAdapter or appends rows and notifies the
 * existing one. All tasks and handlers share the fields slctedAnnots (the rows on screen, which
 * item clicks index), allAnnots (the pool the user and type filters read), othersAllAnnots (the
 * latest server batch) and the three see-more counters. Tapping a row moves the host to the
 * annotation's page or time, closes the panel and shows that annotation alone, and sends the move
 * to an active XMPP session when there is one.
 */
package com.CalviTia.SocialFeeder;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.CalviTia.Activities.DrawingActivity;
import com.CalviTia.Activities.ImageActivity;
import com.CalviTia.Activities.VideoActivity;
import com.CalviTia.Adapters.AllAnnotsListAdapter;
import com.CalviTia.Adapters.UserLabelFiltersAdapter;
import com.CalviTia.AsyncTasks.GetContentOwner;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.SessionMessage;
import com.CalviTia.Entities.SocialFeederControlModel;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.User;
import com.CalviTia.Factories.DrawingFactory;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.Views.AnnotationView;
import com.CalviTia.Views.MyImageView;
import com.CalviTia.Wrappers.SessionMessageWrapper;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.R;
import com.artifex.mupdf.MuPDFActivity;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.PageView;
import com.artifex.mupdf.ReaderView;
import com.squareup.picasso.Picasso;
import com.fenranix.annotation.AnnotationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvovel.training.android.androidpaint.Shape;

/**
 * The host must call setAttachedActivity, setLocalContentID and the view setters before
 * onActivityCreated runs. That method turns attachedActivity into actEnum, gives the host views to
 * the slide button's listener, and loads content and parentSpace, which the network loaders read.
 * onCreateView builds the views, registers the receivers and wires every click handler; onDestroy
 * undoes the registrations and shuts down the Picasso instance.
 */
public class SocialFeederFragment extends Fragment {

    /**
     * Tab codes held in currentTab, which decides what seeMoreBtn, refreshSocialFeeder and
     * filterAllAction load. Only ALLANNOTS, FAVS and REFERENCES are ever assigned to it here, and
     * NOTES and BOOKMARKS reach only empty switch branches. MODE_SHOW_OTHER_USER_ANNOTS has the
     * same value 3 as HIGHLIGHTS, but it is a display mode passed to setShowAnnotationsMode, not a
     * tab.
     */
    public static final int ALLANNOTS = 0;
    public static final int MODE_SHOW_OTHER_USER_ANNOTS = 3;
    public static final int NOTES = 1;
    public static final int BOOKMARKS = 2;
    public static final int HIGHLIGHTS = 3;
    /**
     * Filter codes held in currentFilter. The field starts at 0, which matches no FILTER_ code, so
     * until a filter button is pressed refreshSocialFeeder reaches its last branch and calls
     * showAll, the same as FILTER_ALL; seeMoreBtn likewise treats 0 like any filter other than
     * page.
     */
    public static final int FILTER_USER = 4;
    public static final int FILTER_TYPE = 5;
    public static final int FILTER_ALL = 6;
    public static final int FILTER_PAGE = 7;
    public static final int FAVS = 8;
    public static final int REFERENCES = 9;
    public static final int FILTER_ME = 10;
    /**
     * Loading dialog of GetContentOwnerFeeds. It is static, so one slot is shared by every
     * instance of the fragment; each new task overwrites it, and onPause and onPostExecute dismiss
     * whatever it holds and then null it.
     */
    private static ProgressDialog progD;
    /**
     * The references tab sets this to REFERENCES, showFavs to FAVS, and showAll and showMe to
     * ALLANNOTS; it starts at 0, which is ALLANNOTS.
     */
    public int currentTab;
    public int currentFilter;
    /**
     * Latest batch fetched from the server, or the empty list a caller put here before starting a
     * load. Loaders hide the see-more footer when it is empty, and GetContentMyFeeds appends it,
     * so callers empty it before loading only the user's own annotations.
     */
    List<AnnotationEntity> othersAllAnnots;
    final Logger LOG = LoggerFactory.getLogger(SocialFeederFragment.class);
    public ListView listView;
    public ListView favList;
    /**
     * Instance built without views and used only by scroll() to record that the panel is closed;
     * the slide button gets its own fully built instances in onActivityCreated.
     */
    public ClickListenerForScrolling scrollClass;
    public MyHorizontalScrollView scrollView;
    public AllAnnotsListAdapter adapter;
    public View socialFeederView;
    public View notes, refrences;
    public Button notesBTN, refBTN, allBTN, favBTN;
    public ListView refList;
    public ImageView btnFilterAll,
            btnFilterPage, btnUserFilter, btnFilterType, btnFilterMe;
    View mainView;
    /**
     * Index into Activities.values(): 0 PDF, 1 Image, 2 Video, 3 HTML. onActivityCreated converts
     * it, so any other value throws ArrayIndexOutOfBoundsException there.
     */
    public int attachedActivity;
    ImageView videoImage;
    public ImageButton btnPlay;
    public MyImageView myImage;
    /**
     * Local content key as text; onActivityCreated and several loaders pass it through
     * Integer.parseInt, so it must hold a decimal integer.
     */
    String localContentID;
    public ImageView imgContentOwner;
    public TextView txtPageFilter, txtUserFilter, txtTypeFilter;
    public TextView txtContentOwner;
    /**
     * Rows the visible list binds. Each new adapter is built over this list, and itemClickListener
     * finds the clicked row with slctedAnnots.get(position). Loaders often swap in a new list
     * first and bind the adapter only in onPostExecute.
     */
    public List<AnnotationEntity> slctedAnnots;
    public Button seeMoreBtn;
    public ImageView refreshBtn;
    private View annotationView;
    /**
     * Type labels last chosen in the type dialog. RefreshAnnotsByType applies them again on
     * refresh by comparing them with the notes, highlights and bookmarks strings.
     */
    List<String> filteredTypes;
    /**
     * Both receivers are built in the instance initializers further down, which run during
     * construction, so they already exist when onCreateView registers them.
     */
    private BroadcastReceiver myReceiver;
    IntentFilter filter;
    private BroadcastReceiver myReceiverRefreshFeeder;
    IntentFilter filterRefresh;
    public ImageView btnSlide;
    ImageView bookmarksButton;
    /**
     * Filtering dialog of GetAnnotationsOnPage. Like progD and feederProgressDialog it is static
     * and is dismissed and nulled the same way.
     */
    private static ProgressDialog filteringPd;

    Space parentSpace;
    public LinearLayout dimmedLayer;
    Context ctx;
    private MuPDFCore core;
    public LinearLayout filterLayout;
    ImageView searchBTN;
    /**
     * Users last chosen in the user dialog. refreshSocialFeeder rebuilds the user-filtered list
     * from allAnnots with them, without a network call, and the dialog adapter receives them when
     * it is built.
     */
    List<User> filteredUsers;
    private ReaderView mDocView;
    public MediaPlayer mp;
    /**
     * Pool that the user and type filters read. Loaders point it at the same list object as
     * slctedAnnots, so rows that a later see-more batch appends to that list appear here too; the
     * filter dialog replaces it with a fresh full load of local and server annotations.
     */
    List<AnnotationEntity> allAnnots;
    Navigator nav;
    ServerRequests sr;
    Content content;
    public ProgressBar progressSeemore;
    View footer;
    boolean publicFlag;

    /**
     * Settings taken from a static field of the PDF or image host; null for any other host.
     * btnFilterAll reads it for the assignment and student checks.
     */
    SocialFeederControlModel socialFeederControlModel;

    /**
     * Picasso instance with its own memory cache, used for the content owner's avatar and shut
     * down in onDestroy.
     */
    CustomLruCache lruCache;
    Picasso picasso;

    /**
     * Host kind derived from attachedActivity; item clicks, itemClickAsyncTask, the Me filter and
     * the drawing code switch on it.
     */
    Activities actEnum;

    /**
     * Order matters: attachedActivity is used as the ordinal, so reordering or inserting constants
     * changes which host each index means.
     */
    public enum Activities {
        PDF,
        Image,
        Video,
        HTML
    }

    /**
     * Refresh dialog of GetAnnotations and GetAnnotationForAssignment, shown only while
     * showRefreshingFeedsDialog is true.
     */
    private static ProgressDialog feederProgressDialog;
    /**
     * Zero-based batch indexes for see-more paging: seeMoreCount drives GetAnnotations,
     * seeMoreCountFilter the page filter, and seeMoreCountRef the references list. Each is reset
     * to 0 when its list restarts and incremented before a further batch is requested, so the
     * first see-more tap after a restart asks for batch 1.
     */
    public int seeMoreCount = 0;
    int seeMoreCountFilter = 0;
    public int seeMoreCountRef = 0;

    /**
     * Builds two layouts: v, the returned outer frame holding the dimming layer and the horizontal
     * scroll view, and socialFeederView, the panel placed inside that scroll view. Every button
     * handler is attached here, but loads that read content or parentSpace work only once
     * onActivityCreated has run.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LOG.info("Social Feeder started");

        // Both receivers are registered on the host activity and unregistered in onDestroy. An
        // "updateSF" broadcast runs showMe, and a "refreshFeeder" broadcast reloads the current
        // tab.
        filter = new IntentFilter("updateSF");
        getActivity().registerReceiver(myReceiver, filter);
        filterRefresh = new IntentFilter("refreshFeeder");
        getActivity().registerReceiver(myReceiverRefreshFeeder, filterRefresh);

        View v = inflater.inflate(R.layout.fragment_social_feeder, null);

        socialFeederView = inflater.inflate(R.layout.socialfeeder_layout, null);

        ViewGroup tabBar = (ViewGroup) socialFeederView.findViewById(R.id.tabBar);

        ctx = getActivity();

        // The control model is read from a static field of the PDF or image host. For any other
        // host it stays null, and the All filter then applies without the assignment checks.
        if ((getActivity() instanceof MuPDFActivity)) {
            socialFeederControlModel = new SocialFeederControlModel();
            socialFeederControlModel = MuPDFActivity.socialFeederControlModel;
        } else if ((getActivity() instanceof ImageActivity)) {
            socialFeederControlModel = new SocialFeederControlModel();
            socialFeederControlModel = ImageActivity.socialFeederControlModel;
        } else {
            socialFeederControlModel = null;
        }

        // When the fragment has no activity yet, the application context from AppAktvtyStatus is
        // used for the caches, the navigator and the server requests.
        if (ctx == null) {
            ctx = AppAktvtyStatus.getMintAppContext();
        }
        lruCache = new CustomLruCache(ctx);
        picasso = new Picasso.Builder(ctx).memoryCache(lruCache).build();
        nav = Navigator.getInstance(ctx);
        sr = new ServerRequests(ctx);
        filteredUsers = new ArrayList<User>();
        filteredTypes = new ArrayList<String>();
        scrollClass = new ClickListenerForScrolling();
        dimmedLayer = (LinearLayout) v.findViewById(R.id.dimmedLayer);
        scrollView = (MyHorizontalScrollView) v.findViewById(R.id.myScrollView);
        listView = (ListView) socialFeederView.findViewById(R.id.list);
        favList = (ListView) socialFeederView.findViewById(R.id.favlist);
        btnSlide = (ImageView) tabBar.findViewById(R.id.BtnSlide);
        notes = socialFeederView.findViewById(R.id.notesLayout);
        notes.setClickable(true);
        refrences = socialFeederView.findViewById(R.id.refrencesLayout);

        notesBTN = (Button) socialFeederView.findViewById(R.id.notesBTN);

        refBTN = (Button) socialFeederView.findViewById(R.id.referenceBTN);

        allBTN = (Button) socialFeederView.findViewById(R.id.allNBTN);
        txtPageFilter = (TextView) socialFeederView.findViewById(R.id.txtPageFilter);
        favBTN = (Button) socialFeederView.findViewById(R.id.favsNBTN);
        refreshBtn = (ImageView) socialFeederView.findViewById(R.id.refreshBTN);
        refList = (ListView) socialFeederView.findViewById(R.id.refList);
        txtContentOwner = (TextView) socialFeederView.findViewById(R.id.txtContentOwner);
        imgContentOwner = (ImageView) socialFeederView.findViewById(R.id.refUserAvatar);
        filterLayout = (LinearLayout) socialFeederView.findViewById(R.id.filterLayout);
        txtUserFilter = (TextView) socialFeederView.findViewById(R.id.txtUserFilter);
        btnFilterAll = (ImageView) socialFeederView.findViewById(R.id.btnAllFilter);
        btnFilterPage = (ImageView) socialFeederView.findViewById(R.id.btnPageFilter);
        btnUserFilter = (ImageView) socialFeederView.findViewById(R.id.btnUserFilter);
        btnFilterType = (ImageView) socialFeederView.findViewById(R.id.btnTypeFilter);
        btnFilterMe = (ImageView) socialFeederView.findViewById(R.id.btnMeFilter);
        txtTypeFilter = (TextView) socialFeederView.findViewById(R.id.txtTypeFilter);

        // One footer holding the see-more button and its spinner is added to both the notes list
        // and the references list. Loaders show it when a list restarts and hide it when a server
        // batch comes back empty.
        LayoutInflater inflatera = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footer = inflatera.inflate(R.layout.see_more_footer, null, false);
        progressSeemore = (ProgressBar) footer.findViewById(R.id.progress_seemore);
        seeMoreBtn = (Button) footer.findViewById(R.id.seeMoreFooter);
        refList.addFooterView(footer);
        listView.addFooterView(footer);

        slctedAnnots = new ArrayList<AnnotationEntity>();
        allAnnots = new ArrayList<AnnotationEntity>();

        // Transparent placeholder that is the first child of the scroll view. scroll() returns the
        // view to x 0, which brings this child into view in place of the panel at index 1.
        View viewMain = new TextView(ctx);
        viewMain.setBackgroundColor(android.R.color.transparent);

        // create an array of views to pass the scroll view's contructor
        View[] children = new View[]{viewMain, socialFeederView};

        // index of the view the scroll view shows first
        int scrollToViewIdx = 1;
        scrollView.initViews(children, scrollToViewIdx, new SizeCallbackForMenu(btnSlide));

        // Returns to the notes tab in its default state: filter All, the All sub-tab pressed and
        // disabled so it can't be tapped again while active, favorites enabled, then a fresh
        // showAll load.
        notesBTN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LOG.debug("Notes Tab onClick");
                currentFilter = FILTER_ALL;
                notes.setVisibility(View.VISIBLE);
                refrences.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                favList.setVisibility(View.GONE);
                notesBTN.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.tab_notebook_active));
                refBTN.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.tab_reference_inactive));
                notesBTN.setTextColor(Color.parseColor("#65768b"));
                refBTN.setTextColor(Color.parseColor("#b5c4d0"));

                btnFilterAll.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_selected));
                btnFilterMe.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnFilterPage.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnUserFilter.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnFilterType.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));

                filterLayout.setVisibility(View.VISIBLE);
                allBTN.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.all_pressed_new));
                favBTN.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.favorites_unpressed_new));
                allBTN.setEnabled(false);
                favBTN.setEnabled(true);
                showAll();
            }
        });
        // Switches to the references tab. refList stays hidden until GetContentOwnerFeeds binds
        // its first batch, and currentTab becomes REFERENCES so that see-more and refresh page
        // this list.
        refBTN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LOG.debug("References onClick");
                refrences.setVisibility(View.VISIBLE);
                notes.setVisibility(View.GONE);
                refList.setVisibility(View.GONE);
                refBTN.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.tab_reference_active));
                notesBTN.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.tab_notebook_inactive));
                refBTN.setTextColor(Color.parseColor("#65768b"));
                notesBTN.setTextColor(Color.parseColor("#b5c4d0"));
                currentTab = REFERENCES;

                allBTN.setEnabled(true);
                favBTN.setEnabled(true);
                // An empty owner name means the header was never filled, so GetContentOwner looks
                // the owner up; otherwise only the avatar is reloaded. content comes from
                // onActivityCreated, so this handler needs that method to have run.
                if (txtContentOwner.getText().toString().isEmpty()) {
                    // content owner async task
                    new GetContentOwner(content.getContentOwner().trim(), imgContentOwner, txtContentOwner, ctx).execute();
                } else {
                    // The cache entry for the thumbnail URL is invalidated first, so Picasso
                    // fetches the image again instead of serving the copy it already holds.
                    String comUrl = BuddyPreferences.getBaseURL().concat("api/users/DownloadUserThumbnail/")
                            .concat(content.getContentOwner().trim());
                    picasso.invalidate(comUrl);
                    picasso.load(comUrl).transform(new RoundedCornerTransformation(10, 1))
                            .placeholder(ctx.getResources().getDrawable(R.drawable.profile_photo))
                            .into(imgContentOwner);
                }
                // References paging restarts at batch 0. GetContentOwnerFeeds appends its first
                // batch to this empty list and binds a new adapter because the batch index is 0.
                slctedAnnots = new ArrayList<AnnotationEntity>();
                footer.setVisibility(View.VISIBLE);
                seeMoreCountRef = 0;
                new GetContentOwnerFeeds(localContentID, seeMoreCountRef).execute();
            }
        });
        // Same reset as the notes tab handler without the tab switch: filter All, sub-tab state,
        // then showAll.
        allBTN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LOG.debug("allBtn onClick");
                currentFilter = FILTER_ALL;
                btnFilterAll.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_selected));
                btnFilterMe.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnFilterPage.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnUserFilter.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnFilterType.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));

                filterLayout.setVisibility(View.VISIBLE);
                allBTN.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.all_pressed_new));
                favBTN.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.favorites_unpressed_new));
                allBTN.setEnabled(false);
                favBTN.setEnabled(true);
                listView.setVisibility(View.VISIBLE);
                showAll();
            }
        });

        // Favorites hide the filter radios because the favorites list is not filtered. showFavs
        // sets currentTab to FAVS, so a later refresh reloads favorites.
        favBTN.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LOG.debug("favBtn onClick");
                filterLayout.setVisibility(View.GONE);
                allBTN.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.all_unpressed_new));
                favBTN.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.favorites_pressed_new));
                favList.setVisibility(View.VISIBLE);
                allBTN.setEnabled(true);
                favBTN.setEnabled(false);
                showFavs();
            }
        });

        btnFilterAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LOG.debug("btnFilterAll onClick");
                // Without a control model, or when the content is not an assignment or the user is
                // not a student, the filter applies at once. For a student on an assignment the
                // tap does nothing unless the status check below passes.
                if (socialFeederControlModel != null
                        && socialFeederControlModel.isAssignment()
                        && socialFeederControlModel.isStudent()) {
                    // students only see all annotations once the assignment status is 2
                    if (socialFeederControlModel.getStatus() == 2) {
                        filterAllAction();
                    }
                } else {
                    filterAllAction();
                }
            }
        });

        // The Me filter shows the user's own annotations. The first tap on the notes tab redraws
        // the host view and reloads. A repeated tap, or a first tap on another tab, falls through
        // to refreshSocialFeeder.
        btnFilterMe.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A repeated click on Me skips the reload here, and refreshSocialFeeder below
                // reloads instead.
                if (currentFilter != FILTER_ME) {

                    LOG.debug("btnFilterPage onClick");
                    currentFilter = FILTER_ME;
                    // Redraws the annotations of the displayed page and sets show mode 0, undoing
                    // the MODE_SHOW_OTHER_USER_ANNOTS that the user filter may have set. Each
                    // branch needs its host view to have been set; the image host uses page "0"
                    // and has no mode to reset.
                    if (actEnum == Activities.PDF && mDocView != null) {
                        AnnotationManager.getInstance(ctx).drawAnnotationsOnPage(
                                String.valueOf(((PageView) mDocView.getDisplayedView()).getPage()), mDocView);
                        AnnotationManager.getInstance(ctx).updateListner.onAnnotationUpdate();
                        mDocView.setShowAnnotationsMode(0);

                    } else if (actEnum == Activities.Image && myImage != null) {
                        AnnotationManager.getInstance(ctx).drawAnnotationsOnPage(
                                String.valueOf(0), myImage);
                        AnnotationManager.getInstance(ctx).updateListner.onAnnotationUpdate();
                    } else if (actEnum == Activities.HTML && annotationView != null) {
                        int pageNo = AnnotationManager.getInstance(ctx).getPageNo();
                        AnnotationManager.getInstance(ctx).drawAnnotationsOnPage(
                                String.valueOf(pageNo), annotationView);
                        AnnotationManager.getInstance(ctx).updateListner.onAnnotationUpdate();
                        ((AnnotationView) annotationView).setShowAnnotationsMode(0);
                    }

                    footer.setVisibility(View.VISIBLE);

                    btnFilterAll.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.radio_unselected));
                    btnFilterMe.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.radio_selected));
                    btnFilterPage.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.radio_unselected));
                    btnUserFilter.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.radio_unselected));
                    btnFilterType.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.radio_unselected));

                    // call async task
                    if (currentTab == ALLANNOTS) {
                        // othersAllAnnots is emptied so that GetContentMyFeeds appends nothing
                        // from an earlier server batch, and its footer check then hides see-more.
                        // In assignment mode GetAnnotationForAssignment sees FILTER_ME and skips
                        // its second server request.
                        slctedAnnots = new ArrayList<AnnotationEntity>();
                        othersAllAnnots = new ArrayList<AnnotationEntity>();
                        seeMoreCountFilter = 0;
                        if (isAssignmentMode()) {
                            new GetAnnotationForAssignment(currentTab).execute();
                        } else {
                            new GetContentMyFeeds(localContentID, seeMoreCountFilter).execute();
                        }
                        // The list is loading; refreshSocialFeeder would start a second load.
                        return;
                    }
                }
                refreshSocialFeeder();
            }
        });
        // Filters to the page shown in the PDF reader. The cast to PageView and mDocView are
        // PDF-only, and onActivityCreated hides this button for the other hosts. Outside the notes
        // tab only the radio state changes.
        btnFilterPage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LOG.debug("btnFilterPage onClick");
                currentFilter = FILTER_PAGE;

                footer.setVisibility(View.VISIBLE);

                btnFilterAll.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnFilterMe.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnFilterPage.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_selected));
                btnUserFilter.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnFilterType.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                // call async task
                if (currentTab == ALLANNOTS) {
                    slctedAnnots = new ArrayList<AnnotationEntity>();
                    othersAllAnnots = new ArrayList<AnnotationEntity>();
                    seeMoreCountFilter = 0;
                    int pageNum = ((PageView) mDocView.getDisplayedView()).getPage();
                    new GetAnnotationsOnPage(pageNum, localContentID, seeMoreCountFilter).execute();

                }
            }
        });

        // Opens the filter dialog in user mode, marked by the null type list. The footer is hidden
        // because the filtered list is built in memory and not paged. The dialog loads its own
        // full copy of allAnnots before its Filter button is enabled.
        btnUserFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LOG.debug("btnUserFilter onClick");
                currentFilter = FILTER_USER;
                footer.setVisibility(View.GONE);
                btnFilterAll.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnFilterMe.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnFilterPage.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnUserFilter.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_selected));
                btnFilterType.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                txtUserFilter.setText(ctx.getResources().getString(R.string.filterUser));

                Dialog alert = new UserTypeFilterFeederDialog(ctx, null,
                        allAnnots, currentFilter, android.R.style.Theme_Holo_Light_Panel);
                alert.show();
            }
        });

        // The three labels come from string resources, and RefreshAnnotsByType and
        // filterAnnotsByType compare the dialog's choices with the same strings, so all of them
        // must stay in step. The dialog opens only on the notes tab.
        btnFilterType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LOG.debug("btnFilterType onClick");
                currentFilter = FILTER_TYPE;
                footer.setVisibility(View.GONE);

                btnFilterAll.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnFilterMe.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnFilterPage.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnUserFilter.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_unselected));
                btnFilterType.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.radio_selected));
                if (currentTab == ALLANNOTS) {
                    List<String> annotationTypes = new ArrayList<String>();
                    annotationTypes.add(getString(R.string.notes));
                    annotationTypes.add(getString(R.string.highlights));
                    annotationTypes.add(getString(R.string.bookmarks));
                    Dialog alert = new UserTypeFilterFeederDialog(ctx, annotationTypes,
                            allAnnots, currentFilter, android.R.style.Theme_Holo_Light_Panel);
                    alert.show();
                }
            }
        });

        // Requests the next batch for whichever list is showing. That list's counter is
        // incremented first, so after a fresh load the first tap asks for batch 1 and the next for
        // batch 2.
        seeMoreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LOG.debug("seemoreBtn onClick");
                switch (currentTab) {
                    case ALLANNOTS:
                        switch (currentFilter) {
                            case FILTER_ALL:
                                seeMoreCount++;
                                // If progressSeemore has been lost, it is looked up again in the
                                // footer; the other branches use it as it is.
                                if (progressSeemore == null)
                                    progressSeemore = (ProgressBar) footer
                                            .findViewById(R.id.progress_seemore);
                                progressSeemore.setVisibility(View.VISIBLE);
                                new GetAnnotations(currentTab, seeMoreCount).execute();

                                break;
                            case FILTER_PAGE:
                                seeMoreCountFilter++;
                                progressSeemore.setVisibility(View.VISIBLE);
                                int pageNum = ((PageView) mDocView.getDisplayedView()).getPage();
                                new GetAnnotationsOnPage(pageNum, localContentID, seeMoreCountFilter).execute();
                                break;
                            // Any other filter, including Me, user, type and the initial 0, pages
                            // through GetAnnotations with seeMoreCount, which appends the next
                            // server batch to the current list.
                            default:
                                seeMoreCount++;
                                progressSeemore.setVisibility(View.VISIBLE);
                                new GetAnnotations(currentTab, seeMoreCount).execute();
                                break;
                        }
                        break;
                    // References page with seeMoreCountRef. GetContentOwnerFeeds appends the batch
                    // and notifies the adapter because the batch index is above 0.
                    case REFERENCES:
                        seeMoreCountRef++;
                        progressSeemore.setVisibility(View.VISIBLE);
                        new GetContentOwnerFeeds(localContentID, seeMoreCountRef).execute();
                        break;
                    // On the FAVS tab this passes that tab code to GetAnnotations, and neither of
                    // its switches has a branch for it.
                    default:
                        seeMoreCount++;
                        progressSeemore.setVisibility(View.VISIBLE);
                        new GetAnnotations(currentTab, seeMoreCount).execute();
                        break;

                }
            }
        });

        refreshBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshSocialFeeder();
            }
        });

        return v;
    }

    /**
     * Reloads the current tab and keeps the current filter. The page, Me and All filters reload
     * from the store and the server; the user and type filters are applied again in memory to
     * allAnnots; references restart at batch 0. On any tab other than notes, favorites or
     * references nothing happens.
     */
    private void refreshSocialFeeder() {
        switch (currentTab) {
            case ALLANNOTS:
                // The page filter restarts at batch 0 for the page displayed now, which may differ
                // from the page shown when the filter was first chosen.
                if (currentFilter == FILTER_PAGE) {
                    slctedAnnots = new ArrayList<AnnotationEntity>();
                    othersAllAnnots = new ArrayList<AnnotationEntity>();
                    seeMoreCountFilter = 0;
                    int pageNum = ((PageView) mDocView
                            .getDisplayedView()).getPage();
                    new GetAnnotationsOnPage(pageNum,
                            localContentID,
                            seeMoreCountFilter).execute();
                } else if (currentFilter == FILTER_USER) {
                    // With no users chosen, slctedAnnots is left as it is and only sorted and
                    // rebound. Otherwise every annotation whose trimmed user ID equals a chosen
                    // user's trimmed ID is kept, grouped by user until the sort.
                    if (filteredUsers.size() != 0) {
                        slctedAnnots = new ArrayList<AnnotationEntity>();
                        for (int i = 0; i < filteredUsers.size(); i++) {
                            for (int j = 0; j < allAnnots.size(); j++) {
                                if (filteredUsers.get(i)
                                        .getUserID()
                                        .trim()
                                        .equals(allAnnots
                                                .get(j)
                                                .getUserID()
                                                .trim())) {
                                    slctedAnnots
                                            .add(allAnnots
                                                    .get(j));
                                }
                            }
                        }
                    }
                    Collections.sort(slctedAnnots, AnnotationEntity.annotsComparator);
                    adapter = new AllAnnotsListAdapter(
                            ctx, slctedAnnots,
                            currentTab, txtUserFilter, btnFilterAll,
                            btnFilterPage, btnUserFilter,
                            btnFilterType);
                    listView.setPadding(9, 0, 0, 0);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(itemClickListener);
                    adapter.notifyDataSetChanged();
                } else if (currentFilter == FILTER_TYPE) {
                    new RefreshAnnotsByType().execute();
                } else if (currentFilter == FILTER_ME) {
                    showMe();
                } else {
                    // FILTER_ALL and the initial value 0 both reload everything.
                    showAll();
                }
                break;
            case FAVS:
                showFavs();
                break;
            case REFERENCES:
                // Same restart as the references tab handler, without refreshing the owner header.
                slctedAnnots = new ArrayList<AnnotationEntity>();
                footer.setVisibility(View.VISIBLE);
                seeMoreCountRef = 0;
                new GetContentOwnerFeeds(localContentID,
                        seeMoreCountRef
                ).execute();
                break;
            default:
                break;
        }
    }

    /**
     * Resolves the host kind and builds the slide button's listener from the views that host
     * supplied, with null for the rest; this is why the setters must run first. The image, video
     * and HTML hosts also hide the page and type filters.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        actEnum = Activities.values()[attachedActivity];
        LOG.debug(String.format(
                "attachedActivity: %d",
                attachedActivity));
        switch (actEnum) {
            case PDF:
                LOG.debug("CASE PDF");
                btnSlide.setOnClickListener(new ClickListenerForScrolling(
                        scrollView, mainView, notes, refrences, favList,
                        notesBTN, refBTN, allBTN, ctx, localContentID,
                        itemClickListener, favBTN, listView, adapter,
                        filterLayout, txtUserFilter, btnFilterAll,
                        btnFilterPage, core, mDocView, btnUserFilter,
                        dimmedLayer, bookmarksButton, searchBTN, null, null,
                        null, btnFilterType, this
                ));
                break;
            case Image:
                LOG.debug("CASE IMAGE");
                // For the image host the page and type filters are hidden, and the All and
                // favorites buttons start unpressed.
                btnFilterPage.setVisibility(View.GONE);
                btnFilterType.setVisibility(View.GONE);
                txtTypeFilter.setVisibility(View.GONE);
                txtPageFilter.setVisibility(View.GONE);
                allBTN.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.all_unpressed_new));
                favBTN.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.favorites_unpressed_new));
                btnSlide.setOnClickListener(new ClickListenerForScrolling(
                        scrollView, mainView, notes, refrences, favList,
                        notesBTN, refBTN, allBTN, ctx, localContentID,
                        itemClickListener, favBTN, listView, adapter,
                        filterLayout, txtUserFilter, btnFilterAll,
                        btnFilterPage, null, null, btnUserFilter, dimmedLayer,
                        null, null, myImage, null, null, btnFilterType, this
                ));
                break;
            case Video:
                LOG.debug("CASE VIDEO");
                btnFilterPage.setVisibility(View.GONE);
                btnFilterType.setVisibility(View.GONE);
                txtTypeFilter.setVisibility(View.GONE);
                txtPageFilter.setVisibility(View.GONE);
                btnSlide.setOnClickListener(new ClickListenerForScrolling(
                        scrollView, mainView, notes, refrences, favList,
                        notesBTN, refBTN, allBTN, ctx, localContentID,
                        itemClickListener, favBTN, listView, adapter,
                        filterLayout, txtUserFilter, btnFilterAll,
                        btnFilterPage, null, null, btnUserFilter, dimmedLayer,
                        null, null, null, mp, btnPlay, btnFilterType, this));
                break;
            case HTML:
                LOG.debug("CASE HTML");
                btnFilterPage.setVisibility(View.GONE);
                btnFilterType.setVisibility(View.GONE);
                txtTypeFilter.setVisibility(View.GONE);
                txtPageFilter.setVisibility(View.GONE);
                allBTN.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.all_unpressed_new));
                favBTN.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.favorites_unpressed_new));
                btnSlide.setOnClickListener(new ClickListenerForScrolling(
                        scrollView, mainView, notes, refrences, favList,
                        notesBTN, refBTN, allBTN, ctx, localContentID,
                        itemClickListener, favBTN, listView, adapter,
                        filterLayout, txtUserFilter, btnFilterAll,
                        btnFilterPage, null, null, btnUserFilter, dimmedLayer,
                        null, null, annotationView, null, null, btnFilterType, this));
                break;
            default:
                break;
        }

        // The server loaders read content and parentSpace, so none of them may run before this
        // point. parseInt throws NumberFormatException for a non-numeric localContentID.
        content = nav.getContentByLocalID(Integer.parseInt(localContentID));
        parentSpace = nav.getContentParentSpace(localContentID);
    }

    /**
     * Host index; it must be set before onActivityCreated converts it.
     */
    public void setAttachedActivity(int attachedActivity) {
        this.attachedActivity = attachedActivity;
    }

    public void setLocalContentID(String localContentID) {
        this.localContentID = localContentID;
    }

    /**
     * Each host-view setter here feeds the ClickListenerForScrolling built in onActivityCreated,
     * so it has effect there only if called before that method. mDocView, myImage, annotationView,
     * mp and btnPlay are also read later by item clicks and the filters.
     */
    public void setMenuView(View menu) {
        this.mainView = menu;
    }

    public void setBookmarksBtn(ImageView btn) {
        this.bookmarksButton = btn;
    }

    public void setSearchBtn(ImageView btn) {
        this.searchBTN = btn;
    }

    public void setCore(MuPDFCore core) {
        this.core = core;
    }

    /**
     * Required for the page filter, which casts mDocView.getDisplayedView() to PageView, and for
     * PDF item clicks.
     */
    public void setDocView(ReaderView mDocView) {
        this.mDocView = mDocView;
    }

    public void setMediaPlayer(MediaPlayer mp) {
        this.mp = mp;
    }

    public void setPlayBtn(ImageButton btnPlay) {
        this.btnPlay = btnPlay;
    }

    public void setImageView(MyImageView img) {
        myImage = img;
    }

    public void setAnnotationView(View annotationView) {
        this.annotationView = annotationView;
    }

    /**
     * Dismisses the three static progress dialogs and nulls them, then hides the spinner and the
     * footer. Dismissing a dialog whose window is gone throws IllegalArgumentException, hence the
     * catches. The finally blocks null each dialog so that a task finishing later finds nothing to
     * dismiss. The footer comes back only when a list restarts.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (filteringPd != null)
            try {
                if (filteringPd != null && filteringPd.isShowing()) {
                    filteringPd.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                LOG.error("filteringPd - IllegalArgumentException - Exception : " + e);
            } catch (final Exception e) {
                LOG.error("filteringPd - Exception - Exception : " + e);
            } finally {
                filteringPd = null;
            }
        if (progD != null)
            try {
                if (progD != null && progD.isShowing()) {
                    progD.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                LOG.error("progD - IllegalArgumentException : " + e);
            } catch (final Exception e) {
                LOG.error("progD - Exception : " + e);
            } finally {
                progD = null;
            }

        try {
            if (feederProgressDialog != null && feederProgressDialog.isShowing()) {
                feederProgressDialog.dismiss();
            }
        } catch (final IllegalArgumentException e) {
            LOG.error("feederProgressDialog - IllegalArgumentException : " + e);
        } catch (final Exception e) {
            LOG.error("feederProgressDialog - Exception : " + e);
        } finally {
            feederProgressDialog = null;
        }

        try {
            if (progressSeemore != null && progressSeemore.getVisibility() == View.VISIBLE) {
                progressSeemore.setVisibility(View.GONE);
            }
        } catch (final IllegalArgumentException e) {
            LOG.error("progressSeemore - IllegalArgumentException : " + e);
        } catch (final Exception e) {
            LOG.error("progressSeemore - Exception : " + e);
        }

        try {
            if (footer != null && footer.getVisibility() == View.VISIBLE) {
                footer.setVisibility(View.GONE);
            }
        } catch (final IllegalArgumentException e) {
            LOG.error("footer - IllegalArgumentException : " + e);
        } catch (final Exception e) {
            LOG.error("footer - Exception : " + e);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Switches to favorites. GetFavAnnots replaces slctedAnnots with the locally stored favorites
     * for this content and binds favList.
     */
    private void showFavs() {
        currentTab = FAVS;
        slctedAnnots = new ArrayList<AnnotationEntity>();
        new GetFavAnnots().execute();
    }

    /**
     * Restarts the notes list with every annotation. Paging and both lists are reset so that the
     * loader treats this as batch 0 and builds a new adapter; listView stays hidden until that
     * loader's onPostExecute shows it.
     */
    public void showAll() {
        listView.setVisibility(View.GONE);
        currentTab = ALLANNOTS;
        /**
         * Retrieves and shows all the annotations on the content:
         * the annotations of others from the server + all the
         * annotations stored in the local database.
         */
        othersAllAnnots = new ArrayList<AnnotationEntity>();
        slctedAnnots = new ArrayList<AnnotationEntity>();
        seeMoreCount = 0;
        footer.setVisibility(View.VISIBLE);
        // Assignment mode replaces the paged load with the single GetAnnotationForAssignment load.
        if (isAssignmentMode()) {
            new GetAnnotationForAssignment(ALLANNOTS).execute();
        } else {
            new GetAnnotations(ALLANNOTS, seeMoreCount).execute();
        }
    }

    /**
     * Loads only the current user's annotations; currentFilter and the other radio buttons are not
     * changed. The "updateSF" broadcast and refreshSocialFeeder under FILTER_ME call it.
     * GetContentMyFeeds receives batch 0 and an emptied othersAllAnnots, so it binds a new adapter
     * and hides the footer.
     */
    public void showMe() {
        /**
         * Shows all the annotations of current user
         * stored in the local database.
         */
        btnFilterMe.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.radio_selected));
        currentTab = ALLANNOTS;
        othersAllAnnots = new ArrayList<AnnotationEntity>();
        slctedAnnots = new ArrayList<AnnotationEntity>();
        seeMoreCount = 0;
        footer.setVisibility(View.VISIBLE);
        // As in showAll, assignment mode loads through GetAnnotationForAssignment.
        if (isAssignmentMode()) {
            new GetAnnotationForAssignment(ALLANNOTS).execute();
        } else {
            new GetContentMyFeeds(localContentID, seeMoreCount).execute();
        }
    }

    /**
     * Set by the host through setAssignmentMode. When true, showAll, showMe and the Me filter load
     * through GetAnnotationForAssignment.
     */
    private boolean assignmentMode = false;
    /**
     * Taken from each "refreshFeeder" broadcast, defaulting to true, and kept until the next one.
     * GetAnnotations and GetAnnotationForAssignment show their refresh dialog only while it is
     * true.
     */
    private boolean showRefreshingFeedsDialog = true;

    {
        // Like any instance initializer this runs during construction, before onCreateView
        // registers the receiver.
        myReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LOG.trace("Social Feeder myReceiver:onReceive started");
                showMe();
            }
        };

    }

    {
        // The dialog flag is stored before refreshing, so the reload started here already uses it.
        myReceiverRefreshFeeder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LOG.trace("Social Feeder refresh receiver:onReceive started");
                showRefreshingFeedsDialog = intent.getBooleanExtra(
                        "showRefreshingFeedsDialog", true
                );
                refreshSocialFeeder();
            }
        };

    }

    /**
     * Favorites load: the store read and the sort run in doInBackground, then onPostExecute binds
     * a FAVS adapter to favList and shows it in place of listView. No server request is made and
     * the footer is not touched.
     */
    private class GetFavAnnots extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            LOG.info("Getting Favorite annots");
            slctedAnnots.clear();
            slctedAnnots = nav
                    .getAllAnnotationsFromFavsForContent(localContentID);
            Collections.sort(slctedAnnots, AnnotationEntity.annotsComparator);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            adapter = new AllAnnotsListAdapter(ctx,
                    slctedAnnots, FAVS, txtUserFilter,
                    btnFilterAll, btnFilterPage, btnUserFilter, btnFilterType);
            favList.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            favList.setPadding(9, 0, 0, 0);
            favList.setAdapter(adapter);
            favList.setOnItemClickListener(itemClickListener);
            LOG.info("finished Getting Favorite annots");
        }
    }

    /**
     * Closes the panel: scrolls back to x 0, hides the dimming layer and records the menu as
     * closed. If the host supplied both the bookmarks and search buttons, it makes them clickable
     * again. Item clicks call it before moving the host view.
     */
    public void scroll() {
        LOG.debug("===============scroooooooooll=================");
        mainView.setVisibility(LinearLayout.VISIBLE);
        scrollView.smoothScrollTo(0, 0);
        scrollView.setVisibility(View.VISIBLE);
        scrollView.smoothScrollTo(0, 0);
        refrences.setBackgroundResource(R.drawable.feeder_shadow_empty);
        dimmedLayer.setVisibility(View.GONE);
        scrollClass.setMenuOut(false);
        LOG.debug("===============Finished scrolling=================");
        if (bookmarksButton != null && searchBTN != null) {
            bookmarksButton.setClickable(true);
            searchBTN.setClickable(true);
        }
    }

    /**
     * Row clicks: position is used as an index into slctedAnnots, so the adapter that was clicked
     * must be built over that same list. With an empty slctedAnnots the click only logs a warning.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            LOG.debug(String.format("SlctedAnnots size: %d", slctedAnnots.size()));

            if (slctedAnnots.size() == 0) {
                LOG.warn("slctedAnnots size is zero! exiting method");
            } else {
                switch (actEnum) {
                    case PDF:
                        // pageNum is stored as text and trimmed before parsing; a non-numeric
                        // value throws NumberFormatException here.
                        core.gotoPage(Integer.parseInt(slctedAnnots.get(position)
                                .getPageNum().trim()));
                        mDocView.setDisplayedViewIndex(Integer
                                .parseInt(slctedAnnots.get(position).getPageNum()
                                        .trim()));

                        // share the page change with the current session
                        if (ExecuteBind.mBoundXMPPService != null && XMPPService.currentlyInASession
                                && ExecuteBind.mBoundXMPPService.getMyMUC() != null) {
                            // The page change is sent only while the bound XMPP service is in a
                            // session with a group chat. The message carries the page and the
                            // content's space ID as its object ID and is serialised to JSON.
                            SessionMessage msg = new SessionMessage();
                            msg.setCommand(3);
                            msg.setPage(Integer.parseInt(slctedAnnots
                                    .get(position).getPageNum().trim()));
                            msg.setObjectId(Integer.parseInt(content.getSpaceContentID()));
                            String msgJson = SessionMessageWrapper
                                    .wrapMessageToJson(msg);
                            ExecuteBind.mBoundXMPPService
                                    .sendMessage(ExecuteBind.mBoundXMPPService.getMyMUC(),
                                            msgJson);
                        }

                        scroll();

                        // Bookmarks only move the view; every other type goes on to
                        // itemClickAsyncTask, which shows it alone on its page.
                        if (!slctedAnnots.get(position).getType()
                                .equals("Bookmark")) {
                            new itemClickAsyncTask(slctedAnnots.get(position))
                                    .execute();
                        }
                        break;
                    case Image:
                        scroll();
                        if (!slctedAnnots.get(position).getType()
                                .equals("Bookmark")) {
                            new itemClickAsyncTask(slctedAnnots.get(position))
                                    .execute();
                        }
                        break;
                    case Video:
                        scroll();
                        LOG.trace(String.format("Annot current position : %s",
                                slctedAnnots
                                        .get(position).getPageNum()));
                        // For video, pageNum is read as seconds, reduced by one and scaled to
                        // milliseconds: "5" seeks to (5 - 1) * 1000 = 4000 ms, after which
                        // playback starts and the button shows pause.
                        mp.seekTo((Integer.parseInt(slctedAnnots.get(position)
                                .getPageNum()) - 1) * 1000);
                        LOG.trace(String.format("Seek To: : %d",
                                (Integer.parseInt(slctedAnnots.get(position)
                                        .getPageNum()) - 1) * 1000));
                        mp.start();
                        btnPlay.setImageResource(R.drawable.pause_btn);
                        LOG.debug(String.format("userID: %s",
                                slctedAnnots
                                        .get(position).getUserID()));

                        // An annotation by another user is also announced through the host's
                        // showToast, which requires ctx to be a VideoActivity.
                        if (!slctedAnnots.get(position).getUserID().trim()
                                .equals(BuddyPreferences.getUserID().trim())) {
                            ((VideoActivity) ctx).showToast(slctedAnnots.get(position)
                                            .getUserID(), slctedAnnots.get(position)
                                            .getUserName(),
                                    slctedAnnots
                                            .get(position).getDescription());
                        }
                        break;
                    // For the HTML host, AnnotationView.goToPage moves the view first and then the
                    // panel closes.
                    case HTML:
                        ((AnnotationView) annotationView).goToPage(Integer.parseInt(slctedAnnots.get(position)
                                .getPageNum().trim()));

                        scroll();
                        if (!slctedAnnots.get(position).getType()
                                .equals("Bookmark")) {
                            new itemClickAsyncTask(slctedAnnots.get(position))
                                    .execute();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Shows the clicked annotation alone on its page. doInBackground walks the shapes that
     * AnnotationManager holds for that page: the shape whose ID equals the annotation's server ID
     * (compared as text, ignoring case) is made visible, and every other shape is hidden and
     * marked "undrawn" in the store. onPostExecute draws the annotation through DrawingFactory
     * only when no shape matched.
     */
    public class itemClickAsyncTask extends AsyncTask<String, String, String> {
        public itemClickAsyncTask(AnnotationEntity annot) {
            LOG.trace("itemClickAsyncTask started");
            this.annotE = annot;
        }

        AnnotationEntity annotE;
        private boolean annotationFound = false;

        @Override
        protected String doInBackground(String... params) {
            LOG.trace("itemClickAsyncTask: doInBackground started");
            LinkedList<Shape> shapes = AnnotationManager.getInstance(ctx)
                    .getAnnotationsByPage(
                            Integer.parseInt(annotE.getPageNum().trim()));
            if (mDocView != null) {
                mDocView.setScrolling(false);
            }
            if (shapes != null) {
                for (int j = 0; j < shapes.size(); j++) {
                    LOG.debug(String.format(
                            "current iteration annotation id %d",
                            shapes.get(j).getId()));
                    LOG.debug(String.format("annotation to draw id %s",
                            annotE.getServerID()));
                    // With a null server ID no shape matches, so every shape on the page is hidden
                    // and annotationFound stays false.
                    if (annotE.getServerID() != null && String.valueOf(
                            shapes.get(j).getId()).equalsIgnoreCase(
                            annotE.getServerID())) {
                        LOG.debug("annotation found, just set its visibility to true");
                        shapes.get(j).setVisiable(true);
                        annotationFound = true;
                    } else {
                        nav.updateAnnotationVisiblityStatus(String
                                .valueOf(shapes.get(j).getInfo()
                                        .getLocalID()), "undrawn");
                        shapes.get(j).setVisiable(false);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            LOG.trace("itemClickAsyncTask: onPostExecute started");
            LOG.info("Drawing annotation");
            // There is no video branch; the click handler never starts this task for video.
            switch (actEnum) {
                case PDF:
                    if (!annotationFound) {
                        DrawingFactory.DrawAnnotation(ctx, mDocView,
                                annotE);
                    }

                    // share the shown public annotation with the current session
                    if (ExecuteBind.mBoundXMPPService != null && XMPPService.currentlyInASession
                            && ExecuteBind.mBoundXMPPService.getMyMUC() != null
                            && annotE.getServerID() != null && !annotE.getServerID().isEmpty() && annotE.getPrivacy().trim().equals("Public")) {
                        // An annotation is shared with the session only if it is public and has a
                        // non-empty server ID; the message carries that server ID and the
                        // content's space ID.
                        SessionMessage msg = new SessionMessage();
                        msg.setCommand(4);
                        msg.setAnnotId(Integer.parseInt(annotE.getServerID().trim()));
                        msg.setObjectId(Integer.parseInt(content.getSpaceContentID()));
                        String msgJson = SessionMessageWrapper
                                .wrapMessageToJson(msg);
                        ExecuteBind.mBoundXMPPService
                                .sendMessage(ExecuteBind.mBoundXMPPService.getMyMUC(),
                                        msgJson);
                    }
                    break;
                case Image:
                    if (!annotationFound) {
                        DrawingFactory.DrawAnnotation(ctx, myImage,
                                annotE);
                    }
                    break;


                case HTML:
                    if (!annotationFound) {
                        DrawingFactory.DrawAnnotation(ctx,
                                annotationView, annotE);
                    }
                    break;
                default:
                    break;
            }
            LOG.trace("itemClickAsyncTask ended");
        }
    }

    /**
     * Loads the notes list in batches; type is the tab code and pageNum the batch index. Batch 0
     * starts from every local annotation on the content and adds server batch 0; later batches
     * fetch only the server batch and leave the merging to onPostExecute. The constructor runs on
     * the UI thread and may show the refresh dialog.
     */
    public class GetAnnotations extends AsyncTask<String, String, String> {
        ServerRequests sr;
        int type;
        int pageNum;
        /**
         * True only when the server request was made; it stays false when the content has no
         * server ID or the server is unreachable.
         */
        boolean online = false;

        public GetAnnotations(int type, int pageNum) {
            LOG.info("Getting annotations");
            this.pageNum = pageNum;
            this.type = type;
            sr = new ServerRequests(ctx);
            if (showRefreshingFeedsDialog) {
                feederProgressDialog = ProgressDialog.show(ctx,
                        getString(R.string.refreshingFeeds), getString(
                                R.string.pleaseWait
                        ), true, true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            LOG.trace("doInBackground started");
            try {
                switch (type) {
                    case ALLANNOTS:
                        if (pageNum == 0) {
                            slctedAnnots = new ArrayList<AnnotationEntity>();
                            slctedAnnots = nav.getAnnotationByContentID(localContentID);
                        }
                        // The server is asked only when the content has a non-blank server ID and
                        // sr.isAlive() reports it reachable. When the request is skipped,
                        // othersAllAnnots keeps its previous value, which showAll empties before
                        // batch 0.
                        if (content.getServerContentID() != null
                                && !content.getServerContentID().trim().isEmpty() && sr.isAlive()) {
                            othersAllAnnots = sr.getAnnotationsOnContentByType(
                                    content.getServerContentID().trim(), pageNum, "10000",
                                    "All",
                                    String.valueOf(parentSpace.getLocalSpaceId()));
                            if (othersAllAnnots != null) {
                                LOG.trace(String.format(
                                        "othersAllAnnots size: %d , othersAllAnnots: %s",
                                        othersAllAnnots.size(),
                                        othersAllAnnots.toString()));
                            }
                            online = true;
                        }
                        // Later pages are appended in onPostExecute: slctedAnnots is then the
                        // list the adapter shows, which only the UI thread may change.
                        if (pageNum > 0)
                            break;
                        // Batch 0 merges the server rows into the local list and sorts them before
                        // any adapter sees the list.
                        if (othersAllAnnots.size() > 0)
                            slctedAnnots.addAll(othersAllAnnots);
                        Collections.sort(slctedAnnots, AnnotationEntity.annotsComparator);
                        break;
                    case NOTES:
                        break;
                    case BOOKMARKS:
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LOG.warn("Warning", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            LOG.trace("onPostExecute started");

            super.onPostExecute(result);
            try {
                if (feederProgressDialog != null && feederProgressDialog.isShowing()) {
                    feederProgressDialog.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                feederProgressDialog = null;
            }
            listView.setVisibility(View.VISIBLE);
            favList.setVisibility(View.GONE);
            // allAnnots becomes the same list object as slctedAnnots, so rows appended later reach
            // both.
            allAnnots = slctedAnnots;

            try {
                if (progressSeemore != null && progressSeemore.getVisibility() == View.VISIBLE) {
                    progressSeemore.setVisibility(View.GONE);
                }
            } catch (final IllegalArgumentException e) {
                LOG.error("ProgressBar - progressSeemore - IllegalArgumentException : " + e);
            } catch (final Exception e) {
                LOG.error("ProgressBar - progressSeemore - Exception : " + e);
            }

            // An empty server batch hides see-more. On batch 0 this also happens when the server
            // was not asked, because showAll emptied the list beforehand.
            if (othersAllAnnots.size() == 0) {
                try {
                    if (footer != null && footer.getVisibility() == View.VISIBLE) {
                        footer.setVisibility(View.GONE);
                    }
                } catch (final IllegalArgumentException e) {
                    LOG.error("footer - IllegalArgumentException : " + e);
                } catch (final Exception e) {
                    LOG.error("footer - Exception : " + e);
                }
            }
            // A content that has a server ID but got no server request is reported as offline.
            if (!online && content.getServerContentID() != null) {
                AlertBuilder.showToast(ctx, getString(R.string.noInternetPlsCheckSF));
            }
            switch (type) {
                case ALLANNOTS:
                    LOG.debug(String.format(
                            "slctedAnnots size: %d",
                            slctedAnnots.size()));
                    LOG.debug(String.format(
                            "allAnnots size: %d",
                            allAnnots.size()));
                    // Logs the fields of each row; the message strings are concatenated even when
                    // debug logging is off.
                    for (int x = 0; x < allAnnots.size(); x++) {
                        LOG.debug("all annotations  getContentID : "
                                + allAnnots.get(x).getContentID());
                        LOG.debug(
                                "all annotations getDate : "
                                        + allAnnots.get(x).getDate());
                        LOG.debug(
                                "all annotations getDescription : "
                                        + allAnnots.get(x)
                                        .getDescription());
                        LOG.debug("all annotations ID : "
                                + allAnnots.get(x).getId());
                        LOG.debug(
                                "all annotations getPageNum : "
                                        + allAnnots.get(x).getPageNum());
                        LOG.debug(
                                "all annotations getParameters : "
                                        + allAnnots.get(x)
                                        .getParameters());
                        LOG.debug(
                                "all annotations getPrivacy : "
                                        + allAnnots.get(x).getPrivacy());
                        LOG.debug(
                                "all annotations ServerID : "
                                        + allAnnots.get(x).getServerID());
                        LOG.debug("all annotations getText : "
                                + allAnnots.get(x).getText());
                        LOG.debug("all annotations getType : "
                                + allAnnots.get(x).getType());
                        LOG.debug(
                                "all annotations getVisiblityStatus : "
                                        + allAnnots.get(x)
                                        .getVisiblityStatus());
                        LOG.debug("all annotations getContentID : "
                                + allAnnots.get(x).getContentID());
                    }
                    // Page 0 built a new slctedAnnots, so it needs a new adapter. Later pages
                    // append to the same list in place, so notifying the existing adapter is
                    // enough.
                    if (pageNum == 0) {
                        adapter = new AllAnnotsListAdapter(
                                ctx, slctedAnnots, type, txtUserFilter,
                                btnFilterAll, btnFilterPage, btnUserFilter,
                                btnFilterType);
                        listView.setPadding(9, 0, 0, 0);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(itemClickListener);
                    } else {
                        // Example: if batch 0 showed 3 local and 10 server rows and batch 1
                        // returns 10 more, the list grows to 23 and is sorted again in place.
                        slctedAnnots.addAll(othersAllAnnots);
                        Collections.sort(slctedAnnots, AnnotationEntity.annotsComparator);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case NOTES:
                    break;
                case BOOKMARKS:
                    break;
                default:
                    break;
            }
            LOG.info("finished getting annotations");
        }
    }

    /**
     * Loads the notes list for an assignment in one go, without paging. It fetches the annotations
     * mentioned to DrawingActivity.mentionedUserId on this space content and, unless the Me filter
     * is active, that user's own assignment annotations. Both come from the server, nothing is
     * read from the local store, and onPostExecute always binds a new adapter.
     */
    public class GetAnnotationForAssignment extends AsyncTask<String, String, String> {
        ServerRequests sr;
        int type;
        boolean online = false;

        public GetAnnotationForAssignment(int type) {
            LOG.info("Getting annotations for assignment");
            this.type = type;
            sr = new ServerRequests(ctx);
            if (showRefreshingFeedsDialog) {
                feederProgressDialog = ProgressDialog.show(ctx,
                        getString(R.string.refreshingFeeds), getString(
                                R.string.pleaseWait
                        ), true, true);
            }
        }

        @Override
        protected String doInBackground(String... params) {
            LOG.trace("doInBackground started");
            try {
                slctedAnnots = new ArrayList<AnnotationEntity>();
                List<AnnotationEntity> myAssignAnnots = new ArrayList<AnnotationEntity>();

                // Requests use the space content ID instead of the server content ID used
                // elsewhere. When it is blank or the server is unreachable, slctedAnnots ends up
                // holding whatever othersAllAnnots held before.
                if (content.getSpaceContentID() != null
                        && !content.getSpaceContentID().trim().isEmpty() && sr.isAlive()) {
                    myAssignAnnots = sr.getAnnotationsMentionedToUserByUserId(
                            DrawingActivity.mentionedUserId, content.getSpaceContentID()
                    );
                    if (myAssignAnnots != null) {
                        LOG.trace(String.format(
                                "myAnnots size: %d , myAnnots: %s",
                                myAssignAnnots.size(),
                                myAssignAnnots.toString()));
                    }

                    // Under FILTER_ME othersAllAnnots is not fetched again. The Me handler and
                    // showMe empty it beforehand, so only the mentioned annotations remain and
                    // see-more is hidden.
                    if (currentFilter != FILTER_ME) {
                        othersAllAnnots = sr.getUserAnnotaionsOnAssignment(
                                DrawingActivity.mentionedUserId,
                                content.getSpaceContentID()
                        );
                        if (othersAllAnnots != null) {
                            LOG.trace(String.format(
                                    "othersAllAnnots size: %d , othersAllAnnots: %s",
                                    othersAllAnnots.size(),
                                    othersAllAnnots.toString()));
                        }
                    }
                    online = true;
                }
                if (othersAllAnnots.size() > 0)
                    slctedAnnots.addAll(othersAllAnnots);
                if (myAssignAnnots.size() > 0)
                    slctedAnnots.addAll(myAssignAnnots);

                Collections.sort(slctedAnnots, AnnotationEntity.annotsComparator);

            } catch (Exception e) {
                LOG.warn("Warning", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            LOG.trace("onPostExecute started");

            super.onPostExecute(result);
            if (feederProgressDialog != null)
                feederProgressDialog.dismiss();
            listView.setVisibility(View.VISIBLE);
            favList.setVisibility(View.GONE);
            allAnnots = slctedAnnots;

            try {
                if (progressSeemore != null && progressSeemore.getVisibility() == View.VISIBLE) {
                    progressSeemore.setVisibility(View.GONE);
                }
            } catch (final IllegalArgumentException e) {
                LOG.error("ProgressBar - progressSeemore - IllegalArgumentException : " + e);
            } catch (final Exception e) {
                LOG.error("ProgressBar - progressSeemore - Exception : " + e);
            }

            if (othersAllAnnots.size() == 0) {
                try {
                    if (footer != null && footer.getVisibility() == View.VISIBLE) {
                        footer.setVisibility(View.GONE);
                    }
                } catch (final IllegalArgumentException e) {
                    LOG.error("footer - IllegalArgumentException : " + e);
                } catch (final Exception e) {
                    LOG.error("footer - Exception : " + e);
                }
            }
            if (!online && content.getSpaceContentID() != null) {
                AlertBuilder.showToast(ctx, getString(R.string.noInternetPlsCheckSF));
            }
            LOG.debug(String.format(
                    "slctedAnnots size: %d",
                    slctedAnnots.size()));
            LOG.debug(String.format(
                    "allAnnots size: %d",
                    allAnnots.size()));

            adapter = new AllAnnotsListAdapter(
                    ctx, slctedAnnots, type, txtUserFilter,
                    btnFilterAll, btnFilterPage, btnUserFilter,
                    btnFilterType);
            listView.setPadding(9, 0, 0, 0);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);

            LOG.info("finished getting annotations");
        }

    }

    /**
     * Loads the page filter. Batch 0 starts from the locally stored annotations on that page and
     * adds server batch 0; later batches append to the current slctedAnnots. Unless the activity
     * is already finishing, the constructor shows a filtering dialog that the user can't cancel.
     */
    public class GetAnnotationsOnPage extends AsyncTask<String, String, String> {
        int pageNum;
        String contentID;
        Boolean isAlive = false;
        /**
         * Copy of the batch index taken at construction. It shadows the fragment field of the same
         * name, so further taps don't change which batch this task fetches.
         */
        int seeMoreCountFilter;

        public GetAnnotationsOnPage(int pageNum, String contentID, int filterSeeMoreCount) {
            LOG.info(String.format(
                    " getting annotations on page: %d",
                    pageNum));
            this.pageNum = pageNum;
            this.contentID = contentID;
            seeMoreCountFilter = filterSeeMoreCount;
            if (!getActivity().isFinishing())
                filteringPd = ProgressDialog.show(
                        ctx, getString(
                                R.string.filteringFeeds), getString(
                                R.string.pleaseWait
                        ), true, false);
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                LOG.trace("doInBackground started");
                // Reads its own content record by ID instead of the fragment's field. The server
                // call also sends the current user's ID and the batch index.
                Content content = nav.getContentByLocalID(Integer
                        .parseInt(this.contentID));
                if (content.getServerContentID() != null && !content.getServerContentID().trim().isEmpty() && sr.isAlive()) {

                    othersAllAnnots = sr
                            .getAnnotationsOnPage(content.getServerContentID().trim(),
                                    pageNum, BuddyPreferences.getUserID(), seeMoreCountFilter,
                                    10, String.valueOf(parentSpace.getLocalSpaceId()));
                    if (othersAllAnnots != null) {
                        LOG.trace(String.format(
                                "othersAllAnnots size: %d , othersAllAnnots: %s",
                                othersAllAnnots.size(),
                                othersAllAnnots.toString()));
                    }
                    // isAlive becomes true only once the request has run; if it stays false,
                    // onPostExecute shows the offline toast.
                    isAlive = true;
                }
                // Batch 0 replaces the list with the local rows stored under
                // String.valueOf(pageNum). Later batches append server rows to the list the
                // adapter already shows and sort it, so onPostExecute only has to notify the
                // adapter.
                if (seeMoreCountFilter == 0)
                    slctedAnnots = nav
                            .getAnnotationByPageNum(contentID, String.valueOf(pageNum));
                // A null server result is skipped here and in the footer check.
                if (othersAllAnnots != null && othersAllAnnots.size() > 0)
                    slctedAnnots.addAll(othersAllAnnots);
                Collections.sort(slctedAnnots, AnnotationEntity.annotsComparator);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            LOG.trace("onPostExecute started");
            if (filteringPd != null)
                try {
                    if (filteringPd != null && filteringPd.isShowing()) {
                        filteringPd.dismiss();
                    }
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final Exception e) {
                    e.printStackTrace();
                } finally {
                    filteringPd = null;
                }

            if (!isAlive) {
                Toast.makeText(ctx,
                        getString(R.string.noInternetPlsCheckSF),
                        Toast.LENGTH_SHORT).show();
            }
            try {
                if (progressSeemore != null && progressSeemore.getVisibility() == View.VISIBLE) {
                    progressSeemore.setVisibility(View.GONE);
                }
            } catch (final IllegalArgumentException e) {
                LOG.error("ProgressBar - progressSeemore - IllegalArgumentException : " + e);
            } catch (final Exception e) {
                LOG.error("ProgressBar - progressSeemore - Exception : " + e);
            }
            if (othersAllAnnots != null && othersAllAnnots.size() == 0) {
                try {
                    if (footer != null && footer.getVisibility() == View.VISIBLE) {
                        footer.setVisibility(View.GONE);
                    }
                } catch (final IllegalArgumentException e) {
                    LOG.error("footer - IllegalArgumentException : " + e);
                } catch (final Exception e) {
                    LOG.error("footer - Exception : " + e);
                }
            }
            LOG.trace(String.format(
                    "slctedAnnots size: %d",
                    slctedAnnots.size()));
            // Batch 0 binds a new adapter with the current tab code; later batches notify the
            // existing one.
            if (seeMoreCountFilter == 0) {
                adapter = new AllAnnotsListAdapter(
                        ctx, slctedAnnots, currentTab, txtUserFilter,
                        btnFilterAll, btnFilterPage, btnUserFilter,
                        btnFilterType
                );
                listView.setPadding(9, 0, 0, 0);
                listView.setAdapter(adapter);
                listView
                        .setOnItemClickListener(itemClickListener);

            } else {
                adapter.notifyDataSetChanged();
            }
            LOG.info(String.format(
                    "finished getting annotations on page: %d",
                    pageNum));
        }

    }

    /**
     * Local-only load of the current user's annotations on the content, with no dialog and no
     * server request. Both callers pass batch 0 and an emptied othersAllAnnots, so onPostExecute
     * binds a new adapter and hides see-more.
     */
    private class GetContentMyFeeds extends
            AsyncTask<String, String, Boolean> {
        String contentID;
        int seeMoreCountFilter;

        public GetContentMyFeeds(String contentID, int filterSeeMoreCount) {
            this.contentID = contentID;
            seeMoreCountFilter = filterSeeMoreCount;
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            LOG.trace("doInBackground started");
            slctedAnnots = nav.getAnnotationByContentIDForUser(contentID);
            // Server rows are appended only if a caller left some in othersAllAnnots.
            if (othersAllAnnots != null && othersAllAnnots.size() > 0)
                slctedAnnots.addAll(othersAllAnnots);
            Collections.sort(slctedAnnots, AnnotationEntity.annotsComparator);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            LOG.trace("onPostExecute started");
            // allAnnots becomes this same list, so refreshSocialFeeder's in-memory user and type
            // filters then start from the user's own rows until the dialog reloads the full set.
            allAnnots = slctedAnnots;

            try {
                if (progressSeemore != null && progressSeemore.getVisibility() == View.VISIBLE) {
                    progressSeemore.setVisibility(View.GONE);
                }
            } catch (final IllegalArgumentException e) {
                LOG.error("ProgressBar - progressSeemore - IllegalArgumentException : " + e);
            } catch (final Exception e) {
                LOG.error("ProgressBar - progressSeemore - Exception : " + e);
            }
            if (othersAllAnnots != null && othersAllAnnots.size() == 0) {
                try {
                    if (footer != null && footer.getVisibility() == View.VISIBLE) {
                        footer.setVisibility(View.GONE);
                    }
                } catch (final IllegalArgumentException e) {
                    LOG.error("footer - IllegalArgumentException : " + e);
                } catch (final Exception e) {
                    LOG.error("footer - Exception : " + e);
                }
            }
            LOG.trace(String.format(
                    "slctedAnnots size: %d",
                    slctedAnnots.size()));

            if (seeMoreCountFilter == 0) {
                adapter = new AllAnnotsListAdapter(
                        ctx, slctedAnnots, currentTab, txtUserFilter,
                        btnFilterAll, btnFilterPage, btnUserFilter,
                        btnFilterType);
                listView.setPadding(9, 0, 0, 0);
                listView.setAdapter(adapter);
                listView
                        .setOnItemClickListener(itemClickListener);

            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the saved type choices to allAnnots again on refresh. Each row's trimmed type
     * decides its group: HighLight, StrikeOut, Squiggly and Underline count as highlights,
     * Bookmark as a bookmark, and any other type as a note. Kept rows stay in allAnnots order, and
     * onPostExecute sorts and binds them.
     */
    private class RefreshAnnotsByType extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // With no saved types, slctedAnnots is left unchanged and is only sorted and rebound.
            if (filteredTypes.size() != 0) {
                slctedAnnots = new ArrayList<AnnotationEntity>();
                boolean isNote = false, isHighlight = false, isBookmark = false;

                // The chosen labels are first folded into three flags, so each row is classified
                // once.
                for (int i = 0; i < filteredTypes.size(); i++) {
                    if (filteredTypes.get(i).equals(
                            getString(R.string.notes))) {
                        isNote = true;
                    } else if (filteredTypes.get(i).equals(
                            getString(R.string.highlights))) {
                        isHighlight = true;
                    } else if (filteredTypes.get(i).equals(
                            getString(R.string.bookmarks))) {
                        isBookmark = true;
                    }
                }

                // Example: with notes and bookmarks chosen, a Bookmark row is kept by the middle
                // branch, an Underline row reaches the last branch and is dropped, and a row of
                // any other type is kept by the first branch.
                for (int j = 0; j < allAnnots.size(); j++) {
                    if (!allAnnots.get(j).getType().trim()
                            .equals("HighLight")
                            && !allAnnots.get(j).getType().trim()
                            .equals("StrikeOut")
                            && !allAnnots.get(j).getType().trim()
                            .equals("Squiggly")
                            && !allAnnots.get(j).getType().trim()
                            .equals("Underline")
                            && !allAnnots.get(j).getType().trim()
                            .equals("Bookmark")) {
                        if (isNote) {
                            slctedAnnots.add(allAnnots.get(j));
                        }
                    } else if (!allAnnots.get(j).getType().trim()
                            .equals("HighLight")
                            && !allAnnots.get(j).getType().trim()
                            .equals("StrikeOut")
                            && !allAnnots.get(j).getType().trim()
                            .equals("Squiggly")
                            && !allAnnots.get(j).getType().trim()
                            .equals("Underline")) {
                        if (allAnnots.get(j).getType().trim()
                                .equals("Bookmark")) {
                            if (isBookmark) {
                                slctedAnnots.add(allAnnots.get(j));
                            }

                        }
                    } else {
                        if (isHighlight) {
                            slctedAnnots.add(allAnnots.get(j));
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Collections.sort(slctedAnnots, AnnotationEntity.annotsComparator);
            adapter = new AllAnnotsListAdapter(
                    ctx, slctedAnnots, currentTab, txtUserFilter,
                    btnFilterAll, btnFilterPage, btnUserFilter,
                    btnFilterType);
            listView.setPadding(9, 0, 0, 0);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Loads the references tab. When the current user owns the content, the list is their own
     * locally stored annotations in one piece; otherwise it is the owner's public annotations,
     * fetched from the server in batches and appended to slctedAnnots. Both paths need
     * sr.isAlive(); when offline, onPostExecute only shows a must-be-online toast. The constructor
     * shows a cancelable loading dialog stored in progD.
     */
    private class GetContentOwnerFeeds extends
            AsyncTask<String, String, Boolean> {

        List<AnnotationEntity> contentAnnots;
        String contentID;
        int pageNum;

        public GetContentOwnerFeeds(String contentID, int pageNum) {
            LOG.info("Getting Content Owner Feeds ");
            this.contentID = contentID;
            this.pageNum = pageNum;
            progD = ProgressDialog.show(
                    ctx,
                    getString(R.string.loading),
                    getString(R.string.pleaseWait), true, true);
            contentAnnots = new ArrayList<AnnotationEntity>();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            LOG.trace("doInBackground started");
            if (sr.isAlive()) {
                Content content = nav.getContentByLocalID(Integer
                        .parseInt(this.contentID));
                contentAnnots = new ArrayList<AnnotationEntity>();
                // In the owner path pageNum is not used and contentAnnots stays empty, so
                // onPostExecute hides see-more.
                if (content.getContentOwner().equals(
                        BuddyPreferences.getUserID())) {
                    slctedAnnots = nav
                            .getAnnotationByContentIDForUser(contentID);
                } else {
                    // Batches are requested by owner ID and batch index. Callers empty
                    // slctedAnnots before batch 0, so batch 0 holds server rows only.
                    contentAnnots = sr
                            .getUserPublicAnnotationsOnContentPaged(
                                    content.getServerContentID(),
                                    content.getContentOwner(), pageNum, "10",
                                    String.valueOf(parentSpace
                                            .getLocalSpaceId()));
                    if (contentAnnots != null && contentAnnots.size() > 0)
                        slctedAnnots.addAll(contentAnnots);
                }
                Collections.sort(slctedAnnots, AnnotationEntity.annotsComparator);
                LOG.trace("doInBackground ended with result: true");
                return true;
            } else {
                LOG.trace("doInBackground ended with result: false");
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            LOG.trace("onPostExecute started");
            if (progD != null)
                try {
                    if (progD != null && progD.isShowing()) {
                        progD.dismiss();
                    }
                } catch (final IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (final Exception e) {
                    e.printStackTrace();
                } finally {
                    progD = null;
                }
            try {
                if (progressSeemore != null && progressSeemore.getVisibility() == View.VISIBLE) {
                    progressSeemore.setVisibility(View.GONE);
                }
            } catch (final IllegalArgumentException e) {
                LOG.error("ProgressBar - progressSeemore - IllegalArgumentException : " + e);
            } catch (final Exception e) {
                LOG.error("ProgressBar - progressSeemore - Exception : " + e);
            }

            if (result) {
                if (contentAnnots != null && contentAnnots.size() == 0) {
                    try {
                        if (footer != null && footer.getVisibility() == View.VISIBLE) {
                            footer.setVisibility(View.GONE);
                        }
                    } catch (final IllegalArgumentException e) {
                        LOG.error("footer - IllegalArgumentException : " + e);
                    } catch (final Exception e) {
                        LOG.error("footer - Exception : " + e);
                    }
                }
                // Batch 0 binds a new adapter and reveals refList, which the tab handler hid.
                // Later batches, already appended in doInBackground, are shown by notifying the
                // adapter.
                if (pageNum == 0) {
                    adapter = new AllAnnotsListAdapter(
                            ctx, slctedAnnots, currentTab, txtUserFilter,
                            btnFilterAll, btnFilterPage, btnUserFilter,
                            btnFilterType);
                    refList.setPadding(9, 0, 0, 0);
                    refList.setVisibility(View.VISIBLE);
                    refList.setAdapter(adapter);
                    refList.setOnItemClickListener(itemClickListener);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(ctx,
                        getString(R.string.mustBeOnlineReferences),
                        Toast.LENGTH_SHORT).show();
            }
            LOG.info("finished getting content owner feeds");
        }
    }

    /**
     * Dialog shared by the user and type filters: the filter code passed in picks the mode, and
     * the type list is null in user mode. It first reloads allAnnots in full and then offers the
     * distinct users or the type labels. Its Filter button rebuilds slctedAnnots from allAnnots,
     * binds a new adapter and, in user mode, redraws only those annotations on the host.
     */
    public class UserTypeFilterFeederDialog extends Dialog {
        private Button btnFilter;
        List<String> annotationTypes;
        ListView dialogListView;
        UserLabelFiltersAdapter filterAdapter;
        ProgressBar progressBar;

        protected UserTypeFilterFeederDialog(final Context context, final List<String> annotationTypeList, final List<AnnotationEntity> annotsList,
                                             final int currentFilter, final int theme) {
            super(context, theme);
            annotationTypes = annotationTypeList;
            View view = LayoutInflater.from(context).inflate(
                    R.layout.user_filter_dialog, null);

            // The panel is centred with the background dimmed by half and, in landscape, offset by
            // 20 along y; tapping outside it cancels it.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.gravity = Gravity.CENTER;
            if (ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                lp.y = 20;
            }
            lp.dimAmount = 0.5f;
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            this.setCanceledOnTouchOutside(true);
            setContentView(view, lp);
            progressBar = (ProgressBar) view
                    .findViewById(R.id.userTypeFilterPrgoress);
            dialogListView = (ListView) view
                    .findViewById(R.id.filterList);
            btnFilter = (Button) view.findViewById(R.id.btnFilter);
            // Filter stays disabled until GetAnnotationsForUserTypeFilter has built filterAdapter,
            // which the click handler dereferences.
            btnFilter.setEnabled(false);
            TextView txtFilterTitle = (TextView) view
                    .findViewById(R.id.txtFilterTitle);
            TextView txtFilterMessage = (TextView) view
                    .findViewById(R.id.txtFilterMessage);
            // Started only after progressBar, dialogListView and btnFilter are assigned, because
            // its constructor and onPostExecute use them. onPostExecute runs later on the UI
            // thread, after this constructor has finished.
            new GetAnnotationsForUserTypeFilter(ALLANNOTS).execute();
            final EditText inputSearch = (EditText) findViewById(R.id.etInputSearch);
            LinearLayout inputSearchBar = (LinearLayout) findViewById(R.id.inputSearchBar);
            if (currentFilter == FILTER_USER) {
                inputSearch.setVisibility(View.VISIBLE);
                inputSearchBar.setVisibility(View.VISIBLE);
                txtFilterTitle.setText(getString(R.string.userName));
                txtFilterMessage
                        .setText(getString(R.string.plsSelectUserAnnots));
            } else if (currentFilter == FILTER_TYPE) {
                inputSearch.setVisibility(View.GONE);
                inputSearchBar.setVisibility(View.GONE);
                txtFilterTitle.setText(getString(R.string.type));
                txtFilterMessage.setText(getString(R.string.plsSelectAnnotType));
            }

            // The search box is shown only in user mode; once the adapter exists, typed text
            // narrows its list through the adapter's Filter.
            inputSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

                    if (filterAdapter != null)
                        // When user changed the Text
                        filterAdapter.getFilter().filter(cs);
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });

            final int currentFilterFinal = currentFilter;
            btnFilter.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // allAnnots here is the full set that the dialog's task loaded, not the list
                    // shown when the dialog opened.
                    List<AnnotationEntity> annotsFinal = allAnnots;

                    if (currentFilterFinal == FILTER_USER) {
                        // Confirming with nothing selected dismisses the dialog without touching
                        // the list or the saved choices.
                        if (filterAdapter.getFilteredUsers().size() == 0) {
                            dismiss();
                            return;
                        } else {
                            filteredUsers = new ArrayList<User>();
                            LOG.debug(String.format(
                                    "annotsFinal size: %d",
                                    annotsFinal.size()));
                            filteredUsers = filterAdapter
                                    .getFilteredUsers();
                            LOG.debug(String.format(
                                    "Filtered users size: %d",
                                    filterAdapter
                                            .getFilteredUsers()
                                            .size()));
                            if (filteredUsers.size() != 0) {
                                slctedAnnots = new ArrayList<AnnotationEntity>();
                                boolean isOtherUserSelected = false;
                                for (int i = 0; i < filteredUsers
                                        .size(); i++) {
                                    for (int j = 0; j < annotsFinal
                                            .size(); j++) {
                                        if (filteredUsers
                                                .get(i)
                                                .getUserID()
                                                .trim()
                                                .equals(annotsFinal
                                                        .get(j)
                                                        .getUserID()
                                                        .trim())) {
                                            // A row counts as another user's when its ID differs
                                            // from the current user's, ignoring case. A single
                                            // such row puts the PDF or HTML host into
                                            // MODE_SHOW_OTHER_USER_ANNOTS, and none returns it to
                                            // mode 0; the image and video hosts have no mode
                                            // switch.
                                            if (!annotsFinal.get(j).getUserID().equalsIgnoreCase(
                                                    BuddyPreferences
                                                            .getUserID())) {
                                                isOtherUserSelected = true;
                                            }
                                            slctedAnnots
                                                    .add(annotsFinal
                                                            .get(j));
                                        }
                                    }
                                }

                                if (isOtherUserSelected) {
                                    if (actEnum == Activities.PDF && mDocView != null) {
                                        mDocView.setShowAnnotationsMode(MODE_SHOW_OTHER_USER_ANNOTS);
                                    } else if (actEnum == Activities.HTML && annotationView != null) {
                                        ((AnnotationView) annotationView).setShowAnnotationsMode(MODE_SHOW_OTHER_USER_ANNOTS);
                                    }
                                } else {
                                    if (actEnum == Activities.PDF && mDocView != null) {
                                        mDocView.setShowAnnotationsMode(0);
                                    } else if (actEnum == Activities.HTML && annotationView != null) {
                                        ((AnnotationView) annotationView).setShowAnnotationsMode(0);
                                    }
                                }
                            }
                        }
                    } else if (currentFilterFinal == FILTER_TYPE) {
                        // As in user mode, confirming with no label selected dismisses the dialog
                        // and keeps the previous list and choices.
                        if (filterAdapter.getFilteredLabels().size() == 0) {
                            dismiss();
                            return;
                        } else {
                            filteredTypes = new ArrayList<String>();
                            LOG.debug(String.format(
                                    "Filtered types size: %d",
                                    filterAdapter
                                            .getFilteredLabels()
                                            .size()));
                            filteredTypes = filterAdapter
                                    .getFilteredLabels();
                            if (filteredTypes.size() != 0) {
                                slctedAnnots = new ArrayList<AnnotationEntity>();

                            }
                            // filterAnnotsByType appends matches to the emptied slctedAnnots; the
                            // sort below then interleaves the per-type groups.
                            filterAnnotsByType();
                        }
                    }
                    LOG.debug(String.format(
                            "slctedAnnots size: %d",
                            slctedAnnots.size()));

                    Collections.sort(slctedAnnots, AnnotationEntity.annotsComparator);
                    adapter = new AllAnnotsListAdapter(
                            ctx, slctedAnnots, currentTab, txtUserFilter,
                            btnFilterAll, btnFilterPage, btnUserFilter,
                            btnFilterType);
                    listView.setPadding(9, 0, 0, 0);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(itemClickListener);
                    adapter.notifyDataSetChanged();
                    // User mode also redraws the host so that only the chosen users' annotations
                    // appear; the type filter changes only the list.
                    if (currentFilterFinal == FILTER_USER) {
                        drawSelectedUsersAnnotations();
                    }
                    dismiss();
                }

            });
        }

        /**
         * Refills allAnnots for the dialog with every local annotation on the content plus server
         * batch 0, then builds filterAdapter. Only ALLANNOTS, which the dialog always passes, does
         * any work.
         */
        public class GetAnnotationsForUserTypeFilter extends
                AsyncTask<String, String, String> {
            ServerRequests sr;
            int type;

            public GetAnnotationsForUserTypeFilter(int type) {
                LOG.info("Getting annotations for UserTypeFilter");
                this.type = type;
                sr = new ServerRequests(ctx);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(String... params) {
                LOG.trace("GetAnnotationsForUserTypeFilter doInBackground started");
                try {
                    switch (type) {
                        case ALLANNOTS:
                            // This reload replaces allAnnots while the dialog is open.
                            // slctedAnnots stays the list the feeder's adapter shows, which item
                            // clicks index, until Filter rebuilds both.
                            allAnnots = new ArrayList<AnnotationEntity>();
                            allAnnots = nav
                                    .getAnnotationByContentID(localContentID);

                            // Same server condition as GetAnnotations; when the request is
                            // skipped, othersAllAnnots keeps its previous value and is merged as
                            // it is.
                            if (content.getServerContentID() != null && !content.getServerContentID().trim().isEmpty() && sr.isAlive()) {
                                othersAllAnnots = sr.getAnnotationsOnContentByType(
                                        content.getServerContentID().trim(), 0,
                                        "10000", "All", String.valueOf(
                                                parentSpace.getLocalSpaceId())
                                );
                                if (othersAllAnnots != null) {
                                    LOG.trace(String.format(
                                            "othersAllAnnots size: %d , othersAllAnnots: %s",
                                            othersAllAnnots.size(),
                                            othersAllAnnots.toString()));
                                }
                            }
                            if (othersAllAnnots.size() > 0)
                                allAnnots.addAll(othersAllAnnots);
                            Collections.sort(allAnnots, AnnotationEntity.annotsComparator);
                            break;
                        case NOTES:
                            break;
                        case BOOKMARKS:
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LOG.warn("Warning", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                LOG.trace("GetAnnotationsForUserTypeFilter onPostExecute started");

                super.onPostExecute(result);
                progressBar.setVisibility(View.GONE);

                switch (type) {
                    case ALLANNOTS:
                        LOG.debug(String.format(
                                "slctedAnnots size: %d",
                                slctedAnnots.size()));
                        LOG.debug(String.format(
                                "allAnnots size: %d",
                                allAnnots.size()));

                        // one entry per distinct user
                        List<User> allUsersList = new ArrayList<User>();
                        // Collects the distinct users by trimmed ID, in order of first appearance
                        // in the sorted pool, each keeping the name from its first row. For
                        // example, rows with IDs "7", "9" and "7 " give two entries.
                        for (int i = 0; i < allAnnots.size(); i++) {
                            User tempUser = new User();
                            tempUser.setUserID(allAnnots.get(i)
                                    .getUserID());
                            tempUser.setUserName(allAnnots.get(i).getUserName());
                            boolean isFound = false;
                            for (int j = 0; j < allUsersList.size(); j++) {
                                if (allUsersList.get(j).getUserID().trim()
                                        .equals(allAnnots.get(i).getUserID().trim())) {
                                    isFound = true;
                                    break;
                                }
                            }
                            if (!isFound)
                                allUsersList.add(tempUser);
                        }

                        // The adapter receives the distinct users, the type labels (null in user
                        // mode), the mode and the previous user choices.
                        filterAdapter = new UserLabelFiltersAdapter(ctx, allUsersList, annotationTypes, currentFilter, filteredUsers);
                        dialogListView.setAdapter(filterAdapter);
                        break;
                    case NOTES:
                        break;
                    case BOOKMARKS:
                        break;
                    default:
                        break;
                }
                // Enabled in both modes once the adapter exists.
                btnFilter.setEnabled(true);
                LOG.info("GetAnnotationsForUserTypeFilter finished");

            }
        }
    }

    /**
     * Clears the host drawing and draws only slctedAnnots. Every annotation of the content is
     * marked "undrawn" in the store, AnnotationManager is reset and its listener notified, and
     * then DrawingFactory draws each selected row on the PDF, image or HTML view. There is no
     * branch for the video host.
     */
    private void drawSelectedUsersAnnotations() {
        if (localContentID != null) {
            nav.updateAnnotationVisiblityStatusForContent(localContentID, "undrawn");
        }
        AnnotationManager.getInstance(ctx).resetAnnotations();
        AnnotationManager.getInstance(ctx).updateListner.onAnnotationUpdate();
        LOG.debug("current type %s" + actEnum.toString());
        LOG.debug("selected annotations size %d" + slctedAnnots.size());
        if (actEnum == Activities.PDF) {
            if (mDocView != null) {
                for (int j = 0; j < slctedAnnots.size(); j++) {
                    DrawingFactory.DrawAnnotation(ctx,
                            mDocView, slctedAnnots.get(j));
                }
            }

        } else if (actEnum == Activities.Image) {
            if (myImage != null) {
                for (int j = 0; j < slctedAnnots.size(); j++) {

                    DrawingFactory.DrawAnnotation(ctx,
                            myImage, slctedAnnots.get(j));
                }
            }

        } else if (actEnum == Activities.HTML) {
            if (annotationView != null) {
                for (int j = 0; j < slctedAnnots.size(); j++) {

                    DrawingFactory.DrawAnnotation(ctx, annotationView, slctedAnnots.get(j));
                }
            }

        }
    }

    /**
     * Appends to slctedAnnots the rows of allAnnots that match each chosen label, one label at a
     * time, so the rows stay grouped by type until the caller sorts them. The groups use the same
     * trimmed type names as RefreshAnnotsByType: four highlight kinds, Bookmark, and everything
     * else as notes.
     */
    private void filterAnnotsByType() {
        if (filteredTypes.size() != 0) {
            for (int i = 0; i < filteredTypes.size(); i++) {
                for (int j = 0; j < allAnnots.size(); j++) {

                    if (filteredTypes.get(i).equals(getString(R.string.notes))) {
                        if (!allAnnots.get(j).getType().trim()
                                .equals("HighLight")
                                && !allAnnots.get(j).getType().trim()
                                .equals("StrikeOut")
                                && !allAnnots.get(j).getType().trim()
                                .equals("Squiggly")
                                && !allAnnots.get(j).getType().trim()
                                .equals("Underline")
                                && !allAnnots.get(j).getType().trim()
                                .equals("Bookmark")) {
                            slctedAnnots.add(allAnnots.get(j));
                        }
                    } else if (filteredTypes.get(i).equals(
                            getString(R.string.highlights))) {
                        if (allAnnots.get(j).getType().trim()
                                .equals("HighLight")
                                || allAnnots.get(j).getType().trim()
                                .equals("StrikeOut")
                                || allAnnots.get(j).getType().trim()
                                .equals("Squiggly")
                                || allAnnots.get(j).getType().trim()
                                .equals("Underline")) {
                            slctedAnnots.add(allAnnots.get(j));
                        }

                    } else if (filteredTypes.get(i).equals(getString(R.string.bookmarks))) {
                        if (allAnnots.get(j).getType().trim()
                                .equals("Bookmark")) {
                            slctedAnnots.add(allAnnots.get(j));
                        }
                    }
                }
            }
        }
    }

    /**
     * Undoes onCreateView: both receivers are unregistered from the host activity and the Picasso
     * instance is shut down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(myReceiver);
        getActivity().unregisterReceiver(myReceiverRefreshFeeder);
        picasso.shutdown();
    }

    public boolean isAssignmentMode() {
        return assignmentMode;
    }

    /**
     * Read at load time, so a change takes effect with the next showAll, showMe or Me filter load.
     */
    public void setAssignmentMode(boolean assignmentMode) {
        this.assignmentMode = assignmentMode;
    }

    /**
     * Selects the All filter and reloads through showAll, but only on the notes tab; on any other
     * tab only the radio buttons change.
     */
    private void filterAllAction() {
        currentFilter = FILTER_ALL;
        footer.setVisibility(View.VISIBLE);
        btnFilterAll.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.radio_selected));
        btnFilterMe.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.radio_unselected));
        btnFilterPage.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.radio_unselected));
        btnUserFilter.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.radio_unselected));
        btnFilterType.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.radio_unselected));
        switch (currentTab) {
            case ALLANNOTS:
                showAll();
                break;
            default:
                break;
        }
    }
}
