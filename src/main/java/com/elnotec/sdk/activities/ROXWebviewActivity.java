/*
 * Shows a web page in an activity whose layout is built in code: a black top bar holding an "X"
 * close button, with a JavaScript-enabled WebView placed below it. On each resume the activity
 * registers itself with the engine, reads the page URL from the intent's JSON extra and loads it
 * with an extra request header. On pause it unregisters. The web view client handles intercepted
 * links, including closing the activity and collapsing the top bar.
 */
package com.elnotec.sdk.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.elnotec.R;
import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.system.logging.ElnotecLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ROXWebviewActivity extends FragmentActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RelativeLayout overallLayout = new RelativeLayout(this);
		overallLayout.setGravity(Gravity.CENTER);

		RelativeLayout topBar = new RelativeLayout(this);
		RelativeLayout.LayoutParams topBarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		topBar.setBackgroundColor(Color.BLACK);
		topBar.setLayoutParams(topBarParams);
		// A generated id is needed so that the web view's BELOW rule can refer to the top bar.
		topBar.setId(View.generateViewId());

		Button closeButton = new Button(this);
		closeButton.setText("X");
		closeButton.setTextColor(Color.WHITE);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setOnClickListener(new CloseActivityClickListener(this));
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		RelativeLayout.LayoutParams webviewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Places the web view under the top bar so the two do not overlap.
		webviewParams.addRule(RelativeLayout.BELOW, topBar.getId());
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// The client is given the top bar so that a page link can collapse it.
		webView.setWebViewClient(new UrlInterceptWebViewClient(this, topBar));

		overallLayout.addView(webView, webviewParams);
		topBar.addView(closeButton, closeButtonParams);
		overallLayout.addView(topBar, topBarParams);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		setContentView(overallLayout, layoutParams);

	}

	@Override
	protected void onResume() {
		super.onResume();

		ELNOTECEngine.registerNotificationActivity(this);

		try {
			// Loading happens on every resume, so returning to the activity loads message_url from
			// the intent again.
			JSONObject jsonObject = new JSONObject(getIntent().getStringExtra(
					"message_data"));
			// optString does not throw when message_url is absent.
			String url = jsonObject.optString("message_url");
			Map<String, String> extra_headers = new HashMap<String, String>();
			// Only this load carries the ROX header. Headers given to loadUrl apply to this
			// request.
			extra_headers.put("ROX", "true");
			webView.loadUrl(url, extra_headers);
		} catch (JSONException e) {
			// If message_data cannot be parsed, the error is logged and no page is loaded.
			ElnotecLog.error("Couldn't parse webview intent JSON", e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the engine holds this activity only between
		// resume and pause.
		ELNOTECEngine.unregisterNotificationActivity();
	}

	// Intentionally saves no instance state
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_roxwebview, menu);
		// Returning true lets the inflated menu be displayed.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed here and nothing else happens.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
