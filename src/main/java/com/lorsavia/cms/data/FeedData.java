package com.lorsavia.cms.data;

/** One entry of a news feed; the app only counts entries, so no field is read. */
public class FeedData {
}
