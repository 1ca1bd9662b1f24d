/*
 * Shows a web page inside the app, with back, forward, reload, close and open-externally buttons.
 * The start URL is the application's current URL, or the intent's data with the app browser scheme
 * prefix stripped. buildLink produces links carrying that same prefix. Mail links are passed to
 * sendEmail and close the activity, and links back into the app also close it. Taps on anchors are
 * loaded here and stored as the application's current URL.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.util.BrowserWebChromeClient;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.regex.Pattern;

public class BrowserActivity extends LorsaviaActivity {

	private static final String TAG = "BrowserActivity";
	private static final String MAILTO_SCHEME = "mailto:";
	
	private WebView	webView;
	LorsaviaApplication	app = null;
	/**
	 * Built lazily from the app_browser string. It matches that scheme plus '://' at the start of
	 * a URL.
	 */
	private Pattern	schemePattern;
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		
		// Android requires window features to be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

		setContentView(R.layout.browser);

		setProgressBarVisibility(true);
		
		app = (LorsaviaApplication)getApplicationContext();
		String url = app.getCurrentUrl();
		
		Intent intent = getIntent();
		Uri data = intent.getData();
		if (data != null) {
			if (schemePattern == null) {
				schemePattern = Pattern.compile("^" + getString(R.string.app_browser) + "://");
			}
			String dataUrl = data.toString();
			url = schemePattern.matcher(dataUrl).replaceAll("");
			if (!isWebUrl(url)) {
				finish();
				return;
			}
		}
		
		if (url != null && url.startsWith(MAILTO_SCHEME)) {
			sendEmail(url);
			finish();
		}
		
		ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack())
					webView.goBack();
			}
		});
		
		ImageButton forwardButton = (ImageButton) findViewById(R.id.forward_button);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoForward())
					webView.goForward();
			}
		});
		
		ImageButton reloadButton = (ImageButton) findViewById(R.id.reload_button);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.loadUrl(webView.getUrl());
			}
		});

		Button closeBrowser = (Button) findViewById(R.id.close_button);
		closeBrowser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BrowserActivity.this.finish();
			}
		});
		
		Button openBrowser = (Button) findViewById(R.id.browser_button);
		openBrowser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String realUrl = webView.getUrl();
				if (!realUrl.startsWith("http://") && !realUrl.startsWith("https://")) {
					realUrl = "http://" + realUrl;
				}
				app.setCurrentUrl(realUrl);
				app.setExternalBrowserOpened();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
				startActivity(intent);
			}
		});
		
		webView = (WebView)findViewById(R.id.browser_view);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		
        webView.setWebChromeClient(new BrowserWebChromeClient(TAG) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                BrowserActivity.this.setTitle(app.getCurrentUrl());
            	// The window progress scale runs to 10000, so WebView progress from 0 to 100 is
            	// multiplied by 100; for example, 42 becomes 4200.
            	BrowserActivity.this.setProgress(newProgress * 100);
            }
        });
		
		webView.setWebViewClient(new UrlOverrideClient());
		webView.loadUrl(url);
		webView.requestFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through the page history first and leaves the activity only when there is no
	    // history left.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	public static String buildLink(String url, String text) {
		String os = Build.VERSION.RELEASE;
		// Adds the app_browser scheme prefix unless the OS release starts with '2.1'. A null
		// release also gets the prefix.
		if (os == null || !os.startsWith("2.1")) {
			url = LorsaviaApplication.getInstance().getString(R.string.app_browser) + "://" + url;
		}
		return "<a href=\"" + url + "\">" + text + "</a>"; 
	}

	private static boolean isWebUrl(String url) {
		if (url == null) {
			return false;
		}
		String scheme = Uri.parse(url).getScheme();
		return scheme != null
				&& (scheme.equalsIgnoreCase("http")
						|| scheme.equalsIgnoreCase("https")
						|| scheme.equalsIgnoreCase("mailto"));
	}

	private boolean isAppUrl(String url) {
		boolean result = false;
		String app_url = getString(R.string.app_url);

		if (url != null && app_url != null) {
			// underscores are removed from the app URL before matching
			result = url.startsWith(app_url.replaceAll("_", ""));
		}
		return result;
	}

	private class UrlOverrideClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Mail links go to e-mail whatever their hit type (a WebView reports EMAIL_TYPE for
			// them). Only taps on text or image links are loaded here and recorded as the current
			// URL. Any other load returns false and the WebView handles it itself.
			boolean result = false;
			WebView.HitTestResult hitTestResult = view.getHitTestResult();
			
			// App URLs close the browser, but result stays false, so the WebView still receives
			// the load.
			if (isAppUrl(url)) {
				finish();
			}
			else if (url.startsWith(MAILTO_SCHEME)) {
				sendEmail(url);
				finish();
				result = true;
			}
			else if (hitTestResult != null
							 && hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE
							 || hitTestResult != null
							 && hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

				app.setCurrentUrl(url);
				view.loadUrl(url);
				result = true;
			}
			return result;
		}
	}

	/**
	 * Service callbacks have no effect in this activity.
	 */
	@Override
	public void onItemUpdated(WSBase ws, int operationId) {
		
	}

	@Override
	public void onItemLoaded(WSBase ws, int operationId) {
		
	}
}
