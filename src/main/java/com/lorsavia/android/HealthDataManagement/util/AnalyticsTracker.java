/*
 * Sends app usage events to two analytics services, Webtrends and Flurry, each gated by a static
 * flag that starts true. Webtrends events are built as AnalyticsEvent objects filled with "WT."
 * parameters and then sent. Views that have a duration (articles, replica pages, modules, videos)
 * are also put in the static runningEvents list, tagged with the activity class that owns them.
 * finishRunningEvents ends an owner's running events and is called before a new article or page
 * view is tracked, so the previous view of that kind closes first; restartEvents restarts one
 * owner's stopped events and drops those of other owners. Visit counts and clicked-ad hashes
 * persist in the "TtyPrefs" shared preferences, and all other state is static and shared by every
 * caller.
 */
package com.lorsavia.android.HealthDataManagement.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.flurry.android.FlurryAgent;
import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.activities.ArticleActivity;
import com.lorsavia.android.HealthDataManagement.activities.MediaPlayerActivity;
import com.lorsavia.android.HealthDataManagement.activities.ModuleActivity;
import com.lorsavia.android.HealthDataManagement.activities.ReplicaActivity;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class AnalyticsTracker {
    private static final String TAG = "Tracker";
	
    /**
     * Flurry event names. Some trackers pass these constants and others pass the same text as
     * literals, so a rename has to touch both.
     */
    public static final String EVENT_ARTICLE_VIEW = "Article View";
    public static final String EVENT_BOOKMARKED_ARTICLE = "Bookmarked Article";
    public static final String EVENT_CLICKED_LINK = "Clicked link";
    public static final String EVENT_ISSUE_PAGE_VIEW = "Issue Page View";
    public static final String EVENT_ISSUE_REPLICA_VIEW = "Issue Replica View";
    public static final String EVENT_ISSUES_DETAILS_VIEW = "Issues Details View";
    public static final String EVENT_ISSUES_VIEW = "Issues View";
    public static final String EVENT_SEARCH_PERFORMED = "Search performed";
    public static final String EVENT_OPENED_MODULE = "Opened module";
    public static final String EVENT_CLICKED_AD_FOR_MODULE = "Clicked Ad for Module";
    public static final String EVENT_OPENED_AD = "Opened Ad";
    public static final String EVENT_VIEWED_AD = "Viewed Ad";
    public static final String EVENT_FEED_VIEW = "Feed View";
    public static final String EVENT_PLAYED_VIDEO = "Played Video";
    public static final String EVENT_SHARE = "Share";
    public static final String EVENT_SUBSCRIBE_PAGE_OPENED = "Subscribe Page Opened";
    public static final String EVENT_PAGE_VIEW = "Page View";
    
    /**
     * Keys of the Flurry parameter maps; as with the event names, some calls use literals with the
     * same text instead.
     */
    public static final String KEY_LINK = "link";
    public static final String KEY_ADVERTISEMENT_URL = "advertisementUrl";
    public static final String KEY_ARTICLE = "article";
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL = "url";
    public static final String KEY_PAGE = "page";
    public static final String KEY_ISSUE = "issue";
    public static final String KEY_DOCUMENT_AND_PAGE = "document_and_page";
    
    /**
     * Timed events in insertion order. startTimer appends to it; finishRunningEvents (when
     * removeFinished is true) and restartEvents remove from it while walking it by index.
     */
    public static List<AnalyticsEvent> runningEvents = new ArrayList<AnalyticsEvent>();
    /**
     * Built on the first trackScreenView call and then reused for every later screen view, so the
     * device type and store values are fixed by that first call.
     */
    private static Map<String, String> screenParams;

	/**
	 * Short titles already counted in this process. The set is held only in memory, so it starts
	 * empty on each process start, while the counts it guards are persisted.
	 */
	private static Set<String> trackedPageKeys = new HashSet<String>();
    
    private static boolean webtrendsEnabled = true;
    private static boolean flurryEnabled = true;
    /**
     * Read only by onCollectionLoaded, trackLogin and trackSubscriptionPurchase; no other tracker
     * checks it.
     */
    private static boolean dryRun = false;
    private static boolean loggingEnabled = true;
    private static boolean samplingEnabled = true;
    
    /**
     * Reads the Flurry API key from string resources on each call; endSession is the matching
     * close for the same context.
     */
    public static void startSession(Context context) {
    	if (flurryEnabled) {
    		String apiKey = context.getString(R.string.flurryAPIKey);
    		DebugLog.debug(TAG, "Starting Tracking Session");
    		FlurryAgent.onStartSession(context, apiKey);
    	}
    }
    
    public static void endSession(Context context) {
    	if (flurryEnabled) {
    		FlurryAgent.onEndSession(context);
    	}
    }
    
    /**
     * A null event is ignored. There is no duplicate check, so passing the same event twice lists
     * it twice and both entries are later finished or restarted.
     */
    public static void startTimer(AnalyticsEvent event) {
    	DebugLog.debug(TAG, "startTimer " + event);
    	
    	if (event != null) {
	    	event.start();
	    	runningEvents.add(event);
    	}
	        
    }
    /**
     * extra is only logged. removeFinished decides whether finished events leave runningEvents.
     */
    public static void stopTimer(Class ownerClass, String extra, boolean removeFinished) {
		DebugLog.debug(TAG,"Stop timer " + ownerClass + " " + extra);
    	finishRunningEvents(ownerClass,removeFinished);
    }
    
    
    /**
     * Debug output only; the index shown starts at 0, unlike finishRunningEvents, which counts
     * from 1.
     */
    private static void logAllEvents() {
    	int st=0;
    	for (AnalyticsEvent e: runningEvents) {
    		DebugLog.debug(TAG,st + " EVENT " + e + " " + e.describe());
    		st++;
    	}
    }
    
    /**
     * Does nothing for a null class. Stopped events owned by clazz are started again, running ones
     * are left as they are, and every event with a different non-null owner is removed. Example:
     * for [A stopped, owner ArticleActivity; B, owner ReplicaActivity],
     * restartEvents(ArticleActivity.class) starts A and leaves [A]. Class does not override
     * equals, so this equals test matches the == test in finishRunningEvents.
     */
    public static void restartEvents(Class clazz) {
    	DebugLog.debug(TAG,"restartEvents " + clazz);
    	
    	if (clazz != null) {
	    	for (int i=0; i < runningEvents.size(); i++) {
	    		AnalyticsEvent event = runningEvents.get(i);
	    		DebugLog.debug(TAG,"looking at " + event + " isRunning: " + event.running + " " + event.ownerClass);
	    		
	    		// Events with a null owner are only logged and stay in the list.
	    		if (event.ownerClass == null) {
	    			DebugLog.warning(TAG,"clazz is null " + event);
	    			
	    		} else if (event.ownerClass.equals(clazz)) {
	    			
	    			if (event.running) {
	    				DebugLog.debug(TAG,"already running " + event);
	    				
	    			} else {
	    				DebugLog.debug(TAG,"restarting " + event);
	    				event.start();
	    			}
	    		} 
	    		else {
	    			DebugLog.debug(TAG,"removing orphaned event " + event);
	    			runningEvents.remove(event);
	    			// After the removal the next element has shifted into slot i, so stepping back
	    			// makes the loop examine it instead of skipping it.
	    			i--; // don't advance counter

	    		}    		
	    	}    	
    	}
    }
    
    
    /**
     * Only running events whose owner is the same Class object (==) are finished. With
     * removeFinished false they stay in the list, stopped, so restartEvents can start them again.
     * st numbers the events with a non-null owner, starting at 1, for logging.
     */
    private static void finishRunningEvents(Class thisClass, boolean removeFinished) {
    	DebugLog.debug(TAG,"finishRunningEvents " + thisClass);
    	
    	// Does nothing for a null class.
    	if (thisClass != null) {
	    	int st=1;
    		for (int i=0; i < runningEvents.size(); i++) {
	    		AnalyticsEvent event = runningEvents.get(i);
	    		DebugLog.debug(TAG,st + " looking at event " + event + " isRunning: " + event.running + " " + event.ownerClass);
	    		
	    		if (event.ownerClass == null) {
	    			DebugLog.error(TAG,"clazz should never be null");
	    			
	    		} else {
	    			// Example: with removeFinished true, [A running, owner ReplicaActivity; B
	    			// running, owner ArticleActivity] finished for ReplicaActivity.class leaves
	    			// [B].
	    			if (event.running && event.ownerClass == thisClass) {
		    			DebugLog.debug(TAG,"finishing event " + event);
		    			
		    			event.finish();
		    			if (removeFinished) {
				    		DebugLog.debug(TAG,"removing event " + event);
		    				runningEvents.remove(event);
		    				// The list shrank by one, so this keeps the element now at index i
		    				// from being skipped.
		    				i--; // don't advance counter
		    			}
	    			}
	    			st++;
	    		} 
	    	}
    	}
    }
 
    /**
     * Reports a click through the Webtrends collector using the inherited params map. Parameter
     * errors are logged, not rethrown, so callers carry on as if the send worked.
     */
    static class ButtonClickEvent extends AnalyticsEvent {

    	public ButtonClickEvent(String category, String action, String label, Class<?> clazz) {
    		this.category = category;
    		this.action = action;
    		this.label = label;
    		this.ownerClass = clazz;
    	}
    	
    	@Override
    	public void send() {
    		try {
    			WebtrendsDataCollector.getInstance().onButtonClick(category, action, label, params);
    		} catch (IllegalWebtrendsParameterValueException ex) {
    			DebugLog.error(TAG,ex.getMessage());
    		}
    	}
   	
    }
    
	/**
	 * Keeps label, but send passes an empty string and null in the slots where the other event
	 * types pass label and params. The query and the result count travel as extra and detail.
	 */
	static class SearchEvent extends AnalyticsEvent {
	
		public SearchEvent(String category, String action, String label, String extra, String detail, Class<?> clazz) {
			this.category = category;
			this.action = action;
			this.label = label;
			this.extra = extra;
			this.detail = detail;
			this.ownerClass = clazz;
		}
		
		@Override
		public void send() {
			try {
				WebtrendsDataCollector.getInstance().onSearchEvent(category, action, "", null, extra, detail);
			} catch (IllegalWebtrendsParameterValueException ex) {
				DebugLog.error(TAG,ex.getMessage());
			}
		}
	}
    
    /**
     * Sends extra as the only element of a one-element array, after category, action, label and
     * params. Errors are logged only.
     */
    public static class AdImpressionEvent extends AnalyticsEvent {
    
    	public AdImpressionEvent(String category, String action, String label, String extra, Class<?> clazz) {
			this.category = category;
	        this.action = action;
	        this.label = label;
	        this.extra = extra;
	        this.ownerClass = clazz;
		}
    
		@Override
		public void send() {
			try {
				WebtrendsDataCollector.getInstance().onAdImpressionEvent(category, action, label, params, new String[] { extra });
			} catch (IllegalWebtrendsParameterValueException ex) {
				DebugLog.error(TAG,ex.getMessage());
			}
		} 	   	
    }
      
	
    /**
     * m must be non-null while Webtrends is on. Any running article events are finished and
     * removed first, so at most one timed ArticleActivity view stays open. The new event is
     * started only after it has been sent.
     */
    public static void trackArticleView(DocumentMetadata m, String article) {
    	DebugLog.debug(TAG,"trackArticleView " + article);
	    finishRunningEvents(ArticleActivity.class, true);
    	
    	if (webtrendsEnabled) {
	        AnalyticsEvent event = new WebtrendsMediaEvent("/ArticleView", m.getShortTitle(), article, article, "Article", "Article", "WT.z_article", ArticleActivity.class);
	        event.setSource(m.getShortTitle(), "Article", article);
	        // Keyed by the issue's short title, so only the first article or page view of that
	        // title in a process can carry the visitor or return flag.
	        addVisitorParams(m.getShortTitle(), event.params);
	        event.send();
	        startTimer(event);
    	}
        if (flurryEnabled) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("article", article);
            FlurryAgent.onEvent("Article View", params);
        }
    }
    
    /**
     * Closes running article events but does not time its own. It returns the sent event, or null
     * when Webtrends is off.
     */
    public static AnalyticsEvent trackFeedArticleView(String pane, String articleName) {
    	DebugLog.debug(TAG,"trackFeedArticleView " + pane + " " + articleName);	    
        finishRunningEvents(ArticleActivity.class, true);
       
        
        AnalyticsEvent event = null;
        if (webtrendsEnabled) {
        	event = new AnalyticsEvent("/FeedView", "FeedView", ArticleActivity.class);
        	event.params.put("WT.z_feedtopic", pane);
        	event.params.put("WT.z_vt", "Feed");
        	event.params.put("WT.clip_n", articleName);
        	event.params.put("WT.clip_t", "Feed");
        	event.params.put("WT.z_source", "Feed - Article - " + articleName);
	        event.send();
        }
        return event;
    }

    /**
     * helper for webtrends: describes where in the magazine an event took place, on an article, module or magazine page.
     * @param todaysPageNumber the page of the issue.
     * @param articlePageNumber the page reference of the article being read.
     * @param moduleId the module the event took place in.
     * @return the string containing details of the location of the event within the magazine.
     */
    private static String describeLocation(String todaysPageNumber, String articlePageNumber, String moduleId) {
    	// The first non-null argument in the order article, module, page wins. Example: (12, null,
    	// null) gives "Page 12", (12, 4, null) gives "Article 4", and all null gives "".
    	return articlePageNumber != null ? "Article " + articlePageNumber : moduleId != null ? 
    			"Module " + moduleId :  todaysPageNumber != null ? 
    			"Page " + todaysPageNumber : "";
    }

    /**
     * Webtrends only needs m to be non-null. The click event has no owner class and is never
     * timed.
     */
    public static void trackBookmarkedArticle(DocumentMetadata m, String todaysPageNumber, String articlePageNumber) {
    	DebugLog.debug(TAG,"trackBookmarkedArticle " + articlePageNumber + " " + todaysPageNumber);	    
    	
    	if (webtrendsEnabled) {
	        String page = describeLocation(todaysPageNumber, articlePageNumber, null);
	        AnalyticsEvent event = new ButtonClickEvent(m.getShortTitle(), page, "Bookmark", null);
	        event.params.put("WT.z_bookmark", "Article");
	        event.params.put("WT.z_vt","Bookmark");
	        event.params.put("WT.cg_s", page);
	        event.params.put("WT.cg_n", m.getShortTitle());
	        event.send();
    	}
        if (flurryEnabled) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("article", articlePageNumber);
            FlurryAgent.onEvent("Bookmarked Article", params);
        }
    }
    
    private static String extractDomain(String url) {
    	return url == null ? null : DOMAIN_PATTERN.matcher(url).replaceAll("$2");
    }
    
    private static Pattern DOMAIN_PATTERN = Pattern.compile("^(\\w+\\:\\/\\/)?([^\\/\\?]*).*");
    
    /**
     * Unlike the other trackers, this one accepts a null m and uses an empty title. The Flurry
     * event depends on moduleId: when StringUtils.isEmpty reports it empty the click counts as a
     * plain link, otherwise as an ad click inside a module.
     */
    public static void trackClickedLink(DocumentMetadata m, String linkName, String todaysPageNumber, String articlePageNumber, String moduleId) {
    	DebugLog.debug(TAG,"trackClickedLink " + linkName + " " + todaysPageNumber + " " + articlePageNumber + " " + moduleId);	    
		if (webtrendsEnabled) {
    		String title = "";
    		if (m != null) {
    			title = m.getShortTitle();
    		}
    		
        	AnalyticsEvent event = new AnalyticsEvent("/LinkClicked", "LinkClicked", null);
	    	event.params.put("WT.ti", linkName);
	    	event.params.put("WT.z_vt", "LinkClicked");
	    	event.params.put("WT.dl", "60");
	    	event.params.put("WT.es", title + " " + describeLocation(todaysPageNumber, articlePageNumber, moduleId));
	        event.params.put("WT.z_domain", extractDomain(linkName));
	        event.params.put("WT.z_link", linkName);
	        event.params.put("WT.cg_n", title);
	        event.send();
    	}
		if (flurryEnabled) {
    		if (StringUtils.isEmpty(moduleId)) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("link", linkName);
                FlurryAgent.onEvent("Clicked link", params);
    		} else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("advertisementUrl", linkName);
                FlurryAgent.onEvent("Clicked Ad for Module", params);
    		}
		}
    }
    
    
    /**
     * displayedPages must hold at least one page while Webtrends is on, and only the first page's
     * folio is used. Example: folio "12" gives path "/Replica/Page12" and name "Page 12". Replica
     * events are finished even when Webtrends is off, in which case null is returned.
     */
    public static AnalyticsEvent trackIssuePageView(DocumentMetadata m, List<PageMetadata> displayedPages) {
    	AnalyticsEvent event = null;
    	
		logAllEvents();
    	finishRunningEvents(ReplicaActivity.class, true);
  
    	if (webtrendsEnabled) {
	    	DebugLog.debug(TAG,"trackIssuePageView");	    
	    	String pageName = "Page " + displayedPages.get(0).getFolio();
	    	event = new WebtrendsMediaEvent("/Replica/Page" + displayedPages.get(0).getFolio(), 
	    			m.getShortTitle(), pageName, pageName , "Page View", "Replica", "", ReplicaActivity.class);
	        event.setSource(m.getShortTitle(), "Page View", pageName);
	        addVisitorParams(m.getShortTitle(), event.params);
	        event.send();
	        startTimer(event);
    	}
		if (flurryEnabled) {
			FlurryAgent.onEvent("Issue Page View");
		}  
		return event;
    }
    
    public static void trackIssueReplicaView(String issueTitle) {
		if (flurryEnabled) {
			DebugLog.debug(TAG,"trackIssueReplicaView " + issueTitle);
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("title", issueTitle);
	        FlurryAgent.onEvent("Issue Replica View", params);
		}
    }
    
    public static void trackIssueDetailsView(DocumentMetadata m, String issueTitle) {
    	DebugLog.debug(TAG,"trackIssueDetailsView " + issueTitle);
		if (flurryEnabled) {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("title", issueTitle);
	        FlurryAgent.onEvent("Issues Details View", params);
		}
    }
    
    public static void trackIssuesView() {
		if (flurryEnabled) {
	    	DebugLog.debug(TAG,"trackIssuesView");
			FlurryAgent.onEvent("Issues View");
		}
    }
    
    /**
     * Flurry only; the query is stored under the "title" key.
     */
    public static void trackSearchPerformed(String query, int resultsCount) {
    	DebugLog.debug(TAG,"trackSearchPerformed " + query);
		if (flurryEnabled) {		
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("title", query);
	        FlurryAgent.onEvent("Search performed", params);
		}
    }
    
    /**
     * Webtrends only; the count is sent as text, so 0 results gives "0".
     */
    public static void trackSearch(String query, int resultsCount) {
    	if (webtrendsEnabled) {
    		new SearchEvent("/Search", "Search", "", query, "" + resultsCount, null).send();
    	}
    }

    /**
     * describeLocation gets (moduleId, moduleTitle, null) here, so page is "Article <moduleTitle>"
     * when a title is given, otherwise "Page <moduleId>", or "" when both are null. No running
     * events are finished before the module event is timed.
     */
    public static void trackOpenedModule(DocumentMetadata m, String moduleId, String moduleTitle, String templateType, String moduleType) {
       	DebugLog.debug(TAG,"trackOpenedModule " + moduleId);
    	
		if (webtrendsEnabled) {
	    	String name = moduleType + " " + templateType;
	        String page = describeLocation(moduleId, moduleTitle, null);
	       	AnalyticsEvent event = new WebtrendsMediaEvent("/Module", m.getShortTitle(), page, name, moduleType, "Module", "WT.z_module", ModuleActivity.class );
	       	event.setSource(m.getShortTitle(), moduleType, templateType);
	        event.send();
	        startTimer(event);
		}
		if (flurryEnabled) {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("document_and_page", m.getUrl() + "/" + moduleId);
	        FlurryAgent.onEvent("Opened module", params);
		}        
    }
    
    /**
     * Needs a non-null adFormat when Flurry is on. The Sponsor test ignores case.
     */
    public static void trackViewedAd(String adFormat, String appSection, String title, String externalUrl) {
    	DebugLog.debug(TAG,"trackViewedAd " + adFormat + " " + appSection + " " + title);
		if (webtrendsEnabled) {
	    	// The app section goes into the category as "Advertisement/<section>" and the title is
	    	// passed as the impression's extra value.
	    	AnalyticsEvent event = new AdImpressionEvent("Advertisement/" + appSection, "AdImpression", "view", title, null );
	    	
			event.params.put("WT.z_adtype", adFormat);
			event.params.put("WT.z_adposition", appSection);
			event.params.put("WT.a_ai", "1");
	        event.send();
		}
		if (flurryEnabled) {
			// sponsor ads are not reported to Flurry
			if (!adFormat.equalsIgnoreCase("Sponsor")) {
		        Map<String, String> params = new HashMap<String, String>();
		        params.put(KEY_ADVERTISEMENT_URL, externalUrl);
		        FlurryAgent.onEvent(EVENT_VIEWED_AD, params);
			}
		}
    }
    /**
     * Both enums must be non-null, because their values are read before delegating.
     */
    public static void trackClickedAd(AdFormat adFormat, AppSection appSection, String title, String externalUrl) {
    	trackAdClick(adFormat.getValue(), appSection.getValue(), title, externalUrl);
    }
    
    public static void trackAdClick(String adFormat, String appSection, String title, String externalUrl) {
    	DebugLog.error(TAG,"trackClickedAd " + adFormat + " | " + appSection + " | " + title + " | " + externalUrl);
		if (webtrendsEnabled) {
        	AnalyticsEvent event = new AnalyticsEvent("/AdClick", "AdClick", null);
			event.params.put("WT.z_adtype", adFormat);
			event.params.put("WT.z_adposition", appSection);
			event.params.put("WT.a_an", title);
			event.params.put("WT.a_ac", "1");
			
			event.params.put("WT.z_domain", extractDomain(externalUrl));
	        event.params.put("WT.ti", externalUrl);
	        event.params.put("WT.es", appSection + " - " + title);
			event.params.put("WT.z_ac", "1");
	        event.params.put("WT.dl", "60");
	   	
			// Unique-click check: the hash of title, section and URL is looked up in a colon-joined
			// list kept under "UNIQUE_CLICK" in "TtyPrefs". The first time a hash is seen,
			// "WT.z_uac" is added and the list is saved. A repeat sets md5 to null, so nothing is
			// written and the click is reported without the unique flag. With no list stored yet,
			// the hash alone becomes the list.
			String md5 = StringUtils.md5(title + appSection + externalUrl);
			
			// remember clicked ads so that only the first click is reported as unique
			SharedPreferences prefs = LorsaviaApplication.getInstance().getSharedPreferences("TtyPrefs", Context.MODE_PRIVATE);
			String existing = prefs.getString("UNIQUE_CLICK", null);
			if (existing != null) {
				if (!existing.contains(md5)) {
					md5 = existing + ":" + md5;
					int len = md5.length();
					// Keeps the joined list bounded. Once it passes 3300 characters only its
					// second half is saved, so the oldest hashes are dropped. Example: a length of
					// 3340 keeps the characters from index 1670 on.
					if (len > 3300) {
						md5 = md5.substring(len/2, len);
					}
				} else {
					md5 = null;
				}
			}
			if (md5 != null) {
				event.params.put("WT.z_uac","1");
		        SharedPreferences.Editor editor = prefs.edit();
		        editor.putString("UNIQUE_CLICK", md5); 
		        editor.commit();     
			}
        	// Sent whether or not the click was unique; only WT.z_uac differs.
        	event.send();
		}

		if (flurryEnabled) {	    
	        Map<String, String> params = new HashMap<String, String>();
	        params.put(KEY_ADVERTISEMENT_URL, externalUrl);
	        FlurryAgent.onEvent(EVENT_OPENED_AD, params);
		}
    }
    
    
    public static void trackFeedView() {
		if (flurryEnabled) {
	    	DebugLog.debug(TAG,"trackFeedView");
			FlurryAgent.onEvent(EVENT_FEED_VIEW);
		}
    }
    
    /**
     * m must be non-null. The location is "Article <issue>" when issue is non-null, otherwise
     * "Page <name>". The timer is owned by MediaPlayerActivity and nothing here finishes earlier
     * video events.
     */
    public static void trackVideoPlay(DocumentMetadata m, String name, String issue, String videoName, String videoUrl) {
    	DebugLog.debug(TAG,"trackVideoPlay ");
		if (webtrendsEnabled) {
	       	AnalyticsEvent event = new WebtrendsMediaEvent("/Video", m.getShortTitle(), describeLocation(name, issue, null), videoName, "Video", "Video", "WT.z_video", MediaPlayerActivity.class);
	      	event.setSource(m.getShortTitle(), "Video", videoName);
	        event.send();
	        startTimer(event);
    	}
		if (flurryEnabled) {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put(KEY_URL, videoUrl);
	        params.put(KEY_PAGE, name);
	        params.put(KEY_TITLE, videoName);
	        params.put(KEY_ISSUE, m.getUrl());
	        FlurryAgent.onEvent(EVENT_PLAYED_VIDEO, params);
		}
    }
    /**
     * The location is "Article <page>" when page is non-null, otherwise "Page <title>". The share
     * tags are put into the map that setPageNames returns for the event.
     */
    public static void trackShare(DocumentMetadata m, String title, String page, String details, String url) {
    	DebugLog.debug(TAG,"trackSharedUrl " + title + " " + page + " " + details);
    	
    	if (webtrendsEnabled) {
        	AnalyticsEvent event = new ButtonClickEvent("/Share", "/Share", "", null);
    		Map<String, String> eventTags = event.setPageNames(m.getShortTitle(), describeLocation(title, page, null));
    		eventTags.put("WT.z_share", m.getShortTitle());
    		eventTags.put("WT.z_sharetype", details);
        	event.send();
    	}
 		if (flurryEnabled) {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put(KEY_URL, url);
	        FlurryAgent.onEvent(EVENT_SHARE, params);
 		}
    }
    
    public static void trackSubscribePageOpened() {
    	DebugLog.debug(TAG,"trackSubscribePageOpened");
		if (webtrendsEnabled) {
	    	try {
	    		// A parameter error is dropped without any log, unlike the other Webtrends calls.
	    		WebtrendsDataCollector.getInstance().onActivityStart(EVENT_SUBSCRIBE_PAGE_OPENED, null);
	        } catch (IllegalWebtrendsParameterValueException ex) {
	
	        }
		}
		if (flurryEnabled) {
			FlurryAgent.onEvent(EVENT_SUBSCRIBE_PAGE_OPENED);
		}
    }

    // Does nothing.
    public static void trackAppLaunch() {
    }

    // Does nothing.
    public static void trackNavigatorToggled(boolean shown) {
    }

    // Does nothing.
    public static void trackToolbarToggled(boolean shown) {
    }

    // Does nothing.
    public static void trackThumbnailsToggled(boolean shown) {
    }

    // Does nothing.
    public static void trackZoomToggled(boolean zoomed) {
    }

    // Does nothing.
    public static void trackOrientationChanged(boolean landscape) {
    }
    
    /**
     * The screen name is passed twice, in both of the first two argument slots, together with the
     * shared device parameters.
     */
    private static void trackScreenView(String n) {    	
    	DebugLog.debug(TAG,"trackScreenView " + n);
		if (webtrendsEnabled) {
            try {
            	if (screenParams == null) {
            		screenParams = new HashMap<String,String>();
            		screenParams.put("WT.z_device", "Android");
            		screenParams.put("WT.z_device_type", LorsaviaApplication.isTablet() ? "Tablet" : "Phone");
            		screenParams.put("WT.z_store", LorsaviaApplication.isAmazonStore() ? "Amazon" : "Google");
            	}
        		WebtrendsDataCollector.getInstance().onScreenView(n, n, "view", screenParams , null);
            } catch (IllegalWebtrendsParameterValueException ex) {
                DebugLog.error(TAG,ex.getMessage());
            }
		}
  	
    }
    /**
     * Each of these wrappers passes one fixed screen name to trackScreenView and has no other
     * effect.
     */
    public static void trackLibraryScreen() {
    	trackScreenView("Library");
    }
    public static void trackBookmarksScreen() {
    	trackScreenView("Bookmarks");
    }
    public static void trackSearchScreen() {
    	trackScreenView("Search");
    }
    public static void trackFeedNavigatorScreen() {
    	trackScreenView("Feed Navigator");
    }

    public static void trackFeedArticleScreen() {
    	trackScreenView("Feed Article");
    }

    public static void trackReplicaScreen() {
    	trackScreenView("Replica");
    }
    public static void trackNavigatorScreen() {
    	trackScreenView("Navigator");
    }
    public static void trackShareScreen() {
    	trackScreenView("Share");
    }
    public static void trackSignInScreen() {
    	trackScreenView("Sign In");
    }
    public static void trackArticleViewScreen() {
    	trackScreenView("Article View");
    }
    public static void trackLinksScreen() {
    	trackScreenView("Links");
    }
    public static void trackInAppPurchaseScreen() {
    	trackScreenView("In-App Purchase View");
    }
    public static void trackBuyPreviewScreen() {
    	trackScreenView("Buy/Preview");
    }
    public static void trackBuyScreen() {
    	trackScreenView("Buy");
    }
    public static void trackAccountScreen() {
    	trackScreenView("Account");
    }
    /**
     * Same effect as trackLibraryScreen.
     */
    public static void onLibraryStart() {
    	trackLibraryScreen();
    }
    public static void onCollectionLoaded() {
		if (flurryEnabled && !dryRun) {
			FlurryAgent.onEvent(EVENT_ISSUES_VIEW);
		}
    }
    public static void trackLogin(boolean success) {
		if (flurryEnabled && !dryRun) {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("success", String.valueOf(success));
	        FlurryAgent.onEvent("Login", params);
		}
    }
    public static void trackSubscriptionPurchase() {
		if (flurryEnabled && !dryRun) {
			FlurryAgent.onEvent("Subscription Purchase");
		}
    }

    /** While set, the login and collection events are not sent (a login still in progress). */
    public static void setDryRun(boolean dryRun) {
    	AnalyticsTracker.dryRun = dryRun;
    }
    public static void setLoggingEnabled(boolean enabled) {
    	loggingEnabled = enabled;
    }
    public static void setSamplingEnabled(boolean enabled) {
    	samplingEnabled = enabled;
    }
    
    
    /**
     * Persistent counter per key, stored as "visit" + key. A key never seen before counts from 0,
     * so its first call returns 1. commit writes synchronously before returning.
     */
    private static int incrementVisitCount(String key) {
    	String vkey = "visit" + key;
    	SharedPreferences prefs = LorsaviaApplication.getInstance().getSharedPreferences("TtyPrefs", Context.MODE_PRIVATE);
    	int value = prefs.getInt(vkey, 0) + 1;
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt(vkey, value);
    	editor.commit();
    	return value;
    }
    /**
     * Counts a key at most once per process. A persisted count of 1 marks a first-time visitor and
     * 2 a returning one; from 3 on no flag is added. Example: viewing a title twice in one run
     * counts once (visitor flag), and the next run counts 2 (return flag).
     */
    private static void addVisitorParams(String key, Map<String, String> params) {
    	if (!trackedPageKeys.contains(key)) {
    		trackedPageKeys.add(key);
    		int inc = incrementVisitCount(key);
        	
	        if (inc == 1) {
	        	params.put("WT.z_visitor","1");
	        } else if (inc == 2) {
	        	params.put("WT.z_return", "1");
	        }
    	}
    }   

    /**
     * Reads the enum field directly, which has the same value as getValue. Both arguments must be
     * non-null.
     */
    public static void trackAdView(AdFormat adFormat, AppSection appSection, String title, String externalUrl) {
    	trackViewedAd(adFormat.value, appSection.value, title, externalUrl);
    }

    /**
     * Display strings sent as WT.z_adtype and passed to the Sponsor test in trackViewedAd.
     */
    public enum AdFormat {
    	INAPP_BANNER("In-App Banner"),
    	ARTICLE_INTERSTITIAL("Article Interstitial"),
    	SPONSORED("Sponsored Splash Screen"),
    	POPUP("Popup");

    	private String value;

    	AdFormat(String value) {
    		this.value = value;
    	}

    	public String getValue() {
    		return value;
    	}
    }

    /**
     * Display strings sent as WT.z_adposition and used in the ad impression category.
     */
    public enum AppSection {
    	LIBRARY("Library"),
    	FEEDS("Feeds"),
    	SEARCH("Search"),
    	BOOKMARKS("Bookmarks"),
    	ARTICLE("Article"),
    	LAUNCH("Launch"),
    	ISSUE("Issue"),
    	CONTENTS("Contents");

    	private String value;

    	AppSection(String value) {
    		this.value = value;
    	}

    	public String getValue() {
    		return value;
    	}
    }
}
