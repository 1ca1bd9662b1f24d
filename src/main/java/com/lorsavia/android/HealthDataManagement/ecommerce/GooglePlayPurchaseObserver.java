/*
 * Handles in-app billing callbacks for a purchase screen: it logs each result, remembers the
 * document awaiting purchase after a successful "inapp" request, and finishes the activity when
 * the work is done. onRequestPurchaseResponse fills pendingDocument from an InAppPurchaseActivity
 * host. completePurchase later refreshes that screen and clears the field. A successful restore
 * sets a flag in the activity's private preferences and finishes the screen. A failed restore
 * shows a toast and hides the restore dialog. Status text passes through showPurchaseMessage and
 * logMessage into the debug log only, never onto the screen.
 */
package com.lorsavia.android.HealthDataManagement.ecommerce;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.widget.Toast;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.activities.InAppPurchaseActivity;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.webreader.util.AndroidBillingConsts.PurchaseState;
import com.lorsavia.webreader.util.AndroidBillingConsts.ResponseCode;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

public class GooglePlayPurchaseObserver extends BillingObserver {

    private Activity activity;
    private Handler handler;
    /**
     * Set only when a request response is RESULT_OK for an "inapp" item and the host is an
     * InAppPurchaseActivity. It is reset at the start of every request response and after
     * completePurchase handles it, so a non-null value tells completePurchase to refresh the
     * document.
     */
    private DocumentMetadata pendingDocument;
    
    private static final String TAG = "GooglePlayPurchaseObserver";
    /**
     * Preference key marking that restoring transactions finished; it lives in the activity-scoped
     * preferences from getPreferences, not in app-wide preferences.
     */
    private static final String DB_INITIALIZED_KEY = "db_initialized";

    public GooglePlayPurchaseObserver(Activity activity, Handler handler) {
        super(activity, handler);
        this.activity = activity;
        this.handler = handler;
        DebugLog.debug(TAG, "Activity " + this.activity + " Handler: " + handler);
    }
    
    @Override
    public void onBillingSupported(boolean supported, String type) {
        DebugLog.info(TAG, "supported: " + supported + " type: " + type);
        // A null type is treated the same as "inapp". The "subs" branch has no effect, and any
        // other type is ignored.
        if (type == null || type.equals("inapp")) {
            if (supported) {
                resetState();
            }
        } else if (type.equals("subs")) {
            
        }
    }
    
    /**
     * Logs the new purchase state of the item.
     */
    @Override
    public void onPurchaseStateChanged(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload) {
        DebugLog.info(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

        // With a payload the state and payload are split by a newline and tab, e.g. PURCHASED with
        // payload "abc" gives "PURCHASED\n\tabc".
        if (developerPayload == null) {
            showPurchaseMessage(itemId, purchaseState.toString());
        } else {
            showPurchaseMessage(itemId, purchaseState + "\n\t" + developerPayload);
        }
    }

    /**
     * Called when this item is requested
     */
    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, ResponseCode responseCode) {
        DebugLog.debug(TAG, "onRequestPurchaseResponse: " + request.mProductId + ": " + responseCode);
        // Cleared before the response code is checked, so a cancelled or failed request leaves
        // nothing pending for completePurchase to refresh.
        pendingDocument = null;
        if (responseCode == ResponseCode.RESULT_OK) {
            DebugLog.info(TAG, "purchase was successfully sent to server");
            showPurchaseMessage(request.mProductId, "sending purchase request " + activity);
            
            if (activity != null && activity instanceof InAppPurchaseActivity) {
                // purchase was successfully sent to server
                if (request.mItemType.equals("inapp")) {
                    pendingDocument = ((InAppPurchaseActivity)activity).getPendingDocument();
                } else {
                    activity.finish();
                }
            }
        } else if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
            DebugLog.info(TAG, "user canceled purchase");
            showPurchaseMessage(request.mProductId, "dismissed purchase dialog");
        } else {
            DebugLog.info(TAG, "purchase failed");
            showPurchaseMessage(request.mProductId, "request purchase returned " + responseCode);
        }
    }

    /**
     * Called with the result of a RestoreTransactions request.
     */
    @Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            ResponseCode responseCode) {
        if (responseCode == ResponseCode.RESULT_OK) {
            DebugLog.debug(TAG, "completed RestoreTransactions request");
            // Mark the purchase database as initialized.
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(DB_INITIALIZED_KEY, true);
            // commit writes synchronously, so the flag is stored before the activity is finished
            // below.
            edit.commit();
            if (activity != null && activity instanceof InAppPurchaseActivity) {
                activity.finish();
            }
        } else {
            DebugLog.debug(TAG, "RestoreTransactions error: " + responseCode);
            if (activity != null && activity instanceof InAppPurchaseActivity) {
                // On failure the screen stays open; a long toast is shown and the restore dialog
                // is hidden.
                Toast.makeText(activity, R.string.restore_failed, Toast.LENGTH_LONG).show();
                ((InAppPurchaseActivity)activity).hideRestoreDialog();
            }
        }
    }

    /**
     * Called when in-app billing is supported.
     */
    private void resetState() {
        
    }
    
    /**
     * Runs once the purchase is reported and the collection fetched again: after a successful
     * "inapp" request the screen takes up the refreshed document, and the pending one is cleared so
     * it is handled once. The activity is then finished even when nothing was pending.
     */
    @Override
    public void completePurchase() {
        if (activity != null) {
            if (pendingDocument != null && activity instanceof InAppPurchaseActivity) {
                ((InAppPurchaseActivity)activity).refreshDocument();
                pendingDocument = null;
            }
            activity.finish();
        }
    }
    
    /**
     * A trailing newline is added and the text is logged at warning level, whatever the purchase
     * outcome.
     */
    private void logMessage(CharSequence message) {
        SpannableStringBuilder text = new SpannableStringBuilder(message);
        text.append('\n');

        DebugLog.warning(TAG, text.toString());
    }

    private void showPurchaseMessage(String itemId, String message) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        // The item id is bolded through HTML, but logMessage calls toString, which drops the
        // styling, so the log shows plain "itemId: message".
        text.append(Html.fromHtml("<b>" + itemId + "</b>: "));
        text.append(message);
        logMessage(text);
    }
}
