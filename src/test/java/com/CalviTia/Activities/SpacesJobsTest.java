package com.CalviTia.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.CalviTia.AppTest;
import com.CalviTia.AsyncTasks.GetAllSpacesTask;
import com.CalviTia.DAL.AnnotationsRepository;
import com.CalviTia.DAL.ContentRepository;
import com.CalviTia.DAL.FavoritesRepository;
import com.CalviTia.Entities.Space;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Managers.SessionManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.DigestHttpCon;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.NewUploadUtils;
import com.CalviTia.Utils.SerializeDeSerialize;
import com.CalviTia.Utils.SpaceViewHelper;
import com.CalviTia.buddy.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** The spaces jobs on a tablet screen, so the tiles of a few label groups fit without scrolling. */
@Config(qualifiers = "w800dp-h1280dp")
public class SpacesJobsTest extends AppTest {

	/** The network is up. */
	@Before
	public void onlineDevice() throws Exception {
		online();
	}

	@Test
	public void b1_gridListsMySpacesAndSharedWithMe() throws Exception {
		Store.User me = signedIn(2);
		Store.User other = teacher();
		server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		server().store().addSpace(other.id, other.mySpaces, "Poems", 0).userShares.put(me.id, 6200L);

		SpacesMainGridView grid = openGrid();
		List<String> shown = tiles(grid);
		assertTrue(shown.toString(), shown.contains("Algebra") && shown.contains("Poems"));
	}

	@Test
	public void b2_tapOnATileOpensTheSpaceTabs() throws Exception {
		Store.User me = signedIn(2);
		server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		FeedsNewActivity feeds = openSpace(openGrid(), "Algebra");
		assertEquals("Algebra", ((TextView) feeds.findViewById(R.id.spacesBrowseTitle)).getText().toString());
		feeds.findViewById(R.id.btnBrowse).performClick();
		started(feeds, SpaceBrowseExpandableActivity.class);
	}

	@Test
	public void b2_tabsOfASpaceNoLongerHereClose() throws Exception {
		signedIn(2);
		ActivityController<FeedsNewActivity> feeds = Robolectric.buildActivity(FeedsNewActivity.class,
				new Intent().putExtra("spaceID", "999999")).create();
		assertTrue(feeds.get().isFinishing());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "finishTabs".equals(i.getAction())));
		feeds.destroy();
	}

	@Test
	public void b3_checkForUpdatesBringsASpaceSharedMeanwhile() throws Exception {
		Store.User me = signedIn(2);
		Store.User other = teacher();
		server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		startQueues();
		SpacesMainGridView grid = openGrid();
		Store.Space poems = server().store().addSpace(other.id, other.mySpaces, "Poems", 0);
		poems.userShares.put(me.id, 6200L);
		server().store().event(me.sharedRoot, "ShareSpace/" + poems.id, other.id, me.id);
		grid.findViewById(R.id.radioAll).performClick();
		waitFor("shared space on the grid", () -> tiles(grid).contains("Poems"));
	}

	@Test
	public void b4_createSpaceIsStoredLocallyFirst() throws Exception {
		Store.User me = signedIn(2);
		createSpace(openGrid(), "Geometry");
		assertNull(named("Geometry", me.mySpaces));
	}

	@Test
	public void b6_publishSendsTheSpaceToTheServer() throws Exception {
		Store.User me = signedIn(2);
		startQueues();
		SpacesMainGridView grid = openGrid();
		createSpace(grid, "Geometry");
		longPress(grid, "Geometry");
		grid.findViewById(R.id.btnPublishSpace).performClick();
		waitFor("size dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("space on the server", () -> named("Geometry", me.mySpaces) != null);
		Store.Space s = named("Geometry", me.mySpaces);
		assertEquals("Maths", s.label);
		assertEquals("Angles", s.objective);
	}

	@Test
	public void b5_editReachesTheServerAndKeepsTheType() throws Exception {
		Store.User me = signedIn(2);
		Store.Space s = server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		s.type = 3;
		s.objective = "Sums";
		s.label = "Maths";
		startQueues();
		SpacesMainGridView grid = openGrid();
		longPress(grid, "Algebra");
		grid.findViewById(R.id.btnEditSpace).performClick();
		CreateSpaceDialog<?> dialog = Robolectric.buildActivity(CreateSpaceDialog.class,
				started(grid, CreateSpaceDialog.class)).setup().get();
		((TextView) dialog.findViewById(R.id.spaceName)).setText("Algebra II");
		((TextView) dialog.findViewById(R.id.spaceObj)).setText("Equations");
		((TextView) dialog.findViewById(R.id.autoCompleteTextViewLabel)).setText("Numbers");
		button(dialog.getWindow().getDecorView(), "Save").performClick();
		waitFor("edited on the server", () -> s.name.equals("Algebra II") && s.objective.equals("Equations")
				&& s.label.equals("Numbers"));
		waitFor("renamed tile", () -> tiles(grid).contains("Algebra II"));
		assertEquals(3, Navigator.getInstance(app).getSpaceByServerID(String.valueOf(s.id)).getSpaceType());
	}

	@Test
	public void b7_unpublishRemovesTheServerCopyOnly() throws Exception {
		Store.User me = signedIn(2);
		Store.Space s = server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		startQueues();
		SpacesMainGridView grid = openGrid();
		longPress(grid, "Algebra");
		grid.findViewById(R.id.btnUnpublishSpace).performClick();
		waitFor("gone from the server", () -> !server().store().spaces.containsKey(s.id));
		assertTrue(tiles(grid).contains("Algebra"));
	}

	@Test
	public void b8_deleteRemovesTheSpaceHereAndOnTheServer() throws Exception {
		Store.User me = signedIn(2);
		Store.Space s = server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		startQueues();
		SpacesMainGridView grid = openGrid();
		longPress(grid, "Algebra");
		grid.findViewById(R.id.btnDeleteSpace).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteConfBTN).performClick();
		waitFor("gone from the server", () -> !server().store().spaces.containsKey(s.id));
		waitFor("gone from the grid", () -> !tiles(grid).contains("Algebra"));
	}

	@Test
	public void b9_leaveASharedSpace() throws Exception {
		Store.User me = signedIn(2);
		Store.Space poems = server().store().addSpace(teacher().id, 0, "Poems", 0);
		poems.userShares.put(me.id, 6200L);
		startQueues();
		FeedsNewActivity feeds = openSpace(openGrid(), "Poems");
		feeds.findViewById(R.id.btnMenu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnLeaveSpace).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("left on the server", () -> !poems.userShares.containsKey(me.id));
		waitFor("space closed", feeds::isFinishing);
	}

	@Test
	public void b10_shareWithAGroupAndTakeItBack() throws Exception {
		Store.User me = signedIn(2);
		Store.Space s = server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		SpacesMainGridView grid = openGrid();
		tileView(grid, "Algebra").findViewById(R.id.btnShareSpaceIcon).performClick();
		SharePopupActivity share = Robolectric.buildActivity(SharePopupActivity.class,
				started(grid, SharePopupActivity.class)).setup().get();
		((TextView) share.findViewById(R.id.etInputSearchShare)).setText("Grade 1");
		waitFor("group found", () -> row(share, "Grade 1") != null);
		row(share, "Grade 1").findViewById(R.id.btnAddShare).performClick();
		waitFor("shared on the server", () -> s.groupShares.containsKey(3));
		waitFor("remove offered", () -> row(share, "Grade 1").findViewById(R.id.btnRemoveShare).isShown());
		row(share, "Grade 1").findViewById(R.id.btnRemoveShare).performClick();
		waitFor("unshared on the server", () -> s.groupShares.isEmpty());
	}

	@Test
	public void b10_searchesTypedAndClearedLeaveNoLoaderThreadsBehind() throws Exception {
		Store.User me = signedIn(2);
		server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		SpacesMainGridView grid = openGrid();
		tileView(grid, "Algebra").findViewById(R.id.btnShareSpaceIcon).performClick();
		SharePopupActivity share = Robolectric.buildActivity(SharePopupActivity.class,
				started(grid, SharePopupActivity.class)).setup().get();
		TextView search = share.findViewById(R.id.etInputSearchShare);
		long before = loaderThreads();
		for (int i = 0; i < 3; i++) {
			search.setText("Grade");
			search.setText("");
		}
		assertTrue(loaderThreads() <= before + 1);
	}

	/** The threads that image loaders (Picasso) start, one per loader. */
	private static long loaderThreads() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
	}

	@Test
	public void b10_shareTwoSpacesWithAPupilFromTheEditBar() throws Exception {
		Store.User me = signedIn(2);
		String surname = "Pupil" + System.nanoTime() % 1000000;
		Store.User pupil = server().store().addUser(surname.toLowerCase(), "secret", surname + "@school.example",
				"Pia", surname, 3, "pupil-device");
		Store.Space a = server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		Store.Space b = server().store().addSpace(me.id, me.mySpaces, "Geometry", 0);
		SpacesMainGridView grid = openGrid();
		longPress(grid, "Algebra");
		tileView(grid, "Geometry").findViewById(R.id.checkBoxSpaces).performClick();
		grid.findViewById(R.id.btnShareSpace).performClick();
		SharePopupActivity share = Robolectric.buildActivity(SharePopupActivity.class,
				started(grid, SharePopupActivity.class)).setup().get();
		((TextView) share.findViewById(R.id.etInputSearchShare)).setText(surname);
		waitFor("pupil found", () -> row(share, surname) != null);
		row(share, surname).findViewById(R.id.btnAddShare).performClick();
		waitFor("both shared", () -> a.userShares.containsKey(pupil.id) && b.userShares.containsKey(pupil.id));
	}

	@Test
	public void b11_starMakesTheSpaceAFavourite() throws Exception {
		Store.User me = signedIn(2);
		Store.Space s = server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		startQueues();
		SpacesMainGridView grid = openGrid();
		tileView(grid, "Algebra").findViewById(R.id.btnAddRemoveFavs).performClick();
		waitFor("favourite on the server", () -> s.favouriteBy.contains(me.id));
		grid.findViewById(R.id.radioFavs).performClick();
		waitFor("in the favourites filter", () -> tiles(grid).contains("Algebra"));
	}

	@Test
	public void b12_spaceSettingsAreKept() throws Exception {
		Store.User me = signedIn(2);
		server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		FeedsNewActivity feeds = openSpace(openGrid(), "Algebra");
		feeds.findViewById(R.id.btnMenu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSettingsMenu).performClick();
		Intent settings = started(feeds, SpaceSettingsActivity.class);
		SpaceSettingsActivity first = Robolectric.buildActivity(SpaceSettingsActivity.class, settings).setup().get();
		CheckBox auto = (CheckBox) first.findViewById(R.id.checkDownloadAutomatically);
		CheckBox push = (CheckBox) first.findViewById(R.id.checkPushNotif);
		boolean autoWas = auto.isChecked(), pushWas = push.isChecked();
		auto.performClick();
		push.performClick();
		SpaceSettingsActivity again = Robolectric.buildActivity(SpaceSettingsActivity.class, settings).setup().get();
		assertEquals(!autoWas, ((CheckBox) again.findViewById(R.id.checkDownloadAutomatically)).isChecked());
		assertEquals(!pushWas, ((CheckBox) again.findViewById(R.id.checkPushNotif)).isChecked());
	}

	@Test
	public void b13_browseListsTheContentsAndSearchesThem() throws Exception {
		Store.User me = signedIn(2);
		Store.Space s = server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		content(me, s, "Fractions").favouriteBy.add(me.id);
		content(me, s, "Decimals");
		content(me, server().store().addSpace(me.id, me.mySpaces, "Poems", 0), "Odes").favouriteBy.add(me.id);
		openSpace(openGrid(), "Poems");
		SpaceBrowseExpandableActivity browse = browse(openSpace(openGrid(), "Algebra"));
		ExpandableListView list = (ExpandableListView) browse.findViewById(R.id.exp_list_contents);
		waitFor("contents", () -> opened(list).containsAll(List.of("Fractions", "Decimals")));
		button(browse.getWindow().getDecorView(), "Search").performClick();
		((TextView) browse.findViewById(R.id.etSearchContent)).setText("Frac");
		waitFor("search result", () -> opened(list).contains("Fractions") && !opened(list).contains("Decimals"));
		browse.findViewById(R.id.radioFavsContent).performClick();
		assertTrue(opened(list).contains("Fractions") && !opened(list).contains("Odes"));
	}

	@Test
	public void b1_filtersMySpacesSharedAndRecent() throws Exception {
		Store.User me = signedIn(2);
		server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		server().store().addSpace(teacher().id, 0, "Poems", 0).userShares.put(me.id, 6200L);
		SpacesMainGridView grid = openGrid();
		grid.findViewById(R.id.radioMySpaces).performClick();
		waitFor("mine only", () -> tiles(grid).contains("Algebra") && !tiles(grid).contains("Poems"));
		grid.findViewById(R.id.radioShared).performClick();
		waitFor("shared only", () -> tiles(grid).contains("Poems") && !tiles(grid).contains("Algebra"));
		grid.findViewById(R.id.radioRecent).performClick();
		waitFor("recent", () -> tiles(grid).containsAll(List.of("Algebra", "Poems")));
		grid.findViewById(R.id.radioUser).performClick();
		ListView users = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.filterList);
		users.getAdapter().getView(0, null, users).findViewById(R.id.CheckBoxFilter).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnFilter).performClick();
		waitFor("by user", () -> tiles(grid).contains("Poems") && !tiles(grid).contains("Algebra"));
	}

	@Test
	public void b3_renameAndDeleteCommandsReachTheGrid() throws Exception {
		Store.User me = signedIn(2);
		Store.User other = teacher();
		Store.Space poems = server().store().addSpace(other.id, 0, "Poems", 0);
		Store.Space stories = server().store().addSpace(other.id, 0, "Stories", 0);
		poems.userShares.put(me.id, 6200L);
		stories.userShares.put(me.id, 6200L);
		startQueues();
		SpacesMainGridView grid = openGrid();
		poems.name = "Sonnets";
		server().store().event(me.sharedRoot, "RenameSpace/" + poems.id + ":Sonnets", other.id, 0);
		server().store().spaces.remove(stories.id);
		server().store().event(me.sharedRoot, "DeleteSpace/" + stories.id, other.id, me.id);
		grid.findViewById(R.id.radioAll).performClick();
		waitFor("renamed and deleted", () -> tiles(grid).contains("Sonnets") && !tiles(grid).contains("Poems")
				&& !tiles(grid).contains("Stories"));
	}

	@Test
	public void b8_deleteKeepingFilesLeavesTheLocalSpace() throws Exception {
		Store.User me = signedIn(2);
		Store.Space s = server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		startQueues();
		SpacesMainGridView grid = openGrid();
		longPress(grid, "Algebra");
		grid.findViewById(R.id.btnDeleteSpace).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.checkBoxKeepFiles).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteConfBTN).performClick();
		waitFor("gone from the server", () -> !server().store().spaces.containsKey(s.id));
		Thread.sleep(1200); // the grid's refresh after "updateUI"
		assertTrue(tiles(grid).contains("Algebra"));
	}

	@Test
	public void b8_deleteKeepingFilesWarnsOfASpaceNotYetDownloaded() throws Exception {
		Store.User me = signedIn(2);
		Store.Space a = server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		content(me, a, "Fractions");
		Store.Space g = server().store().addSpace(me.id, me.mySpaces, "Geometry", 0);
		startQueues();
		SpacesMainGridView grid = openGrid();
		Navigator nav = Navigator.getInstance(app);
		String algebra = String.valueOf(nav.getSpaceByServerID(String.valueOf(a.id)).getLocalSpaceId());
		Robolectric.buildActivity(SpaceBrowseExpandableActivity.class, new Intent().putExtra("spaceID", algebra)).setup();
		waitFor("Fractions listed", () -> !nav.getContentsByLocalParentId(algebra).isEmpty());
		longPress(grid, "Algebra");
		tileView(grid, "Geometry").findViewById(R.id.checkBoxSpaces).performClick();
		grid.findViewById(R.id.btnDeleteSpace).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.checkBoxKeepFiles).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteConfBTN).performClick();
		assertEquals(grid.getString(R.string.downloadBeforeUnPublish), ShadowToast.getTextOfLatestToast());
		waitFor("Geometry gone from the server", () -> !server().store().spaces.containsKey(g.id));
		assertTrue(server().store().spaces.containsKey(a.id));
	}

	@Test
	public void b13_recentShowsWhatIOpenedLately() throws Exception {
		Store.User me = signedIn(2);
		Store.Space s = server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		content(me, s, "Fractions").viewedBy.put(me.id, System.currentTimeMillis());
		content(me, s, "Decimals");
		SpaceBrowseExpandableActivity browse = browse(openSpace(openGrid(), "Algebra"));
		ExpandableListView list = (ExpandableListView) browse.findViewById(R.id.exp_list_contents);
		waitFor("contents", () -> opened(list).containsAll(List.of("Fractions", "Decimals")));
		browse.findViewById(R.id.radioRecentContent).performClick();
		waitFor("recent", () -> opened(list).contains("Fractions") && !opened(list).contains("Decimals"));
	}

	// ------------------------------------------------------------------ rules and refusals

	@Test
	public void b1_withoutAValidLicenceTheGridShowsTheExpiredLayout() throws Exception {
		signedIn(2);
		SpacesMainGridView grid = openGrid(false);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.layout_expired_main).getVisibility());
		assertEquals(View.GONE, grid.findViewById(R.id.layout_spaces_main).getVisibility());
	}

	@Test
	public void b4_createRefusesAnEmptyFormAndASiblingsName() throws Exception {
		signedIn(2);
		SpacesMainGridView grid = openGrid();
		createSpace(grid, "Geometry");
		grid.findViewById(R.id.btnCreateSpace).performClick();
		CreateSpaceDialog<?> dialog = Robolectric.buildActivity(CreateSpaceDialog.class,
				started(grid, CreateSpaceDialog.class)).setup().get();
		button(dialog.getWindow().getDecorView(), "Save").performClick();
		assertEquals(dialog.getString(R.string.please_fill_all_fields), alert());
		fill(dialog, "Geometry");
		assertEquals("Geometry " + dialog.getString(R.string.alreadyExists), alert());
		assertTrue(!dialog.isFinishing());
	}

	@Test
	public void b6_publishAndUnpublishSayWhenThereIsNothingToDo() throws Exception {
		Store.User me = signedIn(2);
		server().store().contents.get(content(me, server().store().addSpace(me.id, me.mySpaces, "Algebra", 0),
				"Site").contentId).appType = "Link";
		content(me, server().store().addSpace(me.id, me.mySpaces, "Poems", 0), "Odes");
		SpacesMainGridView grid = openGrid();
		openSpace(grid, "Algebra");
		grid.findViewById(R.id.radioMySpaces).performClick(); // back on the grid, it takes taps again
		openSpace(grid, "Poems");
		longPress(grid, "Algebra");
		tileView(grid, "Poems").findViewById(R.id.checkBoxSpaces).performClick();
		grid.findViewById(R.id.btnPublishSpace).performClick();
		assertNull(ShadowToast.getTextOfLatestToast()); // not "All spaces are up to date."
		waitFor("size dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE) != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		createSpace(grid, "Geometry");
		longPress(grid, "Algebra");
		grid.findViewById(R.id.btnPublishSpace).performClick();
		assertEquals(grid.getString(R.string.allSpacesSynced), ShadowToast.getTextOfLatestToast());
		longPress(grid, "Geometry");
		grid.findViewById(R.id.btnUnpublishSpace).performClick();
		assertEquals("All the spaces you chose are already offline!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void b10_shareNeedsAPublishedSpaceAndTheNetwork() throws Exception {
		Store.User me = signedIn(2);
		server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		SpacesMainGridView grid = openGrid();
		createSpace(grid, "Geometry");
		tileView(grid, "Geometry").findViewById(R.id.btnShareSpaceIcon).performClick();
		assertEquals(grid.getString(R.string.spaceMustBePublished), ShadowToast.getTextOfLatestToast());
		offline();
		tileView(grid, "Algebra").findViewById(R.id.btnShareSpaceIcon).performClick();
		assertEquals(grid.getString(R.string.mustBeOnlineShareSpace), alert());
	}

	@Test
	public void b10_searchWithoutTheServerSaysSo() throws Exception {
		Store.User me = signedIn(2);
		server().store().addSpace(me.id, me.mySpaces, "Algebra", 0);
		SpacesMainGridView grid = openGrid();
		tileView(grid, "Algebra").findViewById(R.id.btnShareSpaceIcon).performClick();
		SharePopupActivity share = Robolectric.buildActivity(SharePopupActivity.class,
				started(grid, SharePopupActivity.class)).setup().get();
		waitFor("shared users listed", () -> ((ListView) share.findViewById(R.id.shareList)).getAdapter() != null);
		offline();
		((TextView) share.findViewById(R.id.etInputSearchShare)).setText("Grade 1");
		waitFor("no-internet toast", () -> share.getString(R.string.noInternetPlsCheck).equals(ShadowToast.getTextOfLatestToast()));
	}

	// ------------------------------------------------------------------ helpers

	/** Taps the tile and builds the space's first tab that the tap starts. */
	private FeedsNewActivity openSpace(SpacesMainGridView grid, String name) throws Exception {
		GridView g = gridOf(grid, name);
		int i = position(g, name);
		g.getOnItemClickListener().onItemClick(g, g.getChildAt(i), i, i);
		return Robolectric.buildActivity(FeedsNewActivity.class, started(grid, FeedsNewActivity.class)).setup().get();
	}

	/** The Browse tab of the open space. */
	private static SpaceBrowseExpandableActivity browse(FeedsNewActivity feeds) throws Exception {
		feeds.findViewById(R.id.btnBrowse).performClick();
		return Robolectric.buildActivity(SpaceBrowseExpandableActivity.class,
				started(feeds, SpaceBrowseExpandableActivity.class)).setup().get();
	}

	/** The next activity of that class the given one started (others, like the trial notice, are passed). */
	private static Intent started(Activity from, Class<?> cls) throws Exception {
		List<Intent> found = new ArrayList<>();
		waitFor(cls.getSimpleName() + " started", () -> {
			Intent i = shadowOf(from).getNextStartedActivity();
			if (i != null && i.getComponent().getClassName().equals(cls.getName())) {
				found.add(i);
			}
			return !found.isEmpty();
		});
		return found.get(0);
	}

	private static View row(SharePopupActivity share, String title) {
		ListView list = (ListView) share.findViewById(R.id.shareList);
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).stream().anyMatch(t -> t.contains(title))) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** "+" on the grid, the form filled and saved. */
	private void createSpace(SpacesMainGridView grid, String name) throws Exception {
		grid.findViewById(R.id.btnCreateSpace).performClick();
		CreateSpaceDialog<?> dialog = Robolectric.buildActivity(CreateSpaceDialog.class,
				started(grid, CreateSpaceDialog.class)).setup().get();
		fill(dialog, name);
		waitFor("dialog closed", dialog::isFinishing);
		waitFor("tile " + name, () -> tiles(grid).contains(name));
	}

	private static void fill(CreateSpaceDialog<?> dialog, String name) {
		((TextView) dialog.findViewById(R.id.spaceName)).setText(name);
		((TextView) dialog.findViewById(R.id.spaceObj)).setText("Angles");
		((TextView) dialog.findViewById(R.id.autoCompleteTextViewLabel)).setText("Maths");
		((TextView) dialog.findViewById(R.id.autoCompleteTextView_spaceType)).setText("Math");
		button(dialog.getWindow().getDecorView(), "Save").performClick();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** A long press on the tile: the edit bar with that space checked. */
	private static void longPress(SpacesMainGridView grid, String name) {
		GridView g = gridOf(grid, name);
		int i = position(g, name);
		g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(i), i, i);
		ShadowLooper.idleMainLooper();
	}

	private static View tileView(SpacesMainGridView grid, String name) {
		GridView g = gridOf(grid, name);
		return g.getChildAt(position(g, name));
	}

	private static GridView gridOf(SpacesMainGridView grid, String name) {
		tiles(grid);
		for (GridView g : grids(grid.findViewById(R.id.exp_list_spaces))) {
			if (position(g, name) >= 0) {
				return g;
			}
		}
		throw new AssertionError("no tile " + name);
	}

	private static int position(GridView g, String name) {
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			if (((Space) g.getAdapter().getItem(i)).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static List<GridView> grids(View v) {
		List<GridView> list = new ArrayList<>();
		if (v instanceof GridView) {
			list.add((GridView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				list.addAll(grids(((ViewGroup) v).getChildAt(i)));
			}
		}
		return list;
	}

	private static Store.Space named(String name, int parentId) {
		for (Store.Space s : server().store().spaces.values()) {
			if (s.name.equals(name) && s.parentId == parentId) {
				return s;
			}
		}
		return null;
	}

	private Store.User teacher() {
		String name = "owner" + System.nanoTime() % 1000000;
		return server().store().addUser(name, "secret", name + "@school.example", "Olga", "Owner", 2, "other-device");
	}

	/** Loads the spaces as sign-in does (GetAllSpacesTask) and opens the grid it starts. */
	private SpacesMainGridView openGrid() throws Exception {
		return openGrid(true);
	}

	private SpacesMainGridView openGrid(boolean validLicence) throws Exception {
		BuddyPreferences.setLicenseValid(validLicence);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new GetAllSpacesTask(host).execute();
		List<Intent> started = new ArrayList<>();
		waitFor("grid started", () -> {
			Intent i = shadowOf(host).getNextStartedActivity();
			if (i != null && i.hasExtra("parents_list")) {
				started.add(i);
			}
			return !started.isEmpty();
		});
		SpacesMainGridView grid = Robolectric.buildActivity(SpacesMainGridView.class, started.get(0)).setup().get();
		waitFor("grid loaded", () -> grid.shownFlag && BuddyPreferences.getGroupType().equals("1"));
		return grid;
	}

	/** The texts of the grid with every label group opened, as the user taps the headers. */
	private static List<String> tiles(SpacesMainGridView grid) {
		return opened((ExpandableListView) grid.findViewById(R.id.exp_list_spaces));
	}

	private static List<String> opened(ExpandableListView list) {
		for (int i = 0; list.getExpandableListAdapter() != null && i < list.getExpandableListAdapter().getGroupCount(); i++) {
			list.expandGroup(i);
		}
		ShadowLooper.idleMainLooper();
		return texts(list);
	}

	private static int ids = 1000000;

	/** A PDF the owner published in the space (its zip is on the server). */
	private static Store.SpaceContent content(Store.User owner, Store.Space s, String name) {
		Store.Content c = new Store.Content();
		c.id = ++ids;
		c.name = name;
		c.appType = "pdf";
		c.entryPoint = name + ".pdf";
		c.ownerId = owner.id;
		c.timestamp = System.currentTimeMillis();
		c.data = new byte[1];
		server().store().contents.put(c.id, c);
		Store.SpaceContent sc = new Store.SpaceContent();
		sc.id = ++ids;
		sc.spaceId = s.id;
		sc.contentId = c.id;
		sc.label = "Week 1";
		sc.timestamp = c.timestamp;
		server().store().spaceContents.put(sc.id, sc);
		return sc;
	}

	private static List<String> texts(View v) {
		List<String> list = new ArrayList<>();
		if (v instanceof TextView) {
			list.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				list.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return list;
	}

	private static Button button(View v, String text) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}
}
