/*
 * Lists the video items found across the LorsaviaApplication's pages, keeping only media whose
 * popup type is "h264", with one title row per item. loadMedia fills mediaItems once from the
 * constructor. getView reuses rows through a MediaViewHolder in the tag and rebinds the URL, title
 * and folio page on every call. The shared MediaClickListener reads that holder back on a tap and
 * passes the three values to the LorsaviaActivity's media player.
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
import com.lorsavia.webreader.view.data.response.MediaData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.ArrayList;
import java.util.List;

public class MediaAdapter extends BaseAdapter {
    /**
     * Created empty before loadMedia runs, so getCount is 0 when no page has matching media.
     */
    private List<MediaData> mediaItems;

    private Context context;
    private OnClickListener clickListener = new MediaClickListener();

    static class MediaViewHolder {
        TextView titleView;
        String url;
        String title;
        String folioPage;
    }

    /**
     * Static listener; all the data it uses comes from the tapped view's tag.
     */
    static class MediaClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            MediaViewHolder holder;
            holder = (MediaViewHolder) view.getTag();

            LorsaviaActivity activity = (LorsaviaActivity) view.getContext();
            activity.openMediaPlayer(holder.url, holder.title, holder.folioPage);
        }
    }

    public MediaAdapter(Context context) {
        mediaItems = new ArrayList<MediaData>();
        this.context = context;
        loadMedia();
    }

    /**
     * The context must be a LorsaviaActivity whose application is a LorsaviaApplication. Each
     * media item needs a non-null popup type, because equals is called on it.
     */
    protected void loadMedia() {
        Application application = ((LorsaviaActivity) context).getApplication();
        List<PageMetadata> pages = ((LorsaviaApplication) application).getPages();
        for (PageMetadata data : pages) {
            List<MediaData> pageMedia = data.getMedia();
            if (pageMedia != null) {
                for (MediaData mediaItem : pageMedia) {
                    // The match is exact and case-sensitive, so "H264" is not kept.
                    if (mediaItem.getPopupType().equals("h264")) {
                        this.mediaItems.add(mediaItem);
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mediaItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mediaItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item's hashCode serves as its id, so two items with equal hashes share an id.
        return mediaItems.get(i).hashCode();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        MediaData data = (MediaData) this.getItem(i);
        if (data == null) {
            return null;
        }

        // get the view for this position
        View view = null;
        MediaViewHolder viewHolder;

        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.media_item, null);

            // Created only for a new row; a recycled row reuses the holder from its tag.
            viewHolder = new MediaViewHolder();
            viewHolder.titleView = (TextView) view.findViewById(R.id.actives_item_view);

            // hook it
            view.setTag(viewHolder);
            view.setOnClickListener(this.clickListener);
        } else {
            view = convertView;
            viewHolder = (MediaViewHolder) view.getTag();
        }

        // These fields are set after the if/else, so both new and recycled rows point at this
        // position's item.
        viewHolder.url = data.getUrl();
        viewHolder.title = data.getTitle();
        viewHolder.folioPage = data.getFolioPage();
        viewHolder.titleView.setText(viewHolder.title);
        return view;
    }

}
