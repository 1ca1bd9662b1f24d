/*
 * Holds one article's values behind plain getters and setters, with no checks and no derived
 * state. Every field is null until set except firstPageNumber, which is 0. getMedia returns the
 * stored list itself, so changes made through it change this object.
 */
package com.lorsavia.cms.data;

import com.lorsavia.webreader.view.data.response.MediaData;

import java.util.List;

/** One article from the server or the bookmarks database: ids, title, teaser, body, links and media. */
public class ArticleData {
    private String articleId;
    private String cmsId;
    private String title;
    private String teaser;
    private String imageUrl;
    /**
     * A primitive, so an article whose source gives no value reads 0 rather than null, and callers
     * cannot tell the two apart.
     */
    private int firstPageNumber;
    private String articleBody;
    private String pagedArticleUrl;
    private String shareUrl;
    /**
     * Never defaulted to an empty list, so callers must handle null when no media were set.
     */
    private List<MediaData> media;

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getCmsId() {
        return cmsId;
    }

    public void setCmsId(String cmsId) {
        this.cmsId = cmsId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTeaser() {
        return teaser;
    }

    public void setTeaser(String teaser) {
        this.teaser = teaser;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getFirstPageNumber() {
        return firstPageNumber;
    }

    public void setFirstPageNumber(int firstPageNumber) {
        this.firstPageNumber = firstPageNumber;
    }

    public String getArticleBody() {
        return articleBody;
    }

    public void setArticleBody(String articleBody) {
        this.articleBody = articleBody;
    }

    public String getPagedArticleUrl() {
        return pagedArticleUrl;
    }

    public void setPagedArticleUrl(String pagedArticleUrl) {
        this.pagedArticleUrl = pagedArticleUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public List<MediaData> getMedia() {
        return media;
    }

    public void setMedia(List<MediaData> media) {
        this.media = media;
    }
}
