/*
 * Supplies the section header rows for SectionedAdapter by inflating the feed_section layout,
 * caching its title TextView in a holder stored in the view's tag, and setting the section title
 * on it.
 */
package com.lorsavia.android.HealthDataManagement.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.R;

public class FeedSectionAdapter extends SectionedAdapter {

    Context context;

    // methods
    public FeedSectionAdapter(Context context) {
        this.context = context;
    }

    protected View getSectionView(String title, int section, View convertView,
        ViewGroup parent) {
        // A section added with a null title gets no header view.
        if (title == null) {
            return (null);
        } else {
            SectionViewHolder viewHolder = null;
            if (convertView == null) {
                LayoutInflater li =
                    (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.feed_section, null);
                final TextView view =
                    (TextView) convertView.findViewById(R.id.feed_section_view);
                viewHolder = new SectionViewHolder();
                viewHolder.titleView = view;
                convertView.setTag(viewHolder);
            } else {
                // Reuse relies on SectionedAdapter giving only header-type views back here, so the
                // tag is always a SectionViewHolder.
                viewHolder = (SectionViewHolder) convertView.getTag();
            }

            viewHolder.titleView.setText(title);
        }

        return convertView;
    }

    static class SectionViewHolder {
        TextView titleView;
    }

}
