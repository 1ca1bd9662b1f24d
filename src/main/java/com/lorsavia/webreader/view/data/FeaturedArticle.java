/*
 * A bare holder of one title string, null until set, with no other state.
 */
package com.lorsavia.webreader.view.data;

/** A featured article shown in a list: its title. */
public class FeaturedArticle {
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
