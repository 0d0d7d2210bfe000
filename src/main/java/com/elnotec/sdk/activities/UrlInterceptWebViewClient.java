/*
 * Watches URLs the web view is about to load for two custom commands. One finishes the activity,
 * and the other animates the top-bar layout's height down to zero. Both are consumed, and any
 * other URL is left for the web view to load.
 */
package com.elnotec.sdk.activities;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

final class UrlInterceptWebViewClient extends WebViewClient {

	final ROXWebviewActivity activity;
	final RelativeLayout layout;

	UrlInterceptWebViewClient(ROXWebviewActivity _activity,
			RelativeLayout _layout) {
		super();
		activity = _activity;
		layout = _layout;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		if (url.contains("rox://webview?action=close")) {
			activity.finish();
			return true;
		} else if (url.contains("rox://webviewconfig?hide_close=true")) {
			// hide close button
			int height = layout.getHeight();
			layout.startAnimation(new HeightCollapseAnimation(UrlInterceptWebViewClient.this, height));
			return true;
		}

		return false;
	}
}
