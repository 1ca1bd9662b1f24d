/*
 * Draws the header rows of a SectionedAdapter. getSectionView inflates the section layout for each
 * new row, caches its title view in a SectionViewHolder stored in the tag, and sets the given
 * section title on every call. A null title gives a null view.
 */
package com.lorsavia.android.HealthDataManagement.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.R;

public class SectionAdapter extends SectionedAdapter {

    Context context;

    public SectionAdapter(Context context) {
        this.context = context;
    }

    @Override
    protected View getSectionView(String sectionTitle, int position, View convertView,
            ViewGroup parent) {

        if (sectionTitle == null) {
            return null;
        }

        // get the view for this position
        View view = null;
        SectionViewHolder viewHolder;

        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout parameters on the XML root are not applied.
            view = inflater.inflate(R.layout.actives_section, null);

            TextView titleView = (TextView) view.findViewById(R.id.feed_section_view);
            viewHolder = new SectionViewHolder();
            viewHolder.titleView = titleView;

            // hook it
            view.setTag(viewHolder);

        } else {
            view = convertView;
            // The cast requires convertView to have been built by this method, since only those
            // rows carry a SectionViewHolder tag.
            viewHolder = (SectionViewHolder) view.getTag();
        }

        // title
        viewHolder.titleView.setText(sectionTitle);
        return view;
    }

    static class SectionViewHolder {
        TextView titleView;
    }

}
