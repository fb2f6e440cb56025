package com.artifex.mupdf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.buddy.R;
import com.fenranix.annotation.AnnotationManager;
import com.fenranix.annotation.ViewDimentions;

/**
 * One page of the document, drawn by MuPDFCore at the view's size, with the page's annotations over
 * it. Touches go to AnnotationManager in page coordinates: a long press selects text or a shape, or
 * opens the annotation popup; a tap selects the annotation under it.
 */
public class PageView extends View implements GestureDetector.OnGestureListener {

	private final ReaderView reader;
	private final MuPDFCore core;
	private final int page;
	private final PointF pageSize;
	private final AnnotationManager manager;
	private final GestureDetector gestureDetector;
	private Bitmap bitmap;
	private AsyncTask<Void, Void, Bitmap> drawTask;
	private long singleTapEventTime = 0;

	public PageView(Context context, ReaderView reader, MuPDFCore core, int page) {
		super(context);
		this.reader = reader;
		this.core = core;
		this.page = page;
		pageSize = core.getPageSize(page);
		manager = AnnotationManager.getInstance(context);
		gestureDetector = new GestureDetector(context, this);
	}

	public int getPage() {
		return page;
	}

	/**
	 * The page on the view: the view is the page, so left and top are 0; the actual size is the
	 * page's size in points.
	 */
	private ViewDimentions getDimentions() {
		ViewDimentions dimentions = new ViewDimentions();
		dimentions.setTop(0);
		dimentions.setLeft(0);
		dimentions.setWidth(getWidth());
		dimentions.setHieght(getHeight());
		dimentions.setActualWidth((int) pageSize.x);
		dimentions.setActualHieght((int) pageSize.y);
		dimentions.setViewScale(1);
		return dimentions;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w == 0 || h == 0)
			return;
		if (drawTask != null)
			drawTask.cancel(false);
		final int width = w, height = h;
		drawTask = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return core.drawPage(page, width, height, 0, 0, width, height);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				bitmap = result;
				invalidate();
			}
		};
		drawTask.execute();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (drawTask != null)
			drawTask.cancel(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(0xFFFFFFFF);
		if (bitmap != null)
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
		manager.drawAnnotations(page, canvas, getDimentions());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		manager.setNewEvent(event, page, getDimentions());
		invalidate();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (manager.isStopDrawing()) {
			if (reader.isPreviewMode())
				AlertBuilder.displayAlert(getContext().getString(R.string.warning),
						getContext().getString(R.string.previewModeActive), getContext());
		} else if (reader.isStudent() && reader.getStudentOrTeacherMode() != 0) {
			Toast.makeText(getContext(), getContext().getString(R.string.student_already_submitted_answers),
					Toast.LENGTH_SHORT).show();
		} else {
			float scale = getPageScale();
			int[] location = new int[] { (int) e.getX(), (int) e.getY() };
			// Text under the press is selected first; without text or a shape there, the popup opens.
			if (!manager.longPressEvent(this, (int) (e.getX() * scale), (int) (e.getY() * scale), page, scale, true)) {
				int[] transition = getSlateTransition();
				manager.showAnnotationPopUp(this, location, page, scale, transition[0], transition[1]);
			}
		}
	}

	/** Page points per view pixel. */
	float getPageScale() {
		return Math.min(pageSize.y / getHeight(), pageSize.x / getWidth());
	}

	/**
	 * Where the page lies against the freehand slate that DrawingActivity opens at the right edge
	 * of the screen, as wide as this page and 50 pixels below the top: x from the slate's left, y
	 * from the top of the content below the status bar. DrawingActivity maps the strokes to the
	 * page with these.
	 */
	int[] getSlateTransition() {
		int[] onScreen = new int[2];
		getLocationOnScreen(onScreen);
		Point display = new Point();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getSize(display);
		return new int[] { onScreen[0] - (display.x - getWidth()),
				onScreen[1] - DeviceManager.getStatusBarHeight((Activity) getContext()) };
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// taps within 500 ms of the last one are dropped, as in the other viewers
		if (e.getEventTime() - singleTapEventTime > 500) {
			singleTapEventTime = e.getEventTime();
			float scale = getPageScale();
			manager.selectAnnotationAtPosition(page, (int) (e.getX() * scale), (int) (e.getY() * scale));
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
