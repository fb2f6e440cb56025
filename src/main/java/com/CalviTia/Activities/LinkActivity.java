package com.CalviTia.Activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.CalviTia.AsyncTasks.ClearAnnotationsVisibilityStatus;
import com.CalviTia.AsyncTasks.DeleteDecryptedContent;
import com.CalviTia.AsyncTasks.ScrollFeederTask;
import com.CalviTia.Entities.Content;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.SocialFeeder.SocialFeederFragment;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Views.AnnotationView;
import com.CalviTia.buddy.R;
import com.fenranix.annotation.AnnotationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows an HTML content (a local file:// page) or a link in a WebView, with the annotation overlay
 * on top and the social feeder at the side. The page tells which of its pages is showing through
 * the JavaScript object JS_INTERFACE (gotoPage(n), -1 for a page that takes no annotations).
 */
public class LinkActivity extends Activity {

	final Logger LOG = LoggerFactory.getLogger(LinkActivity.class);

	/**
	 * The name the page's scripts call WebAppInterface by.
	 */
	public static final String JS_INTERFACE = "Android";

	private final Context ctx = this;
	private Navigator nav;
	private Content localContent;
	private String contentLocalID;
	private String link;

	View menu;
	WebView webView;
	AnnotationView annotationView;
	SocialFeederFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_activity);

		link = getIntent().getStringExtra("link");
		contentLocalID = getIntent().getStringExtra("contentLocalID");
		LOG.debug(String.format("link: %s, contentLocalID: %s", link, contentLocalID));
		nav = Navigator.getInstance(ctx);
		localContent = nav.getContentByLocalID(Integer.parseInt(contentLocalID));

		AnnotationManager.getInstance(ctx).contentLocalID = contentLocalID;
		AnnotationManager.getInstance(ctx).contentType = 0;

		menu = findViewById(R.id.menuLink);
		webView = (WebView) findViewById(R.id.linkWebView);
		annotationView = (AnnotationView) findViewById(R.id.linkAnnotationView);
		// Touches that draw nothing go on to the page below.
		annotationView.setBackView(webView);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		webView.addJavascriptInterface(new WebAppInterface(this, annotationView), JS_INTERFACE);
		// Links open inside this viewer, not in a browser.
		webView.setWebViewClient(new WebViewClient());

		// The feeder's setters must run before its onActivityCreated, which follows onCreate.
		fragment = (SocialFeederFragment) getFragmentManager().findFragmentById(R.id.socialFeederFragment);
		fragment.setLocalContentID(contentLocalID);
		fragment.setMenuView(menu);
		fragment.setAnnotationView(annotationView);
		fragment.setAttachedActivity(SocialFeederFragment.Activities.HTML.ordinal());
		fragment.scroll();
		fragment.scrollView.setVisibility(View.INVISIBLE);
		new ScrollFeederTask(fragment, 1).execute();

		webView.loadUrl(link);
	}

	/**
	 * Shows the feeder on pages that take annotations and hides it on the others. The page's
	 * script calls this on its own thread, so the change is posted to the UI thread.
	 */
	public void setSocialFeederVisiblity(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View feeder = fragment.getView();
				if (feeder != null)
					feeder.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onBackPressed() {
		AnnotationManager.getInstance(ctx).resetAnnotations();
		AnnotationManager.getInstance(ctx).setShapemenuclicked(false);
		AnnotationManager.getInstance(ctx).setShapeSelected(false);
		// Someone else's HTML was decrypted to the private files directory when opened; its plain
		// pages go.
		if (localContent != null && localContent.getApplicationType().contains("html")
				&& !localContent.getContentOwner().trim().equals(BuddyPreferences.getUserID())) {
			String dirPath = getFilesDir().toString().concat("/")
					.concat(localContent.getName().trim()).concat(contentLocalID).concat("unzipped/");
			new DeleteDecryptedContent(ctx, dirPath, true).execute();
		}
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// A rotation recreates the activity, so visibility is cleared only on a real exit.
		if (!isChangingConfigurations()) {
			new ClearAnnotationsVisibilityStatus(ctx, contentLocalID).execute();
			AnnotationManager.getInstance(ctx).resetAnnotations();
		}
		webView.destroy();
		super.onDestroy();
	}
}
