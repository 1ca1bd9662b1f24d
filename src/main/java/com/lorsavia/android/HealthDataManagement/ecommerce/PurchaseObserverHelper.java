/*
 * Keeps at most one billing observer and forwards each billing event to it as a Runnable handed to
 * the observer's post, so the observer's method runs wherever post schedules it, not on the
 * caller's thread. register replaces any earlier observer without notice, and every forward method
 * reads the observer once and then returns at once.
 */
package com.lorsavia.android.HealthDataManagement.ecommerce;

import com.lorsavia.webreader.util.AndroidBillingConsts.PurchaseState;
import com.lorsavia.webreader.util.AndroidBillingConsts.ResponseCode;

/**
 * Routes the billing store's answers from BillingService to the registered observer (the screen
 * showing the purchase). Answers that arrive while no observer is registered are dropped; the
 * purchase itself is still reported to the server by BillingService.
 */
public class PurchaseObserverHelper {

    /**
     * Only touched through the synchronized static methods, so register, unregister and current
     * all share the class lock.
     */
    private static BillingObserver observer;

    public static synchronized void register(BillingObserver purchaseObserver) {
        observer = purchaseObserver;
    }

    static synchronized void unregister() {
        observer = null;
    }

    private static synchronized BillingObserver current() {
        return observer;
    }

    static void billingSupported(final boolean supported, final String type) {
        // Read once into a final local that the Runnable captures, so the object checked for null
        // is the one called even if unregister runs before the post executes.
        final BillingObserver to = current();
        if (to != null) {
            // An unregister after this point does not withdraw the Runnable, so the old observer
            // still receives the call.
            to.post(new Runnable() {
                public void run() {
                    to.onBillingSupported(supported, type);
                }
            });
        }
    }

    static void purchaseStateChanged(final PurchaseState state, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        final BillingObserver to = current();
        if (to != null) {
            to.post(new Runnable() {
                public void run() {
                    to.onPurchaseStateChanged(state, itemId, quantity, purchaseTime, developerPayload);
                }
            });
        }
    }

    static void requestPurchaseResponse(final BillingService.RequestPurchase request,
            final ResponseCode responseCode) {
        final BillingObserver to = current();
        if (to != null) {
            to.post(new Runnable() {
                public void run() {
                    to.onRequestPurchaseResponse(request, responseCode);
                }
            });
        }
    }

    static void restoreTransactionsResponse(final BillingService.RestoreTransactions request,
            final ResponseCode responseCode) {
        final BillingObserver to = current();
        if (to != null) {
            to.post(new Runnable() {
                public void run() {
                    to.onRestoreTransactionsResponse(request, responseCode);
                }
            });
        }
    }

    static void purchaseCompleted() {
        final BillingObserver to = current();
        if (to != null) {
            to.post(new Runnable() {
                public void run() {
                    to.completePurchase();
                }
            });
        }
    }
}
