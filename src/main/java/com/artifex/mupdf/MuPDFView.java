/*
 * Declares what a page view must support for the viewer: binding it to a page number and size,
 * scaling, blanking and updating it, addHq and removeHq, releasing resources, link hit-tests,
 * search boxes and a change reporter.
 */
package com.artifex.mupdf;

import android.graphics.PointF;
import android.graphics.RectF;

public interface MuPDFView {

	public abstract void setPage(int page, PointF size);

	public abstract void setScale(float scale);

	public abstract int getPage();

	public abstract void blank(int page);

	public abstract void update();

	public abstract void removeHq();

	public abstract void releaseResources();

	public abstract LinkInfo hitLink(float x, float y);

	public abstract void setChangeReporter(Runnable reporter);

	public abstract void addHq(boolean update);

	public abstract void setSearchBoxes(RectF searchBoxes[]);

	public abstract void setLinkHighlighting(boolean f);

}
