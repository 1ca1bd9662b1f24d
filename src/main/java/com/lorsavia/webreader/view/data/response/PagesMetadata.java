/*
 * Wraps the page list of a reply with WSBase's status and message; the list is null until set.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

/** The pages of a document, from the pages or page-links service. */
public class PagesMetadata extends WSBase {
    private List<PageMetadata> pages;

    public List<PageMetadata> getPages() {
        return pages;
    }

    public void setPages(List<PageMetadata> pages) {
        this.pages = pages;
    }
}
