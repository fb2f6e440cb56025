package com.CalviTia.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.CalviTia.AppTest;
import com.CalviTia.AsyncTasks.GetAllSpacesTask;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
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
		grid.findViewById(R.id.btnCreateSpace).performClick();
		Intent next = shadowOf(grid).getNextStartedActivity();
		CreateSpaceDialog<?> dialog = Robolectric.buildActivity(CreateSpaceDialog.class, next).setup().get();
		((TextView) dialog.findViewById(R.id.spaceName)).setText("Geometry");
		((TextView) dialog.findViewById(R.id.spaceObj)).setText("Angles");
		((TextView) dialog.findViewById(R.id.autoCompleteTextViewLabel)).setText("Maths");
		((TextView) dialog.findViewById(R.id.autoCompleteTextView_spaceType)).setText("Math");
		button(dialog.getWindow().getDecorView(), "Save").performClick();
		waitFor("dialog closed", dialog::isFinishing);
		waitFor("new tile", () -> tiles(grid).contains("Geometry"));
		for (Store.Space s : server().store().spaces.values()) {
			assertTrue(!s.name.equals("Geometry"));
		}
	}

	// ------------------------------------------------------------------ helpers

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
