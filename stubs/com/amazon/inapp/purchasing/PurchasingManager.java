// Stand-in for the Amazon appstore in-app purchasing SDK's PurchasingManager, which no package
// registry serves; the appstore itself is not on this machine. It takes no payment: every
// purchase is answered FAILED and purchase updates find nothing owned, unless a test's own call
// to setPaid has marked that sku paid. Answers go to the registered observer later, on the main
// looper.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Stand-in appstore: unpaid unless a test marked the sku paid. */
public final class PurchasingManager {

    /** The appstore user of this device, made up once per process. */
    private static final String USER_ID = "user-" + UUID.randomUUID();
    /** Paid skus and the purchase token of each. */
    private static final Map<String, String> paid = new HashMap<String, String>();
    private static BasePurchasingObserver observer;

    private PurchasingManager() {
    }

    /** Test only: whether the store takes payment for sku (and purchase updates find it owned). */
    public static synchronized void setPaid(String sku, boolean isPaid) {
        if (isPaid) {
            paid.put(sku, UUID.randomUUID().toString());
        } else {
            paid.remove(sku);
        }
    }

    public static synchronized void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
    }

    /**
     * Returns nothing, unlike the SDK, whose initiate calls each return a request id that comes
     * back in the response.
     */
    public static void initiateGetUserIdRequest() {
        answer(new Answer() {
            public void deliver(BasePurchasingObserver to) {
                to.onGetUserIdResponse(new GetUserIdResponse(USER_ID));
            }
        });
    }

    public static void initiatePurchaseRequest(final String sku) {
        final String token;
        synchronized (PurchasingManager.class) {
            token = paid.get(sku);
        }
        answer(new Answer() {
            public void deliver(BasePurchasingObserver to) {
                if (token == null) {
                    to.onPurchaseResponse(new PurchaseResponse(USER_ID,
                            PurchaseResponse.PurchaseRequestStatus.FAILED, null));
                } else {
                    to.onPurchaseResponse(new PurchaseResponse(USER_ID,
                            PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku, token)));
                }
            }
        });
    }

    /**
     * Takes no offset, unlike the SDK, and always answers with every paid receipt in one response.
     */
    public static void initiatePurchaseUpdatesRequest() {
        final Set<Receipt> receipts = new HashSet<Receipt>();
        synchronized (PurchasingManager.class) {
            for (Map.Entry<String, String> entry : paid.entrySet()) {
                receipts.add(new Receipt(entry.getKey(), entry.getValue()));
            }
        }
        answer(new Answer() {
            public void deliver(BasePurchasingObserver to) {
                to.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(USER_ID, receipts));
            }
        });
    }

    private interface Answer {
        void deliver(BasePurchasingObserver to);
    }

    /** Delivered on the main looper to the observer registered by then, if any. */
    private static void answer(final Answer answer) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                BasePurchasingObserver to;
                synchronized (PurchasingManager.class) {
                    to = observer;
                }
                if (to != null) {
                    answer.deliver(to);
                }
            }
        });
    }
}
