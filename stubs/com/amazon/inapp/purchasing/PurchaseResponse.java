// Stand-in for the Amazon appstore in-app purchasing SDK's purchase answer (see PurchasingManager).
package com.amazon.inapp.purchasing;

/** The answer to one purchase request: SUCCESSFUL with a receipt, or FAILED without one. */
public class PurchaseResponse {

    /**
     * The SDK's enum also has INVALID_SKU and ALREADY_ENTITLED; this stub never answers with them.
     */
    public enum PurchaseRequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final String userId;
    private final PurchaseRequestStatus status;
    private final Receipt receipt;

    PurchaseResponse(String userId, PurchaseRequestStatus status, Receipt receipt) {
        this.userId = userId;
        this.status = status;
        this.receipt = receipt;
    }

    public String getUserId() {
        return userId;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
