/*
 * Shows either a purchase screen for a single issue or a subscription, or, when launched with the
 * account extra, an account screen that offers restore and account creation instead; both modes
 * also offer login by email. Purchase clicks go either to the Amazon purchasing library or to a
 * billing request prepared through the shared PurchaseManager singleton, chosen on each call by
 * the application's isAmazonStore() check. A login sends a subscriber request by email, and a
 * successful login or a completed purchase then requests the collection again. The response to
 * that request refreshes the stored collection and current document, checks access, and then opens
 * the article list, returns to the library or closes the activity. The loginInProgress,
 * closeAfterLogin and replicaOpened flags carry state between these asynchronous callbacks, which
 * arrive in onItemLoaded keyed by operation id.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.auth.LoginActivity;
import com.lorsavia.android.HealthDataManagement.ecommerce.AmazonPurchaseObserver;
import com.lorsavia.android.HealthDataManagement.ecommerce.BillingObserver;
import com.lorsavia.android.HealthDataManagement.ecommerce.GooglePlayPurchaseObserver;
import com.lorsavia.android.HealthDataManagement.ecommerce.PurchaseManager;
import com.lorsavia.android.HealthDataManagement.ecommerce.PurchaseObserverHelper;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.operation.CollectionOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.SubscriberOperation;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class InAppPurchaseActivity extends LoginActivity implements ServiceCallback
{
	private enum AccountType {
		MANAGED,
		UNMANAGED,
		SUBSCRIPTION
	}

	private static final String TAG = "InAppPurchaseActivity";
	
	/**
	 * Created in onCreate after the click listeners are attached; the listeners read it only when
	 * clicked, so they see the created instance.
	 */
	private Handler handler;
	/**
	 * Assigned only when the app is not on the Amazon store, so on that store it stays null.
	 */
	private BillingObserver purchaseObserver;
	/**
	 * Created on the first onStart and reused on later starts, with the same instance registered
	 * again each time.
	 */
	private AmazonPurchaseObserver amazonObserver;
	
	/**
	 * Shared singleton used by every purchase path here; onDestroy releases it.
	 */
	private PurchaseManager purchaseManager = PurchaseManager.getInstance();
	
	public static final String ACCOUNT_EXTRA = "account";
	
    EditText emailField;
    /**
     * Decides which analytics screen onStart reports; it stays false on the account screen because
     * the buy button is looked up only in the purchase branch.
     */
    boolean hasBuyButton;
	private String email;
	/**
	 * Assigned on the UI thread by showRestoreDialog; onPause dismisses it.
	 */
	private AlertDialog restoreDialog = null;
	/**
	 * Set by sendSubscriptionVerification so that the next successful collection response finishes
	 * the activity.
	 */
	boolean closeAfterLogin = false;
	/**
	 * True only between a valid login() and the next response or failure; purchase clicks clear it
	 * so that a collection response after a purchase is not treated as a login.
	 */
	boolean loginInProgress = false;
	/**
	 * Keeps the Amazon branch of handleCollectionResponse from opening the article list more than
	 * once.
	 */
	boolean replicaOpened = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DebugLog.info(TAG, "onCreate");
        
        Bundle extras = getIntent().getExtras();
        boolean isAcctScreen = false;
        if (extras != null) {
        	// Stays false when the intent carries no extras, which selects the purchase screen.
        	isAcctScreen = extras.getBoolean(ACCOUNT_EXTRA);
        	if (isAcctScreen)
        		DebugLog.debug(TAG, "account screen");
        }
        	
        
        setContentView(R.layout.submgmt_buy);
        loadingMessage = R.string.loading_wait_message;
        
        emailField = (EditText) findViewById(R.id.email_field);
        emailField.setOnEditorActionListener(new OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only an Enter key event hides the keyboard and consumes the action; editor
				// actions with a null event return false, so default handling still runs.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
				return false;
			}
		});
		
		// Get the previously entered email address if available
		String prevEmail = getApp().getLoginEmail();
		// Prefills the field with the email saved by an earlier login() call.
		if (!StringUtils.isEmpty(prevEmail)) {
			emailField.setText(prevEmail);
		}
		
		Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new OnClickListener()
		{
			
			public void onClick(View v)
			{
				// A null authType requests a plain login; the create-account button passes
				// "createAccount" instead.
				login(null);
			}
		});
				
		final CollectionMetadata collection = getApp().getCollection();
		// With no collection there is nothing to show or buy, so the activity closes before any
		// listener, service or link setup, and later code can rely on collection being non-null.
		if (collection == null) {
			finish();
			return;
		}
		
		
		// May be null; the subscription condition below and the preview listener receive it as is.
		final DocumentMetadata doc = getApp().getCurrentDocument();
		
		// Account mode hides the buy section and wires the restore and create-account buttons;
		// purchase mode does the reverse.
		if (isAcctScreen) {
			Button createAccountButton = null;
			
			View view = findViewById(R.id.submgmt_buy_layout);
			if (view!=null){
				view.setVisibility(View.GONE);
			}
			
			Button restoreButton = null;
			view = findViewById(R.id.submgmt_restore_layout);
			if (view!=null) {
				restoreButton = (Button) view.findViewById(R.id.restore_button);
			}
			
			if (restoreButton != null) {
				restoreButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						final InAppPurchaseActivity listener = InAppPurchaseActivity.this;
						DebugLog.debug(TAG, "restoring");
						// The progress dialog is posted before the restore request starts, and
						// onPause dismisses it.
						showRestoreDialog();
						purchaseManager.prepareBilling(purchaseObserver, handler, listener, getBaseContext(), service).restoreTransactions();
					}
				});			
			}
						
			createAccountButton = (Button) findViewById(R.id.create_account_button);			
			
			if (createAccountButton != null) {
				createAccountButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						final InAppPurchaseActivity listener = InAppPurchaseActivity.this;
						DebugLog.debug(TAG, "creating account");
						login("createAccount");
					}
				});
		}
		} else {
			Button createAccountButton = (Button) findViewById(R.id.create_account_button);
			
			if (createAccountButton != null) {
				createAccountButton.setVisibility(View.GONE);
			}

			
			// Hide the restore option
			View view = findViewById(R.id.submgmt_restore_layout);
			if(view != null) {
				view.setVisibility(View.GONE);
			}
			
			TextView shortTitle = (TextView) findViewById(R.id.short_title);
			if (doc != null) {				
				shortTitle.setText(doc.getShortTitle());
			}
			
			// Is subscription purchase option available?
			if ((doc == null) || (!AccessChecker.hasSubscription(doc)) || (purchaseManager.getProductId(doc, "subscription") != null)) {
				Button subscribeButton = (Button) findViewById(R.id.subscribe_button);
				subscribeButton.setText(R.string.subscribe_button);
				subscribeButton.setOnClickListener(new OnClickListener()
				{
					
					public void onClick(View v)
					{
						loginInProgress = false;
						DebugLog.debug(TAG, "Requesting purchase for subscription");
						final InAppPurchaseActivity listener = InAppPurchaseActivity.this;
						// Looked up at click time from the document captured in onCreate; on the
						// Amazon store a null id is only logged, otherwise the id goes into a
						// billing request of type "subs".
						String productId = purchaseManager.getProductId(doc, "subscription");
					    
					    if (LorsaviaApplication.isAmazonStore()) {
					        if (productId != null)
					            purchaseManager.initiateAmazonPurchase(productId);
					        else 
					            DebugLog.warning(TAG, "not calling initiateAmazonPurchase: productId is null");
					    } else {					    
					        purchaseManager.prepareBilling(purchaseObserver, handler, listener, getBaseContext(), service)
					                .requestPurchase(productId, "subs", null);
					    }
					}
				});
			} else {				
				view = findViewById(R.id.submgmt_subscribe_layout);
				if (view!=null){
					view.setVisibility(View.GONE);
				}
				Button subscribeButton = (Button) findViewById(R.id.subscribe_button);
				if(subscribeButton != null) {
					subscribeButton.setVisibility(View.GONE);
				}

				
			}
			
			Button buyButton = (Button) findViewById(R.id.buy_button);
			// Also records whether this layout has a buy button, which onStart uses to choose the
			// analytics event.
			hasBuyButton = (buyButton != null);
						
			if (buyButton != null) {
				buyButton.setOnClickListener(new OnClickListener()
				{
					
					public void onClick(View v)
					{
						loginInProgress = false;
						DebugLog.debug(TAG, "Requesting purchase for single_issue");
						final InAppPurchaseActivity listener = InAppPurchaseActivity.this;
						// Unlike the subscribe button, this reads the current document at click
						// time instead of the one captured in onCreate, and requests type "inapp".
						String productId = purchaseManager.getProductId(getApp().getCurrentDocument(), "single_issue");
						
						if (LorsaviaApplication.isAmazonStore()) {
							purchaseManager.initiateAmazonPurchase(productId);
						} else {						
							purchaseManager.prepareBilling(purchaseObserver, handler, listener, getBaseContext(), service)
									.requestPurchase(productId, "inapp", null);
						}
					}
				});
			}
		}
				
		Button previewButton = (Button) findViewById(R.id.preview_button);
		if (previewButton != null) {
			previewButton.setOnClickListener(new OnClickListener()
			{
			
					public void onClick(View v)
					{
						openArticleList(doc);
					}
			});
		}
			
		loginButton.setEnabled(true);
        
        connectService();
        // Needed by the Play observer created below and by every prepareBilling call.
        handler = new Handler();
        
        DebugLog.debug(TAG, "creating InAppPurchaseObserver ");

		// The collection's contact address becomes an HTML link, and LinkMovementMethod makes it
		// clickable inside the text view.
		String contactUs = BrowserActivity.buildLink(collection.getContactUs(), 
				getString(R.string.contact_us));
		String questionsStr = getString(R.string.questions) + " " + contactUs;

		TextView questionsText = (TextView) this
				.findViewById(R.id.contact_us_view);
		questionsText.setMovementMethod(LinkMovementMethod.getInstance());
		questionsText.setText(Html.fromHtml(questionsStr),
				TextView.BufferType.SPANNABLE);

		// For Play billing the observer is registered and billing is prepared at creation; the
		// Amazon path instead sets up its observer in onStart.
		if (!LorsaviaApplication.isAmazonStore()) {		
        purchaseObserver = new GooglePlayPurchaseObserver(this, handler);
        PurchaseObserverHelper.register(purchaseObserver);
        
        
        purchaseManager.prepareBilling(purchaseObserver, handler, this, getBaseContext(), service);
		}
    } //end onCreate()


    @Override
	protected void onResume()
	{
		super.onResume();
		DebugLog.debug(TAG,"onResume");
		
		if (LorsaviaApplication.isAmazonStore()) {
			// On the Amazon store the user id is requested again on every resume.
			PurchasingManager.initiateGetUserIdRequest();
		}
	}
    
    @Override
    public void onStart()
    {
        super.onStart();
        if (hasBuyButton)
        	AnalyticsTracker.trackBuyScreen();
        else 
        	AnalyticsTracker.trackAccountScreen();
        if (LorsaviaApplication.isAmazonStore()) {
	        if (amazonObserver == null) {
	        	amazonObserver = new AmazonPurchaseObserver(this, service);
	        }
	        // Registered on every start, not only when the observer is first created.
	        PurchasingManager.registerObserver(amazonObserver);
        }
    }

	@Override
	public void onItemLoaded(WSBase responseData, int id)
	{
		DebugLog.debug(TAG, "didFinishServiceOperation " + id);
		
		boolean loading = false;
		
		// A null response skips every case, and only the loading state is cleared below.
		if (responseData != null) {
			switch(id) {
			case 2:
				// Update the collection in memory before opening the document.
				handleCollectionResponse(responseData);
				
				// Every id 2 response updates the collection first; the login and Amazon opening
				// steps run only when the listener activity is a ReplicaActivity, which is then
				// cleared.
				if (getApp().getListenerActivity() == null || !(getApp().getListenerActivity() instanceof ReplicaActivity)) {
					break;					
				}
				
				DebugLog.debug(TAG, "got call back from successful purchase");
				
				getApp().setListenerActivity(null);
				getApp().setLoggedIn(true);

				if (LorsaviaApplication.isAmazonStore()) {
					openArticleList(getApp().getCurrentDocument());
				}
				break;
			// A completed purchase marks the app as purchased and requests the collection again;
			// loading stays on because that request is still pending.
			case 12:	
				getApp().setPurchased(true);
				sendSubscriptionVerification();
				loading = true;
				break;
			case 8:
				handleSubscriberResponse(responseData);				
				break;
				
			case 11:				
				// Stores the document data and nonce that later purchase requests use; any other
				// payload type is only logged.
				if (responseData instanceof InAppProductsMetadata) {					
					purchaseManager.setDocumentData(((InAppProductsMetadata) responseData).getDocumentData());
					purchaseManager.setNonce(((InAppProductsMetadata) responseData).getAndroidNonce());
				} else {	
					DebugLog.error(TAG, "Payload is not InAppProductsMetadata!");
				}
				break;
			}
		}
		
		// Only id 12 leaves the loading state on; every other id, including unknown ids and null
		// responses, turns it off after the handlers have run.
		setLoading(loading);
	}
	
	/**
	 * Expects a CollectionMetadata and replaces the stored collection and document list, then
	 * decides what to open or close.
	 */
	private void handleCollectionResponse(WSBase wsBase) {
		setLoading(false);
		
		if (wsBase != null) {
			CollectionMetadata cmd = (CollectionMetadata) wsBase;
			LorsaviaApplication application = (LorsaviaApplication) getApplication();			
	
			application.setCollection(cmd);	    
			
			// Captured before the list is replaced; the loop swaps in the fresh copy whose id
			// matches, and with no match the old object stays current.
			DocumentMetadata curDocMetadata = application.getCurrentDocument(); 
			application.setDocuments(cmd.getDocuments());
			
			for (DocumentMetadata doc : cmd.getDocuments()) {
				if (curDocMetadata.getDocumentId() == doc.getDocumentId()) {
					application.setCurrentDocument(doc);
				}
			}			

			// The checks below use currentDocument as left by refreshDocument().
			refreshDocument();
			// Without access to the refreshed document, a no-access dialog is shown and the
			// activity closes.
			if (currentDocument != null && (! AccessChecker.hasAccess(currentDocument))) {
				if (currentDocument != null) {
					NoAccessDialog.show(this, false, currentDocument);
					finish();
				} else {
					showLoginFailedDialog();
				}
			} else {
				setLoading(false);
				
				// After a login, the toast is shown and the screen returns to the library or opens
				// the document's article list, depending on which activity is listening.
				if ((application.getLoginEmail() != null) && loginInProgress) {
					showLoginToast();
					if (application.getListenerActivity() instanceof LibraryActivity) {
						DebugLog.debug(TAG, "returning to library");
						application.setListenerActivity(null);
					} else {						
						DebugLog.debug(TAG, "opening replica");
						openArticleList(currentDocument);
					}				
				} else if (LorsaviaApplication.isAmazonStore()) {
					if (application.getListenerActivity() instanceof LibraryActivity) {
						DebugLog.debug(TAG, "returning to library");
						application.setListenerActivity(null);
					} else {						
						DebugLog.debug(TAG, "opening replica");
						// Open the replica only once
						if (!replicaOpened) {
							openArticleList(currentDocument);
							replicaOpened = true;
						}
					}				
				}
				
			// Set by sendSubscriptionVerification, so this closes the activity after a purchase or
			// a successful login.
			if (closeAfterLogin) {
					finish();
				}
			}
		}
		// Cleared on every path, so only the first collection response after a login takes the
		// login branch.
		loginInProgress = false;
	}
	
	@Override
	public void onItemUpdated(WSBase responseData, int id) {
		DebugLog.debug(TAG, "didFailServiceOperation");
		// Clears the login flag so that a later collection response is not treated as a login.
		loginInProgress = false;
	}

	@Override
	public void onServiceConnected()
	{		
		DebugLog.debug(TAG, "serviceConnected");
		// A queued operation takes priority; the product list is loaded only when nothing is
		// pending.
		if (hasPendingOperation()) {
			runPendingOperation();
		} else {
			purchaseManager.loadProducts(service, this, getBaseContext());
		}
		// Hands the connected service to the Amazon observer when one exists, and otherwise to the
		// purchase manager.
		if (LorsaviaApplication.isAmazonStore() && amazonObserver != null) {
			amazonObserver.setService(service);
		} else {
			PurchaseManager.getInstance().setService(service);
		}
	}

	@Override
	public void onServiceDisconnected()
	{
		DebugLog.debug(TAG, "serviceDisconnected");
	}
	
	/**
	 * Validates the typed email and submits a subscriber request; authType is null for a plain
	 * login or "createAccount" for account creation.
	 */
	private void login(String authType)
	{
		DebugLog.info(TAG, "login");
        
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		email = emailField.getText().toString();
		
		// An invalid address shows a toast and sends nothing.
		if (!StringUtils.isValidEmail(email)) {
        	Toast.makeText(InAppPurchaseActivity.this, R.string.email_error_text, Toast.LENGTH_SHORT).show();
        	loginInProgress = false;
        } else {
        	// Update login ID for later use
        	setLoading(true);
        	loginInProgress = true;
        	LorsaviaApplication app = (LorsaviaApplication) getApplication();
        	// Saved before the request so that onCreate can prefill it next time and
        	// handleCollectionResponse sees a non-null login email.
        	app.setLoginEmail(email);
        	
        	// With no connected service no request is submitted.
        	if (service != null) {
	        	SubscriberOperation loginOp = SubscriberOperation.createWithEmail(InAppPurchaseActivity.this, service, this, email, authType);
	        	service.submitRequest(loginOp, this);
        	}
        }
	}
	
	private void handleSubscriberResponse(WSBase wsBase)
	{
		if (wsBase instanceof SubscriberMetadata) {
			SubscriberMetadata loginStatus = (SubscriberMetadata) wsBase;
			// Only the exact status "success" counts as logged in.
			boolean loggedIn = loginStatus.getStatus().equals("success");
			
	    	if (! loggedIn) {
	    		// Failures are told apart in order: a device-limit message first, then no existing
	    		// subscriber, and otherwise login is unavailable.
	    		if (loginStatus.getMessage().contains("deviceLimitReached")) {
	    			// User has reached device limit; show a different dialog
	    			showDeviceLimitDialog();
	            } else if (! loginStatus.foundExistingSubscriber()) {
	                showLoginFailedDialog();
	            } else {
		            // Subscriber exists; login is unavailable now
	                showLoginUnavailableDialog();
	            }
	    		
	    		setLoading(false);
	    	} else {
	    		LorsaviaApplication application = (LorsaviaApplication) getApplication();
				
				String id = loginStatus.getSubscriberId();
				
				//store the subscriber id
				if (id != null) {
					application.setSubscriberId(id);
				}
	    				
	    		application.setLoggedIn(true);
	    		application.updateLastCheck();
	    		
	    		// Re-download collection metadata
	    		sendSubscriptionVerification();
	    		    		
				AnalyticsTracker.trackLogin(true);
			}

		} else {
			// A response that is not SubscriberMetadata is treated as login being unavailable.
			showLoginUnavailableDialog();
			setLoading(false);
		}
	}
	
	private void sendSubscriptionVerification() {
		// Set before the request so that the resulting collection response closes the activity.
		closeAfterLogin = true;
		if (service != null) {
			CollectionOperation collOperation = CollectionOperation.create(InAppPurchaseActivity.this, service, this);
			service.submitRequest(collOperation, this);
		setLoading(true);
		}
	}
	
	/**
	 * The dialog is built inside runOnUiThread so that callers on other threads can use it; the
	 * analytics call runs on the caller's thread.
	 */
	public void showLoginFailedDialog()
    {
		AnalyticsTracker.trackLogin(false);
		runOnUiThread(new Runnable() {
			    public void run() {
				InAppPurchaseActivity listener = InAppPurchaseActivity.this;
		    	listener.setLoading(false);
		    	
		    	// Inserts the email stored by the last login() call into the failure message.
		    	String message = String.format(getString(R.string.login_failed), email);
		    				     	
		    	AlertDialog dlg = new AlertDialog.Builder(InAppPurchaseActivity.this)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						boolean canManage = false;
						CollectionMetadata collection = getApp().getCollection();

						// Can manage an account if we can subscribe
						canManage = AccessChecker.canSubscribe(collection, false);
						
						if (canManage) {
							// Go to in-app purchase dialog
							PurchaseManager pm = PurchaseManager.getInstance();
							pm.purchase(InAppPurchaseActivity.this, getApp().getCurrentDocument(), "subscription");
							AnalyticsTracker.trackSubscriptionPurchase();
						} else {
							// Go to manage account page
				            String url = StringUtils.firstNonEmpty(collection.getManageAccountUrl(), collection.getContactUs());
				            openLink(url);
						}						
					}
				}).setNegativeButton(R.string.close, null)
				.setIcon(R.drawable.icon)
				.setMessage(Html.fromHtml(message))
				.create();
				
				dlg.show();
			    }
		});
    }
	
	public void showLoginUnavailableDialog()
	{
		runOnUiThread(new Runnable() {
			    public void run() {
				InAppPurchaseActivity listener = InAppPurchaseActivity.this;
		    	listener.setLoading(false);
		    	
		    	String msg = getString(R.string.login_unavailable);
		    	AlertDialog dlg = new AlertDialog.Builder(InAppPurchaseActivity.this)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{					
					public void onClick(DialogInterface dialog, int which)
					{
						// Acknowledging the message closes the activity.
						finish();
					}
				})
				.setIcon(R.drawable.icon)
				.setMessage(msg)
				.create();
				
				dlg.show();
			    }
		});
    }
	
    public void showDeviceLimitDialog()
    {
		runOnUiThread(new Runnable() {
			    public void run() {
				InAppPurchaseActivity listener = InAppPurchaseActivity.this;
		    	listener.setLoading(false);
		    	
		    	String msg = getString(R.string.device_limit_reached);
		    	AlertDialog dlg = new AlertDialog.Builder(InAppPurchaseActivity.this)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.help, new DialogInterface.OnClickListener()
				{					
					public void onClick(DialogInterface dialog, int which)
					{
						CollectionMetadata collection = getApp().getCollection();

			            String url = StringUtils.firstNonEmpty(collection.getManageAccountUrl(), collection.getContactUs());
			            openLink(url);
					}
				})
				.setIcon(R.drawable.icon)
				.setMessage(Html.fromHtml(msg))
				.create();
				
				dlg.show();
		}});
    }
    
	public void showLoginToast()
	{
		// create the view
        LayoutInflater inflater = getLayoutInflater();
        // Uses the layout's own title and message; showPurchaseSuccessToast inflates the same
        // layout and replaces both texts.
        View layout = inflater.inflate(R.layout.login_toast, (ViewGroup) findViewById(R.id.login_toast_root));
        // set up and display the toast
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
	}
	
	public void showPurchaseSuccessToast() {
		// create the view
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.login_toast, (ViewGroup) findViewById(R.id.login_toast_root));
        TextView title = (TextView) layout.findViewById(R.id.toast_title);
        title.setText(R.string.login_refurl_successful);
        TextView message = (TextView) layout.findViewById(R.id.toast_message);
        message.setText(R.string.purchase_successful);
        // set up and display the toast
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
	}
		
	public void showRestoreDialog ()
	{
		DebugLog.debug(TAG, "showRestoreDialog");
		runOnUiThread(new Runnable() {
			    public void run() {
		    String message = getString(R.string.restore_in_progress);
			// Cancel closes the dialog and also finishes the activity.
			restoreDialog = new AlertDialog.Builder(InAppPurchaseActivity.this)
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {					
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						finish();
					}
				})
				.setIcon(R.drawable.icon)
				.setMessage(Html.fromHtml(message))
				.create();
			restoreDialog.show();
			    }
		});
	}
		
	public void hideRestoreDialog ()
	{
		DebugLog.debug(TAG, "hideRestoreDialog");
		// Null until showRestoreDialog has run on the UI thread.
		if (restoreDialog != null) {
			restoreDialog.dismiss();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		hideRestoreDialog();
	}
	
	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	    // Releases the shared purchase manager that the billing calls in this activity prepared.
	    purchaseManager.release();
	}
	
	@Override
	public void onBackPressed(){
		DebugLog.debug(TAG, "onBackPressed");
		getApp().setListenerActivity(null);
		
		// Before the default back handling, the previous document and page are restored as
		// current, and the previous document is cleared.
		if( getApp().getPreviousDocument() != null){
			getApp().setCurrentDocument(getApp().getPreviousDocument());
			getApp().setPreviousDocument(null);
			getApp().setCurrentPage(getApp().getPreviousPage());
		}
			super.onBackPressed();
	}
}
