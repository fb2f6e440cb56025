/*
 * Tracks a text selection on one page as character rectangles plus two drag handles, asking the
 * static MuPDFCore for the rectangles and text inside a box. setSelectedRects places the handles
 * at the first and last characters. isBoarderSelected hit-tests a touch and arms one handle, and
 * only then does update re-query rectangles from the box spanned by the touch and the other, fixed
 * handle. draw paints the result, while copySelectedText and convertToHighlight pass it on to the
 * clipboard or to a HighLight.
 */
package com.fenranix.annotation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import com.CalviTia.buddy.R;
import com.artifex.mupdf.MuPDFCore;

import jalvovel.training.android.androidpaint.HighLight;

public class TextSelection {

  /**variables for getting coners of selection*/
  int left = 0, top = 0, right = 0, bottom = 0;
  /**variable to determine which corner is selected*/
  boolean upperPointSelected = false, lowerPointSelected = false;
  /**rectangles that describes text as char*/
  private RectF[] selectedRects;
  /**current page number*/
  int pageNo = 0;
  /** start point to draw corner, means upper corner*/
  private Point start = new Point();
  /** end point to draw corner, means lower corner*/
  private Point end = new Point();
  /**
   * Handle images; their sizes set both the touch zones in isBoarderSelected and the handle
   * offsets in draw.
   */
  Bitmap startBitmap, endBitmap;
  Context context;

  public TextSelection(Context context, int pageNo) {
    this.pageNo = pageNo;
    this.startBitmap =
        BitmapFactory.decodeResource(context.getResources(), R.drawable.text_select_handle_left);
    this.endBitmap =
        BitmapFactory.decodeResource(context.getResources(), R.drawable.text_select_handle_right);
    this.context = context;
  }

  /**
   * Returns the live point, not a copy, so changing it moves the start handle.
   */
  public Point getStart() {
    return start;
  }

  /**
   * Start goes to the top-most rectangle (ties: smallest left) and end to the bottom-most (ties:
   * largest right); null or empty input keeps the old handle positions but still replaces the
   * stored array.
   */
  public void setSelectedRects(RectF[] rects) {

    if (selectedRects == null && rects != null && rects.length > 0) {
      // initial initialization when selectedRects is completely empty and we have something in rects
      start.x = (int) rects[0].left;
      start.y = (int) rects[0].top;
      end.x = (int) rects[0].right;
      end.y = (int) rects[0].bottom;
    }
    this.selectedRects = rects;

    boolean first = true;
    RectF lowest = null;
    if (this.selectedRects != null) {
      for (RectF selectedRect : selectedRects) {
        if (first) {
          first = false;
          lowest = selectedRect;
        } else if (selectedRect.bottom > lowest.bottom) {
          lowest = selectedRect;
        } else if (selectedRect.bottom == lowest.bottom && selectedRect.right > lowest.right) {
          lowest = selectedRect;
        }
      }
    }
    if (lowest != null) {
      end.x = (int) lowest.right;
      end.y = (int) lowest.bottom;

      first = true;
      RectF lvPointer = null;
      for (RectF selectedRect : selectedRects) {
        if (first) {
          first = false;
          lvPointer = selectedRect;
        } else if (selectedRect.top < lvPointer.top) {
          lvPointer = selectedRect;
        } else if (selectedRect.top == lvPointer.top && selectedRect.left < lvPointer.left) {
          lvPointer = selectedRect;
        }
      }
      if (lvPointer != null) {
        start.x = (int) lvPointer.left;
        start.y = (int) lvPointer.top;
      }
    }
  }

  public void copySelectedText() {

    // Does nothing if selectedRects is still null. The copied text uses the start-end box, not the
    // bounds computed here.
    if (this.selectedRects == null) {
      return;
    }
    this.getBoraders();
    ClipboardManager clipboard =
        (ClipboardManager) this.context.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip =
        ClipData.newPlainText("text label", this.getSelectedText(pageNo, start.x, start.y, end.x, end.y));

    clipboard.setPrimaryClip(clip);
  }

  /**
   * Compares the touch with start and end in the same units and arms one handle for later update
   * calls; a miss disarms both, and the upper zone wins where the two overlap.
   */
  public boolean isBoarderSelected(float x, float y) {

    // The upper zone reaches the handle width plus 30 left of start, because that handle is drawn
    // to its left; e.g. start (100,50) with a 40 by 60 image accepts x in (30,110) and y in
    // (40,120).
    if ((((start.x - startBitmap.getWidth()) - 30) < x && x < (start.x + 10)) &&
        (start.y - 10) < y && y < (start.y + startBitmap.getHeight() + 10)) {
      this.upperPointSelected = true;
      this.lowerPointSelected = false;
    } else if (((end.x - 10) < x && x < (end.x + 10) + endBitmap.getWidth()) &&
        (end.y - 10) < y && y < (end.y + endBitmap.getHeight() + 10)) {
      // The lower zone runs from 10 left of end to the image width plus 10 right of it, matching
      // the end handle drawn to the right of end.
      this.lowerPointSelected = true;
      this.upperPointSelected = false;
    } else {
      this.lowerPointSelected = false;
      this.upperPointSelected = false;
    }

    return this.upperPointSelected || this.lowerPointSelected;
  }

  /**
   * Stores the union bounding box of all rectangles, truncated to int; an empty array leaves the
   * fields unchanged.
   */
  private void getBoraders() {
    boolean first = true;
    for (RectF rect : this.selectedRects) {
      if (first) {
        this.left = (int) rect.left;
        this.top = (int) rect.top;
        this.right = (int) rect.right;
        this.bottom = (int) rect.bottom;
        first = false;
      } else {
        if (rect.left < this.left) {
          this.left = (int) rect.left;
        }
        if (rect.right > this.right) {
          this.right = (int) rect.right;
        }
        if (rect.bottom > this.bottom) {
          this.bottom = (int) rect.bottom;
        }
        if (rect.top < this.top) {
          this.top = (int) rect.top;
        }
      }
    }
  }

  public void update(float x, float y) {
    //Move the dragged corner, keeping the opposite corner fixed, and recompute the selection
    if (this.upperPointSelected) {

      // The end handle is the anchor; setSelectedRects then re-derives both handles from the
      // returned rectangles, so the dragged handle snaps to character edges.
      int tempX = this.end.x;
      int tempY = this.end.y;
      int tempX1 = (int) x;
      int tempY1 = (int) y;

      // Each case orders anchor and touch into a left, top, right, bottom box; e.g. end (100,200)
      // and touch (40,80) hit the third case and query (40,80,100,200). These are separate ifs, so
      // a touch straight above the anchor matches two cases passing the same box, and one straight
      // below matches none.
      if (tempX <= tempX1 && tempY > tempY1) {
        this.setSelectedRects(this.getHiglightedSelectedRects(this.pageNo, tempX, tempY1, tempX1, tempY));
      }
      if (tempX < tempX1 && tempY <= tempY1) {
        this.setSelectedRects(this.getHiglightedSelectedRects(this.pageNo, tempX, tempY, tempX1, tempY1));
      }
      if (tempX >= tempX1 && tempY > tempY1) {
        this.setSelectedRects(this.getHiglightedSelectedRects(this.pageNo, tempX1, tempY1, tempX, tempY));
      }
      if (tempX > tempX1 && tempY <= tempY1) {
        this.setSelectedRects(this.getHiglightedSelectedRects(this.pageNo, tempX1, tempY, tempX, tempY1));
      }

    } else if (this.lowerPointSelected) {
      // Anchors on start; the strict comparisons skip any touch level with start in x or y. E.g.
      // start (40,80) and touch (100,200) take the second case and query (40,80,100,200).
      int tempX = this.start.x;
      int tempY = this.start.y;
      int tempX1 = (int) x;
      int tempY1 = (int) y;

      if (tempX < tempX1 && tempY > tempY1) {
        this.setSelectedRects(this.getHiglightedSelectedRects(this.pageNo, tempX, tempY1, tempX1, tempY));
      } else if (tempX < tempX1 && tempY < tempY1) {
        this.setSelectedRects(this.getHiglightedSelectedRects(this.pageNo, tempX, tempY, tempX1, tempY1));
      } else if (tempX > tempX1 && tempY > tempY1) {
        this.setSelectedRects(this.getHiglightedSelectedRects(this.pageNo, tempX1, tempY1, tempX, tempY));
      } else if (tempX > tempX1 && tempY < tempY1) {
        this.setSelectedRects(this.getHiglightedSelectedRects(this.pageNo, tempX1, tempY, tempX, tempY1));
      }
    }
  }

  /**
   * Scales rectangles and handle points to the view; the caller's paint keeps these settings
   * afterwards, and its alpha also applies to the handle images.
   */
  public void draw(Canvas canvas, float scale, Paint paint) {

    paint.setARGB(145, 0, 0, 0);
    paint.setStrokeWidth(2);
    paint.setStyle(Paint.Style.FILL);
    // One path of same-direction rectangles fills overlaps once, so overlapping characters are not
    // darkened twice.
    Path mPath = new Path();

    if (this.selectedRects != null) {
      for (RectF rectF : selectedRects) {
        mPath.addRect(rectF.left * scale, rectF.top * scale,
            rectF.right * scale, rectF.bottom * scale, Path.Direction.CW);
      }
    }
    canvas.drawPath(mPath, paint);
    canvas.drawBitmap(this.startBitmap, start.x * scale - startBitmap.getWidth(), start.y * scale, paint);
    canvas.drawBitmap(this.endBitmap, end.x * scale, end.y * scale, paint);
  }

  public RectF[] getSelectedRects() {
    return selectedRects;
  }

  /**
   * Builds the shape from start to end, using end as both update and finish point, then attaches
   * the page and the rectangle array.
   */
  public HighLight convertToHighlight(Context ctx, View v, int highlightType) {

    HighLight highlight = new HighLight(ctx, v);
    highlight.createShape(this.start.x, this.start.y);
    highlight.updateShape(this.end.x, this.end.y);
    highlight.finishShape(this.end.x, this.end.y);
    highlight.setPageNo(this.pageNo);
    highlight.setSelectedRect(this.selectedRects);
    highlight.setSelected(true);
    highlight.setEdButtonsShown(true);
    highlight.setHighlightType(highlightType);

    return highlight;
  }

  private synchronized RectF[] getHiglightedSelectedRects(int pageNo, int startX, int startY, int endX, int endY) {

    return MuPDFCore.getSelectedAreaTextRct(pageNo,
        startX,  startY,  endX,  endY);
  }

  /**
   * Trims each line of the core's text and joins them with single spaces, leaving a trailing one;
   * lines "ab " and " cd" become "ab cd ".
   */
  public synchronized String getSelectedText(int pageNumber, int left, int top, int right, int bottom){
    String[] splitedText = MuPDFCore.getSelectedAreaText (pageNumber,
        left,  top,  right,  bottom).split("\n");

    StringBuilder trimedtext = new StringBuilder();
    for (String line: splitedText) {
      trimedtext.append(line.trim() + " ");
    }
    return  trimedtext.toString();
  }
}
