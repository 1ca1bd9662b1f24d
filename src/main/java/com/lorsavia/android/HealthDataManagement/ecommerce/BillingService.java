/*
 * Connects to the billing store for purchase and restore requests. Each request id the store
 * returns is kept with its request in sentPurchases or sentRestores, so the store's later response
 * code can be matched, removed and passed to PurchaseObserverHelper. Signed purchase data is
 * parsed order by order, and every readable order is announced to the observer. A PURCHASED order
 * becomes a purchase report when its product is marked in purchasing, and a restore report
 * otherwise; the server's replies go to the callback set through PurchaseManager.prepareBilling.
 */
package com.lorsavia.android.HealthDataManagement.ecommerce;

import android.content.Context;
import android.net.Uri;

import com.android.vending.billing.BillingStore;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.operation.InAppPurchaseOperation;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.webreader.util.AndroidBillingConsts.PurchaseState;
import com.lorsavia.webreader.util.AndroidBillingConsts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Google Play in-app billing (version 2 style). Requests go to the store (here the BillingStore
 * stand-in, since the store is not on this machine); its answers are routed to the registered
 * observer through PurchaseObserverHelper. A purchase the store confirms as bought is reported to
 * the server with its signed data and signature, and then the observer completes it; purchases
 * the store confirms without a request of ours (a restore) are reported as restores.
 */
public class BillingService {

    private static final String TAG = "BillingService";

    /** A purchase request sent to the store. */
    public static class RequestPurchase {
        public final String mProductId;
        public final String mItemType;

        RequestPurchase(String productId, String itemType) {
            mProductId = productId;
            mItemType = itemType;
        }
    }

    /** A request to the store to confirm again everything this user owns. */
    public static class RestoreTransactions {
    }

    private final Context context;
    private ServiceCallback callback;
    /**
     * Request id to the purchase request it answers; the entry is removed when the store's
     * response code for that id arrives.
     */
    private final Map<Long, RequestPurchase> sentPurchases = new HashMap<Long, RequestPurchase>();
    private final Map<Long, RestoreTransactions> sentRestores = new HashMap<Long, RestoreTransactions>();
    /** Products with a purchase request under way. */
    private final Set<String> purchasing = new HashSet<String>();

    private final BillingStore.Listener store = new BillingStore.Listener() {
        public void onBillingSupported(boolean supported, String itemType) {
            PurchaseObserverHelper.billingSupported(supported, itemType);
        }

        public void onResponseCode(long requestId, int responseCode) {
            ResponseCode code = ResponseCode.valueOf(responseCode);
            RequestPurchase request = sentPurchases.remove(requestId);
            if (request != null) {
                // A request that did not succeed frees its product, so a later confirmation of
                // that product is treated as a restore; on RESULT_OK the mark stays until the
                // order is confirmed.
                if (code != ResponseCode.RESULT_OK) {
                    purchasing.remove(request.mProductId);
                }
                PurchaseObserverHelper.requestPurchaseResponse(request, code);
            }
            // An id found in neither map, such as one already answered, is ignored.
            RestoreTransactions restore = sentRestores.remove(requestId);
            if (restore != null) {
                PurchaseObserverHelper.restoreTransactionsResponse(restore, code);
            }
        }

        public void onPurchaseStateChanged(String signedData, String signature) {
            purchaseStateChanged(signedData, signature);
        }
    };

    BillingService(Context context) {
        this.context = context;
        // Support for "inapp" items is checked as soon as the service is made; the answer reaches
        // observers through PurchaseObserverHelper.billingSupported.
        BillingStore.checkBillingSupported("inapp", store);
    }

    /** The screen the server's replies to purchase reports go to. */
    void setCallback(ServiceCallback callback) {
        this.callback = callback;
    }

    /** Asks the store to sell productId; itemType is "inapp" or "subs". False when there is nothing to buy. */
    public boolean requestPurchase(String productId, String itemType, String developerPayload) {
        // A null product id, which getProductId gives for a document not sold that way, sends
        // nothing to the store.
        if (productId == null) {
            DebugLog.warning(TAG, "no product to buy");
            return false;
        }
        long requestId = BillingStore.requestPurchase(productId, itemType, developerPayload,
                PurchaseManager.getInstance().getNonce(), store);
        sentPurchases.put(requestId, new RequestPurchase(productId, itemType));
        // Marking the product here is what later makes its PURCHASED order a purchase report
        // rather than a restore.
        purchasing.add(productId);
        return true;
    }

    public boolean restoreTransactions() {
        long requestId = BillingStore.restoreTransactions(PurchaseManager.getInstance().getNonce(), store);
        sentRestores.put(requestId, new RestoreTransactions());
        // Always returns true; the outcome arrives later as a response code and as purchase state
        // changes.
        return true;
    }

    /** The signed data holds the request's nonce and the orders the store confirms. */
    private void purchaseStateChanged(String signedData, String signature) {
        try {
            // Each order is handled on its own, so an unreadable order is logged in orderChanged
            // without stopping the others, while a missing orders array drops the whole message.
            JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
            for (int i = 0; i < orders.length(); i++) {
                orderChanged(orders.getJSONObject(i), signedData, signature);
            }
        } catch (JSONException e) {
            DebugLog.error(TAG, "unreadable purchase data: " + signedData);
        }
    }

    private void orderChanged(JSONObject order, final String signedData, final String signature) {
        final String productId;
        final String orderId;
        final PurchaseState state;
        final long purchaseTime;
        try {
            productId = order.getString("productId");
            // A missing orderId or developerPayload gives null; a missing purchaseTime gives 0.
            orderId = order.optString("orderId", null);
            state = PurchaseState.valueOf(order.getInt("purchaseState"));
            purchaseTime = order.optLong("purchaseTime");
            // Observers hear of every readable order, in any state, always with quantity 1, before
            // any report is sent.
            PurchaseObserverHelper.purchaseStateChanged(state, productId, 1, purchaseTime,
                    order.optString("developerPayload", null));
        } catch (JSONException e) {
            DebugLog.error(TAG, "unreadable purchase data: " + signedData);
            return;
        }
        // Orders in any other state stop here; only bought ones reach the server.
        if (state != PurchaseState.PURCHASED) {
            return;
        }
        PurchaseManager manager = PurchaseManager.getInstance();
        // remove both tests the mark and clears it, so a second confirmation of the same product
        // is reported as a restore.
        if (purchasing.remove(productId)) {
            // A null service makes PurchaseManager use the one it stored; the Runnable tells
            // observers the purchase is complete once the server has replied and the collection
            // has been fetched again.
            manager.report(callback, null, new Runnable() {
                public void run() {
                    PurchaseObserverHelper.purchaseCompleted();
                }
            }, new PurchaseManager.Report() {
                public InAppPurchaseOperation create(ServiceCallback delegate, LorsaviaService service) {
                    // A purchase sends the whole signed data and signature, each URL-encoded.
                    return InAppPurchaseOperation.createSignedPurchase(context, service, delegate,
                            Uri.encode(signedData), Uri.encode(signature));
                }
            });
        } else {
            manager.report(callback, null, null, new PurchaseManager.Report() {
                public InAppPurchaseOperation create(ServiceCallback delegate, LorsaviaService service) {
                    // A restore also sends the product id, order id and purchase time; a missing
                    // time gives new Date(0).
                    return InAppPurchaseOperation.createRestore(context, service, delegate,
                            Uri.encode(signedData), Uri.encode(signature),
                            productId, orderId, new Date(purchaseTime));
                }
            });
        }
    }
}
