/*
 * Turns Amazon appstore purchasing callbacks into purchase reports to the server. A successful
 * purchase response becomes a purchase report that carries the user id; each receipt in a purchase
 * updates response becomes a restore report without it. Every report goes through report, which
 * skips purchase tokens already in the static reported set and adds a token only after
 * PurchaseManager has accepted the report for sending. Replies go to the activity when it is a
 * ServiceCallback; the service used is the one given or, failing that, the activity's bound one.
 */
package com.lorsavia.android.HealthDataManagement.ecommerce;

import android.app.Activity;
import android.net.Uri;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaActivity;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.operation.InAppPurchaseOperation;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Hears the Amazon appstore for a screen. A purchase the store completes is reported to the
 * server (store=amazon) with its receipt; receipts found by a purchase updates request are
 * reported as restores, each once per run of the app. The server's replies go to the screen.
 */
public class AmazonPurchaseObserver extends BasePurchasingObserver {

    private static final String TAG = "AmazonPurchaseObserver";
    /** Purchase tokens already reported in this run, so repeated updates send nothing new. */
    private static final Set<String> reported = new HashSet<String>();

    private final Activity activity;
    private LorsaviaService service;
    private String userId;

    public AmazonPurchaseObserver(Activity activity, LorsaviaService service) {
        super(activity);
        this.activity = activity;
        this.service = service;
    }

    public void setService(LorsaviaService service) {
        this.service = service;
    }

    /** Asks the store for everything this user owns. */
    public void requestPurchaseUpdates() {
        PurchasingManager.initiatePurchaseUpdatesRequest();
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse response) {
        // Stored for the next purchase report; purchase and updates responses also overwrite it.
        userId = response.getUserId();
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        userId = response.getUserId();
        // Any status other than SUCCESSFUL is only logged: nothing is reported and no token is
        // marked.
        if (response.getPurchaseRequestStatus() != PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            DebugLog.info(TAG, "purchase not completed: " + response.getPurchaseRequestStatus());
            return;
        }
        final Receipt receipt = response.getReceipt();
        // Copied into a final local, so the report uses this response's user id even if a later
        // response changes the field first.
        final String user = userId;
        report(receipt, new PurchaseManager.Report() {
            public InAppPurchaseOperation create(ServiceCallback delegate, LorsaviaService service) {
                return InAppPurchaseOperation.createPurchase(activity, service, delegate,
                        Uri.encode(receipt.getPurchaseToken()), null, receipt.getSku(),
                        null, user, null);
            }
        });
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        userId = response.getUserId();
        // Restore reports pass no user id, unlike purchase reports, even though userId was just
        // updated.
        for (final Receipt receipt : response.getReceipts()) {
            report(receipt, new PurchaseManager.Report() {
                public InAppPurchaseOperation create(ServiceCallback delegate, LorsaviaService service) {
                    return InAppPurchaseOperation.createRestore(activity, service, delegate,
                            Uri.encode(receipt.getPurchaseToken()), null, receipt.getSku(),
                            null, null);
                }
            });
        }
    }

    private void report(Receipt receipt, PurchaseManager.Report report) {
        // Only the lookup is locked, and the token is added after the report is accepted, so a
        // receipt whose report could not be sent is tried again on a later response.
        synchronized (reported) {
            if (reported.contains(receipt.getPurchaseToken())) {
                return;
            }
        }
        ServiceCallback screen = activity instanceof ServiceCallback ? (ServiceCallback) activity : null;
        // Without a service of its own (the library's observer is made before the bind), the
        // screen's bound service sends the report.
        LorsaviaService via = service != null || !(activity instanceof LorsaviaActivity) ? service
                : ((LorsaviaActivity) activity).getService();
        if (PurchaseManager.getInstance().report(screen, via, null, report)) {
            synchronized (reported) {
                reported.add(receipt.getPurchaseToken());
            }
        }
    }
}
