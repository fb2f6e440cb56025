/*
 * Overlays annotations on a view whose coordinate mapping assumes the display size. Each touch
 * goes to the AnnotationManager singleton for the manager's current page, and it is also replayed
 * to a backing view unless a shape menu or selection is active. The view registers itself as the
 * manager's update listener, so manager changes come back through onAnnotationUpdate as a redraw.
 * Long presses and taps are mapped from view pixels to page coordinates through one ViewDimentions
 * record that init builds. enableDrawing gates input handling and drawing together.
 */
package com.CalviTia.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.CalviTia.Activities.LinkActivity;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.buddy.R;
import com.fenranix.annotation.AnnotaionUpdate;
import com.fenranix.annotation.AnnotationManager;
import com.fenranix.annotation.ViewDimentions;

import java.util.LinkedList;

import jalvovel.training.android.androidpaint.Shape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationView extends View implements AnnotaionUpdate , GestureDetector.OnGestureListener{
	int xPos,yPos;
	AnnotationManager manager;
	Paint p;
	Context ctx;
	final Logger LOG = LoggerFactory.getLogger(AnnotationView.class);
	GestureDetector gestureDetector;
	/**
	 * Built once in init and not resized here; with zero offsets, view scale 1 and actual size
	 * equal to shown size, the gesture scale below works out to 1.
	 */
	ViewDimentions dimentions; 

    boolean enableDrawing=true;
	/**
	 * Event time in milliseconds of the last accepted tap; onSingleTapUp drops taps that come
	 * within 500 ms of it.
	 */
	long singleTapEventTime = 0;
	View backView = null;

	private boolean isPreviewMode = false;

	public AnnotationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		
	}

	public AnnotationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AnnotationView(Context context) {
		super(context);
		init(context);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    if(enableDrawing) {
	        xPos = (int) event.getX();
	        yPos = (int) event.getY();
	        // The detector runs first, so onSingleTapUp fires inside this call before the manager
	        // sees the raw up event; onLongPress arrives later from the detector's own delayed
	        // message.
	        gestureDetector.onTouchEvent(event);
	        manager.setNewEvent(event, manager.getPageNo(), dimentions);
	        this.requestLayout();
	        invalidate();
	    }
        // Forwarding sits outside the enableDrawing check, so the back view keeps getting touches
        // while drawing is disabled, but not while a shape menu is open or a shape is selected.
        if(backView!=null&&!manager.isShapeMenuClicked() && !manager.isShapeSelected()) {
            backView.dispatchTouchEvent(event);
        }

		
		// Claiming every event keeps the rest of the gesture, its moves and the up, coming to this
		// view.
		return true;
	}

	/**
	 * The context must be an Activity, since the cast below throws otherwise; the display size it
	 * reports becomes both the shown and the actual size.
	 */
	private void init(Context ctx){
		gestureDetector = new GestureDetector(this);
		manager = AnnotationManager.getInstance(ctx);
		manager.setUpdateListner(this);
		this.ctx = ctx;
		p = new Paint();
		Display display = ((Activity)ctx).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		dimentions = new ViewDimentions();
		dimentions.setTop(0);
		dimentions.setLeft(0);
		dimentions.setWidth(width);
		dimentions.setHieght(height);
		dimentions.setViewScale(1);
		dimentions.setActualHieght(height);
		dimentions.setActualWidth(width);
		this.setWillNotDraw(false);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// onTouchEvent ignores the detector's result, so returning false here does not stop later
		// tap or long-press callbacks.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	    if(enableDrawing) {
            if (!manager.isStopDrawing()) {
                int[] location = new int[2];
                location[0] = (int) e.getX();
                location[1] = (int) e.getY();
                // Example: with the values set in init, both ratios are 1 and the view scale is 1,
                // so a press at (120, 300) goes to the manager as (120, 300); location keeps the
                // raw view point for placing the popup.
                float scale = Math.min((float) dimentions.getActualHieght() / dimentions.getHieght(),
                        (float) dimentions.getActualWidth() / dimentions.getWidth());
                scale = scale / dimentions.getViewScale();
                // The popup opens only when longPressEvent returns false.
                if (!manager.longPressEvent(this, (int) ((e.getX() - dimentions.getLeft()) * scale),
                        (int) ((e.getY() - dimentions.getTop()) * scale), manager.getPageNo(), scale, false)) {
                    manager.showAnnotationPopUp(this, location, manager.getPageNo(), scale, dimentions.getLeft(), dimentions.getTop());
                }
            } else if (manager.isStopDrawing() && isPreviewMode()) {
                // Reached only when drawing is stopped and preview mode is on; outside preview
                // mode a stopped press does nothing.
                AlertBuilder.displayAlert(ctx.getString(R.string.warning), ctx.getString(R.string.previewModeActive), ctx);
            }
        }
	}
	
	
	public boolean isPreviewMode() {
		return isPreviewMode;
	}

	public void setPreviewMode(boolean isPreviewMode) {
		this.isPreviewMode = isPreviewMode;
	}



	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
	    if(enableDrawing) {
            // performClick runs for every tap, including those that the 500 ms check below drops.
            performClick();
            // The test is strictly greater: after a tap accepted at 1000 ms, taps at 1400 or 1500
            // ms are dropped and one at 1600 ms is accepted.
            if (e.getEventTime() - singleTapEventTime > 500) {
                singleTapEventTime = e.getEventTime();
                float scale = Math.min((float) dimentions.getActualHieght() / dimentions.getHieght(), (float) dimentions.getActualWidth() / dimentions.getWidth());
                scale = scale / dimentions.getViewScale();
                PointF newPoint = new PointF((e.getX() - dimentions.getLeft()) * scale,
                        (e.getY() - dimentions.getTop()) * scale);
                manager.selectAnnotationAtPosition(manager.getPageNo(), (int) newPoint.x, (int) newPoint.y);
            }
        }
        return true;
    }

	@Override
	public void onAnnotationUpdate() {
		invalidate();
		requestLayout();
	}

	@Override
	public void onShowFeeHandDoneMenu() {

	}

	@Override
	public void onFreeHandStart() {
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        if(enableDrawing){
            Log.i("DRAW","Calling on draw");
            LOG.info("Calling on draw");
            p.setARGB(255, 255, 0, 0);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(10);
            // With enableDrawing false only the base view draws, so annotations vanish until
            // drawing is enabled again.
            manager.drawAnnotations(manager.getPageNo(), canvas, dimentions);
        }
	}

    public View getBackView() {
        return backView;
    }

    public void setBackView(View backView) {
        this.backView = backView;

    }

    public boolean isEnableDrawing() {
        return enableDrawing;
    }

    /**
     * The context must be a LinkActivity; its social feeder is shown or hidden to match the new
     * value.
     */
    public void setEnableDrawing(boolean enableDrawing) {
        this.enableDrawing = enableDrawing;

        ((LinkActivity)ctx).setSocialFeederVisiblity(enableDrawing);
    }
	
    /**
     * Turns the overlay to the page; the page's script (WebAppInterface) and the feeder's rows call it.
     */
    public void goToPage(int currentPage) {
        // Set first so the annotation lookups below use the new page.
        manager.setPageNo(currentPage);

        // Mode 3: annotations of another user are being shown
        if (getShowAnnotationsMode() == 3) {

            LOG.debug("Showing another user annotations");
            // Only shapes whose info has a null local ID or the string "-1" are made visible; the
            // others keep the visibility they had, and a null list leaves everything unchanged.
            LinkedList<Shape> shapes = manager.getAnnotationsByPage(currentPage);
            if (shapes != null) {
                for (int i = 0; i < shapes.size(); i++) {
                        if (shapes.get(i).getInfo().getLocalID() == null || shapes.get(i).getInfo().getLocalID().equals("-1") ) {
                                shapes.get(i).setVisiable(true);
                        }
                }
            }

        } else {

            LOG.debug("Showing my annotations");

            //Draw current page's annotations into view
            manager.drawAnnotationsOnPage(Integer.toString(currentPage), this);
        }

        // Runs after the page number is set and annotations are shown, so listeners see
        // the new page. updateListner must be set before this is called.
        manager.updateListner.onAnnotationUpdate();
    }

    /**
     * Set by the social feeder; goToPage reads it (3: another user's annotations).
     */
    private int showAnnotationsMode=0;

    public int getShowAnnotationsMode() {
        return showAnnotationsMode;
    }

    /**
     * The new mode takes effect only at the next goToPage call.
     */
    public void setShowAnnotationsMode(int showAnnotationsMode) {
        this.showAnnotationsMode = showAnnotationsMode;

    }
}
