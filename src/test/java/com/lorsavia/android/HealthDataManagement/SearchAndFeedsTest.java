/*
 * Exercises the search and feeds tabs. Each test starts the server and service, then waits until
 * the collection is loaded and all five tabs exist, because the feeds tab only appears once feeds
 * are known. A tab's WebView URL is read from its shadow. Search links are fed to the page's
 * WebViewClient to check they open the article screen. Offline behaviour is switched with
 * setOffline before the action under test.
 */
package com.lorsavia.android.HealthDataManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.activities.ArticleActivity;
import com.lorsavia.android.HealthDataManagement.activities.FeedsActivity;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaTabActivity;
import com.lorsavia.android.HealthDataManagement.activities.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The search tab and the feeds tab of the tab screen, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndFeedsTest extends AppTestSupport {
    /**
     * Every page URL loaded in these tests must start with this root.
     */
    private static final String BASE = "http://127.0.0.1:8765";

    /** The tab screen once the library has the collection and the feeds tab (the sample has feeds). */
    private LorsaviaTabActivity tabs() throws Exception {
        startServer(sampleData());
        bindService();
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        LorsaviaApplication app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        // Five tabs means the feeds tab has been added, so indexes 3 and 4 are search and feeds.
        waitFor(() -> app.getCollection() != null && tabs.getTabWidget().getTabCount() == 5);
        return tabs;
    }

    @Test
    public void searchPageLoadsAndItsResultOpensTheArticle() throws Exception {
        LorsaviaTabActivity tabs = tabs();
        tabs.getTabHost().setCurrentTab(3);
        SearchActivity search = (SearchActivity) tabs.getCurrentActivity();
        WebView page = search.findViewById(R.id.webview_search);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(BASE + "/pages/search?collection=health&version="));
        // The search page asks for article search and carries no offline marker when online.
        assertTrue(url, url.endsWith("&articleSearch=true") && !url.contains("offline"));

        // A link in the app's own scheme with an articleid query opens the article screen on that
        // id; the return value is not checked.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "lorsaviahealth:///pub/issue1?articleid=may-2");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, opened).setup().get();
        // The article loads asynchronously after setup.
        waitFor(() -> article.getCurrentArticle() != null);
        assertEquals("Analytics on the ward", article.getCurrentArticle().getTitle());

        // The search key, offline, from the article.
        setOffline(true);
        article.onSearchRequested();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(article.getString(R.string.search_offline_dialog_title), dialog.getTitle().toString());
    }

    @Test
    public void feedsTabLoadsTheFeedsPage() throws Exception {
        LorsaviaTabActivity tabs = tabs();
        tabs.getTabHost().setCurrentTab(4);
        FeedsActivity feeds = (FeedsActivity) tabs.getCurrentActivity();
        String url = shadowOf((WebView) feeds.findViewById(R.id.webview_feeds)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(BASE + "/pages/feeds?"));
        assertTrue(url, url.contains("platform=android") && url.contains("version=") && url.contains("resolution="));
        // Online, the no-feeds text stays hidden.
        assertEquals(View.GONE, feeds.findViewById(R.id.no_feeds).getVisibility());
    }

    @Test
    public void feedsTabOfflineShowsNoFeeds() throws Exception {
        LorsaviaTabActivity tabs = tabs();
        // Going offline before the tab is selected means the feeds activity is first created
        // offline.
        setOffline(true);
        tabs.getTabHost().setCurrentTab(4);
        FeedsActivity feeds = (FeedsActivity) tabs.getCurrentActivity();
        TextView noFeeds = feeds.findViewById(R.id.no_feeds);
        assertEquals(View.VISIBLE, noFeeds.getVisibility());
        assertEquals(feeds.getString(R.string.offline_dialog_text), noFeeds.getText().toString());
        // The text replaces the web view rather than showing over it.
        assertEquals(View.GONE, feeds.findViewById(R.id.webview_feeds).getVisibility());
    }
}
