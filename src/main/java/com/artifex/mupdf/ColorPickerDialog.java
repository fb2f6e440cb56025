package com.artifex.mupdf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel in a dialog. Touching the ring picks a hue (shown in the middle); tapping the
 * middle hands that colour to the listener and closes the dialog. The content is set in onCreate,
 * so callers may still request window features between the constructor and show().
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener listener;
	private final int initialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new WheelView(getContext()));
	}

	private class WheelView extends View {
		private static final int RADIUS = 100;
		private static final int CENTER_RADIUS = 32;
		private final int[] hues = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
				0xFFFFFF00, 0xFFFF0000 };
		private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint center = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float density;

		WheelView(Context context) {
			super(context);
			density = context.getResources().getDisplayMetrics().density;
			ring.setShader(new SweepGradient(0, 0, hues, null));
			ring.setStyle(Paint.Style.STROKE);
			ring.setStrokeWidth(CENTER_RADIUS * density);
			center.setColor(initialColor | 0xFF000000);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int side = (int) (2 * (RADIUS + CENTER_RADIUS / 2) * density);
			setMeasuredDimension(side, side);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float r = (RADIUS - CENTER_RADIUS / 2) * density;
			canvas.translate(getWidth() / 2f, getHeight() / 2f);
			canvas.drawCircle(0, 0, r, ring);
			canvas.drawCircle(0, 0, CENTER_RADIUS * density, center);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() - getWidth() / 2f;
			float y = event.getY() - getHeight() / 2f;
			boolean inCenter = Math.hypot(x, y) <= CENTER_RADIUS * density;
			if (event.getAction() == MotionEvent.ACTION_UP && inCenter) {
				listener.colorChanged(center.getColor());
				dismiss();
			} else if (!inCenter) {
				// the angle round the ring, as a fraction of the gradient
				float unit = (float) (Math.atan2(y, x) / (2 * Math.PI));
				if (unit < 0)
					unit += 1;
				center.setColor(colorAt(unit));
				invalidate();
			}
			return true;
		}

		private int colorAt(float unit) {
			float p = unit * (hues.length - 1);
			int i = Math.min((int) p, hues.length - 2);
			float f = p - i;
			int c0 = hues[i], c1 = hues[i + 1];
			return Color.rgb(mix(Color.red(c0), Color.red(c1), f), mix(Color.green(c0), Color.green(c1), f),
					mix(Color.blue(c0), Color.blue(c1), f));
		}

		private int mix(int a, int b, float f) {
			return a + Math.round(f * (b - a));
		}
	}
}
