/*
 * Builds its whole screen in onCreate: the title from the extras when one is present, a WebView as
 * the only content with its chrome and link clients, then the page load with the loading indicator
 * on. It sends no service requests of its own, so both service callbacks do nothing.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.os.Bundle;
import android.webkit.WebView;

import com.lorsavia.android.HealthDataManagement.util.BrowserWebChromeClient;
import com.lorsavia.android.HealthDataManagement.util.BrowserWebViewClient;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Shows an interactive module: the page at the "URL" extra, in a WebView whose links
 * BrowserWebViewClient handles (a module's close link ends this screen), titled with the
 * "MODULE_TITLE" extra.
 */
public class ModuleActivity extends LorsaviaActivity {

	private static final String TAG = "ModuleActivity";

	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		String title = extras.getString("MODULE_TITLE");
		if (title != null) {
			setTitle(title);
		}

		webView = new WebView(this);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new BrowserWebChromeClient(TAG));
		// The link client gets the application's current document as it stands when this screen is
		// created.
		webView.setWebViewClient(new BrowserWebViewClient(
				getLorsaviaApplication().getCurrentDocument(), null, this));

		setLoading(true);
		webView.loadUrl(extras.getString("URL"));
	}

	@Override
	public void onItemLoaded(WSBase item, int requestCode) {
	}

	@Override
	public void onItemUpdated(WSBase item, int requestCode) {
	}
}
