/*
 * Runs an email sign-in screen for subscribers. The entered email is checked, saved on the
 * application and sent through the inherited service as a subscriber lookup. A successful lookup
 * stores the subscriber id, persists the session and requests the collection. The collection
 * response is stored and checked for access before the screen closes. Service results reach
 * onServiceOperationFinished and are routed by request id. Failed or rejected lookups show dialogs
 * built on the UI thread, and subscriberVerified carries the lookup outcome into the collection
 * step.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.auth.LoginActivity;
import com.lorsavia.android.HealthDataManagement.service.json.ServiceRequest;
import com.lorsavia.android.HealthDataManagement.service.operation.CollectionOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.SubscriberOperation;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public class SubMgmtLoginActivity extends LoginActivity {
	
	private static final String LOG_TAG = "SubMgmtLoginActivity";
	/**
	 * Address from the latest valid login attempt; showLoginFailedDialog formats it into its
	 * message.
	 */
	private String email;
	EditText emailField;
	/**
	 * Set true only after a successful subscriber lookup, so the success path of
	 * handleCollectionResponse finishes the screen only once the subscriber step has passed.
	 */
	boolean subscriberVerified = false;
	
	enum LoginState {
		LOGIN,
		NO_ACCESS
	}
	
	LoginState state;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.submgmt_login);
        loadingMessage = R.string.loading_wait_message;
        
        emailField = (EditText) findViewById(R.id.login_email_field);
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		boolean handled = false;
        		// Only an Enter key event is handled; IME actions that arrive with a null event
        		// return false so the default action still runs.
        		if (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
        			return handled;
        		}
        		InputMethodManager imm =
        				(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
        				InputMethodManager.HIDE_NOT_ALWAYS);
        		handled = true;
        		return handled;
        	}
        });
        
	    // Prefills the field with the email the application saved on an earlier attempt.
	    String email = getLorsaviaApplication().getLoginEmail();
        if (!StringUtils.isEmpty(email)) {
    		emailField.setText(email);
    	}
        
        final Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
                attemptLogin();
        	}
        });
        
        // The collection is read once here and captured, so the subscribe button keeps this
        // collection's URL even after handleCollectionResponse stores a new one; it is
        // dereferenced below, so a collection must already be set.
        final CollectionMetadata cm = getLorsaviaApplication().getCollection();
        final Button subscribeButton = (Button) findViewById(R.id.subscribe_button);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		openLink(cm.getSubscribeUrl());
        		AnalyticsTracker.trackSubscribePageOpened();
        	}
        });
        
        loginButton.setEnabled(true);
        
        final Button createAccountButton = (Button) findViewById(R.id.create_account_button);
        // The layout may lack this button, hence the null check before hiding it.
        if (createAccountButton != null)
        	createAccountButton.setVisibility(View.GONE);
        
        // attemptLogin and handleSubscriberResponse submit requests only when service is non-null
        // after this call.
        connectService();
        
        String contactPage = BrowserActivity.buildLink(cm.getContactUs(), getString(R.string.contact_us));
    	String msg = getString(R.string.questions) + " " + contactPage;
        TextView questions = (TextView) findViewById(R.id.contact_us_view);
    	// LinkMovementMethod makes the anchor built by buildLink tappable inside the HTML text.
    	questions.setMovementMethod(LinkMovementMethod.getInstance());
		questions.setText(Html.fromHtml(msg), TextView.BufferType.SPANNABLE);
	}

	@Override
    protected void onStart() {
    	super.onStart();
    	AnalyticsTracker.trackSignInScreen();
    }
	
	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	private void setStateLogin() {
		state = LoginState.LOGIN;
	}

	private void setStateNoAccess() {
		state = LoginState.NO_ACCESS;
	}

	private void attemptLogin() {
		InputMethodManager imm =
			(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		
        // An invalid address only shows a toast: loading stays off and no request is sent.
        email = emailField.getText().toString();
        if (!StringUtils.isValidEmail(email)) {
        	Toast.makeText(this, R.string.email_error_text, Toast.LENGTH_SHORT).show();
        } else {
        	// Loading is shown before the request; each response handler and dialog turns it back
        	// off.
        	setLoading(true);
	        LorsaviaApplication application = (LorsaviaApplication) getApplication();
	        // Saved before the lookup so the field is prefilled next time and
	        // handleCollectionResponse finds a non-null email.
	        application.setLoginEmail(email);
	        // get subscriber id
			if (service != null) {
				
				// The result comes back through onServiceOperationFinished with request id 8.
				SubscriberOperation op = SubscriberOperation.createWithEmail(this, service, this, email, null);
				service.submitRequest((ServiceRequest) op, (Object) this);
			}
        }
	}
	
	/*
	 * Callback on service operation
	 */
	@Override
	public void onServiceOperationFailed(WSBase result, int requestId) {
		// Any failed operation, subscriber or collection, shows the unavailable dialog, whose OK
		// button closes the screen.
		showLoginUnavailableDialog();
	}

	@Override
	public void onServiceOperationFinished(WSBase result, int requestId) {
		
		DebugLog.debug(LOG_TAG, "didFinishServiceOperation " + requestId);
		// Only ids 8 and 2 are handled; results with any other id are just logged.
		switch (requestId) {
        
        // subscriber request
        case 8:
        	handleSubscriberResponse(result);
        	break;
        	
        // collection request
        case 2:
        	handleCollectionResponse(result);
        	break;
        }
	}
	
	private void handleSubscriberResponse(WSBase result) {
		
    	// A null result or any other response type is treated as the service being unavailable.
    	if (!(result instanceof SubscriberMetadata)) {
    		showLoginUnavailableDialog();
    		setLoading(false);
    		return;
    	}
    	
    	SubscriberMetadata metadata = (SubscriberMetadata) result;
    	
    	// A device-limit message wins first; otherwise no existing subscriber means a failed login
    	// and an existing one means unavailable. Example: status "error" with message
    	// "deviceLimitReached" shows the device-limit dialog even if a subscriber was found.
    	if (!metadata.getStatus().equals("success")) {  
    	    if (metadata.getMessage().contains("deviceLimitReached")) {
    	        showDeviceLimitDialog();
    	    } else if (!metadata.foundExistingSubscriber()) {
    			showLoginFailedDialog();
    		}
    		else 
    		{
    				showLoginUnavailableDialog();
    		}
    		setLoading(false);
    		return;
    	}
    	
    	LorsaviaApplication application = (LorsaviaApplication) getApplication();
    	// A response without an id keeps whatever id the application already holds.
    	if (metadata.getSubscriberId() != null) {
            application.setSubscriberId(metadata.getSubscriberId());
    	}
    		
        // The session is persisted before the collection request, so it stays stored even if that
        // request later fails.
        application.persistSession();
    	subscriberVerified = true;
		
        if (service != null) {
			CollectionOperation op = CollectionOperation.create(this, service, this);
			service.submitRequest((ServiceRequest) op, (Object) this);
		}
        
        // Turned on after a successful lookup; showLoginFailedDialog turns it back off.
        AnalyticsTracker.setDryRun(true);
	}
	
	private void handleCollectionResponse(WSBase result) {
		// Cleared first so every return below, including the null case, leaves loading off.
		setLoading(false);
		
		if (result == null) {
			return;
		}
		// Assumes any id 2 response is CollectionMetadata.
		CollectionMetadata cm = (CollectionMetadata) result;
		LorsaviaApplication application = (LorsaviaApplication) getApplication();
		application.setCollection(cm);
		
		// Runs after the new collection is stored so the hook sees it.
		onCollectionLoaded();
		
		String email = application.getLoginEmail();
		// With no saved login email nothing else happens beyond storing the collection.
		if (email != null) {
			// A set accessReason that AccessChecker rejects shows the no-access dialog and closes
			// the screen; otherwise the login toast is shown.
			if (accessReason != null && !AccessChecker.isAllowed(accessReason)) {
				if (accessReason != null) {
					NoAccessDialog.show(this, true, accessReason);
					finish();
				} else {
					showLoginFailedDialog();
				}
				
			}else {
				setLoading(false);
				showLoginToast();
				// Without a verified subscriber the screen stays open after the toast.
				if (subscriberVerified)
					finish();
			}
		}
	}
	
	public void showLoginFailedDialog() { 
		AnalyticsTracker.setDryRun(false);
		// Posted to the UI thread because this can be reached from service callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setLoading(false);
				// The login_failed text takes the email as its format argument and is rendered as
				// HTML.
				String message = String.format(getString(R.string.login_failed), email);
				new AlertDialog.Builder(SubMgmtLoginActivity.this)
					.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							CollectionMetadata cm = getLorsaviaApplication().getCollection();
							// Prefers the manage-account URL and falls back to the contact page.
							String updateLink = StringUtils.firstNonEmpty(cm.getManageAccountUrl(), cm.getContactUs());
							openLink(updateLink);
						}
					})
					.setNegativeButton(R.string.close, null)
					.setIcon(R.drawable.icon)
					.setMessage(Html.fromHtml(message))
					.create()
					.show();
			}
		});
	}
	
	public void showLoginUnavailableDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setLoading(false);
				String message = getString(R.string.login_unavailable);
				new AlertDialog.Builder(SubMgmtLoginActivity.this)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Acknowledging the outage closes the login screen.
							finish();
						}
					})
					.setIcon(R.drawable.icon)
					.setMessage(message)
					.create()
					.show();
			}
		});
	}
	
	public void showDeviceLimitDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoading(false);
                String message = getString(R.string.device_limit_reached);
                new AlertDialog.Builder(SubMgmtLoginActivity.this)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CollectionMetadata cm = getLorsaviaApplication().getCollection();
                            String helpLink = StringUtils.firstNonEmpty(cm.getManageAccountUrl(), cm.getContactUs());
                            openLink(helpLink);
                        }
                    })
                    .setIcon(R.drawable.icon)
                    .setMessage(Html.fromHtml(message))
                    .create()
                    .show();
            }
        });
    }
	
	public void showLoginToast() {
		LayoutInflater li = getLayoutInflater();
		// Inflates the custom toast layout, passing the view with id login_toast_root as the
		// parent.
		View layout = li.inflate(R.layout.login_toast, (ViewGroup) findViewById(R.id.login_toast_root));
		
		// Built on the application context and shown for the long duration, since the caller may
		// finish this activity right after showing it.
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
