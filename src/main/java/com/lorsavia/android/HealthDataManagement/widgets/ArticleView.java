/*
 * A WebView with only the inflation constructor, so the article layout can declare it; it adds no
 * behavior of its own.
 */
package com.lorsavia.android.HealthDataManagement.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that renders an article's text (article_view in the article layout).
 */
public class ArticleView extends WebView {

	public ArticleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
