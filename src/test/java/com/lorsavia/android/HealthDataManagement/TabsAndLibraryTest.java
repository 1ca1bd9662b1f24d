/*
 * Exercises the tab screen and its library tab. Tests build LorsaviaTabActivity through the real
 * tab host. They drive tabs with synthetic touches and read the library grid from the library
 * tab's activity. Dialogs are found among everything shown, and the looper is idled or settled so
 * timed and asynchronous work has run before asserting. One test swaps in FrameworkDialogs so the
 * real managed-dialog path runs.
 */
package com.lorsavia.android.HealthDataManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.activities.BrowserActivity;
import com.lorsavia.android.HealthDataManagement.activities.LibraryActivity;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaTabActivity;
import com.lorsavia.android.HealthDataManagement.activities.SavedListActivity;
import com.lorsavia.android.HealthDataManagement.activities.SearchActivity;

import java.time.Duration;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/** The tab screen and its library tab, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TabsAndLibraryTest extends AppTestSupport {

    /**
     * The host's part for the tab screen's managed dialogs: the framework's own Activity.showDialog
     * runs (create, dispatchOnCreate, onPrepareDialog, show), where Robolectric's shadow prepares
     * a dialog before creating its views.
     */
    @Implements(TabActivity.class)
    public static class FrameworkDialogs extends RealTabs.Tabs {
        /**
         * The TabActivity this shadow is attached to, injected by Robolectric.
         */
        @RealObject
        private TabActivity real;

        @Implementation
        protected void showDialog(int id) {
            // The one-argument form delegates with no arguments, as the framework's own showDialog
            // does.
            showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct call runs Activity's real showDialog, skipping the shadow, and returns
            // its result.
            return Reflector.reflector(ActivityDialogs.class, real).showDialog(id, args);
        }

        /**
         * ForType names Activity because showDialog is declared there, not on TabActivity.
         */
        @ForType(android.app.Activity.class)
        interface ActivityDialogs {
            @Direct
            boolean showDialog(int id, Bundle args);
        }
    }

    private static String label(TabWidget tabs, int i) {
        // Reads the title text inside the tab's indicator view.
        return ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString();
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, at point (1, 1) with no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        // Idling runs whatever the touch posted, such as a pending long-press check, before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
    }

    /** The showing alert (not the loading spinner) whose message or view holds the text or the view id. */
    private static AlertDialog shownAlert(String message, int viewId) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is an AlertDialog too, so it is excluded by class.
            if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                TextView m = d.findViewById(android.R.id.message);
                // A non-zero viewId matches by that view; otherwise the message text must equal
                // message, which then must not be null.
                if (viewId != 0 ? d.findViewById(viewId) != null : m != null && message.equals(m.getText().toString())) {
                    return (AlertDialog) d;
                }
            }
        }
        return null;
    }

    private LorsaviaTabActivity tabScreen(boolean feeds) {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // With feeds false there is no wait; with true it waits for feeds state 1.
        waitFor(() -> app().getFeedsState() == 1 || !feeds);
        return tabs;
    }

    private static GridView gridOnScreen(LorsaviaTabActivity tabs) {
        // Null when the library shows a layout without the grid, as it does when offline with
        // nothing cached.
        return tabs.getLocalActivityManager().getActivity("library").findViewById(R.id.library_root_layout);
    }

    @Test
    public void tabScreenShowsItsTabsAndAdsAndRestoresTheSelectedTab() throws Exception {
        startServer(sampleData());
        bindService();
        LorsaviaTabActivity tabs = tabScreen(true);
        TabWidget widget = tabs.getTabWidget();
        assertEquals(5, widget.getTabCount());
        // Index 0 is not labelled here; tabs 1 to 4 are checked in one string.
        assertEquals("Library Saved Search Feeds",
                label(widget, 1) + " " + label(widget, 2) + " " + label(widget, 3) + " " + label(widget, 4));
        assertTrue(tabs.getCurrentActivity() instanceof LibraryActivity);
        View ad = tabs.findViewById(R.id.ad_switcher);
        assertEquals(View.VISIBLE, ad.getVisibility());

        tap(widget.getChildTabViewAt(3));
        assertTrue(tabs.getCurrentActivity() instanceof SearchActivity);
        // The ad is hidden on search and feeds and shown again on the saved tab.
        assertEquals(View.GONE, ad.getVisibility());
        tap(widget.getChildTabViewAt(4));
        assertEquals(View.GONE, ad.getVisibility());
        tap(widget.getChildTabViewAt(2));
        assertTrue(tabs.getCurrentActivity() instanceof SavedListActivity);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // Selecting a tab stores its index, which the next tab screen reads.
        assertEquals(2, app().getSelectedTab());

        // Started again, the tab screen opens on the tab the preferences kept.
        assertTrue(tabScreen(true).getCurrentActivity() instanceof SavedListActivity);
    }

    @Test
    public void withoutFeedsThereIsNoFeedsTabAndAKeptFeedsTabFallsBackToTheLibrary() throws Exception {
        ObjectNode data = sampleData();
        // Without the feed key the feeds tab is never added, leaving four tabs.
        data.remove("feed");
        startServer(data);
        bindService();
        // Index 4 would be the feeds tab, which will not exist.
        app().setSelectedTab(4);
        LorsaviaTabActivity tabs = tabScreen(false);
        waitFor(() -> gridOnScreen(tabs).getChildCount() == 2);
        // Lets any late tab change happen before checking that the library stayed current.
        settle(500);
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertTrue(tabs.getCurrentActivity() instanceof LibraryActivity);
    }

    @Test
    public void goingOfflineRestrictsTheTabsAndComingBackRestoresThem() throws Exception {
        startServer(sampleData());
        bindService();
        ActivityController<LorsaviaTabActivity> controller = Robolectric.buildActivity(LorsaviaTabActivity.class).setup();
        LorsaviaTabActivity tabs = controller.get();
        waitFor(() -> tabs.getTabWidget().getTabCount() == 5);

        setOffline(true);
        // The lifecycle round trip is what makes the tab screen check connectivity again.
        controller.pause().stop().restart().resume();
        assertFalse(tabs.getTabWidget().isEnabled());
        assertEquals(4, tabs.getTabWidget().getTabCount());
        // With the widget disabled, tapping saved leaves the library current.
        tap(tabs.getTabWidget().getChildTabViewAt(2));
        assertTrue(tabs.getCurrentActivity() instanceof LibraryActivity);

        setOffline(false);
        controller.pause().stop().restart().resume();
        assertTrue(tabs.getTabWidget().isEnabled());
        assertEquals(5, tabs.getTabWidget().getTabCount());
        tap(tabs.getTabWidget().getChildTabViewAt(2));
        assertTrue(tabs.getCurrentActivity() instanceof SavedListActivity);
    }

    @Test
    @Config(shadows = FrameworkDialogs.class)
    public void holdingTheLibraryTabEightSecondsOpensTheEnterCodeDialog() throws Exception {
        startServer(sampleData());
        bindService();
        LorsaviaTabActivity tabs = tabScreen(true);
        View library = tabs.getTabWidget().getChildTabViewAt(1);
        View saved = tabs.getTabWidget().getChildTabViewAt(2);

        // Let go a moment too soon: no dialog, and the release selects the library tab.
        tap(saved);
        touch(library, MotionEvent.ACTION_DOWN);
        // 7.9 s is just under the 8 s hold; the extra 200 ms after release shows that the release
        // cancelled the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        touch(library, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(shownAlert(null, R.id.enter_code_edit));
        assertTrue(tabs.getCurrentActivity() instanceof LibraryActivity);

        // Held 8 s: the dialog opens and the release that follows selects nothing.
        tap(saved);
        touch(library, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        // The dialog is fetched while the tab is still held, before the release.
        AlertDialog dialog = shownAlert(null, R.id.enter_code_edit);
        touch(library, MotionEvent.ACTION_UP);
        assertTrue(tabs.getCurrentActivity() instanceof SavedListActivity);
        ((EditText) dialog.findViewById(R.id.enter_code_edit)).setText(" Not A Code ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid password!", ShadowToast.getTextOfLatestToast());
        assertFalse(tabs.isFinishing());
    }

    @Test
    public void libraryGridShowsTheDocumentsWithTheirButtons() throws Exception {
        startServer(sampleData());
        bindService();
        LorsaviaTabActivity tabs = tabScreen(true);
        waitFor(() -> gridOnScreen(tabs).getChildCount() == 2
                && gridOnScreen(tabs).getChildAt(1).findViewById(R.id.collection_item_read).getVisibility() == View.VISIBLE);
        StringBuilder cells = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            for (int id : new int[] {R.id.collection_item_title, R.id.collection_item_read, R.id.collection_item_buy,
                    R.id.collection_item_subscribe}) {
                TextView view = gridOnScreen(tabs).getChildAt(i).findViewById(id);
                // Hidden views are written as "-".
                cells.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append(' ');
            }
        }
        // The first document shows Preview, Buy and Subscribe; the second shows Read with no buy
        // or subscribe buttons.
        assertEquals("June Preview Buy Subscribe May Read - - ", cells.toString());
    }

    /** The service connected again while a collection that sells nothing is held: no loading is left on. */
    @Test
    public void reconnectingWithTheCollectionHeldLeavesNoLoadingOn() throws Exception {
        ObjectNode data = sampleData();
        ((ObjectNode) data.get("collection")).put("purchasingEnabled", false);
        startServer(data);
        bindService();
        LorsaviaTabActivity tabs = tabScreen(true);
        waitFor(() -> gridOnScreen(tabs).getChildCount() == 2);
        LibraryActivity library = (LibraryActivity) tabs.getLocalActivityManager().getActivity("library");
        // Calls the callback directly, as a second service connection would, while the collection
        // is already held.
        library.onServiceConnected();
        // Gives any loading it started time to finish or stay on.
        settle(500);
        assertFalse(library.isLoading());
    }

    @Test
    public void serverMessageIsShownOncePerViewAllowedAndALinkButtonOpensItsLink() throws Exception {
        startServer(sampleData());
        bindService();
        String message = "The June issue is out.";
        tabScreen(true);
        waitFor(() -> shownAlert(message, 0) != null);
        AlertDialog dialog = shownAlert(message, 0);
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Later clears the pending message, yet the next start shows it again.
        assertNull(app().getPendingMessage());
        assertNull(shownAlert(message, 0));

        tabScreen(true);
        waitFor(() -> shownAlert(message, 0) != null);
        AlertDialog again = shownAlert(message, 0);
        assertEquals("Subscribe", again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The link button opens the browser and stores the link as the current URL.
        assertEquals("http://127.0.0.1:8765/pages/subscribe", app().getCurrentUrl());

        // numberViews is 2: the third start shows the library without the message.
        LorsaviaTabActivity third = tabScreen(true);
        waitFor(() -> gridOnScreen(third).getChildCount() == 2
                && gridOnScreen(third).getChildAt(1).findViewById(R.id.collection_item_read).getVisibility() == View.VISIBLE);
        // Waits past the point the message appeared before, so its absence is meaningful.
        settle(500);
        assertNull(shownAlert(message, 0));
    }

    @Test
    public void offlineWithNothingCachedShowsTheOfflineLayoutAndReconnectingFillsTheGridOnScreen() throws Exception {
        startServer(sampleData());
        bindService();
        setOffline(true);
        LorsaviaTabActivity tabs = tabScreen(false);
        LibraryActivity library = (LibraryActivity) tabs.getCurrentActivity();
        waitFor(() -> gridOnScreen(tabs) == null);
        // Offline, the content view's first child is the offline text instead of the grid.
        TextView offline = (TextView) ((ViewGroup) library.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(library.getString(R.string.offline_dialog_text), offline.getText().toString());
        assertFalse(tabs.getTabWidget().isEnabled());

        setOffline(false);
        // The connectivity broadcast, not a restart, triggers the reload that fills the grid on
        // screen.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> gridOnScreen(tabs) != null && gridOnScreen(tabs).getChildCount() == 2);
        assertEquals("June", ((TextView) gridOnScreen(tabs).getChildAt(0).findViewById(R.id.collection_item_title)).getText());
        assertTrue(tabs.getTabWidget().isEnabled());
    }
}
