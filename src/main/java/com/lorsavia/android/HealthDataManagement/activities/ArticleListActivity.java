/*
 * Shows a document's article navigator in a WebView and downloads that document's articles for
 * offline reading. When the service connects, loadArticles requests the article list for the
 * application's current document. In offline mode it submits that request only when a cached
 * response file exists, and otherwise loads the page directly. onItemLoaded stores the list,
 * onDataLoaded turns it into the articleIds array, and onArticlesLoaded loads the page and, when
 * online, starts a Downloader for those ids. Downloader callbacks drive a progress bar. onPause
 * cancels both the service requests and the download, and onResume starts them again.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.auth.LicenseManager;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.ArticleOperation;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.BrowserWebChromeClient;
import com.lorsavia.android.HealthDataManagement.util.BrowserWebViewClient;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.util.Downloader;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

public class ArticleListActivity extends LorsaviaActivity implements Downloader.DownloadListener, ServiceCallback {

	private static final String TAG = "ArticleListActivity";

	WebView		 webView;
	ListView     listView;
	View         noFeedsView;
	TextView     noFeedsTextView;
	ProgressBar  progressBar;
	Downloader   articleDownloader;

	/**
	 * Article list from the last ArticlesMetadata response. It is null until one arrives, and
	 * onResume checks that null to decide whether to ask again.
	 */
	private LinkedList<ArticleData> articles;
	/**
	 * Document the current list belongs to. loadArticles compares it by reference with the
	 * application's current document to decide whether a new request is needed.
	 */
	private DocumentMetadata 		document;
	/**
	 * Article ids in list order, rebuilt by onDataLoaded. They are passed to the web view client
	 * and queued for offline download.
	 */
	private String[] 				articleIds;
	
	private String inAppBannerName = "In-App Banner";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.articles);
		webView = (WebView)findViewById(R.id.webview_articles);
		webView.setVisibility(View.VISIBLE);
		listView = (ListView) findViewById(R.id.library_articles);
		listView.setVisibility(View.GONE);
		noFeedsView = findViewById(R.id.no_feeds);		
		noFeedsTextView = (TextView) findViewById(R.id.no_feeds_textview);
		noFeedsView.setVisibility(View.GONE);

		 connectService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		onDataLoaded();
		
		// What onPause cancelled starts again: the article request while no list has arrived,
		// and the offline download.
		if (articles == null && isServiceConnected()) {
			// Clearing it makes the reference check in loadArticles see a different document, so
			// the request is sent again, unless the application's current document is also null.
			document = null;
			loadArticles();
		}
		if (articleDownloader != null && !isOffline()) {
			articleDownloader.resume();
		}
		// No download runs offline, so the progress bar is hidden.
		if (isOffline()) {
			setProgressVisible(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		AnalyticsTracker.stopTimer(getClass(), "onDestroy", true);
	}
	
	@Override
	protected void onPause() {

		AnalyticsTracker.stopTimer(getClass(), "onPause", false);
		
		// Detach from the service and stop the download so no callbacks reach a paused activity.
		// onResume starts both again.
		if (service != null) {
			service.cancelRequestsFor(this);
		}
		
		if (articleDownloader != null) {
			articleDownloader.cancel();
		}
		super.onPause();
	}
	
	@Override
	public void onServiceConnected() {

		if (isServiceConnected()) {
			loadArticles();
		}
	}
	
	/**
	 * Sends a request only when the application's current document is a different object from the
	 * one already loaded and the service is connected. Otherwise it just rebuilds articleIds from
	 * any list already held.
	 */
	synchronized private void loadArticles() {

		if ((((LorsaviaApplication)getApplication()).getCurrentDocument() != document) && isServiceConnected()) {
			if (isOffline()) {
				document = ((LorsaviaApplication)getApplication()).getCurrentDocument();
				ArticleOperation operation = ArticleOperation.create(getBaseContext(), service, this, document);

				// The request is submitted only if its cached response file exists. Without that
				// file, the page is loaded at once with whatever articleIds is held.
				String file = ArticleOperation.getCachePath(operation.getCacheFolder(), operation.getCacheKey());
				final File f = new File(file);
				if (f.exists()) {
					if (service != null) {
						service.submitRequest(operation, this);
					}
				}
				else {
					loadWebContent();
				}
	
				// wasOffline starts true, since this branch only runs offline. The page therefore
				// reloads only on a real change of state: once on reconnect, then once on the next
				// disconnect.
				registerConnectivityListener(new ConnectivityListener() {
					boolean	wasOffline = isOffline();

					@Override
					public void onConnected() {
						setLoading(true);
						loadArticles();
						getLorsaviaApplication().getTabActivity().hideOfflineNotice();
						if (wasOffline) {
							loadWebContent();
							wasOffline = false;
						}
					}

					@Override
					public void onDisconnected() {
						getLorsaviaApplication().getTabActivity().showOfflineNotice();
						    if (!wasOffline) {
						    	loadWebContent();
						    	wasOffline = true;
						    }
					}
				});
			}
			else {
				setLoading(true);
				document = ((LorsaviaApplication)getApplication()).getCurrentDocument();

				// When isNonReplicaSupported(document) holds, the request is built with
				// createForArticle, passing null and false. Otherwise it is built with create.
				ArticleOperation operation = isNonReplicaSupported(document)
						? ArticleOperation.createForArticle(getBaseContext(), service, this, document, null, false)
						: ArticleOperation.create(getBaseContext(), service, this, document);
				
				if (service != null) {
					service.submitRequest(operation, this);
				}
				else {
					// With no service, no response will come, so the loading state is cleared
					// here.
					setLoading(false);
				}
			}
		}
		else {
			onDataLoaded();
		}
	}
	
	@Override
	public void onItemUpdated(WSBase ws, int requestId) {
		// Logged as an error, and the loading state set by loadArticles is cleared.
		DebugLog.error(TAG, ws.getMessage() + " : " + requestId);
		setLoading(false);
	}
	
	@Override
	public void onItemLoaded(WSBase ws, int operationId) {

		if (ws != null) {
			switch (operationId) {
			// Only operation id 5 is handled. If the response is not ArticlesMetadata, articles
			// keeps its earlier value, and the steps below still run when that value is non-null.
			case 5:
				if (ws instanceof ArticlesMetadata) {
					articles = ((ArticlesMetadata)ws).getArticles();
				}
				if (articles != null) {
					// onDataLoaded must run before onArticlesLoaded so that loadWebContent and the
					// download see the new articleIds.
					onDataLoaded();
					onArticlesLoaded();
				}
				break;

			default:
				break;
			}
		}
	}

	synchronized private void onArticlesLoaded() {
		loadWebContent();
		
		if (articleIds == null) {
			onDataLoaded();
		}
		
		if (!isOffline()) {
			prepareOfflineDownload();
		}
	}
	
	@Override
	protected void onDataLoaded() {
		if (articles != null) {
		   if (document instanceof DocumentDetails) {
		      AnalyticsTracker.trackNavigatorScreen();
	         AnalyticsTracker.trackIssueDetailsView(document, ((DocumentDetails)document).getTitle());
		   }
			// Copies the ids in list order; for example, three articles give a three-element
			// array. Nothing changes while no list has arrived.
			String[] result = new String[articles.size()];
			int i = 0;
			Iterator<ArticleData> it = articles.iterator();
			while (it.hasNext()) {
				result[i++] = it.next().getArticleId();
			}
			articleIds = result;
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		DebugLog.debug(TAG, "onSearchRequested");
		boolean toReturn = false;
		// Offline, search is refused with a dialog and false is returned. Online, the
		// global-search flag is cleared before the standard search starts.
		if (!isOffline()) {
			LorsaviaApplication app = (LorsaviaApplication)getApplicationContext();
			if (app != null) {
				app.setGlobalSearch(false);
			}
			toReturn = super.onSearchRequested();
		}
		else {
			showSearchOfflineDialog();
		}
		return toReturn;
	}
	
	private void loadWebContent() {
		
		// document must already be set by loadArticles. Parameters are appended with '&' only; for
		// example, an unlicensed replica viewed offline with no version in its URL gets
		// '&preview=true&version=<app version>&replica=true&offline=true'.
		String uri = document.getNavigatorUrl();
		
		// unlicensed documents are shown as a preview
		if (!LicenseManager.isLicensed(document)) {
			uri += ("&preview=true");
		}
		
		// if there's no version param, add it
		if (uri.indexOf("version=") < 0) {
			try {
				uri += ("&version=" + JsonServiceOperation.getAppVersion(getBaseContext()));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		if (document.isReplica()) {
			uri += ("&replica=true");
		}
		
		if (isOffline()) {
			uri += ("&offline=true");
		}
		webView.setWebViewClient(new BrowserWebViewClient(document, articleIds, this));
		webView.setWebChromeClient(new BrowserWebChromeClient(TAG));
		
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/appcache";
		
		WebSettings settings = webView.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		// enable javascript in webview
		settings.setJavaScriptEnabled(true);
		// 32 MiB, which is 33,554,432 bytes.
		settings.setAppCacheMaxSize(1024*1024*32);
		
		// Web databases are kept per document, in a folder named from document.getUrl() under the
		// app's private database directory.
		String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath() + document.getUrl() + "/";
		File dbFolder = new File(databasePath);
		if (!dbFolder.exists()) {
		    dbFolder.mkdirs();
		}
		settings.setDatabasePath(databasePath);
		settings.setDatabaseEnabled(true);
		
		// enable application cache in webview
		File cacheFolder = new File(appCachePath);
		if (!cacheFolder.exists()) {
		    cacheFolder.mkdirs();
		}
		
		settings.setAppCachePath(appCachePath);
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);

		DebugLog.info(TAG, "Load URL " + uri);
		// onPageLoaded clears this again.
		setLoading(true);
		webView.loadUrl(uri);
		webView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		AnalyticsTracker.stopTimer(getClass(), "onBackPressed", true);
		// Clears the current activity and selects tab 1 before the default back handling runs.
		getLorsaviaApplication().setCurrentActivity(null);
	   getLorsaviaApplication().setSelectedTab(1);
	   super.onBackPressed();
	}

	/**
	 * Uses the cached progressBar when it is set, and otherwise looks the view up. Hiding drops
	 * the cached reference, so onItemDone stops updating the bar until prepareOfflineDownload
	 * finds it again.
	 */
	private void setProgressVisible(int visibility) {
		if (progressBar != null) {
			progressBar.setVisibility(visibility);
		}
		else {
			findViewById(R.id.articles_progressbar).setVisibility(visibility);
		}
		if (visibility == View.GONE) {
			progressBar = null;
		}
		findViewById(R.id.articles_progressbar_text).setVisibility(visibility);
	}
	
	private void prepareOfflineDownload(){
		progressBar = (ProgressBar) findViewById(R.id.articles_progressbar);
		// Non-replica documents get no offline download.
		if (document != null && document.isNonReplica()) {
			setProgressVisible(View.GONE);
		}
		else {
			articleDownloader = new Downloader(document, this, this, service);
			// articleIds must be non-null here, which holds because onItemLoaded calls
			// onDataLoaded first.
			int enqueued = articleDownloader.enqueueItems(Arrays.asList(articleIds));

			if (!isOffline() && (enqueued > 0)) {
				// The bar shows completed items out of the total; for example, a total of 10 with
				// 3 already completed starts at 3 of 10.
				progressBar.setMax(articleDownloader.getTotalCount());

				articleDownloader.resume();

				setProgressVisible(View.VISIBLE);
				progressBar.setProgress(articleDownloader.getCompletedCount());
			}
			else {
				setProgressVisible(View.GONE);
			}
		}
	}
	
	@Override
	public void onItemDone() {
		// progressBar is null once the bar has been hidden, so progress updates stop at that
		// point.
		if (articleDownloader != null && progressBar != null) {
			progressBar.setProgress(articleDownloader.getCompletedCount());
		}
	}

	@Override
	public void onAllDone() {
		setProgressVisible(View.GONE);
	}

	@Override
	public void onItemFailed() {
		// A single failed item hides the whole progress display.
		setProgressVisible(View.GONE);
	}
	
	@Override
	public void onPageLoaded(WebView view, String url) {
		setLoading(false);
	}
}
