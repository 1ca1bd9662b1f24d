/*
 * Shows the collection's feeds page in a WebView when online, and a no-feeds view when offline.
 * updateFeedsView runs on creation and again when the service connects. It registers a
 * connectivity listener that re-runs it on reconnect and shows or hides the tab activity's offline
 * notice, then picks which view is visible. loadFeedsWebView builds the page URL from the
 * collection's feeds navigation URL plus the default request parameters, and loads it unless the
 * WebView already shows exactly that URL.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.BrowserWebChromeClient;
import com.lorsavia.android.HealthDataManagement.util.BrowserWebViewClient;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.widgets.AdvertisementView;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

public class FeedsActivity extends LorsaviaActivity implements ServiceCallback {

	private static final String TAG = "FeedsActivity";

	private static final int MIN_HEIGHT = 89;
	private static final int MAX_HEIGHT = 67;

	LinearLayout feedLayout;
	View noFeedsView;
	String[] feedTitles;
	WebView webView;
	
	private float density;
	private float scaledDensity;
	// padding between the tile edge and the text in dp
	private int paddingDp = 12;
	/**
	 * Tile text size in sp, converted to pixels with scaledDensity.
	 */
	private int textSizeSp = 12;
	/**
	 * Appended by truncateText when text is cut.
	 */
	private char ellipsis = 0x2026;
	/**
	 * Null until the first connectivity event, so that first event always acts. After that, the
	 * notice changes only when the state flips.
	 */
	Boolean	overlayShown = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feeds);
		
		webView = (WebView)findViewById(R.id.webview_feeds);
		webView.setVisibility(View.VISIBLE);
		feedLayout = (LinearLayout) findViewById(R.id.feed_layout);

		noFeedsView = findViewById(R.id.no_feeds);
		noFeedsView.setVisibility(View.GONE);

	    // The densities are kept for converting dp and sp to pixels in truncateText.
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    density = metrics.density;
	    scaledDensity = metrics.scaledDensity;
	    
		 connectService();
		 updateFeedsView();
	}
	
	@Override
	protected void onStart() {

		super.onStart();
		
		AnalyticsTracker.trackFeedNavigatorScreen();
	}
	
	@Override
	protected void onRestart() {

		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdvertisementView ad = getLorsaviaApplication().getTabActivity().getAdvertisement();
		// The advertisement is hidden each time this screen resumes.
		if (ad != null) {
			ad.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onServiceConnected() {
		updateFeedsView();
	}

	public void onNotLicensed() {
	}

	synchronized private void updateFeedsView() {
	   registerConnectivityListener(new ConnectivityListener() {
         @Override
         public void onConnected() {
            if (overlayShown == null || overlayShown) {
               updateFeedsView();
               getLorsaviaApplication().getTabActivity().hideOfflineNotice();
               overlayShown = false;
            }
         }

         @Override
         public void onDisconnected() {
            if (overlayShown == null || !overlayShown) {
               getLorsaviaApplication().getTabActivity().showOfflineNotice();
               overlayShown = true;
            }
         }
      });
		if (isOffline()) {
			noFeedsView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}
		else {
			noFeedsView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		    loadFeedsWebView();
		}
	}
	
	@Override
	public void onItemUpdated(WSBase ws, int operationId) {
		// Every operation id just clears the loading state.
		switch (operationId) {
		default:
			setLoading(false);
			break;
		}
	}
	
	@Override
	public void onItemLoaded(WSBase ws, int operationId) {
		if (ws != null) {
			switch (operationId) {
			default:
				break;
			}
		}
		setLoading(false);
	}

	private void loadFeedsWebView() {
		
		LorsaviaApplication app = (LorsaviaApplication) getApplication();
		String nav = null;
		// Without a collection, nothing is loaded and the current page stays.
		if (app.getCollection() != null) {
			nav = app.getCollection().getFeedsNavigationUrl();
			Map<String,String> defaultParams = JsonServiceOperation.addDefaultParams(getApplicationContext(), null, false);
			// Builds '?k=v&...' with URI-encoded values, then drops the trailing '&'; for example,
			// {a: 'x y'} gives '?a=x%20y'. With an empty map, the lone '?' is the character
			// removed, so no query is added.
			StringBuilder params = new StringBuilder("?");
			for (String key : defaultParams.keySet()){
				params.append(key).append("=").append(Uri.encode(defaultParams.get(key))).append("&");
			}
			params.deleteCharAt(params.length()-1);
			nav += params.toString();
		}
		else {
			return;
		}
		
		String url = webView.getUrl();
		// Skipping an identical URL stops repeated service connections from reloading the page.
		if (url != null && url.equals(nav)) {
			DebugLog.debug(TAG, "feed view already loaded");
		}
		else {
			webView.setWebViewClient(new BrowserWebViewClient(this));
			webView.setWebChromeClient(new BrowserWebChromeClient(TAG));
			
			// Here the app cache uses the root of the cache directory.
			String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		
			WebSettings settings = webView.getSettings();
			settings.setAppCachePath(appCachePath);
			settings.setDomStorageEnabled(true);
			settings.setAllowFileAccess(true);
			// enable javascript in webview
			settings.setJavaScriptEnabled(true);
			settings.setAppCacheEnabled(true);
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
			
			DebugLog.info(TAG, "Load URL " + nav);
			setLoading(true);
			webView.loadUrl(nav);
			webView.setVisibility(View.VISIBLE);
		}
	}
	
	private String truncateText(String text, int nTiles) {
		// Width per tile, minus padding on both sides and 2 more pixels. For example, a 720 px
		// layout with 3 tiles at density 2 gives 240 - 48 - 2 = 190 px.
		int columnWidthPixels = (feedLayout.getWidth() / nTiles) - (Math.round(paddingDp * density) * 2) - 2;
		Paint paint = new Paint();
		paint.setTextSize(textSizeSp * scaledDensity);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// A width of 0 or less, as before layout, leaves the text unchanged.
		if (columnWidthPixels > 0) {
			int numChars = paint.breakText(text, true, columnWidthPixels, null);
			// When the text doesn't fit, two more characters are dropped to make room for the
			// ellipsis.
			if (numChars < text.length()) {
				numChars -= 2;
				text = text.substring(0, numChars) + ellipsis;
			}
		}
		return text;
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning true without starting a search turns search off on this screen.
		return true;        
	}
	
	/**
	 * Selects tab 1 and relaunches the tabs instead of running the default back handling.
	 */
	@Override
	public void onBackPressed() {
		((LorsaviaApplication)getApplication()).setSelectedTab(1);
		launchTabs();
	}

	@Override
	public void onPageLoaded(WebView view, String url) {

		setLoading(false);
	}
}
