/*
 * Draws a text annotation whose box is sized to its content: wrapText measures the longest line,
 * widens the box to fit it, pushes the box back inside the screen, grows the bottom to the
 * laid-out text height, and centres the text. draw runs wrapText each frame, except during content
 * scaling with an existing layout, when only the text size and wrap width are rescaled and the box
 * is left unchanged. The selection outline is built as a path from the scaled box and then drawn
 * by the superclass. getDrawingParameters stores the four box edges as JSON.
 */
package jalvovel.training.android.androidpaint;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextNote extends Rectangle {
	TextPaint textPaint = new TextPaint();
	private StaticLayout layout;
	private int offersetw;
	private int offerseth;

	/**
	 * The stroke thickness of 14 is used as the unscaled text size, and the box starts as 25x25 at
	 * the origin.
	 */
	public TextNote(Context ctx, View view) {
		super(ctx, view);

		getInfo().setStrokeThickness(14);
		left = 0;
		top = 0;
		right = 25;
		bottom = 25;
	}

	@Override
	public void draw(Canvas canvas,Paint paint, float scale,int xTransation,int yTransation,boolean isContentScaling) {
		paint.setARGB(255, getInfo().getrgb()[0], getInfo().getrgb()[1], getInfo().getrgb()[2]);

		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
		if (!isContentScaling) {
			wrapText(scale);
		} else {
			if (layout == null) {
				wrapText(scale);
			} else {
				textPaint.setTextSize(getInfo().getStrokeThickness() * scale);

				layout = new StaticLayout(getInfo().getContent(), textPaint,
						(int) ((right - left) * scale), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
			}
		}
		if (layout != null) {
			// Moves the origin to the box corner plus the centring offsets, then moves it back so
			// later drawing on the canvas is not shifted.
			canvas.translate(left*scale+offersetw, top*scale+offerseth);
			layout.draw(canvas);
			canvas.translate(-(left*scale+offersetw), -(top*scale+offerseth));

		}
		if (selected) {
			drawSelectionect(canvas,paint,scale);

		}
	}

	@Override
	public void drawSelectionect(Canvas g,Paint paint,float scale) {
		RectF rectF = new RectF(left*scale, top*scale, right*scale, bottom*scale);

		// The path is reset on each call so it holds only the current scaled rectangle.
		getPath().reset();
		getPath().addRect(rectF, Path.Direction.CW);
		super.drawSelectionect(g,paint,scale);
	}
	
	@Override
	public String getDrawingParameters() {
		try {
			JSONObject noteData = new JSONObject();
			JSONArray notePoints=new JSONArray();
			// The array order is left, right, top, bottom.
			notePoints.put(0, left);
			notePoints.put(1, right);
			notePoints.put(2, top);
			notePoints.put(3, bottom);
			noteData.put("Points", notePoints);
			setDrawingParameters(noteData.toString());
			super.setDrawingParameters(noteData.toString());
		} catch (JSONException e) {
			e.printStackTrace();

		}
		return super.getDrawingParameters();
	}

	public void wrapText(float scale) {

		// ctx must be an Activity, or this cast throws.
		Point screenDimensions = new Point();
		((Activity) ctx).getWindowManager().getDefaultDisplay().getSize(screenDimensions);

		textPaint.setFlags(Paint.DITHER_FLAG);
		textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		textPaint.setFakeBoldText(true);
		
		textPaint.setTextSize(getInfo().getStrokeThickness() * scale);
		textPaint.setColor(Color.rgb(getInfo().getrgb()[0], getInfo().getrgb()[1], getInfo().getrgb()[2]));
		Rect textBounds = new Rect();
		if (getInfo().getContent() != null && getInfo().getContent().length() > 0) {
			String[] textSplit = getInfo().getContent().split("\n");

			// length of the longest line
			 int maxSize=0;
			 String longestLine="";
			 for(String text:textSplit)
			 {
				if(text.length()>maxSize)
				{
					maxSize=text.length();
					longestLine=text;
				}
				
			 }
			// The longest line is chosen by character count, not by pixel width.
			textPaint.getTextBounds(longestLine, 0, maxSize, textBounds);
			// right becomes the unscaled text width plus one average character width plus 5; e.g.
			// 200 px over 10 chars at scale 2 gives left + 100 + 25.
			right = left + Float.valueOf(textBounds.width() / scale);
			right += (float)(textBounds.width()/Math.max(maxSize, 1) + 5);

			// keep the note inside the screen
			if ((right * scale) > screenDimensions.x) {
				// Shifts the box left by the overflow, stopping at 0, then pins right to the
				// screen edge; e.g. screen 1080, scale 2, right 600 moves left back by 60.
				left -= (right - screenDimensions.x / scale);
				left = Math.max(0, left);
				right = (float) screenDimensions.x / scale;
			}
			if ((bottom * scale) > screenDimensions.y) {
				top -= (bottom - screenDimensions.y / scale);
				top = Math.max(0, top);
				bottom = (float) screenDimensions.y / scale;
			}
		}

		float width = ((right - left) * scale);
		layout = new StaticLayout(getInfo().getContent(), textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
				true);
		if (getInfo().getContent() != null && getInfo().getContent().length() > 0) {
			// With empty content the previous bottom is kept.
			bottom = (top + ((float) layout.getHeight() / scale));
		}
		// center the laid-out text inside the note rectangle
		float height = ((bottom - top) * scale);
		int wh=layout.getHeight();
		// Centres the layout in the box; an offset is negative when the layout is larger than the
		// box.
		offerseth=(int)height/2-wh/2;
		int ww=layout.getWidth();
		offersetw=(int)width/2-ww/2;
	}

}
