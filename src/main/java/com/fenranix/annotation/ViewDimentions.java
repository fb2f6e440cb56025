package com.fenranix.annotation;

/**
 * Where a page is shown and how big it really is: left, top, width and height of the page on the
 * view (pixels), the content's own size (actual width and height, in page units) and the zoom of
 * the view. AnnotationManager maps touches and drawing between the two with these.
 */
public class ViewDimentions {

	private int top;
	private int left;
	private int width;
	private int hieght;
	private int actualWidth;
	private int actualHieght;
	private float viewScale = 1.0f;

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHieght() {
		return hieght;
	}

	public void setHieght(int hieght) {
		this.hieght = hieght;
	}

	public int getActualWidth() {
		return actualWidth;
	}

	public void setActualWidth(int actualWidth) {
		this.actualWidth = actualWidth;
	}

	public int getActualHieght() {
		return actualHieght;
	}

	public void setActualHieght(int actualHieght) {
		this.actualHieght = actualHieght;
	}

	public float getViewScale() {
		return viewScale;
	}

	public void setViewScale(float viewScale) {
		this.viewScale = viewScale;
	}
}
