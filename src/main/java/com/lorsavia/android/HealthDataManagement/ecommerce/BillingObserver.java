/*
 * Abstract receiver for the billing store's answers, with one method per kind of answer; post
 * delivers each answer through the observer's handler.
 */
package com.lorsavia.android.HealthDataManagement.ecommerce;

import android.app.Activity;
import android.os.Handler;

import com.lorsavia.webreader.util.AndroidBillingConsts.PurchaseState;
import com.lorsavia.webreader.util.AndroidBillingConsts.ResponseCode;

/**
 * Receives the billing store's answers for a screen. Register it with PurchaseObserverHelper;
 * each answer is run through the observer's handler, on the thread that made it.
 */
public abstract class BillingObserver {

    private final Handler handler;

    public BillingObserver(Activity activity, Handler handler) {
        this.handler = handler;
    }

    /** Whether the store sells items of type ("inapp" or "subs") on this device. */
    public abstract void onBillingSupported(boolean supported, String type);

    /** A purchase changed state in the store: bought, cancelled, refunded or expired. */
    public abstract void onPurchaseStateChanged(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    /** The store's answer to a purchase request; RESULT_OK means the checkout went through. */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            ResponseCode responseCode);

    /**
     * The store's answer to a restore request; the restored purchases themselves arrive as
     * purchase state changes.
     */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            ResponseCode responseCode);

    /** The bought purchase has been reported to the server. */
    public abstract void completePurchase();

    /**
     * With a handler the answer runs later on the handler's thread; with a null handler it runs at
     * once on the calling thread, before post returns.
     */
    void post(Runnable answer) {
        if (handler != null) {
            handler.post(answer);
        } else {
            answer.run();
        }
    }
}
