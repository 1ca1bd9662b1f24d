/*
 * Shows the document collection as a grid and handles the purchases and messages that go with it.
 * When the service connects, the collection is requested, plus messages if messaging is enabled,
 * and billing is set up when purchasing is allowed. Service replies come back through onItemLoaded
 * by type code and update the collection, billing data or document details before the grid is
 * rebuilt or redrawn. onItemUpdated swaps in an offline layout when the collection cannot be
 * fetched, and reloads it once connectivity returns. onPause saves a scroll position that
 * rebuildGrid later restores. The style methods set each button's text, colour and visibility from
 * the document's access rights and the available products.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.adapters.CollectionAdapter;
import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.ecommerce.AmazonPurchaseObserver;
import com.lorsavia.android.HealthDataManagement.ecommerce.BillingService;
import com.lorsavia.android.HealthDataManagement.ecommerce.PurchaseManager;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.operation.CollectionOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.InAppPurchaseOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.MessagesOperation;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.widgets.AdvertisementView;
import com.lorsavia.android.HealthDataManagement.widgets.ImageGallery;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.MessageMetadata;
import com.lorsavia.webreader.view.data.response.PurchaseMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

public class LibraryActivity extends LorsaviaActivity
        implements ServiceCallback, ImageGallery.GalleryListener {
    /**
     * Instances pass service replies to onItemLoaded by type: 2 carries CollectionMetadata, 9
     * MessageMetadata, 11 InAppProductsMetadata, 12 PurchaseMetadata and 13 DocumentDetails.
     */
    private static final String logTag = "LibraryActivity";
    /**
     * Shared billing singleton. It keeps the loaded products, document data and nonce that the
     * style and purchase methods read.
     */
    private final PurchaseManager billingManager = PurchaseManager.getInstance();
    /**
     * A fifth of the screen width, for example 216 for a 1080 pixel wide display.
     */
    private int columnWidth;
    /**
     * Null until a type 2 reply arrives and again after onDestroy. onServiceConnected and onResume
     * test it to decide whether a load is still needed.
     */
    private CollectionMetadata collection;
    /**
     * Holds the same view as gridView, cast differently. replaceView can swap it for the offline
     * layout, after which gridView is reassigned when the library layout returns.
     */
    private View rootView;
    private GridView gridView;
    private DisplayMetrics displayMetrics;
    /**
     * Created in onStart, and only for the Amazon store. onServiceConnected hands it the connected
     * service.
     */
    private AmazonPurchaseObserver purchaseObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library);

        rootView = findViewById(R.id.library_root_layout);
        gridView = (GridView) rootView;
        displayMetrics = getResources().getDisplayMetrics();

        columnWidth = (int) (displayMetrics.widthPixels * 0.2);

        connectService();
    }

    @Override
    public void onServiceConnected() {
        if (service != null) {
            // The collection is requested only when none is held, so reconnecting after a load
            // does not fetch it again, and the loading indicator waits only for that reply.
            if (collection == null) {
                loadCollection();
                setLoading(true);
            }
        }
        // Billing runs on every connection where purchasing is allowed for the current collection,
        // which is still null on a first connection because the load has only just been submitted.
        if (AccessChecker.isPurchasingEnabled(collection, true)) {
            billingManager.loadProducts(service, this, getBaseContext());
            billingManager.attach(this);
            if (LorsaviaApplication.isAmazonStore()) {
                if (purchaseObserver != null) {
                    purchaseObserver.setService(service);
                }
            }
        }
    }

    /**
     * Both requests name this activity as the callback, so their replies arrive in onItemLoaded.
     * The messages request is sent only when messaging is enabled.
     */
    private void loadCollection() {
        CollectionOperation collectionOperation = CollectionOperation.create(getBaseContext(), service, this);
        service.submitRequest(collectionOperation, this);
        if (getLorsaviaApplication().isMessagingEnabled()) {
            MessagesOperation messagesOperation = MessagesOperation.create(getBaseContext(), service, this);
            service.submitRequest(messagesOperation, this);
        }
    }

    @Override
    public void onItemUpdated(WSBase data, int type) {
        DebugLog.error(logTag, data.getMessage() + " : " + type);
        // Only type 2 gets a retry. Every other type just clears the loading indicator.
        switch (type) {
            case 2:
                CollectionOperation op =
                        CollectionOperation.create(getBaseContext(), service, this);
                // A fresh operation is asked for collection metadata. When it returns some, the
                // reply is handled exactly like a normal load.
                CollectionMetadata metadata = op.fetchCollection();
                if (metadata != null) {
                    onItemLoaded(metadata, type);
                    break;
                } else if (isOffline()) {
                    // With no metadata and no connection, the offline layout replaces the grid and
                    // the tab activity enters restricted mode until the listener sees a connection
                    // again.
                    rootView = replaceView(rootView, R.layout.offline);
                    final LorsaviaTabActivity tabActivity =
                            getLorsaviaApplication().getTabActivity();
                    tabActivity.enterRestrictedMode();
                    registerConnectivityListener(new ConnectivityListener() {
                        @Override
                        public void onDisconnected() {
                            tabActivity.enterRestrictedMode();
                        }

                        @Override
                        public void onConnected() {
                            // On reconnect the library layout comes back first, so that gridView
                            // points at a real grid before the reload reply rebuilds it.
                            rootView = replaceView(rootView, R.layout.library);
                            gridView = (GridView) rootView;
                            setLoading(true);
                            loadCollection();
                            tabActivity.leaveRestrictedMode();
                        }
                    });
                }
            // Reached either directly or by continuing from case 2 when no metadata came back.
            default:
                setLoading(false);
                break;
        }
    }

    @Override
    public void onItemLoaded(WSBase data, int type) {
        // Only a purchase reply keeps the indicator on, because it starts a fresh collection
        // load whose reply clears it.
        boolean keepLoading = false;
        if (data != null) {
            switch (type) {
                case 2:
                    // A payload of another class leaves the previously held collection in place,
                    // and the grid is rebuilt from that.
                    if (data instanceof CollectionMetadata) {
                        collection = (CollectionMetadata) data;
                    }
                    if (collection != null) {
                        rebuildGrid();
                    }
                    if (LorsaviaApplication.isAmazonStore()) {
                        // Purchase updates are requested here only if products are already loaded.
                        // Case 11 checks the reverse condition, so the request can follow
                        // whichever of the two replies comes last.
                        if ((purchaseObserver != null) && billingManager.hasProducts()) {
                            purchaseObserver.requestPurchaseUpdates();
                        }
                    }
                    break;
                case 9:
                    DebugLog.debug(logTag, "received messages");
                    if (data instanceof MessageMetadata) {
                        MessageMetadata metadata = (MessageMetadata) data;
                        List<MessageData> messages = metadata.getMessages();
                        LorsaviaApplication lorsaviaApplication = getLorsaviaApplication();
                        // Only the first message still under its view limit is handled, then the
                        // loop stops. The message is stored and its view recorded only if no other
                        // message is pending, but the message dialog is shown either way.
                        for (MessageData message : messages) {
                            int mNumViews = message.getNumberViews();
                            int mMessageId = message.getMessageId();
                            // Example: a message allowing 3 views that has been recorded once
                            // gives 1 < 3, so it is handled.
                            if (lorsaviaApplication.getMessageViewCount(mMessageId) < mNumViews) {
                                if (lorsaviaApplication.getPendingMessage() == null) {
                                    lorsaviaApplication.setPendingMessage(message);
                                    lorsaviaApplication.recordMessageView(mMessageId);
                                }
                                showDialog(DIALOG_MESSAGE);
                                break;
                            }
                        }
                    }
                    break;
                case 11:
                    if (data instanceof InAppProductsMetadata) {
                        InAppProductsMetadata metadata = (InAppProductsMetadata) data;
                        // Product data and nonce are stored before the grid redraw so the buttons
                        // restyled during the redraw can see the products.
                        billingManager.setDocumentData(metadata.getDocumentData());
                        billingManager.setNonce(metadata.getAndroidNonce());
                        redrawGrid();
                        if (LorsaviaApplication.isAmazonStore()) {
                            if ((purchaseObserver != null) && (collection != null)) {
                                purchaseObserver.requestPurchaseUpdates();
                            }
                        }
                    } else {
                        DebugLog.error(logTag, "Payload is not InAppProductsMetadata!");
                    }
                    if (getLorsaviaApplication().isSubscriptionValidationDue()) {
                        DebugLog.debug(logTag, "validating subscription");
                        // The validation request carries no product or receipt arguments. Its
                        // reply, if any, comes back through this same callback.
                        InAppPurchaseOperation op = InAppPurchaseOperation.createValidate(LorsaviaApplication.getAppContext(), service, this, null, null, null, null, null);
                        if (service != null) {
                            service.submitRequest(op, this);
                        }
                        // The due flag is reset right after the request, so the next products
                        // reply does not validate again unless the application marks it due.
                        getLorsaviaApplication().resetSubscriptionValidation();
                    } else {
                        DebugLog.debug(logTag, "NOT validating subscription ");
                    }
                    break;
                case 12:
                    if (data instanceof PurchaseMetadata) {
                        PurchaseMetadata metadata = (PurchaseMetadata) data;
                        DebugLog.debug(logTag, "Got call for purchase_id " + metadata.getStatus() + metadata.getMessage());
                    } else {
                        DebugLog.error(logTag, "Payload is not PurchaseMetadata!");
                    }
                    // Loading stays on while the collection is requested again after a purchase
                    // reply.
                    keepLoading = true;
                    loadCollection();
                    break;
                case 13:
                    if (data instanceof DocumentDetails) {
                        DocumentDetails details = (DocumentDetails) data;
                        ((LorsaviaApplication) getApplicationContext()).setDocumentDetails(details);
                        redrawGrid();
                    }
                    break;
            }
        }
        // Also runs when data is null, which clears the indicator.
        setLoading(keepLoading);
    }

    /**
     * Rebuilds the grid adapter from the held collection and copies collection-wide settings into
     * the application.
     */
    public void rebuildGrid() {

        if (collection == null) {
            return;
        }
        // The application keeps the first collection it received. Later rebuilds leave it alone,
        // yet the adapter below reads its cover size from that stored copy.
        if (getLorsaviaApplication().getCollection() == null) {
            getLorsaviaApplication().setCollection(collection);
        }
        getLorsaviaApplication().setBpaAccessTimeout(collection.getBpaAccessTimeout());
        getLorsaviaApplication().setSubscriptionValidationFrequency(
                collection.getSubscriptionValidationFrequency().longValue());

        AnalyticsTracker.onCollectionLoaded();

        // The connectivity listener is registered only once. On reconnect it reloads the
        // collection without swapping layouts.
        if (connectivityReceiver == null) {
            final LorsaviaTabActivity tabActivity =
                    getLorsaviaApplication().getTabActivity();
            registerConnectivityListener(new ConnectivityListener() {
                @Override
                public void onDisconnected() {
                    tabActivity.enterRestrictedMode();
                }

                @Override
                public void onConnected() {
                    setLoading(true);
                    loadCollection();
                    tabActivity.leaveRestrictedMode();
                }
            });
        }
        // The number of document columns determined by the orientation and the size of the
        // device.
        DisplayMetrics display = getResources().getDisplayMetrics();
        // Physical width in inches. Examples: 1080 px at 420 dpi is about 2.6 and gives 2 columns,
        // 1536 px at 326 dpi is about 4.7 and gives 3, and 2560 px at 300 dpi is about 8.5 and
        // gives 4.
        float width = display.widthPixels / display.xdpi;

        int numColumns = 2;
        if (width >= 5) {
            numColumns = 4;
        } else if (width >= 3) {
            numColumns = 3;
        }
        CollectionAdapter adapter = new CollectionAdapter(collection, this, service,
                numColumns, getLorsaviaApplication().getCollection().getLatestDocumentDetails().getCoverSize());
        // Falls back to inflating the layout again when the grid reference was lost, for example
        // while the offline layout was showing.
        if (gridView == null) {
            DebugLog.debug(logTag, "View is not ready, calling setContentView and trying again.");
            setContentView(R.layout.library);
            gridView = (GridView) findViewById(R.id.library_root_layout);
        }
        gridView.setNumColumns(numColumns);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setAdapter(adapter);
        DebugLog.debug(logTag, "Scrolling to " + getLorsaviaApplication().getScrollPosition());
        // Restores the position that onPause stored.
        gridView.setSelection(getLorsaviaApplication().getScrollPosition());
    }

    /**
     * Redraws the existing item views from the current adapter without building a new one, so
     * changed details or product data show up.
     */
    public void redrawGrid() {
        gridView.invalidateViews();
    }

    @Override
    protected void onDestroy() {
        // Clearing the collection makes any later connection or resume on this instance request it
        // again.
        collection = null;

        View grid = findViewById(R.id.library_root_layout);
        if (grid != null) {
            grid.destroyDrawingCache();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Store the current grid scroll position.
        int firstPosition = gridView.getFirstVisiblePosition();
        int lastPosition = gridView.getLastVisiblePosition();

        // A grid at the top is saved as 0. Otherwise the midpoint of the visible range is saved,
        // for example first 6 and last 11 give 17 / 2 = 8 with integer division.
        int scrollPosition = 0;
        if (firstPosition != 0) {
            scrollPosition = ((firstPosition + lastPosition) / 2);
        }

        DebugLog.debug(logTag, "onPause: setting scrollToPosition: (" + firstPosition
                + "+" + lastPosition
                + ")/2="
                + scrollPosition);

        getLorsaviaApplication().setScrollPosition(scrollPosition);
        if (service != null) {
            // Drops this activity's outstanding requests. onResume submits the collection load
            // again if the collection is still missing.
            service.cancelRequestsFor(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.onLibraryStart();
        if (LorsaviaApplication.isAmazonStore()) {
            // The observer is created once per instance but registered with the purchasing manager
            // on every start.
            if (purchaseObserver == null) {
                purchaseObserver = new AmazonPurchaseObserver(this, service);
            }
            PurchasingManager.registerObserver(purchaseObserver);
        }
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        LorsaviaApplication application =
                (LorsaviaApplication) getApplicationContext();
        if (application == null) {
            return false;
        }
        // The current article is reset before the article list opens, so the list starts for the
        // selected document rather than at a previous article.
        application.setCurrentArticle(-1);
        openArticleList(application.getSelectedDocument());
        return true;
    }

    @Override
    public boolean onSearchRequested() {
        DebugLog.debug(logTag, "onSearchRequested");
        if (!isOffline()) {
            LorsaviaApplication application =
                    (LorsaviaApplication) getApplicationContext();
            if (application != null) {
                application.setSearchRequested(true);
            }
            return super.onSearchRequested();
        }
        // While offline, the search is consumed and an explanatory dialog is shown instead.
        showSearchOfflineDialog();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (service != null && collection == null) {
            if (isServiceConnected()) {
                loadCollection();
            }
        }

        LorsaviaApplication application = getLorsaviaApplication();

        DocumentMetadata selectedDocument = application.getSelectedDocument();
        // Any selected document that is not yet a DocumentDetails is sent for details. The type 13
        // reply stores them and redraws the grid.
        if (!(selectedDocument instanceof DocumentDetails)) {
            fetchDocumentDetails(selectedDocument);
        }

        if (selectedDocument != null) {
            redrawGrid();
        }
        // Either flag forces a full rebuild. Both flags are cleared afterwards, even when no
        // collection is held to rebuild from.
        if (getLorsaviaApplication().isCollectionChanged() || getLorsaviaApplication().isPurchaseChanged()) {
            if (collection != null) {
                rebuildGrid();
            }
            application.setCollectionChanged(false);
            application.setPurchaseChanged(false);
        }
        AdvertisementView ad =
                getLorsaviaApplication().getTabActivity().getAdvertisement();
        if (ad != null) {
            ad.setAdLocation("Library");
        }
    }

    @Override
    public void onGalleryOpened() {
    }

    @Override
    public void onGalleryClosed() {
    }

    @Override
    public void onGalleryPageChanged() {
    }

    @Override
    public void onGalleryRefresh() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        DocumentMetadata document = getLorsaviaApplication()
                .getSelectedDocument();
        if (document != null && AccessChecker.requiresSubscription(document)
                || AccessChecker.allowsInAppPurchase(document)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.account_menu, menu);
            return true;
        }
        // Returning false means no options menu is shown for this document.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.account) {
            AccessChecker.showAccount(this);
            return true;
        }
        return false;
    }

    /**
     * Example: a document without access that requires a subscription but is not in-app
     * purchasable shows a blue Subscribe button. If it is in-app purchasable but no subscription
     * product id is loaded, the button is hidden.
     */
    public void styleSubscribeButton(Context context, Button button, DocumentDetails details) {
        boolean showSubscribe = !AccessChecker.hasAccess(details);
        if (showSubscribe && AccessChecker.allowsInAppPurchase(details)) {
            // show subscribe button only if a subscription is defined
            if (billingManager.getProductId(details, "subscription") == null) {
                showSubscribe = false;
            }
        }
        if (showSubscribe) {
            button.setVisibility(View.VISIBLE);
            if (AccessChecker.allowsInAppPurchase(details)
                    || AccessChecker.requiresSubscription(details)) {
                button.setText(R.string.subscribe_button);
            } else {
                // Documents without access that neither require a subscription nor allow in-app
                // purchase offer sign-in instead.
                button.setText(R.string.sign_in_button);
            }
            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_background_blue));
        } else {
            // GONE removes the button from the layout, unlike the INVISIBLE used by
            // styleBuyButton, which keeps its space.
            button.setVisibility(View.GONE);
        }
    }

    public void styleBuyButton(Context context, Button button, DocumentDetails details) {
        if (button != null) {
            if (!AccessChecker.hasAccess(details) && AccessChecker.allowsInAppPurchase(details)) {
                // The Buy button is shown only when a single-issue product id is loaded for this
                // document.
                if (billingManager.getProductId(details, "single_issue") != null) {
                    button.setVisibility(View.VISIBLE);
                    button.setText(R.string.buy_button_buy);
                    button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_background_blue));
                } else {
                    DebugLog.warning(logTag, "no single issue product available for this document");
                    button.setVisibility(View.INVISIBLE);
                }

            } else {
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Access decides between a blue Read button and a grey Preview button. The button is never
     * hidden.
     */
    public void styleReadButton(Context context, Button button, DocumentDetails details) {
        boolean isReadable = AccessChecker.hasAccess(details);
        if (isReadable) {
            button.setText(R.string.buy_button_read);
            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_background_blue));
        } else {
            button.setText(R.string.preview_button);
            button.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.button_background_grey));
        }
    }

    /**
     * For a single issue, the product id is looked up for the application's selected document
     * rather than for doc. Any other product type, including null, opens the in-app purchase
     * screen for doc.
     */
    public void purchaseProduct(DocumentMetadata doc, String productType) {
        if (productType != null && productType.equals("single_issue")) {
            DocumentMetadata document = getLorsaviaApplication().getSelectedDocument();
            String productId = billingManager.getProductId(document, "single_issue");
            if (LorsaviaApplication.isAmazonStore()) {
                billingManager.initiateAmazonPurchase(productId);
            } else {
                DebugLog.debug(logTag, "Requesting purchase for " + productType);
                // The Handler binds to the calling thread's looper, so billing callbacks posted
                // through it run on that thread.
                Handler handler = new Handler();
                DebugLog.debug(logTag, "creating InAppPurchaseObserver ");
                BillingService billingService = billingManager.prepareBilling(null,
                        handler, this, getApplicationContext(), service);
                if (billingService != null) {
                    billingService.requestPurchase(productId, "inapp", null);
                }
            }
        } else {
            // display the in-app purchase activity
            Intent intent = new Intent(this, InAppPurchaseActivity.class);
            ((LorsaviaApplication) getApplication()).setCurrentDocument(doc);
            startActivity(intent);
            DebugLog.info(logTag, "launched inapppurchase activity for productType " + productType);
        }
    }

    /**
     * Records the clicked document as selected, preferring stored details over plain metadata. An
     * index at or beyond the list size leaves the selection unchanged.
     */
    public void openDocument(CollectionMetadata collection, int itemClicked) {
        List<? extends DocumentMetadata> documents = collection
                .getDocuments();
        if (documents != null) {
            if (itemClicked < documents.size()) {
                DocumentMetadata selectedDocument = documents
                        .get(itemClicked);
                if (selectedDocument != null) {
                    DocumentDetails details = getLorsaviaApplication()
                            .getDocumentDetails(selectedDocument);
                    if (details == null) {
                        getLorsaviaApplication().setSelectedDocument(
                                selectedDocument);
                    } else {
                        getLorsaviaApplication()
                                .setSelectedDocument(details);
                    }
                    getLorsaviaApplication().setSelectedDocumentIndex(itemClicked);
                }
            }
        }
    }

}
