// Stand-in for the Amazon appstore in-app purchasing SDK's receipt (see PurchasingManager).
package com.amazon.inapp.purchasing;

/** Proof that the user owns a sku: the token the server checks the purchase with. */
public class Receipt {
    private final String sku;
    private final String purchaseToken;

    /**
     * Lacks the SDK's item type and subscription period.
     */
    Receipt(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
