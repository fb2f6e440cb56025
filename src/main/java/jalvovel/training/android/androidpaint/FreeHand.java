/*
 * Places a decoded bitmap inside a rectangle whose left, top, right and bottom edges are stored in
 * unscaled coordinates, and multiplies them by the zoom level only when drawing. Moves are clamped
 * to the allowed area, and taps are hit-tested against the same rectangle. Selecting the shape
 * outlines it and opens either the edit/delete dialog or the info dialog, using flags held in the
 * superclass. The shape serializes to JSON as the Base64 image text plus its four edges.
 */
package jalvovel.training.android.androidpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Base64;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreeHand extends Shape {

	/**
	 * Bounds start at zero and the bitmap at null, so nothing is drawn until a bitmap and
	 * setBoundRect are supplied.
	 */
	public FreeHand(Context ctx, View v) {
		this.ctx = ctx;
		edView = v;
	}

	final Logger LOG = LoggerFactory.getLogger(FreeHand.class);

	/**
	 * Left empty because zoom is applied when drawing rather than stored in the bounds.
	 */
	@Override
	public void scale(float newZoomLevel) {

	}

	String bitmapEncoded;
	private Bitmap bitmap;

	public String getBitmapEncoded() {
		return bitmapEncoded;
	}

	/**
	 * Keeps the Base64 text for serialization and decodes it into the bitmap; if the bytes are not
	 * an image, BitmapFactory returns null and draw paints nothing.
	 */
	public void setBitmapEncoded(String bitmapEncoded) {
		this.bitmapEncoded = bitmapEncoded;
		byte[] imageBytes = Base64.decode(bitmapEncoded, Base64.DEFAULT);
		bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Edges in unscaled coordinates.
	 */
	public float right, left, top, bottom;

	@Override
	public void translate(float xTranslate, float yTranslate,
			float maxXPoistion, float maxYPoistion) {

		// Moving the shape closes any open edit buttons but keeps it selected.
		if (edButtonsShown && getEdQuickAction() != null) {
			super.getEdQuickAction().dismiss();
			selected = true;
		}

		// Example: with left 10, right 50 and xTranslate -15, left becomes -5, so the horizontal
		// move is reverted to 10..50 while the vertical move still applies.
		right += xTranslate;
		left += xTranslate;
		bottom += yTranslate;
		top += yTranslate;
		// Undo the move along an axis that would leave the allowed area
		if (left < 0) {
			left -= xTranslate;
			right -= xTranslate;
		}
		if (right > maxXPoistion) {
			left -= xTranslate;
			right -= xTranslate;
		}
		if (top < 0) {
			top -= yTranslate;
			bottom -= yTranslate;
		}
		if (bottom > maxYPoistion) {
			bottom -= yTranslate;
			top -= yTranslate;
		}
	}

	@Override
	public void createShape(float xOfLastTapWithoutScale,
			float yOfLastTapWithoutScale) {
	}

	@Override
	public void updateShape(float xOfLastTapWithoutScale,
			float yOfLastTapWithoutScale) {

	}

	@Override
	public void draw(Canvas canvas, Paint paint, float zoomLevel, int xDraw,
			int yDraw, boolean showAxis) {

		// Resets alpha so the bitmap is drawn fully opaque whatever earlier drawing left on the
		// paint.
		paint.setAlpha(255);
		if (bitmap != null) {

			// The whole bitmap is stretched into the zoomed bounds, e.g. bounds 10,20,110,70 at
			// zoom 2 give a destination of 20,40,220,140.
			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			RectF dst = new RectF(left * zoomLevel, top * zoomLevel, right
					* zoomLevel, bottom * zoomLevel);

			canvas.drawBitmap(bitmap, src, dst, paint);
			LOG.debug(String.format("Freeshape: draw: selected: %b", selected));
			if (selected) {
				drawSelectionect(canvas, paint, zoomLevel);
			}
		}

	}

	@Override
	public void select(int xPos, int yPos, boolean isTapSelection) {
		LOG.trace("freehand select method");
		// Strict comparisons, so a tap exactly on an edge does not select.
		if ((left < xPos && xPos < right) && (top < yPos && yPos < bottom)) {
			selected = true;
			this.tapSelectionMode = isTapSelection;

			if (isTapSelection && edQuickAction != null) {
				edQuickAction.dismiss();
			}
		} else {
			// A miss deselects and, if the edit buttons were up, marks them and the dialog as
			// hidden.
			selected = false;
			if (edButtonsShown) {
				edButtonsShown = false;
				setDialogShown(false);
			}
		}
	}

	@Override
	public void drawSelectionect(Canvas canvas, Paint paint, float zoomLevel) {
		LOG.trace("Freehand: drawSelectionect");
		// Leaves the paint as a red stroke of width 4 after returning.
		paint.setStrokeWidth(4);
		paint.setARGB(255, 255, 0, 0);

		RectF boundingRect = new RectF(left * zoomLevel, top * zoomLevel,
				right * zoomLevel, bottom * zoomLevel);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(boundingRect, paint);

		// Each dialog opens only once per selection: the edit/delete dialog at the top-right
		// corner for non-tap selection, the info dialog at the top-left for tap selection.
		if (!edButtonsShown && !tapSelectionMode) {
			showEditDeleteDialog((int) right, (int) top, 3);
			edButtonsShown = true;
		} else if (!isDialogShown() && tapSelectionMode) {
			getInfo().setShowX((int) left);
			getInfo().setShowY((int) top);
			LOG.debug("Freehand: drawSelectionect showInfoDialog");
			showInfoDialog(3);
			setDialogShown(true);
		}
	}

	public void setBoundRect(Rect boundRect) {
		left = boundRect.left;
		right = boundRect.right;
		top = boundRect.top;
		bottom = boundRect.bottom;
	}

	@Override
	public String getDrawingParameters() {
		try {
			JSONObject json = new JSONObject();

			JSONArray pnt = new JSONArray();
			pnt.put(0, left);
			pnt.put(1, right);
			pnt.put(2, top);
			pnt.put(3, bottom);

			json.put("StringBitmap", bitmapEncoded);
			json.put("Points", pnt);

			super.setDrawingParameters(json.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.getDrawingParameters();
	}

}
