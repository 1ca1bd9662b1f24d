/*
 * Inherits the reply status and message from WSBase and adds three strings, the image, the tap
 * target and the title, all null until set.
 */
package com.lorsavia.webreader.view.data.response;

/** A sponsor advertisement: its image, its title and where a tap on it goes. */
public class AdvertisementMetadata extends WSBase {
    private String imageLink;
    private String link;
    private String title;

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
