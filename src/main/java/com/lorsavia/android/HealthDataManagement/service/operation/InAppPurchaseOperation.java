/*
 * Builds the requests that report store purchases to the in-app purchase endpoint: a full
 * purchase, a purchase given only by signed data and signature, a restore and a validation. Each
 * factory starts from the default parameters plus the auth parameters from AccessChecker, adds the
 * receipt fields it has, and sets the store value from the application's store check before
 * building the URL. The constructor marks every instance non-cacheable, non-retryable and
 * encrypted, and the reply is mapped into PurchaseMetadata. Restore and validate differ in their
 * mode value and in how a missing transaction id is handled.
 */
package com.lorsavia.android.HealthDataManagement.service.operation;

import android.content.Context;

import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.JsonServiceHandler;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.webreader.view.data.response.PurchaseMetadata;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;

public class InAppPurchaseOperation extends JsonServiceOperation {
    private static final String TAG = "WSInAppPurchaseOperation";
    
    private static final String ENDPOINT = "WSInAppPurchase.json";
    
    /**
     * Parameter names shared by the factories; changing one changes the name the server receives
     * from each request that uses it.
     */
    private static final String SIGNED_DATA = "signedData";
    private static final String SIGNATURE = "signature";
    private static final String PRODUCT_ID = "productId";
    private static final String TRANSACTION_ID = "transactionId";
    private static final String STORE = "store";
    private static final String USER_ID = "userId";
    private static final String TRANSACTION_DATE = "transactionDate";
    private static final String PURCHASE_REQUEST = "PurchaseRequest";
    
    private static final Class PURCHASE_METADATA_CLASS = PurchaseMetadata.class;
    
    public InAppPurchaseOperation(Context context, LorsaviaService service, ServiceCallback delegate) {
        super(service, 12);
        this.handler = new JsonServiceHandler(delegate, PURCHASE_METADATA_CLASS);
        setCacheable(false);
        setRetryable(false);
        setEncrypted(true);
    }
    
    public static InAppPurchaseOperation createPurchase(Context context, LorsaviaService service, 
            ServiceCallback delegate, String signedData, String signature, String productId,
                String transactionId, String userId, Date transactionDate) {
        InAppPurchaseOperation op;

        op = new InAppPurchaseOperation(context, service, delegate);
        
        // Only the full purchase sets a request name and, further down, marks the request for
        // POST.
        op.requestName=PURCHASE_REQUEST;
        
        Map<String, String> params = AccessChecker.addAuthParams(op.getParams());
        
        // Signed data must be a JSON object unless this is the Amazon store
        if (LorsaviaApplication.isAmazonStore() ||
                signedData != null &&
                signedData.startsWith("{") &&
                signedData.endsWith("}")) {
            params.put(SIGNED_DATA, signedData);
        } else {
            DebugLog.error(TAG, "not valid json "+signedData);
        }
        DebugLog.debug(TAG, "signature: " + signature);
        params.put(SIGNATURE, signature);
        if (productId != null) {
            params.put(PRODUCT_ID, productId);
        }
        
        // A missing id is replaced by a generated one, so a purchase request always carries
        // transactionId.
        if (transactionId == null) {
            transactionId = generateTransactionId();
        }
        
        params.put(TRANSACTION_ID, transactionId);
        
        if (LorsaviaApplication.isAmazonStore()) {    
            params.put(STORE, "amazon");
        } else {
            params.put(STORE, "google");
        }
        
        if (userId != null) {
            params.put(USER_ID, userId);
        }
        // With no date the current time is used, so a purchase always sends transactionDate;
        // restore and validate leave it out when null.
        if (transactionDate == null) {
            transactionDate = new Date(); 
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String tDate = dateFormat.format(transactionDate);
        // The formatted date holds a space and colons, which URLEncoder turns into "+" and "%3A",
        // e.g. "12:30:05" becomes "12%3A30%3A05".
        params.put(TRANSACTION_DATE, URLEncoder.encode(tDate));
        
        op.url = buildUrl(context, ENDPOINT, null, params);
        op.postRequired = true;
        
        return op;
    }

    /**
     * Puts signedData and signature in as given, with no null or JSON check, and adds no
     * transaction id, date or mode, nor POST.
     */
    public static InAppPurchaseOperation createSignedPurchase(Context context, LorsaviaService service, 
            ServiceCallback delegate, String signedData, String signature) {
        InAppPurchaseOperation op;

        op = new InAppPurchaseOperation(context, service, delegate);
        
        Map<String, String> params = AccessChecker.addAuthParams(op.getParams());
        
        DebugLog.debug(TAG, "signedData: " + signedData);
        params.put(SIGNED_DATA, signedData);
        DebugLog.debug(TAG, "signature: " + signature);
        params.put(SIGNATURE, signature);
        
        if (LorsaviaApplication.isAmazonStore()) {    
            params.put(STORE, "amazon");
        } else {
            params.put(STORE, "google");
        }
        op.url = buildUrl(context, ENDPOINT, null, params);
        
        return op;
    }

    /**
     * Like the full purchase but adds each receipt field only when non-null and sends mode
     * "restore"; a missing transaction id is still generated, while a missing date is left out.
     */
    public static InAppPurchaseOperation createRestore(Context context, LorsaviaService service, 
            ServiceCallback delegate, String signedData, String signature, String productId,
                String transactionId, Date transactionDate) {
        InAppPurchaseOperation op;

        op = new InAppPurchaseOperation(context, service, delegate);
        Map<String, String> paramsSrc = op.getParams();
        DebugLog.debug(TAG, "signedData: " + signedData);
        
        Map<String, String> params = AccessChecker.addAuthParams(paramsSrc);
        
        if (signedData != null) {
            params.put(SIGNED_DATA, signedData);
        }
        if (signature != null) {
            DebugLog.debug(TAG, "signature: " + signature);
            params.put(SIGNATURE, signature);
        }
        if (productId != null) {
            params.put(PRODUCT_ID, productId);
        }
        
        if (transactionId == null) {
            transactionId = generateTransactionId();
        }
        
        params.put(TRANSACTION_ID, transactionId);        
            
        if (LorsaviaApplication.isAmazonStore()) {    
            params.put(STORE, "amazon");
        } else {
            params.put(STORE, "google");
        }
        if (transactionDate != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String tDate = dateFormat.format(transactionDate);
            params.put(TRANSACTION_DATE, URLEncoder.encode(tDate));
        }
        
        params.put("mode", "restore");
        op.url = buildUrl(context, ENDPOINT, null, params);
        
        return op;
    }
    
    /**
     * Same as restore except mode "validate" and a null transaction id is left out rather than
     * generated, so a validation can be sent without transactionId.
     */
    public static InAppPurchaseOperation createValidate(Context context, LorsaviaService service, 
            ServiceCallback delegate, String signedData, String signature, String productId,
            String transactionId, Date transactionDate) {
        InAppPurchaseOperation op;

        op = new InAppPurchaseOperation(context, service, delegate);
        Map<String, String> paramsSrc = op.getParams();
        DebugLog.debug(TAG, "signedData: " + signedData);
        
        Map<String, String> params = AccessChecker.addAuthParams(paramsSrc);
        
        if (signedData != null) {
            params.put(SIGNED_DATA, signedData);
        }
        if (signature != null) {
            DebugLog.debug(TAG, "signature: " + signature);
            params.put(SIGNATURE, signature);
        }
        if (productId != null) {
            params.put(PRODUCT_ID, productId);
        }
        
        if (transactionId != null) {
            params.put(TRANSACTION_ID, transactionId);     
        }
            
        if (LorsaviaApplication.isAmazonStore()) {    
            params.put(STORE, "amazon");
        } else {
            params.put(STORE, "google");
        }
        if (transactionDate != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String tDate = dateFormat.format(transactionDate);
            params.put(TRANSACTION_DATE, URLEncoder.encode(tDate));
        }
        
        params.put("mode", "validate");
        op.url = buildUrl(context, ENDPOINT, null, params);
        
        return op;
    }
    
    /**
     * Builds "rnd" followed by the decimal text of a random int, which may be negative, e.g.
     * "rnd-2041" or "rnd77".
     */
    private static String generateTransactionId() {
        String transaction_id = "rnd" + (new Random()).nextInt();     
        
        if (transaction_id.length() > 255) {
            transaction_id = transaction_id.substring(0, 255);
        }
        DebugLog.debug(TAG, "randomTransactionId: " + transaction_id);
        return transaction_id;
    }
}
