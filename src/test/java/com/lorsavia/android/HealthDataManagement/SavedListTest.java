/*
 * Exercises the saved tab. Bookmarks are written straight into the visited database, then the tab
 * is opened through the real tab host, and its list rows are read, tapped and long-pressed. Row
 * text is checked for contrast against the theme background. Every list read waits for loading,
 * because rows appear asynchronously after the tab starts.
 */
package com.lorsavia.android.HealthDataManagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.activities.ArticleActivity;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaTabActivity;
import com.lorsavia.android.HealthDataManagement.activities.ReplicaActivity;
import com.lorsavia.android.HealthDataManagement.activities.SavedListActivity;
import com.lorsavia.android.HealthDataManagement.adapters.VisitedDatabaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The saved tab: bookmarks as the article screen saves them, listed, opened, paged to and deleted. */
@RunWith(RobolectricTestRunner.class)
public class SavedListTest extends AppTestSupport {

    /** Long-presses a row and picks an item of the context menu that opens. */
    private static void contextItem(ListView list, int row, int item) {
        // The idle lets the long press show its dialog. The second idle runs the click handler
        // before the caller asserts.
        list.getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(ListView list, int row) {
        // getChildAt counts laid-out rows, not adapter positions, so after scrolling row 0 is
        // whichever row is at the top.
        return ((TextView) list.getChildAt(row).findViewById(R.id.article_item_view)).getText().toString();
    }

    /** The contrast ratio of a row's text with the theme's background, 1 to 21 (4.5 reads as body text). */
    private static double contrast(View row, int id) {
        TypedValue background = new TypedValue();
        // Passing true resolves theme references, so data holds the final background colour.
        row.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        double a = luminance(((TextView) row.findViewById(id)).getCurrentTextColor());
        double b = luminance(background.data);
        // For example, white text on black gives (1 + 0.05) / (0 + 0.05) = 21, and identical
        // colours give 1.
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
    }

    private static double luminance(int color) {
        double[] weights = {0.2126, 0.7152, 0.0722};
        double l = 0;
        for (int i = 0; i < 3; i++) {
            // The shift is 16, 8 and then 0, picking red, green and blue in turn; alpha is
            // ignored.
            double c = ((color >> (16 - 8 * i)) & 0xFF) / 255.0;
            // Small channel values are scaled linearly and larger ones by the power curve, turning
            // sRGB values into linear light.
            l += weights[i] * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return l;
    }

    /** The server up, and the visited database the article screen saves bookmarks to, open. */
    private VisitedDatabaseAdapter bookmarks() throws Exception {
        startServer(sampleData());
        bindService();
        // The caller owns the open adapter and closes it before the tab reads the database.
        return new VisitedDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
    }

    /** The saved tab of the tab screen. */
    private static SavedListActivity savedTab() {
        LorsaviaTabActivity tabs = Robolectric.buildActivity(LorsaviaTabActivity.class).setup().get();
        // Index 2 is the saved tab, matching the tab labels asserted in TabsAndLibraryTest.
        tabs.getTabHost().setCurrentTab(2);
        return (SavedListActivity) tabs.getCurrentActivity();
    }

    @Test
    public void savedArticlesAreListedOpenedTakenToTheirPageAndDeleted() throws Exception {
        LorsaviaApplication app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        VisitedDatabaseAdapter db = bookmarks();
        // The third argument is the page and the last is the document id. Going to jun-1's page
        // below gives page 2 and document 2, and documentIdList follows the last arguments, 2 then
        // 1.
        db.insertBookmark("jun-1", "http://127.0.0.1:8765/images/thumb.png", 2, "Cloud records reach the clinic",
                "June", "Hospitals move patient records to hosted systems.", 2);
        db.insertBookmark("may-2", "http://127.0.0.1:8765/images/thumb.png", 2, "Analytics on the ward",
                "May", "Nurses use dashboards to spot trends early.", 1);
        db.close();

        SavedListActivity saved = savedTab();
        ListView list = saved.findViewById(R.id.library_articles);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Cloud records reach the clinic", title(list, 0));
        assertEquals("Analytics on the ward", title(list, 1));
        // Both text views of the first row must reach 4.5.
        assertTrue(contrast(list.getChildAt(0), R.id.article_item_view) >= 4.5);
        assertTrue(contrast(list.getChildAt(0), R.id.article_item_view2) >= 4.5);

        // Tap: the reader opens at that article, with the saved list's ids.
        list.getChildAt(1).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("may-2", open.getStringExtra("currentArticleId"));
        // The whole list's ids go along, so the reader can page between saved articles.
        assertArrayEquals(new String[] {"jun-1", "may-2"}, open.getStringArrayExtra("articleIdList"));
        assertArrayEquals(new int[] {2, 1}, open.getIntArrayExtra("documentIdList"));
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();
        TextView counter = article.findViewById(R.id.article_counter);
        // may-2 is the second of two ids, hence "2 of 2".
        waitFor(() -> "2 of 2".equals(counter.getText().toString()));

        // Go to page: the replica at the article's first page.
        contextItem(list, 0, 1);
        assertEquals(ReplicaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, app.getCurrentPage());
        assertEquals(2, app.getCurrentDocument().getDocumentId());

        // Delete, then delete the last: no_articles_saved.
        contextItem(list, 0, 2);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Analytics on the ward", title(list, 0));
        contextItem(list, 0, 2);
        // With no bookmarks left, the list hides and the empty-state view shows.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(saved.getString(R.string.no_articles_saved),
                ((TextView) saved.findViewById(R.id.no_feeds_textview)).getText().toString());
        assertEquals(View.VISIBLE, saved.findViewById(R.id.no_feeds).getVisibility());
    }

    /** A header (a bookmark with no article id) is listed by its title; scrolled rows keep their own kind. */
    @Test
    public void headerRowIsListedAndScrolledRowsKeepTheirKind() throws Exception {
        VisitedDatabaseAdapter db = bookmarks();
        // The empty article id marks the header; its page is 0 and it has no summary.
        db.insertBookmark("", null, 0, "June issue", "June", null, 2);
        db.insertBookmark("jun-1", null, 2, "Cloud records reach the clinic", "June", "Hospitals move records.", 2);
        db.insertBookmark("jun-2", null, 3, "Billing", "June", "Claims go out sooner.", 2);
        db.close();
        ListView list = savedTab().findViewById(R.id.library_articles);
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("June issue", title(list, 0));
        list.getChildAt(0).performClick();
        // Tapping a header starts no activity.
        assertNull(nextStarted());

        // One row high, scrolled down past a row and back (half a row at a time, as a list scrolls at
        // most its height): each row comes back drawn on the view of the row that left.
        int step = list.getChildAt(0).getHeight() / 2 + 1;
        // The list is shrunk to one row high, so scrolling must recycle row views.
        list.layout(0, 0, list.getWidth(), list.getChildAt(0).getHeight());
        for (int i = 0; i < 3; i++) {
            list.scrollListBy(step);
        }
        // The last laid-out row after scrolling down is the final bookmark.
        assertEquals("Billing", title(list, list.getChildCount() - 1));
        for (int i = 0; i < 3; i++) {
            list.scrollListBy(-step);
        }
        assertEquals("June issue", title(list, 0));
        list.getChildAt(0).performClick();
        // The header's recycled view still opens nothing, so its row kind was kept.
        assertNull(nextStarted());
    }
}
