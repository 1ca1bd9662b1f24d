/*
 * Adds a single int to DocumentMetadata and inherits everything else, including WSBase's status
 * and message; coverSize is 0 until set.
 */
package com.lorsavia.webreader.view.data;

import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/** The details of one document (issue), fetched on their own: the cover height in pixels on top of the metadata. */
public class DocumentDetails extends DocumentMetadata {
    private int coverSize;

    public int getCoverSize() {
        return coverSize;
    }

    public void setCoverSize(int coverSize) {
        this.coverSize = coverSize;
    }
}
