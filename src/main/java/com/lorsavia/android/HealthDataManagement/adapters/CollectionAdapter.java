/*
 * The grid calls getCount and getView; getView inflates a cell once, keeps its views in a
 * CellHolder stored as the view's tag, and rebinds that holder for each position it shows. Binding
 * loads the cover through the service, sets the title and looks up the document's details through
 * detailsOf, which also calls LibraryActivity.fetchDocumentDetails the first time a document has
 * none. Every action goes back to LibraryActivity: a touch opens the document, while buy and
 * subscribe open it and then start the purchase with their product kind.
 */
package com.lorsavia.android.HealthDataManagement.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.activities.LibraryActivity;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.android.HealthDataManagement.widgets.ImageGallery;
import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The library grid: one cell per document of the collection, with its cover, its title and the
 * read, buy and subscribe buttons that LibraryActivity styles and acts on. The buttons need the
 * document's details; until they are held the adapter asks for them once and leaves the buttons
 * out, and the cover alone opens the document.
 */
public class CollectionAdapter extends BaseAdapter {

    private final CollectionMetadata collection;
    private final LibraryActivity activity;
    private final ImageGallery.GalleryListener galleryListener;
    private final LorsaviaService service;
    private final int coverWidth;
    private final int coverSize;
    /**
     * Ids whose details were already asked for; it lives as long as the adapter, so a new adapter
     * asks again.
     */
    private final Set<Integer> detailsRequested = new HashSet<Integer>();

    /**
     * @param numColumns the grid's columns, which share the screen width
     * @param coverSize the cover height in pixels
     */
    public CollectionAdapter(CollectionMetadata collection, LibraryActivity activity,
            LorsaviaService service, int numColumns, int coverSize) {
        this.collection = collection;
        this.activity = activity;
        this.galleryListener = activity;
        this.service = service;
        // Each column gets an equal share of the screen width: 1080 pixels over 3 columns gives
        // covers at most 360 pixels wide, with integer division dropping any remainder.
        this.coverWidth = activity.getResources().getDisplayMetrics().widthPixels / numColumns;
        this.coverSize = coverSize;
    }

    @Override
    public int getCount() {
        List<DocumentMetadata> documents = collection.getDocuments();
        // A collection without a document list shows an empty grid.
        return documents == null ? 0 : documents.size();
    }

    @Override
    public DocumentMetadata getItem(int position) {
        return collection.getDocuments().get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getDocumentId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        CellHolder holder;
        // A recycled cell already carries its holder in the tag; only a new cell is inflated and
        // wired.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.collection_item, parent, false);
            holder = new CellHolder(view);
            view.setTag(holder);
        } else {
            holder = (CellHolder) view.getTag();
        }
        holder.bind(position);
        return view;
    }

    /**
     * The details held for doc: the application's, or the collection's latest document's. When
     * there are none they are fetched, once per document.
     */
    private DocumentDetails detailsOf(DocumentMetadata doc) {
        DocumentDetails details = activity.getLorsaviaApplication().getDocumentDetails(doc);
        DocumentDetails latest = collection.getLatestDocumentDetails();
        // The collection's latest details are used only when their id matches this document.
        if (details == null && latest != null && latest.getDocumentId() == doc.getDocumentId()) {
            details = latest;
        }
        // add returns false for an id already present, so a document still without details is
        // fetched only on its first bind.
        if (details == null && detailsRequested.add(doc.getDocumentId())) {
            activity.fetchDocumentDetails(doc);
        }
        return details;
    }

    class CellHolder {
        /**
         * Not final: a recycled cell is rebound to another position, and the listeners read this
         * field when the touch or click comes, not when they were made.
         */
        int position;
        final WSImageView cover;
        final TextView title;
        final Button readButton;
        final Button buyButton;
        final Button subscribeButton;

        CellHolder(View view) {
            cover = (WSImageView) view.findViewById(R.id.collection_item_cover);
            title = (TextView) view.findViewById(R.id.collection_item_title);
            readButton = (Button) view.findViewById(R.id.collection_item_read);
            buyButton = (Button) view.findViewById(R.id.collection_item_buy);
            subscribeButton = (Button) view.findViewById(R.id.collection_item_subscribe);

            cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cover.setMaxWidth(coverWidth);
            // A size of 0 or less keeps the height from the layout.
            if (coverSize > 0) {
                cover.getLayoutParams().height = coverSize;
                cover.setMaxHeight(coverSize);
            }

            // Touching the cover or Read selects the document and opens it through the gallery
            // listener. The listener lets the views go on with the touch, and the cover is
            // clickable so that it gets the touch's end.
            View.OnTouchListener opener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts once per touch, on ACTION_UP; down and move events pass through
                    // unchanged.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        activity.openDocument(collection, position);
                        galleryListener.handleTouch(event);
                    }
                    return false;
                }
            };
            cover.setClickable(true);
            cover.setOnTouchListener(opener);
            readButton.setOnTouchListener(opener);

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openDocument(collection, position);
                    // The document is opened first, then the purchase starts with the single-issue
                    // product kind.
                    activity.purchaseProduct(getItem(position), "single_issue");
                }
            });
            subscribeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.openDocument(collection, position);
                    activity.purchaseProduct(getItem(position), "subscription");
                }
            });
        }

        void bind(int position) {
            this.position = position;
            DocumentMetadata doc = getItem(position);

            cover.setService(service);
            cover.setAutoLoadImage(true);
            cover.loadImage(activity, doc.getCoverImage());
            title.setText(StringUtils.firstNonEmpty(doc.getShortTitle(), doc.getTitle()));

            DocumentDetails details = detailsOf(doc);
            // Without details all three buttons are hidden, leaving the cover alone to open the
            // document.
            if (details == null) {
                readButton.setVisibility(View.GONE);
                buyButton.setVisibility(View.GONE);
                subscribeButton.setVisibility(View.GONE);
            } else {
                readButton.setVisibility(View.VISIBLE);
                // Only Read is made visible here; Buy and Subscribe, hidden when a cell was bound
                // without details, show again only if the style calls make them visible.
                activity.styleReadButton(activity, readButton, details);
                activity.styleBuyButton(activity, buyButton, details);
                activity.styleSubscribeButton(activity, subscribeButton, details);
            }
        }
    }
}
