/*
 * Base activity that the app's screens extend. At creation it sets the shared size limits for
 * stitched images and locks small and normal screens to portrait; on destroy it releases the
 * service binding, the loading dialog, the connectivity receiver and the visited-items database
 * adapter. Navigation to other screens mostly works by storing the chosen document, URL, tab or
 * list on the application object and then starting the target activity. Dialogs go through the
 * numbered onCreateDialog path, and a message pending on the application is shown on each resume
 * until one of its buttons clears it. Analytics timers and sessions follow onStart, onPause and
 * onStop. The class also parses document URLs and query strings, builds share intents and calls a
 * URL-shortening service.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.android.HealthDataManagement.adapters.VisitedDatabaseAdapter;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.ServiceClient;
import com.lorsavia.android.HealthDataManagement.service.json.BitmapStitcher;
import com.lorsavia.android.HealthDataManagement.service.operation.DocumentOperation;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MessageButtons;
import com.lorsavia.webreader.view.data.response.MessageData;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.webtrends.mobile.android.WebtrendsActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Abstract, so only subclasses run. The ServiceCallback connect and disconnect hooks are left
 * empty here for subclasses to fill in.
 */
abstract public class LorsaviaActivity extends WebtrendsActivity implements
		ServiceCallback {

	private static final String TAG = "LorsaviaActivity";
	/**
	 * Kept apart from the public ids 1 to 5. All ids must stay distinct, because onCreateDialog
	 * switches on them and the framework keeps one dialog per id.
	 */
	private static final int DIALOG_OFFLINE_NOTICE = 6;
	/**
	 * Sent as the apiKey query parameter by shortenUrl, next to LOGIN as the login parameter.
	 */
	private static final String API_KEY = "YOUR_BITLY_API_KEY";
	private static final String LOGIN = "YOUR_BITLY_LOGIN";
	static final String DOCUMENT_PACKAGE = "com.lorsavia.document";
	// DIALOG NUMBER CONSTANTS
	public static final int DIALOG_SEARCH_OFFLINE = 1;
	public static final int DIALOG_OFFLINE = 2;
	public static final int DIALOG_SAVE = 3;
	public static final int DIALOG_ALREADY_SAVED = 4;
	public static final int DIALOG_MESSAGE = 5;

	/**
	 * shareDocument compares the view type against VIEW_TYPE_REPLICA. Any other value, not just
	 * VIEW_TYPE_ARTICLE, gets the article wording.
	 */
	static final String VIEW_TYPE_REPLICA = "replica";
	static final String VIEW_TYPE_ARTICLE = "article";

	/**
	 * Compiled once and reused by every shareArticle call.
	 */
	private static final Pattern TEASER_PATTERN = Pattern
			.compile("^.{0,90}\\b", Pattern.DOTALL);

	/**
	 * Null whenever no loading dialog is up. updateLoadingDialog is the only method that creates
	 * or clears it, so an activity shows at most one loading dialog.
	 */
	private ProgressDialog loadingDialog;
	private VisitedDatabaseAdapter adapter;
	protected LorsaviaService service;
	ServiceClient connectionHelper;
	protected BroadcastReceiver connectivityReceiver;
	boolean loading = false;
	/**
	 * Read only when the dialog is created. A subclass must set it before setLoading(true); a
	 * change made while the dialog is showing has no effect.
	 */
	protected int loadingMessage = R.string.loading_message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connectionHelper = new ServiceClient(this);
		
		// The limits are static, so only the first activity created while either one is zero
		// computes them, and every later activity shares them.
		if (BitmapStitcher.maxImageHeight == 0 || BitmapStitcher.maxImageWidth == 0) {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// double the screen size for high density imagery
			if (this.isPortrait()) {
				// Portrait 480x800 gives a width limit of 960 and a height limit of 1600.
				BitmapStitcher.maxImageWidth = (metrics.widthPixels * 2);
				BitmapStitcher.maxImageHeight = (metrics.heightPixels * 2);
			} else {
				// In landscape the long side is widthPixels, so swapping the two keeps the result
				// tied to the device. An 800x480 landscape screen still gives 960 wide by 1600
				// high.
				BitmapStitcher.maxImageWidth = (metrics.heightPixels * 2);
				BitmapStitcher.maxImageHeight = (metrics.widthPixels * 2);
			}
			// This covers API 10 and below. Both limits are capped at 1536, so 960x1600 becomes
			// 960x1536.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				// limit image requests for legacy devices
				
				BitmapStitcher.maxImageWidth = Math.min(BitmapStitcher.maxImageWidth, 1536);
				BitmapStitcher.maxImageHeight = Math.min(BitmapStitcher.maxImageHeight, 1536);
			}
			DebugLog.debug(TAG, "IMAGE LIMIT: " + BitmapStitcher.maxImageWidth + ","
					+ BitmapStitcher.maxImageHeight);
		}		 
		

		// Opened for the activity's whole life and closed at the end of onDestroy.
		adapter = new VisitedDatabaseAdapter(this);

		int screenLayout = this.getResources().getConfiguration().screenLayout;
		
		// small and normal screens are locked to portrait
		if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
		}

	}
	
	/**
	 * Returns only the first line of /proc/meminfo. If opening or reading fails, it returns null
	 * after printing the stack trace. try-with-resources closes the file in both cases.
	 */
	public static String readMemInfo() {

		String firstLine = null;
        
        try (RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r")) {
            firstLine = reader.readLine();
        } catch (IOException e){
            e.printStackTrace();
        }
        
		return firstLine;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// This check runs on every resume, so the message keeps coming back until a button in the
		// message dialog sets the pending message to null.
		LorsaviaApplication app = this.getLorsaviaApplication();
		
		if (app != null && app.getPendingMessage() != null) {
			showDialog(LorsaviaActivity.DIALOG_MESSAGE);
		}
		
	}

	// service connection interface methods
	@Override
	public void onServiceConnected() {

	}

	@Override
	public void onServiceDisconnected() {

	}

	/**
	 * Does nothing once onDestroy has cleared connectionHelper.
	 */
	protected void connectService() {
		if (connectionHelper != null) {
			connectionHelper.bind();
		}
	}

	// called onDestroy
	void disconnectService() {
		// Requests are cancelled while the service reference is still set, and only then is the
		// service unbound. An exception from either step is printed and swallowed, so onDestroy
		// still carries on to its remaining cleanup.
		try {
			if (service != null)
				service.cancelRequestsFor(this);
			if (connectionHelper != null)
				connectionHelper.unbind();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isServiceConnected() {
		// Reports the helper's bound state, not whether the service field has been set through
		// setService.
		return connectionHelper != null && connectionHelper.isBound();
	}

	public boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// disconnectService needs service and connectionHelper, so it must run before the lines
		// below set them to null.
		this.disconnectService();
		// Dismisses any loading dialog so that none stays attached to the finished activity.
		this.setLoading(false);

		service = null;
		// The receiver may already have been removed in onPause, which leaves it null here.
		if (connectivityReceiver != null) {
			this.unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
		connectionHelper = null;
		adapter.close();
	}

	public void showFeeds() {

		Intent intent = new Intent(this, FeedsActivity.class);
		startActivity(intent);
		DebugLog.info(TAG, "launched feeds activity ");

	}

	/**
	 * Tab index 2 and the document are stored on the application before the start. The intent
	 * carries no extras, so the tab screen gets them from there.
	 */
	public void openTabActivity(DocumentDetails docMetadata) {
		((LorsaviaApplication) getApplication()).setSelectedTab(2);
		Intent intent = new Intent(this, LorsaviaTabActivity.class);
		((LorsaviaApplication) getApplication()).setCurrentDocument(docMetadata);
		startActivity(intent);
		DebugLog.info(TAG, "launched tab activity ");
	}
	/**
	 * Empty hook that subclasses can override.
	 */
	public void onDocumentsEmpty() {
		
	};
	public void launchTabs() {
		// Any exception from startActivity is printed and ignored, so a failed launch leaves the
		// user on the current screen.
		try {
			Intent intent = new Intent(this, LorsaviaTabActivity.class);
			startActivity(intent);
			DebugLog.info(TAG, "launched tabs ");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void openReplica(DocumentMetadata docMetadata) {

		// The intent has no extras; the replica screen receives its document only through the
		// application's current document.
		Intent intent = new Intent(this, ReplicaActivity.class);

		LorsaviaApplication app = (LorsaviaApplication) getApplication();
		// prefer the full details when they are already loaded
		DocumentDetails details = app.getDocumentDetails(docMetadata);
		if (details != null) {
			app.setCurrentDocument(details);
		} else {
			app.setCurrentDocument(docMetadata);
		}

		startActivity(intent);
		DebugLog.info(TAG, "launched replica activity " + docMetadata.getUrl());
	}

	public void openArticleList(DocumentMetadata docMetadata) {
		
		// Records the navigator screen in analytics before the list screen starts.
		AnalyticsTracker.trackNavigatorScreen();
		
		Intent intent = new Intent(this, ArticleListActivity.class);
		((LorsaviaApplication) getApplication())
				.setCurrentDocument(docMetadata);
		startActivity(intent);
		DebugLog.info(TAG, "launched article list activity ");
	}

	public void openActives(List<PageMetadata> actives) {

		Intent intent = new Intent(this, ActivesActivity.class);
		((LorsaviaApplication) getApplication()).setActives(actives);
		startActivity(intent);
		DebugLog.info(TAG, "launched actives activity ");
	}

	protected void onDataLoaded() {
	};

	public void openArticles(String currentArticleId, boolean isFeed,
			String[] articleIdList, int[] documentIdList) {

		Intent intent = new Intent(this, ArticleActivity.class);

		// The article ids and document ids travel as intent extras under these four keys.
		intent.putExtra("currentArticleId", currentArticleId);
		intent.putExtra("isFeed", isFeed);
		intent.putExtra("documentIdList", documentIdList);
		intent.putExtra("articleIdList", articleIdList);

		startActivity(intent);
		DebugLog.info(TAG, "launched articles activity ");
	}

	public void openLink(String url) {
		Intent intent = null;
		if (url.startsWith("market://")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			DebugLog.info(TAG, "launching market activity");
		}

		if (intent == null) {
			intent = new Intent(this, BrowserActivity.class);
			((LorsaviaApplication) getApplication()).setCurrentUrl(url);
			DebugLog.info(TAG, "launching browser activity ");
		}

		startActivity(intent);

	}

	public void openMediaPlayer(String mediaUrl, String mediaTitle,
			String page) {
		Intent intent = new Intent(this, MediaPlayerActivity.class);
		intent.putExtra("URL", mediaUrl);
		intent.putExtra("TITLE", mediaTitle);
		intent.putExtra("PAGE", page);

		startActivity(intent);
		DebugLog.info(TAG, "launched mediaplayer activity ");
	}

	public void openModule(String moduleURL, String moduleType,
			String documentUrl, String page, String moduleTitle) {
		Intent intent = new Intent(this, ModuleActivity.class);
		intent.putExtra("URL", moduleURL);
		intent.putExtra("DOCUMENT", documentUrl);
		intent.putExtra("PAGE", page);
		intent.putExtra("MODULE_TYPE", moduleType);
		intent.putExtra("MODULE_TITLE", moduleTitle);
		startActivity(intent);
		DebugLog.info(TAG, "launched Module activity ");
	}

	/**
	 * The string is used as the whole URI, so it must carry its scheme, for example a mailto:
	 * address. If no handler exists, the exception is caught and a toast tells the user instead.
	 */
	public void sendEmail(String email) {

		try {
			Intent intent = new Intent(Intent.ACTION_SENDTO,
					Uri.parse(email));

			startActivity(intent);

			DebugLog.info(TAG, "launched emailclient");
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog.warning(TAG, "Error launching email client.");
			Toast.makeText(
					this,
					"Error launching email client.  Make sure email is set up on this device.",
					Toast.LENGTH_SHORT).show();

		}
		return;
	}

	// returns true if any activity can handle the given action
	public static boolean canHandleIntent(Context context, String action) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(action);

		// MATCH_DEFAULT_ONLY counts only activities that accept the default category, which are
		// the ones an implicit startActivity call could choose.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public boolean isLoading() {
		return (loading);
	}

	/**
	 * Calling setLoading(false) repeatedly is harmless. Calling it with true while a dialog is
	 * already up keeps that one dialog and does not stack a second.
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
		if (loading) {
				showLoading();
			} else {
				hideLoading();
			}
		}
	

	// show the loading dialog
	private void showLoading() {
		updateLoadingDialog(true);
	}

	private void hideLoading() {
			updateLoadingDialog(false);
	}

	/**
	 * synchronized covers the check-then-create on loadingDialog, so two calls cannot both build a
	 * dialog.
	 */
	private synchronized void updateLoadingDialog(boolean show) {
		if (show) {
			if (loadingDialog == null) {
				final LorsaviaActivity activity = this;
				// Each back press on the dialog asks shouldBlockBack. A subclass that returns true
				// keeps the dialog open until loading ends.
				loadingDialog = new ProgressDialog(this) {
					@Override
					public void onBackPressed() {
						if (!activity.shouldBlockBack()) {
							super.onBackPressed();
						}
					}
				};
				loadingDialog.setTitle("");
				loadingDialog.setMessage(getString(loadingMessage));
				loadingDialog.setIndeterminate(true);
				loadingDialog.show();
			}
		} else {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}

	public LorsaviaService getService() {
		return service;
	}

	public void setService(LorsaviaService service) {
		this.service = service;
	}

	@Override
	protected void onPause() {

		// stop the timer when we pause a LorsaviaActivity (or its derivatives)
		AnalyticsTracker.stopTimer(this.getClass(), "onPause", false);

		super.onPause();

		// The receiver is dropped on every pause. A subclass that wants connectivity events again
		// must call registerConnectivityListener after resuming.
		if (connectivityReceiver != null) {
			DebugLog.debug(TAG, "Unregister connectivity receiver");
			this.unregisterReceiver(this.connectivityReceiver);

			connectivityReceiver = null;
		}
		
		// Pausing always hides the loading dialog, even if a load is still running.
		this.setLoading( false );

	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Logs the keys the bundle already holds, before super adds the view state.
		DebugLog.debug(TAG, "onSaveInstanceState: " + savedInstanceState.keySet().toString());
		super.onSaveInstanceState(savedInstanceState);
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
            // Restore state members from saved instance
    	((LorsaviaApplication)getApplication()).restoreState();
        super.onRestoreInstanceState(savedInstanceState);
    }	
	@Override 
	protected void onStart()
	{
	    super.onStart();
	    DebugLog.debug(TAG, "onStart "+this );
	    // Events restart and the session opens here. onStop mirrors this with stopTimer and
	    // endSession.
	    AnalyticsTracker.restartEvents(this.getClass() );
	    AnalyticsTracker.startSession(this);
	    
	}
	
	
	
	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.debug(TAG, "onStop "+this );
		
		// stop the timer here as well as in onPause()
		AnalyticsTracker.stopTimer(this.getClass(), "onStop", false);
		
		AnalyticsTracker.endSession(this);
		
	}

	/**
	 * No active network, as in airplane mode, counts as offline. A network that is still
	 * connecting counts as online.
	 */
	public boolean isOffline() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		return networkInfo == null || !networkInfo.isConnectedOrConnecting();

	}

	public void registerConnectivityListener(
			final ConnectivityListener listener) {
		// Runs on the UI thread, so connectivityReceiver is only ever touched there, as in onPause
		// and onDestroy.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// An existing receiver keeps the listener it was created with; a listener passed
				// later is not used until onPause or onDestroy has cleared the receiver.
				if (connectivityReceiver == null) {

					connectivityReceiver = new BroadcastReceiver() {

						@Override
						public void onReceive(Context context, Intent intent) {
							// The service's HTTP client is reset before onConnected runs, so work
							// started by the listener uses the reset client.
							if (!isOffline()) {
								LorsaviaService.resetHttpClient();
								listener.onConnected();
							} else {
								listener.onDisconnected();
							}
						}
					};
				}

				// The connectivity broadcast is sticky, so onReceive can also fire right after
				// registration with the current network state.
				registerReceiver(connectivityReceiver, new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION));

			}
		});
	}

	public VisitedDatabaseAdapter getAdapter() {
		return adapter;
	}

	public void showSearchOfflineDialog() {
		showDialog(LorsaviaActivity.DIALOG_SEARCH_OFFLINE);
	}

	public void showOfflineDialog() {
		showDialog(LorsaviaActivity.DIALOG_OFFLINE);
	}

	public void showOfflineNoticeDialog() {
		showDialog(LorsaviaActivity.DIALOG_OFFLINE_NOTICE);
	}

	/**
	 * Only -1 picks the already-saved dialog. Every other value, including 0, shows the saved
	 * dialog.
	 */
	public void showSaveResultDialog(long resultCode) {

		if (resultCode != -1) {
			showDialog(LorsaviaActivity.DIALOG_SAVE);
		} else {
			showDialog(LorsaviaActivity.DIALOG_ALREADY_SAVED);
		}

	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The framework calls this once per id and then reuses the dialog. So DIALOG_MESSAGE reads
		// the pending message at the moment its dialog is first built.
		switch (id) {
		case LorsaviaActivity.DIALOG_SAVE:
			dialog = createSaveDialog();
			break;
		case LorsaviaActivity.DIALOG_ALREADY_SAVED:
			dialog = createAlreadySavedDialog();
			break;
		case LorsaviaActivity.DIALOG_SEARCH_OFFLINE:
			dialog = createSearchOfflineDialog();
			break;
		case LorsaviaActivity.DIALOG_OFFLINE:
			dialog = createOfflineDialog();
			break;
		case LorsaviaActivity.DIALOG_MESSAGE:
			LorsaviaApplication app = this.getLorsaviaApplication();
			dialog = buildMessageDialog(app.getPendingMessage());
			break;
		case LorsaviaActivity.DIALOG_OFFLINE_NOTICE:
			dialog = buildOfflineDialog(false);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	protected Dialog createSearchOfflineDialog() {
		return new AlertDialog.Builder(LorsaviaActivity.this)
				.setTitle(R.string.search_offline_dialog_title)
				.setMessage(R.string.search_offline_dialog_text)
				.setPositiveButton(R.string.alert_dialog_ok, null).create();
	}

	protected Dialog createOfflineDialog() {
		return buildOfflineDialog(true);
	}

	/**
	 * With finishOnDismiss set to true, both OK and back close the whole activity; with false they
	 * close only the dialog. DIALOG_OFFLINE uses true and DIALOG_OFFLINE_NOTICE uses false.
	 */
	protected Dialog buildOfflineDialog(final boolean finishOnDismiss) {
		final LorsaviaActivity activity = this;

		return new AlertDialog.Builder(LorsaviaActivity.this)
				.setTitle(R.string.offline_dialog_title)
				.setMessage(R.string.offline_dialog_text)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (finishOnDismiss) {
							activity.finish();
						} else {
							dialog.dismiss();
						}

					}
				})
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (finishOnDismiss) {
									activity.finish();
								} else {
									dialog.dismiss();
								}

							}
						}).create();
	}

	protected Dialog createSaveDialog() {
		return new AlertDialog.Builder(LorsaviaActivity.this)
				.setTitle(R.string.save_dialog_title)
				.setMessage(R.string.save_dialog_text)
				.setPositiveButton(R.string.alert_dialog_ok, null).create();
	}

	protected Dialog createAlreadySavedDialog() {
		return new AlertDialog.Builder(LorsaviaActivity.this)
				.setTitle(R.string.save_dialog_title)
				.setMessage(R.string.already_saved_dialog_text)
				.setPositiveButton(R.string.alert_dialog_ok, null).create();
	}
	
	private Dialog buildMessageDialog(MessageData messageData) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(messageData.getMessage());

		// Not cancelable, so only a button can close it, and the buttons are where the pending
		// message is cleared.
		builder.setCancelable(false);

		// handle buttons
		List<MessageButtons> buttons = messageData.getButtons();

		if (buttons != null) {
			for (int i = 0; i < buttons.size(); i++) {
				final MessageButtons button = buttons.get(i);
				String text = button.getText();
				// Each button gets its own listener that captures that button. A non-empty link
				// opens through openLink before the message is cleared.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String link = button.getLink();

						if (!StringUtils.isEmpty(link)) {
							openLink(link);
						}

						LorsaviaApplication app = getLorsaviaApplication();

						if (app != null) {
							app.setPendingMessage(null);
						}

					}
				};

				// Slot choice depends on the count. One button is positive. Two buttons are
				// positive and negative. Three are positive, neutral and negative. A fourth or
				// later button is logged and dropped.
				switch (i) {
				case 0:
					builder.setPositiveButton(text, listener);
					break;
				case 1:
					if (buttons.size() > 2) {
						builder.setNeutralButton(text, listener);
					} else {
						builder.setNegativeButton(text, listener);
					}

					break;
				case 2:
					builder.setNegativeButton(text, listener);
					break;
				default:
					DebugLog.debug(TAG, "ERROR: Android only handles having 3 buttons");
				}
			}

		} else {
			// With no button list, a single Close button is added, and it only clears the pending
			// message.
			builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					DebugLog.debug(TAG, "got click");
					
					LorsaviaApplication app = getLorsaviaApplication();
					
					if (app != null) {
						app.setPendingMessage(null);
					}
				}
			});
		}

		return (builder.create());
	}
	
	/**
	 * Called from the connectivity receiver on every broadcast, so either method may run several
	 * times in a row with the same state.
	 */
	interface ConnectivityListener {
		void onConnected();

		void onDisconnected();
	}

	public LorsaviaApplication getLorsaviaApplication() {
		return (LorsaviaApplication) getApplication();
	}

	/**
	 * v must be attached to a ViewGroup. The new view is inflated with the parent so it gets
	 * matching layout params, but it is not attached, and it is then inserted at v's old index so
	 * the sibling order stays the same.
	 */
	public View replaceView(final View v, int replaceId) {
		ViewGroup parent = (ViewGroup) v.getParent();
		int index = parent.indexOfChild(v);
		parent.removeView(v);

		View newView = getLayoutInflater().inflate(replaceId, parent, false);

		parent.addView(newView, index);
		return newView;
	}

	public void shareArticle(ArticleData articleData) {
		// Create the Intent for sharing the results
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The title is used as the subject and is also repeated at the start of the body.
		intent.putExtra(Intent.EXTRA_SUBJECT, articleData.getTitle()); 		
		String title = articleData.getTitle();
		String teaser = articleData.getTeaser();
		String url = articleData.getShareUrl();
		String group = null;
		String body = title + "\n" + teaser;
	    // The pattern keeps the longest prefix of up to 90 characters that ends on a word
	    // boundary. '.' also matches the line break, so the teaser follows the title. For example,
	    // a 120-character title is cut back to the last word break at or before character 90, and
	    // "..." is then appended.
	    Matcher matcher = TEASER_PATTERN.matcher(body);
	    matcher.find();
	    group = matcher.group(0);
		
		// The shared text is the URL, a line break, then the trimmed prefix. "..." is always
		// appended, even when nothing was cut.
		String textToShare = url + "\n" + group + "...";		
		
		intent.putExtra(Intent.EXTRA_TEXT, textToShare);
		Intent createChooser = Intent.createChooser(intent, getResources().getString(R.string.send_article_to));
		createChooser.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(createChooser);
	}

	public void shareDocument(String documentCode, DocumentMetadata metaData, String viewType) {
	
	
	// Create the Intent for sharing the results
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.share_title_msg) +" " + metaData.getShortTitle());	
			
		
		String textToShare = documentCode;
		// documentCode is followed directly by the resource text, so any space or line break
		// between them must come from that resource string.
		if(viewType.equals( LorsaviaActivity.VIEW_TYPE_REPLICA) ) {
			textToShare +=  this.getResources().getString(R.string.share_replica_body_msg) + " " + metaData.getShortTitle();	
		} else {
			// view type is an article
			textToShare += this.getResources().getString(R.string.share_article_body_msg) + " " + metaData.getShortTitle();	
		}
		
		intent.putExtra(Intent.EXTRA_TEXT, textToShare);
		Intent createChooser = Intent.createChooser(intent, getResources().getString(R.string.send_article_to));
		createChooser.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(createChooser);
	}
	/**
	 * Gets a shortened URL from BitLy.
	 * @param longUrl
	 * @return the shortened URL, or null on failure
	 */
		public String shortenUrl(String longUrl) {
		
		// This does blocking network I/O on the calling thread. longUrl is added to the query
		// exactly as passed in.
		try {
			
			String httpRequest = "http://api.bit.ly/v3/shorten?login="+
			LOGIN +
			"&apiKey="+
			API_KEY +
			"&longUrl="+
			longUrl +
			"&format=json";
			
			// GET THE JSON RESULT FROM A BUILT HTTP REQUEST
			java.net.URL url = new URL(httpRequest);
			InputStream is = url.openConnection().getInputStream();
			
			// PARSE THE JSON RESULT
			ObjectMapper mapper = new ObjectMapper();
			JsonNode node = mapper.readValue(is, JsonNode.class);
			// If status_code is missing, get returns null and the call throws. The catch below
			// then turns that into a null result.
			int statusCode = node.get("status_code").getIntValue();
			
			if(statusCode == 200) { 
				// path returns a missing node instead of null, so an absent url field makes
				// getTextValue return null. An absent data field throws, and that also ends in
				// null.
				return node.get("data").path("url").getTextValue();
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		
		return null;
	}
	/**
	 * Default is false; subclasses override it to keep the loading dialog open when back is
	 * pressed.
	 */
	public boolean shouldBlockBack() {
		return false;
	}

	@Override
	public void unregisterReceiver(BroadcastReceiver receiver) {
		// Unregistering a receiver that is not registered throws. Here that is logged and ignored,
		// so onPause and onDestroy can both safely try.
		try {
			super.unregisterReceiver(receiver);
		} catch (Exception e) {
			DebugLog.debug(TAG, "Failed at unregistering broadcast receiver" + "  " + e.toString() );
		}
	}
	public void fetchDocumentDetails(DocumentMetadata doc) {
		// A request is made only for plain metadata, not DocumentDetails, when the application has
		// no cached details for it. The operation is built even without a service but is submitted
		// only when one is set.
		if (doc != null && !( doc instanceof DocumentDetails)) {
			if (this.getLorsaviaApplication().getDocumentDetails(doc) == null) {
				DocumentOperation op = DocumentOperation.create(this.getBaseContext(), this.service, this, doc.getUrl(), this);
				
				if (this.service != null) {
					service.submitRequest(op, this);
				}
			}
			
		}
	}
	
	/**
	 * Returns null for a null URL or for a document the application cannot find. Otherwise the map
	 * holds "url", "page" and, in some cases, "folio".
	 */
	public Map<String, String> parseDocumentUrl(String urlString) {

		Map<String, String> paramsMap = null;

		if (urlString != null) {
			paramsMap = new HashMap<String, String>();
			String document = null;
			
			Pattern pattern = Pattern.compile("#pg\\d+");
		    Matcher m = pattern.matcher(urlString);
		    String fragment = null;
		    
		    // When there are several matches, the last #pg fragment wins. For example, "#pg12"
		    // later gives page "12" through substring(3).
		    while (m.find()) {
		        fragment = m.group();
		    }
			
			String value = null;
			String[] params = urlString.split("[/,?,=,&]+");

			// For "http://host/pub/issue/page/5", the document key is "/pub/issue". Fewer than
			// four pieces gives null, which then fails the document lookup.
			document = (params.length > 3) ? "/" + params[2] + "/" + params[3] : null;

			// validate url

			if (this.getLorsaviaApplication().findDocument(document) != null) {
				// url is okay....

				paramsMap.put("url", document);
				
				// get page num

				try {
					// The folio is read only when there is no #pg fragment. The loop finds the
					// first piece equal to "folio", ignoring case, and takes the piece after it.
					// If no piece matches exactly, the index runs past the end, the exception is
					// printed and no folio is stored.
					if (fragment == null && urlString.contains( "folio" ) ) {
						// in this case there is a folio id in the url which we use to get the page number
						
						int i = 0;
						
						for (String param : params) {
							if (param.equalsIgnoreCase("folio")) {
								break;
							}
							
							i++;
						}
						
						value = params[i + 1];
						paramsMap.put("folio", value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Page priority is the fragment first, then the sixth piece, then "-1". In the
				// example above, the sixth piece gives page "5".
				if (fragment != null) {
					value = fragment.substring(3);
					paramsMap.put("page", value);
				} else if (params.length > 5 && params[5] != null) {
					value = params[5];
					paramsMap.put("page", value);
				} else {
					paramsMap.put("page", "-1");
				}
				
				DebugLog.debug(TAG, paramsMap.toString());
				
			} else {
				// not a valid issue
				paramsMap = null;
			}
		}

		return paramsMap;
		
	}
	@Override
	public boolean onSearchRequested() {
		DebugLog.debug(TAG, "onSearchRequested");
		
		// Always returns true, reporting the search request as handled. When online it sets the
		// search flag and selects tab 3 before starting the tab screen.
		if (isOffline()) {
			showSearchOfflineDialog();
		} else {
			// go to the search tab
			LorsaviaApplication app =(LorsaviaApplication) this.getApplicationContext();
		    if (app != null) {
			    // flag that the search should be opened rather than the issue browser
		    		app.setSearchRequested(true);
		    	
		    }
		    ((LorsaviaApplication) getApplication())
			.setSelectedTab(3);
		    
		    startActivity(new Intent(this, LorsaviaTabActivity.class));
		    	
		}
		
		return true;
	}	
	
	/**
	 * Delegates with caseInsensitiveKeys set to false.
	 */
	public Map<String, List<String>> parseParameters(String urlString) throws UnsupportedEncodingException {
		return parseQueryParams(urlString, false);
	}
	
	public Map<String, List<String>> parseQueryParams(String urlString, boolean caseInsensitiveKeys) throws UnsupportedEncodingException {
		Map<String, List<String>> params = new HashMap<String, List<String>>();
		
		// Only the text between the first and second '?' is parsed. A URL with no '?' returns an
		// empty map.
		String[] urlSplit = urlString.split("\\?");
		
		if (urlSplit.length > 1) {
			String query = urlSplit[1];
			String[] ampSplit = query.split("&");
			
			for (String kvPair : ampSplit) {
				// Keys and values are decoded after the split, so an encoded %26 or %3D stays
				// inside its value. A pair with no '=' gets the value "".
				String[] kvSplit = kvPair.split("=");
				String k = kvSplit[0];
				String v = "";
				
				try {
					k = URLDecoder.decode(k, "UTF-8");
				      
					if (kvSplit.length > 1) {
						 v = kvSplit[1];
						 v = URLDecoder.decode(v, "UTF-8");
				      }
					
				} catch (UnsupportedEncodingException e) {
					throw e;
				}
			      
			    // Repeated keys collect their values in order. For example, "a?x=1&x=2&y" gives
			    // x=[1, 2] and y=[""].
			    List<String> list = params.get(k);
			      
			    if (list == null) {
			    	list = new ArrayList<String>();
			    	params.put(k, list);
			    }
			    
			    list.add(v);
			}
		}
		
		return params;
	}
	
	/**
	 * Any page load hides the loading dialog, whichever page or WebView reported it.
	 */
	public void onPageLoaded(WebView wv, String url) {
		// page load
		this.setLoading( false );
	}
	
	public boolean isNonReplicaSupported(DocumentMetadata md) {
		// Needs a non-null non-replica document and API 11 or higher, the same threshold as the
		// image cap in onCreate.
		return (md != null && md.isNonReplica() && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1);
	}	
}
