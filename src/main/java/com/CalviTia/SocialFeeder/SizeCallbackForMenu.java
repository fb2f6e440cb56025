package com.CalviTia.SocialFeeder;

import android.view.View;

import com.CalviTia.buddy.R;

/**
 * Sizes the two views of the feeder's scroll view: view 0 is the transparent placeholder over the
 * content, as wide as the screen less the slide button, so the button stays in sight when the
 * feeder is shut; view 1 is the feeder, the slide button plus socialFeederWidth.
 */
public class SizeCallbackForMenu implements MyHorizontalScrollView.SizeCallback {

	private final View btnSlide;
	private int btnWidth;

	public SizeCallbackForMenu(View btnSlide) {
		this.btnSlide = btnSlide;
	}

	@Override
	public void onGlobalLayout() {
		btnWidth = btnSlide.getMeasuredWidth();
	}

	@Override
	public void getViewSize(int idx, int w, int h, int[] dims) {
		dims[1] = h;
		if (idx == 0) {
			dims[0] = w - btnWidth;
		} else {
			int feederWidth = Math.round(btnSlide.getContext().getResources()
					.getDimension(R.dimen.socialFeederWidth));
			dims[0] = Math.min(w, btnWidth + feederWidth);
		}
	}
}
