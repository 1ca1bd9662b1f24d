/*
 * Hosts the app's main tabs (navigator, library, saved, search, plus a feeds tab added once feeds
 * are known), binds to the background service, and keeps ads, tab styling and offline state in
 * step with the selected tab. onCreate builds the tabs and starts the binding. onServiceConnected
 * runs when the service connects, on resume while bound, and when leaving offline mode. It submits
 * a feed request, and the reply comes back through onItemLoaded and may add the feeds tab. The
 * selected tab and the feeds state live on the application object and are reapplied in onResume.
 * Holding the second tab down opens a hidden code dialog that switches the service backend between
 * staging and live and restarts from the splash screen.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.ecommerce.PurchaseManager;
import com.lorsavia.android.HealthDataManagement.service.ImageLoadListener;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.ServiceClient;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.CollectionOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.FeedOperation;
import com.lorsavia.android.HealthDataManagement.util.AuditsHelper;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.android.HealthDataManagement.widgets.AdvertisementView;
import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;
import com.lorsavia.cms.data.FeedData;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;

/**
 * ImageLoadListener is implemented only to log image results; ServiceCallback delivers service
 * replies to onItemLoaded.
 */
public class LorsaviaTabActivity extends TabActivity implements ImageLoadListener, ServiceCallback {

	private static final String TAG = "LorsaviaTabActivity";
	/**
	 * DialogDelayRunnable passes this id to showDialog, and onCreateDialog and onPrepareDialog
	 * switch on it.
	 */
	static final int DIALOG_ENTER_CODE_ID = 1;
	/**
	 * How long the second tab must be held before the code dialog opens: 8000 ms is eight seconds.
	 */
	private static final int DIALOG_DELAY_MS = 8000;
	/**
	 * Static, so it outlives any one instance; computeTabHeight sets it on the first styling and
	 * it stays fixed after that, giving every tab the same height.
	 */
	private static int tabHeight = 0;
	private AdvertisementView adView = null;
	/**
	 * Pixel sizes of 1 dp and 8 dp, recomputed in onCreate from the display density; at density
	 * 2.0 they are 2 and 16.
	 */
	private static int unitPadding;
	private static int topPadding;
	/**
	 * Used by onResume when the stored tab is unusable; index 1 is the library tab, the second one
	 * added.
	 */
	private final int defaultTab = 1;
	/**
	 * DialogDelayRunnable sets this once the dialog is open, so the touch listener swallows the
	 * following ACTION_UP and that release does not select the tab.
	 */
	boolean dialogPending = false;
	/**
	 * Created while the activity is constructed on the UI thread, so the delayed runnable runs
	 * there and may show the dialog.
	 */
	private Handler handler = new Handler();
	/**
	 * One shared instance, so removeCallbacks can cancel an earlier post by identity.
	 */
	private Runnable dialogRunnable = new DialogDelayRunnable(this);
	/**
	 * Connectivity as read at the last onCreate or onStart; onStart compares the new reading
	 * against it to detect a change.
	 */
	private boolean offline;
	/**
	 * Kept so hideOfflineNotice can cancel the toast that is showing.
	 */
	private Toast offlineNotice;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.debug(TAG, "creating tabs ");
		setContentView(R.layout.main_tabs);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		unitPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
		topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);

		TabHost tabHost = getTabHost();

		// Tab for Magazine Issue's
		Intent magazinesIntent = new Intent().setClass(this, ArticleListActivity.class);
		// Tabs are added in a fixed order that other methods rely on by index: 0 navigator, 1
		// library, 2 saved, 3 search, and 4 feeds once added.
		TabSpec magazinesSpec = tabHost.newTabSpec("issues")
				.setIndicator(getString(R.string.navigator_tab), getResources().getDrawable(R.drawable.ic_tab_navigator))
				.setContent(magazinesIntent);
		tabHost.addTab(magazinesSpec);

		// Tab for Library
		Intent libraryIntent = new Intent().setClass(this, LibraryActivity.class);
		TabSpec libraryTabSpec = tabHost.newTabSpec("library")
				.setIndicator(getString(R.string.library_tab), getResources().getDrawable(R.drawable.ic_tab_library))
				.setContent(libraryIntent);
		tabHost.addTab(libraryTabSpec);

		// Tab for Saved Articles
		Intent savedArticleIntent = new Intent().setClass(this, SavedListActivity.class);
		TabSpec savedArticlespec = tabHost.newTabSpec("saved")
				.setIndicator(getString(R.string.saved_tab), getResources().getDrawable(R.drawable.ic_tab_saved))
				.setContent(savedArticleIntent);
		tabHost.addTab(savedArticlespec);

		// Tab for search
		Intent searchIntent = new Intent().setClass(this, SearchActivity.class);
		TabSpec searchSpec = tabHost.newTabSpec("search")
				.setIndicator(getString(R.string.search_tab), getResources().getDrawable(R.drawable.ic_tab_search))
				.setContent(searchIntent);
		tabHost.addTab(searchSpec);

		// holding down the second tab for a while pops up the enter code dialog;
		// the release that follows the dialog is consumed.
		tabHost.getTabWidget().getChildTabViewAt(1).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumeEvent;
				switch (event.getAction()) {
				// A press restarts the timer: removing any earlier post first keeps only one
				// runnable queued. Returning false lets the tab handle the press normally.
				case MotionEvent.ACTION_DOWN:
					consumeEvent = false;
					dialogPending = false;
					handler.removeCallbacks(dialogRunnable);
					handler.postDelayed(dialogRunnable, DIALOG_DELAY_MS);
					break;
				case MotionEvent.ACTION_UP:
					// The release is consumed only when the dialog has already opened. A release
					// before eight seconds cancels the timer and acts as a normal tap.
					consumeEvent = dialogPending;
					handler.removeCallbacks(dialogRunnable);
					dialogPending = false;
					break;
				// A cancelled gesture must not leave the timer running, or the dialog would open
				// without a press.
				case MotionEvent.ACTION_CANCEL:
					consumeEvent = false;
					dialogPending = false;
					handler.removeCallbacks(dialogRunnable);
					break;
				default:
					consumeEvent = false;
				}
				return consumeEvent;
			}
		});

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			// Stores the new index on the application, where onResume and onConfigurationChanged
			// read it, then hides the soft keyboard.
			@Override
			public void onTabChanged(String tabId) {
				((LorsaviaApplication) getApplication()).setSelectedTab(getTabHost().getCurrentTab());
				TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);
				TabWidget tabWidget = tabHost.getTabWidget();
				// Hides the first tab's indicator on every change; tab 0 can still be selected by
				// index, as enterRestrictedMode does.
				View child = tabWidget.getChildAt(0);
				child.setVisibility(View.GONE);

				// Ads are hidden on the search and feeds tabs. On the other tabs they are shown
				// only while the binding reports bound, so getService can supply them.
				if (tabId != null && (tabId.equals("search") || tabId.equals("feeds"))) {
					if (adView != null) {
						adView.setVisibility(View.GONE);
					}
				} else {
					if (adView != null && isServiceBound()) {
						adView.show(getService());
					}
				}
				// Restyled after every change because styleTab chooses each label colour from the
				// indicator's selected state.
				styleTabs(tabHost);
			}
		});

		// addFeedsTab if we already know about at least one feed.
		if (((LorsaviaApplication) getApplication()).getFeedsState() == 1) {
			// A stored feeds state of 1, which onItemLoaded sets when the feed request returned
			// feeds, adds the feeds tab at once without waiting for a new reply.
			addFeedsTab();
		}
		// explicitly style the tabs
		TabWidget tabWidget = tabHost.getTabWidget();
		styleTabs(tabHost);
		// Black backgrounds on the touchable tab views replace the default indicator background.
		for (View iView : tabWidget.getTouchables()) {
			iView.setBackgroundColor(Color.BLACK);
		}
		tabHost.getCurrentTabView().setSelected(true);
		// Turns off the strip drawn under the tabs. setStripEnabled is looked up by reflection;
		// where it is absent, the strip drawables are replaced through their private fields. Any
		// failure is ignored and the strip stays.
		try {
			Method m = tabWidget.getClass().getDeclaredMethod("setStripEnabled", Boolean.TYPE);
			m.invoke(tabWidget, false);
		} catch (Exception ee) {
			try {
				Field mBottomLeftStrip = tabWidget.getClass().getDeclaredField("mBottomLeftStrip");
				Field mBottomRightStrip = tabWidget.getClass().getDeclaredField("mBottomRightStrip");
				if (!mBottomLeftStrip.isAccessible()) {
					mBottomLeftStrip.setAccessible(true);
				}
				if (!mBottomRightStrip.isAccessible()) {
					mBottomRightStrip.setAccessible(true);
				}
				mBottomLeftStrip.set(tabWidget, this.getResources().getDrawable(R.drawable.empty));
				mBottomRightStrip.set(tabWidget, this.getResources().getDrawable(R.drawable.empty));
			} catch (NoSuchFieldException e) {
			} catch (Exception eee) {
			}
		}

		// Ads are set up only in portrait; in landscape adView stays null and every later ad call
		// is skipped. getService returns null here, because service is set only in
		// onServiceConnected.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			adView = (AdvertisementView) findViewById(R.id.ad_switcher);
			if (adView != null) {
				adView.setup(null, getService(), this);
			}
		}

		// Binding starts here and is released in onDestroy; onResume also calls onServiceConnected
		// whenever the binder already reports bound.
		serviceBinder = new ServiceClient(this);
		serviceBinder.bind();
		((LorsaviaApplication) getApplicationContext()).setTabActivity(this);

		// if it's a small or normal screen, lock orientation to portrait
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			// Small and normal screens are locked to portrait, following the sensor between the
			// two portrait directions; larger screens can rotate.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		// Records the starting connectivity, so onStart reacts only to a change after this point.
		offline = isOffline();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs the connection work again on every resume while bound, which re-requests feeds,
		// ads, audits and products.
		if (serviceBinder != null && serviceBinder.isBound()) {
			onServiceConnected();
		}
		((LorsaviaApplication) getApplication()).activityResumed();
		TabHost tabHost = getTabHost();
		int selectedTabInPrefs = ((LorsaviaApplication) getApplication()).getSelectedTab();
		// A stored -1, or an index with no tab here, falls back to defaultTab. For example, a
		// stored 4 from the feeds tab, with only the four fixed tabs present, gives 4 >= 4, so tab
		// 1 is selected.
		if (selectedTabInPrefs == -1
				|| selectedTabInPrefs >= tabHost.getTabWidget().getChildCount()) {
			tabHost.setCurrentTab(defaultTab);
		} else {
			tabHost.setCurrentTab(selectedTabInPrefs);
		}

		if (adView != null) {
			// check that the current active activity isn't search or feeds
			if (!(getCurrentActivity() instanceof SearchActivity) && !(getCurrentActivity() instanceof FeedsActivity)) {
				adView.show(getService());
			} else {
				adView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		((LorsaviaApplication) getApplication()).activityStopped();
	}

	@Override
	protected void onDestroy() {
		// Releases the connection bound in onCreate.
		serviceBinder.unbind();
		super.onDestroy();
	}

	/**
	 * Set in onServiceConnected and null until then; getService returns it, so earlier callers get
	 * null.
	 */
	LorsaviaService service;
	ServiceClient serviceBinder;

	@Override
	public void onServiceConnected() {
		DebugLog.debug(TAG, "serviceConnected");

		service = serviceBinder.getService();

		// Each connection asks for feeds with a batch size of 1. The FeedMetadata branch of
		// onItemLoaded handles the reply and decides whether the feeds tab is added.
		FeedOperation feedOperation = FeedOperation.createWithBatchSize(getBaseContext(), service, this, 1);
		service.submitRequest(feedOperation, this);
		// Ads load only when an ad view exists, which means portrait, and the current child is
		// neither search nor feeds.
		if (!(getCurrentActivity() instanceof SearchActivity) && !(getCurrentActivity() instanceof FeedsActivity) && adView != null) {
			adView.loadAds(getService(), this);
		}

		DebugLog.debug(TAG, "check if any audits need uploading...");
		AuditsHelper auditsHelper = new AuditsHelper(this, service);
		auditsHelper.uploadOfflineAudits();

		// Products are requested only for an authorised user; onItemLoaded stores the reply on
		// PurchaseManager.
		if (AccessChecker.isAuthorized(((LorsaviaApplication) getApplicationContext()).getAuthInfo(), true)) {
			PurchaseManager.getInstance().loadProducts(service, this, getBaseContext());
		}
	}

	@Override
	public void onServiceDisconnected() {

	}

	public boolean isServiceBound() {
		return (serviceBinder != null && serviceBinder.isBound());
	}

	@Override
	public void onItemUpdated(WSBase data, int operationKind) {
		DebugLog.error(TAG, "service operation failed ");

	}

	@Override
	public void onItemLoaded(WSBase data, int operationKind) {
		DebugLog.debug(TAG, "service operation finished " + operationKind);
		// Only kinds 2, 3, 8 and 11 have an effect; any other kind is logged above and ignored.
		switch (operationKind) {
		case 2:
			Toast.makeText(this, "Devices were cleared.", Toast.LENGTH_SHORT).show();
			break;
		case 3:
			if (data instanceof FeedMetadata) {
				FeedMetadata fMeta = (FeedMetadata) data;
				LinkedList<FeedData> myfeeds = fMeta.getFeeds();
				// A missing or empty list sets the state to 0. When feeds are present, the tab is
				// added only if the state was not already 1, so repeated replies do not add a
				// second feeds tab.
				if (myfeeds == null || myfeeds.isEmpty()) {
					((LorsaviaApplication) getApplication()).setFeedsState(0);
				} else {
					if (((LorsaviaApplication) getApplication()).getFeedsState() != 1) {
						addFeedsTab();
					}
					((LorsaviaApplication) getApplication()).setFeedsState(1);
				}
			}
			break;
		case 8:
			// A kind 8 reply is followed by a collection request on the same service.
			CollectionOperation collOp = CollectionOperation.create(this, service, this);
			service.submitRequest(collOp, this);
			break;
		case 11:
			if (data instanceof InAppProductsMetadata) {
				// The product reply supplies both the document data and the nonce, which are
				// stored on the shared PurchaseManager.
				PurchaseManager.getInstance().setDocumentData(((InAppProductsMetadata) data).getDocumentData());
				PurchaseManager.getInstance().setNonce(((InAppProductsMetadata) data).getAndroidNonce());
			} else {
				DebugLog.error(TAG, "Payload is not InAppProductsMetadata!");
			}
			break;
		}
	}

	/**
	 * Appends the feeds tab after the four fixed tabs and restyles them all. Callers check the
	 * feeds state or the tab count first, because a second call adds a second feeds tab.
	 */
	public void addFeedsTab() {
		Resources res = this.getResources();
		TabHost tabHost = getTabHost();
		Intent feedsIntent = new Intent().setClass(this.getBaseContext(), FeedsActivity.class);
		TabSpec feedsSpec = tabHost.newTabSpec("feeds")
				.setIndicator(getString(R.string.feeds_tab), res.getDrawable(R.drawable.ic_tab_feeds))
				.setContent(feedsIntent);
		tabHost.addTab(feedsSpec);

		TabWidget tabWidget = tabHost.getTabWidget();
		// New indicators need the same black background the fixed tabs got in onCreate.
		for (View iView : tabWidget.getTouchables()) {
			iView.setBackgroundColor(Color.BLACK);
		}
		styleTabs(tabHost);
	}

	/**
	 * Not calling super means no view or dialog state is saved. A recreated activity rebuilds its
	 * tabs from the values stored on the application.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// do nothing
	}

	/**
	 * Skips super too, so nothing is restored from a saved bundle.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// do nothing
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Going offline enters restricted mode and coming back online leaves it; no change does
		// nothing.
		boolean nowOffline = isOffline();

		if (nowOffline && !offline) {
			enterRestrictedMode();
		} else if (!nowOffline && offline) {
			leaveRestrictedMode();
		}

		// Connectivity is read again rather than reusing nowOffline; the stored value is what the
		// next onStart compares against.
		offline = isOffline();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onImageError(String imageId, WSImageView view) {
		DebugLog.error(TAG, "loading image operation failed " + imageId);
	}

	@Override
	public void onImageLoaded(String imageId, WSImageView view) {
		DebugLog.debug(TAG, "loading image operation succeeded: " + imageId);
	}

	public LorsaviaService getService() {
		return this.service;
	}

	/**
	 * Index 3 is the search tab in the order set in onCreate.
	 */
	public void selectSearchTab() {
		TabWidget tabWidget = getTabWidget();
		tabWidget.setCurrentTab(3);
	}

	/**
	 * The cast requires every indicator to be a RelativeLayout, otherwise a ClassCastException is
	 * thrown.
	 */
	private void styleTabs(TabHost tabHost) {
		TabWidget tabWidget = tabHost.getTabWidget();
		tabWidget.setPadding(0, 0, 0, 0);
		for (int nIdx = 0; nIdx < tabWidget.getChildCount(); ++nIdx) {
			styleTab((RelativeLayout) tabWidget.getChildAt(nIdx));
		}
	}

	@Override
	public boolean onSearchRequested() {
		LorsaviaApplication app = (LorsaviaApplication) getApplicationContext();
		if (app != null)
			app.setSearchRequested(true);
		((LorsaviaApplication) getApplication()).setSelectedTab(3);
		return true;
	}

	/**
	 * Expects child 0 of the indicator to be the icon and child 1 the label.
	 */
	public void styleTab(RelativeLayout tabIndicator) {
		tabIndicator.setPadding(0, 0, 0, 0);
		ImageView imageView = (ImageView) tabIndicator.getChildAt(0);
		TextView labelView = (TextView) tabIndicator.getChildAt(1);

		if (tabIndicator.isSelected()) {
			labelView.setTextColor(Color.WHITE);
		} else {
			// Unselected labels use opaque grey.
			labelView.setTextColor(0xFF666666);
		}

		// Reduce the distance between image and text
		// Ensure enough padding at the bottom of the text
		labelView.setPadding(0, 0, 0, unitPadding);

		// Base tab height on the text bounds, computed once
		if (tabHeight <= 0) {
			// Only the first call computes tabHeight, from the label passed in at that time.
			computeTabHeight(labelView);
		}

		// The icon gets 8 dp above it and 2 dp below, scaled by density.
		imageView.setPadding(0, topPadding, 0, 2 * unitPadding);

		// Force the same height on every tab
		tabIndicator.getLayoutParams().height = tabHeight;
	}

	/**
	 * The height is icon height + text size + 8 dp + 5 dp. For example, at density 1.0 with a 48
	 * px icon and 14 px text: 48 + 14 + 8 + 5 = 75 px.
	 */
	public void computeTabHeight(TextView labelView) {
		tabHeight = getResources().getDrawable(R.drawable.ic_tab_library).getIntrinsicHeight()
				+ (int) labelView.getTextSize() + topPadding + 5 * unitPadding;
	}

	public void openUrl(String url) {
		Intent intent = null;
		if (url.startsWith("market://")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			DebugLog.info(TAG, "launching market activity");
		}
		if (intent == null) {
			// this is the default action if no known url could be found
			intent = new Intent(this, BrowserActivity.class);
			((LorsaviaApplication) getApplication()).setCurrentUrl(url);
			DebugLog.info(TAG, "launching browser activity ");
		}
		startActivity(intent);
	}

	/**
	 * showDialog calls this only the first time an id is shown; the dialog is then cached, and
	 * onPrepareDialog refreshes it before each showing.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ENTER_CODE_ID:
			dialog = createEnterCodeDialog();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * On live, OK compares the MD5 of the trimmed, lower-cased entry with fixed hashes. On
	 * staging, OK switches back to live without checking the entry.
	 */
	private Dialog createEnterCodeDialog() {
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.enter_code_dialog, null);
		final Activity activity = this;
		Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.enter_code_dialog_title).setView(dialogView)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						String code = null;
						String msg = null;
						if (!JsonServiceOperation.isStaging()) {
							EditText codeField = (EditText) dialogView.findViewById(R.id.enter_code_edit);
							code = codeField.getText().toString().trim().toLowerCase();
							// Trimming and lower-casing before hashing mean case and surrounding
							// spaces in the entry do not change the match.
							String md5code = StringUtils.md5(code);
							if (md5code.equals("ee7a3f1e08a55f9ef2f721b809129f69")
									|| md5code.equals("ef95ba0ecf33e053dddabdcff54ae88c")) {
								DebugLog.debug(TAG, "Accepted, changing to use staging");
								// Accepting switches to staging, keeps the code so the next
								// showing is prefilled, and restarts through SplashActivity,
								// finishing this activity.
								JsonServiceOperation.setStaging(true);
								((LorsaviaApplication) getApplication()).setStagingCode(code);
								Intent intent = new Intent(activity, SplashActivity.class);
								startActivity(intent);
								finish();
								msg = "Accepted, changed to use staging.";
							} else if (md5code.equals("275c74140224026380b29b2412d25121")
									|| md5code.equals("dcaa9fd4f23aaf0c29f540becf35b46f")) {
								// Deliberately crash for testing
								throw new RuntimeException("Test crash");
							} else if (md5code.equals("eb55e0bea721a7ac401312b0322ec30d")
								    || md5code.equals("e07d6712509aee59c4ad199ffca9c759")) {
								msg = "ttydevice is no longer supported. Uninstall/reinstall the app instead.";
							} else {
								msg = "Invalid password!";
							}
						} else {
							msg = "Reverted to using live.";
							JsonServiceOperation.setStaging(false);
							Intent intent = new Intent(activity, SplashActivity.class);
							startActivity(intent);
							finish();
						}
						// Every branch that gets here sets msg; the test-crash branch throws
						// before reaching it.
						if (msg != null) {
							Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(R.string.alert_dialog_cancel, null).create();
		return dialog;
	}

	/**
	 * Runs before every showing. The field shows the stored code and is locked while on staging,
	 * and the OK button takes the go-live label, so the same dialog switches back.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_ENTER_CODE_ID:
			DebugLog.debug(TAG, "show dialog");
			EditText editText = (EditText) dialog.findViewById(R.id.enter_code_edit);
			String codeText = ((LorsaviaApplication) getApplication()).getStagingCode();
			editText.setText(codeText);
			editText.setEnabled(!JsonServiceOperation.isStaging());
			Button okButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setText(JsonServiceOperation.isStaging() ? R.string.enter_code_dialog_go_live : R.string.alert_dialog_ok);
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Disables the tab strip, selects tab 0, and removes the indicator view at index 4 when more
	 * than four are present.
	 */
	public void enterRestrictedMode() {
		getTabWidget().setEnabled(false);

		getTabWidget().setCurrentTab(0);

		if (getTabWidget().getTabCount() > 4) {
			getTabWidget().removeView(getTabWidget().getChildTabViewAt(4));
		}
	}

	/**
	 * Keeps the strip disabled while onServiceConnected reissues the feed, ad, audit and product
	 * requests, then enables it. The feeds tab is added again only when feeds are known and no
	 * more than four tab views remain.
	 */
	public void leaveRestrictedMode() {
		getTabWidget().setEnabled(false);
		onServiceConnected();
		getTabWidget().setEnabled(true);

		if (((LorsaviaApplication) getApplication()).getFeedsState() == 1
				&& getTabWidget().getTabCount() <= 4) {
			addFeedsTab();
		}
	}

	public AdvertisementView getAdvertisement() {
		return adView;
	}

	/**
	 * Tells the user the device went offline; hideOfflineNotice takes it away once back online.
	 */
	public void showOfflineNotice() {
		// One toast is reused, so repeated calls show the same notice.
		if (offlineNotice == null) {
			offlineNotice = Toast.makeText(this, R.string.offline_dialog_text, Toast.LENGTH_LONG);
		}
		offlineNotice.show();
	}

	public void hideOfflineNotice() {
		// Cancels and drops the toast, so the next showOfflineNotice builds a fresh one.
		if (offlineNotice != null) {
			offlineNotice.cancel();
			offlineNotice = null;
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // let the library tab react to the new configuration
        if (getTabHost() != null) {
	        int selectedTab = ((LorsaviaApplication) getApplication()).getSelectedTab();
	        // When the stored tab is 1, the library tab, the current child is cast to
	        // LibraryActivity and its grid rebuilt for the new layout. The cast relies on the
	        // stored index matching the tab on screen.
	        if (selectedTab == 1) {
	        	String id = getTabHost().getCurrentTabTag();
		        LibraryActivity libraryActivity = (LibraryActivity) getLocalActivityManager().getActivity(id);
		        libraryActivity.rebuildGrid();
	        }
        }    
    }
	
	/**
	 * Offline means there is no active network, or it is neither connected nor connecting; a
	 * network that is still connecting counts as online.
	 */
	public boolean isOffline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo == null ||  !activeNetworkInfo.isConnectedOrConnecting();
	}
}
