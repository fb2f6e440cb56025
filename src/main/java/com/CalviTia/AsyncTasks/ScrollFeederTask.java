package com.CalviTia.AsyncTasks;

import android.os.AsyncTask;
import android.view.View;

import com.CalviTia.SocialFeeder.SocialFeederFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shuts the social feeder once its panel has been laid out, then shows it. The host hides the
 * feeder's scroll view first: on its first layout the panel opens by itself, and this task waits
 * for that before sliding it shut, so the user never sees it open.
 */
public class ScrollFeederTask extends AsyncTask<String, String, String> {

	final Logger LOG = LoggerFactory.getLogger(ScrollFeederTask.class);

	private static final long POLL_MS = 50;

	SocialFeederFragment fragment;
	/**
	 * The longest wait for the first layout, in seconds: 1, or 2 where the host screen is still
	 * being built (a video starting).
	 */
	int mode;

	public ScrollFeederTask(SocialFeederFragment fragment, int mode) {
		this.fragment = fragment;
		this.mode = mode;
	}

	@Override
	protected String doInBackground(String... params) {
		long waited = 0;
		try {
			while (fragment.scrollView.getScrollX() == 0 && waited < mode * 1000L) {
				Thread.sleep(POLL_MS);
				waited += POLL_MS;
			}
			// Lets the layout that ran the scroll finish.
			Thread.sleep(POLL_MS);
		} catch (InterruptedException e) {
			LOG.debug("interrupted");
		}
		LOG.debug(String.format("waited %d ms for the feeder layout", waited));
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		fragment.scrollView.scrollTo(0, 0);
		fragment.scroll();
		fragment.scrollView.setVisibility(View.VISIBLE);
	}
}
