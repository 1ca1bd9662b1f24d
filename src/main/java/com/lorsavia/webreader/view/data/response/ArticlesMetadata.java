/*
 * Wraps the article list of a reply; the list is null until set, and the getter hands out the
 * stored LinkedList itself.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.ArticleData;

import java.util.LinkedList;

/** The articles of one reply of the article service. */
public class ArticlesMetadata extends WSBase {
    private LinkedList<ArticleData> articles;

    public LinkedList<ArticleData> getArticles() {
        return articles;
    }

    public void setArticles(LinkedList<ArticleData> articles) {
        this.articles = articles;
    }
}
