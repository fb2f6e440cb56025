package com.CalviTia.Utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets through only edits that leave a whole number between min and max (inclusive) in the field.
 */
public class InputNumberFilter implements InputFilter {

	private final int min;
	private final int max;

	public InputNumberFilter(String min, String max) {
		this.min = Integer.parseInt(min);
		this.max = Integer.parseInt(max);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		// An emptied field is allowed, so the user can delete and retype.
		if (result.isEmpty()) {
			return null;
		}
		try {
			int value = Integer.parseInt(result);
			if (value >= min && value <= max) {
				return null;
			}
		} catch (NumberFormatException e) {
			// not a number: refused below
		}
		return "";
	}
}
