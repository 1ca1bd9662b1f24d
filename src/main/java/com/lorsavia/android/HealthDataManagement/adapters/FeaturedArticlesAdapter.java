/*
 * Shows each FeaturedArticle's title with HTML stripped and whitespace trimmed, cut off with an
 * ellipsis at the end, in a row built by inflating the given layout into a LinearLayout wrapper; a
 * recycled row is reused as is.
 */
package com.lorsavia.android.HealthDataManagement.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.webreader.view.data.FeaturedArticle;

import java.util.List;

public class FeaturedArticlesAdapter extends ArrayAdapter<FeaturedArticle> {

    int layoutResId;
    List<FeaturedArticle> articles;
    Context context;

    public FeaturedArticlesAdapter(Context context, int resourceId,
        List<FeaturedArticle> objects) {
        super(context, resourceId, objects);
        this.layoutResId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout view;
        FeaturedArticle article = getItem(position);

        if (convertView == null) {
            view = new LinearLayout(getContext());
            // inflate the view
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot true puts the inflated layout inside the wrapper, which lets a recycled
            // convertView be cast back to LinearLayout.
            li.inflate(layoutResId, view, true);
        } else {
            view = (LinearLayout) convertView;
        }

        // There is no view holder, so the title view is looked up on every bind; a layout without
        // this id simply shows no title.
        TextView titleTxtView = (TextView) view.findViewById(R.id.featured_article_title);
        if (titleTxtView != null) {
            titleTxtView.setText(StringUtils.stripHtml(article.getTitle()).trim());
            titleTxtView.setEllipsize(TextUtils.TruncateAt.END);
        }

        return view;
    }

}
