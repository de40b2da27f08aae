/*
 * Creates a WebView as the whole content view and loads the URL from the starting Intent's "LINK"
 * string extra.
 */
package com.talrovex.core;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

// Shows the ad's web link, handed in by coreView's click as the extra "LINK".
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("LINK"));
	}
}
