package com.artifex.mupdf;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenranix.annotation.AnnotaionUpdate;
import com.fenranix.annotation.AnnotationManager;

import java.util.LinkedList;

import jalvovel.training.android.androidpaint.Shape;

/**
 * Shows the document one page at a time, fitted and centred; a horizontal fling turns the page
 * unless an annotation is being drawn, selected or dragged.
 *
 * On each page shown, the page's annotations are brought up as the feeder's mode asks: in mode 0
 * the user's own stored annotations are drawn (AnnotationManager.drawAnnotationsOnPage); in mode 3
 * (another user's annotations chosen in the feeder) the shapes from the server are kept visible
 * instead. scrolling tells whether the page comes from the user paging: callers that show a single
 * annotation set it false so its page is not filled with the others, and the next fling sets it
 * back. It may be set from a background thread.
 */
public class ReaderView extends ViewGroup implements AnnotaionUpdate, GestureDetector.OnGestureListener {

	public static final int MODE_SHOW_OTHER_USER_ANNOTS = 3;

	private final AnnotationManager manager;
	private final GestureDetector gestureDetector;
	private MuPDFCore core;
	private PageView pageView;
	private int current = -1;
	private volatile boolean scrolling = true;
	private int showAnnotationsMode = 0;
	private boolean pagingLocked = false;
	private boolean previewMode = false;
	private boolean isStudent = false;
	private int studentOrTeacherMode = 0;

	public ReaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		manager = AnnotationManager.getInstance(context);
		manager.setUpdateListner(this);
		gestureDetector = new GestureDetector(context, this);
		gestureDetector.setIsLongpressEnabled(false);
	}

	public void setCore(MuPDFCore core) {
		this.core = core;
	}

	public View getDisplayedView() {
		return pageView;
	}

	public int getDisplayedViewIndex() {
		return current;
	}

	/**
	 * Shows page i (kept within the document) and brings up its annotations.
	 */
	public void setDisplayedViewIndex(int i) {
		i = Math.max(0, Math.min(i, core.countPages() - 1));
		core.gotoPage(i);
		if (i != current || pageView == null) {
			current = i;
			removeAllViews();
			pageView = new PageView(getContext(), this, core, i);
			addView(pageView);
		}
		manager.setPageNo(i);
		if (showAnnotationsMode == MODE_SHOW_OTHER_USER_ANNOTS) {
			LinkedList<Shape> shapes = manager.getAnnotationsByPage(i);
			if (shapes != null)
				for (Shape shape : shapes)
					if (shape.getInfo().getLocalID() == null || shape.getInfo().getLocalID().equals("-1"))
						shape.setVisiable(true);
		} else if (scrolling) {
			manager.drawAnnotationsOnPage(String.valueOf(i), this);
		}
		onAnnotationUpdate();
		((MuPDFActivity) getContext()).onPageShown(i);
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	public void setShowAnnotationsMode(int showAnnotationsMode) {
		this.showAnnotationsMode = showAnnotationsMode;
	}

	/** A participant of a live session follows the presenter's pages and does not turn them. */
	public void setPagingLocked(boolean pagingLocked) {
		this.pagingLocked = pagingLocked;
	}

	public boolean isPreviewMode() {
		return previewMode;
	}

	public void setPreviewMode(boolean previewMode) {
		this.previewMode = previewMode;
	}

	public boolean isStudent() {
		return isStudent;
	}

	public void setIsStudent(boolean isStudent) {
		this.isStudent = isStudent;
	}

	/** The student's assignment status: 0 may annotate, 1 submitted, 2 corrected. */
	public int getStudentOrTeacherMode() {
		return studentOrTeacherMode;
	}

	public void setStudentOrTeacherMode(int studentOrTeacherMode) {
		this.studentOrTeacherMode = studentOrTeacherMode;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (pageView == null)
			return;
		int width = r - l, height = b - t;
		PointF size = core.getPageSize(current);
		float scale = Math.min(width / size.x, height / size.y);
		int pageWidth = (int) (size.x * scale), pageHeight = (int) (size.y * scale);
		pageView.measure(MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY));
		int left = (width - pageWidth) / 2, top = (height - pageHeight) / 2;
		pageView.layout(left, top, left + pageWidth, top + pageHeight);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean annotating = manager.isShapemenuclicked() || manager.isShapeSelected() || manager.isDragMode()
				|| manager.isTextSelected();
		if (Math.abs(velocityX) <= Math.abs(velocityY) || annotating || (pagingLocked && MuPDFActivity.inSession))
			return false;
		int next = current + (velocityX < 0 ? 1 : -1);
		if (next < 0 || next >= core.countPages())
			return false;
		scrolling = true;
		setDisplayedViewIndex(next);
		((MuPDFActivity) getContext()).onPageTurned(next);
		return true;
	}

	@Override
	public void onAnnotationUpdate() {
		if (pageView != null)
			pageView.invalidate();
	}

	@Override
	public void onShowFeeHandDoneMenu() {
	}

	@Override
	public void onFreeHandStart() {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
}
