/*
 * Shows saved articles as two kinds of row. An ArticleData whose article id is the empty string is
 * a section header showing only a title; any other is an article row with thumbnail, title and
 * teaser. getItemViewType keeps the two kinds apart when rows are recycled, and each row caches
 * its child views in an ArticleViewHolder stored in the tag. Every getView call rebinds the data,
 * loads the thumbnail through the service-backed WSImageView, and colors the row through
 * ArticleViewHolder.applyVisitedStyle, which queries the activity's visited database. Only article
 * rows get the click listener, which opens the article with the adapter's articleIds and
 * documentIds arrays.
 */
package com.lorsavia.android.HealthDataManagement.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaActivity;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;

import java.util.List;

public class SavedArticlesAdapter extends ArrayAdapter<ArticleData> implements
        OnCreateContextMenuListener {

    private static final String TAG = "ArticlesAdapter";
    LorsaviaService service;
    /**
     * The one layout resource inflated for both headers and article rows.
     */
    int itemLayout;
    Context context;
    int imageHeight;
    int imageWidth;
    /**
     * Multiplier applied to imageHeight and imageWidth; for example, 100 × 1.5 gives a maximum of
     * 150.
     */
    float imageScale;
    /**
     * Read at click time by ArticleClickListener, so setArticleIds affects every later click.
     */
    String[] articleIds;
    int[] documentIds;
    OnClickListener clickListener = new ArticleClickListener();

    public SavedArticlesAdapter(Context context, int layoutResource, List<ArticleData> objects,
            LorsaviaService service, int height, int width, float scale, String[] articleIds,
            int[] documentIds) {
        // ArrayAdapter keeps the list and context that getItem and getContext return below.
        super(context, layoutResource, objects);
        this.itemLayout = layoutResource;
        this.service = service;
        this.imageHeight = height;
        this.imageWidth = width;
        this.imageScale = scale;
        this.articleIds = articleIds;
        this.documentIds = documentIds;
    }

    /**
     * Headers and article rows are two view types, so a recycled row always comes back for a row
     * of its own kind.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, an id of "" gives 0 and any non-empty id gives 1, both below the count of
        // 2.
        return getItem(position).getArticleId().equals("") ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ArticleData data = getItem(position);
        ArticleViewHolder holder;
        RelativeLayout view;

        // article header view
        if (convertView == null) {
            if (data.getArticleId().equals("")) {
                // The layout is inflated into a new RelativeLayout that becomes the row root,
                // which is why a recycled convertView can be cast to RelativeLayout below.
                view = new RelativeLayout(getContext());
                ((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(itemLayout, view, true);
                holder = new ArticleViewHolder();
                holder.titleView = (TextView) view.findViewById(R.id.article_item_view);
                // Headers get no click or context-menu listener, so tapping one does nothing.
                view.setTag(holder);
            } else {
                view = new RelativeLayout(getContext());
                ((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(itemLayout, view, true);
                holder = new ArticleViewHolder();
                holder.imageView = (WSImageView) view.findViewById(R.id.article_item_view3);
                holder.titleView = (TextView) view.findViewById(R.id.article_item_view);
                holder.teaserView = (TextView) view.findViewById(R.id.article_item_view2);
                view.setTag(holder);

                view.setOnClickListener(clickListener);
                // The adapter itself is the context-menu listener.
                view.setOnCreateContextMenuListener(this);
            }
        } else {
            // A recycled view keeps its holder in the tag; getItemViewType makes it a row of the
            // same kind. The fields below are rebound for the new position.
            view = (RelativeLayout) convertView;
            holder = (ArticleViewHolder) view.getTag();
        }

        // Same strip as for feeds: it runs at most once per article, because the result is cached
        // back in the ArticleData. Headers run it too, although they never show a teaser.
        String teaser = data.getTeaser();
        if (teaser != null && (teaser.indexOf('<') >= 0 || teaser.indexOf('&') >= 0)) {
            teaser = StringUtils.stripHtml(teaser);
            data.setTeaser(teaser);
        }

        // Only article rows have image and teaser views, so headers skip this block.
        if (!data.getArticleId().equals("")) {
            holder.articleId = data.getArticleId();
            holder.imageView.setScaleType(ScaleType.FIT_CENTER);
            holder.imageView.setService(service);
            holder.imageView.setAutoLoadImage(true);
            // The maximum size is the scaled size rounded to the nearest int; for example, 120 ×
            // 0.75 gives 90.
            holder.imageView.setMaxHeight(Math.round(imageHeight * imageScale));
            holder.imageView.setMaxWidth(Math.round(imageWidth * imageScale));
            // The image loads through the service set above, with auto-loading on.
            holder.imageView.loadImage(getContext(), data.getImageUrl());

            holder.teaserView.setText(teaser);
        }

        holder.titleView.setText(data.getTitle());
        // Runs for headers too, which is why applyVisitedStyle checks teaserView for null.
        holder.applyVisitedStyle(data);

        return view;
    }

    /**
     * Inner rather than static, so applyVisitedStyle can call the adapter's getContext.
     */
    class ArticleViewHolder {
        WSImageView imageView;
        TextView titleView;;
        TextView teaserView;

        String articleId;

        /**
         * Colors the title and teaser by whether the visited database holds a row for this item's
         * CMS id. The activity's database adapter is opened and closed on every call, so the
         * context must be a LorsaviaActivity. On a SQLException the error is logged and the row
         * keeps its previous colors.
         */
        public void applyVisitedStyle(ArticleData data) {

            VisitedDatabaseAdapter adapter = null;
            Cursor visitedCursor = null;
            Resources resources = getContext().getResources();

            try {
                LorsaviaActivity activity = (LorsaviaActivity) getContext();
                adapter = activity.getAdapter();
                adapter.open();
                visitedCursor = adapter.getVisitedCursor(data.getCmsId());
                if (null != visitedCursor && visitedCursor.getCount() > 0
                        && visitedCursor.getString(0).equals(data.getCmsId())) {
                    this.titleView.setTextColor(resources.getColor(R.color.visitedTitle));
                    // Headers have no teaser view.
                    if (this.teaserView != null) {
                        this.teaserView.setTextColor(resources.getColor(R.color.visitedTeaser));
                    }
                } else {
                    this.titleView.setTextColor(resources.getColor(R.color.unvisitedTitle));
                    if (this.teaserView != null) {
                        this.teaserView.setTextColor(resources.getColor(R.color.unvisitedTeaser));
                    }
                }
            } catch (SQLException e) {
                // problem reading visited database, log and continue
                DebugLog.error(TAG, "Failed in opening visited.db");
            } finally {
                if (null != visitedCursor) {
                    visitedCursor.close();
                }
                if (null != adapter) {
                    adapter.close();
                }
            }
        }

    }

    /**
     * Registered on every article row but adds no menu items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    }

    /**
     * Passes false and both id arrays, while FeedArticleAdapter passes true and no document ids.
     */
    class ArticleClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            ArticleViewHolder holder;
            holder = (ArticleViewHolder) view.getTag();

            LorsaviaActivity activity = (LorsaviaActivity) view.getContext();
            activity.openArticles(holder.articleId, false, articleIds, documentIds);
        }
    }

    public String[] getArticleIds() {
        return articleIds;
    }

    /**
     * Rows already drawn need no rebind, because the listener reads this field at click time.
     */
    public void setArticleIds(String[] articleIds) {
        this.articleIds = articleIds;
    }

}
