/*
 * Decides whether the reader may open a document, and sends the reader to a sign-in, purchase or
 * account screen when not. hasAccess treats an unprotected document as open, then trusts the
 * document's own flag, and last looks the document up by id in the application's stored
 * collection, so a fresh collection reply can grant access to an older document object. Sign-in
 * state comes from the application's auth info, while addAuthParams sends the phone id and
 * subscriber id. checkAccess stores the document as the application's current document before
 * starting a screen, because those screens read it from there.
 */
package com.lorsavia.android.HealthDataManagement.auth;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.activities.InAppPurchaseActivity;
import com.lorsavia.android.HealthDataManagement.activities.ManageAccountActivity;
import com.lorsavia.android.HealthDataManagement.activities.SubMgmtLoginActivity;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import java.util.List;
import java.util.Map;

/**
 * Who the reader is and what the reader may open. Access comes only from the server: the
 * collection reply says of each document whether this subscriber has access to it. A document
 * that needs neither a subscription nor a purchase is free.
 */
public class AccessChecker {

    /** Request code of the sign-in or purchase screen that checkAccess starts. */
    public static final int LOGIN_REQUEST = 12312;

    /** Why the reader may or may not open a document. */
    public enum AccessReason {
        FREE,
        HAS_ACCESS,
        SUBSCRIPTION_REQUIRED,
        PURCHASE_REQUIRED
    }

    /** The device id the server knows this reader's device by. */
    public static String getPhoneId() {
        // Reads through the application context, so callers need no Activity.
        return Settings.Secure.getString(LorsaviaApplication.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /** Adds who asks (phoneId, and subscriberId when known) to the given map and returns it. */
    public static Map<String, String> addAuthParams(Map<String, String> params) {
        // params is changed in place and returned, so calls can be chained; an existing phoneId or
        // subscriberId entry is overwritten.
        params.put("phoneId", getPhoneId());
        String subscriberId = LorsaviaApplication.getInstance().getSubscriberId();
        // Without a stored subscriber id the key is left out rather than sent empty, so an
        // anonymous reader is identified by phoneId alone.
        if (!StringUtils.isEmpty(subscriberId)) {
            params.put("subscriberId", subscriberId);
        }
        return params;
    }

    public static boolean requiresSubscription(DocumentMetadata doc) {
        // A null document counts as neither case, so isProtected(null) is false; hasAccess rejects
        // null before it asks isProtected.
        return doc != null && doc.isRequiresSubscription();
    }

    public static boolean allowsInAppPurchase(DocumentMetadata doc) {
        return doc != null && doc.isAllowsInAppPurchase();
    }

    /** A document that needs a subscription or a purchase. */
    public static boolean isProtected(DocumentMetadata doc) {
        return requiresSubscription(doc) || allowsInAppPurchase(doc);
    }

    /**
     * True when the reader may open the whole document: it is free, or the server said this
     * subscriber has access to it, in the document's own reply or in the application's latest
     * collection reply.
     */
    public static boolean hasAccess(DocumentMetadata doc) {
        if (doc == null) {
            return false;
        }
        // Order matters: an unprotected document is open whatever its flag says. Example:
        // requiresSubscription true and hasAccess false on this copy, but true on the stored
        // collection's copy with the same id, gives true.
        if (!isProtected(doc) || doc.isHasAccess()) {
            return true;
        }
        DocumentMetadata latest = findInCollection(doc);
        return latest != null && latest.isHasAccess();
    }

    /** A subscription document the reader has access to. */
    public static boolean hasSubscription(DocumentMetadata doc) {
        return requiresSubscription(doc) && hasAccess(doc);
    }

    /** The collection lets readers subscribe; with allowAnonymous false only a signed-in reader counts. */
    public static boolean canSubscribe(CollectionMetadata collection, boolean allowAnonymous) {
        return collection != null && collection.isCanSubscribe() && isSignedIn(allowAnonymous);
    }

    /** The collection sells in the app; with allowAnonymous false only to a signed-in reader. */
    public static boolean isPurchasingEnabled(CollectionMetadata collection, boolean allowAnonymous) {
        return collection != null && collection.isPurchasingEnabled() && isSignedIn(allowAnonymous);
    }

    /** The reader is known to the server by authInfo (the subscriber id), or anonymous use is allowed. */
    public static boolean isAuthorized(String authInfo, boolean allowAnonymous) {
        // allowAnonymous short-circuits, so with it true even a null authInfo counts as
        // authorized.
        return allowAnonymous || !StringUtils.isEmpty(authInfo);
    }

    public static boolean isAllowed(AccessReason reason) {
        // Only the two granting reasons pass; SUBSCRIPTION_REQUIRED, PURCHASE_REQUIRED and null
        // give false.
        return reason == AccessReason.FREE || reason == AccessReason.HAS_ACCESS;
    }

    /**
     * True when the reader has access, or when a sign-in or purchase screen has been started for
     * result LOGIN_REQUEST (the caller then waits for onActivityResult). False when the reader has
     * no access and quiet asks for no screen.
     */
    public static boolean checkAccess(Activity activity, DocumentMetadata doc, boolean quiet) {
        if (hasAccess(doc)) {
            return true;
        }
        if (quiet) {
            return false;
        }
        // The sign-in and purchase screens work on the application's current document.
        if (doc != null) {
            // A null doc leaves the application's current document as it was, and
            // allowsInAppPurchase(null) is false, so the sign-in screen opens.
            LorsaviaApplication.getInstance().setCurrentDocument(doc);
        }
        // A document that allows in-app purchase goes to the purchase screen even if it also
        // requires a subscription.
        Class<?> screen = allowsInAppPurchase(doc) ? InAppPurchaseActivity.class : SubMgmtLoginActivity.class;
        activity.startActivityForResult(new Intent(activity, screen), LOGIN_REQUEST);
        return true;
    }

    /** The account screen for a signed-in reader, otherwise the sign-in screen. */
    public static void showAccount(Activity activity) {
        Intent intent;
        // isSignedIn(false) ignores anonymous use, so only stored auth info counts; otherwise the
        // screen follows the application's current document, as in checkAccess.
        if (isSignedIn(false)) {
            intent = new Intent(activity, ManageAccountActivity.class);
        } else if (allowsInAppPurchase(LorsaviaApplication.getInstance().getCurrentDocument())) {
            intent = new Intent(activity, InAppPurchaseActivity.class);
            intent.putExtra(InAppPurchaseActivity.ACCOUNT_EXTRA, true);
        } else {
            intent = new Intent(activity, SubMgmtLoginActivity.class);
        }
        activity.startActivity(intent);
    }

    private static boolean isSignedIn(boolean allowAnonymous) {
        return isAuthorized(LorsaviaApplication.getInstance().getAuthInfo(), allowAnonymous);
    }

    /** The same document in the application's latest collection reply, or null. */
    private static DocumentMetadata findInCollection(DocumentMetadata doc) {
        LorsaviaApplication app = LorsaviaApplication.getInstance();
        // Each link is null-checked, so a missing application, collection or document list gives
        // null rather than an exception.
        CollectionMetadata collection = app == null ? null : app.getCollection();
        List<DocumentMetadata> documents = collection == null ? null : collection.getDocuments();
        if (documents != null) {
            for (DocumentMetadata d : documents) {
                // Documents match by id only; null entries are skipped and the first match wins.
                if (d != null && d.getDocumentId() == doc.getDocumentId()) {
                    return d;
                }
            }
        }
        return null;
    }
}
