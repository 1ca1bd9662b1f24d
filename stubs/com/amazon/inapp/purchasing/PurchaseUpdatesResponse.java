// Stand-in for the Amazon appstore in-app purchasing SDK's purchase updates answer (see
// PurchasingManager).
package com.amazon.inapp.purchasing;

import java.util.Set;

/** The receipts of everything the user owns. */
public class PurchaseUpdatesResponse {
    private final String userId;
    private final Set<Receipt> receipts;

    /**
     * Lacks the SDK's request status, offset, more flag and revoked skus.
     */
    PurchaseUpdatesResponse(String userId, Set<Receipt> receipts) {
        this.userId = userId;
        this.receipts = receipts;
    }

    public String getUserId() {
        return userId;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }
}
