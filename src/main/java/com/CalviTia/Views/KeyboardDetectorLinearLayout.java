/*
 * On every measure pass, tells a registered listener whether the window's visible frame stops
 * short of the display's bottom edge, and treats that as the soft keyboard being shown. The check
 * runs before the normal LinearLayout measure. Nothing is reported until setOnSoftKeyboardListener
 * supplies a listener, and the listener may be called many times with the same state.
 */
package com.CalviTia.Views;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class KeyboardDetectorLinearLayout extends LinearLayout {

	private OnSoftKeyboardListener onSoftKeyboardListener;
	Context ctx;
	public KeyboardDetectorLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx=context;
	}

	public KeyboardDetectorLinearLayout(Context context) {
		super(context);
		ctx=context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.d("ssssssssssss","sssssssssssssss");
		if (null != onSoftKeyboardListener) {
			Rect r = new Rect();
			getWindowVisibleDisplayFrame(r);

			// keyboard is considered shown when the visible frame ends above the display bottom
			Display display = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// Example: with a display height of 1920, a visible bottom of 1100 reports shown and a
			// bottom of 1920 reports hidden.
			if(size.y > r.bottom) {
				onSoftKeyboardListener.onShown();
			}
			else
			{
				onSoftKeyboardListener.onHidden();
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public final void setOnSoftKeyboardListener(final OnSoftKeyboardListener l) {
		onSoftKeyboardListener = l;
	}

	public interface OnSoftKeyboardListener {
		public abstract void onShown();

		public abstract void onHidden();
	}
}
