/*
 * Places a fixed sticky-note bitmap on the page, hit-tests touches against it, drags it
 * vertically, draws it with a red outline when selected, and serializes its position as JSON.
 * createShape fixes the point, translate only ever changes its y, and draw hands off to
 * drawSelectionect while selected. drawSelectionect then either opens the edit/delete popup or
 * launches the info activity. The edButtonsShown and dialogShown flags make each of these open
 * once per selection rather than on every redraw.
 */
package jalvovel.training.android.androidpaint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.CalviTia.buddy.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickyNote extends Shape {
	public static final int VIDEO_NOTE = 1;
	public static final int AUDIO_NOTE = 2;
	public static final int IMAGE_NOTE = 3;
	private int annotType;
	private PaintPoint stickyNotePoint;
	private Bitmap bitmap;
	private int bmHeight;
	private int bmWidth;

	/**
	 * Decodes the icon once and caches its pixel size, which both hit-testing and drag limits use;
	 * tap selection mode starts on.
	 */
	public StickyNote(Context context, View view) {
		ctx = context;
		 edView = view;
		stickyNotePoint = new PaintPoint();
		bitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.sticky_note_icon);
		bmHeight = bitmap.getHeight();
		bmWidth = bitmap.getWidth();
		tapSelectionMode = true;
	}

	public PaintPoint getStickyNotePoint() {
		return stickyNotePoint;
	}
	
	/**
	 * @return the annotType
	 */
	public int getAnnotType() {
		return annotType;
	}

	/**
	 * @param annotType the annotType to set
	 */
	public void setAnnotType(int annotType) {
		this.annotType = annotType;
	}

	public void setStickyNotePoint(PaintPoint stickyNotePoint) {
		this.stickyNotePoint = stickyNotePoint;
	}

	@Override
	public void createShape(float x, float y) {

		// The x position is pinned at 20 whatever the touch x was, so only the vertical position
		// follows the touch.
		getStickyNotePoint().setX(20);
		getStickyNotePoint().setY(y);

	}

	@Override
	public void updateShape(float x, float y) {

	}

	@Override
	public void select(int x, int y, boolean tapSelectionMode) {
		// The hit box is the bitmap bounds widened by 20 on every side, in unscaled coordinates;
		// e.g. point (20,100) with a 32x32 icon accepts x in 0..72 and y in 80..152.
		if (x <= (int) (getStickyNotePoint().getX() + bmWidth + 20)
				&& x >= (int) (getStickyNotePoint().getX()) - 20 && y <= (int) (getStickyNotePoint().getY() + bmHeight + 20)
				&& y >= (int) (getStickyNotePoint().getY()) - 20) {
			selected = true;
			this.tapSelectionMode = tapSelectionMode;
			if (tapSelectionMode) {
				if (edQuickAction != null) {
					edQuickAction.dismiss();
				}
			}
		} else {
			// A miss clears the edit-buttons flag so the popup can be shown again on the next
			// selection.
			selected = false;
			if (edButtonsShown) {
				edButtonsShown = false;
			}
		}
	}

	@Override
	public void finishShape(float x, float y) {

	}

	@Override
	public void translate(float snx, float sny, float maxXPoistion,
			float maxYPosition) {

		// An open edit popup is dismissed when a drag starts, while the note stays selected.
		if (edButtonsShown&&(getEdQuickAction()!=null)) {
			super.getEdQuickAction().dismiss();
			selected = true;

		}
		float newStickyNoteY = stickyNotePoint.getY() + sny;

		// A move is applied only if the new y lies strictly between 0 and maxYPosition minus the
		// icon height; otherwise the note does not move at all, e.g. y 10 with sny -15 gives -5
		// and is dropped.
		if (newStickyNoteY > 0) {
			if (newStickyNoteY < (maxYPosition - bmHeight)) {

				stickyNotePoint.setY(newStickyNoteY);
			}
		}

	}
	@Override
	public void draw(Canvas canvas,Paint paint, float scale,int xTransation,int yTransation,boolean isContentScaling) {
		// Alpha 145 draws the icon as a semi-transparent tint of the annotation colour.
		paint.setARGB(145, getInfo().getrgb()[0], getInfo().getrgb()[1], getInfo().getrgb()[2]);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		canvas.drawBitmap(bitmap, getStickyNotePoint().getX()*scale,
				getStickyNotePoint().getY()*scale, paint);
		if (selected){
			drawSelectionect(canvas,paint,scale);

		}
	}

	@Override
	public void drawSelectionect(Canvas g,Paint paint,float scale) {
		paint.setARGB(255, 255, 0, 0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		Rect selectRect = new Rect((int) (getStickyNotePoint().getX()*scale), (int) (getStickyNotePoint()
				.getY()*scale), (int) (getStickyNotePoint().getX()*scale+ bmWidth),
				(int) (getStickyNotePoint().getY()*scale + bmHeight));
		g.drawRect(selectRect, paint);
		// Without these flags a popup would reopen on every frame; dialogShown starts true, so the
		// info activity opens only after something sets it to false.
		if (!edButtonsShown && !tapSelectionMode) {
			showEditDeleteDialog((int) (getStickyNotePoint().getX()*scale),
					(int) (getStickyNotePoint().getY()*scale),AUDIO_NOTE);
			edButtonsShown = true;
		} else if (!isDialogShown()&&tapSelectionMode) {
			getInfo().setShowX(0);
			getInfo().setShowY((int) (stickyNotePoint.getY()*scale));
			showInfoDialog(AUDIO_NOTE);
			
			this.setDialogShown(true);
		}
	}
	
	/**
	 * Rebuilds {"Point":[x,y]} on each call; if JSON building throws, the previously stored string
	 * is returned.
	 */
	@Override
	public String getDrawingParameters() {
		try {
			JSONObject StickyNoteData = new JSONObject();
			JSONArray point=new JSONArray();
			point.put(0, getStickyNotePoint().getX());
			point.put(1, getStickyNotePoint().getY());
			StickyNoteData.put("Point", point);
			setDrawingParameters(StickyNoteData.toString());
			super.setDrawingParameters(StickyNoteData.toString());
		} catch (JSONException e) {
			e.printStackTrace();

		}
		return super.getDrawingParameters();
	}

}
