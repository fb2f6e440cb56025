/*
 * Shows a bitmap and overlays annotations held by the AnnotationManager singleton, always on page
 * 0. Each touch, draw, long press and tap builds a fresh ViewDimentions from the view's current
 * size. handleDimensions then fills in the actual size from originalWidth and originalHeight, so
 * those must be set before points map meaningfully. Gestures scale view points by the larger
 * actual-to-shown ratio and hand them to the manager, and long presses are also gated by the
 * stop-drawing, student and preview flags. The drawable must be a BitmapDrawable, because touch,
 * draw and gesture handling cast it.
 */
package com.CalviTia.Views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Toast;

import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.buddy.R;
import com.fenranix.annotation.AnnotaionUpdate;
import com.fenranix.annotation.AnnotationManager;
import com.fenranix.annotation.ViewDimentions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyImageView extends ImageView implements AnnotaionUpdate, GestureDetector.OnGestureListener {

    /**
     * These values are stored in orientation by onConfigurationChanged; handleDimensions reads the
     * device Configuration directly instead.
     */
    private static final int LANDSCAPE = 1;
    private static final int PORTRAIT = 2;
    Bitmap bitmap;
    int xPos, yPos;
    AnnotationManager manager;
    long singleTapEventTime = 0;
    /**
     * Cached by the first getBounds call that ends outside the equal-ratio case; nothing in this
     * class clears it, so later size changes do not update it.
     */
    private Rect boundryRect = null;
    /**
     * Default 0; handleDimensions copies these into the actual size, possibly swapped, so they
     * must be set before gestures map points.
     */
    private int originalHeight = 0;
    private int originalWidth = 0;
    private boolean isPreviewMode = false;
    /**
     * Checked on long press: a student may annotate only while StudentOrTeacherMode is 0, and
     * otherwise a toast is shown.
     */
    private boolean IsStudent = false;
    private int StudentOrTeacherMode = 0;//0 for stutudnt view only & 1 for submitted answer preview
    int orientation;

    final Logger LOG = LoggerFactory.getLogger(MyImageView.class);
    Context ctx;
    GestureDetector gestureDetector;

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        manager = AnnotationManager.getInstance(context);
        manager.setUpdateListner(this);
        gestureDetector = new GestureDetector(this);
        this.ctx = context;
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        manager = AnnotationManager.getInstance(context);
        manager.setUpdateListner(this);
        gestureDetector = new GestureDetector(this);
        this.ctx = context;
    }

    public MyImageView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(this);
        manager = AnnotationManager.getInstance(context);
        manager.setUpdateListner(this);
        this.ctx = context;

    }

    public int getStudentOrTeacherMode() {
        return StudentOrTeacherMode;
    }

    public void setStudentOrTeacherMode(int studentOrTeacherMode) {
        StudentOrTeacherMode = studentOrTeacherMode;
    }

    public boolean isStudent() {
        return IsStudent;
    }

    public void setIsStudent(boolean IsStudent) {
        this.IsStudent = IsStudent;
    }

    /**
     * Returns the rectangle the bitmap occupies when scaled to fit and centred in the view.
     * Example: a 2000x1000 bitmap (ratio 2) in a 1000x1000 view (ratio 1) gets height 0.5 x 1000 =
     * 500 and top (1000 - 500) / 2 = 250, giving Rect(0, 250, 1000, 750).
     */
    public Rect getBounds() {
        LOG.trace("getBounds started");
        if (boundryRect == null) {
            LOG.error("boundary rect ==null");
            bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            float bitmapRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
            float imageViewRatio = (float) getWidth() / (float) getHeight();
            int drawLeft, drawTop;
            float bitmapWidth = bitmap.getWidth(), bitmapHeigh = bitmap.getHeight();
            if (bitmapRatio > imageViewRatio) {
                LOG.debug("bitmapRatio > imageViewRatio");
                drawLeft = 0;
                bitmapHeigh = (imageViewRatio / bitmapRatio) * getHeight();
                drawTop = (int) (getHeight() - bitmapHeigh) / 2;
            } else if (bitmapRatio == imageViewRatio) {
                // This is an exact float equality; the case returns the full view rectangle
                // without caching it, so it is recomputed on each call.
                LOG.debug("bitmapRatio = imageViewRatio");
                drawLeft = 0;
                drawTop = 0;
                return new Rect(drawLeft, drawTop, getWidth(), getHeight());

            } else {
                // Example: a 1000x2000 bitmap (ratio 0.5) in a 1000x1000 view gets width 500 and
                // left 250, giving Rect(250, 0, 750, 1000).
                LOG.debug("bitmapRatio < imageViewRatio");
                drawTop = 0;
                bitmapWidth = (bitmapRatio / imageViewRatio) * getWidth();
                drawLeft = (int) (getWidth() - bitmapWidth) / 2;
            }
            boundryRect = new Rect(drawLeft, drawTop, getWidth() - drawLeft, getHeight() - drawTop);
        }

        LOG.trace(String.format("getBounds ended with boundaryRect: %s", boundryRect.toString()));
        return boundryRect;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        xPos = (int) event.getX();
        yPos = (int) event.getY();
        // Refreshed before handleDimensions, which reads the bitmap's shape.
        bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        // The detector runs before the manager sees the event, so onSingleTapUp fires inside this
        // call first.
        gestureDetector.onTouchEvent(event);
        ViewDimentions dimentions = new ViewDimentions();
        dimentions.setTop(0);
        dimentions.setLeft(0);
        dimentions.setWidth(getWidth());
        dimentions.setHieght(getHeight());
        dimentions.setViewScale(1);
        handleDimensions(dimentions);
        // Page 0 is fixed, matching drawing and gestures in this view.
        manager.setNewEvent(event, 0, dimentions);
        this.requestLayout();
        invalidate();
        // Claiming every event keeps the rest of the gesture coming here.
        return true;
    }

    @Override
    public void onAnnotationUpdate() {
        LOG.trace("onAnnotationUpdate started");
        invalidate();
        this.requestLayout();
    }

    @Override
    public void onShowFeeHandDoneMenu() {
        LOG.trace("onShowFeeHandDoneMenu started");
    }

    @Override
    public void onFreeHandStart() {
        LOG.trace("onFreeHandStart started");
    }

    protected void onDraw(Canvas canvas) {

        // The image is drawn first so annotations land on top of it, mapped with the same
        // dimensions a touch would build.
        super.onDraw(canvas);
        Paint p = new Paint();
        p.setARGB(255, 255, 0, 0);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(10);
        bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        ViewDimentions dimentions = new ViewDimentions();
        dimentions.setTop(0);
        dimentions.setLeft(0);
        dimentions.setWidth(getWidth());
        dimentions.setHieght(getHeight());
        dimentions.setViewScale(1);
        handleDimensions(dimentions);

        manager.drawAnnotations(0, canvas, dimentions);

    }

    @Override
    public boolean onDown(MotionEvent e) {
        // onTouchEvent ignores this result.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Runs only when the manager allows drawing; students in mode 0 and non-students take the
        // same mapping path, and students in other modes get a toast.
        if (!manager.isStopDrawing()) {
            if (isStudent()) {
                if (getStudentOrTeacherMode() == 0) {
                    int[] location = new int[2];
                    location[0] = (int) e.getX();
                    location[1] = (int) e.getY();
                    ViewDimentions dimentions = new ViewDimentions();
                    dimentions.setTop(0);
                    dimentions.setLeft(0);
                    dimentions.setWidth(getWidth());
                    dimentions.setHieght(getHeight());
                    dimentions.setViewScale(1);
                    // handleDimensions here reads the bitmap field as left by the touch that
                    // started this press, since the assignment below comes after it.
                    handleDimensions(dimentions);
                    bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
                    // Example: original 3000x2000 shown in a 1500x1000 view gives max(2000/1000,
                    // 3000/1500) = 2, so a touch at (100, 50) maps to (200, 100). If originalWidth
                    // and originalHeight are still 0, scale is 0 and every touch maps to (0, 0).
                    float scale = Math.max((float) dimentions.getActualHieght() / (float) dimentions.getHieght(), (float) dimentions.getActualWidth() / (float) dimentions.getWidth());
                    scale = scale / dimentions.getViewScale();
                    // The popup opens at the raw view point only when longPressEvent returns
                    // false.
                    if (!manager.longPressEvent(this, (int) ((e.getX() - dimentions.getLeft()) * scale), (int) ((e.getY() - dimentions.getTop()) * scale), 0, scale, false))
                        manager.showAnnotationPopUp(this, location, 0, scale, dimentions.getLeft(), dimentions.getTop());
                } else {
                    Toast.makeText(ctx, ctx.getString(R.string.student_already_submitted_answers), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Same mapping as the student branch above.
                int[] location = new int[2];
                location[0] = (int) e.getX();
                location[1] = (int) e.getY();
                ViewDimentions dimentions = new ViewDimentions();
                dimentions.setTop(0);
                dimentions.setLeft(0);
                dimentions.setWidth(getWidth());
                dimentions.setHieght(getHeight());
                dimentions.setViewScale(1);
                handleDimensions(dimentions);
                bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
                float scale = Math.max((float) dimentions.getActualHieght() / (float) dimentions.getHieght(), (float) dimentions.getActualWidth() / (float) dimentions.getWidth());
                scale = scale / dimentions.getViewScale();
                if (!manager.longPressEvent(this, (int) ((e.getX() - dimentions.getLeft()) * scale), (int) ((e.getY() - dimentions.getTop()) * scale), 0, scale, false))
                    manager.showAnnotationPopUp(this, location, 0, scale, dimentions.getLeft(), dimentions.getTop());
            }
        } else if (manager.isStopDrawing() && isPreviewMode()) {
            // Reached only when drawing is stopped and preview mode is on; otherwise a stopped
            // press does nothing.
            AlertBuilder.displayAlert(ctx.getString(R.string.warning), ctx.getString(R.string.previewModeActive), ctx);
        }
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
        // Taps within 500 ms of the last accepted one are dropped; unlike AnnotationView, no click
        // is performed and no enable flag is checked.
        if (e.getEventTime() - singleTapEventTime > 500) {
            bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            singleTapEventTime = e.getEventTime();
            ViewDimentions dimentions = new ViewDimentions();
            dimentions.setTop(0);
            dimentions.setLeft(0);
            dimentions.setWidth(getWidth());
            dimentions.setHieght(getHeight());
            dimentions.setViewScale(1);
            handleDimensions(dimentions);
            // Example: actual 2000x1000 shown in 1000x800 gives max(1000/800, 2000/1000) = 2, so a
            // tap at (100, 100) selects at (200, 200).
            float scale = Math.max((float) dimentions.getActualHieght() / (float) dimentions.getHieght(), (float) dimentions.getActualWidth() / (float) dimentions.getWidth());
            scale = scale / dimentions.getViewScale();
            PointF newPoint = new PointF((e.getX() - dimentions.getLeft()) * scale, (e.getY() - dimentions.getTop()) * scale);
            manager.selectAnnotationAtPosition(0, (int) newPoint.x, (int) newPoint.y);
        }
        return true;
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        // Only landscape and portrait update the field; any other orientation value leaves it as
        // it was.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = LANDSCAPE;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = PORTRAIT;
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Fills the actual width and height from the original size, swapping them when the bitmap's
     * shape and the device orientation disagree. Example: an original of 1600x900 with a
     * wider-than-tall bitmap gives actual 900x1600 in portrait and 1600x900 in landscape. A square
     * bitmap takes the second branch, an orientation that is neither leaves the actual size unset,
     * and the bitmap field must already be set.
     */
    public void handleDimensions(ViewDimentions dimentions) {
        LOG.trace("handleDimensions started");
        if (bitmap.getWidth() > bitmap.getHeight()) {

            if (ctx.getResources().getConfiguration().orientation == ctx.getResources().getConfiguration().ORIENTATION_PORTRAIT) {
                dimentions.setActualWidth(originalHeight);
                dimentions.setActualHieght(originalWidth);

            } else if (ctx.getResources().getConfiguration().orientation == ctx.getResources().getConfiguration().ORIENTATION_LANDSCAPE) {
                dimentions.setActualWidth(originalWidth);
                dimentions.setActualHieght(originalHeight);
            }

        } else {
            if (ctx.getResources().getConfiguration().orientation == ctx.getResources().getConfiguration().ORIENTATION_PORTRAIT) {
                dimentions.setActualWidth(originalWidth);
                dimentions.setActualHieght(originalHeight);
            } else if (ctx.getResources().getConfiguration().orientation == ctx.getResources().getConfiguration().ORIENTATION_LANDSCAPE) {
                dimentions.setActualWidth(originalHeight);
                dimentions.setActualHieght(originalWidth);

            }
        }
        LOG.trace("handleDimensions ended");
    }

    public boolean isPreviewMode() {
        return isPreviewMode;
    }

    /**
     * The flag only decides whether a long press with drawing stopped shows the alert.
     */
    public void setPreviewMode(boolean isPreviewMode) {
        this.isPreviewMode = isPreviewMode;
    }

}
