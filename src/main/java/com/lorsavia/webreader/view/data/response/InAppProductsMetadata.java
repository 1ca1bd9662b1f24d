/*
 * Adds the product map and a nonce to WSBase. A lookup takes two steps, document id then product
 * type, and either step returns null when the reply lists no such entry. androidNonce is boxed and
 * stays null when absent.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.Map;

/** The in-app products on sale: per document id, product type ("subscription"/"single_issue") to product id, and the purchase nonce. */
public class InAppProductsMetadata extends WSBase {
    private Map<String, Map<String, String>> documentData;
    private Long androidNonce;

    public Map<String, Map<String, String>> getDocumentData() {
        return documentData;
    }

    public void setDocumentData(Map<String, Map<String, String>> documentData) {
        this.documentData = documentData;
    }

    public Long getAndroidNonce() {
        return androidNonce;
    }

    public void setAndroidNonce(Long androidNonce) {
        this.androidNonce = androidNonce;
    }
}
