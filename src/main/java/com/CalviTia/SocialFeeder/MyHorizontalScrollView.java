package com.CalviTia.SocialFeeder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

/**
 * The sliding social feeder panel: a horizontal scroll view that the user cannot drag. Its only
 * child is a horizontal ViewGroup that initViews fills with side-by-side views sized by a
 * SizeCallback. The host slides between them with smoothScrollTo; scroll x 0 shows the first view.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	/**
	 * Gives the size of each child once this view knows its own size.
	 */
	public interface SizeCallback {
		/**
		 * Called once, when this view has been laid out, before any getViewSize.
		 */
		void onGlobalLayout();

		/**
		 * Fills dims with {width, height} for child idx, given this view's width w and height h.
		 */
		void getViewSize(int idx, int w, int h, int[] dims);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	/**
	 * Adds children to the inner ViewGroup. They are sized once this view is laid out, and the
	 * view is then scrolled so that child scrollToViewIdx starts at its left edge (or as far as
	 * the content allows).
	 */
	public void initViews(final View[] children, final int scrollToViewIdx, final SizeCallback sizeCallback) {
		final ViewGroup parent = (ViewGroup) getChildAt(0);
		// Added invisible first, so they take part in layout without flashing at a wrong size.
		for (View child : children) {
			child.setVisibility(View.INVISIBLE);
			parent.addView(child);
		}
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeGlobalOnLayoutListener(this);
				sizeCallback.onGlobalLayout();

				parent.removeViewsInLayout(0, children.length);
				int w = getMeasuredWidth();
				int h = getMeasuredHeight();
				int[] dims = new int[2];
				int scrollToViewPos = 0;
				for (int i = 0; i < children.length; i++) {
					sizeCallback.getViewSize(i, w, h, dims);
					children[i].setVisibility(View.VISIBLE);
					parent.addView(children[i], dims[0], dims[1]);
					if (i < scrollToViewIdx)
						scrollToViewPos += dims[0];
				}
				// The new sizes take effect on the next layout pass, so the scroll waits for it.
				final int scrollX = scrollToViewPos;
				post(new Runnable() {
					@Override
					public void run() {
						scrollTo(scrollX, 0);
					}
				});
			}
		});
	}

	/**
	 * The panel moves only when the host scrolls it, never by dragging; touches that its children
	 * do not take go to the views below.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
}
