package com.artifex.mupdf;

/**
 * The outline state kept for the document that is open. Opening another file drops it with
 * set(null).
 */
public class OutlineActivityData {

	private static OutlineActivityData singleton;

	public static void set(OutlineActivityData data) {
		singleton = data;
	}
}
