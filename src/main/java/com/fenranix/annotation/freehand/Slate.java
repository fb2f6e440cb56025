package com.fenranix.annotation.freehand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * A finger-paint surface for freehand notes and the marker. Strokes are painted into a transparent
 * bitmap; copyBitmap hands it out and getBoundryRect gives the box the strokes cover, so the caller
 * can crop the drawing and save it as a picture.
 */
public class Slate extends View {

	/** The box getBoundryRect reports while nothing has been drawn. */
	private static final int EMPTY_SIZE = 24;
	/** The marker paints half-transparent, so the text under it stays readable. */
	private static final int MARKER_ALPHA = 0x80;

	private final int minHeight;
	private final boolean isMarker;
	private Bitmap bitmap;
	private Canvas bitmapCanvas;
	private final Paint paint = new Paint();
	private final Path stroke = new Path();
	private float penMin = 3.0f, penMax = 3.0f;
	private int penType;
	private float lastX, lastY;
	private boolean drawn = false;
	private float boundLeft, boundTop, boundRight, boundBottom;

	/**
	 * @param height
	 *            the height the bitmap keeps at least, so the surface can be enlarged later without
	 *            losing strokes
	 * @param flags
	 *            unused, 0
	 * @param isMarker
	 *            paints half-transparent strokes
	 */
	public Slate(Context context, int height, int flags, boolean isMarker) {
		super(context);
		this.minHeight = height;
		this.isMarker = isMarker;
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		setPenColor(Color.BLACK);
		setPenSize(penMin, penMax);
	}

	/**
	 * The stroke width lies between min and max; the pen takes the larger.
	 */
	public void setPenSize(float min, float max) {
		penMin = min;
		penMax = max;
		paint.setStrokeWidth(Math.max(penMin, penMax));
	}

	public void setPenType(int type) {
		penType = type;
	}

	public void setPenColor(int color) {
		paint.setColor(color);
		if (isMarker)
			paint.setAlpha(MARKER_ALPHA);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int width = Math.max(w, bitmap == null ? 1 : bitmap.getWidth());
		int height = Math.max(Math.max(h, minHeight), bitmap == null ? 1 : bitmap.getHeight());
		if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height)
			return;
		Bitmap grown = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(grown);
		if (bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, null);
		bitmap = grown;
		bitmapCanvas = canvas;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null)
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			stroke.reset();
			stroke.moveTo(x, y);
			// a dot, so a tap leaves a mark
			stroke.lineTo(x + 0.1f, y);
			lastX = x;
			lastY = y;
			grow(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++)
				lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
			lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			lineTo(x, y);
			bitmapCanvas.drawPath(stroke, paint);
			stroke.reset();
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}

	private void lineTo(float x, float y) {
		// midpoints keep the curve smooth through the sampled points
		stroke.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
		lastX = x;
		lastY = y;
		grow(x, y);
	}

	private void grow(float x, float y) {
		if (!drawn) {
			boundLeft = boundRight = x;
			boundTop = boundBottom = y;
			drawn = true;
		} else {
			boundLeft = Math.min(boundLeft, x);
			boundRight = Math.max(boundRight, x);
			boundTop = Math.min(boundTop, y);
			boundBottom = Math.max(boundBottom, y);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null)
			canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.drawPath(stroke, paint);
	}

	/**
	 * A copy of what was drawn, as large as the surface; with background true it is laid on white.
	 */
	public Bitmap copyBitmap(boolean withBackground) {
		if (bitmap == null)
			onSizeChanged(getWidth(), getHeight(), 0, 0);
		Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(copy);
		if (withBackground)
			canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.drawPath(stroke, paint);
		return copy;
	}

	/**
	 * The box of the strokes, widened by the pen and kept inside the bitmap; 0,0,24,24 while nothing
	 * has been drawn.
	 */
	public Rect getBoundryRect() {
		if (!drawn || bitmap == null)
			return new Rect(0, 0, EMPTY_SIZE, EMPTY_SIZE);
		float pen = paint.getStrokeWidth() / 2 + 1;
		Rect rect = new Rect((int) Math.floor(boundLeft - pen), (int) Math.floor(boundTop - pen),
				(int) Math.ceil(boundRight + pen), (int) Math.ceil(boundBottom + pen));
		rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return rect;
	}
}
