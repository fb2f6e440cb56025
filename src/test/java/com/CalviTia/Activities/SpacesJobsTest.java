package com.CalviTia.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.CalviTia.AppTest;
import com.CalviTia.AsyncTasks.GetAllSpacesTask;
import com.CalviTia.Entities.Space;
import com.CalviTia.Networking.status.NetworkStateMonitor;
import com.CalviTia.Services.BlockingQueueService;
import com.CalviTia.Services.UploadDownloadQueue;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Store;

public class SpacesJobsTest extends AppTest {

	/** The device id the launch stores (DeviceUuidFactory), before the user is made on the server. */
	@Before
	public void deviceId() {
		BuddyPreferences.setUuID(UUID.randomUUID().toString());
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
	public void b4_createSpaceIsStoredLocallyFirst() throws Exception {
		signedIn(2);
		SpacesMainGridView grid = openGrid();
		createSpace(grid, "Geometry");
		waitFor("new tile", () -> tiles(grid).contains("Geometry"));
		for (Store.Space s : server().store().spaces.values()) {
			assertTrue(!s.name.equals("Geometry"));
		}
	}

	@Test
	public void b6_publishSendsTheSpaceToTheServer() throws Exception {
		Store.User me = signedIn(2);
		queue();
		SpacesMainGridView grid = openGrid();
		createSpace(grid, "Geometry");
		longPress(grid, "Geometry");
		grid.findViewById(R.id.btnPublishSpace).performClick();
		waitFor("size dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("space on the server", () -> named("Geometry") != null);
		Store.Space s = named("Geometry");
		assertEquals(me.mySpaces, s.parentId);
		assertEquals("Maths", s.label);
		assertEquals("Angles", s.objective);
	}

	// ------------------------------------------------------------------ helpers

	/** The blocking queue service started and bound as ExecuteBind does, with the network up. */
	private void queue() throws Exception {
		NetworkStateMonitor.mintConnected = true;
		// The other two services are not part of these jobs.
		UploadDownloadQueue.serviceStarted = true;
		XMPPService.serviceStarted = true;
		BlockingQueueService.serviceStarted = false;
		ServiceController<BlockingQueueService> service = Robolectric.buildService(BlockingQueueService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BlockingQueueService.class),
				service.get().onBind(null));
		new ExecuteBind(app).execute(true, false, false);
		service.startCommand(0, 1);
		waitFor("queue bound", () -> ExecuteBind.mBoundService == service.get());
	}

	/** "+" on the grid, the form filled and saved. */
	private void createSpace(SpacesMainGridView grid, String name) throws Exception {
		grid.findViewById(R.id.btnCreateSpace).performClick();
		Intent next = shadowOf(grid).getNextStartedActivity();
		CreateSpaceDialog<?> dialog = Robolectric.buildActivity(CreateSpaceDialog.class, next).setup().get();
		((TextView) dialog.findViewById(R.id.spaceName)).setText(name);
		((TextView) dialog.findViewById(R.id.spaceObj)).setText("Angles");
		((TextView) dialog.findViewById(R.id.autoCompleteTextViewLabel)).setText("Maths");
		((TextView) dialog.findViewById(R.id.autoCompleteTextView_spaceType)).setText("Math");
		button(dialog.getWindow().getDecorView(), "Save").performClick();
		waitFor("dialog closed", dialog::isFinishing);
		waitFor("tile " + name, () -> tiles(grid).contains(name));
	}

	/** A long press on the tile: the edit bar with that space checked. */
	private static void longPress(SpacesMainGridView grid, String name) {
		for (GridView g : grids(grid.findViewById(R.id.exp_list_spaces))) {
			for (int i = 0; i < g.getAdapter().getCount(); i++) {
				if (((Space) g.getAdapter().getItem(i)).getName().equals(name)) {
					g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(i), i, i);
					ShadowLooper.idleMainLooper();
					return;
				}
			}
		}
		throw new AssertionError("no tile " + name);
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

	private static Store.Space named(String name) {
		for (Store.Space s : server().store().spaces.values()) {
			if (s.name.equals(name)) {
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
		BuddyPreferences.setLicenseValid(true);
		BuddyPreferences.setGroupType("1");
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		new GetAllSpacesTask(host).execute();
		List<Intent> started = new ArrayList<>();
		waitFor("grid started", () -> {
			Intent i = shadowOf(host).getNextStartedActivity();
			if (i != null && i.getComponent().getClassName().equals(SpacesMainGridView.class.getName())) {
				started.add(i);
			}
			return !started.isEmpty();
		});
		SpacesMainGridView grid = Robolectric.buildActivity(SpacesMainGridView.class, started.get(0)).setup().get();
		waitFor("grid loaded", () -> grid.shownFlag);
		return grid;
	}

	/** The texts of the grid with every label group opened, as the user taps the headers. */
	private static List<String> tiles(SpacesMainGridView grid) {
		ExpandableListView list = (ExpandableListView) grid.findViewById(R.id.exp_list_spaces);
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			list.expandGroup(i);
		}
		ShadowLooper.idleMainLooper();
		return texts(list);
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
