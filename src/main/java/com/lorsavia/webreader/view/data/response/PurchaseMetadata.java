package com.lorsavia.webreader.view.data.response;

/** The reply of the in-app purchase service: status and message only. */
public class PurchaseMetadata extends WSBase {
}
