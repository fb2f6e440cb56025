package com.CalviTia.Activities;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.CalviTia.Views.AnnotationView;
import com.fenranix.annotation.AnnotationManager;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvovel.training.android.androidpaint.Shape;

public class WebAppInterface {
    Context mContext;
    AnnotationView mAnnotationView;
    private final Logger LOG = LoggerFactory.getLogger(WebAppInterface.class);

    /**
     * Instantiate the interface and set the context
     */
    WebAppInterface(Context c, AnnotationView annotationView) {
        mContext = c;
        mAnnotationView = annotationView;
    }

    @JavascriptInterface
    public void gotoPage(final int pageNo) {
        Log.i("JAVASCRIPTInterface", "----------------------------------------calling flip page : " + pageNo);
        if (pageNo == -1) {
            mAnnotationView.setEnableDrawing(false);
        } else {
            mAnnotationView.setEnableDrawing(true);
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                AnnotationManager.getInstance(mContext).setPageNo(pageNo);

                // Mode 3: annotations of another user are being shown
                if (mAnnotationView.getShowAnnotationsMode() == 3) {

                    LOG.debug("Showing another user annotations");
                    LinkedList<Shape> shapes = AnnotationManager
                            .getInstance(mContext).getAnnotationsByPage(pageNo);
                    if (shapes != null) {
                        for (int i = 0; i < shapes.size(); i++) {
                                // In this mode only shapes whose local ID is null or "-1" are made
                                // visible; all other shapes are left as they are.
                                if (shapes.get(i).getInfo().getLocalID() == null || shapes.get(i).getInfo().getLocalID().equals("-1") ) {
                                        shapes.get(i).setVisiable(true);
                                }
                        }
                    }

                } else {

                    LOG.debug("Showing my annotations");

                    //Draw current page's annotations into view
                    AnnotationManager.getInstance(mContext).drawAnnotationsOnPage(Integer.toString(pageNo),
                            mAnnotationView);
                }

                // Runs after the page number is set and annotations are shown, so listeners see
                // the new page. updateListner must be set before script can call this.
                AnnotationManager.getInstance(mContext).updateListner.onAnnotationUpdate();
            }
        });
    }
}
