/*
 * Drives the app's sign-in, account-creation, restore and sign-out screens under Robolectric
 * against the test server started with AppTestSupport's sample data. library() prepares every
 * test: it edits the sample data, starts the server, binds the service, optionally plants a
 * signed-in session on the application, and waits until the grid shows its buttons. The helpers
 * tap covers, open the account menu, type an email and read the resulting toast, dialog or started
 * intent. The article tests chain an ArticleActivity, the sign-in screen it starts for result, and
 * the result handed back to it.
 */
package com.lorsavia.android.HealthDataManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.activities.ArticleActivity;
import com.lorsavia.android.HealthDataManagement.activities.ArticleListActivity;
import com.lorsavia.android.HealthDataManagement.activities.InAppPurchaseActivity;
import com.lorsavia.android.HealthDataManagement.activities.LibraryActivity;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaTabActivity;
import com.lorsavia.android.HealthDataManagement.activities.ManageAccountActivity;
import com.lorsavia.android.HealthDataManagement.activities.NoAccessDialog;
import com.lorsavia.android.HealthDataManagement.activities.ReplicaActivity;
import com.lorsavia.android.HealthDataManagement.activities.SubMgmtLoginActivity;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in and account management, against accounts the test's data file lists: ann is
 * subscribed, max has reached the device limit. June (document 2) is sold in the app and by
 * subscription, May (document 1) by subscription only.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {
    /**
     * Set by library(), so every helper that reads it needs library() to have run first.
     */
    private LorsaviaApplication app;

    /** The library tab with the grid's buttons shown; signedIn gives ann's session of an earlier sign-in. */
    private LibraryActivity library(boolean signedIn) throws Exception {
        ObjectNode data = sampleData();
        // Drops the sample's messages entry and marks the second document as needing a
        // subscription, which makes it the document the article tests lack access to.
        data.remove("messages");
        ((ObjectNode) data.get("documents").get(1)).put("requiresSubscription", true);
        // The first account signs in as a subscriber, and the second exists but has reached its
        // device limit; an address not listed here is what signInRefusalsOnBothSignInScreens
        // expects to fail.
        data.put("accounts", MAPPER.readTree("[{\"email\":\"ann@example.com\",\"subscriberId\":\"sub-ann\",\"subscribed\":true},"
                + "{\"email\":\"max@example.com\",\"subscriberId\":\"sub-max\",\"deviceLimitReached\":true}]"));
        startServer(data);
        bindService();
        app = LorsaviaApplication.getInstance();
        // Planted before the tabs are built, so the library starts as if an earlier sign-in had
        // happened.
        if (signedIn) {
            app.setSubscriberId("sub-ann");
            app.setLoginEmail("ann@example.com");
        }
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        LibraryActivity library = (LibraryActivity) tabs.getCurrentActivity();
        // The read button turning visible marks the grid as bound; cell returns null until the
        // first child exists, so this condition can be polled from the start.
        waitFor(() -> cell(library, 0, R.id.collection_item_read) != null
                && cell(library, 0, R.id.collection_item_read).getVisibility() == View.VISIBLE);
        return library;
    }

    private static View cell(LibraryActivity library, int position, int id) {
        View cell = ((GridView) library.findViewById(R.id.library_root_layout)).getChildAt(position);
        // Null while the grid has no child at that position yet, so waitFor can poll without a
        // NullPointerException.
        return cell == null ? null : cell.findViewById(id);
    }

    /** Taps a grid cover, which selects the document and opens it. */
    private static void open(LibraryActivity library, int position) {
        // A press and a release at the same point make a tap; obtain's arguments are down time,
        // event time, action, x, y and meta state.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            cell(library, position, R.id.collection_item_cover).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 9, 9, 0));
        }
    }

    /** Picks the account item of the screen's options menu: the screen it starts. */
    private static Intent accountItem(Activity screen) {
        Menu menu = new RoboMenu(screen);
        // Checks that the screen offers a menu at all before the item is chosen.
        assertTrue(screen.onCreateOptionsMenu(menu));
        screen.onOptionsItemSelected(menu.findItem(R.id.account));
        // getNextStartedActivity also removes the intent from the shadow's queue, so a later call
        // sees only later starts.
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Both sign-in screens share the login_button id and differ only in the email field's id,
     * which is why the field is a parameter.
     */
    private static void signIn(Activity screen, int field, String email) {
        ((EditText) screen.findViewById(field)).setText(email);
        screen.findViewById(R.id.login_button).performClick();
    }

    private void assertLoginToast() {
        // The login toast uses a custom layout, so its title is read from the view rather than
        // from the toast's text.
        TextView title = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_title);
        assertEquals(app.getString(R.string.login_refurl_successful), title.getText().toString());
    }

    /** May's first article, opened as the saved list opens it, without access yet. */
    private static ActivityController<ArticleActivity> mayArticle() {
        // The two id lists pair by position, so may-2 is also in document 1; setup runs create
        // through resume, and that is when the access check starts the sign-in screen.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                .putExtra("currentArticleId", "may-1").putExtra("isFeed", false)
                .putExtra("articleIdList", new String[] {"may-1", "may-2"}).putExtra("documentIdList", new int[] {1, 1});
        return Robolectric.buildActivity(ArticleActivity.class, open).setup();
    }

    /** The sign-in screen the article's access check started for result. */
    private static ShadowActivity.IntentForResult loginFor(ActivityController<ArticleActivity> article) {
        // The start can come after setup returns, so the test polls; peek leaves the intent queued
        // for the next line to take.
        waitFor(() -> shadowOf(article.get()).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(article.get()).getNextStartedActivityForResult();
        assertEquals(SubMgmtLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(12312, login.requestCode);
        // Pausing matches the sign-in screen covering the article; callers resume it after handing
        // back the result.
        article.pause();
        return login;
    }

    @Test
    public void accessCheckSignsInAndReturnsToTheArticle() throws Exception {
        // Signed out, so the subscription-only document opens without access.
        library(false);
        ActivityController<ArticleActivity> article = mayArticle();
        ShadowActivity.IntentForResult login = loginFor(article);
        SubMgmtLoginActivity screen = Robolectric.buildActivity(SubMgmtLoginActivity.class, login.intent).setup().get();
        // Gives the screen's start-up a moment before typing.
        settle(300);
        signIn(screen, R.id.login_email_field, "ann@example.com");
        // A successful sign-in closes the screen by itself, which marks the point where the
        // subscriber id and access are set.
        waitFor(screen::isFinishing);
        assertEquals("sub-ann", app.getSubscriberId());
        assertTrue(app.getCollection().getDocuments().get(1).isHasAccess());
        assertLoginToast();

        // Hands the sign-in's result code to the article as the framework would, then resumes the
        // article so it reacts.
        shadowOf(article.get()).receiveResult(login.intent, shadowOf(screen).getResultCode(), null);
        article.resume();
        WebView paged = article.get().findViewById(R.id.web_view);
        waitFor(() -> shadowOf(paged).getLastLoadedUrl() != null);
        // Only the prefix is checked, so further query parameters do not matter; the subscriber id
        // in the URL shows the article reloaded with the new session.
        assertTrue(shadowOf(paged).getLastLoadedUrl().startsWith(
                "http://127.0.0.1:8765/pages/article?doc=1&articleId=may-1&subscriberId=sub-ann"));
        // The article stays open rather than closing after the access check.
        assertFalse(article.get().isFinishing());
    }

    @Test
    public void failedSignInShowsLoginUnavailableOnTheArticle() throws Exception {
        library(false);
        ActivityController<ArticleActivity> article = mayArticle();
        ShadowActivity.IntentForResult login = loginFor(article);
        SubMgmtLoginActivity screen = Robolectric.buildActivity(SubMgmtLoginActivity.class, login.intent).setup().get();
        settle(300);
        // Stopping the server after the screen has started makes the sign-in request itself fail.
        server.stop();
        server = null;
        String unavailable = app.getString(R.string.login_unavailable);
        signIn(screen, R.id.login_email_field, "ann@example.com");
        waitFor(() -> unavailable.equals(message(ShadowDialog.getLatestDialog())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog closes the sign-in screen, and no session is stored.
        settle(100);
        assertTrue(screen.isFinishing());
        assertNull(app.getSubscriberId());

        // Counting dialogs first proves that the failed result adds exactly one dialog on the
        // article.
        int shown = ShadowDialog.getShownDialogs().size();
        shadowOf(article.get()).receiveResult(login.intent, shadowOf(screen).getResultCode(), null);
        settle(300);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(unavailable, message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void signInRefusalsOnBothSignInScreens() throws Exception {
        library(false);
        // Runs the same three refusals on each sign-in screen; the application stays signed out
        // through both passes.
        for (Class<? extends Activity> type : java.util.List.of(SubMgmtLoginActivity.class, InAppPurchaseActivity.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            int field = type == SubMgmtLoginActivity.class ? R.id.login_email_field : R.id.email_field;
            settle(300);
            // Clears earlier toasts so the next assertion sees only this pass's toast.
            ShadowToast.reset();
            // An address with nothing after the at sign is rejected locally with a toast, before
            // any dialog appears.
            signIn(screen, field, "ann@");
            assertEquals(app.getString(R.string.email_error_text), ShadowToast.getTextOfLatestToast());
            signIn(screen, field, "bob@example.com");
            // The failure text is formatted with the address, so the expected string is built the
            // same way.
            String failed = app.getString(R.string.login_failed, "bob@example.com");
            waitFor(() -> failed.equals(message(ShadowDialog.getLatestDialog())));
            signIn(screen, field, "max@example.com");
            String limit = app.getString(R.string.device_limit_reached);
            waitFor(() -> limit.equals(message(ShadowDialog.getLatestDialog())));
            // Neither refusal stores a subscriber id or closes the screen, and the last dialog is
            // still showing.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertNull(app.getSubscriberId());
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void purchaseScreenEmailFieldSignsInAndOpensTheDocument() throws Exception {
        LibraryActivity library = library(false);
        // The first cell's subscribe button starts the purchase screen; its intent is taken from
        // the library and built into that screen.
        cell(library, 0, R.id.collection_item_subscribe).performClick();
        InAppPurchaseActivity screen = Robolectric.buildActivity(InAppPurchaseActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();
        settle(300);
        signIn(screen, R.id.email_field, "ann@example.com");
        waitFor(screen::isFinishing);
        assertEquals("sub-ann", app.getSubscriberId());
        assertLoginToast();
        // On success the screen opens the article list for the first cell's document, which is
        // document 2, now with access.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ArticleListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, app.getCurrentDocument().getDocumentId());
        assertTrue(app.getCurrentDocument().isHasAccess());
    }

    @Test
    public void accountMenuSignedOutCreatesAnAccountAndRestores() throws Exception {
        LibraryActivity library = library(false);
        // Opening a cover first gives the application a current document before the account menu
        // is used.
        open(library, 0);
        Intent account = accountItem(library);
        assertEquals(InAppPurchaseActivity.class.getName(), account.getComponent().getClassName());
        // When signed out, the account item leads to the purchase screen in account mode rather
        // than to account management.
        assertTrue(account.getBooleanExtra(InAppPurchaseActivity.ACCOUNT_EXTRA, false));

        InAppPurchaseActivity create = Robolectric.buildActivity(InAppPurchaseActivity.class, account).setup().get();
        // In account mode the buying controls are hidden.
        assertEquals(View.GONE, create.findViewById(R.id.submgmt_buy_layout).getVisibility());
        settle(300);
        ((EditText) create.findViewById(R.id.email_field)).setText("new@example.com");
        create.findViewById(R.id.create_account_button).performClick();
        waitFor(create::isFinishing);
        // The new address gets a new subscriber id, different from the listed subscriber's, and
        // the screen then goes on to NoAccessDialog.
        assertNotNull(app.getSubscriberId());
        assertFalse("sub-ann".equals(app.getSubscriberId()));
        assertEquals(NoAccessDialog.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());

        // A second screen built from the same intent tests restore; its progress dialog is checked
        // while it is still showing, before the screen finishes.
        InAppPurchaseActivity restore = Robolectric.buildActivity(InAppPurchaseActivity.class, account).setup().get();
        settle(300);
        restore.findViewById(R.id.restore_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.restore_in_progress), message(dialog));
        assertTrue(dialog.isShowing());
        waitFor(restore::isFinishing);
        // The restore finishes with no purchase recorded on the server.
        assertTrue(server.getPurchases().isEmpty());
    }

    @Test
    public void manageAccountFromTheLibraryAndTheReplicaSignsOutToTheRightSignIn() throws Exception {
        // Starts signed in, so the account item opens account management showing the stored email.
        LibraryActivity library = library(true);
        open(library, 0);
        ManageAccountActivity manage = Robolectric.buildActivity(ManageAccountActivity.class, accountItem(library)).setup().get();
        assertEquals("ann@example.com", text(manage, R.id.current_email));
        Spanned contact = (Spanned) ((TextView) manage.findViewById(R.id.contact_us_view)).getText();
        assertEquals("Questions? Contact us", contact.toString());
        // The contact text carries one URLSpan, whose URL puts the app's browser scheme in front
        // of the contact page address.
        URLSpan link = contact.getSpans(0, contact.length(), URLSpan.class)[0];
        assertEquals("lorsaviabrowser://http://127.0.0.1:8765/pages/contact", link.getURL());
        manage.findViewById(R.id.sign_out_button).performClick();
        Intent signIn = shadowOf(manage).getNextStartedActivity();
        assertEquals(InAppPurchaseActivity.class.getName(), signIn.getComponent().getClassName());
        assertTrue(signIn.getBooleanExtra(InAppPurchaseActivity.ACCOUNT_EXTRA, false));
        // Signing out on the library path starts the purchase screen in account mode and closes
        // the management screen.
        assertTrue(manage.isFinishing());

        // Opening the second cover changes the current document; the replica screen is built
        // directly, and its account item feeds a new management screen.
        open(library, 1);
        ReplicaActivity replica = Robolectric.buildActivity(ReplicaActivity.class).setup().get();
        manage = Robolectric.buildActivity(ManageAccountActivity.class, accountItem(replica)).setup().get();
        manage.findViewById(R.id.sign_out_button).performClick();
        // On this path, sign-out leads to SubMgmtLoginActivity instead of the purchase screen.
        assertEquals(SubMgmtLoginActivity.class.getName(),
                shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
    }
}
