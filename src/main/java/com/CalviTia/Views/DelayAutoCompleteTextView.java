package com.CalviTia.Views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * An AutoCompleteTextView that filters only once typing has paused for FILTER_DELAY_MS, so a
 * server-backed adapter gets one query per pause rather than one per key. The loading indicator,
 * if set, shows from the first key until the filtering completes.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {

	private static final long FILTER_DELAY_MS = 750;

	private ProgressBar loadingIndicator;
	private final Handler handler = new Handler();
	private CharSequence pendingText;
	private int pendingKeyCode;

	private final Runnable delayedFiltering = new Runnable() {
		@Override
		public void run() {
			DelayAutoCompleteTextView.super.performFiltering(pendingText, pendingKeyCode);
		}
	};

	public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLoadingIndicator(ProgressBar progressBar) {
		this.loadingIndicator = progressBar;
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		if (loadingIndicator != null)
			loadingIndicator.setVisibility(View.VISIBLE);
		pendingText = text;
		pendingKeyCode = keyCode;
		handler.removeCallbacks(delayedFiltering);
		handler.postDelayed(delayedFiltering, FILTER_DELAY_MS);
	}

	@Override
	public void onFilterComplete(int count) {
		if (loadingIndicator != null)
			loadingIndicator.setVisibility(View.GONE);
		super.onFilterComplete(count);
	}
}
