/*
 * A plain pair of strings for one button, the text shown and the link it opens, both null until
 * set; it has no behavior.
 */
package com.lorsavia.webreader.view.data.response;

/** A button of a server message: its text and the link it opens. */
public class MessageButtons {
    private String text;
    private String link;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
