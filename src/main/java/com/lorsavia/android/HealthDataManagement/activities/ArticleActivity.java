/*
 * Shows one article at a time from an ordered list of article IDs passed in the launching intent,
 * in one of two modes chosen by isNonReplicaSupported on the current document. In paged mode a
 * server-built article page is loaded into a JavaScript-enabled WebView, and onPageLoaded calls a
 * script in it to select the current article. Otherwise the article body is rendered locally as
 * HTML, with text-size, share, bookmark, page and previous/next controls. The intent extras fill
 * articleIds, documentIds and currentIndex. Once the service is connected, loadArticle submits an
 * ArticleOperation, and onItemLoaded stores the returned list, picks the current article and hands
 * it to renderArticle. currentIndex indexes articleIds and documentIds in parallel, so each
 * position pairs an article with its document.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.SQLException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.ArticleOperation;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.AuditsHelper;
import com.lorsavia.android.HealthDataManagement.util.BrowserWebChromeClient;
import com.lorsavia.android.HealthDataManagement.util.BrowserWebViewClient;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.android.HealthDataManagement.widgets.AdvertisementView;
import com.lorsavia.android.HealthDataManagement.widgets.ArticleView;
import com.lorsavia.android.HealthDataManagement.widgets.TextActivesButton;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives service results through onItemLoaded and onItemUpdated after loadArticle submits a
 * request, and acts as the ReplicaNavigator that the page button reaches through its view's
 * context.
 */
public class ArticleActivity extends SecureActivity implements ServiceCallback, TextActivesButton.ReplicaNavigator {
	/**
	 * onCreate and onNewIntent both read these four extras, and setArticleId writes
	 * CURRENT_ARTICLE_ID_EXTRA back into the intent.
	 */
	public static final String DOCUMENT_ID_LIST_EXTRA = "documentIdList";
	public static final String ARTICLE_ID_LIST_EXTRA = "articleIdList";
	public static final String CURRENT_ARTICLE_ID_EXTRA = "currentArticleId";
	public static final String IS_FEED_EXTRA = "isFeed";

	private static final String TAG = "ArticleActivity";

	private WebView webView;

	private TextView articleCounter;

	private AdvertisementView adView = null;

	/**
	 * Assigned in setupViews just before its first findDocument call, which reads
	 * app.getCollection().
	 */
	LorsaviaApplication app = null;

	private boolean isFeed = false;
	/**
	 * Holds the last paged URL built by renderArticle; the connectivity listener checks it for
	 * "&offline=true" to decide whether a re-render is needed.
	 */
	private String pagedUrl;
	/**
	 * A single instance that every local-HTML render attaches to the WebView.
	 */
	private WebChromeClient chromeClient = new BrowserWebChromeClient(TAG);
	boolean articleLoadPending = true;

	/**
	 * The custom menu bar; onPrepareOptionsMenu toggles it, and onPause and onOptionsMenuClosed
	 * hide it.
	 */
	private LinearLayout textMenu;

	/**
	 * Created in onServiceConnected, used by renderArticle to send audits for non-feed articles,
	 * and released in onStop.
	 */
	private AuditsHelper visitTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The extras are read before setupViews because it depends on isFeed, documentIds and
		// currentIndex for the document lookup, the buttons and the arrow states.
		Bundle args = getIntent().getExtras();
		isFeed = args.getBoolean(IS_FEED_EXTRA);
		articleIds = args.getStringArray(ARTICLE_ID_LIST_EXTRA);
		documentIds = args.getIntArray(DOCUMENT_ID_LIST_EXTRA);
		// setArticleId looks the ID up in articleIds to set currentIndex; if the ID is absent,
		// currentIndex keeps its value, which is 0 on a fresh create.
		setArticleId(args.getString(CURRENT_ARTICLE_ID_EXTRA));
		
		setupViews();
		// No load starts here; it starts in onServiceConnected, or in onResume when the service is
		// already connected.
		connectService();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		AnalyticsTracker.stopTimer(getClass(), "onPause", false);
		
		// Hides the menu so it is not still open when the activity resumes.
		textMenu.setVisibility(View.GONE);
	}

	protected void setupViews() {

		setContentView(R.layout.article);
		// On first creation articles is still null, so this leaves currentArticle unchanged;
		// articles is only filled in onItemLoaded.
		refreshCurrentArticle();
		
		app = (LorsaviaApplication) getApplication();
		//Once we have the application object, we can get the default document if needed
		if (document == null) {
			// findDocument returns null for feeds, missing IDs, an out-of-range index or an
			// unmatched ID, and in those cases the application's current document is used.
			document = findDocument(currentIndex);
			if (document == null) {
				document = app.getCurrentDocument();
			}
		}	
		
		// The field starts as the ArticleView; in paged mode it is replaced below.
		webView = (ArticleView) findViewById(R.id.article_view);
		articleCounter = (TextView) findViewById(R.id.article_counter);
		adView = (AdvertisementView) findViewById(R.id.ad_switcher);
		if (adView != null) {
			// Ads are hidden in paged mode; otherwise they load for the article section.
			if (isPagedMode()) {
				adView.setVisibility(View.GONE);
			} else {
				adView.loadAds(AnalyticsTracker.AppSection.ARTICLE.getValue(), getService(), getApplicationContext());
			}
		}
		textMenu = (LinearLayout) findViewById(R.id.article_text_menu);
		// In paged mode the field is switched to the plain web_view, so every later webView call
		// targets that view, and the previous/next arrows are hidden.
		if (isPagedMode()) {
			webView.setVisibility(View.GONE);
			webView = (WebView) findViewById(R.id.web_view);
			findViewById(R.id.article_nextprev).setVisibility(View.GONE);

			configureWebView();
		} else {
			// In local-HTML mode the ArticleView is kept and the plain web_view is hidden.
			BrowserWebViewClient client = new BrowserWebViewClient();
			webView.setWebViewClient(client);
			findViewById(R.id.web_view).setVisibility(View.GONE);

			textMenu.setBackgroundColor(Color.BLACK);

			// Page Button
			View pageButton = textMenu.findViewById(R.id.menu_page_button);
			TextView pbtitleText = (TextView) pageButton.findViewById(R.id.title);
			String pageText = getResources().getString(R.string.page_button);
			ImageView pbiconImage = (ImageView) pageButton.findViewById(R.id.icon);
			// Shown only for non-feed articles; the click casts the view's context to
			// ReplicaNavigator, so it depends on that context being this activity, which ends in
			// openReplica.
			if (!isFeed){
				pageButton.setVisibility(View.VISIBLE);
				pbtitleText.setText(pageText);
				pbiconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				pbiconImage.setImageResource(R.drawable.page);
				pageButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((TextActivesButton.ReplicaNavigator)v.getContext()).openReplica();
					}

				});
			} else {
				// For feeds the button is hidden and given a listener that does nothing.
				pageButton.setVisibility(View.GONE);
				pageButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
					
				});
			}
			
			View smallerTextButton = textMenu.findViewById(R.id.menu_smaller_button);
			TextView sttitleText = (TextView) smallerTextButton.findViewById(R.id.title);
			sttitleText.setText(getResources().getString(R.string.text_small));
			ImageView smicon = (ImageView) smallerTextButton.findViewById(R.id.icon);
			smicon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			smicon.setImageResource(R.drawable.text_small);

			// Each text-size button changes the app-wide size and then applies it with
			// WebSettings.TextSize.valueOf. The string from getTextSize must therefore name an
			// enum constant such as NORMAL, or valueOf throws IllegalArgumentException.
			smallerTextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LorsaviaApplication app = (LorsaviaApplication) v.getContext()
							.getApplicationContext();
					app.decreaseTextSize();
					webView.getSettings().setTextSize(WebSettings.TextSize.valueOf(app.getTextSize()));

				}

			});

			View largerTextButton = textMenu.findViewById(R.id.menu_larger_button);
			TextView ltitleText = (TextView) largerTextButton.findViewById(R.id.title);
			ltitleText.setText(getResources().getString(R.string.text_large));
			ImageView licon = (ImageView) largerTextButton.findViewById(R.id.icon);
			licon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			licon.setImageResource(R.drawable.text_large);

			largerTextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LorsaviaApplication app = (LorsaviaApplication) v.getContext()
							.getApplicationContext();
					app.increaseTextSize();
					webView.getSettings().setTextSize(WebSettings.TextSize.valueOf(app.getTextSize()));
				}

			});

			// Share Button
			View shareButton = textMenu.findViewById(R.id.menu_share_button);
			TextView stitleText = (TextView) shareButton.findViewById(R.id.title);
			String shareText = getResources().getString(R.string.share_button);
			ImageView siconImage = (ImageView) shareButton.findViewById(R.id.icon);
			// Sharing is shown only for non-feed articles when the collection enables it, which
			// requires app.getCollection() to return a collection here.
			if (!isFeed && app.getCollection().isMobileAppSharingEnabled()) {
				shareButton.setVisibility(View.VISIBLE);
				stitleText.setText(shareText);
				siconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				siconImage.setImageResource(R.drawable.share);
				shareButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						shareArticle();
					}
				});
			} else {
				shareButton.setVisibility(View.GONE);
				shareButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
			}
			
			View bookmarkButton = textMenu.findViewById(R.id.menu_save_button);
			TextView btitleText = (TextView) bookmarkButton.findViewById(R.id.title);
			String bkText = getResources().getString(R.string.save_button);
			ImageView biconImage = (ImageView) bookmarkButton.findViewById(R.id.icon);
			// For feeds no visibility change is made here, and the button only gets a listener
			// that does nothing.
			if (!isFeed) {
				btitleText.setText(bkText);
				biconImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				biconImage.setImageResource(R.drawable.save);
				bookmarkButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// result stays 0 if opening or inserting throws SQLException; the adapter
						// is still closed in finally and showSaveResultDialog still receives 0.
						long result = 0L;
						try {
							getAdapter().open();
							// Reads currentArticle and document at click time, so it bookmarks
							// whichever article is showing when the button is pressed.
							result = getAdapter().insertBookmark(currentArticle.getArticleId(),
									currentArticle.getImageUrl(),
									currentArticle.getFirstPageNumber(), currentArticle.getTitle(),
									document.getShortTitle(), currentArticle.getTeaser(),
									document.getDocumentId());
							AnalyticsTracker.trackBookmarkedArticle(document, 
									currentArticle.getFirstPageNumber() + "", currentArticle.getTitle());
						} catch (SQLException e) {
							DebugLog.debug(TAG, "Failed in opening visited.db");
						} finally {
							getAdapter().close();
						}
						showSaveResultDialog(result);

					}
				});
			} else {
				bookmarkButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}

				});

			}
			
			ImageButton previousButton = (ImageButton) findViewById(R.id.article_left_arrow);
			previousButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPreviousArticle();
				}
			});

			// The arrows are enabled from the current position: with 3 IDs and currentIndex 0,
			// previous is disabled and next is enabled. renderArticle sets them again after each
			// local render.
			String previousId = getPreviousArticleId();
			previousButton.setEnabled(previousId != null);

			ImageButton nextButton = (ImageButton) findViewById(R.id.article_right_arrow);
			nextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showNextArticle();
				}
			});

			String nextId = getNextArticleId();
			nextButton.setEnabled((nextId != null));
		}
	}

    /**
     * Evaluated on each call against the current document field. setupViews picks the views once,
     * while loadArticle, renderArticle and the ad refreshes ask again.
     */
    private boolean isPagedMode() {

        return super.isNonReplicaSupported(this.document);
    }

    private void configureWebView() {

        this.webView.setWebViewClient(new BrowserWebViewClient(this.document, null, this));
        // JavaScript must stay enabled so that the javascript: URL loaded in onPageLoaded can run.
        // The application cache is kept in the app's cache directory.
        this.webView.setWebChromeClient(new BrowserWebChromeClient(TAG));

        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        WebSettings ws = this.webView.getSettings();
        ws.setAppCachePath(appCachePath);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setJavaScriptEnabled(true);
        ws.setAppCacheEnabled(true);
        // LOAD_DEFAULT lets the WebView use its cache according to the HTTP cache headers.
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// If the service is not connected yet, onServiceConnected performs the load instead.
		if (isServiceConnected()) {
			loadArticle();
		}

		// The counter is refreshed on every resume; for example, currentIndex 1 with four IDs
		// gives "2 of 4".
		articleCounter.setText(formatCounterText(getString(R.string.of)));
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (isFeed){
			AnalyticsTracker.trackFeedArticleScreen();
		} else {
			AnalyticsTracker.trackArticleViewScreen();
		}
		AnalyticsTracker.restartEvents(getClass());

	}

	@Override
	protected void onStop() {
		AnalyticsTracker.stopTimer(getClass(), "onStop", false);
		// Null when the service never connected during this run.
		if (visitTracker != null)
			visitTracker.release();
		super.onStop();
	}

	@Override
	public void onServiceConnected() {
		if (isServiceConnected()) {
			// A new AuditsHelper is created for each connection, before loadArticle, so
			// renderArticle has one to send audits with.
			visitTracker = new AuditsHelper(this, service);
			loadArticle();
			if (adView != null && !isPagedMode()) {
				adView.refreshAds(this.getService(), getApplicationContext());
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Synchronized on the activity. It chooses the document at currentIndex, checks access,
	 * decides which article ID to request, and submits an ArticleOperation whose result comes back
	 * in onItemLoaded.
	 */
	private synchronized void loadArticle() {
		if (isServiceConnected()) {
			LorsaviaApplication app = (LorsaviaApplication) getLorsaviaApplication();
			DocumentMetadata defaultDoc = app.getCurrentDocument();
			DocumentMetadata freshDocument = findDocument(currentIndex);
			if (freshDocument == null) {
				freshDocument = defaultDoc;
			}
			// Feeds skip the access check; a document without access stops the loading state and
			// goes to verifyAccess.
			if (isFeed || AccessChecker.hasAccess(freshDocument)) {
				String artId = getCurrentArticleId();
				// getCurrentArticleId is null only when articleIds is null, and then the ID taken
				// from the intent extra is used.
				if (artId == null) {
					if (currentArticleId != null) {
						artId = currentArticleId;
					}
				}
				if (artId != null) {
					// When the ID equals currentArticleId and currentArticle is already set,
					// nothing is requested or rendered, so a resume on an article that is already
					// loaded does not fetch it again.
					if ((!artId.equals(currentArticleId))
							|| (currentArticle == null)) {
						setLoading(true);
						currentArticleId = artId;
						if (freshDocument != null) {
							// The document is only replaced when the fresh one differs; a null
							// fresh document keeps the existing one.
							if (document == null || !freshDocument.equals(document)) {
								document = freshDocument;
							}
						}
						
						ArticleOperation articleOperation;
						// Paged mode requests with a null article ID and local mode with
						// currentArticleId; in both cases onItemLoaded searches the returned list
						// for the current ID.
						if (isPagedMode()) {
						    articleOperation = ArticleOperation.createForArticle(getBaseContext(), service, this, document, null, isFeed);
                        } else {
                            articleOperation = ArticleOperation.createForArticle(getBaseContext(), service, this, document, currentArticleId, isFeed);
                        }
						// Caching is turned off for this request.
						articleOperation.setUseCache(false);
						if (service != null) {
							service.submitRequest(articleOperation, this);
						} else {
							// With no service, setLoading(false) undoes the setLoading(true)
							// above, since no result will arrive.
							setLoading(false);
						}
					}
				}
			} else {
				setLoading(false);
				verifyAccess(freshDocument);
			}
		}
	}

	/**
	 * Moving forward turns AnalyticsTracker logging on, and showPreviousArticle turns it off.
	 */
	public void showNextArticle() {
		String nextId = getNextArticleId();
		AnalyticsTracker.setLoggingEnabled(true);
		if (nextId != null) {
			// setArticleId moves currentIndex and clears a stale currentArticle,
			// refreshCurrentArticle may then pick the new article from the list already loaded,
			// and loadArticle requests it only if it is still missing.
			setArticleId(nextId);
			refreshCurrentArticle();
			loadArticle();
			if (adView != null && !isPagedMode()) {
				adView.refreshAds(this.getService(), getApplicationContext());
			}
		}
	}

	public void showPreviousArticle() {
		String previousId = getPreviousArticleId();
		AnalyticsTracker.setLoggingEnabled(false);
		if (previousId != null) {
			setArticleId(previousId);
			refreshCurrentArticle();
			loadArticle();
			if (adView != null && !isPagedMode()) {
				adView.refreshAds(this.getService(), getApplicationContext());
			}
		}
	}

	@Override
	public void onItemUpdated(WSBase payload, int requestCode) {
		// Treated as a failed load: logging, ending the loading state, then either the offline
		// dialog or an inline "unavailable" page.
		DebugLog.error(TAG, payload.getMessage() + " : " + requestCode);
		setLoading(false);
		if (isOffline()) {
			showOfflineDialog();
		} else {
			String html = "<html><body><div style=\"text-align:center;padding-top:50px;font-size:15px;text-weight:bold;\">"
					+ getResources().getString(R.string.article_unavailable) + "</body></html>";
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			// Scrolls back to the top so the message is not hidden below the previous article's
			// scroll position.
			webView.scrollTo(0, 0);
		}
	}

	private List<PageMetadata> pages;

	/**
	 * The list from the last ArticlesMetadata result, which refreshCurrentArticle searches by ID.
	 */
	private LinkedList<ArticleData> articles;

	/**
	 * Position in both articleIds and documentIds; only setArticleId changes it, and it starts at
	 * 0.
	 */
	private int currentIndex;

	private DocumentMetadata document;

	/**
	 * The last ID requested or set; loadArticle compares against it to avoid requesting the same
	 * article again.
	 */
	String currentArticleId;

	String[] articleIds;

	int[] documentIds;

	/**
	 * Set by refreshCurrentArticle, onItemLoaded and setCurrentArticle, and cleared by
	 * setArticleId when its ID no longer matches.
	 */
	private ArticleData currentArticle;

	@Override
	public void onItemLoaded(WSBase payload, int requestCode) {
		// A null payload is ignored and leaves the loading state unchanged.
		if (payload == null) {
			return;
		}
		switch (requestCode) {
		// Only request code 5 is handled as a finished load; any other value is ignored here.
		case 5:
			// loading finished here
			setLoading(false);
			if (payload instanceof ArticlesMetadata) {
				// The list is replaced first so that refreshCurrentArticle can find
				// currentArticleId in it; if no article matches, the first article of the list is
				// used.
				articles = ((ArticlesMetadata) payload).getArticles();
				refreshCurrentArticle();
				if (currentArticle == null) {
					currentArticle = ((ArticlesMetadata) payload).getArticles().getFirst();
				}
			} else {
				DebugLog.error(TAG, "Payload is not ArticlesMetadata!");
			}
			// Nothing is rendered when the payload was not ArticlesMetadata and no article had
			// been set before.
			if (currentArticle != null) {
				renderArticle();
			}
			break;
		}
		
		
	}
	
	/**
	 * A linear search in which the first matching ID wins; currentArticle stays unchanged when
	 * either input is null or nothing matches.
	 */
	public void refreshCurrentArticle() {
		if ((currentArticleId != null) && (articles != null)) {
			for (ArticleData a : articles) {
				if (a.getArticleId().equals(currentArticleId)) {
					currentArticle = a;
					break;
				}
			}
		}
	}

	/**
	 * Sends analytics and, for non-feed articles, an audit, then updates the app's current
	 * document and renders either the paged URL or the local HTML. Both paths end by setting the
	 * current page and marking the article visited.
	 */
	private void renderArticle() {
		if (isFeed){
			AnalyticsTracker.trackArticleView(((LorsaviaApplication) getApplication()).getFeedDocument(), 
					currentArticle.getTitle());
		} else {
			AnalyticsTracker.trackArticleView(document, currentArticle.getTitle());
		}
		
		if (!isFeed){
			visitTracker.sendAudit(document, isOffline());
		}

		LorsaviaApplication app = (LorsaviaApplication) getApplication();
		DocumentMetadata freshDocument = findDocument(currentIndex);
		if (freshDocument != null) {
			// The app's current document follows the document at currentIndex whenever one is
			// found.
			app.setCurrentDocument(freshDocument);
		} else {
			app.getCurrentDocument();
		}

		// An article without a paged URL takes the local-HTML branch even in paged mode.
		if (isPagedMode() && (currentArticle.getPagedArticleUrl() != null)) {

			setLoading(true);
			// If we can use app-served articles, render those here...
			pagedUrl = currentArticle.getPagedArticleUrl();

			// Add subscriberId onto the URL
			String subscriberId = app.getSubscriberId();
			if (subscriberId != null) {
				pagedUrl += "&subscriberId=" + subscriberId;
			}
			// Add version to the URL
			if (pagedUrl.indexOf("version=") < 0) {
				try {
					// If the package lookup throws NameNotFoundException, the URL simply goes
					// without a version.
					pagedUrl += "&version=" + JsonServiceOperation.getAppVersion(getBaseContext());
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Add platform to the URL
			if (pagedUrl.indexOf("platform=android") < 0) {
				pagedUrl += "&platform=android";
			}
			// Add offline mode to the URL
			if (isOffline()) {
				pagedUrl += "&offline=true";
			}
			DebugLog.debug(TAG, "ARTICLE URL: " + pagedUrl);

			// The listener is registered only while connectivityReceiver is null. It re-renders
			// when the connection state disagrees with the last URL: coming online with
			// "&offline=true" in the URL, or going offline without it.
			if (connectivityReceiver == null) {
				getLorsaviaApplication().startConnectivityMonitoring();

				LorsaviaActivity.ConnectivityListener listener = new LorsaviaActivity.ConnectivityListener() {

					@Override
					public void onConnected() {
						// Only re-render if we are currently in offline mode
						if (pagedUrl != null) {
							if (pagedUrl.contains("&offline=true")) {
								renderArticle();
							}
						}
					}

					@Override
					public void onDisconnected() {
						// Only re-render if we are not currently in offline mode
						if (pagedUrl != null) {
							if (!pagedUrl.contains("&offline=true")) {
								renderArticle();
							}
						}
					}
					
				};
				
				registerConnectivityListener(listener);
			}
			
			// Each load of the paged URL selects the current article once it has loaded.
			articleLoadPending = true;
            webView.loadUrl(pagedUrl);
        } else {
		// A missing body shows the "unavailable" string, and the offline stylesheet is injected
		// only into real bodies; the text is then encoded as numeric entities before loading.
		String articleText = currentArticle.getArticleBody();
		if (articleText == null) {
			articleText = getResources().getString(R.string.article_unavailable);
		} else {
			articleText = injectOfflineStyle(articleText);
		}
		String artStringData = StringUtils.encodeNumericEntities(articleText);

		// The size is read from the app on each render, so a size chosen on one article carries
		// over to the next.
		WebSettings.TextSize textSize = WebSettings.TextSize.valueOf(app.getTextSize());

		webView.getSettings().setTextSize(textSize);
		webView.getSettings().setJavaScriptEnabled(true);

		// A new plain client is set on each local render, while the chrome client is the shared
		// field.
		webView.setWebViewClient(new BrowserWebViewClient());
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.setWebChromeClient(chromeClient);
		webView.scrollTo(0, 0);
		webView.loadDataWithBaseURL(null, artStringData, "text/html", "UTF-8", null);

		// After a local render, the counter and both arrows are updated for the new position.
		articleCounter.setText(formatCounterText(getString(R.string.of)));
		findViewById(R.id.article_left_arrow).setEnabled(getPreviousArticleId() != null);
		findViewById(R.id.article_right_arrow).setEnabled(getNextArticleId() != null);
        }

		// Runs for both branches. An SQLException while marking the article visited is logged, and
		// the adapter is closed either way.
		app.setCurrentPage(currentArticle.getFirstPageNumber());
		try {
			getAdapter().open();
			getAdapter().markVisited(currentArticle.getCmsId());
		} catch (SQLException e) {
			DebugLog.debug(TAG, "Failed in opening visited.db");
		} finally {
			getAdapter().close();
		}

	}

	public void openInBrowser(String url) {
		// String.replace changes every "app=true" and then appends the article ID with "&"; for
		// example, "a?app=true" with ID "42" opens "a?app=false&articleId=42".
		Uri article = Uri.parse(url.replace("app=true", "app=false") + "&articleId=" + currentArticleId);
		Intent webIntent = new Intent(Intent.ACTION_VIEW, article);
		startActivity(webIntent);
	}

	// Adds the offline stylesheet to the article HTML when offline
	private String injectOfflineStyle(String article) {
		if (isOffline()) {
			// The raw stylesheet is read in 1024-char chunks until read returns -1; on
			// IOException, whatever was read so far is used.
			InputStream is = getResources().openRawResource(R.raw.article_offline);
			InputStreamReader isr = new InputStreamReader(is);
			char[] buf = new char[1024];
			int count = -1;
			StringBuffer style = new StringBuffer();
			try {
				while ((count = isr.read(buf)) > 0) {
					style.append(buf, 0, count);
				}
			} catch (IOException e) {
				DebugLog.error(TAG, "Exception loading css: " + e.toString());
			} finally {
				try {
					isr.close();
				} catch (IOException e) {
				}
			}
			String head = "</head>";
			int index = article.indexOf(head);
			// The style goes before "</head>" when found; otherwise a new head is placed before
			// "<body". Because index > 0 is required, a match at position 0 counts as not found,
			// and with neither tag the article is returned unchanged.
			if (index > 0) {
				article = article.substring(0, index) + "<style type=\"text/css\">\n"
						+ style.toString() + "\n</style>\n" + article.substring(index);
			} else {
				String body = "<body";

				index = article.indexOf(body);
				if (index > 0) {
					article = article.substring(0, index) + "<head>\n<style type=\"text/css\">\n"
							+ style.toString() + "\n</style>\n" + "</head>\n"
							+ article.substring(index);
				}
			}
		}
		return article;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		hideMenu();
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true lets the menu key reach onPrepareOptionsMenu, whose false return keeps
		// the system menu from showing while the custom bar toggles instead.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		toggleMenu();
		return false;
	}

	public void toggleMenu() {
		// The bar toggles only when a document is known and the activity is not in paged mode.
		if ((document != null) && !isPagedMode()) {
			if (textMenu.getVisibility() == View.VISIBLE) {
				textMenu.setVisibility(View.GONE);
			} else {
				textMenu.setVisibility(View.VISIBLE);
			}
		}
	}

	public void hideMenu() {
		textMenu.setVisibility(View.GONE);

	}

	@Override
	public void openReplica() {

		// Sampling is switched off, and the replica page is set only when the article's first page
		// number is above 0; the ReplicaActivity intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT.
		AnalyticsTracker.setSamplingEnabled(false);
		// Update the current replica page if we jumped from an article
		if (currentArticle != null && currentArticle.getFirstPageNumber() > 0) {
			LorsaviaApplication app = (LorsaviaApplication) getApplication();
			app.setCurrentPage(currentArticle.getFirstPageNumber());
		}
		Intent intent = new Intent(this, ReplicaActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);

	}

	@Override
	public void onBackPressed() {
		AnalyticsTracker.stopTimer(getClass(), "onBackPressed", true);
		super.onBackPressed();
	}

	@Override
	public boolean onSearchRequested() {
		// Feeds return false with no search; offline shows a dialog and also returns false; online
		// clears the feed-search flag and then uses the default search.
		boolean result = false;
		if (isFeed){
			result = false;
		} else {
		    DebugLog.debug(TAG, "onSearchRequested");
		    if (!isOffline()) {
		        LorsaviaApplication app = (LorsaviaApplication) getApplicationContext();
		        if (app != null) {
		            app.setFeedSearch(false);
		        }
			    result = super.onSearchRequested();
		    } else {
		    	showSearchOfflineDialog();
		    }
		}
		return result;
	}

	public String getCurrentArticleId() {
		return articleIds == null ? null : articleIds[currentIndex];
	}
	
	public void setArticleId(String articleId) {
		// Writes the ID back into the intent, so a later read of the extra from this intent
		// returns the current article. The search below keeps the first match and leaves
		// currentIndex unchanged when the ID is absent.
		getIntent().putExtra(CURRENT_ARTICLE_ID_EXTRA, articleId);
		currentArticleId = articleId;
		if (articleIds != null) {
			//Adjust counter if necessary
			for (int i = 0; i < articleIds.length; i++) {
				if (articleIds[i].equals(articleId)) {
					currentIndex = i;
					break;
				}
			}
			// currentArticle is cleared only when an ID list exists and the article's ID differs
			// from the new one.
			if ((currentArticle != null) && (!currentArticle.getArticleId().equals(articleId))) {
				currentArticle = null;
			}
		}
	}

	public String getNextArticleId() {
		// With three IDs, index 1 returns the ID at index 2, and index 2 returns null.
		if ((articleIds != null) && (currentIndex < articleIds.length - 1)) {
			return articleIds[currentIndex + 1];
		} else {
			return null;
		}
	}

	public String getPreviousArticleId() {
		if ((articleIds != null) && (currentIndex > 0)) {
			return articleIds[currentIndex - 1];
		} else {
			return null;
		}
	}

	/**
	 * Given ofText as the translation of "of" returns a string of the format "m of n"
	 * @param ofText -- must be translated of word
	 * @return a counter with the right text for position
	 */
	public String formatCounterText(String ofText) {
		// Returns an empty string without an ID list, and a null or empty ofText falls back to the
		// string resource.
		if (articleIds == null) {
			return "";
		} else {
			if ((ofText == null) || ofText.isEmpty()) {
				ofText = getResources().getString(R.string.of);
			}
			int maxNumber = articleIds.length;
			int currentNumber = currentIndex + 1;
			return currentNumber + " " + ofText + " " + maxNumber;
		}
	}

	@Override
	protected void onNewIntent (Intent intent) {
		// The instance is reused, so setupViews does not run again and the buttons keep their
		// earlier feed or non-feed setup. The new article is loaded by the onResume that follows.
		setIntent(intent);
		
		Bundle args = intent.getExtras();
		isFeed = args.getBoolean(IS_FEED_EXTRA);
		articleIds = args.getStringArray(ARTICLE_ID_LIST_EXTRA);
		documentIds = args.getIntArray(DOCUMENT_ID_LIST_EXTRA);
		setArticleId(args.getString(CURRENT_ARTICLE_ID_EXTRA));
	}
	
	@Override
	public void onPageLoaded(WebView view, String url) {
		// The script call runs only when this load is the current article's paged URL, and only
		// while articleLoadPending is true. renderArticle sets the flag before each paged load and
		// it is cleared here, so the article is selected in the page once per load.
		if (articleLoadPending && (currentArticle != null)
				&& (currentArticle.getPagedArticleUrl() != null)
				&& (url.contains(currentArticle.getPagedArticleUrl())))
		{
			// The ID is placed inside single quotes, and the script's try/catch swallows any
			// error, for instance if LorsaviaArticleApp is not defined on the page.
			view.loadUrl("javascript:try { LorsaviaArticleApp.loadArticle('" + this.currentArticleId + "'); } catch (err) { }");
			articleLoadPending = false;
		}		
	}

	@Override
	protected void onAccessGranted() {

	}

	/**
	 * Returns null for feeds, a null ID array, an out-of-range index, a null collection or no
	 * matching ID; otherwise it searches the collection's documents linearly by ID.
	 */
	protected DocumentMetadata findDocument(int index) {
		if (!isFeed && documentIds != null) {
			if ((index < documentIds.length) && (index >= 0)) {
				int docId = documentIds[index];
				CollectionMetadata collection = app.getCollection();
				if (collection != null) {
					for (DocumentMetadata d : collection.getDocuments()) {
						if (d.getDocumentId() == docId) {
							return d;
						}
					}
				}
			}
		}
		return null;
	}
	
	public ArticleData getCurrentArticle() {
		return currentArticle;
	}
	public void setCurrentArticle(ArticleData article){
		this.currentArticle=article;
	}
	public void shareArticle(){
	      // Does nothing when no article is loaded; otherwise it shares through the ArticleData
	      // overload and then records two analytics events.
	      if (currentArticle!=null) {
	    	  shareArticle(currentArticle);
	    	  AnalyticsTracker.trackSubscribePageOpened();
	    	  AnalyticsTracker.trackShare(document, null, currentArticle.getTitle(), "Android - Unknown", currentArticle.getShareUrl());
	      }
	}
	
}
