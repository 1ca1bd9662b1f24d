/*
 * Shared base for screens that sign the reader in or sell a document. On creation, and again in
 * onCollectionLoaded, it copies the application's current document into currentDocument. It then
 * classifies access in a fixed order: no document, free, has access, purchase, subscription. A
 * request made before the service is bound waits in pendingOperation until runPendingOperation
 * submits it. Loaded replies go to onServiceOperationFinished, while updated replies set
 * RESULT_LOGIN_ERROR and go to onServiceOperationFailed; both hooks are empty here.
 */
package com.lorsavia.android.HealthDataManagement.auth;

import android.os.Bundle;

import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaActivity;
import com.lorsavia.android.HealthDataManagement.service.json.ServiceRequest;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * Base of the sign-in, purchase and account screens. It holds the document the screen is about
 * (the application's current document), works out from a fresh collection whether the reader may
 * open it, and hands service replies on to onServiceOperationFinished / onServiceOperationFailed.
 */
public abstract class LoginActivity extends LorsaviaActivity {

    /** Result for the caller of checkAccess: the sign-in could not be validated. */
    public static final int RESULT_LOGIN_ERROR = 2;

    /** The document this screen is about; refreshDocument reads it from the application. */
    protected DocumentMetadata currentDocument;

    /** Why the reader may or may not open currentDocument, set by onCollectionLoaded; null without a document. */
    protected AccessChecker.AccessReason accessReason;

    /** A request that waits for the service connection, sent by runPendingOperation. */
    protected ServiceRequest pendingOperation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshDocument();
    }

    public LorsaviaApplication getApp() {
        return getLorsaviaApplication();
    }

    public void refreshDocument() {
        currentDocument = getApp().getCurrentDocument();
    }

    /** The document being bought on this screen. */
    public DocumentMetadata getPendingDocument() {
        return currentDocument;
    }

    /** Called once a collection reply is stored in the application: works out accessReason. */
    protected void onCollectionLoaded() {
        // Read again because the collection reply may have replaced the application's current
        // document object.
        refreshDocument();
        if (currentDocument == null) {
            accessReason = null;
        } else if (!AccessChecker.isProtected(currentDocument)) {
            accessReason = AccessChecker.AccessReason.FREE;
        } else if (AccessChecker.hasAccess(currentDocument)) {
            accessReason = AccessChecker.AccessReason.HAS_ACCESS;
        } else if (AccessChecker.allowsInAppPurchase(currentDocument)) {
            accessReason = AccessChecker.AccessReason.PURCHASE_REQUIRED;
        } else {
            accessReason = AccessChecker.AccessReason.SUBSCRIPTION_REQUIRED;
        }
    }

    protected boolean hasPendingOperation() {
        // Both must hold: a request made while no service is bound stays pending.
        return pendingOperation != null && service != null;
    }

    protected void runPendingOperation() {
        // The field is cleared before submitting, so a callback that runs during submitRequest
        // finds no request to send again. Check hasPendingOperation first, since service is used
        // unchecked.
        ServiceRequest operation = pendingOperation;
        pendingOperation = null;
        service.submitRequest(operation, this);
    }

    @Override
    public void onItemLoaded(WSBase item, int requestId) {
        onServiceOperationFinished(item, requestId);
    }

    @Override
    public void onItemUpdated(WSBase item, int requestId) {
        // The result is set before the subclass hook, so a subclass that finishes the screen
        // returns the error code to the caller of checkAccess unless it sets another result.
        setResult(RESULT_LOGIN_ERROR);
        onServiceOperationFailed(item, requestId);
    }

    protected void onServiceOperationFinished(WSBase result, int requestId) {
    }

    protected void onServiceOperationFailed(WSBase result, int requestId) {
    }
}
