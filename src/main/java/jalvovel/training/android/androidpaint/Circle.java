package jalvovel.training.android.androidpaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Circle centred on the drag's first point, its radius reaching the last point. Kept in unscaled
 * coordinates and multiplied by the draw scale.
 */
public class Circle extends Shape {

	private float centerX, centerY, radius;

	public Circle(Context ctx, View v) {
		this.ctx = ctx;
		edView = v;
	}

	public void setCenterX(float centerX) {
		this.centerX = centerX;
	}

	public void setCenterY(float centerY) {
		this.centerY = centerY;
	}

	public void setReadius(float radius) {
		this.radius = radius;
	}

	/**
	 * Zooms about the centre, so only the radius changes.
	 */
	@Override
	public void scale(float newZoomLevel) {
		radius = radius / oldScale * newZoomLevel;
		oldScale = newZoomLevel;
	}

	@Override
	public void translate(float dx, float dy, float maxXPoistion, float maxYPoistion) {
		if (edButtonsShown && getEdQuickAction() != null) {
			getEdQuickAction().dismiss();
			selected = true;
		}
		centerX += dx;
		centerY += dy;
		// Each axis is undone on its own, as in Oval.
		if (centerX - radius < 0 || centerX + radius > maxXPoistion)
			centerX -= dx;
		if (centerY - radius < 0 || centerY + radius > maxYPoistion)
			centerY -= dy;
	}

	@Override
	public void createShape(float x, float y) {
		centerX = x;
		centerY = y;
		radius = 0;
	}

	@Override
	public void updateShape(float x, float y) {
		radius = (float) Math.hypot(x - centerX, y - centerY);
	}

	@Override
	public void finishShape(float x, float y) {
		updateShape(x, y);
		// At least 50 across, as Oval enforces.
		if (radius < 25)
			radius = 25;
	}

	@Override
	public void select(int x, int y, boolean tapSelectionMode) {
		if (Math.hypot(x - centerX, y - centerY) <= radius) {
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
		getPath().addCircle(centerX * scale, centerY * scale, radius * scale, Path.Direction.CW);
		canvas.drawPath(getPath(), paint);

		if (selected)
			drawSelectionect(canvas, paint, scale);
	}

	@Override
	public void drawSelectionect(Canvas canvas, Paint paint, float scale) {
		paint.setARGB(255, 255, 0, 0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4.f);
		canvas.drawPath(getPath(), paint);

		int showX = (int) ((centerX - radius) * scale);
		int showY = (int) ((centerY - radius) * scale);
		if (!edButtonsShown && !tapSelectionMode) {
			showEditDeleteDialog(showX, showY, 3);
			edButtonsShown = true;
		} else if (!isDialogShown() && tapSelectionMode) {
			getInfo().setShowX(showX);
			getInfo().setShowY(showY);
			showInfoDialog(3);
			setDialogShown(true);
		}
	}

	/**
	 * centerX, centerY and radius go out as JSON strings: DrawingFactory reads the stored Origin and
	 * Radius back with (String) casts.
	 */
	@Override
	public String getDrawingParameters() {
		try {
			JSONObject json = new JSONObject();
			json.put("centerX", String.valueOf(centerX));
			json.put("centerY", String.valueOf(centerY));
			json.put("radius", String.valueOf(radius));
			super.setDrawingParameters(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.getDrawingParameters();
	}
}
