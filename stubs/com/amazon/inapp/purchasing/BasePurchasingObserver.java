// Stand-in for the Amazon appstore in-app purchasing SDK's observer base, which no package
// registry serves. PurchasingManager (the stand-in store) answers to the registered observer.
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Receives the stand-in store's answers on the main looper; each one is ignored unless overridden. */
public abstract class BasePurchasingObserver {

    public BasePurchasingObserver(Context context) {
    }

    /**
     * Unlike the SDK's observer, this one has no onSdkAvailable or onItemDataResponse callback.
     */
    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    public void onPurchaseResponse(PurchaseResponse response) {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
