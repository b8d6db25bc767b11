/*
 * Shows one web page full-screen in a WebView built in code, with no layout file.
 */
package prireto.google.nexus4;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page named by the "site_name" extra; its links open inside the same view.
 */
public class About extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// With a WebViewClient set, tapped links load in this WebView; without one, Android hands
		// them to an outside browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("site_name"));
	}
}
