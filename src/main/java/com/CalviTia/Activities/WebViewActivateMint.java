package com.CalviTia.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.CalviTia.Utils.BuddyPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the licence page, where a licence is bought, in a WebView. The page is "licence" under the
 * server's base URL.
 */
public class WebViewActivateMint extends Activity {

	final Logger LOG = LoggerFactory.getLogger(WebViewActivateMint.class);

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// The page and the links on it stay in this screen.
		webView.setWebViewClient(new WebViewClient());
		String url = BuddyPreferences.getBaseURL().concat("licence");
		LOG.debug(String.format("licence page: %s", url));
		webView.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
