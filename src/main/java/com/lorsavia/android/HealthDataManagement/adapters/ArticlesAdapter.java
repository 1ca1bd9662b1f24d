/*
 * Binds ArticleData items to list rows in two forms: an item whose article id is empty becomes a
 * title-only row that cannot be clicked, and any other item becomes a full row with image, teaser
 * and a click listener. Teasers that contain HTML are stripped once and written back to the item.
 * Each bind also queries the visited database through the hosting LorsaviaActivity to colour the
 * row. A click on a full row checks access against documentMetadata, then either shows a
 * preview-only toast or asks the activity to open the article by the id kept in the row's view
 * holder.
 */
package com.lorsavia.android.HealthDataManagement.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaActivity;
import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.List;

public class ArticlesAdapter extends ArrayAdapter<ArticleData> {

    private static final String TAG = "ArticlesAdapter";

    /**
     * One listener instance is shared by every full row; it finds the clicked article through the
     * view's tag, not through a position.
     */
    View.OnClickListener clickListener = new ArticleClickListener();
    LorsaviaService service;
    int imageMaxHeight;
    int imageMaxWidth;
    float imageScale;
    /**
     * Passed on unchanged to the activity when an article is opened, and can be replaced through
     * setCategories.
     */
    String[] categories;
    int layoutResId;

    private DocumentMetadata documentMetadata;

    public ArticlesAdapter(Context context, int resource, List<ArticleData> objects,
        LorsaviaService service, int imageMaxHeight, int imageMaxWidth,
        float imageScale, String[] categories, DocumentMetadata documentMetadata) {
        super(context, resource, objects);
        this.layoutResId = resource;
        this.service = service;
        this.imageMaxHeight = imageMaxHeight;
        this.imageMaxWidth = imageMaxWidth;
        this.imageScale = imageScale;
        this.categories = categories;
        this.documentMetadata = documentMetadata;
    }

    /**
     * Title-only rows and full rows are two view types, so a recycled row always comes back for
     * a row of its own kind.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty article id gives type 0 (title-only) and any other id gives type 1, which
        // matches the branch getView takes when it builds a new row.
        return getItem(position).getArticleId().equals("") ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArticleData article = getItem(position);
        ArticleViewHolder viewHolder;
        RelativeLayout view;
        if (null == convertView) {
            if (article.getArticleId().equals("")) {
                view = new RelativeLayout(getContext());
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The layout is inflated into a new RelativeLayout wrapper with attachToRoot true,
                // so a recycled convertView can always be cast back to RelativeLayout below.
                li.inflate(layoutResId, view, true);

                viewHolder = new ArticleViewHolder();

                viewHolder.titleView = (TextView) view.findViewById(R.id.article_item_view);
                view.setTag(viewHolder);
            }
            else {
                view = new RelativeLayout(getContext());
                LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                li.inflate(layoutResId, view, true);

                viewHolder = new ArticleViewHolder();
                viewHolder.imageView =
                    (WSImageView) view.findViewById(R.id.article_item_view3);

                viewHolder.titleView = (TextView) view.findViewById(R.id.article_item_view);
                viewHolder.teaserView =
                    (TextView) view.findViewById(R.id.article_item_view2);
                view.setTag(viewHolder);
                // Only full rows get the listener, so title-only rows ignore taps.
                view.setOnClickListener(clickListener);
            }
        } else {
            // we've just avoided calling findViewById() on resource
            // everytime, just use the viewHolder
            view = (RelativeLayout) convertView;
            viewHolder = (ArticleViewHolder) view.getTag();
        }

        String teaser = article.getTeaser();

        if (null != teaser) {
            // Stripping runs only when a '<' or '&' is present, and the result is stored back on
            // the item, so later binds of the same item skip this work.
            if (teaser.indexOf('<') >= 0 || teaser.indexOf('&') >= 0) {
                teaser = StringUtils.stripHtml(teaser);
                article.setTeaser(teaser);
            }
        }

        // Title-only holders have null imageView and teaserView, so these views are touched only
        // for rows with an article id.
        if (!article.getArticleId().equals("")) {
            // The click listener reads this id from the tag, so it must be refreshed on every bind
            // of a recycled row.
            viewHolder.articleId = article.getArticleId();
            viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            viewHolder.imageView.setService(service);
            viewHolder.imageView.setAutoLoadImage(true);
            // The size limits are scaled and then rounded; for example, a height of 200 with a
            // scale of 1.5 gives a maximum of 300.
            viewHolder.imageView.setMaxHeight(Math.round(imageMaxHeight * imageScale));
            viewHolder.imageView.setMaxWidth(Math.round(imageMaxWidth * imageScale));
            viewHolder.imageView.loadImage(getContext(), article.getImageUrl());
            viewHolder.teaserView.setText(teaser);
        }
        viewHolder.titleView.setText(article.getTitle());

        // This opens and closes the visited database on every bind, and it runs for both row
        // types.
        viewHolder.applyVisitedStyle(article);

        return view;
    }

    public String[] getCategories() {
        return categories;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }

    class ArticleClickListener implements View.OnClickListener {

        public void onClick(View view) {
            // If user has no access then allow only preview access to article.
            if (!AccessChecker.hasAccess(documentMetadata)) {
                Toast.makeText(
                    view.getContext(),
                    R.string.preview_only,
                    Toast.LENGTH_LONG).show();
            } else {
                // The tag is the holder that getView set, and the context must be a
                // LorsaviaActivity for the cast to work.
                ArticleViewHolder viewHolder = (ArticleViewHolder) view.getTag();
                ((LorsaviaActivity) view.getContext()).openArticles(viewHolder.articleId,
                    false, categories, null);
            }
        }
    }

    class ArticleViewHolder {

        String articleId;
        WSImageView imageView;
        TextView titleView;
        TextView teaserView;

        /**
         * A row is styled as visited when the visited table has a row whose cms_id equals the
         * article's CMS id. On an SQLException only a log line is written, so the row keeps
         * whatever colours it had before. The finally block closes the cursor and the database,
         * including when an exception is thrown.
         */
        public void applyVisitedStyle(ArticleData article) {
            VisitedDatabaseAdapter adapter = null;
            Cursor cursor = null;
            Resources resources = getContext().getResources();

            try {
                // The adapter's context must be a LorsaviaActivity.
                adapter = ((LorsaviaActivity) getContext()).getAdapter();
                adapter.open();
                cursor = adapter.getVisitedCursor(article.getCmsId());
                // getVisitedCursor already moved to the first row, and column 0 is cms_id, the
                // only column it selects.
                if ((cursor != null) && (cursor.getCount() > 0)
                    && cursor.getString(0).equals(article.getCmsId())) {
                    titleView.setTextColor(resources.getColor(R.color.visitedTitle));
                    // Title-only rows have no teaser view.
                    if (teaserView != null) {
                        teaserView.setTextColor(resources.getColor(R.color.visitedTeaser));
                    }
                } else {
                    titleView.setTextColor(resources
                        .getColor(R.color.unvisitedTitle));
                    if (teaserView != null) {
                        teaserView.setTextColor(resources
                            .getColor(R.color.unvisitedTeaser));
                    }
                }
            } catch (SQLException ex) {
                DebugLog.error(TAG, "Failed in opening visited.db");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                if (adapter != null) {
                    adapter.close();
                }
            }
        }
    }
}
