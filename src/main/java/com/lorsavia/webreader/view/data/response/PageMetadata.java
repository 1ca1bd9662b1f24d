/*
 * Stores one page. pageNumber is an int and folio is a separate string label, so the two need not
 * agree. image and tnImage are independent strings. links and media are null until set rather than
 * empty, so callers must check before iterating, and with no base class a page carries no reply
 * status.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

/** One page of a document: number, folio label, images, links and media. */
public class PageMetadata {
    private int pageNumber;
    private String folio;
    private String image;
    private String tnImage;
    private List<LinkData> links;
    private List<MediaData> media;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getFolio() {
        return folio;
    }

    public void setFolio(String folio) {
        this.folio = folio;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTnImage() {
        return tnImage;
    }

    public void setTnImage(String tnImage) {
        this.tnImage = tnImage;
    }

    public List<LinkData> getLinks() {
        return links;
    }

    public void setLinks(List<LinkData> links) {
        this.links = links;
    }

    public List<MediaData> getMedia() {
        return media;
    }

    public void setMedia(List<MediaData> media) {
        this.media = media;
    }
}
