/*
 * Listener given a page's old and new size when it changes or rotates, and a canvas to draw on for
 * a page.
 */
package com.fenranix.annotation;

import android.graphics.Canvas;
import android.graphics.Point;

public interface PageSizeChangeListner {

  void pageChanged(int pageNo, Point oldSize, Point newSize);

  void rotationChanged(int pageNo, Point oldSize, Point newSize);

  void onDrawPage(Canvas canvas, int pageNo);
}
