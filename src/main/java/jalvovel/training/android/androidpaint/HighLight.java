/*
 * Draws a text highlight over a PDF page region by asking MuPDFCore for the rectangles of text
 * inside the dragged bounds inherited from Rectangle. While the user drags, updateShape sets the
 * updating flag, so each draw queries those rectangles again. finishShape captures the selected
 * text and clears the flag, which leaves the last rectangles fixed. The highlight type chooses
 * between filling each rectangle, underlining it or striking through its middle.
 * getDrawingParameters stores the bounds, the rectangles and the type as JSON.
 */
package jalvovel.training.android.androidpaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.CalviTia.Utils.TextValidator;
import com.artifex.mupdf.MuPDFCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighLight extends Rectangle {
	/**
	 * Text rectangles from MuPDFCore. While this is null, draw paints nothing from it and select
	 * leaves the selection state unchanged.
	 */
	private RectF[] containedRect = null;
	/**
	 * True only between updateShape and finishShape.
	 */
	private boolean updating = false;
	private String highlightedText = "";
	public static final int UNDERLINE = 1;
	public static final int CROSSOUT = 2;
	public static final int NORMAL = 3;
	private int highlightType = NORMAL;

	public HighLight(Context ctx, View v) {
		super(ctx, v);
		setDialogShown(false);
	}

	@Override
	public void draw(Canvas canvas, Paint paint, float scale, int xTransation,
			int yTransation, boolean isContentScaling) {

		// Alpha 145 of 255 draws the highlight partly transparent.
		paint.setARGB(145, getInfo().getrgb()[0], getInfo().getrgb()[1],
				getInfo().getrgb()[2]);
		paint.setStrokeWidth(2.0f);
		paint.setStyle(Paint.Style.FILL);
		// The path is rebuilt from the rectangles on every draw, so it must be cleared first or
		// earlier rectangles would pile up.
		getPath().reset();
		if (updating)
			setContainedRect(getSelectedAreaRect(getPageNo(), (int) left,
					(int) top, (int) right, (int) bottom));
		if (getContainedRect() != null) {
			for (RectF rectF : getContainedRect()) {
				// Only NORMAL adds to the path. Underline and cross-out lines go straight to the
				// canvas, so for them the path stays empty and the selection outline draws
				// nothing.
				if (highlightType == NORMAL) {
					getPath().addRect(rectF.left * scale, rectF.top * scale,
							rectF.right * scale, rectF.bottom * scale,
							Path.Direction.CW);
				} else if (highlightType == UNDERLINE) {
					canvas.drawLine(rectF.left * scale, rectF.bottom * scale,
							rectF.right * scale, rectF.bottom * scale, paint);
				} else if (highlightType == CROSSOUT) {
					canvas.drawLine(rectF.left * scale, rectF.centerY() * scale,
							rectF.right * scale, rectF.centerY() * scale, paint);
				}
			}
		}
		canvas.drawPath(getPath(), paint);
		if (selected) {
			paint.setARGB(150, 255, 0, 0);
			drawSelectionect(canvas, paint, scale);
		}
	}

	@Override
	public void select(int x, int y, boolean tapSelectionMode) {
		if (getContainedRect() != null) {
			for (RectF rectF : getContainedRect()) {
				// The tap point is compared with the rectangles as stored, with no scale applied.
				if (rectF.contains(x, y)) {
					selected = true;
					this.tapSelectionMode = tapSelectionMode;
					if (tapSelectionMode)
						if (edQuickAction != null)
							edQuickAction.dismiss();
					return;
				}
			}

			// A tap outside every rectangle deselects the highlight and clears the flag, so the
			// edit buttons can appear again on the next selection.
			selected = false;
			if (edButtonsShown) {
				edButtonsShown = false;
			}
			return;
		}
	}

	public int getHighlightType() {
		return highlightType;
	}

	public void setHighlightType(int highlightType) {
		this.highlightType = highlightType;
	}

	@Override
	public void updateShape(float x, float y) {
		super.updateShape(x, y);
		updating = true;
	}

	@Override
	public void finishShape(float x, float y) {
		super.finishShape(x, y);
		// The text is read once, from the final bounds.
		highlightedText = getSelectedText(getPageNo(), (int) left, (int) top,
				(int) right, (int) bottom);
		updating = false;
	}

	public synchronized String getSelectedText(int pageNumber, int left,
			int top, int right, int bottom) {
		// Each line is split on spaces, and every word is trimmed and followed by one space, with
		// a newline closing each line. For example, the lines "ab cd" and "ef" give "ab cd \nef
		// \n".
		String[] splitedText = MuPDFCore.getSelectedAreaText(pageNumber, left,
				top, right, bottom).split("\n");
		StringBuilder trimedtext = new StringBuilder();
		for (int i = 0; i < splitedText.length; i++) {
			String[] words = splitedText[i].split(" ");
			for (String string : words) {
				// words containing Arabic letters are reversed
				if (!TextValidator.containsArabicLetters(string))
					trimedtext.append(string.trim() + " ");
				else
					trimedtext
							.append(new StringBuffer(string.trim()).reverse()
									.toString() + " ");
			}
			trimedtext.append("\n");
		}

		return trimedtext.toString();
	}

	public synchronized RectF[] getSelectedAreaRect(int pageNumber, int left,
			int top, int right, int bottom) {

		RectF[] rects = MuPDFCore.getSelectedAreaTextRct(pageNumber, left, top,
				right, bottom);
		return rects;
	}

	public void setSelectedRect(RectF[] rects) {
		containedRect = rects;
	}

	@Override
	public void drawSelectionect(Canvas canvas, Paint paint, float scale) {
		paint.setARGB(255, 255, 0, 0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.0f);

		canvas.drawPath(getPath(), paint);
		// Outside tap mode, the edit/delete buttons are shown once per selection. In tap mode, the
		// info dialog is shown once, placed at the scaled top-left corner.
		if (!edButtonsShown && !tapSelectionMode) {
			showEditDeleteDialog((int) (left * scale), (int) (top * scale),
					1);
			edButtonsShown = true;
		} else if ((!isDialogShown() && tapSelectionMode)) {

			getInfo().setShowX((int) (left * scale));
			getInfo().setShowY((int) (top * scale));
			showInfoDialog(1);
			setDialogShown(true);
		}
	}

	public String getHighlightedText() {
		return highlightedText;
	}

	public void setHighlightedText(String highlightedText) {
		this.highlightedText = highlightedText;
	}

	public RectF[] getContainedRect() {
		return containedRect;
	}

	public void setContainedRect(RectF[] containedRect) {
		this.containedRect = containedRect;
	}

	@Override
	public String getDrawingParameters() {
		JSONObject json;
		String parameters="";
		try {
			json = new JSONObject();
			JSONArray containedRectArray=new JSONArray();
			// Each rectangle is stored as a "left:right:top:bottom" string, in that order rather
			// than left, top, right, bottom.
			for (int j = 0; getContainedRect() != null && j < getContainedRect().length; j++) {
				containedRectArray.put(j,getContainedRect()[j].left+":" 
						+getContainedRect()[j].right+":" 
						+ getContainedRect()[j].top+":"
						+getContainedRect()[j].bottom);
			}
			JSONArray rectPoints=new JSONArray();
			rectPoints.put(0, left);
			rectPoints.put(1, right);
			rectPoints.put(2, top);
			rectPoints.put(3, bottom);

			
			json.put("Points", rectPoints);
			json.put("RectArray", containedRectArray);
			json.put("Type", highlightType);

			// The JSON is returned and also stored on the superclass. On a JSONException, an empty
			// string is returned.
			parameters = json.toString();
			super.setDrawingParameters(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return parameters;
	}
	
}
