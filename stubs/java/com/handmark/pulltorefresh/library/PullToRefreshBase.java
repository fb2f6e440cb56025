/*
 * Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh.library
 * .PullToRefreshBase), which no registry serves here: a vertical layout around a refreshable view.
 * Dragging down while the view is at its top, past a threshold, and letting go calls the refresh
 * listener; onRefreshComplete ends the refresh.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }

    private final T refreshableView;
    private final int touchSlop;
    private final int refreshThreshold;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private boolean beingDragged;
    private float initialY;
    private int pullDistance;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshThreshold = (int) (64 * context.getResources().getDisplayMetrics().density);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Whether the refreshable view shows its top, so a downward drag means a pull.
     */
    protected abstract boolean isReadyForPull();

    /**
     * Shows how far the view is pulled (0 hides the indicator), and whether a refresh is running.
     */
    protected abstract void showPullState(int distance, boolean refreshing);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        pullDistance = 0;
        showPullState(0, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            initialY = event.getY();
            beingDragged = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!beingDragged && event.getY() - initialY > touchSlop && isReadyForPull()) {
                beingDragged = true;
            }
            break;
        default:
            beingDragged = false;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            initialY = event.getY();
            return isReadyForPull();
        case MotionEvent.ACTION_MOVE:
            if (!beingDragged && event.getY() - initialY > touchSlop && isReadyForPull()) {
                beingDragged = true;
            }
            if (beingDragged) {
                // Half the finger's travel, as a rubber band.
                pullDistance = Math.max(0, (int) (event.getY() - initialY) / 2);
                showPullState(pullDistance, false);
                return true;
            }
            return false;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (beingDragged) {
                beingDragged = false;
                if (pullDistance >= refreshThreshold && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    refreshing = true;
                    showPullState(refreshThreshold, true);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                } else {
                    onRefreshComplete();
                }
                return true;
            }
            return false;
        default:
            return false;
        }
    }
}
