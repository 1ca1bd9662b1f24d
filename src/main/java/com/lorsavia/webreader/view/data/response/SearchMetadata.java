package com.lorsavia.webreader.view.data.response;

/** The reply of the search service: status and message only. */
public class SearchMetadata extends WSBase {
}
