/*
 * Walks the reading path from the library grid: touching a cover starts the contents screen, its
 * navigator page links into the article screen, and the article's text menu saves, shares, resizes
 * text and opens the replica. The server serves the pages the app loads and the page HTML that
 * follow() reads back to find an article link, and it records the audits that audits() counts for
 * the May address. The shadow WebView never fetches pages or fires callbacks itself, so the
 * helpers poll the last loaded URL or data and call the WebView client by hand. Calls must come in
 * order: library() before contents(), and contents() before follow(); article() also leaves the
 * page field that one test reuses.
 */
package com.lorsavia.android.HealthDataManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lorsavia.android.HealthDataManagement.activities.ArticleActivity;
import com.lorsavia.android.HealthDataManagement.activities.ArticleListActivity;
import com.lorsavia.android.HealthDataManagement.activities.LibraryActivity;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaTabActivity;
import com.lorsavia.android.HealthDataManagement.activities.ReplicaActivity;
import com.lorsavia.android.HealthDataManagement.adapters.VisitedDatabaseAdapter;
import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Contents, reading, save, share and the replica, reached from the
 * library's cover as the reader goes, against the content server stand-in. The free May issue
 * (documentId 1, the second cover) is read; the June issue needs a subscription nobody here holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest extends AppTestSupport {
    /**
     * Prefix of every contents-page URL. The document id follows, then the preview flag, version,
     * replica and offline flags in that order.
     */
    private static final String NAVIGATOR = "http://127.0.0.1:8765/pages/navigator?doc=";

    /**
     * Kept so tests can pause and resume the tab screen and switch its tabs.
     */
    private ActivityController<LorsaviaTabActivity> tabs;
    /**
     * The contents screen last built by contents(); it is paused before an article opens.
     */
    private ActivityController<ArticleListActivity> contents;
    /**
     * The installed versionName, read in library(); every navigator and paged-article URL carries
     * it.
     */
    private String version;
    /**
     * The contents page article() leaves behind, so a test can follow another link from it.
     */
    private WebView page;

    /** The May issue's address, new for each test: the audits kept on the device outlive a test. */
    private final String may = "/pub/may" + System.nanoTime();

    /**
     * The sample, with the May issue at its own address, replica only (its articles read as text)
     * or also paged, its article bodies whole pages and its cover page's image its own.
     */
    private ObjectNode data(boolean paged) throws Exception {
        ObjectNode data = sampleData();
        ObjectNode may = (ObjectNode) data.get("documents").get(1);
        may.put("url", this.may);
        may.put("nonReplica", paged);
        ((ObjectNode) may.get("pages").get(0)).put("image", "/images/cover.png");
        // Each body is wrapped in a full html document with an empty head. The offline test
        // expects the stylesheet inside that head, and the text tests find the first paragraph
        // right after the body tag.
        for (JsonNode article : may.get("articles")) {
            ((ObjectNode) article).put("articleBody", "<html><head></head><body>" + article.get("articleBody").getTextValue() + "</body></html>");
        }
        return data;
    }

    /** The tab screen on the library, its covers from the server. */
    private LibraryActivity library(ObjectNode data) throws Exception {
        startServer(data);
        bindService();
        tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        LibraryActivity library = (LibraryActivity) tabs.get().getCurrentActivity();
        GridView grid = library.findViewById(R.id.library_root_layout);
        // Two covers in the grid mean the server's documents have arrived: June first, May second.
        waitFor(() -> grid.getChildCount() == 2);
        // The expected URLs are built from the installed versionName instead of a fixed value.
        version = library.getPackageManager().getPackageInfo(library.getPackageName(), 0).versionName;
        return library;
    }

    /**
     * Touches a cover and starts the contents screen the library asks for, until its page loads.
     * The server is held while the looper runs, so the download the page starts is still pending.
     */
    private WebView contents(LibraryActivity library, int cover) throws Exception {
        Intent open = touch(library, cover);
        synchronized (server) {
            contents = Robolectric.buildActivity(ArticleListActivity.class, open).setup();
        }
        return loaded(contents.get().findViewById(R.id.webview_articles));
    }

    /** Touches a cover: the contents screen the library asks for. */
    private static Intent touch(LibraryActivity library, int cover) {
        View view = ((GridView) library.findViewById(R.id.library_root_layout)).getChildAt(cover).findViewById(R.id.collection_item_cover);
        // A DOWN followed by an UP at (1,1) inside the cover makes one tap, as a finger would.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        return nextStarted();
    }

    /** Runs the looper, the server held while it runs, until the page loads. */
    private WebView loaded(WebView page) throws Exception {
        // Gives the page ten seconds, polling every 20 ms. The assertion fails with page not
        // loaded once the deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(page).getLastLoadedUrl() == null) {
            assertTrue("page not loaded", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // The server's monitor is taken only around each idle and is let go during the sleeps.
            synchronized (server) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return page;
    }

    /** The page's link to the article, handed to the page's client as the WebView hands it over. */
    private static Intent follow(WebView page, String articleId) throws Exception {
        String html;
        // Reads the loaded page's HTML straight from its URL, the same document the WebView was
        // pointed at.
        try (InputStream in = new URL(shadowOf(page).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The link must start with lorsavia and end in articleid=<id> right before the closing
        // quote, so may-1 cannot match a may-10 link.
        Matcher link = Pattern.compile("href=\"(lorsavia[^\"]*articleid=" + articleId + ")\"").matcher(html);
        assertTrue(link.find());
        // The client must claim the link by returning true. Whatever it then starts is returned;
        // null means nothing started, as with June's refused articles.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1)));
        return nextStarted();
    }

    /** The article the May issue's contents page links to, opened from it as the reader leaves the contents. */
    private ActivityController<ArticleActivity> article(boolean paged, String articleId) throws Exception {
        // Cover 1 is May. The page is kept in the field so a test can follow a second link from
        // it.
        page = contents(library(data(paged)), 1);
        Intent intent = follow(page, articleId);
        contents.pause();
        return open(intent, paged);
    }

    private static ActivityController<ArticleActivity> open(Intent intent, boolean paged) {
        ActivityController<ArticleActivity> article = Robolectric.buildActivity(ArticleActivity.class, intent).setup();
        // Paged documents load a URL into web_view and text ones load data into article_view, so
        // the wait accepts either.
        WebView view = article.get().findViewById(paged ? R.id.web_view : R.id.article_view);
        waitFor(() -> shadowOf(view).getLastLoadedUrl() != null || shadowOf(view).getLastLoadDataWithBaseURL() != null);
        return article;
    }

    /** The replica screen the last screen started, once its page shows. */
    private static ReplicaActivity replica() {
        ReplicaActivity replica = Robolectric.buildActivity(ReplicaActivity.class, nextStarted()).setup().get();
        // The folio text fills in once the replica has a page to show, for example 2 or Cover.
        waitFor(() -> text(replica, R.id.replica_folio).length() > 0);
        return replica;
    }

    private static String shown(ArticleActivity article) {
        return shadowOf((WebView) article.findViewById(R.id.article_view)).getLastLoadDataWithBaseURL().data;
    }

    private static void menu(ArticleActivity article, int button) {
        // Opening the options menu shows the screen's own text menu view; idling lets it appear
        // before the assertion. Tests then click further menu buttons without opening it again.
        article.openOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, article.findViewById(R.id.article_text_menu).getVisibility());
        article.findViewById(button).performClick();
    }

    private static String dialogMessage() {
        return message(ShadowDialog.getLatestDialog());
    }

    /**
     * Counts the server's audits for one path. Since may is new for each test, audits left by
     * earlier tests never match.
     */
    private int audits(String path) {
        int n = 0;
        for (Map<String, String> audit : server.getAudits()) {
            n += path.equals(audit.get("path")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void contentsPageLoadsWithItsParametersItsLinkOpensTheArticleAndTheArticlesDownload() throws Exception {
        WebView page = contents(library(data(false)), 1);
        // Replica-only May (nonReplica false) gets replica=true and no preview flag.
        assertEquals(NAVIGATOR + "1&version=" + version + "&replica=true", shadowOf(page).getLastLoadedUrl());
        ProgressBar progress = contents.get().findViewById(R.id.articles_progressbar);
        // The progress bar is still up because the article download the page starts is held back
        // by the server lock. Its max of 2 is one per May article.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, contents.get().findViewById(R.id.articles_progressbar_text).getVisibility());
        assertEquals(2, progress.getMax());

        Intent intent = follow(page, "may-2");
        assertEquals(ArticleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("may-2", intent.getStringExtra("currentArticleId"));
        assertEquals(Arrays.asList("may-1", "may-2"), Arrays.asList(intent.getStringArrayExtra("articleIdList")));
        assertFalse(intent.getBooleanExtra("isFeed", true));

        // Once both articles are down, the bar and its text go, with the bar ending at 2.
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(2, progress.getProgress());
        assertEquals(View.GONE, contents.get().findViewById(R.id.articles_progressbar_text).getVisibility());
    }

    /** A pause cancels the contents' article request, later its download: each resume starts them again. */
    @Test
    public void contentsPausedBeforeTheirArticlesArriveAndDuringTheDownloadFinishOnResume() throws Exception {
        Intent open = touch(library(data(false)), 1);
        // Building and pausing while the server is held means the article request cannot finish
        // before the pause cancels it. The settle then shows that no page was loaded.
        synchronized (server) {
            contents = Robolectric.buildActivity(ArticleListActivity.class, open).setup();
            waitFor(contents.get()::isServiceConnected);
            contents.pause();
        }
        settle(300);
        WebView page = contents.get().findViewById(R.id.webview_articles);
        assertNull(shadowOf(page).getLastLoadedUrl());
        contents.resume();
        loaded(page);

        ProgressBar progress = contents.get().findViewById(R.id.articles_progressbar);
        // A second pause in the middle of the download leaves the bar up after 500 ms. Resume
        // starts the download again, and it reaches 2.
        contents.pause();
        settle(500);
        assertEquals(View.VISIBLE, progress.getVisibility());
        contents.resume();
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(2, progress.getProgress());
    }

    @Test
    public void offlineTheDownloadedArticleShowsWithTheOfflineStylesheetAndItsAuditIsUploadedLater() throws Exception {
        LibraryActivity library = library(data(false));
        // The first visit downloads both articles online; only after that is the app put offline.
        contents(library, 1);
        ProgressBar progress = contents.get().findViewById(R.id.articles_progressbar);
        waitFor(() -> progress.getVisibility() == View.GONE);
        contents.pause();
        setOffline(true);
        // Offline, the navigator URL gains offline=true and the article comes from the download.
        WebView page = contents(library, 1);
        assertEquals(NAVIGATOR + "1&version=" + version + "&replica=true&offline=true", shadowOf(page).getLastLoadedUrl());
        ArticleActivity article = open(follow(page, "may-2"), false).get();
        String css;
        // The offline body gets the raw article_offline stylesheet in a style element, placed in
        // the head that data() added, just before the body.
        try (InputStream in = article.getResources().openRawResource(R.raw.article_offline)) {
            css = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(shown(article).contains("<head><style type=\"text/css\">\n" + css + "\n</style>\n</head><body><p>Dashboards"));
        settle(500);
        // No audit reaches the server while offline.
        assertEquals(0, audits(may));

        // Back online, a pause and resume of the tab screen uploads the kept audit once. A second
        // pause and resume sends nothing more, so the count stays at 1.
        setOffline(false);
        tabs.pause().resume();
        waitFor(() -> audits(may) == 1);
        settle(500);
        tabs.pause().resume();
        settle(1000);
        assertEquals(1, audits(may));
    }

    @Test
    public void protectedDocumentsContentsArePreviewedAndTheirArticlesRefused() throws Exception {
        // Cover 0 is June (doc 2), which nobody here may read; its navigator URL gets preview=true
        // before the version.
        WebView page = contents(library(data(false)), 0);
        assertEquals(NAVIGATOR + "2&preview=true&version=" + version + "&replica=true", shadowOf(page).getLastLoadedUrl());
        // The client claims the link but starts nothing, and shows the no-access dialog instead.
        assertNull(follow(page, "jun-1"));
        assertEquals(page.getContext().getString(R.string.no_access_error), dialogMessage());
    }

    @Test
    public void articleShowsItsBodyCounterAndArrowsKeepsTheTextSizeMarksItVisitedAndSendsTheAudit() throws Exception {
        ArticleActivity article = article(false, "may-1").get();
        // Online, the text form gets no stylesheet. This is the first of two articles, so the left
        // arrow is off.
        assertTrue(shown(article).contains("<body><p>Care teams share more data"));
        assertFalse(shown(article).contains("<style"));
        assertEquals("1 of 2", text(article, R.id.article_counter));
        assertFalse(article.findViewById(R.id.article_left_arrow).isEnabled());
        // Viewing sends one audit for the May path and stores a visited row under cms-1001.
        waitFor(() -> audits(may) == 1);
        assertEquals(1, new VisitedDatabaseAdapter(article).open().getVisitedCursor("cms-1001").getCount());

        // Moving right to article 2 turns the right arrow off, and moving left returns to 1. The
        // audit count stays at 1, so moving between the two articles adds no audit.
        article.findViewById(R.id.article_right_arrow).performClick();
        waitFor(() -> shown(article).contains("Dashboards"));
        assertEquals("2 of 2", text(article, R.id.article_counter));
        assertTrue(article.findViewById(R.id.article_left_arrow).isEnabled());
        assertFalse(article.findViewById(R.id.article_right_arrow).isEnabled());
        article.findViewById(R.id.article_left_arrow).performClick();
        waitFor(() -> shown(article).contains("Care teams"));
        assertEquals("1 of 2", text(article, R.id.article_counter));
        assertEquals(1, audits(may));

        // One press of larger and two of smaller end one step below the start, SMALLER here. A new
        // article screen opened from the same page keeps that size, so the choice outlives the
        // screen.
        menu(article, R.id.menu_larger_button);
        article.findViewById(R.id.menu_smaller_button).performClick();
        article.findViewById(R.id.menu_smaller_button).performClick();
        assertEquals(WebSettings.TextSize.SMALLER, ((WebView) article.findViewById(R.id.article_view)).getSettings().getTextSize());
        ArticleActivity again = open(follow(page, "may-2"), false).get();
        assertEquals(WebSettings.TextSize.SMALLER, ((WebView) again.findViewById(R.id.article_view)).getSettings().getTextSize());
    }

    @Test
    public void pagedDocumentsShowTheArticleInThePagedForm() throws Exception {
        ActivityController<ArticleActivity> article = article(true, "may-2");
        WebView paged = article.get().findViewById(R.id.web_view);
        // Paged May (nonReplica true) loads the article page for doc 1 with version and platform,
        // and hides the text view.
        String url = "http://127.0.0.1:8765/pages/article?doc=1&articleId=may-2&version=" + version + "&platform=android";
        assertEquals(url, shadowOf(paged).getLastLoadedUrl());
        assertEquals(View.GONE, article.get().findViewById(R.id.article_view).getVisibility());
        // The shadow never fires onPageFinished, so it is called here. The client answers by
        // calling loadArticle in the page, inside a try so a script error does nothing.
        shadowOf(paged).getWebViewClient().onPageFinished(paged, url);
        assertEquals("javascript:try { LorsaviaArticleApp.loadArticle('may-2'); } catch (err) { }", shadowOf(paged).getLastLoadedUrl());

        // The same screen brought another article by a new intent selects that one in its page.
        article.pause().newIntent(new Intent(article.get().getIntent()).putExtra("currentArticleId", "may-1")).resume();
        // The URL for may-1 is the same URL with the id swapped.
        String other = url.replace("may-2", "may-1");
        waitFor(() -> other.equals(shadowOf(paged).getLastLoadedUrl()));
        shadowOf(paged).getWebViewClient().onPageFinished(paged, other);
        assertEquals("javascript:try { LorsaviaArticleApp.loadArticle('may-1'); } catch (err) { }", shadowOf(paged).getLastLoadedUrl());
    }

    @Test
    public void aServerFailureShowsArticleUnavailable() throws Exception {
        WebView page = contents(library(data(false)), 1);
        Intent intent = follow(page, "may-2");
        contents.pause();
        // The server is stopped after the link is followed but before the article screen builds,
        // so its fetch fails and the text view shows the article_unavailable string.
        server.stop();
        ArticleActivity article = open(intent, false).get();
        assertTrue(shown(article).contains(article.getString(R.string.article_unavailable)));
    }

    @Test
    public void savingFromTheTextMenuSavesOnceThenSaysAlreadySaved() throws Exception {
        ArticleActivity article = article(false, "may-1").get();
        // The menu stays open after the first save, so a second click on save shows the
        // already-saved message rather than saving again.
        menu(article, R.id.menu_save_button);
        assertEquals(article.getString(R.string.save_dialog_text), dialogMessage());
        article.findViewById(R.id.menu_save_button).performClick();
        assertEquals(article.getString(R.string.already_saved_dialog_text), dialogMessage());
    }

    @Test
    public void sharingFromTheTextMenuOffersTheArticlesLinkAndTitleInAChooser() throws Exception {
        ArticleActivity article = article(false, "may-1").get();
        menu(article, R.id.menu_share_button);
        // Share wraps an ACTION_SEND in a chooser titled send_article_to. The subject is the
        // title, and the text is the link, title and summary on separate lines.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(article.getString(R.string.send_article_to), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Welcome to the free issue", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://127.0.0.1:8765/pages/article?doc=1&articleId=may-1\nWelcome to the free issue\n"
                + "A look at what data management means for care teams...",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void replicaShowsTheDocumentsPagesFromTheArticlesPageAndGoesToTheSavedArticlesPage() throws Exception {
        ArticleActivity article = article(false, "may-2").get();
        // Saving may-2 first gives the saved-articles tab a row to open later.
        menu(article, R.id.menu_save_button);
        article.findViewById(R.id.menu_page_button).performClick();
        ReplicaActivity replica = replica();
        // may-2 is on folio 2, the last page, so next is off. Previous reaches the cover, whose
        // image data() set, and turns previous off.
        assertEquals("2", text(replica, R.id.replica_folio));
        assertTrue(((WSImageView) replica.findViewById(R.id.replica_page)).getImageUrl().endsWith("/images/page.png"));
        assertFalse(replica.findViewById(R.id.replica_next).isEnabled());
        replica.findViewById(R.id.replica_previous).performClick();
        assertEquals("Cover", text(replica, R.id.replica_folio));
        assertTrue(((WSImageView) replica.findViewById(R.id.replica_page)).getImageUrl().endsWith("/images/cover.png"));
        assertFalse(replica.findViewById(R.id.replica_previous).isEnabled());
        replica.findViewById(R.id.replica_next).performClick();
        assertEquals("2", text(replica, R.id.replica_folio));
        replica.findViewById(R.id.replica_previous).performClick();

        // Tab 2 holds the saved-articles list. Once its one row appears, a long press and the
        // dialog item at index 1 open the replica again at the saved article's page 2, not at the
        // cover shown last.
        tabs.get().getTabHost().setCurrentTab(2);
        ListView saved = tabs.get().getCurrentActivity().findViewById(R.id.library_articles);
        waitFor(() -> saved.getChildCount() == 1);
        saved.getChildAt(0).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("2", text(replica(), R.id.replica_folio));
    }
}
