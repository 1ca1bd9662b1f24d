// Stand-in for the Google Play store's in-app billing service, a host this machine lacks.
// It takes no payment: every purchase is answered as not bought (the user left the store's
// checkout) and a restore finds nothing owned, unless a test's own call to setPaid has marked
// that product paid. A paid product is confirmed with signed purchase data and a signature text.
// Answers arrive later on the main looper, as the store's broadcasts would.
package com.android.vending.billing;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Stand-in billing store: unpaid unless a test marked the product paid. */
public final class BillingStore {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int PURCHASED = 0;

    /** What the store answers to; called on the main looper. */
    public interface Listener {
        void onBillingSupported(boolean supported, String itemType);

        void onResponseCode(long requestId, int responseCode);

        void onPurchaseStateChanged(String signedData, String signature);
    }

    private static final Set<String> paid = new HashSet<String>();
    private static long nextRequestId = 1;

    private BillingStore() {
    }

    /** Test only: whether the store takes payment for productId (and a restore finds it owned). */
    public static synchronized void setPaid(String productId, boolean isPaid) {
        if (isPaid) {
            paid.add(productId);
        } else {
            paid.remove(productId);
        }
    }

    public static void checkBillingSupported(final String itemType, final Listener listener) {
        // Always answers supported, whatever the item type, whereas the Play store can refuse a
        // type such as subscriptions.
        post(new Runnable() {
            public void run() {
                listener.onBillingSupported(true, itemType);
            }
        });
    }

    /**
     * No checkout is opened: the Play store hands back a pending intent for its checkout screen,
     * but here the answer comes straight from the paid set.
     */
    public static long requestPurchase(final String productId, String itemType,
            final String developerPayload, final Long nonce, final Listener listener) {
        final long requestId = nextRequestId();
        final boolean bought = isPaid(productId);
        post(new Runnable() {
            public void run() {
                if (!bought) {
                    listener.onResponseCode(requestId, RESULT_USER_CANCELED);
                    return;
                }
                listener.onResponseCode(requestId, RESULT_OK);
                String signedData = signedData(productId, developerPayload, nonce);
                listener.onPurchaseStateChanged(signedData, sign(signedData));
            }
        });
        return requestId;
    }

    /** Confirms again every product owned, then answers the restore request. */
    public static long restoreTransactions(final Long nonce, final Listener listener) {
        final long requestId = nextRequestId();
        final List<String> owned;
        synchronized (BillingStore.class) {
            owned = new ArrayList<String>(paid);
        }
        post(new Runnable() {
            public void run() {
                for (String productId : owned) {
                    String signedData = signedData(productId, null, nonce);
                    listener.onPurchaseStateChanged(signedData, sign(signedData));
                }
                listener.onResponseCode(requestId, RESULT_OK);
            }
        });
        return requestId;
    }

    private static synchronized boolean isPaid(String productId) {
        return paid.contains(productId);
    }

    private static synchronized long nextRequestId() {
        return nextRequestId++;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static String signedData(String productId, String developerPayload, Long nonce) {
        try {
            JSONObject order = new JSONObject();
            order.put("orderId", UUID.randomUUID().toString());
            order.put("productId", productId);
            order.put("purchaseState", PURCHASED);
            order.put("purchaseTime", System.currentTimeMillis());
            if (developerPayload != null) {
                order.put("developerPayload", developerPayload);
            }
            // As the store signs it: the request's nonce and the list of orders it confirms.
            JSONObject data = new JSONObject();
            if (nonce != null) {
                data.put("nonce", nonce.longValue());
            }
            return data.put("orders", new JSONArray().put(order)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A digest of the signed data; the server, not the app, judges it. */
    private static String sign(String signedData) {
        try {
            // The Play store signs with its private RSA key and apps check it as SHA1withRSA; here
            // the signature is a plain SHA-256 digest of the data.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signedData.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
