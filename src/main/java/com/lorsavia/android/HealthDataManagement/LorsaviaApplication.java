/*
 * Keeps one process-wide object that every screen reaches through getInstance, and holds the
 * reading state the screens pass among themselves in plain fields: collection and document list,
 * current, selected and previous document, page, details per document id, account and tab screens.
 * These fields live only as long as the process; saveState and persistSession copy the collection
 * and the account into the preferences, and onCreate reads them back through restoreState. Text
 * size, selected tab, message view counts and the last subscription check go straight to the
 * preferences on every change. The static helpers use the instance that onCreate stores, so they
 * work only after the application is created.
 */
package com.lorsavia.android.HealthDataManagement;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorsavia.android.HealthDataManagement.activities.LorsaviaActivity;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaTabActivity;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.util.CrashHandler;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.PageMetadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The application: holds the state the screens share (collection, current and selected document,
 * account, tabs, messages, reading settings) and keeps the parts of it that outlive the process
 * in the "TtyPrefs" preferences.
 */
public class LorsaviaApplication extends Application {
    private static final String TAG = "LorsaviaApplication";
    private static final String PREFS = "TtyPrefs";
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";
    /**
     * Ordered smallest to largest so that stepTextSize can move through them by index; the names
     * must match the values stored under "textSize".
     */
    private static final String[] TEXT_SIZES = { "SMALLEST", "SMALLER", "NORMAL", "LARGER", "LARGEST" };

    /**
     * Null until onCreate runs; the static helpers dereference it, so they need the application
     * created first.
     */
    private static LorsaviaApplication instance;

    private SharedPreferences prefs;
    /**
     * Shared by saveState and restoreState; onCreate makes it ignore JSON fields that
     * CollectionMetadata does not declare.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    private CollectionMetadata collection;
    /**
     * The list findDocument searches; setCollection takes it from the collection, and setDocuments
     * can replace it on its own.
     */
    private List<? extends DocumentMetadata> documents;
    /**
     * Raised by setCollection when a different instance is set; lowered only through
     * setCollectionChanged(false).
     */
    private boolean collectionChanged;
    private boolean purchaseChanged;
    private boolean purchased;
    private DocumentMetadata currentDocument;
    private DocumentMetadata selectedDocument;
    private int selectedDocumentIndex = -1;
    private DocumentMetadata previousDocument;
    /**
     * -1 when there is no previous document; otherwise the page that was current when
     * setPreviousDocument ran.
     */
    private int previousPage = -1;
    private int currentPage;
    private int currentArticle = -1;
    /**
     * Keyed by document id; a later setDocumentDetails for the same id replaces the earlier entry.
     */
    private final Map<Integer, DocumentDetails> documentDetails = new HashMap<Integer, DocumentDetails>();
    private final Set<Integer> cachedDocuments = new HashSet<Integer>();
    private List<PageMetadata> pages;

    private String subscriberId;
    private String loginEmail;
    private boolean loggedIn;
    private Integer bpaAccessTimeout;
    private long subscriptionValidationFrequency;
    private Activity listenerActivity;

    private MessageData pendingMessage;

    private LorsaviaTabActivity tabActivity;
    private LorsaviaActivity currentActivity;
    private int feedsState;
    private int scrollPosition;
    /**
     * Count of resumed screens; activityStopped never takes it below zero.
     */
    private int resumedActivities;
    private String currentUrl;
    private boolean externalBrowserOpened;
    private boolean searchRequested;
    private boolean globalSearch;
    private boolean feedSearch;
    private String stagingCode;
    /**
     * Null until startConnectivityMonitoring registers it; once set it marks the receiver as
     * registered.
     */
    private BroadcastReceiver connectivityMonitor;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else so the static helpers work from here on.
        instance = this;
        new DebugLog();
        // Properties unknown to the target class are skipped instead of failing the read, so a
        // collection saved with extra fields still restores.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The preferences must be open before restoreState, which reads them; mode 0 keeps the
        // file private to the app.
        prefs = getSharedPreferences(PREFS, 0);
        restoreState();
        CrashHandler.register(this);
    }

    public static LorsaviaApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /** True on a large or extra-large screen. */
    public static boolean isTablet() {
        // The mask keeps only the size bits of screenLayout; LARGE and XLARGE compare at least
        // LARGE, SMALL and NORMAL fall below it.
        int size = instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** True when the Amazon appstore installed the app; its purchases then go through Amazon. */
    public static boolean isAmazonStore() {
        // Any failure of the lookup counts as false, as does a null installer name.
        try {
            return AMAZON_INSTALLER.equals(instance.getPackageManager().getInstallerPackageName(instance.getPackageName()));
        } catch (Exception e) {
            return false;
        }
    }

    /** The window's visible frame, below the status bar. */
    public static Rect getScreenBounds(Activity activity) {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The frame is empty before the window is laid out; then the full display size, status bar
        // included, is used instead.
        if (rect.isEmpty()) {
            rect.set(0, 0, activity.getResources().getDisplayMetrics().widthPixels,
                    activity.getResources().getDisplayMetrics().heightPixels);
        }
        return rect;
    }

    // ---- saved state

    /** Saves the collection and the subscriber id together. */
    public void saveState() {
        String json = null;
        try {
            // A null collection or a failed serialization leaves json null, and putString with
            // null removes the key, so an older saved collection is dropped.
            json = collection == null ? null : mapper.writeValueAsString(collection);
        } catch (Exception e) {
            DebugLog.error(TAG, "Could not save the collection: " + e.getMessage());
        }
        // commit writes synchronously, so both values are stored when saveState returns.
        prefs.edit().putString("collection", json).putString("subscriberId", subscriberId).commit();
    }

    /** Saves the signed-in session: subscriber id, e-mail and last check. */
    public void persistSession() {
        prefs.edit().putString("subscriberId", subscriberId).putString("loginEmail", loginEmail)
                .putBoolean("loggedIn", loggedIn).commit();
    }

    /** Reads back what saveState and persistSession kept. */
    public void restoreState() {
        // The account fields are overwritten on every call, with null or false when nothing was
        // stored.
        subscriberId = prefs.getString("subscriberId", null);
        loginEmail = prefs.getString("loginEmail", null);
        loggedIn = prefs.getBoolean("loggedIn", false);
        String json = prefs.getString("collection", null);
        // The collection is restored only when none is held, so a later call never replaces a
        // collection set in this process.
        if (collection == null && json != null) {
            try {
                // Going through setCollection also fills documents and raises collectionChanged.
                setCollection(mapper.readValue(json, CollectionMetadata.class));
            } catch (Exception e) {
                DebugLog.error(TAG, "Could not restore the collection: " + e.getMessage());
            }
        }
    }

    // ---- collection and documents

    public CollectionMetadata getCollection() {
        return collection;
    }

    public void setCollection(CollectionMetadata collection) {
        // Compares identity: setting the same instance again leaves the flag as it was, while an
        // equal but new instance raises it.
        if (collection != this.collection) {
            collectionChanged = true;
        }
        this.collection = collection;
        // A null collection keeps the document list that was already held.
        if (collection != null) {
            documents = collection.getDocuments();
        }
    }

    public void setDocuments(List<? extends DocumentMetadata> documents) {
        this.documents = documents;
    }

    /** The collection's document whose url is the given path ("/pub/issue"), or null. */
    public DocumentMetadata findDocument(String path) {
        // Matching ignores case and the first match wins; a null path or no list gives null.
        if (path != null && documents != null) {
            for (DocumentMetadata doc : documents) {
                if (path.equalsIgnoreCase(doc.getUrl())) {
                    return doc;
                }
            }
        }
        return null;
    }

    public DocumentMetadata getCurrentDocument() {
        return currentDocument;
    }

    public void setCurrentDocument(DocumentMetadata currentDocument) {
        this.currentDocument = currentDocument;
    }

    public DocumentMetadata getSelectedDocument() {
        return selectedDocument;
    }

    public void setSelectedDocument(DocumentMetadata selectedDocument) {
        this.selectedDocument = selectedDocument;
    }

    public void setSelectedDocumentIndex(int selectedDocumentIndex) {
        this.selectedDocumentIndex = selectedDocumentIndex;
    }

    public DocumentMetadata getPreviousDocument() {
        return previousDocument;
    }

    /** The document and page to go back to from the purchase screen. */
    public void setPreviousDocument(DocumentMetadata previousDocument) {
        this.previousDocument = previousDocument;
        // Takes the page that is current at the time of the call, so it must run before the reader
        // moves on; clearing the document resets the page to -1.
        previousPage = previousDocument == null ? -1 : currentPage;
    }

    public int getPreviousPage() {
        return previousPage;
    }

    public DocumentDetails getDocumentDetails(DocumentMetadata doc) {
        // A null document gives null; otherwise the entry under its id, or null when none was set.
        return doc == null ? null : documentDetails.get(doc.getDocumentId());
    }

    public void setDocumentDetails(DocumentDetails details) {
        documentDetails.put(details.getDocumentId(), details);
    }

    /** Feed articles belong to no document of the collection. */
    public DocumentMetadata getFeedDocument() {
        return null;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setCurrentArticle(int currentArticle) {
        this.currentArticle = currentArticle;
    }

    public void setDocumentCached(int documentId) {
        cachedDocuments.add(documentId);
    }

    /** The pages whose links the links list shows. */
    public List<PageMetadata> getPages() {
        return pages;
    }

    public void setActives(List<PageMetadata> pages) {
        this.pages = pages;
    }

    public boolean isCollectionChanged() {
        return collectionChanged;
    }

    public void setCollectionChanged(boolean collectionChanged) {
        this.collectionChanged = collectionChanged;
    }

    public boolean isPurchaseChanged() {
        return purchaseChanged;
    }

    public void setPurchaseChanged(boolean purchaseChanged) {
        this.purchaseChanged = purchaseChanged;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
        // Only a purchase raises purchaseChanged; setPurchased(false) leaves it raised until
        // setPurchaseChanged(false).
        if (purchased) {
            purchaseChanged = true;
        }
    }

    // ---- account and subscription

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    /** What AccessChecker.isAuthorized checks: the subscriber id, null when unknown. */
    public String getAuthInfo() {
        return subscriberId;
    }

    public String getLoginEmail() {
        return loginEmail;
    }

    public void setLoginEmail(String loginEmail) {
        this.loginEmail = loginEmail;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void updateLastCheck() {
        prefs.edit().putLong("lastCheck", System.currentTimeMillis()).commit();
    }

    /** How often, in seconds, the subscription is validated with the server; 0 never. */
    public void setSubscriptionValidationFrequency(long seconds) {
        subscriptionValidationFrequency = seconds;
    }

    public boolean isSubscriptionValidationDue() {
        // Frequency is in seconds and the stored check time in milliseconds, hence the factor
        // 1000: with 3600 the check is due once 3,600,000 ms have passed since lastCheck. With no
        // stored check the time is 0, so it is due at once; a frequency of 0 or less never makes
        // it due.
        return subscriptionValidationFrequency > 0 && System.currentTimeMillis()
                - prefs.getLong("lastCheck", 0) >= subscriptionValidationFrequency * 1000;
    }

    public void resetSubscriptionValidation() {
        // Restarts the interval by storing the current time as the last check.
        updateLastCheck();
    }

    public Integer getBpaAccessTimeout() {
        return bpaAccessTimeout;
    }

    public void setBpaAccessTimeout(Integer bpaAccessTimeout) {
        this.bpaAccessTimeout = bpaAccessTimeout;
    }

    public Activity getListenerActivity() {
        return listenerActivity;
    }

    public void setListenerActivity(Activity listenerActivity) {
        this.listenerActivity = listenerActivity;
    }

    // ---- messages

    public boolean isMessagingEnabled() {
        return true;
    }

    public MessageData getPendingMessage() {
        return pendingMessage;
    }

    public void setPendingMessage(MessageData pendingMessage) {
        this.pendingMessage = pendingMessage;
    }

    public int getMessageViewCount(int messageId) {
        // One counter per message id under its own key, kept across launches; 0 for a message
        // never viewed.
        return prefs.getInt("messageViews" + messageId, 0);
    }

    public void recordMessageView(int messageId) {
        // Reads the count and writes it back plus one, so the first view stores 1.
        prefs.edit().putInt("messageViews" + messageId, getMessageViewCount(messageId) + 1).commit();
    }

    // ---- tabs, screens and reading settings

    /** The selected tab index, or -1 when none was stored. */
    public int getSelectedTab() {
        return prefs.getInt("selectedTab", -1);
    }

    public void setSelectedTab(int tab) {
        // Committed at once, so the tab is still selected after a restart.
        prefs.edit().putInt("selectedTab", tab).commit();
    }

    public int getFeedsState() {
        return feedsState;
    }

    public void setFeedsState(int feedsState) {
        this.feedsState = feedsState;
    }

    public LorsaviaTabActivity getTabActivity() {
        return tabActivity;
    }

    public void setTabActivity(LorsaviaTabActivity tabActivity) {
        this.tabActivity = tabActivity;
    }

    public void setCurrentActivity(LorsaviaActivity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void activityResumed() {
        resumedActivities++;
    }

    public void activityStopped() {
        resumedActivities = Math.max(0, resumedActivities - 1);
    }

    public int getScrollPosition() {
        return scrollPosition;
    }

    public void setScrollPosition(int scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    /** The article text size, as the name of a WebSettings.TextSize constant. */
    public String getTextSize() {
        // NORMAL when nothing has been stored yet.
        return prefs.getString("textSize", "NORMAL");
    }

    public void increaseTextSize() {
        stepTextSize(1);
    }

    public void decreaseTextSize() {
        stepTextSize(-1);
    }

    private void stepTextSize(int step) {
        // indexOf gives -1 for a value not in TEXT_SIZES; from NORMAL (2) a step up gives 3,
        // LARGER, while an unknown stored value gives 0 going up and -2 going down.
        int i = java.util.Arrays.asList(TEXT_SIZES).indexOf(getTextSize()) + step;
        // Clamped to the array's ends: LARGEST (4) plus one stays 4, and -2 becomes 0, SMALLEST.
        i = Math.max(0, Math.min(TEXT_SIZES.length - 1, i));
        prefs.edit().putString("textSize", TEXT_SIZES[i]).commit();
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public void setExternalBrowserOpened() {
        externalBrowserOpened = true;
    }

    public boolean isSearchRequested() {
        return searchRequested;
    }

    public void setSearchRequested(boolean searchRequested) {
        this.searchRequested = searchRequested;
    }

    public void setGlobalSearch(boolean globalSearch) {
        this.globalSearch = globalSearch;
    }

    public void setFeedSearch(boolean feedSearch) {
        this.feedSearch = feedSearch;
    }

    public String getStagingCode() {
        return stagingCode;
    }

    public void setStagingCode(String stagingCode) {
        this.stagingCode = stagingCode;
    }

    /** Resets the shared HTTP client whenever the device reconnects, for the app's lifetime. */
    public void startConnectivityMonitoring() {
        // Repeated calls register one receiver only.
        if (connectivityMonitor == null) {
            connectivityMonitor = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Connectivity broadcasts also arrive when the network drops; only an active,
                    // connected network resets the client.
                    NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        LorsaviaService.resetHttpClient();
                    }
                }
            };
            // Registered on the application itself, so no screen closing ends it.
            registerReceiver(connectivityMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }
}
