/*
 * Routes link navigation inside the app's WebViews by URL scheme and reports page-load state back
 * to an activity. shouldOverrideUrlLoading checks the URL in a fixed order: module calls, tracking
 * calls, collection document links, share links, tapped anchors, and finally everything else. It
 * matches prefixes against the lowercased URL and acts through the LorsaviaActivity that owns the
 * view. Most branches return true so the WebView does not load the URL itself. The document and
 * urls fields serve as the fallback document and the article list for opened articles.
 * onPageFinished and onReceivedError update the activity passed at construction, if there is one.
 */
package com.lorsavia.android.HealthDataManagement.util;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.activities.ArticleActivity;
import com.lorsavia.android.HealthDataManagement.activities.LorsaviaActivity;
import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.MediaData;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

public class BrowserWebViewClient extends WebViewClient {
    private static final String TAG = "BrowserWebViewClient";
	/**
	 * Anchor URLs with this prefix have it stripped before they are opened. It is matched both as
	 * written and in lowercase.
	 */
	private final String activeUrlPrefix = "lorsaviaActive://";
	private final String httpPrefix = "http//";
	LorsaviaApplication app = LorsaviaApplication.getInstance();
     /**
      * The application singleton and its collection are read once when the client is built, so
      * lorsaviaPrefix stays fixed for the life of the client.
      */
     final CollectionMetadata collection = app.getCollection();
     private final String lorsaviaPrefix;
     {
        // Empty without a collection; shouldOverrideUrlLoading then takes no URL as a document link.
        lorsaviaPrefix = collection != null ? "lorsavia" + collection.getCollection().replace("_", "") + "://" : "";
     }
     private final String trackingPrefix = "texteritytracking://";
     private final String modulePrefix = "texteritymodule://";
     /**
      * Built on modulePrefix, so it is only tested inside the module branch.
      */
     private final String externalPrefix = "texteritymodule://" + "external/";
     /**
      * Used only by the page-load callbacks. URL handling uses the view's own context instead.
      */
     LorsaviaActivity activity = null;
     private DocumentMetadata document;
     /**
      * The article list passed on when a collection link opens an article.
      */
     String[] urls;
     /**
      * Has no "://", so any URL beginning with these letters matches.
      */
     private final String sharePrefix = "texterityshare";
     
	public BrowserWebViewClient() {
		super();
	}
    public BrowserWebViewClient(LorsaviaActivity activity) {
        super();
        this.activity  = activity; 
	}

    public BrowserWebViewClient(DocumentMetadata aDocument, String[] urls, LorsaviaActivity activity) {
    	super();
    	this.document = aDocument;
    	this.urls = urls;
    	this.activity = activity;
    }

	/**
	 * Handles the app's own URL schemes; other links are handed to the activity.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, final String url) {

		// Taken up front so that later branches can tell tapped anchors and email links apart from
		// other navigation.
		WebView.HitTestResult ht = view.getHitTestResult();
		
		
    	DebugLog.debug(TAG, "shouldOverrideUrlLoading: " + url);
    	// The view's context must be a LorsaviaActivity, or this cast throws ClassCastException.
    	LorsaviaActivity activityContext = (LorsaviaActivity) view.getContext();
    	// All prefix tests use this lowercased copy, so the app's schemes match in any letter
    	// case.
    	final String lowerCaseUrl = url.toLowerCase();
    	// module calls: close, cached or external link
    	if(lowerCaseUrl.startsWith(modulePrefix)) {
    		if(lowerCaseUrl.endsWith("/close")) {
    			activityContext.finish();
    		} else if (lowerCaseUrl.endsWith("/cached")) {
    			if(activityContext != null) {
    				if(document != null 
    						&& document.isNonReplica()) {   
    					// Marks the document as cached only when it is not a replica.
    					activityContext.getLorsaviaApplication().setDocumentCached(document.getDocumentId()); 
        			}
    			}
    		} else if (lowerCaseUrl.startsWith(externalPrefix)) {
    		    // Takes the target from the original URL, so its case is kept. Both prefixes have
    		    // the same length, so the cut falls in the same place.
    		    activityContext.openLink(url.substring(externalPrefix.length()));
    		}
    		return true;
    	} else  if(lowerCaseUrl.startsWith(trackingPrefix)) {
    		String rawQuery = url.substring(trackingPrefix.length());
    		Map<String, List<String>> params = null;
    		try {
				// An encoding failure leaves params null, and the tracking step is then skipped.
				params = activityContext.parseParameters(rawQuery);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if(params != null) {
				final String trackingType = params.get("tracking").get(0);
				
				List<String> trackingIds = params.get("trackingId");
				// Nothing is tracked without a trackingId. A "details_banner_click" records a
				// click and opens the "click" target, and any other tracking type is recorded as
				// an ad view.
				if(trackingIds != null && trackingIds.size() > 0) {
    				final String trackingId = params.get("trackingId").get(0);
					
    				if(trackingType.equalsIgnoreCase("details_banner_click")) {
				        final String href = params.get("click").get(0);
	    		        
				        AnalyticsTracker.trackClickedAd(AnalyticsTracker.AdFormat.INAPP_BANNER, 
	    		                AnalyticsTracker.AppSection.CONTENTS, 
	    		                trackingId,
	    		                href);
	    		        activityContext.openLink(href);
    				}
    				
    				else {
	    			        AnalyticsTracker.trackAdView(
	    			                AnalyticsTracker.AdFormat.INAPP_BANNER, 
	    			                AnalyticsTracker.AppSection.CONTENTS, 
	    			                trackingId,
	    			                null);
    				}
				}
			}
    		
    		// Returning false lets the WebView go on to load the tracking URL itself.
    		return false;
    	} else  if(!lorsaviaPrefix.isEmpty() && (lowerCaseUrl.startsWith(lorsaviaPrefix)
    			|| lowerCaseUrl.startsWith(lorsaviaPrefix.toLowerCase()))) {
    		// The cut is taken from the lowercased URL, so path, docPath and the query keys read
    		// later are all lowercase.
    		String path = lowerCaseUrl.substring(lorsaviaPrefix.length());
    		
    		if(path.startsWith(httpPrefix)) {
    			path = "http://" + path.substring(httpPrefix.length());
    		}

    		// For example, "issue1/page?articleid=7" becomes "/issue1/page". docPath always starts
    		// with "/", so any '?' sits at index 1 or later and the query is dropped.
    		String docPath = path;
    		if(!docPath.startsWith("/")) {
    			docPath = "/" + docPath;
    		}
    		
    		int queryIndex = docPath.indexOf('?');
			if(queryIndex > 0) {
				docPath = docPath.substring(0, queryIndex);
			}

			DocumentMetadata doc = app.findDocument(docPath);
			
			if(doc == null) {
				// When the lookup fails, the client's own document is used for the access check.
				doc = document;
			}
			
			if(AccessChecker.hasAccess(doc)) {
      	        String articleId = null;
    			try {
	      	        // Reads the lowercase "articleid" key from the full path. A missing parameter
	      	        // throws, the exception is caught, and articleId stays null.
	      	        articleId = activityContext.parseQueryParams(path, true).get("articleid").get(0);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			if(doc != null) {
    				 app.setCurrentDocument(doc);
    			}
    			if (articleId != null) {
	      	        activityContext.openArticles(articleId, false, urls, null);
    			} else {
    				// Without an article id, the client's own document is opened, not the one
    				// found by path.
    				activityContext.openReplica(document);
    			}
			} else {
				// Clears any article selection in the page. The script's try/catch keeps a missing
				// AppSearch object from raising an error in the page.
				view.loadUrl("javascript:try {AppSearch.deselectAllArticles(); } catch (err) { } ");

    			AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
    			builder
    			    .setTitle(doc.getShortTitle())
    			    .setMessage(R.string.no_access_error)
    			    .setPositiveButton(android.R.string.ok, null);
    			builder.show();
			}
			
			return true;
    	} else if (lowerCaseUrl.startsWith(sharePrefix)) {

			// Sharing is handled only in an ArticleActivity. The URL is consumed either way.
			if(activityContext instanceof ArticleActivity) {
	    		try {
	      	        String articleId = activityContext.parseQueryParams(lowerCaseUrl, true).get("articleid").get(0);
	      	        if(articleId != null) {
	      	            ArticleActivity articleActivity =  (ArticleActivity)activityContext;
	      	        	articleActivity.setArticleId(articleId);
	      	            articleActivity.refreshCurrentArticle();
	      	            articleActivity.shareArticle();    			
	      	        }
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
			}
	
			return true;
		
        } else if(ht != null && (ht.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
        	    ht.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
    		String retUrl = url;
    		if(url != null) {
        		if(retUrl.startsWith(activeUrlPrefix) || retUrl.startsWith(activeUrlPrefix.toLowerCase())){
        			retUrl = retUrl.substring(activeUrlPrefix.length());
        			// replace http// prefix back to http:
        			if(retUrl.startsWith(httpPrefix)) {
        				retUrl = "http://" + retUrl.substring(httpPrefix.length());
        			}
        		}
    			if(activityContext instanceof ArticleActivity) {
	    			// Looks for a media item whose URL equals the link exactly. A match opens it
	    			// in a popup instead of a browser.
	    			ArticleData articleData = ((ArticleActivity) activityContext).getCurrentArticle();
	    			MediaData media = null;
		    		if(articleData.getMedia() != null) {
		    			for(MediaData mData: articleData.getMedia()) {
		    				if(mData.getUrl().equals(retUrl)) {
		    					media = mData;
		    					break;
		    				}
		    			}
		    		}
		    		DebugLog.debug(TAG, "shouldOverrideUrlLoading: openMediaPlayer " + retUrl);
		    		if(media != null ) {
		    			PopupHelper.openPopup(activityContext, media);
		    		} else {
		    			AnalyticsTracker.trackClickedLink(document, retUrl, null, articleData.getTitle(), null);
			    		DebugLog.debug(TAG, "shouldOverrideUrlLoading: openBrowser " + retUrl);
			    		// When the device is offline, a notice is shown instead of opening the
			    		// link.
			    		if(activityContext != null && activityContext.isOffline()) {
			    			// can't access internet, remind user
			        		activityContext.showOfflineNoticeDialog();
		    			} else if(retUrl.contains("youtube")) {
			    			// YouTube links go out as an ACTION_VIEW intent, so another app on the
			    			// device can handle them.
			    			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(retUrl));
		    				activityContext.startActivity(myIntent);
			    		} else
		    			{
	    					activityContext.openLink(retUrl);
		    			}
		    		}
	            }
    			else
    			{
    				// Outside an article, every anchor is opened through the activity without
    				// media lookup or tracking.
    				activityContext.openLink(retUrl);
    			}
    			return true;
        	} 
    		// A null URL on an anchor is left for the WebView to handle.
    		return false;
        } else {
        	
        	
        	// handle mail links -forward to mail client
        	if(ht != null && ht.getType() == WebView.HitTestResult.EMAIL_TYPE) {
        		if(activityContext instanceof ArticleActivity) {
        			ArticleData articleData = ((ArticleActivity) activityContext).getCurrentArticle();
        			AnalyticsTracker.trackClickedLink(document, lowerCaseUrl, null, articleData.getTitle(), null);
        		}
	    		DebugLog.debug(TAG, "shouldOverrideUrlLoading: openEmailClient " + lowerCaseUrl);
	    		activityContext.sendEmail(url);
	    		return true;
        	} 
        	// Every URL not caught above is opened through the activity, and the WebView never
        	// loads it.
        	activityContext.openLink(url);
            return true;
        }
   }
		
	public DocumentMetadata getDocument() {
		return document;
	}

	public void setDocument(DocumentMetadata document) {
		this.document = document;
	}
    
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Only an activity given at construction is told that the page finished loading.
		if(activity != null) {
			activity.setLoading(false);
			activity.onPageLoaded(view, url);
		}
	}
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		// On an error the loading flag is cleared, but onPageLoaded is not called.
		if(activity != null) {
			activity.setLoading(false);
		}
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}
}
