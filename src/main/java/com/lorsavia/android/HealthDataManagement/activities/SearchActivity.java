/*
 * Shows search results in a WebView loaded from the current collection's search URL. doSearch runs
 * once in onCreate and again for each new ACTION_SEARCH intent that arrives through onNewIntent.
 * The query is held in a static field shared by every instance, and it is used only for tracking
 * and logging. loadSearchUrl appends the version, offline and article-search parameters, sets up
 * the WebView clients and cache settings, and starts the load. Service callbacks only log.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.BrowserWebChromeClient;
import com.lorsavia.android.HealthDataManagement.util.BrowserWebViewClient;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.SearchData;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

public class SearchActivity extends LorsaviaActivity implements ServiceCallback
{
    private static final String TAG = "SearchActivity";

    private WebView webView;
    /**
     * Static, so the value outlives a single instance; onServiceConnected keeps an old value
     * unless it is null or the application reports a new search request.
     */
    private static String query;
    private static List<SearchData> searchResults;

    private static final int RESULT_CODE = 89;
    private static final int OFFLINE_CODE = 67;

    private ListView listView = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DebugLog.debug(TAG, "onCreate");
        // The service is bound first, but doSearch does not use it: it reads the collection from
        // the application.
        connectService();
        setContentView(R.layout.search);

        webView = (WebView) findViewById(R.id.webview_search);
        webView.setVisibility(View.VISIBLE);

        // doSearch uses query only for tracking and logging; the page itself comes from the
        // collection's search URL. A search that creates this activity brings its query first.
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction()))
        {
            query = getIntent().getStringExtra(SearchManager.QUERY);
        }
        doSearch();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        AnalyticsTracker.trackSearchScreen();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onServiceConnected()
    {
        DebugLog.debug(TAG, "serviceConnected");
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            // Only the stored query changes here; no new search is run, so this affects later
            // tracking and logging only.
            if ((query == null) || (getLorsaviaApplication().isSearchRequested()))
            {
                query = intent.getStringExtra(SearchManager.QUERY);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        DebugLog.debug(TAG, "onNewIntent");

        // setIntent makes later getIntent calls, such as in onServiceConnected, see this intent
        // instead of the one that created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent)
    {
        DebugLog.debug(TAG, "handleIntent");

        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            query = intent.getStringExtra(SearchManager.QUERY);
            doSearch();
        }
    }

    private void doSearch()
    {
        // query may be null when the activity was started without ACTION_SEARCH; -1 is passed as
        // the second argument.
        AnalyticsTracker.trackSearchPerformed(query, -1);

        DebugLog.debug(TAG, "doSearch " + query);
        setLoading(true);

        LorsaviaApplication app = (LorsaviaApplication) getApplication();
        CollectionMetadata collectionmetadata = app.getCollection();
        // With no collection or no search URL, the method returns after setLoading(true) without
        // loading a page.
        if (collectionmetadata != null)
        {
            String searchUrl = collectionmetadata.getSearchUrl();
            if (searchUrl != null)
            {
                loadSearchUrl(searchUrl);
            }
        }
    }

    @Override
    public void onItemUpdated(WSBase item, int requestCode)
    {
        // Logs item.getMessage() with the request code.
        DebugLog.error(TAG, item.getMessage() + " : " + requestCode);
    }

    @Override
    public void onItemLoaded(WSBase item, int requestCode)
    {
        DebugLog.debug(TAG, "didFinishServiceOperation: " + item);
        // Null items are ignored, and the switch has only a default branch, so every request code
        // is a no-op.
        if (item == null)
        {
            return;
        }

        switch (requestCode)
        {
            default:
                // Noop
            break;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void loadSearchUrl(String url)
    {

        // Parameters are appended with "&", so the URL is expected to already carry a query
        // string. For example, "s?c=1" becomes "s?c=1&version=V&articleSearch=true". The version
        // is added only when "version=" is absent, and it is skipped, with the load still going
        // ahead, if the package lookup fails.
        if (url.indexOf("version=") < 0)
        {
            try
            {
                url += "&version=" + JsonServiceOperation.getAppVersion(getBaseContext());
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        /*
         * Operating in offline mode.
         */
        if (isOffline())
        {
            url += "&offline=true";
        }

        url += "&articleSearch=true";

        DebugLog.debug(TAG, url);

        webView.setVisibility(View.VISIBLE);
        // New client objects are set on every load, replacing any set by an earlier search.
        webView.setWebViewClient(new BrowserWebViewClient(null, null, this));
        webView.setWebChromeClient(new BrowserWebChromeClient(TAG));

        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        WebSettings websettings = webView.getSettings();
        websettings.setAppCachePath(appCachePath);
        websettings.setDomStorageEnabled(true);
        websettings.setAllowFileAccess(true);
        websettings.setJavaScriptEnabled(true);
        websettings.setAppCacheEnabled(true);
        // LOAD_CACHE_ELSE_NETWORK uses cached copies whenever they exist, even expired ones, and
        // only falls back to the network without them; the app cache lives in the application
        // cache directory.
        websettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // cache elements when available

        DebugLog.info(TAG, "Load URL " + url);
        setLoading(true);
        // setLoading(true) is called again here because loadSearchUrl can also be reached without
        // the call in doSearch having run.
        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

}
