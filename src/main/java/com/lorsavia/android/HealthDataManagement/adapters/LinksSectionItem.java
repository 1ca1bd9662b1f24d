/*
 * Lists the web and mail links found across every page the LorsaviaApplication holds, with one
 * text row per link showing its alternate text. loadLinks runs once from the constructor and fills
 * links and folios in step, recording for each kept link the folio of the page it came from.
 * getView caches the text view together with the link's URL, alt text and folio in a
 * LinkViewHolder kept in the row's tag. The shared LinkClickListener reads those values back to
 * report the click to AnalyticsTracker and to ask the LorsaviaActivity to open the URL.
 */
package com.lorsavia.android.HealthDataManagement.adapters;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaActivity;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.ArrayList;
import java.util.List;

public class LinksSectionItem extends BaseAdapter {

    private static final String TAG = "LinksAdapter";
    private Context context;
    private OnClickListener clickListener = new LinkClickListener();
    List<LinkData> links;
    List<String> folios;

    static class LinkViewHolder {
        TextView textView;
        String url;
        String altText;
        String folio;
    }

    /**
     * Static, so it holds no reference to the adapter; everything it needs comes from the tapped
     * view's tag and context.
     */
    static class LinkClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            LinkViewHolder holder;
            holder = (LinkViewHolder) view.getTag();
            // Only the URL and folio are reported; the other arguments are null.
            AnalyticsTracker.trackClickedLink(null, holder.url, holder.folio, null, null);

            LorsaviaActivity activity = (LorsaviaActivity) view.getContext();
            activity.openLink(holder.url);
        }
    }

    public LinksSectionItem(Context context) {
        this.context = context;
        loadLinks();
    }

    /**
     * The context must be a LorsaviaActivity whose application is a LorsaviaApplication. links
     * and folios are filled together, so index i in one matches index i in the other.
     */
    protected void loadLinks() {
        Application application = ((LorsaviaActivity) context).getApplication();
        List<PageMetadata> pages = ((LorsaviaApplication) application).getPages();
        // Pages are walked in order and each page's links keep their order, so rows follow the
        // page sequence.
        for (PageMetadata data : pages) {
            List<LinkData> pageLinks = data.getLinks();
            if (pageLinks != null) {
                // Only create this list if there are links on the page
                if (links == null) {
                    links = new ArrayList<LinkData>();
                    folios = new ArrayList<String>();
                }
                for (LinkData link : pageLinks) {
                    if (link.getLink() != null && link.getLink().startsWith("http://")
                            || link.getLink() != null && link.getLink().startsWith("https://")
                            || link.getLink() != null && link.getLink().startsWith("mailto:")) {
                        // Only interested in web and mail addresses
                        links.add(link);
                        folios.add(data.getFolio());
                    }
                }
            }
        }
        DebugLog.debug(TAG, "init: size of links is " + links.size());
    }

    @Override
    public int getCount() {
        return links.size();
    }

    @Override
    public Object getItem(int i) {
        return links.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id comes from the link itself, not from the row position.
        return links.get(i).getLinkId();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        LinkData data = (LinkData) this.getItem(i);
        String folio = folios.get(i);
        if (data == null) {
            return null;
        }

        // get the view for this position
        View view = null;
        LinkViewHolder viewHolder;

        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.links_item, null);

            viewHolder = new LinkViewHolder();
            viewHolder.textView = (TextView) view.findViewById(R.id.actives_item_view);
            // A newly inflated row's holder is filled from this position's link.
            viewHolder.url = data.getLink();
            viewHolder.altText = data.getAlt();
            viewHolder.folio = folio;

            view.setTag(viewHolder);
            view.setOnClickListener(this.clickListener);
        } else {
            view = convertView;
            viewHolder = (LinkViewHolder) view.getTag();
            // A recycled row's holder is overwritten with the new link's values, so its text and
            // click both match the row now shown.
            viewHolder.url = data.getLink();
            viewHolder.altText = data.getAlt();
            viewHolder.folio = folio;
        }

        // The row shows the link's alt text, not its URL.
        viewHolder.textView.setText(viewHolder.altText);
        return view;
    }
}
