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

/**
 * Rectangle between the drag's first corner and its last point, kept in unscaled coordinates and
 * multiplied by the draw scale. HighLight and TextNote build on its bounds.
 */
public class Rectangle extends Shape {

	protected float left, top, right, bottom;
	private PaintPoint firstCorner = new PaintPoint();

	public Rectangle(Context ctx, View v) {
		this.ctx = ctx;
		edView = v;
	}

	public void setLeft(float left) {
		this.left = left;
	}

	public void setTop(float top) {
		this.top = top;
	}

	public void setRight(float right) {
		this.right = right;
	}

	public void setBottom(float bottom) {
		this.bottom = bottom;
	}

	/**
	 * Zooms about the rectangle's centre, in the same order as Oval.scale.
	 */
	@Override
	public void scale(float newZoomLevel) {
		float xtrans = ((right - left) / 2) + left;
		float ytrans = ((bottom - top) / 2) + top;

		left = (left - xtrans) / oldScale * newZoomLevel + xtrans;
		right = (right - xtrans) / oldScale * newZoomLevel + xtrans;
		top = (top - ytrans) / oldScale * newZoomLevel + ytrans;
		bottom = (bottom - ytrans) / oldScale * newZoomLevel + ytrans;

		oldScale = newZoomLevel;
	}

	@Override
	public void translate(float dx, float dy, float maxXPoistion, float maxYPoistion) {
		// Dragging while the edit buttons are up closes them but keeps the shape selected.
		if (edButtonsShown && getEdQuickAction() != null) {
			getEdQuickAction().dismiss();
			selected = true;
		}
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
		// Each axis is undone on its own, as in Oval.
		if (left < 0 || right > maxXPoistion) {
			left -= dx;
			right -= dx;
		}
		if (top < 0 || bottom > maxYPoistion) {
			top -= dy;
			bottom -= dy;
		}
	}

	@Override
	public void createShape(float x, float y) {
		firstCorner.setX(x);
		firstCorner.setY(y);
		left = right = x;
		top = bottom = y;
	}

	@Override
	public void updateShape(float x, float y) {
		left = Math.min(firstCorner.getX(), x);
		right = Math.max(firstCorner.getX(), x);
		top = Math.min(firstCorner.getY(), y);
		bottom = Math.max(firstCorner.getY(), y);
	}

	@Override
	public void finishShape(float x, float y) {
		updateShape(x, y);
	}

	@Override
	public void select(int x, int y, boolean tapSelectionMode) {
		if (new RectF(left, top, right, bottom).contains(x, y)) {
			selected = true;
			this.tapSelectionMode = tapSelectionMode;
			if (tapSelectionMode && edQuickAction != null)
				edQuickAction.dismiss();
		} else {
			selected = false;
			edButtonsShown = false;
		}
	}

	@Override
	public void draw(Canvas canvas, Paint paint, float scale, int xTransation, int yTransation,
			boolean isContentScaling) {
		paint.setARGB(145, getInfo().getrgb()[0], getInfo().getrgb()[1], getInfo().getrgb()[2]);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(getInfo().getStrokeThickness() * scale);

		getPath().reset();
		getPath().addRect(left * scale, top * scale, right * scale, bottom * scale, Path.Direction.CW);
		canvas.drawPath(getPath(), paint);

		if (selected)
			drawSelectionect(canvas, paint, scale);
	}

	/**
	 * Outlines getPath() in red, then opens the edit/delete buttons once per selection, or in tap
	 * mode the info dialog once.
	 */
	@Override
	public void drawSelectionect(Canvas canvas, Paint paint, float scale) {
		paint.setARGB(255, 255, 0, 0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4.f);
		canvas.drawPath(getPath(), paint);

		if (!edButtonsShown && !tapSelectionMode) {
			showEditDeleteDialog((int) (left * scale), (int) (top * scale), 3);
			edButtonsShown = true;
		} else if (!isDialogShown() && tapSelectionMode) {
			getInfo().setShowX((int) (left * scale));
			getInfo().setShowY((int) (top * scale));
			showInfoDialog(3);
			setDialogShown(true);
		}
	}

	@Override
	public String getDrawingParameters() {
		try {
			JSONObject json = new JSONObject();
			JSONArray rectPoints = new JSONArray();
			// Stored as left, right, top, bottom, the order DrawingFactory reads.
			rectPoints.put(0, left);
			rectPoints.put(1, right);
			rectPoints.put(2, top);
			rectPoints.put(3, bottom);
			json.put("Points", rectPoints);
			super.setDrawingParameters(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.getDrawingParameters();
	}
}
