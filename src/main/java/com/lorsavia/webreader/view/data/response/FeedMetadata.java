/*
 * Wraps the feed entries of a reply, null until set; the entries hold no fields, so only their
 * number carries information.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.FeedData;

import java.util.LinkedList;

/** The entries of one reply of the feed service. */
public class FeedMetadata extends WSBase {
    private LinkedList<FeedData> feeds;

    public LinkedList<FeedData> getFeeds() {
        return feeds;
    }

    public void setFeeds(LinkedList<FeedData> feeds) {
        this.feeds = feeds;
    }
}
