/*
 * Draws a single annotation on either a PDF reader view or an image view. The chosen constructor
 * fixes the target type. The background step loads the shapes on the annotation's page from
 * AnnotationManager and turns off PDF scrolling. Under an XMPP session in mode 2 with
 * multi-annotation not enabled, it also marks each shape "undrawn" in Navigator and hides it.
 * onPostExecute then passes the annotation to DrawingFactory for the matching view.
 */
package com.CalviTia.AsyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Factories.DrawingFactory;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Views.MyImageView;
import com.artifex.mupdf.ReaderView;
import com.fenranix.annotation.AnnotationManager;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvovel.training.android.androidpaint.Shape;

public class DrawAnnotationOnPdfTask extends AsyncTask<String, String, String> {

	final Logger LOG = LoggerFactory.getLogger(DrawAnnotationOnPdfTask.class);

	AnnotationEntity annotE;
	Context ctx;
	ReaderView mDocView;
	MyImageView imageview;
	Navigator nav;

	/**
	 * Records which constructor ran, so onPostExecute knows which view field is set; the other
	 * view field stays null.
	 */
	private enum contentTypes {
		PDF, IMAGE
	}

	contentTypes type;

	public DrawAnnotationOnPdfTask(AnnotationEntity annotE, Context ctx,
			MyImageView iv) {
		LOG.trace("DrawAnnotationOnPdfTask started");
		this.annotE = annotE;
		this.ctx = ctx;
		this.imageview = iv;
		nav = Navigator.getInstance(ctx);
		type = contentTypes.IMAGE;
	}

	public DrawAnnotationOnPdfTask(AnnotationEntity annotE, Context ctx,
			ReaderView mDocView) {
		LOG.trace("DrawAnnotationOnPdfTask started");
		this.annotE = annotE;
		this.ctx = ctx;
		this.mDocView = mDocView;
		nav = Navigator.getInstance(ctx);
		type = contentTypes.PDF;
	}

	@Override
	protected String doInBackground(String... params) {
		LOG.trace("doInBackground started");

		// The page number is trimmed before parsing, so " 3 " reads as 3; a non-numeric value
		// throws.
		LinkedList<Shape> l = AnnotationManager.getInstance(ctx)
				.getAnnotationsByPage(
						Integer.parseInt(annotE.getPageNum().trim()));

		// Only the PDF constructor sets mDocView, so image views skip this.
		if (mDocView != null) {

			mDocView.setScrolling(false);
		}

		if (l != null) {

			for (int i = 0; i < l.size(); i++) {

				LOG.debug("ooooo DrawAnnotationOnPdfTask ENABLE_MULTI_ANNOTATION_IN_SESSION  "
						+ AnnotationManager
								.getInstance(ctx).ENABLE_MULTI_ANNOTATION_IN_SESSION);

				// All four conditions must hold; otherwise earlier shapes on the page stay visible
				// and the new annotation is drawn beside them.
				if (ExecuteBind.mBoundXMPPService != null
						&& XMPPService.currentlyInASession
						&&

						XMPPService.SessionMode == 2
						&& AnnotationManager
								.getInstance(ctx).ENABLE_MULTI_ANNOTATION_IN_SESSION != AnnotationManager.MULTI_ANNOTATION_ENABLED) {

					// Changes both the stored visibility status and the in-memory shape flag,
					// keeping the database and the drawn view in step.
					nav.updateAnnotationVisiblityStatus(String.valueOf(l
							.get(i).getInfo().getLocalID()), "undrawn");

					l.get(i).setVisiable(false);

				}

			}
		}

		return null;

	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		LOG.trace("onPostExecute started");

		// Drawing happens here rather than in doInBackground, because onPostExecute runs on the UI
		// thread, where views may be touched.
		switch (type) {
		case PDF:
			LOG.info("Drawing annotation");
			DrawingFactory.DrawAnnotation(ctx, mDocView, annotE);

			break;
		case IMAGE:
			LOG.info("Drawing annotation");
			DrawingFactory.DrawAnnotation(ctx, imageview, annotE);
			break;

		default:
			break;
		}

		LOG.trace("DrawAnnotationOnPdfTask ended");
	}

}
