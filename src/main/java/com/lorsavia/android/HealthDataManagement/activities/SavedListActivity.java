/*
 * Lists the bookmarked articles stored in the local visited database and offers three actions on
 * each row. loadBookmarks reads every bookmark row into articles and a parallel documentIds array.
 * showArticles then wraps them in a SavedArticlesAdapter, or shows the empty message when there
 * are none. onDataLoaded derives the articleIds array from articles and hands it to the adapter.
 * The list is first built in onServiceConnected, rebuilt on every resume while the service is
 * connected, and rebuilt again after each delete. A long press opens a context menu that can open
 * the article, open its page in the source document, or delete the bookmark.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.adapters.SavedArticlesAdapter;
import com.lorsavia.android.HealthDataManagement.adapters.VisitedDatabaseAdapter;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.widgets.AdvertisementView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Shows the saved/bookmarked articles in a list view
 */
public class SavedListActivity extends LorsaviaActivity implements ServiceCallback
{
    /**
     * Thumbnail height and width (below) passed to SavedArticlesAdapter with each new adapter.
     */
    private static final String TAG = "SavedListActivity";
    private static final int IMAGE_HEIGHT = 89;
    private static final int IMAGE_WIDTH = 67;

    /**
     * Reassigned on every loadBookmarks call, and opened and closed within that call, so it holds
     * no open connection between calls.
     */
    VisitedDatabaseAdapter dbHelper = null;
    private LinkedList<ArticleData> articles;
    ArticleData currentArticle;
    /**
     * Built by onDataLoaded from articles in the same order. A null value makes showArticles call
     * onDataLoaded before building the adapter.
     */
    private String[] articleIds;
    /**
     * Holds the most recent bookmark query; loadBookmarks closes it in its finally block.
     */
    Cursor cursor = null;
    /**
     * One entry per bookmark row, in the same order as articles, so documentIds[i] belongs to
     * articles.get(i).
     */
    int[] documentIds;
    ListView listView;
    View noFeedsView;
    TextView noFeedsTextView;
    ProgressBar progressBar;
    int pendingCount;
    TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.articles);

        // list view
        listView = (ListView) findViewById(R.id.library_articles);
        noFeedsView = findViewById(R.id.no_feeds);
        noFeedsTextView = (TextView) findViewById(R.id.no_feeds_textview);

        noFeedsView.setVisibility(View.GONE);

        // Nothing is loaded here; the first list is built in onServiceConnected once the binding
        // completes.
        connectService();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        AnalyticsTracker.trackBookmarksScreen();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // On the first resume the service is usually not bound yet, so the initial load happens in
        // onServiceConnected. Clearing articleIds forces showArticles to rebuild the id array from
        // the freshly read rows.
        if (isServiceConnected())
        {
            articleIds = null;
            articles = null;
            loadBookmarks();
            showArticles();
            onDataLoaded();
        }

        // Provide the ad location name for tracking
        AdvertisementView adView = getLorsaviaApplication().getTabActivity().getAdvertisement();
        if (adView != null)
        {
            adView.setAdLocation("Bookmarks");
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onServiceConnected()
    {
        if (isServiceConnected())
        {
            loadBookmarks();
            showArticles();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Item ids 0, 1 and 2 are the case labels in onContextItemSelected, so changing an id here
        // needs the same change there.
        menu.add(0, 0, 0, getResources().getString(R.string.go_to_article));
        menu.add(0, 1, 1, getResources().getString(R.string.go_to_page));
        menu.add(0, 2, 2, getResources().getString(R.string.delete_article));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info;
        try
        {
            // Returning false when the cast fails leaves the selection for other handlers.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        }
        catch (ClassCastException e)
        {
            DebugLog.logError(TAG, "Bad MenuInfo", e);
            return false;
        }

        boolean justProcessed = false;
        // info.position indexes the adapter, articles and documentIds alike, because all three are
        // built in the same row order.
        ArticleData article = (ArticleData) listView.getAdapter().getItem(info.position);
        if (article == null)
        {
            return justProcessed;
        }

        String articleId = article.getArticleId();

        switch (item.getItemId())
        {
            case 0:
                // go to article
                openArticles(articleId, false, articleIds, documentIds);
                justProcessed = true;
                break;
            case 1:
                // go to page, in the document the article was saved from
                LorsaviaApplication app = (LorsaviaApplication) getApplication();
                // Scans every document in the collection, and the last one whose id matches
                // becomes current. If none matches, the current document is left as it was, but
                // the page is still set.
                for (DocumentMetadata doc : app.getCollection().getDocuments()) {
                    if (doc.getDocumentId() == documentIds[info.position]) {
                        app.setCurrentDocument(doc);
                    }
                }
                app.setCurrentPage(article.getFirstPageNumber());
                Intent intent = new Intent(SavedListActivity.this, ReplicaActivity.class);
                // FLAG_ACTIVITY_BROUGHT_TO_FRONT is added to the intent before starting
                // ReplicaActivity.
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
                justProcessed = true;
                break;
            case 2:
                // delete bookmark
                VisitedDatabaseAdapter adapter = null;
                try
                {
                    // The finally block closes the adapter again in case an exception skipped the
                    // close below. After a delete, all rows are reloaded and a new adapter is
                    // built, so list positions stay in step with documentIds.
                    adapter = getAdapter();
                    adapter.open();
                    adapter.deleteBookmark(articleId);
                    adapter.close();

                    loadBookmarks();
                    showArticles();
                    onDataLoaded();
                }
                catch (SQLException e)
                {
                    // A failed delete is only logged; the list keeps its previous contents and the
                    // method still reports the item as handled.
                    DebugLog.debug("SavedListActivity", "Failed in deleting article ");
                } finally
                {
                    if (adapter != null) adapter.close();
                }
                justProcessed = true;
                break;
        }

        return justProcessed;
    }

    /**
     * Reads every bookmark row into articles and documentIds. Columns used: 0 id, 1 image URL,
     * 2 first page, 4 title, 5 teaser, 6 document id; column 3 is not read.
     */
    private synchronized void loadBookmarks()
    {
        // With zero rows, articles stays null, and showArticles then shows the empty message
        // instead of a list.
        try
        {
            dbHelper = getAdapter();
            dbHelper.open();
            cursor = dbHelper.getBookmarks();

            articles = null;

            // documentIds is sized to the row count and filled at index i alongside each added
            // article. For example, 3 rows give length 3, with i running 0, 1, 2.
            if (cursor != null && cursor.getCount() > 0)
            {
                int i = 0;
                int length = cursor.getCount();
                documentIds = new int[length];
                cursor.moveToFirst();
                while(!cursor.isAfterLast())
                {
                    currentArticle = new ArticleData();
                    currentArticle.setArticleId(cursor.getString(0));
                    currentArticle.setImageUrl(cursor.getString(1));
                    currentArticle.setFirstPageNumber(cursor.getInt(2));
                    currentArticle.setTitle(cursor.getString(4));
                    currentArticle.setTeaser(cursor.getString(5));
                    documentIds[i] = cursor.getInt(6);

                    // The list is created lazily, so it stays null unless at least one row is
                    // read.
                    if (articles == null)
                    {
                        articles = new LinkedList<ArticleData>();
                    }
                    articles.add(currentArticle);
                    cursor.moveToNext();
                    i++;
                }
            }
            cursor.close();
        }
        catch (SQLException e)
        {
            // On SQLException, articles may be null or only partly filled.
            DebugLog.error(TAG, "Failed in opening visited.db");
        }
        finally
        {
            // The cursor and database helper are closed here whether the read succeeded or not.
            if(cursor != null)
                cursor.close();
            if(dbHelper != null)
                dbHelper.close();
        }
    }

    public void onNotLicensed()
    {
    }

    @Override
    public void onItemUpdated(WSBase item, int requestCode)
    {

    }

    @Override
    public void onItemLoaded(WSBase item, int requestCode)
    {
        // No need to do anything
    }

    /**
     * The empty check runs first, so density and the adapter are only computed when there is at
     * least one article.
     */
    private synchronized void showArticles()
    {
        SavedArticlesAdapter adapter;

        // For with no articles
        if (articles == null || articles.size() == 0)
        {
            this.showEmptyMessage(R.string.no_articles_saved);
            return;
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;

        // When articleIds is null, onDataLoaded is called first so the adapter receives a current
        // id array.
        if (articleIds == null)
        {
            onDataLoaded();
        }

        adapter = new SavedArticlesAdapter(
                this, R.layout.article_item,
                articles, service,
                IMAGE_HEIGHT, IMAGE_WIDTH, density,
                articleIds, documentIds);

        // A new adapter replaces the old one on each call, and the context menu is registered
        // again on the same list.
        listView.setAdapter(adapter);
        registerForContextMenu(listView);
        showList();
    }

    @Override
    protected void onDataLoaded()
    {
        // When articles is null, articleIds keeps its previous value.
        if (articles != null)
        {
            SavedArticlesAdapter adapter = (SavedArticlesAdapter) listView.getAdapter();
            if (adapter != null)
            {
                listView.invalidate();
            }

            // Ids are copied in list order; for example, articles [A, B] give ai = ["A", "B"].
            String[] ai = new String[articles.size()];
            int j = 0;
            for (Iterator<ArticleData> iterator = articles.iterator(); iterator.hasNext();)
            {
                ArticleData articleInfo = iterator.next();
                ai[j] = articleInfo.getArticleId();
                ++j;
            }

            this.articleIds = ai;

            // The existing adapter gets the new array; invalidate only redraws the list, it does
            // not rebind rows.
            if (adapter != null)
            {
                adapter.setArticleIds(ai);
            }
        }
    }

    private void showEmptyMessage(int messageId)
    {
        noFeedsView.setVisibility(View.VISIBLE);
        noFeedsTextView.setText(getString(messageId));
        listView.setVisibility(View.GONE);
    }

    private void showList()
    {
        noFeedsView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed()
    {
        LorsaviaApplication app = getLorsaviaApplication();

        // Back does not simply finish this screen: it selects tab index 1 and relaunches the tab
        // host.
        app.setSelectedTab(1);

        launchTabs();
    }
}
