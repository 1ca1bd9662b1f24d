/*
 * Supplies one list row per ArticleData in a feed, showing a title and a teaser whose colors
 * depend on whether the visited database records the article's CMS id. Each row is inflated once,
 * and its child views are cached in a FeedViewHolder stored in the view's tag, so a recycled row
 * only rebinds text, colors and article id. One shared FeedClickListener reads the holder back
 * from the tag on a tap, marks the row as visited, and asks the hosting LorsaviaActivity to open
 * the article with the full articleIds array. The context must be a LorsaviaActivity, because both
 * getView and the listener cast to it.
 */
package com.lorsavia.android.HealthDataManagement.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaActivity;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;

import java.util.LinkedList;

/**
 * Adapter used to display articles for a feed. This class will serve up the same view regardless of
 * the datum being point to. This adapter uses the ViewHolder pattern for handling newly rendered
 * views as well as properly dealing with recycled views.
 * 
 */
public class FeedArticleAdapter extends BaseAdapter {

    private final static String TAG = "FeedArticleAdapter";

    Context context;
    LorsaviaService service;
    /**
     * The backing list may be null, which gives an empty list: getCount returns 0 and getView
     * returns null.
     */
    LinkedList<ArticleData> articles;
    /**
     * Passed unchanged to openArticles on every click, so the article screen receives the ids of
     * the whole feed.
     */
    String[] articleIds;
    int width;
    int height;
    /**
     * One listener instance serves every row and tells rows apart only through the holder in each
     * row's tag.
     */
    OnClickListener clickListener = new FeedClickListener();

    public FeedArticleAdapter(Context context, LinkedList<ArticleData> articles,
            LorsaviaService service, int width, int height, String[] articleIds) {
        this.context = context;
        this.articles = articles;
        this.service = service;
        this.width = width;
        this.height = height;
        this.articleIds = articleIds;
    }

    @Override
    public int getCount() {
        return (articles == null) ? 0 : articles.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null instead of throwing. For example, with size 3,
        // position 3 returns null.
        return (articles != null && articles.size() > position) ? articles.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot in the list, not a particular
        // article.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (articles == null) {
            return null;
        }

        // getItem gives null past the end, so a position beyond the list draws nothing.
        ArticleData data = (ArticleData) getItem(position);
        if (null == data) {
            return null;
        }

        // get the view for this position
        View view = null;
        FeedViewHolder viewHolder;

        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout parameters on the XML root are not applied.
            view = inflater.inflate(R.layout.article_item, null);

            viewHolder = new FeedViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.article_item_view);
            viewHolder.teaserView = (TextView) view.findViewById(R.id.article_item_view2);
            viewHolder.imageView = (WSImageView) view.findViewById(R.id.article_item_view3);
            // The image view is hidden and these rows show text only.
            viewHolder.imageView.setVisibility(View.GONE);

            // hook it
            view.setTag(viewHolder);
            // The tag is set before the listener is attached, and FeedClickListener depends on it
            // to find the holder.
            view.setOnClickListener(clickListener);
        } else {
            view = convertView;
            viewHolder = (FeedViewHolder) view.getTag();
        }

        // color title and teaser by visited state
        Cursor c = null;
        VisitedDatabaseAdapter adapter = null;
        try {
            // The visited database is opened for each row drawn, so the context must be a
            // LorsaviaActivity.
            adapter = ((LorsaviaActivity) context).getAdapter();
            adapter.open();
            c = adapter.getVisitedCursor(data.getCmsId());
            // A row counts as visited only when the cursor has at least one row and its first
            // column equals this article's CMS id. A null or empty cursor gives the unvisited
            // colors.
            if (null != c && c.getCount() > 0 && c.getString(0).equals(data.getCmsId())) {
                viewHolder.titleView.setTextColor(context.getResources()
                        .getColor(R.color.visitedTitle));
                viewHolder.teaserView.setTextColor(context.getResources().getColor(
                        R.color.visitedTeaser));
            } else {
                viewHolder.titleView.setTextColor(context.getResources().getColor(
                        R.color.unvisitedTitle));
                viewHolder.teaserView.setTextColor(context.getResources().getColor(
                        R.color.unvisitedTeaser));
            }
            c.close();
            c.deactivate();
            adapter.close();
        } catch (SQLException e) {
            // problem reading visited database, log and continue
            DebugLog.debug(TAG, "Failed in opening visited.db");
        } finally {
            // The finally block releases the cursor and the database on every path, including
            // after a SQLException.
            if (null != c) {
                c.close();
            }
            if (null != adapter) {
                adapter.close();
            }
        }
        viewHolder.titleView.setText(data.getTitle());

        // teaser
        String teaser = data.getTeaser();
        // HTML is stripped only when the teaser holds a '<' or '&'; for example, "a &amp; b"
        // qualifies. The cleaned text is written back into the ArticleData, so later redraws skip
        // the strip.
        if (teaser != null && (teaser.indexOf('<') >= 0 || teaser.indexOf('&') >= 0)) {
            teaser = StringUtils.stripHtml(teaser);
            data.setTeaser(teaser);
        }

        // The id is rebound on every call, so a tap on a recycled row opens the article it now
        // shows.
        viewHolder.articleId = data.getArticleId();
        viewHolder.teaserView.setText(teaser);
        viewHolder.teaserView.setMaxLines(2);

        return view;
    }

    static class FeedViewHolder {
        TextView titleView;
        TextView teaserView;
        WSImageView imageView;

        String articleId;
    }

    /**
     * Inner rather than static, so onClick can pass the adapter's articleIds.
     */
    class FeedClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            FeedViewHolder holder = (FeedViewHolder) view.getTag();
            // The row is recolored at once, before the article opens, so it looks visited without
            // waiting for the database to be read again.
            holder.titleView.setTextColor(view.getResources().getColor(R.color.visitedTitle));
            holder.teaserView.setTextColor(view.getResources().getColor(R.color.visitedTitle));

            LorsaviaActivity activity = (LorsaviaActivity) view.getContext();
            // The second argument is true here, while SavedArticlesAdapter and
            // SearchResultsAdapter pass false. No document ids are given.
            activity.openArticles(holder.articleId, true, articleIds, null);
        }
    }

}
