/*
 * Holds the annotation shapes of every page in one shared manager, keyed by page number. It turns
 * touches into shapes, selection and drags, and draws them onto a canvas. setNewEvent maps each
 * touch from view to content coordinates. When the shape menu is armed, a touch-down creates a
 * shape, moves grow it and the touch-up adds it to the page list; otherwise moves drag the
 * selected shape through translate and the touch-up saves it through AnnotationsFactory. The
 * QuickAction popups either build sticky and voice notes on the spot or open DrawingActivity with
 * extras. Most methods share the mutable flags, currentGraphicObject, selectedText and
 * qView/qLocation, and updateListner has to be set before any method that notifies it runs.
 */
package com.fenranix.annotation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.CalviTia.Activities.AnnotationActivity;
import com.CalviTia.Activities.DrawingActivity;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Factories.AnnotationsFactory;
import com.CalviTia.Factories.DrawingFactory;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;
import com.artifex.mupdf.MuPDFCore;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvovel.training.android.androidpaint.Circle;
import jalvovel.training.android.androidpaint.FreeHand;
import jalvovel.training.android.androidpaint.HighLight;
import jalvovel.training.android.androidpaint.Line;
import jalvovel.training.android.androidpaint.Oval;
import jalvovel.training.android.androidpaint.Rectangle;
import jalvovel.training.android.androidpaint.Shape;
import jalvovel.training.android.androidpaint.StickyNote;
import jalvovel.training.android.androidpaint.TextNote;
import jalvovel.training.android.androidpaint.VoiceNote;

/**
 * Every caller shares the maps, flags and in-progress shape below, because only one instance is
 * ever created.
 */
public final class AnnotationManager {

	public int ENABLE_MULTI_ANNOTATION_IN_SESSION = 0;
	public static int MULTI_ANNOTATION_ENABLED = 1;
	public static int MULTI_ANNOTATION_DISABLED = 0;
	
	/**
	 * Shape type codes. They are kept in shapeObjectToBeCreated, used as QuickAction item ids,
	 * written into each shape's info type, and turned into subject strings by setSubjectByType.
	 */
	public static final int SHAPE_LINE = 1; 
	public static final int SHAPE_RECT = 2;
	public static final int SHAPE_CIRCLE = 3;
	public static final int SHAPE_OVAL = 4;
	public static final int SHAPE_FREEHAND = 5;
	public static final int SHAPE_ERASER = 6;
	public static final int SHAPE_HIGHLIGHT = 7;
	public static final int SHAPE_STICKY_NOTE = 8;
	public static final int SHAPE_TEXT_NOTE = 9;
	/**
	 * SHAPE, COPYTEXT, CROSSOUT and UNDERLINE act only as popup item ids here; setSubjectByType
	 * has no case for them or for SHAPE_ERASER, so their subject comes back empty.
	 */
	public static final int SHAPE = 10;
	public static final int SHAPEDRAWING = 11;
	public static final int COPYTEXT = 12;
	public static final int CROSSOUT = 13;
	public static final int UNDERLINE = 14;
	public static final int SHAPE_VOICE_NOTE = 15;
	/**
	 * Compared with CONTENT_PDF in showAnnotationPopUp to decide whether the highlight item is
	 * offered; the default 0 matches neither content constant.
	 */
	public int contentType = 0;
	
	public static final int CONTENT_IMAGE = 30;
	public static final int CONTENT_PDF = 31;	
	/**
	 * PDF text selection started by a long press. While it is non-null it is drawn over the
	 * shapes, extended by moves, and re-shown by the text popup; copy, highlight conversion,
	 * resetAnnotations or a touch outside its border set it back to null.
	 */
	TextSelection selectedText = null;
	/**
	 * Copied into each new shape and into every launch intent, and passed as the key when fetching
	 * stored annotations for a page.
	 */
	public String contentLocalID;
	/**
	 * Notified after adds, removals, info changes and drags. Several methods call it without a
	 * null check, so it must be set first; addAnnotationsToPage alone catches the exception that
	 * results when it is missing.
	 */
	public AnnotaionUpdate updateListner = null;
	private static AnnotationManager singleton;
	private Context context;
	/**
	 * True only while one of the two remove methods runs; drawAnnotations and setNewEvent do
	 * nothing during that time.
	 */
	private boolean deletingMode = false;
	/**
	 * Set to true by every click on the main popup; nothing in this class sets it back.
	 */
	public boolean drawingModeEnabled = false;

	// ===============================================================
	// ACTUAL AND VIEW DIMENTIONS
	// ===============================================================

	private int mScreenWidth, mScreenHieght, mContentXPostion,
			mContentYPostion, mCurrentContentStage, mActualContentWidth,
			mActualContentHieght, mContentRotation;
	// ===============================================================

	// ===============================================================
	// ANNOTATION DATA
	// ===============================================================
	public SparseArray<LinkedList<Shape>> mAnnotationsMap = new SparseArray<LinkedList<Shape>>();
	int numberOfGraphicObjects = 0;
	/**
	 * Shape being built by the current gesture or popup action. drawAnnotations draws it before
	 * the page list, and getCurrentAnnotation returns it first. It is reset to null once the shape
	 * has been added to a page list.
	 */
	private Shape currentGraphicObject = null;
	/**
	 * Type code for the next shape; the touch-down branch of setNewEvent picks the Shape class
	 * from it, and the touch-up branch writes it into the info.
	 */
	private int shapeObjectToBeCreated = 0;
	/**
	 * True while the main popup is open; showMenues re-shows that popup only while this is set.
	 */
	private boolean popUpShowen;
	private Paint mPaint;
	/**
	 * Stops showTextSelectionPopup from opening a second text popup. Dismiss, copy, the highlight
	 * conversion and showMenues clear it.
	 */
	boolean selectedPopUpShowen = false;
	/**
	 * Set by the first translate call that finds a selected shape, and cleared on touch-up or by
	 * saveSelectedAnnotation. While it is set, setVisiable, showAnnotationPopUp and the selection
	 * part of longPressEvent are skipped.
	 */
	boolean dragMode = false;
	/**
	 * Text rectangles that MuPDFCore returned for the last long press on a PDF page; null or empty
	 * means the press falls through to shape selection.
	 */
	RectF[] selectionRects = null;

	// ===============================================================
	// DRAWING ATTRIBUTES
	// ===============================================================
	private int strokeWidth = 2, redColor = 0, blueColor = 0, greenColor = 0;
	private float mContentScaling = 1.0f;

	/**
	 * Set while a shape is being created or a newly created one stays selected. It blocks
	 * selectAnnotationAtPosition and longPressEvent, and lets getCurrentAnnotation return the
	 * page's last shape; only finishDrawing or setShapeSelected clear it.
	 */
	public boolean shapeSelected = false;
	/**
	 * Page that the freehand branch of setShapeObjectToBeCreated adds to; showAnnotationPopUp and
	 * setPageNo assign it.
	 */
	private int pageNo = 0;
	private boolean stopDrawing = false;
	
	final Logger LOG = LoggerFactory.getLogger(AnnotationManager.class);

	/**
	 * Synchronized so two threads cannot both find null and build two managers; the Context of the
	 * first call is kept and later Contexts are ignored.
	 */
	public static synchronized AnnotationManager getInstance(Context context) {
		if (singleton == null) {
			singleton = new AnnotationManager(context);
		}
		return singleton;
	}

	/**
	 * initPaint builds the single Paint that every shape and the text selection are drawn with,
	 * and starts with the shape menu disarmed.
	 */
	private AnnotationManager(Context context) {
		this.context = context;
		initPopUpMenu(context);
		initPaint();
	}

	/**
	 * Shows or hides only the selected shapes of the page, and does nothing during a drag; the
	 * page must already have a list, because the result of get is iterated directly.
	 */
	public void setVisiable(boolean visiable, int pageNo) {
		if (!dragMode) {
			LinkedList<Shape> annotations = mAnnotationsMap.get(pageNo);
			for (Shape annotation : annotations) {
				if (annotation.isSelected()) {
					annotation.setVisiable(visiable);
				}
			}
		}
	}

	public boolean isShapeMenuClicked() {
		return shapemenuclicked;
	}

	public int getmCurrentContentStage() {
		return mCurrentContentStage;
	}

	/**
	 * Stores one less than the value given, so passing 3 makes getmCurrentContentStage return 2.
	 */
	public void setmCurrentContentStage(int mCurrentContentStage) {
		this.mCurrentContentStage = mCurrentContentStage - 1;
	}

	public int getActualContentWidth() {
		return mActualContentWidth;
	}

	public void setActualContentWidth(int actualContentWidth) {
		this.mActualContentWidth = actualContentWidth;
	}

	public int getActualContentHieght() {
		return mActualContentHieght;
	}

	public void setActualContentHieght(int actualContentHieght) {
		this.mActualContentHieght = actualContentHieght;
	}

	public int getContentXPostion() {
		return mContentXPostion;
	}

	public void setContentXPostion(int contentXPostion) {
		this.mContentXPostion = contentXPostion;
	}

	public int getContentYPostion() {
		return mContentYPostion;
	}

	public void setContentYPostion(int contentYPostion) {
		this.mContentYPostion = contentYPostion;
	}

	public int getScreenWidth() {
		return mScreenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.mScreenWidth = screenWidth;
	}

	public int getScreenHieght() {
		return mScreenHieght;
	}

	public void setScreenHieght(int screenHieght) {
		this.mScreenHieght = screenHieght;
	}

	public float getContentScaling() {
		return mContentScaling;
	}

	public void setContentScaling(float contentScaling) {
		this.mContentScaling = contentScaling;
	}

	public int getContentRotation() {
		return mContentRotation;
	}

	public void setContentRotation(int contentRotation) {
		this.mContentRotation = contentRotation;
	}

	public LinkedList<Shape> getAnnotationsByPage(int pageNo) {
		return mAnnotationsMap.get(pageNo);
	}

	/**
	 * Stores the caller's list object itself, so later changes made through either reference show
	 * up in both places.
	 */
	public void setAnnotationsOnPage(int pageNo, LinkedList<Shape> annotations) {
		if (mAnnotationsMap.indexOfKey(pageNo) >= 0) {
			mAnnotationsMap.remove(pageNo);
		}
		mAnnotationsMap.put(pageNo, annotations);
	}

	public void setUpdateListner(AnnotaionUpdate updateListner) {
		this.updateListner = updateListner;
	}

	/**
	 * The page list is created on the first add. A shape whose id is 0 gets one more than the
	 * highest id already on the page, so the third shape added to a fresh page gets id 2. Any exception, including one from the
	 * listener, is printed and dropped; the shape stays in the list.
	 */
	public void addAnnotationsToPage(int pageNo, Shape annotation) {
		try {
			if (mAnnotationsMap.indexOfKey(pageNo) >= 0) {
				mAnnotationsMap.get(pageNo).add(annotation);
			} else {
				LinkedList<Shape> newAnnotaionList = new LinkedList<Shape>();
				newAnnotaionList.add(annotation);
				mAnnotationsMap.put(pageNo, newAnnotaionList);
			}
			if(annotation.getId()==0) {
				int nextId = 0;
				for (Shape other : mAnnotationsMap.get(pageNo))
					if (other != annotation && other.getId() >= nextId)
						nextId = other.getId() + 1;
				annotation.setId(nextId);
			}
			// Logs the new shape's position in the list, which can differ from the id assigned
			// above.
			LOG.debug(String.format("object ID: %d", mAnnotationsMap.get(pageNo).size() - 1));
			updateListner.onAnnotationUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales only the selected shapes on the page by factor; a page without a list is ignored.
	 */
	public void scale(int pageNo, float factor) {
		if (mAnnotationsMap.indexOfKey(pageNo) >= 0) {
			LinkedList<Shape> annotaionsOnPage = mAnnotationsMap.get(pageNo);
			for (int i = 0; i < annotaionsOnPage.size(); i++) {
				if (annotaionsOnPage.get(i).isSelected()) {
					annotaionsOnPage.get(i).scale(factor);
				}
			}
		}
	}

	/**
	 * Scans from the end of the list. Shapes are drawn in list order, so the end is the topmost,
	 * and the most recently added shape under the point wins. Once one reports itself selected,
	 * every earlier shape is deselected; shapes tested before the hit keep whatever their own
	 * select call left. Nothing happens while shapeSelected is set.
	 */
	public void selectAnnotationAtPosition(int pageNo, int x, int y) {
		boolean selected = false;
		if (!shapeSelected) {
			if (mAnnotationsMap.indexOfKey(pageNo) >= 0) {
				LinkedList<Shape> annotaionsOnPage = mAnnotationsMap.get(pageNo);
				for (int i = annotaionsOnPage.size() - 1; i >= 0; i--) {
					if (!selected) {
						annotaionsOnPage.get(i).select(x, y, true);
						if (annotaionsOnPage.get(i).isSelected())
							selected = true;
					} else {
						annotaionsOnPage.get(i).setSelected(false);
					}
				}
			}
		}
	}

	/**
	 * Removes only the first selected shape in list order, through the iterator, then notifies.
	 * deletingMode pauses drawing and touch handling for the duration.
	 */
	public void removeSelectedAnnotations(int pageNo) {
		deletingMode = true;
		if (mAnnotationsMap.indexOfKey(pageNo) >= 0) {
			LinkedList<Shape> annotaionsOnPage = mAnnotationsMap.get(pageNo);
			Iterator<Shape> i = annotaionsOnPage.iterator();
			while (i.hasNext()) {
				Shape shape = i.next();
				if (shape.isSelected()) {
					i.remove();
					break;
				}
			}
			updateListner.onAnnotationUpdate();
		}
		deletingMode = false;
	}

	/**
	 * Removes the first shape whose stored local id equals localID. Every shape reached before the
	 * match needs a non-null local id, because equals is called on it.
	 */
	public void removeAnnotationFromPage(int pageNo, String localID) {
		deletingMode = true;
		if (mAnnotationsMap.indexOfKey(pageNo) >= 0) {
			LinkedList<Shape> annotaionsOnPage = mAnnotationsMap.get(pageNo);
			Iterator<Shape> i = annotaionsOnPage.iterator();
			while (i.hasNext()) {
				Shape shape = i.next();
				if (shape.getInfo().getLocalID().equals(localID)) {
					i.remove();
					break;
				}
			}
			updateListner.onAnnotationUpdate();
		}
		deletingMode = false;
	}

	/**
	 * Content-space point of the previous drag step; each later translate moves the shape by the
	 * difference from it.
	 */
	PointF dragOldPoint;

	/**
	 * The first call that finds a selected shape only enters drag mode and records the point.
	 * Later calls move the shape by the change and store the new point. For example, a start at
	 * (100,50) followed by a move to (110,45) shifts the shape by (10,-5). Shapes with a null
	 * local id are skipped.
	 */
	public void translate(int pageNo, float x, float y, int maxXPosition, int maxYPosition) {
		if (mAnnotationsMap.indexOfKey(pageNo) >= 0) {
			LinkedList<Shape> annotaionsOnPage = mAnnotationsMap.get(pageNo);
			Iterator<Shape> i = annotaionsOnPage.iterator();
			while (i.hasNext()) {
				Shape shape = i.next();
				if (shape.getInfo().getLocalID() == null)
					continue;
				if (shape.isSelected()) {
					if (dragMode) {
						shape.translate((x - dragOldPoint.x), (y - dragOldPoint.y), maxXPosition,maxYPosition);
						dragOldPoint.x = x;
						dragOldPoint.y = y;
						break;
					} else {
						dragMode = true;
						dragOldPoint = new PointF(x, y);
					}
				}
			}
			updateListner.onAnnotationUpdate();
		}
		// If no drag has started, the move extends the text selection instead.
		if (!dragMode && selectedText != null) {
			selectedText.update(x, y);
			updateListner.onAnnotationUpdate();
		}
	}

	/**
	 * Screen point used to place new sticky, voice and freehand shapes. showAnnotationPopUp stores
	 * the caller's array here and shifts it in place by (-50,-120); showMenues adds those amounts
	 * back.
	 */
	int[] qLocation;

	/**
	 * View most recently passed to a popup or long press; it is handed to each new shape.
	 */
	View qView;

	/**
	 * shows ShapeObjectsPopUp.
	 * 
	 * @param view
	 *            (view visible around AnnotaionPopUp).
	 * @param location
	 *            (location of view on screen).
	 * @param pageNum 
	 * 
	 */
	public void showAnnotationPopUp(View view, int[] location, int pageNum, float scale, int xTransation, int yTransation) {
		LOG.trace("showAnnotationPopUp");
		
		// Nothing is shown while a shape is being dragged.
		if (!dragMode) {
			popUpShowen = true;
			ActionItem HighLightItem;
			ActionItem ShapeItem;
			ActionItem StickyNoteItem;
			ActionItem voiceNoteItem;

			HighLightItem = new ActionItem(SHAPE_HIGHLIGHT, context.getResources().getDrawable(R.drawable.ic_pdf_highlight));
			ShapeItem = new ActionItem(SHAPE, context.getResources().getDrawable(R.drawable.ic_pdf_draw));
			StickyNoteItem = new ActionItem(SHAPE_STICKY_NOTE,context.getResources().getDrawable(R.drawable.ic_pdf_sticky_note));
			voiceNoteItem = new ActionItem(SHAPE_VOICE_NOTE,context.getResources().getDrawable(R.drawable.ic_pdf_voice_note));

			// use setSticky(true) to disable QuickAction dialog being dismissed
			// after an item is clicked

			QuickAction mQuickAction = new QuickAction(context);
			mQuickAction.addActionItem(ShapeItem);
			LOG.debug(String.format("contentType: %s", contentType));
			// The highlight item is offered only for PDF content.
			if (contentType == CONTENT_PDF)
				mQuickAction.addActionItem(HighLightItem);
			mQuickAction.addActionItem(StickyNoteItem);
			mQuickAction.addActionItem(voiceNoteItem);

			// Remembered for the freehand branch of setShapeObjectToBeCreated.
			pageNo = pageNum;
			
			// Set listener for action item clicked
			mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

				@Override
				public void onItemClick(QuickAction quickAction, int pos, int actionId) {
					popUpShowen = false;
					drawingModeEnabled = true;
					// Only arms the highlight type and the shape menu, then opens DrawingActivity
					// with Drawing 1. The shape itself is created later by touches in setNewEvent.
					if (actionId == SHAPE_HIGHLIGHT) {
						setShapeObjectToBeCreated(SHAPE_HIGHLIGHT);
						setShapemenuclicked(true);

						LOG.debug("---------------------------------- highlight-----------------");
						Intent i = new Intent(); 
						i.setClass(context,DrawingActivity.class);
						i.putExtra("page", pageNum);
						i.putExtra("mode",0);
						i.putExtra("Drawing", 1);
						i.putExtra("contentLocalID", contentLocalID);
						i.putExtra("scale", scale);
						i.putExtra("slateWidth",view.getWidth());
						context.startActivity(i);
						
					} else if (actionId == SHAPE_STICKY_NOTE) {
						// The note is built at once at qLocation. By the time of a click,
						// qLocation has already been shifted by (-50,-120), because the shift
						// happens before the popup is shown. The listener fires inside
						// addAnnotationsToPage before the content id, the "-1" local id and the
						// type are set, so it is called again afterwards.
						setShapemenuclicked(true);
						shapeObjectToBeCreated = SHAPE_STICKY_NOTE;
						currentGraphicObject = new StickyNote(context, qView);
						shapeSelected = true;
						currentGraphicObject.setSelected(true);
						currentGraphicObject.setVisiable(true);
						currentGraphicObject.createShape(qLocation[0], qLocation[1]);
						addAnnotationsToPage(pageNum, currentGraphicObject);
						currentGraphicObject.setContentLocalID(contentLocalID);
						// A local id of "-1" makes saveSelectedAnnotation skip the shape and
						// drawAnnotationsOnPage hide it.
						currentGraphicObject.getInfo().setLocalID("-1");
						currentGraphicObject.getInfo().setType(shapeObjectToBeCreated);
						currentGraphicObject.setPageNo(pageNum);
						updateListner.onAnnotationUpdate();
						currentGraphicObject = null;

						Intent i = new Intent(); 
						i.setClass(context,DrawingActivity.class);
						i.putExtra("page", pageNum);
						i.putExtra("mode",0);
						i.putExtra("Drawing", 2);
						i.putExtra("contentLocalID", contentLocalID);
						i.putExtra("scale", scale);
						i.putExtra("slateWidth",view.getWidth());
						context.startActivity(i);						
						// Disarmed after the launch, so the next touch-down does not start another
						// shape.
						shapemenuclicked = false;
					} else if (actionId == SHAPE) {
						// Opens DrawingActivity with Drawing 3 and the view offsets; disableScale
						// stays true until setDisableScale clears it.
						setShapemenuclicked(false);
						disableScale = true;
						Intent i = new Intent(); 
						i.setClass(context,DrawingActivity.class);
						i.putExtra("page", pageNum);
						i.putExtra("mode",0);
						i.putExtra("Drawing", 3);
						i.putExtra("scale", scale);
						i.putExtra("xtranstion", xTransation);
						i.putExtra("ytranstion", yTransation);
						i.putExtra("contentLocalID", contentLocalID);
						i.putExtra("slateWidth",view.getWidth());
						context.startActivity(i);
					} else if (actionId == SHAPE_VOICE_NOTE) {
						// Same steps as the sticky note, but with a VoiceNote, SINGLE_TOP and
						// NEW_TASK flags, and isVoiceNote set to true.
						setShapemenuclicked(true);
						shapeObjectToBeCreated = SHAPE_VOICE_NOTE;
						currentGraphicObject = new VoiceNote(context, qView);
						shapeSelected = true;
						currentGraphicObject.setSelected(true);
						currentGraphicObject.setVisiable(true);
						currentGraphicObject.createShape(qLocation[0], qLocation[1]);
						addAnnotationsToPage(pageNum, currentGraphicObject);
						currentGraphicObject.setContentLocalID(contentLocalID);
						currentGraphicObject.getInfo().setLocalID("-1");
						currentGraphicObject.getInfo().setType(shapeObjectToBeCreated);
						currentGraphicObject.setPageNo(pageNum);
						updateListner.onAnnotationUpdate();
						currentGraphicObject = null;
						
						Intent i = new Intent(); 
						i.setClass(context,DrawingActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("page", pageNum);
						i.putExtra("mode",0);
						i.putExtra("Drawing", 2);
						i.putExtra("contentLocalID", contentLocalID);
						i.putExtra("scale", scale);
						i.putExtra("isVoiceNote", true);
						i.putExtra("slateWidth",view.getWidth());
						context.startActivity(i);						
						shapemenuclicked = false;
					}
				}
			});
			mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {

				@Override
				public void onDismiss() {
					popUpShowen = false;
				}
			});

			qView = view;
			// qLocation and location are the same array, so the shift below also moves the point
			// where the popup is shown.
			qLocation = location;

			qLocation[0] = qLocation[0] - 50;
			qLocation[1] = qLocation[1] - 120;
			Handler h;
			h = new Handler();

			// The Handler created without arguments posts to the calling thread's looper; the
			// popup appears 100 ms later.
			h.postDelayed(new Runnable() {
				public void run() {
					mQuickAction.show(view, location);
				}
			}, 100);
		}
	}
	
	/**
	 * Set to true whenever the drawing toolbox is opened through the SHAPE item or
	 * openDrawingToolboxToDrawTextNote.
	 */
	private boolean disableScale = false;
	
	public boolean isDisableScale() {
		return disableScale;
	}

	/**
	 * The content-to-view scale is the smaller fit ratio times the view scale. Content of
	 * 1000x1500 in a 500x1000 view at view scale 2 gives min(1000/1500, 500/1000) * 2 = 0.5 * 2 =
	 * 1.0, the reciprocal of the scale setNewEvent uses. Drawing order is the in-progress shape,
	 * then visible page shapes in list order, then the text selection on top.
	 */
	public void drawAnnotations(int pageNo, Canvas canvas, ViewDimentions dimentions) {
        if (!deletingMode) {
        	final float scale = Math.min((float) dimentions.getHieght()/ dimentions.getActualHieght(), (float) dimentions.getWidth()/ dimentions.getActualWidth())* dimentions.getViewScale();
        	int xTransition = dimentions.getLeft();
        	int yTransition = dimentions.getTop();
			if (currentGraphicObject != null)
				currentGraphicObject.draw(canvas, mPaint, scale, xTransition, yTransition, isContentScaling);
			if (mAnnotationsMap.indexOfKey(pageNo) >= 0) {          			
				LinkedList<Shape> annotations = getAnnotationsByPage(pageNo);
				if (annotations != null) {
					if (annotations.size() > 0) {
						for (Shape annotaion : annotations) {
							if (annotaion.isVisiable())
								annotaion.draw(canvas, mPaint, scale, xTransition, yTransition, isContentScaling);
						}
					}
				}
			}
			if (selectedText != null) {
				selectedText.draw(canvas, scale, mPaint);
			}
		} 
	}

	/**
	 * On a PDF, MuPDFCore is asked first for text rectangles under the point. If there are any, a
	 * TextSelection starts, the text popup opens and the method returns true. Otherwise the
	 * topmost shape under the point is selected, as in selectAnnotationAtPosition but with false
	 * as the flag, and it gets the view. The result is whether a shape was hit. While dragging or
	 * with shapeSelected set, only qView is updated and true is returned.
	 */
	public boolean longPressEvent(View view, int x, int y, int pageNo, float scale, boolean isPDF) {
		boolean selected = false;
		qView = view;
		if (!dragMode && !shapeSelected) {
    		if(isPDF)
    			selectionRects = getLongPressUnderRect(pageNo, x, y);
    		else
    			selectionRects = null;
			
			if (selectionRects == null || selectionRects.length == 0) {
				if (mAnnotationsMap.indexOfKey(pageNo) >= 0) {
					LinkedList<Shape> annotations = getAnnotationsByPage(pageNo);
					for (int i = annotations.size() - 1; i >= 0; i--) {
						if (!selected) {
							annotations.get(i).select(x, y, false);
							if (annotations.get(i).isSelected()) {
								annotations.get(i).setEdView(view);
								selected = true;
							}
						} else {
							annotations.get(i).setSelected(false);
						}
					}
				}
				return selected;
			} else {
				selectedText = new TextSelection(context, pageNo);
				selectedText.setSelectedRects(selectionRects);
				showTextSelectionPopup(view, selectedText, pageNo);
			}		
		}
		return true;
	}

	/**
	 * This one Paint is passed to every shape and to the text selection in drawAnnotations, so any
	 * setting a shape changes on it carries into later draws.
	 */
	public void initPaint() {
		color = new double[3];
		
		mPaint = new Paint();
		mPaint.setDither(true);
		mPaint.setColor(Color.rgb(100, 100, 100));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(5);
		mPaint.setDither(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setAntiAlias(true);

		setShapemenuclicked(false);
	}

	public void initPopUpMenu(Context context) {
	}

	public boolean isShapemenuclicked() {
		return shapemenuclicked;
	}

	public boolean isTextSelected() {
	    return selectedText != null; 		
	}
	
	/**
	 * While true, the next touch-down in setNewEvent creates a shape of shapeObjectToBeCreated,
	 * and moves and the touch-up grow and commit it; while false, moves drag. It is cleared once a
	 * shape is committed.
	 */
	private boolean shapemenuclicked;

	public void setShapemenuclicked(boolean shapemenuclicked) {
		this.shapemenuclicked = shapemenuclicked;
	}

	/**
	 * Turns selectedText into a highlight-type shape of the given kind, adds it to the page with
	 * local id "-1", opens DrawingActivity and drops the selection. selectedText must be non-null
	 * when this runs. shapeSelected is set, so getCurrentAnnotation returns this shape afterwards.
	 */
	private void openDrawingActvityForHiglight(int highlightType, int pageNo) {
		shapeObjectToBeCreated = SHAPE_HIGHLIGHT;
		selectedPopUpShowen = false;
		Intent i = new Intent(); 
		i.setClass(context,DrawingActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		setShapeSelected(true);
		i.putExtra("page", pageNo);
		i.putExtra("mode",0);
		i.putExtra("Drawing", 1);
		i.putExtra("contentLocalID", contentLocalID);
		currentGraphicObject = selectedText.convertToHighlight(context, qView, highlightType);
		addAnnotationsToPage(pageNo, currentGraphicObject);
		currentGraphicObject.setContentLocalID(contentLocalID);
		currentGraphicObject.getInfo().setLocalID("-1");
		currentGraphicObject.getInfo().setType(shapeObjectToBeCreated);
		currentGraphicObject.setVisiable(true);
		currentGraphicObject.setSelected(true);
		currentGraphicObject = null;
		setShapemenuclicked(false);
		context.startActivity(i);
		selectedText = null;
		updateListner.onAnnotationUpdate();		
	}
	
	/**
	 * Opens at most one text popup at a time, anchored at the start point of selectedText.
	 */
	public void showTextSelectionPopup(View view, TextSelection selection, int pageNo){
		if(!selectedPopUpShowen) {
			selectedPopUpShowen = true;
			ActionItem HighLightItem;
			ActionItem underLine;
			ActionItem crossout;
			ActionItem copyText;
			
			HighLightItem = new ActionItem(SHAPE_HIGHLIGHT, context.getResources().getDrawable(R.drawable.ic_pdf_highlight));
			underLine  = new ActionItem(UNDERLINE, context.getResources().getDrawable(R.drawable.ic_pdf_underline));
			crossout = new ActionItem(CROSSOUT, context.getResources().getDrawable(R.drawable.ic_pdf_strike));
			copyText = new ActionItem(COPYTEXT, context.getResources().getDrawable(R.drawable.ic_pdf_copy));
			
			QuickAction selectedTextPopup = new QuickAction(context);   
			selectedTextPopup.addActionItem(HighLightItem);
			selectedTextPopup.addActionItem(crossout);
			selectedTextPopup.addActionItem(underLine);
			selectedTextPopup.addActionItem(copyText);
			
			selectedTextPopup.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

				@Override
				public void onItemClick(QuickAction quickAction, int pos, int actionId) {
					// highlight types passed on: 3 highlight, 2 cross-out, 1 underline
					switch (actionId) {
					case SHAPE_HIGHLIGHT:
						openDrawingActvityForHiglight(3, pageNo);
						break;
					case COPYTEXT:
						// Copy clears the selection and repaints; the other three items go through
						// openDrawingActvityForHiglight.
						selectedText.copySelectedText();
						selectedPopUpShowen = false;
						selectedText = null;	
						updateListner.onAnnotationUpdate();
						break;
					case CROSSOUT:
						openDrawingActvityForHiglight(2, pageNo);
						break;
					case UNDERLINE:
						openDrawingActvityForHiglight(1, pageNo);
						break;	
					}

				}
			});
			selectedTextPopup.setOnDismissListener(new QuickAction.OnDismissListener() {
				@Override
				public void onDismiss() {
					selectedPopUpShowen = false;
				}
			});
			
			selectedTextPopup.show(view, new int[]{selectedText.getStart().x,selectedText.getStart().y});
			qView = view; 
		}
	}
		


	/**
	 * Every touch phase uses the same mapped point, clamped into the rectangle from (0,0) to
	 * (actual width, actual height). Nothing happens while a removal is running.
	 */
	public void setNewEvent(MotionEvent touchEvent, int pageNo, ViewDimentions dimentions) {
		if (!deletingMode) {

			// Example: actual 960 high in a 1920-high view at view scale 1.5 gives max(0.5, 0.5) /
			// 1.5 = 0.333. A touch 300 px below the top edge then maps to content y 100.
			float scale = Math.max(
					(float) dimentions.getActualHieght()/ dimentions.getHieght(),
					(float) dimentions.getActualWidth()/ dimentions.getWidth())/ dimentions.getViewScale();
			PointF newPoint = new PointF((touchEvent.getX() - dimentions.getLeft())* scale,(touchEvent.getY() - dimentions.getTop())* scale);

			// A touch left of or above the content gives a negative coordinate and is pinned to 0;
			// one beyond the content is pinned to the actual width or height.
			if (newPoint.x < 0) {
				newPoint.x = 0;
			}
			if (newPoint.y < 0) {
				newPoint.y = 0;
			}

			if (newPoint.y > dimentions.getActualHieght()) {
				newPoint.y = dimentions.getActualHieght();
			}
			if (newPoint.x > dimentions.getActualWidth()) {
				newPoint.x = dimentions.getActualWidth();
			}

			// A touch-down with the menu armed creates a new shape of the chosen type. Text and
			// voice notes reuse a shape already in progress. Codes without a case, such as
			// SHAPE_FREEHAND, leave currentGraphicObject unchanged.
			if (touchEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {

				if (isShapemenuclicked()) {
					shapeSelected = true;
					switch (shapeObjectToBeCreated) {
					case SHAPE_LINE:
						currentGraphicObject = new Line(context, qView);
						break;
					case SHAPE_RECT:
						currentGraphicObject = new Rectangle(context, qView);
						break;
					case SHAPE_CIRCLE:
						currentGraphicObject = new Circle(context, qView);
						break;
					case SHAPE_OVAL:
						currentGraphicObject = new Oval(context, qView);
						break;
					case SHAPE_HIGHLIGHT:
						currentGraphicObject = new HighLight(context, qView);
						break;
					case SHAPE_TEXT_NOTE:
						if (currentGraphicObject == null) {
							currentGraphicObject = new TextNote(context, qView);
						}
						break;
					case SHAPE_VOICE_NOTE:
						if (currentGraphicObject == null) {
							currentGraphicObject = new VoiceNote(context, qView);
						}
						break;
					}
					if (currentGraphicObject != null) {
						// The new info carries the current stroke width, colour and user id. It is
						// attached after createShape and before the page number.
						AnnotaionInfo info = new AnnotaionInfo();
						info.setStrokeThickness(strokeWidth);
						info.setrgb(redColor, greenColor, blueColor);
						info.setUserID(BuddyPreferences.getUserID());

						currentGraphicObject.setVisiable(true);
						currentGraphicObject.createShape(newPoint.x, newPoint.y);
						currentGraphicObject.setInfo(info);
						currentGraphicObject.setPageNo(pageNo);
						currentGraphicObject.setSelected(true);
					}
				} else if (selectedText != null) {
					boolean selected = selectedText.isBoarderSelected(newPoint.x, newPoint.y);
					if (!selected)
						selectedText = null;
				}
			} else if (touchEvent.getAction() == MotionEvent.ACTION_MOVE) {

				// Only single-finger moves draw. Historical samples batched into this event are
				// replayed first, each mapped and clamped like the main point, so fast strokes
				// keep their intermediate points.
				if (isShapemenuclicked() && (touchEvent.getPointerCount() == 1)) {

					int historySize = touchEvent.getHistorySize();
					for (int i = 0; i < historySize; i++) {
						float historicalX = (float) ((float) (touchEvent.getHistoricalX(i) - dimentions.getLeft()) * scale);
						float historicalY = (float) ((float) (touchEvent.getHistoricalY(i) - dimentions.getTop()) * scale);

						if (historicalX < 0) {
							historicalX = 0;
						}
						if (historicalY < 0) {
							historicalY = 0;
						}

						if (historicalY > dimentions.getActualHieght()) {
							historicalY = dimentions.getActualHieght();
						}
						if (historicalX > dimentions.getActualWidth()) {
							historicalX = dimentions.getActualWidth();
						}
						
						if (currentGraphicObject != null)
							currentGraphicObject.updateShape(historicalX, historicalY);
					}
					if (currentGraphicObject != null)
						currentGraphicObject.updateShape(newPoint.x, newPoint.y);

				} else {
					translate(pageNo, newPoint.x, newPoint.y, dimentions.getActualWidth(), dimentions.getActualHieght());
				}

			} else if (touchEvent.getActionMasked() == MotionEvent.ACTION_UP) {
				// Commits the shape in this order: add it to the page, where its id is assigned,
				// finish it at the touch-up point, then mark it with local id "-1" and its type.
				// SHAPE_FREEHAND is excluded. shapeSelected stays true, so getCurrentAnnotation
				// keeps returning this shape until finishDrawing.
				if (isShapemenuclicked() && (touchEvent.getPointerCount() == 1)) {

					if (getShapeObjectToBeCreated() != SHAPE_FREEHAND && currentGraphicObject != null) {
						addAnnotationsToPage(pageNo, currentGraphicObject);
						currentGraphicObject.finishShape(newPoint.x, newPoint.y);
						currentGraphicObject.setContentLocalID(contentLocalID);
						currentGraphicObject.getInfo().setLocalID("-1");
						currentGraphicObject.getInfo().setType(shapeObjectToBeCreated);
						currentGraphicObject.setVisiable(true);

						currentGraphicObject.setSelected(true);
						currentGraphicObject = null;
						setShapemenuclicked(false);
					}
				} else {
					if (dragMode)
						saveSelectedAnnotation(pageNo);
					if (selectedText != null)
						showTextSelectionPopup(qView, selectedText, pageNo);
					dragMode = false;
				}
			}
		}
	}

	/**
	 * Returns the in-progress shape if there is one. Otherwise it returns the page's last shape,
	 * but only once drawing has ended with the menu disarmed and shapeSelected still true. The
	 * result is null in other cases and for an empty page.
	 */
	public Shape getCurrentAnnotation(int pageNo) {
		if (currentGraphicObject != null)
			return currentGraphicObject;
		else {
			List<Shape> annotations = mAnnotationsMap.get(pageNo);
			if (shapemenuclicked || !shapeSelected || annotations == null || annotations.isEmpty())
				return null;
			else
				return annotations.get(annotations.size() - 1);
		}
	}

	public void finishDrawing() {
		currentGraphicObject = null;
		shapeSelected = false;
	}

	/**
	 * The id extra is the page list size minus one, so a page with 4 shapes sends 3; the page must
	 * have a list. Coordinates are truncated to integer strings, so 12.9 becomes "12".
	 */
	public void showAnnotDialog(float x, float y, int page) {
		LOG.trace("showAnnotDialog");
		
		Intent intent = new Intent();
		intent.setClass(context, AnnotationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("id", mAnnotationsMap.get(page).size() - 1);
		intent.putExtra("page", page);
		intent.putExtra("mode", 0);
		LOG.debug(String.format("contentLocalID: %s", contentLocalID));
		intent.putExtra("contentLocalID", contentLocalID);
		intent.putExtra("X", String.valueOf((int) x));
		intent.putExtra("Y", String.valueOf((int) y));
		intent.putExtra("type", getShapeObjectToBeCreated());
		context.startActivity(intent);

	}

	public boolean isDragMode() {
		return dragMode;
	}

	/**
	 * Re-shows the main popup at the original point by undoing the (-50,-120) shift, with scale
	 * and offsets passed as 1. An active text popup is re-shown after its guard is cleared.
	 */
	public void showMenues(View view,int pagenum) {
		if (popUpShowen) {
			showAnnotationPopUp(view, new int[]{qLocation[0] + 50, qLocation[1] + 120}, pagenum, 1, 1, 1);
		}
		if (selectedText != null) {
			selectedPopUpShowen = false;
			showTextSelectionPopup(view, selectedText, pagenum);
		}
	}

	/**
	 * Saves only a selected shape whose local id is present and not "-1", stamping the date and
	 * the subject for its type; the shape id is passed as the key. Drag mode is always cleared.
	 */
	public void saveSelectedAnnotation(int pageNo) {
		Shape shape = getSelectedAnnotation(pageNo);
		
		if (shape != null && shape.getInfo() != null && shape.getInfo().getLocalID() != null && !shape.getInfo().getLocalID().equals("-1")
				&& shape.isSelected()) {
			shape.getInfo().setDate(new Date());
			shape.getInfo().setSubject(setSubjectByType(shape.getInfo().getType()));
			shape.setContentLocalID(contentLocalID);
			AnnotationsFactory annotaionFactory = new AnnotationsFactory(context);
			annotaionFactory.editAnnotation(shape, contentLocalID, String.valueOf(shape.getId()));
		}
		dragMode = false;
	}

	/**
	 * Hides in-memory shapes that have no local id or the id "-1", then has DrawingFactory draw
	 * each stored annotation for the page unless it is marked "drawn" or is a Bookmark. page must
	 * parse as an integer after trimming.
	 */
	public void drawAnnotationsOnPage(String page, View v) {	
		LOG.trace("drawAnnotationsOnPage");

		LOG.debug(String.format("contentLocalID: %s", contentLocalID));
		
		Navigator nav = Navigator.getInstance(context);
		LinkedList<Shape> shapes = AnnotationManager.getInstance(context)
				.getAnnotationsByPage(Integer.parseInt(page.trim()));
		if (shapes != null) {
			for (int i = 0; i < shapes.size(); i++) {
				if (shapes.get(i).getInfo().getLocalID() == null
						|| shapes.get(i).getInfo().getLocalID().equals("-1")) {
					shapes.get(i).setVisiable(false);
				}
			}
		}

		ArrayList<AnnotationEntity> annotationOnpage = new ArrayList<AnnotationEntity>();
		annotationOnpage = (ArrayList<AnnotationEntity>) nav.getAnnotationByPageNum(
				contentLocalID, page);
		LOG.debug(String.format("drawAnnotationsOnPage: annotationOnpage size: %d", annotationOnpage.size()));
		
		for (int i = 0; i < annotationOnpage.size(); i++) {
			LOG.debug(String.format("Annot visiblity status: %s", annotationOnpage.get(i).getVisiblityStatus()));
			LOG.debug(String.format("Annot type: %s", annotationOnpage.get(i).getType()));
			
			if (!annotationOnpage.get(i).getVisiblityStatus().equals("drawn") && !annotationOnpage.get(i).getType().equals("Bookmark")) {
				DrawingFactory.DrawAnnotation(context, v,
						annotationOnpage.get(i));
			}
		}
	}
	
	/**
	 * Same as drawAnnotationsOnPage, except that shapes with no local id or the id "-1" are made
	 * visible instead of hidden.
	 */
	public void drawMyAnnotationsAndOthersOnPage(String page, View v) {	
		LOG.trace("drawMyAnnotationsAndOthersOnPage");

		LOG.debug(String.format("contentLocalID: %s", contentLocalID));
		
		Navigator nav = Navigator.getInstance(context);
		LinkedList<Shape> shapes = AnnotationManager.getInstance(context).getAnnotationsByPage(Integer.parseInt(page.trim()));
		if (shapes != null) {
			for (int i = 0; i < shapes.size(); i++) {
				if (shapes.get(i).getInfo().getLocalID() == null
						|| shapes.get(i).getInfo().getLocalID().equals("-1")) {
					shapes.get(i).setVisiable(true);
				}
			}
		}

		ArrayList<AnnotationEntity> annotationOnpage = new ArrayList<AnnotationEntity>();
		annotationOnpage = (ArrayList<AnnotationEntity>) nav.getAnnotationByPageNum(contentLocalID, page);
		LOG.debug(String.format("drawMyAnnotationsAndOthersOnPage: annotationOnpage size: %d", annotationOnpage.size()));
		
		for (int i = 0; i < annotationOnpage.size(); i++) {
			LOG.debug(String.format("Annot visiblity status: %s", annotationOnpage.get(i).getVisiblityStatus()));
			LOG.debug(String.format("Annot type: %s", annotationOnpage.get(i).getType()));
			
			if (!annotationOnpage.get(i).getVisiblityStatus().equals("drawn") && !annotationOnpage.get(i).getType().equals("Bookmark")) {
				DrawingFactory.DrawAnnotation(context, v,
						annotationOnpage.get(i));
			}
		}
	}

	/**
	 * Synchronized on the manager, so long-press lookups into MuPDFCore run one at a time.
	 */
	private synchronized RectF[] getLongPressUnderRect(int pageNumber, int x, int y) {
		return MuPDFCore.getLongPressUnderRect(pageNumber, x, y);			
	}
	
	/**
	 * Drops every page list and the text selection; the in-progress shape and the flags are kept.
	 */
	public void resetAnnotations() {
		mAnnotationsMap.clear();
		selectedText = null;		
	}
	
	/**
	 * Returns an empty string for codes that have no case.
	 */
	public String setSubjectByType(int type) {
		String subject = "";
		switch (type) {
		case SHAPE_LINE:
			subject = "Line";
			break;
		case SHAPE_RECT:
			subject = "Rectangle";
			break;
		case SHAPE_CIRCLE:
			subject = "Circle";
			break;
		case SHAPE_OVAL:
			subject = "Oval";
			break;
		case SHAPE_FREEHAND:
			subject = "FreeHand";
			break;
		case SHAPE_HIGHLIGHT:
			subject = "HighLight";
			break;
		case SHAPE_STICKY_NOTE:
			subject = "StickyNote";
			break;
		case SHAPE_TEXT_NOTE:
			subject = "TextNote";
			break;
		case SHAPE_VOICE_NOTE:
			subject = "VoiceNote";
			break;
		}
		return subject;
	}

	/**
	 * Returns the first selected shape from the front of the list. getSelectedAnnotationPostiosn
	 * searches from the back, so with two selected shapes the two methods can refer to different
	 * shapes.
	 */
	public Shape getSelectedAnnotation(int pageNo) {
		 
		LOG.trace(String.format("getSelectedAnnotation started, pageNo: %d", pageNo));
			
		LinkedList<Shape> annotations = mAnnotationsMap.get(pageNo);
		LOG.debug(String.format("mAnnotationsMap:  %d", mAnnotationsMap.size()));
		Shape selectedAnnotaion = null;
		if (annotations != null) {
			LOG.debug(String.format("getSelectedAnnotation: annotations = %d", annotations.size()));
			for (Shape annotation : annotations) {
				if (annotation.isSelected()) {	
					selectedAnnotaion = annotation;
					break;
				}
			}
		}
		return selectedAnnotaion;
	}

	public int getSelectedAnnotationPostiosn(int pageNo) {
		LinkedList<Shape> annotations = mAnnotationsMap.get(pageNo);
		int annotaionIndex = -1;
		if (annotations != null) {
			for (int i = annotations.size() - 1; i >= 0; i--) {
				if (annotations.get(i).isSelected()) {
					annotaionIndex = i;
					break;
				}
			}
		}
		return annotaionIndex;
	}

	/**
	 * annotaionId is used as a position in the page list.
	 */
	public void setCurrentInfo(AnnotaionInfo info, int annotaionId, int page) {
		mAnnotationsMap.get(page).get(annotaionId).setInfo(info);
		updateListner.onAnnotationUpdate();
	}

	/**
	 * Replaces the info exactly as setCurrentInfo does, but does not notify the listener.
	 */
	public void setCurrentInfoWithoutUpdate(AnnotaionInfo info, int annotaionId, int page) {
		
		LOG.trace(String.format("started, info: %s, annotaionId: %d, page: %d", info.toString(), annotaionId, page));
		
		mAnnotationsMap.get(page).get(annotaionId).setInfo(info);
	}

	
	public int getShapeObjectToBeCreated() {
		return shapeObjectToBeCreated;
	}

	public boolean isShapeSelected() {
		return shapeSelected;
	}

	public void setShapeSelected(boolean shapeSelected) {
		this.shapeSelected = shapeSelected;
	}

	double[] color;

	/**
	 * For freehand, a shape is created at once at qLocation on pageNo, added with local id "-1",
	 * and the menu is disarmed; qLocation must already be set. Other codes are only stored for the
	 * next touch-down.
	 */
	public void setShapeObjectToBeCreated(int shapeObject_to_be_created) {
		this.shapeObjectToBeCreated = shapeObject_to_be_created;
		if (shapeObjectToBeCreated == SHAPE_FREEHAND) {
			currentGraphicObject = new FreeHand(context, qView);
			shapeSelected = true;
			currentGraphicObject.setSelected(true);
			currentGraphicObject.setVisiable(true);
			currentGraphicObject.createShape(qLocation[0], qLocation[1]);
			addAnnotationsToPage(pageNo, currentGraphicObject);
			currentGraphicObject.setContentLocalID(contentLocalID);
			currentGraphicObject.getInfo().setLocalID("-1");
			currentGraphicObject.getInfo().setType(shapeObjectToBeCreated);
			currentGraphicObject.setPageNo(pageNo);
			currentGraphicObject = null;
			setShapemenuclicked(false);
		}
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public int getRedColor() {
		return redColor;
	}

	public void setRedColor(int redColor) {
		this.redColor = redColor;
	}

	public int getBlueColor() {
		return blueColor;
	}

	public void setBlueColor(int blueColor) {
		this.blueColor = blueColor;
	}

	public int getGreenColor() {
		return greenColor;
	}

	public void setGreenColor(int greenColor) {
		this.greenColor = greenColor;
	}

	private boolean drawinEnabled;

	public boolean isDrawinEnabled() {
		return drawinEnabled;
	}

	public void setDrawinEnabled(boolean isDrawinEnabled) {
		this.drawinEnabled = isDrawinEnabled;
	}

	public void setDisableScale(boolean disabled) {
		this.disableScale = disabled;
	}

	public View getqView() {
		return qView;
	}

	public void setqView(View qView) {
		this.qView = qView;
	}

	public int[] getqLocation() {
		return qLocation;
	}

	public void setqLocation(int[] qLocation) {
		this.qLocation = qLocation;
	}

	public int getPageNo() {
		return pageNo;
	}

	/**
	 * Changing page stops a playing voice note in AnnotationActivity and resets its currentPos to
	 * -1.
	 */
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
		if (AnnotationActivity.voicePlayer != null) {
			if (AnnotationActivity.voicePlayer.isPlaying()) {
				AnnotationActivity.voicePlayer.stop();
				AnnotationActivity.currentPos = -1;
			}
		}
	}	

	public boolean isStopDrawing() {
		return stopDrawing;
	}

	public void setStopDrawing(boolean stopDrawing) {
		this.stopDrawing = stopDrawing;
	}

	/**
	 * Builds the same intent as the popup's SHAPE item, plus the drawTextNote extra.
	 */
	public void openDrawingToolboxToDrawTextNote(View view, int[] location, int pageNum, float scale, int xTransation, int yTransation, boolean drawTextNote) {
		Intent i = new Intent(); 
		setShapemenuclicked(false);
		disableScale = true;
		i.setClass(context,DrawingActivity.class);
		i.putExtra("page", pageNum);
		i.putExtra("mode",0);
		i.putExtra("Drawing", 3);
		i.putExtra("scale", scale);
		i.putExtra("xtranstion", xTransation);
		i.putExtra("ytranstion", yTransation);
		i.putExtra("contentLocalID", contentLocalID);
		i.putExtra("slateWidth",view.getWidth());
		i.putExtra("drawTextNote",drawTextNote);
		context.startActivity(i);
	}

	/**
	 * Passed to every shape draw call in drawAnnotations.
	 */
	private boolean isContentScaling = false; 
	
	public boolean isContentScaling() {
		return isContentScaling;
	}

	/**
	 * Overloads the float setContentScaling. This boolean version controls the flag passed to draw
	 * calls; the float version only sets mContentScaling.
	 */
	public void setContentScaling(boolean isContentScaling) {
		this.isContentScaling = isContentScaling;
	}

	
}
