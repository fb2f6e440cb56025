package com.CalviTia.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A sticky-header list that reports a pull down: a finger drawn down by at least PULL_DP while the
 * list is scrolled to its top. Touches still reach the list as usual.
 */
public class PullDownListView extends StickyListHeadersListView {

	public interface ListViewTouchEventListener {
		void onListViewPulledDown();
	}

	private static final int PULL_DP = 80;

	private ListViewTouchEventListener listViewTouchListener;
	private float downY;
	private boolean downAtTop;

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListViewTouchListener(ListViewTouchEventListener listener) {
		this.listViewTouchListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = ev.getY();
				downAtTop = isAtTop();
				break;
			case MotionEvent.ACTION_UP:
				float pull = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PULL_DP,
						getResources().getDisplayMetrics());
				if (listViewTouchListener != null && downAtTop && isAtTop() && ev.getY() - downY >= pull)
					listViewTouchListener.onListViewPulledDown();
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * True when the first row is fully in sight (or the list is empty).
	 */
	private boolean isAtTop() {
		return getListChildCount() == 0
				|| (getFirstVisiblePosition() == 0 && getListChildAt(0).getTop() >= getWrappedList().getPaddingTop());
	}
}
