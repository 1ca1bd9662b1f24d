/*
 * Tests how the app follows links and opens media, modules and ads, driving its real activities
 * against the local content server. library() edits the sample data so the June issue is free and
 * has a module and a secure page link. It then serves that data, binds the service and builds the
 * tab host, waiting until the collection has loaded. Each step that starts an activity is followed
 * by started(), which takes the recorded intent, checks its target class and builds that activity
 * with the same intent. Links are tapped through the page's own WebViewClient, with the hit-test
 * result set first, as a WebView delivers them.
 */
package com.lorsavia.android.HealthDataManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.activities.ActivesActivity;
import com.lorsavia.android.HealthDataManagement.activities.ArticleActivity;
import com.lorsavia.android.HealthDataManagement.activities.BrowserActivity;
import com.lorsavia.android.HealthDataManagement.activities.LibraryActivity;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaTabActivity;
import com.lorsavia.android.HealthDataManagement.activities.MediaPlayerActivity;
import com.lorsavia.android.HealthDataManagement.activities.ModuleActivity;
import com.lorsavia.android.HealthDataManagement.activities.ReplicaActivity;
import com.lorsavia.android.HealthDataManagement.activities.SearchActivity;
import com.lorsavia.android.HealthDataManagement.activities.SplashActivity;
import com.lorsavia.android.HealthDataManagement.widgets.AdvertisementView;
import com.lorsavia.android.HealthDataManagement.widgets.LorsaviaVideoView;
import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/**
 * Page links, the in-app browser, media, modules and ads, reached as the
 * app reaches them, against the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksAndMediaTest extends AppTestSupport {
    /**
     * Must match the port startServer serves on, since the app's URLs are checked against it.
     */
    private static final String BASE = "http://127.0.0.1:8765";
    /**
     * Set by library(). Tests switch its tabs to reach the search screen and find the ad banner.
     */
    private LorsaviaTabActivity tabs;
    /**
     * The collection's first document, which the data edits in library() have made free to read.
     */
    private DocumentMetadata june;

    /**
     * The library tab once it has the collection; the June issue (links, media) free to read, a
     * module in its first article, its page link a secure one.
     */
    private LibraryActivity library() throws Exception {
        return library(sampleData());
    }

    private LibraryActivity library(ObjectNode data) throws Exception {
        data.remove("messages");
        ObjectNode doc = (ObjectNode) data.get("documents").get(0);
        doc.put("requiresSubscription", false);
        // Making the first document free with no in-app purchase lets it open without a
        // subscription step. The next edits copy page 2's second media item into the first
        // article's media and set page 2's first link to a secure URL.
        doc.put("allowsInAppPurchase", false);
        ((ArrayNode) doc.get("articles").get(0).get("media")).add(doc.get("pages").get(1).get("media").get(1));
        ((ObjectNode) doc.get("pages").get(1).get("links").get(0)).put("link", "https://www.example.com/records");
        // The edited tree is what the server serves, so it must be started before the tab host
        // loads the collection.
        startServer(data);
        bindService();
        tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // The collection loads asynchronously, and pumping the looper until it is set makes the
        // documents available to the test.
        waitFor(() -> app().getCollection() != null);
        june = app().getCollection().getDocuments().get(0);
        // The cast relies on the library being the tab shown first.
        return (LibraryActivity) tabs.getCurrentActivity();
    }

    /** The activity the app started last, started as the system would. */
    private static <T extends Activity> T started(Class<T> type) {
        // Consumes the intent, so a later nextStarted() returns the activity started after this
        // one.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A tap on a link in the page, handed to the page's client as the WebView hands it. */
    private static boolean tap(WebView page, String url) {
        // The hit-test result is set first, so the client sees the same anchor result a real tap
        // would give.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
        // A true result means the app handled the URL itself and the WebView does not load it.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
    }

    /** The links list of page 2 of the June issue, opened from the replica's links button. */
    private ListView pageLinks() throws Exception {
        LibraryActivity library = library();
        // The current page is set before the replica opens, which waits until its folio shows page
        // 2.
        app().setCurrentPage(2);
        library.openReplica(june);
        ReplicaActivity replica = started(ReplicaActivity.class);
        waitFor(() -> "2".equals(((TextView) replica.findViewById(R.id.replica_folio)).getText().toString()));
        replica.findViewById(R.id.replica_links).performClick();
        ListView list = started(ActivesActivity.class).findViewById(R.id.actives_list);
        waitFor(() -> list.getChildCount() > 0); // once PageLinksOperation's reply is listed
        return list;
    }

    @Test
    public void pageLinksListedAndOpened() throws Exception {
        ListView list = pageLinks();
        // Three rows: a heading row, then page 2's two links in order.
        assertEquals(3, list.getChildCount());
        assertEquals("Links", text(list.getChildAt(0)));
        assertEquals("Records survey", text(list.getChildAt(1)));
        assertEquals("Write to the editors", text(list.getChildAt(2)));
        // Row 1 holds the secure link set in library(), and clicking it opens the in-app browser
        // loading that URL.
        list.getChildAt(1).performClick();
        BrowserActivity browser = started(BrowserActivity.class);
        assertEquals("https://www.example.com/records", shadowOf((WebView) browser.findViewById(R.id.browser_view)).getLastLoadedUrl());
    }

    /** Pages handed over out of order: the links are asked for from the lowest, whose links are listed. */
    @Test
    public void pageLinksOfPagesOutOfOrderStartFromTheLowest() throws Exception {
        LibraryActivity library = library();
        app().setCurrentDocument(june);
        PageMetadata three = new PageMetadata();
        three.setPageNumber(3);
        PageMetadata two = new PageMetadata();
        two.setPageNumber(2);
        // The pages are given as 3 then 2. The links are fetched for the lowest page, 2, so row 1
        // shows the same link as in pageLinks().
        library.openActives(Arrays.asList(three, two));
        ListView list = started(ActivesActivity.class).findViewById(R.id.actives_list);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals("Records survey", text(list.getChildAt(1)));
    }

    @Test
    public void recycledLinkRowOpensItsOwnMailLinkInEmail() throws Exception {
        ListView list = pageLinks();
        // Passes row 1's view as the convertView for position 2. The reused row must show and act
        // on position 2's mail link, not row 1's web link.
        View row = list.getAdapter().getView(2, list.getChildAt(1), list);
        assertEquals("Write to the editors", text(row));
        row.performClick();
        // The row first opens the browser, which then hands the mail link to an email intent and
        // finishes.
        BrowserActivity browser = started(BrowserActivity.class);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:editors@example.com", mail.getDataString());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void browserOpensTheLinkWithItsButtons() throws Exception {
        String contact = BASE + "/pages/contact";
        String subscribe = BASE + "/pages/subscribe";
        library().openLink(contact);
        BrowserActivity browser = started(BrowserActivity.class);
        WebView page = browser.findViewById(R.id.browser_view);
        assertEquals(contact, shadowOf(page).getLastLoadedUrl());
        // The shadow does not record history on load, so each page is pushed by hand for back and
        // forward to have entries.
        shadowOf(page).pushEntryToHistory(contact); // the history a WebView keeps of the pages it loads
        // A link on the same server is loaded in this view, and the tap reports it as handled.
        assertTrue(tap(page, subscribe));
        assertEquals(subscribe, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory(subscribe);
        browser.findViewById(R.id.back_button).performClick();
        assertEquals(contact, page.getUrl());
        browser.findViewById(R.id.forward_button).performClick();
        assertEquals(subscribe, page.getUrl());
        browser.findViewById(R.id.back_button).performClick();
        // Back goes to the first page, so reload loads that page again rather than the second.
        browser.findViewById(R.id.reload_button).performClick();
        assertEquals(contact, shadowOf(page).getLastLoadedUrl());
        browser.findViewById(R.id.browser_button).performClick();
        Intent external = nextStarted();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(contact, external.getDataString());
        // Opening in the external browser sends ACTION_VIEW for the current page and leaves this
        // screen open; only the close button finishes it.
        assertFalse(browser.isFinishing());
        browser.findViewById(R.id.close_button).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void browserSendsMailLinksToEmailAndClosesOnAppLinks() throws Exception {
        LibraryActivity library = library();
        library.openLink(BASE + "/pages/contact");
        BrowserActivity browser = started(BrowserActivity.class);
        WebView page = browser.findViewById(R.id.browser_view);
        // An email hit-test result together with a mail URL makes the browser start an
        // ACTION_SENDTO intent and close.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EMAIL_TYPE, "editors@example.com"));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:editors@example.com"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:editors@example.com", mail.getDataString());
        assertTrue(browser.isFinishing());

        library.openLink(BASE + "/pages/contact");
        BrowserActivity second = started(BrowserActivity.class);
        // A URL in the app's own scheme closes the in-app browser.
        tap((WebView) second.findViewById(R.id.browser_view), "lorsaviahealth:///pub/issue1");
        assertTrue(second.isFinishing());
    }

    /** The June issue's first article, opened from a search result (no issue picked in the library). */
    private ArticleActivity juneArticle() throws Exception {
        library();
        // Tab 3 is the search tab, whose results view takes the app-scheme article URL.
        tabs.getTabHost().setCurrentTab(3);
        WebView results = tabs.getCurrentActivity().findViewById(R.id.webview_search);
        // An app-scheme URL with an article id opens that article directly, without an issue being
        // picked in the library.
        shadowOf(results).getWebViewClient().shouldOverrideUrlLoading(results, "lorsaviahealth:///pub/issue2?articleid=jun-1");
        ArticleActivity article = started(ArticleActivity.class);
        waitFor(() -> article.getCurrentArticle() != null);
        return article;
    }

    @Test
    public void mediaLinkInArticlePlaysTheVideoAndItsErrorDialogKeepsItsOwnId() throws Exception {
        ArticleActivity article = juneArticle();
        // A tap on a video file URL inside an article starts the media player with that URL and
        // playing.
        assertTrue(tap(article.findViewById(R.id.web_view), BASE + "/media/records.mp4"));
        MediaPlayerActivity player = started(MediaPlayerActivity.class);
        LorsaviaVideoView video = player.findViewById(R.id.surface);
        assertEquals(BASE + "/media/records.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // While offline, a search request from the player shows the offline dialog instead of
        // searching.
        setOffline(true);
        player.onSearchRequested();
        assertEquals(player.getString(R.string.search_offline_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        setOffline(false);
        // onError with what 1 stands in for a failed playback. The latest dialog must now be the
        // video error one, not the search dialog shown before.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals(player.getString(R.string.video_not_working_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Its positive button ends the player. The wait covers a finish that runs only once the
        // looper is pumped.
        waitFor(player::isFinishing);
    }

    @Test
    public void moduleLinkInArticleOpensTheModule() throws Exception {
        ArticleActivity article = juneArticle();
        String module = BASE + "/pages/article?doc=2&articleId=jun-2";
        // A same-server article URL for another article opens the module screen, titled from that
        // article, with its web page as the content view's first child.
        assertTrue(tap(article.findViewById(R.id.web_view), module));
        ModuleActivity screen = started(ModuleActivity.class);
        assertEquals("Billing quiz", screen.getTitle().toString());
        WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(module, shadowOf(page).getLastLoadedUrl());
        // The module's close scheme finishes the screen.
        tap(page, "texteritymodule://close");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bannerFromTheServerOpensItsLinkAndTrackedAdLinksOpenTheirs() throws Exception {
        ObjectNode data = sampleData();
        // Ad 1 is the banner; ad 0 is the splash sponsor used in the last test.
        ObjectNode ad = (ObjectNode) data.get("ads").get(1);
        ad.remove("title"); // tracked by its image's file name
        // A relative image link is resolved against the server base, which the check of the
        // banner's image URL confirms.
        ad.put("imageLink", "/images/ad.png?size=320/50");
        library(data);
        AdvertisementView banner = tabs.findViewById(R.id.ad_switcher);
        waitFor(() -> banner.getDisplayedChild() == 1);
        assertEquals(BASE + "/images/ad.png?size=320/50", banner.getImageUrl());
        banner.performClick();
        started(BrowserActivity.class);
        // Clicking the banner sets the app's current URL to the ad's link and opens the in-app
        // browser.
        assertEquals("http://www.example.com/banner", app().getCurrentUrl());

        tabs.getTabHost().setCurrentTab(3);
        WebView page = ((SearchActivity) tabs.getCurrentActivity()).findViewById(R.id.webview_search);
        // The tracking URL's percent-encoded click parameter is decoded into the URL the browser
        // opens, so %3A becomes a colon and %2F a slash.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "texteritytracking://ad?tracking=details_banner_click&trackingId=Ad7&click=http%3A%2F%2Fwww.example.com%2FOffer");
        started(BrowserActivity.class);
        assertEquals("http://www.example.com/Offer", app().getCurrentUrl());
    }

    @Test
    public void sponsorFromTheServerShowsOnTheSplash() throws Exception {
        ObjectNode data = sampleData();
        ((ObjectNode) data.get("ads").get(0)).put("imageLink", "/images/cover.png");
        startServer(data);
        bindService();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        WSImageView sponsor = splash.findViewById(R.id.splashswitcher);
        // The deadline is 10 s of real time, while each check also moves the looper clock by 200
        // ms.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the splash waits on the clock
            return sponsor.getDisplayedChild() == 1;
        });
        assertEquals(BASE + "/images/cover.png", sponsor.getImageUrl());
    }
}
