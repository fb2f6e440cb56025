/*
 * Represents an ellipse inscribed in a bounding rectangle that the user drags out from an anchor
 * point. createShape records the anchor, updateShape rebuilds the rectangle from the anchor and
 * the current point, and finishShape enforces a minimum size. Drawing adds the oval to the shared
 * path from the rectangle multiplied by the view scale, while scale and translate edit the
 * rectangle directly. Selection hit-tests the rectangle, outlines it in red and shows the edit or
 * info dialog, and getDrawingParameters stores the rectangle as JSON.
 */
package jalvovel.training.android.androidpaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Oval extends Shape {

	/**
	 * Bounding rectangle, which updateShape keeps ordered with left <= right and top <= bottom.
	 */
	private RectF containedRect = new RectF();
	/**
	 * Press point from createShape; the opposite corner follows the finger.
	 */
	private PaintPoint oneEndOfTheOval;

	public Oval(Context ctx, View v) {

		this.ctx = ctx;
		edView = v;
		oneEndOfTheOval = new PaintPoint();
	}

	public RectF getRectangle() {
		return containedRect;
	}

	public void setContainedRect(RectF rect) {
		containedRect = rect;
	}

	public PaintPoint getoneEndOfTheOval() {
		return oneEndOfTheOval;
	}

	public void setoneEndOfTheOval(PaintPoint p) {
		oneEndOfTheOval = p;
	}

	@Override
	public void scale(float newZoomLevel) {

		// Uses the same centre-preserving rescale as Line: move the centre to the origin, undo
		// oldScale, apply newZoomLevel, then move back. A 10x10 box at oldScale 1 and zoom 2
		// becomes 20x20 with the same centre.
		float xtrans = ((containedRect.right - containedRect.left) / 2)
				+ containedRect.left;
		float ytrans = ((containedRect.bottom - containedRect.top) / 2)
				+ containedRect.top;

		containedRect.left -= xtrans;
		containedRect.right -= xtrans;

		containedRect.top -= ytrans;
		containedRect.bottom -= ytrans;

		containedRect.left /= oldScale;
		containedRect.top /= oldScale;

		containedRect.right /= oldScale;
		containedRect.bottom /= oldScale;

		oldScale = newZoomLevel;

		containedRect.left *= newZoomLevel;
		containedRect.top *= newZoomLevel;
		containedRect.right *= newZoomLevel;
		containedRect.bottom *= newZoomLevel;

		containedRect.left += xtrans;
		containedRect.right += xtrans;
		containedRect.top += ytrans;
		containedRect.bottom += ytrans;

	}

	@Override
	public void translate(float dx, float dy, float maxXPoistion,
			float maxYPoistion) {
		if (edButtonsShown)
			if (getEdQuickAction() != null) {
				super.getEdQuickAction().dismiss();
				selected = true;
			}
		containedRect.left += dx;
		containedRect.right += dx;
		containedRect.top += dy;
		containedRect.bottom += dy;
		// Each axis is checked on its own, and a move past a side is undone only on that axis. So
		// with dx 5 and dy 5 at the right edge, the oval still moves 5 down.
		if (containedRect.left < 0) {
			containedRect.left -= dx;
			containedRect.right -= dx;
		}
		if (containedRect.right > maxXPoistion) {
			containedRect.left -= dx;
			containedRect.right -= dx;
		}
		if (containedRect.top < 0) {
			containedRect.top -= dy;
			containedRect.bottom -= dy;
		}
		if (containedRect.bottom > maxYPoistion) {
			containedRect.bottom -= dy;
			containedRect.top -= dy;
		}
	}

	@Override
	public void createShape(float x, float y) {
		getoneEndOfTheOval().setX(x);
		getoneEndOfTheOval().setY(y);
	}

	@Override
	public void updateShape(float x, float y) {
		float _xfirst = getoneEndOfTheOval().getX();
		float _yfirst = getoneEndOfTheOval().getY();
		float _xsecond = x;
		float _ysecond = y;

		// The four cases cover each direction of drag from the anchor, and all set the same
		// ordered rectangle. When coordinates tie, several cases match and give the same result.
		// For example, anchor (0,10) and point (5,0) give left 0, top 0, right 5, bottom 10.
		if (_xfirst <= _xsecond && _yfirst >= _ysecond) {
			getRectangle().set(_xfirst, _ysecond, _xsecond, _yfirst);
		}

		if (_xfirst <= _xsecond && _yfirst <= _ysecond) {
			getRectangle().set(_xfirst, _yfirst, _xsecond, _ysecond);
		}

		if (_xfirst >= _xsecond && _yfirst >= _ysecond) {
			getRectangle().set(_xsecond, _ysecond, _xfirst, _yfirst);
		}

		if (_xfirst >= _xsecond && _yfirst <= _ysecond) {
			getRectangle().set(_xsecond, _yfirst, _xfirst, _ysecond);
		}
	}

	@Override
	public void finishShape(float x, float y) {

		updateShape(x, y);
		// A width or height under 50 pixels is extended rightward or downward from the left or top
		// edge, so a plain tap gives a 50x50 oval.
		if (getRectangle().width() < 50)
			getRectangle().right = getRectangle().left + 50;
		if (getRectangle().height() < 50)
			getRectangle().bottom = getRectangle().top + 50;

	}

	@Override
	public void draw(Canvas canvas, Paint paint, float scale, int xTransation,
			int yTransation, boolean isContentScaling) {
		RectF scaledRect = new RectF(getRectangle().left * scale,
				getRectangle().top * scale, getRectangle().right * scale,
				getRectangle().bottom * scale);
		paint.setARGB(145, getInfo().getrgb()[0], getInfo().getrgb()[1],
				getInfo().getrgb()[2]);
		paint.setStyle(Paint.Style.STROKE);
		// The stroke width follows the scale.
		paint.setStrokeWidth(getInfo().getStrokeThickness() * scale);

		getPath().reset();
		getPath().addOval(scaledRect, Path.Direction.CW);
		canvas.drawPath(getPath(), paint);

		if (selected)
			drawSelectionect(canvas, paint, scale);

	}

	@Override
	public void drawSelectionect(Canvas canvas, Paint paint, float scale) {
		paint.setARGB(255, 255, 0, 0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4.f);

		RectF scaledRect = new RectF(getRectangle().left * scale,
				getRectangle().top * scale, getRectangle().right * scale,
				getRectangle().bottom * scale);

		// The selection outline is the bounding rectangle rather than the oval.
		canvas.drawRect(scaledRect, paint);

		if (!edButtonsShown && !tapSelectionMode) {
			showEditDeleteDialog((int) (getRectangle().left * scale),
					(int) (getRectangle().top * scale),
					3);

			edButtonsShown = true;
		} else if ((!isDialogShown() && tapSelectionMode)) {

			getInfo().setShowX((int) (getRectangle().left * scale));
			getInfo().setShowY((int) (getRectangle().top * scale));
			showInfoDialog(3);
			setDialogShown(true);

		}
	}

	@Override
	public void select(int x, int y, boolean tapSelectionMode) {
		// The tap is tested against the whole bounding rectangle, so a tap in its corners outside
		// the ellipse also selects it.
		if (getRectangle().contains(x, y)) {
			selected = true;
			this.tapSelectionMode = tapSelectionMode;
			if (tapSelectionMode)
				if (edQuickAction != null)
					edQuickAction.dismiss();

		} else {
			selected = false;
			if (edButtonsShown)
				edButtonsShown = false;
		}
	}

	@Override
	public String getDrawingParameters() {
		JSONObject json;
		try {
			json = new JSONObject();
			JSONArray rectPoints=new JSONArray();
			rectPoints.put(0, getRectangle().left);
			rectPoints.put(1, getRectangle().right);
			rectPoints.put(2, getRectangle().top);
			rectPoints.put(3, getRectangle().bottom);

			// Points is stored in left, right, top, bottom order.
			json.put("Points", rectPoints);
			super.setDrawingParameters(json.toString());
			super.setDrawingParameters(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns the superclass copy, so after a JSONException it is whatever was stored before.
		return super.getDrawingParameters();
	}
	
}
