/*
 * Drives the buy, subscribe and read buttons of the library grid and of the purchase screen, then
 * checks what the server records as bought and what the screens show afterwards. Every test calls
 * library() first; it seeds the server with one account whose subscriberId is sub-ann. When amazon
 * is true it sets the app's installer package, and it sets or clears the signed-in subscriber
 * before the tab screen starts. Most tests click once while the store answers unpaid to show
 * nothing is recorded, flip one product paid on the matching store, click again and read the
 * single recorded purchase through purchase(). unpay() undoes the paid flags and the purchase
 * manager's connection after every test.
 */
package com.lorsavia.android.HealthDataManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.BillingStore;
import com.lorsavia.android.HealthDataManagement.activities.ArticleActivity;
import com.lorsavia.android.HealthDataManagement.activities.ArticleListActivity;
import com.lorsavia.android.HealthDataManagement.activities.InAppPurchaseActivity;
import com.lorsavia.android.HealthDataManagement.activities.LibraryActivity;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaTabActivity;
import com.lorsavia.android.HealthDataManagement.ecommerce.PurchaseManager;

import java.util.Map;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Buying: the library's buy and subscribe buttons and the purchase screen's, through Google Play
 * billing (BillingStore) or the Amazon appstore (PurchasingManager), with a signed-in reader the
 * server knows or a reader not signed in. The stores answer unpaid until a test sets a product paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends AppTestSupport {
    /**
     * Product ids the stores can be told are paid; the buy buttons report ISSUE and the subscribe
     * buttons SUBSCRIPTION, as the recorded productId shows.
     */
    private static final String ISSUE = "health.issue.june";
    private static final String SUBSCRIPTION = "health.subscription.yearly";

    /** Unpaid stores, and no billing connection kept from this test's application for the next. */
    @After
    public void unpay() {
        // Each store keeps a paid flag per product, so every pair is cleared whichever one this
        // test flipped, and the next test starts with both stores unpaid.
        for (String product : new String[] {ISSUE, SUBSCRIPTION}) {
            BillingStore.setPaid(product, false);
            PurchasingManager.setPaid(product, false);
        }
        PurchaseManager.getInstance().release();
    }

    /** The library tab of the tab screen, its grid showing June's buttons, for ann signed in or for nobody. */
    private LibraryActivity library(boolean amazon, boolean signedIn) throws Exception {
        ObjectNode data = sampleData();
        // The sample data without its messages entry, plus one account the server knows, with
        // subscriberId sub-ann.
        data.remove("messages");
        data.put("accounts", MAPPER.readTree("[{\"email\":\"ann@example.com\",\"subscriberId\":\"sub-ann\"}]"));
        startServer(data);
        bindService();
        // The installer package is set before the tab screen is built, so it is in place when the
        // library starts; the amazon tests then see purchases recorded with store amazon.
        if (amazon) {
            RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName(
                    RuntimeEnvironment.getApplication().getPackageName(), "com.amazon.venezia");
        }
        // The session an earlier sign-in left (AccountTest signs in through the screens).
        LorsaviaApplication.getInstance().setSubscriberId(signedIn ? "sub-ann" : null);
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        LibraryActivity library = (LibraryActivity) tabs.getCurrentActivity();
        // cell() is called inside the lambda, so each poll reads the grid's current first child;
        // the wait ends once that child exists and its buy button is visible.
        waitFor(() -> cell(library, R.id.collection_item_buy) != null
                && cell(library, R.id.collection_item_buy).getVisibility() == View.VISIBLE);
        return library;
    }

    /** A button of June's cell, the grid's first. */
    private static Button cell(LibraryActivity library, int id) {
        // June is the grid's first child; before the grid has any child this gives null, which the
        // wait in library() relies on.
        View cell = ((GridView) library.findViewById(R.id.library_root_layout)).getChildAt(0);
        return cell == null ? null : (Button) cell.findViewById(id);
    }

    /**
     * Waits for a recorded purchase and insists it is the only one, so a second charge fails the
     * test; calling it twice, as one test does, re-checks that the count is still one.
     */
    private Map<String, String> purchase() {
        waitFor(() -> !server.getPurchases().isEmpty());
        assertEquals(1, server.getPurchases().size());
        return server.getPurchases().get(0);
    }

    /** The navigator page of the document the screen opened: the whole document, no preview. */
    private static String navigator(Intent open) {
        assertEquals(ArticleListActivity.class.getName(), open.getComponent().getClassName());
        ArticleListActivity list = Robolectric.buildActivity(ArticleListActivity.class, open).setup().get();
        WebView page = list.findViewById(R.id.webview_articles);
        // The shadow WebView only records the URL the screen loads, so the wait ends once the
        // contents screen has asked for its navigator page.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void libraryBuyButtonBuysTheIssueThroughGooglePlayWithoutSigningIn() throws Exception {
        LibraryActivity library = library(false, false);
        assertEquals("Buy", text(cell(library, R.id.collection_item_buy)));
        assertEquals("Preview", text(cell(library, R.id.collection_item_read)));

        // With Google Play answering unpaid, the click must record nothing after 1500 ms and leave
        // the read button on Preview.
        cell(library, R.id.collection_item_buy).performClick();
        settle(1500);
        assertTrue(server.getPurchases().isEmpty());
        assertEquals("Preview", text(cell(library, R.id.collection_item_read)));

        // Once the product is paid the same button completes: the purchase carries a subscriber id
        // even though nobody is signed in, and granted is true.
        BillingStore.setPaid(ISSUE, true);
        cell(library, R.id.collection_item_buy).performClick();
        Map<String, String> bought = purchase();
        assertEquals(ISSUE, bought.get("productId"));
        assertEquals("google", bought.get("store"));
        assertTrue(bought.get("subscriberId") != null);
        assertEquals("true", bought.get("granted"));
        waitFor(() -> "Read".equals(text(cell(library, R.id.collection_item_read))));
        // Once owned, the buy button hides and the read button reads Read.
        assertEquals(View.INVISIBLE, cell(library, R.id.collection_item_buy).getVisibility());

        // The read button is driven by a raw ACTION_UP touch rather than performClick; it must
        // open the whole of June (doc=2) with no preview flag.
        cell(library, R.id.collection_item_read).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        String page = navigator(shadowOf(library).getNextStartedActivity());
        assertTrue(page, page.startsWith("http://127.0.0.1:8765/pages/navigator?doc=2&version="));
        assertFalse(page, page.contains("preview=true"));
    }

    @Test
    public void purchaseScreenFromTheAccessCheckBuysAndReturnsToTheArticle() throws Exception {
        library(false, true);
        // Opens June's first article as the signed-in reader. The article screen starts the
        // purchase screen for a result, and the test expects request code 12312.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("currentArticleId", "jun-1").putExtra("isFeed", false)
                .putExtra("articleIdList", new String[] {"jun-1", "jun-2"}).putExtra("documentIdList", new int[] {2, 2});
        ActivityController<ArticleActivity> article = Robolectric.buildActivity(ArticleActivity.class, open).setup();
        waitFor(() -> shadowOf(article.get()).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(article.get()).getNextStartedActivityForResult();
        assertEquals(InAppPurchaseActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(12312, login.requestCode);
        // Paused as it would be while the purchase screen covers it.
        article.pause();
        InAppPurchaseActivity buy = Robolectric.buildActivity(InAppPurchaseActivity.class, login.intent).setup().get();
        assertEquals("June", text(buy.findViewById(R.id.short_title)));
        settle(500);

        // With nothing paid, subscribing records nothing and the purchase screen stays open.
        buy.findViewById(R.id.subscribe_button).performClick();
        settle(1500);
        assertTrue(server.getPurchases().isEmpty());
        assertFalse(buy.isFinishing());

        // Buying the paid issue records it against sub-ann, and then the purchase screen finishes.
        BillingStore.setPaid(ISSUE, true);
        buy.findViewById(R.id.buy_button).performClick();
        assertEquals(ISSUE, purchase().get("productId"));
        assertEquals("sub-ann", purchase().get("subscriberId"));
        waitFor(buy::isFinishing);
        // The purchase screen's result code is handed back by hand. After resume, the article
        // loads its paged form for doc=2 at jun-1 and stays open.
        shadowOf(article.get()).receiveResult(login.intent, shadowOf(buy).getResultCode(), null);
        article.resume();
        WebView paged = article.get().findViewById(R.id.web_view);
        waitFor(() -> shadowOf(paged).getLastLoadedUrl() != null);
        assertTrue(shadowOf(paged).getLastLoadedUrl().startsWith("http://127.0.0.1:8765/pages/article?doc=2&articleId=jun-1"));
        assertFalse(article.get().isFinishing());
    }

    @Test
    public void amazonBuildBuysFromTheLibraryThroughTheAppstore() throws Exception {
        // Signed in with the installer package set, so the library buys through PurchasingManager.
        LibraryActivity library = library(true, true);
        cell(library, R.id.collection_item_buy).performClick();
        settle(1500);
        assertTrue(server.getPurchases().isEmpty());

        // After marking the issue paid on PurchasingManager, the purchase is recorded with store
        // amazon and the read button becomes Read.
        PurchasingManager.setPaid(ISSUE, true);
        cell(library, R.id.collection_item_buy).performClick();
        Map<String, String> bought = purchase();
        assertEquals(ISSUE, bought.get("productId"));
        assertEquals("amazon", bought.get("store"));
        assertEquals("true", bought.get("granted"));
        waitFor(() -> "Read".equals(text(cell(library, R.id.collection_item_read))));
    }

    @Test
    public void amazonPurchaseScreenSubscribesAndOpensTheDocument() throws Exception {
        LibraryActivity library = library(true, true);
        // The library's subscribe button starts the purchase screen, which is built here from the
        // intent it started.
        cell(library, R.id.collection_item_subscribe).performClick();
        InAppPurchaseActivity buy = Robolectric.buildActivity(InAppPurchaseActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        assertEquals("June", text(buy.findViewById(R.id.short_title)));
        settle(500);

        // Only the subscription is paid. Subscribing records it, and the finishing screen opens
        // June's navigator without a preview flag.
        PurchasingManager.setPaid(SUBSCRIPTION, true);
        buy.findViewById(R.id.subscribe_button).performClick();
        Map<String, String> bought = purchase();
        assertEquals(SUBSCRIPTION, bought.get("productId"));
        assertEquals("amazon", bought.get("store"));
        assertEquals("true", bought.get("granted"));
        waitFor(buy::isFinishing);
        assertFalse(navigator(shadowOf(buy).getNextStartedActivity()).contains("preview=true"));
    }
}
