// Stand-in for the Amazon appstore in-app purchasing SDK's user id answer (see PurchasingManager).
package com.amazon.inapp.purchasing;

/** The store's id of the user signed in to the appstore on this device. */
public class GetUserIdResponse {
    private final String userId;

    GetUserIdResponse(String userId) {
        this.userId = userId;
    }

    /**
     * The SDK's response also carries a request id and status; this stub has neither.
     */
    public String getUserId() {
        return userId;
    }
}
