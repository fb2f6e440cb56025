/*
 * Bridges page-change calls from JavaScript in a web view to an AnnotationView. Each call toggles
 * drawing on that view and then forwards the page number to it on the UI thread.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.CalviTia.Views.AnnotationView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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

    /**
     * Exposed to page JavaScript and called off the UI thread, so the page switch is posted
     * through runOnUiThread; the cast requires the context given to the constructor to be an
     * Activity. A page of -1 turns drawing off, and any other value turns it on.
     */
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
                mAnnotationView.goToPage(pageNo);
            }
        });
    }
}
