/*
 * Stores one media item's strings with no checks or defaults, so each reads null until set.
 * popupType and moduleType are free strings, not enums, so comparing them means exact string
 * matches. folioPage is a string too, unlike PageMetadata's int pageNumber, so it has to be parsed
 * before it can be compared with a page number.
 */
package com.lorsavia.webreader.view.data.response;

/** A media item (video or module) on a page or in an article, opened in a popup. */
public class MediaData {
    private String popupType;
    private String moduleType;
    private String url;
    private String title;
    private String folioPage;
    private String closeButtonImage;

    public String getPopupType() {
        return popupType;
    }

    public void setPopupType(String popupType) {
        this.popupType = popupType;
    }

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFolioPage() {
        return folioPage;
    }

    public void setFolioPage(String folioPage) {
        this.folioPage = folioPage;
    }

    public String getCloseButtonImage() {
        return closeButtonImage;
    }

    public void setCloseButtonImage(String closeButtonImage) {
        this.closeButtonImage = closeButtonImage;
    }
}
