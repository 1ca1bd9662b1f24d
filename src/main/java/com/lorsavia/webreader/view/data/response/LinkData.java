/*
 * A plain holder with no base class, so it carries no status or message; linkId is a primitive
 * long that reads 0 when unset, and both strings read null.
 */
package com.lorsavia.webreader.view.data.response;

/** A link on a page: its target, display text and id. */
public class LinkData {
    private long linkId;
    private String link;
    private String alt;

    public long getLinkId() {
        return linkId;
    }

    public void setLinkId(long linkId) {
        this.linkId = linkId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getAlt() {
        return alt;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }
}
