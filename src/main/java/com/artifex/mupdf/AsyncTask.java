package com.artifex.mupdf;

/**
 * The task base the app's background jobs extend: android.os.AsyncTask as it is, under the name
 * this package gives it.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
