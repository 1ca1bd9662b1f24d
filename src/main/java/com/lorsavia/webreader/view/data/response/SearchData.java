/*
 * Stores one search hit as strings, all null until set. documentId is a String here but an int in
 * DocumentMetadata, so matching a hit to a collection document needs a conversion. thumbnailUrl is
 * stored without any check.
 */
package com.lorsavia.webreader.view.data.response;

/** One search hit: the article and document it is in, its title, blurb and thumbnail. */
public class SearchData {
    private String articleId;
    private String documentId;
    private String articleTitle;
    private String blurb;
    private String thumbnailUrl;

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public String getBlurb() {
        return blurb;
    }

    public void setBlurb(String blurb) {
        this.blurb = blurb;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
