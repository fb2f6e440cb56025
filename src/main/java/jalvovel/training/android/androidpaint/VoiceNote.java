/*
 * Draws a fixed-size bitmap annotation pinned near the left edge that the user can move only
 * vertically. The constructor decodes a default drawable and caches its size, and select,
 * translate and drawSelectionect all use that cached size. When the annotation is selected, draw
 * calls drawSelectionect, which outlines the icon and opens either the edit/delete buttons or the
 * info dialog, depending on tapSelectionMode. getDrawingParameters stores the point and the
 * encoded payload as JSON through the superclass.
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
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceNote extends Shape {
	
	public static final int  VIDEO_NOTE=1;
	public static final int  AUDIO_NOTE=2;
	public static final int  IMAGE_NOTE=3;
	
	final Logger LOG = LoggerFactory.getLogger(VoiceNote.class);
	
	private PaintPoint voiceNotePoint;
	private int bmHeight;
	private int bmWidth;
	private Bitmap bitmap;
	private int annotType;
	private String voiceNoteEncoded;
	
	
	public VoiceNote(Context ctx, View edView){
		
		this.ctx=ctx;
		this.edView=edView;
		voiceNotePoint= new PaintPoint();
		// The cached height and width must match the bitmap, because hit-testing and the selection
		// outline depend on them.
		bitmap = BitmapFactory.decodeResource(ctx.getResources(),R.drawable.voicenote_grey);
		bmHeight = bitmap.getHeight();
		bmWidth = bitmap.getWidth();
		// Starting in tap mode means the first selection shows the info dialog rather than the
		// edit buttons.
		tapSelectionMode= true;
		
	}

	public PaintPoint getVoiceNotePoint() {
		return voiceNotePoint;
	}
	
	public int getAnnotType() {
		return annotType;
	}
	
	public void setAnnotType(int annotType) {
		this.annotType = annotType;
	}
	
	public void setVoiceNotePoint(PaintPoint voiceNotePoint) {
		this.voiceNotePoint = voiceNotePoint;
	}

	@Override
	public void createShape(float x, float y) {
		
		// The x argument is ignored, so the icon always starts at x=20 and only y follows the
		// touch.
		getVoiceNotePoint().setX(20);
		getVoiceNotePoint().setY(y);
		
	}

	@Override
	public void updateShape(float x, float y) {
		
	}

	@Override
	public void select(int selectedx, int selectedy,boolean isStaticTouch) {
		
		// The hit box is the bitmap bounds grown by 20 on each side. For example, with the point
		// at (20,100) and a 48x48 bitmap, a hit needs x in 0..88 and y in 80..168.
		if( selectedx <= (int)(getVoiceNotePoint().getX()+bmWidth +20)
			&&	selectedx >= ((int)getVoiceNotePoint().getX() -20 )
			&&  selectedy <=(int)(getVoiceNotePoint().getY() +bmHeight + 20)
			&&  selectedy >= ((int)getVoiceNotePoint().getY() -20)){
				selected=true;
				// Whether the touch was a tap or a drag decides which dialog drawSelectionect
				// opens.
				tapSelectionMode=isStaticTouch;
				if(isStaticTouch && edQuickAction!=null ) {
					edQuickAction.dismiss();
				}
		}else{
			selected=false;
			// Clearing this flag on a miss lets the edit buttons open again on the next drag
			// selection.
			if(edButtonsShown)
				edButtonsShown=false;
		}
		
	}

	@Override
	public void finishShape(float x, float y) {
		
	}

	@Override
	public void translate(float translatinx, float translatiny,float maxXPoistion, float maxYPoistion) {
		
		// Dragging closes the open quick action but keeps the shape selected.
		if(edButtonsShown && getEdQuickAction()!=null){
			super.getEdQuickAction().dismiss();
			selected = true;
		}
			
		float newY=getVoiceNotePoint().getY() + translatiny;
		// The move is dropped rather than clamped when it leaves the range. For example, with
		// maxYPoistion 800 and a height of 48, newY must be above 0 and below 752.
		if(newY >0 && newY < maxYPoistion - bmHeight)
			getVoiceNotePoint().setY( newY);
	}

	@Override
	public void draw(Canvas canvas, Paint paint,float scale, int x, int y, boolean adjustToScreen) {
		
		paint.setARGB(255, getInfo().getrgb()[0], getInfo().getrgb()[1], getInfo().getrgb()[2]);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2); 
		
		paint.setFilterBitmap(true);
		paint.setDither(true);
		
		canvas.drawBitmap(bitmap, (getVoiceNotePoint().getX() )*scale, (getVoiceNotePoint().getY() )*scale, paint);
		if(selected)
			drawSelectionect(canvas, paint,scale);
		
	}

	@Override
	public void drawSelectionect(Canvas canvas, Paint paint,float scale) {
		
		paint.setARGB(255, 255,0,0);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		// Only the origin is scaled; the width and height are added unscaled, because drawBitmap
		// draws the bitmap at its natural size.
		Rect selectionRectangle = new Rect( (int)(getVoiceNotePoint().getX()*scale),
											(int)(getVoiceNotePoint().getY()*scale),
											(int)((getVoiceNotePoint().getX()*scale)+bmWidth),
											(int)((getVoiceNotePoint().getY()*scale)+bmHeight));
		
		canvas.drawRect(selectionRectangle, paint);
		// The flags stop the dialog from reopening on every redraw while the shape stays selected.
		if(!edButtonsShown && !tapSelectionMode){
			showEditDeleteDialog( (int)(getVoiceNotePoint().getX()*scale), (int) (getVoiceNotePoint().getY()*scale),AUDIO_NOTE);
			edButtonsShown=true;
		}else if(!isDialogShown() && tapSelectionMode) {
			getInfo().setShowX(0);
			getInfo().setShowY((int) (voiceNotePoint.getY()*scale));
			showInfoDialog(AUDIO_NOTE);
			setDialogShown(true);
		}
		
	}

	@Override
	public String getDrawingParameters() {
		
			try{
				JSONObject json =  new JSONObject();
				
				JSONArray point = new JSONArray();
				point.put(0, getVoiceNotePoint().getX());
				point.put(1, getVoiceNotePoint().getY());
				json.put("Point", point);
				
				json.put("VoiceEncoded",getVoiceNoteEncoded());
				
				setDrawingParameters(json.toString());
				super.setDrawingParameters(json.toString());
				
			}catch(Exception e){
				LOG.warn("failed to get drawing parameters: ",e);
			}
			
			// The value comes from the superclass, so if the JSON step fails the previously stored
			// parameters are returned.
			return super.getDrawingParameters() ;
		}
	
	public String getVoiceNoteEncoded() {
		return voiceNoteEncoded;
	}
	
	public void setVoiceNoteEncoded(String voiceNoteEncoded) {
		this.voiceNoteEncoded = voiceNoteEncoded;
	}
	
	public void setVoiceNoteImage( int resourceID){
		
		// Changing only the bitmap would leave the hit box and outline at the old size, so the
		// cached size is refreshed here too.
		bitmap = BitmapFactory.decodeResource(ctx.getResources(),resourceID);
		bmHeight = bitmap.getHeight();
		bmWidth = bitmap.getWidth();
	}
}
