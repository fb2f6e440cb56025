/*
 * Represents a straight stroke that the user creates by pressing, dragging and releasing.
 * createShape puts both ends at the press point, updateShape moves the end, and finishShape
 * enforces a minimum length. Drawing rebuilds the shared path from the points multiplied by the
 * view scale, while scale and translate change the stored points directly. Hit testing measures
 * the distance from the tap to the segment, and getDrawingParameters stores both end points as
 * JSON.
 */
package jalvovel.training.android.androidpaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Line extends Shape {

	private PointF begin, end;

	@Override
	public void setPath(Path path) {
		pathOfShape = path;

	}

	public Line(Context ctx, View v) {
		begin = new PointF();
		end = new PointF();
		this.ctx = ctx;
		edView = v;

	}

	/**
	 * Keeps the given PointF objects themselves, so later edits to begin and end also change the
	 * caller's points. This constructor sets no context or view.
	 */
	public Line(PointF _begin, PointF _end) {
		begin = _begin;
		end = _end;
	}

	public PointF getBegin() {
		return begin;
	}

	public PointF getEnd() {
		return end;
	}

	public void setBegin(PointF _begin) {
		begin = _begin;
	}

	public void setEnd(PointF _end) {
		end = _end;
	}

	@Override
	public void scale(float newZoomLevel) {
		float left, right;
		if (begin.x > end.x) {
			right = begin.x;
			left = end.x;
		} else {
			right = end.x;
			left = begin.x;
		}
		float top, bottom;
		if (begin.y > end.y) {
			top = end.y;
			bottom = begin.y;
		} else {
			bottom = end.y;
			top = begin.y;
		}
		// Scaling is done about the centre of the segment's bounding box: move that centre to the
		// origin, undo oldScale, apply newZoomLevel, then move back. For example, with begin
		// (0,0), end (10,0), oldScale 1 and newZoomLevel 2, the centre is (5,0) and the ends
		// become (-5,0) and (15,0), doubling the length in place.
		float xtrans = ((right - left) / 2) + left;
		float ytrans = ((bottom - top) / 2) + top;

		begin.x = begin.x - xtrans;
		end.x = end.x - xtrans;

		begin.y = begin.y - ytrans;
		end.y = end.y - ytrans;

		begin.x /= oldScale;
		end.x /= oldScale;

		begin.y /= oldScale;
		end.y /= oldScale;

		// Stored before multiplying, so the next call divides by this zoom.
		oldScale = newZoomLevel;

		end.x *= newZoomLevel;
		begin.y *= newZoomLevel;
		end.y *= newZoomLevel;
		begin.x *= newZoomLevel;

		begin.x += xtrans;
		end.x += xtrans;
		begin.y += ytrans;
		end.y += ytrans;

	}

	@Override
	public void translate(float dx, float dy, float maxXPoistion,
			float maxYPoistion) {
		// Dragging hides the quick-action buttons but keeps the line selected.
		if (edButtonsShown)
			if (getEdQuickAction() != null) {
				super.getEdQuickAction().dismiss();
				selected = true;
			}
		begin.x += dx;
		begin.y += dy;
		end.x += dx;
		end.y += dy;
		// Both ends move together. If either end then lies outside 0..maxXPoistion or
		// 0..maxYPoistion, the whole move is undone, so the line stays put rather than sliding
		// along the edge.
		if (end.y > maxYPoistion) {
			begin.x -= dx;
			begin.y -= dy;
			end.x -= dx;
			end.y -= dy;
		}

		else if (end.x > maxXPoistion) {
			begin.x -= dx;
			begin.y -= dy;
			end.x -= dx;
			end.y -= dy;
		} else if (begin.y > maxYPoistion) {
			begin.x -= dx;
			begin.y -= dy;
			end.x -= dx;
			end.y -= dy;
		} else if (begin.x > maxXPoistion) {
			begin.x -= dx;
			begin.y -= dy;
			end.x -= dx;
			end.y -= dy;
		} else if (begin.y < 0) {
			begin.x -= dx;
			begin.y -= dy;
			end.x -= dx;
			end.y -= dy;
		} else if (begin.x < 0) {
			begin.x -= dx;
			begin.y -= dy;
			end.x -= dx;
			end.y -= dy;
		} else if (end.y < 0) {
			begin.x -= dx;
			begin.y -= dy;
			end.x -= dx;
			end.y -= dy;
		} else if (end.x < 0) {
			begin.x -= dx;
			begin.y -= dy;
			end.x -= dx;
			end.y -= dy;
		}

	}

	@Override
	public void createShape(float x, float y) {
		begin.x = x;
		begin.y = y;

		end.x = x;
		end.y = y;
	}

	@Override
	public void select(int x, int y, boolean tapSelectionMode) {
		// A tap within 20 pixels of the segment selects it.
		if (distancePointLine(new PointF(x, y), begin, end) < 20) {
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

	// function to get the distance from point p to the line segment AB
	public double distancePointLine(PointF p, PointF A, PointF B) {
		// if start and end point coincide
		if (A.x == B.x && A.y == B.y)
			return distance(p, A);

		// len2 is the squared length, which is non-zero here because coinciding ends returned
		// above.
		double len2 = (B.x - A.x) * (B.x - A.x) + (B.y - A.y) * (B.y - A.y);

		// r is where p projects along AB, 0 at A and 1 at B. Outside that range, the nearest point
		// is an end.
		double r = ((p.x - A.x) * (B.x - A.x) + (p.y - A.y) * (B.y - A.y)) / len2;

		if (r <= 0.0)
			return distance(p, A);

		if (r >= 1.0)
			return distance(p, B);

		// s is the cross product divided by len2, so |s| times the length is the perpendicular
		// distance. For A (0,0), B (10,0) and p (5,3): len2 is 100, r is 0.5, s is -0.3 and the
		// result is 3.
		double s = ((A.y - p.y) * (B.x - A.x) - (A.x - p.x) * (B.y - A.y))
				/ len2;

		return (Math.abs(s) * Math.sqrt(len2));
	}

	public double distance(PointF a, PointF b) {
		return Math.sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y));
	}

	@Override
	public void updateShape(float x, float y) {

		end.x = x;
		end.y = y;
	}

	@Override
	public void finishShape(float x, float y) {

		updateShape(x, y);
		// A squared length under 2500 means the line is shorter than 50 pixels. Such a line,
		// including a plain tap, is stretched so its end sits 50 pixels right and 50 down from
		// begin, about 70.7 long.
		if ((int)(Math.pow(end.x-begin.x,2)+Math.pow(getEnd().y - getBegin().y, 2))<2500)
		{
			end.x=begin.x+50;
			end.y=begin.y+50;
		}
	}

	@Override
	public void draw(Canvas canvas, Paint paint, float scale, int xTransation,
			int yTransation, boolean isContentScaling) {

		paint.setARGB(145, getInfo().getrgb()[0], getInfo().getrgb()[1],
				getInfo().getrgb()[2]);
		paint.setStyle(Paint.Style.STROKE);
		// The stroke width follows the scale, so the line keeps its thickness relative to the
		// page.
		paint.setStrokeWidth(getInfo().getStrokeThickness() * scale);
		getPath().reset();

		getPath().moveTo(begin.x * scale, begin.y * scale);
		getPath().lineTo(end.x * scale, end.y * scale);
		canvas.drawPath(getPath(), paint);
		if (selected)
			drawSelectionect(canvas, paint, scale);
	}

	/**
	 * Measures the distance to the infinite line through begin and end, not clamped to the segment
	 * as distancePointLine is.
	 */
	public double pointToLineDistance(float x, float y) {
		double normalLength;
		normalLength = Math.sqrt(Math.pow((end.x - begin.x), 2)
				+ Math.pow((end.y - begin.y), 2));

		return Math.abs(((end.x - begin.x) * (begin.y - y) - (begin.x - x)
				* (end.y - begin.y))
				/ normalLength);
	}

	@Override
	public void drawSelectionect(Canvas canvas, Paint paint, float scale) {
		paint.setARGB(255, 255, 0, 0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4.f);

		RectF boundry = new RectF();
		// The path was built by draw from scaled coordinates, so its bounds are already scaled and
		// place the dialogs without multiplying by scale.
		getPath().computeBounds(boundry, false);
		canvas.drawPath(getPath(), paint);
		if (!edButtonsShown && !tapSelectionMode) {
			showEditDeleteDialog((int) (boundry.left),
					(int) (boundry.top),
					3);

			edButtonsShown = true;
		} else if ((!isDialogShown() && tapSelectionMode)) {

			getInfo().setShowX((int) (boundry.left));
			getInfo().setShowY((int) (boundry.top));
			showInfoDialog(3);
			setDialogShown(true);

		}
	}

	@Override
	public String getDrawingParameters() {
		JSONObject json;
		try {
			
			json = new JSONObject();
			JSONArray beginPoint=new JSONArray();
			beginPoint.put(0, begin.x);
			beginPoint.put(1, begin.y);
			JSONArray endPoint=new JSONArray();
			endPoint.put(0, end.x);
			endPoint.put(1, end.y);

			
			json.put("BeginPoint", beginPoint);
			json.put("EndPoint", endPoint);
			
			super.setDrawingParameters(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Returns what the superclass holds, so after a JSONException this is whatever was stored
		// before.
		return super.getDrawingParameters();
	}
	
}
