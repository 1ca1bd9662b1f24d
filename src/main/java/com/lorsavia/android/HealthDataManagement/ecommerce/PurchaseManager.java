/*
 * Holds the app-wide selling state in one lazily made instance: the product table per document,
 * the server nonce, the last known service and the single BillingService. purchase picks the
 * store: Amazon purchases go straight to PurchasingManager, and all others go through
 * prepareBilling and requestPurchase. Both stores send their server reports through report, which
 * wraps each in a PurchaseReply. That reply forwards the server's answer, asks for the collection
 * again, and on the collection's reply refreshes the current document and runs onAccepted.
 * pendingReplies keeps each PurchaseReply alive until it finishes.
 */
package com.lorsavia.android.HealthDataManagement.ecommerce;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaActivity;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.operation.CollectionOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.InAppProductListOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.InAppPurchaseOperation;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's side of in-app selling: the products on sale per document (from the server's product
 * list), purchases through Google Play billing or the Amazon appstore, and the reports of store
 * purchases to the server, whose collection reply alone grants access.
 */
public class PurchaseManager {

    private static final String TAG = "PurchaseManager";
    private static PurchaseManager instance;

    /** Document id to product type ("subscription" / "single_issue") to store product id. */
    private Map<String, Map<String, String>> documentData;
    private Long nonce;
    private LorsaviaService service;
    private BillingService billingService;
    /** Server replies still owed; kept here because the service holds its callbacks weakly. */
    private final Set<PurchaseReply> pendingReplies = new HashSet<PurchaseReply>();

    public static synchronized PurchaseManager getInstance() {
        // Synchronized so two threads asking at the same time cannot make two instances; the
        // instance is never replaced once made.
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    /** Asks the server for the products on sale; the reply (11) goes to callback. */
    public void loadProducts(LorsaviaService service, ServiceCallback callback, Context context) {
        // Without a service the request is only logged, and the callback gets no reply at all.
        if (service == null) {
            DebugLog.warning(TAG, "no service: products not requested");
            return;
        }
        service.submitRequest(InAppProductListOperation.create(context, service, callback), callback);
    }

    /** The activity that also hears of purchase results (the library, to show new access). */
    public void attach(Activity activity) {
        // Stored on the application rather than here; PurchaseReply reads it again for each reply.
        LorsaviaApplication.getInstance().setListenerActivity(activity);
    }

    public void setDocumentData(Map<String, Map<String, String>> documentData) {
        this.documentData = documentData;
    }

    /** The server's nonce, sent with billing requests and returned inside the store's signed data. */
    public void setNonce(Long nonce) {
        this.nonce = nonce;
    }

    Long getNonce() {
        return nonce;
    }

    public boolean hasProducts() {
        // An empty table counts as no products, the same as none loaded.
        return documentData != null && !documentData.isEmpty();
    }

    /** The store product id of that type for doc, or null when the document is not sold that way. */
    public String getProductId(DocumentMetadata doc, String type) {
        if (doc == null || documentData == null) {
            return null;
        }
        // Keys are document ids as strings. Example: document 42 with type "single_issue" looks up
        // documentData.get("42").get("single_issue").
        Map<String, String> products = documentData.get(String.valueOf(doc.getDocumentId()));
        return products == null ? null : products.get(type);
    }

    public void initiateAmazonPurchase(String sku) {
        if (sku == null) {
            DebugLog.warning(TAG, "no product to buy");
            return;
        }
        // The store's answer arrives later through an Amazon purchasing observer such as
        // AmazonPurchaseObserver, not here.
        PurchasingManager.initiatePurchaseRequest(sku);
    }

    /** Buys doc's product of type ("subscription" or "single_issue") in this app's store. */
    public void purchase(LorsaviaActivity activity, DocumentMetadata doc, String type) {
        String productId = getProductId(doc, type);
        // A null productId is not checked here; both paths log it and send nothing.
        if (LorsaviaApplication.isAmazonStore()) {
            initiateAmazonPurchase(productId);
        } else {
            // The activity is passed as the reply callback and the observer is null, so any
            // observer registered earlier keeps receiving store answers; "subscription" is asked
            // as "subs" and every other type as "inapp".
            prepareBilling(null, new Handler(), activity, activity.getApplicationContext(), activity.getService())
                    .requestPurchase(productId, "subscription".equals(type) ? "subs" : "inapp", null);
        }
    }

    /**
     * The Google Play billing connection, made once and reused. A non-null observer is registered
     * for the store's answers (each runs on the observer's own handler, so handler is not needed
     * here); the server's replies to purchase reports go to callback.
     */
    public BillingService prepareBilling(BillingObserver observer, Handler handler, ServiceCallback callback,
            Context context, LorsaviaService service) {
        if (observer != null) {
            PurchaseObserverHelper.register(observer);
        }
        // A null service leaves the stored one in place rather than clearing it.
        if (service != null) {
            this.service = service;
        }
        if (billingService == null) {
            // Only the application context is kept, so the billing service holds no reference to
            // the screen that made it.
            billingService = new BillingService(context.getApplicationContext());
        }
        // The callback is replaced on every call, so only the latest screen gets replies to later
        // reports.
        billingService.setCallback(callback);
        return billingService;
    }

    public void setService(LorsaviaService service) {
        this.service = service;
    }

    /** Lets go of the billing connection and the screen's observer. Reports under way still finish. */
    public void release() {
        // The next prepareBilling builds a fresh BillingService with empty request records.
        billingService = null;
        PurchaseObserverHelper.unregister();
    }

    /** Builds a purchase report whose reply goes to the given delegate. */
    interface Report {
        InAppPurchaseOperation create(ServiceCallback delegate, LorsaviaService service);
    }

    /**
     * Sends a purchase report (12). Its reply goes to screen and to the attached activity; then the
     * collection is fetched again into the application, so access reflects the purchase, and
     * onAccepted runs. False when no service is bound and nothing was sent.
     */
    boolean report(ServiceCallback screen, LorsaviaService via, Runnable onAccepted, Report report) {
        // The given service wins; otherwise the last one given to prepareBilling or setService is
        // used.
        LorsaviaService to = via != null ? via : service;
        if (to == null) {
            DebugLog.error(TAG, "no service: purchase not reported");
            return false;
        }
        // The reply is added to pendingReplies before the request is submitted, so it is already
        // held if the reply arrives before submitRequest returns.
        PurchaseReply reply = new PurchaseReply(screen, to, onAccepted);
        synchronized (pendingReplies) {
            pendingReplies.add(reply);
        }
        // The same PurchaseReply is both the operation's delegate and the receiver of the request.
        to.submitRequest(report.create(reply, to), reply);
        return true;
    }

    /**
     * Swaps in the fresh copy of the current document; the collection's own handler has already
     * stored the collection on the application.
     */
    private static void refreshCollection(CollectionMetadata collection) {
        LorsaviaApplication app = LorsaviaApplication.getInstance();
        DocumentMetadata current = app.getCurrentDocument();
        // With no current document nothing changes; if ids repeat, every match is set in turn and
        // the last one stays.
        if (current != null && collection.getDocuments() != null) {
            for (DocumentMetadata doc : collection.getDocuments()) {
                if (doc.getDocumentId() == current.getDocumentId()) {
                    app.setCurrentDocument(doc);
                }
            }
        }
    }

    private static boolean isGone(Object callback) {
        // Finishing or destroyed activities get no replies; a callback that is not an Activity
        // always counts as present.
        return callback instanceof Activity
                && (((Activity) callback).isFinishing() || ((Activity) callback).isDestroyed());
    }

    /** Hears the server's reply to one purchase report, then to the collection fetched after it. */
    private class PurchaseReply implements ServiceCallback {
        private final ServiceCallback screen;
        private final LorsaviaService via;
        private final Runnable onAccepted;

        PurchaseReply(ServiceCallback screen, LorsaviaService via, Runnable onAccepted) {
            this.screen = screen;
            this.via = via;
            this.onAccepted = onAccepted;
        }

        public void onServiceConnected() {
        }

        public void onServiceDisconnected() {
        }

        public void onItemLoaded(WSBase item, int requestId) {
            // Request id 2 ends the sequence: a CollectionMetadata item refreshes the current
            // document, and done then runs whatever the item type.
            if (requestId == 2) {
                if (item instanceof CollectionMetadata) {
                    refreshCollection((CollectionMetadata) item);
                }
                done();
                return;
            }
            // The reply goes first to the screen, then to the attached listener activity unless it
            // is that same screen, so no one hears it twice.
            if (screen != null && !isGone(screen)) {
                screen.onItemLoaded(item, requestId);
            }
            Activity listener = LorsaviaApplication.getInstance().getListenerActivity();
            if (listener instanceof ServiceCallback && listener != screen && !isGone(listener)) {
                ((ServiceCallback) listener).onItemLoaded(item, requestId);
            }
            // The collection is fetched again with this object as callback, so its reply comes
            // back to this same PurchaseReply.
            via.submitRequest(CollectionOperation.create(LorsaviaApplication.getAppContext(), via, this), this);
        }

        public void onItemUpdated(WSBase item, int requestId) {
            // A failure with request id 2 still ends the sequence and runs onAccepted, but the
            // current document is not refreshed.
            if (requestId == 2) {
                done();
                return;
            }
            // Any other failure goes only to the screen, not to the listener, and onAccepted never
            // runs.
            DebugLog.error(TAG, "purchase report failed");
            if (screen != null && !isGone(screen)) {
                screen.onItemUpdated(item, requestId);
            }
            // Dropped from pendingReplies here, so nothing in this manager holds it after the
            // failure.
            synchronized (pendingReplies) {
                pendingReplies.remove(this);
            }
        }

        private void done() {
            synchronized (pendingReplies) {
                pendingReplies.remove(this);
            }
            // onAccepted runs on whichever thread delivered the reply; for a billing purchase it
            // calls PurchaseObserverHelper.purchaseCompleted.
            if (onAccepted != null) {
                onAccepted.run();
            }
        }
    }
}
