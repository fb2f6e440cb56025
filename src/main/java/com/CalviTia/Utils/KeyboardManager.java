package com.CalviTia.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard for the focused view of an activity.
 */
public class KeyboardManager {

	/** Hides the keyboard from the activity's focused view (or its window when nothing has focus). */
	public static void hideKeyboard(Context ctx) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null || !(ctx instanceof Activity)) {
			return;
		}
		View view = ((Activity) ctx).getCurrentFocus();
		if (view == null) {
			view = ((Activity) ctx).getWindow().getDecorView();
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Opens the keyboard for whatever view has the focus. */
	public static void showKeyboard(Context ctx) {
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			View view = ctx instanceof Activity ? ((Activity) ctx).getCurrentFocus() : null;
			if (view != null) {
				imm.showSoftInput(view, 0);
			} else {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}
	}
}
