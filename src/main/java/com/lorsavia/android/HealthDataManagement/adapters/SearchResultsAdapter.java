/*
 * Shows search hits as article rows with a thumbnail, a title and an HTML blurb. The constructor
 * walks the results once to build parallel articleIds and documentIds arrays, parsing each
 * document id from its string form. getView copies this position's ids into a ResultViewHolder
 * kept in the row's tag. On a tap, ResultClickListener makes the matching document current in the
 * LorsaviaApplication's collection and then opens the article with both arrays, so the results can
 * span several documents.
 */
package com.lorsavia.android.HealthDataManagement.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaActivity;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.SearchData;

import java.util.List;

public class SearchResultsAdapter extends ArrayAdapter<SearchData> {

    private static final String TAG = "SearchResultsAdapter";
    /**
     * The same list given to ArrayAdapter; the id arrays are built from it once and follow its
     * order at construction.
     */
    List<SearchData> results;
    Context context;
    LorsaviaService service;
    int imageHeight;
    int imageWidth;
    float imageScale;
    /**
     * documentIds[i] and articleIds[i] both belong to results.get(i).
     */
    int[] documentIds;
    String[] articleIds;
    private int layoutResource;

    OnClickListener clickListener = new ResultClickListener();

    static class ResultViewHolder {
        WSImageView imageView;
        TextView titleView;
        TextView extraView;
        TextView blurbView;
        String articleId;
        int documentId;
    }

    class ResultClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                ResultViewHolder holder = (ResultViewHolder) view.getTag();
                // Clears the row's selected state before the article opens.
                view.setSelected(false);

                // switch documents
                LorsaviaActivity activity = (LorsaviaActivity) view.getContext();
                LorsaviaApplication application = (LorsaviaApplication) activity.getApplication();
                CollectionMetadata collection = application.getCollection();
                // With no collection, or no document matching the id, the current document stays
                // as it was and the article still opens.
                if (collection != null) {
                    for (DocumentMetadata newDocument : collection.getDocuments()) {
                        if (newDocument.getDocumentId() == holder.documentId) {
                            application.setCurrentDocument(newDocument);
                            // Stops at the first document with a matching id.
                            break;
                        }
                    }
                }

                activity.openArticles(holder.articleId, false, articleIds, documentIds);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public SearchResultsAdapter(Context context, int layoutResource, List<SearchData> objects,
            LorsaviaService service, int height, int width, float scale) {
        super(context, layoutResource, objects);
        this.layoutResource = layoutResource;
        this.results = objects;
        this.context = context;
        this.service = service;
        this.imageHeight = height;
        this.imageWidth = width;
        this.imageScale = scale;

        int index = 0;
        // Both arrays are sized to the list at construction. Each document id must be a decimal
        // integer string; for example, "42" becomes 42, and anything else makes Integer.parseInt
        // throw NumberFormatException.
        this.documentIds = new int[objects.size()];
        this.articleIds = new String[objects.size()];
        for (SearchData currentResult : results) {
            this.articleIds[index] = currentResult.getArticleId();
            this.documentIds[index] = Integer.parseInt(currentResult.getDocumentId());
            index++;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view;
        WSImageView imageView;
        TextView titleView;
        TextView blurbView;
        ResultViewHolder holder;

        SearchData data = getItem(position);
        if (data == null) {
            return null;
        }

        // article header view
        if (convertView == null) {

            // Unlike SavedArticlesAdapter, the row is the inflated layout itself, so the cast
            // requires the layout's root to be a RelativeLayout.
            view = (RelativeLayout) inflater.inflate(R.layout.article_item, null);

            imageView = (WSImageView) view.findViewById(R.id.article_item_view3);
            titleView = (TextView) view.findViewById(R.id.article_item_view);
            blurbView = (TextView) view.findViewById(R.id.article_item_view2);
            view.setOnClickListener(clickListener);

            holder = new ResultViewHolder();
            holder.imageView = imageView;
            holder.titleView = titleView;
            holder.blurbView = blurbView;
            view.setTag(holder);
        } else {
            view = (RelativeLayout) convertView;
            holder = (ResultViewHolder) view.getTag();
            titleView = holder.titleView;
            imageView = holder.imageView;
            blurbView = holder.blurbView;
        }

        // Hook in the int id for this result
        holder.documentId = documentIds[position];
        holder.articleId = data.getArticleId();

        titleView.setText(data.getArticleTitle());

        // Html.fromHtml renders the blurb's markup as styled text, whereas the article adapters
        // strip it.
        blurbView.setText(Html.fromHtml(data.getBlurb()));

        imageView.setScaleType(ScaleType.FIT_CENTER);
        imageView.setService(service);
        imageView.setAutoLoadImage(true);
        // The maximum size is the scaled size rounded to the nearest int; for example, 80 × 1.25
        // gives 100.
        imageView.setMaxHeight(Math.round(imageHeight * imageScale));
        imageView.setMaxWidth(Math.round(imageWidth * imageScale));
        imageView.loadImage(getContext(), data.getThumbnailUrl());

        return view;
    }
}
