/*
 * Shows a links section for the current document's pages once the background service supplies
 * their links. onCreate sets the layout and connects the service. onServiceConnected either shows
 * the offline dialog or calls requestPageLinks, which takes the pages from the application,
 * submits one request for their page range and turns loading on. onItemLoaded copies the returned
 * links onto those same page objects, turns loading off and calls showActives to rebuild the list.
 * The activePages field is shared by all three steps.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.os.Bundle;
import android.widget.ListView;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.adapters.LinksSectionItem;
import com.lorsavia.android.HealthDataManagement.adapters.SectionAdapter;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.json.ServiceRequest;
import com.lorsavia.android.HealthDataManagement.service.operation.PageLinksOperation;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.LinkData;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.List;

/**
 * Activity View class of Activities list
 */
public class ActivesActivity extends LorsaviaActivity implements ServiceCallback {
	
	private static final String TAG = "ActivesActivity";
	
	private ListView activesList;
	/**
	 * Null until requestPageLinks assigns it, and onItemLoaded and showActives both iterate it, so
	 * the links request must come first.
	 */
	List<PageMetadata> activePages = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);		
		DebugLog.debug(TAG, "onCreate");
		
		setContentView(R.layout.actives);
		activesList = (ListView) findViewById(R.id.actives_list);
		
		connectService();
	}	
		
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.trackLinksScreen();
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.debug(TAG, "onResume");
	}
	
	@Override
	public void onItemLoaded(WSBase result, int serviceId) {
		DebugLog.debug(TAG, "didFinishServiceOperation");
		// With a null result or an unhandled service id nothing is merged, but loading is still
		// cleared and the list is rebuilt from whatever links the pages already hold.
		if (result != null) {
			switch( serviceId ) {
			// Service id 7 is the page links operation. Links are copied onto the pages in
			// activePages with the same page number, so activePages must already be set by
			// requestPageLinks.
			case 7: // page links
				if( result instanceof PagesMetadata ) {
					for( PageMetadata newPage : ((PagesMetadata) result).getPages() ) {
						for( PageMetadata actPage : activePages ) {
							// Every page with a matching number gets the list, so duplicate page
							// numbers in activePages share one links list.
							if( actPage.getPageNumber() == newPage.getPageNumber() ) {
								actPage.setLinks(newPage.getLinks());
							}
						}
					}
				}
				break;
			}
		} 	
		setLoading(false);
		showActives();
	}
	
	@Override
	public void onItemUpdated(WSBase result, int serviceId) {
		DebugLog.debug(TAG, "didFailServiceOperation");
	}
	
	/** occurs when the service becomes available (ready). */
	@Override
	public void onServiceConnected() {
		DebugLog.debug(TAG, "serviceConnected");
		// When offline, no request is sent, so loading is never turned on and the list stays
		// empty.
		if (isOffline()) {
			showOfflineDialog();		
		} else {
			requestPageLinks();
		}
	}

	@Override
	public void onServiceDisconnected() {
		DebugLog.debug(TAG, "serviceDisconnected");
	}

	protected void requestPageLinks() {
		DebugLog.debug(TAG, "getActives()");
		
		activePages = ((LorsaviaApplication)getApplication()).getPages();
		DocumentMetadata doc = ((LorsaviaApplication)getApplication()).getCurrentDocument();
		// With no pages, both stay 0 and the request covers the range 0 to 0.
		int firstPage = 0, lastPage = 0;
		for( PageMetadata page : activePages ) {
			// firstPage takes the smallest positive number and lastPage the largest, whatever the
			// list order. Pages 3, 5, 2 give the range 2 to 5.
			if( firstPage == 0 || (page.getPageNumber() > 0 && page.getPageNumber() < firstPage) ) { 
				firstPage = page.getPageNumber(); 
			}
			if( lastPage <= page.getPageNumber() ) { 
				lastPage = page.getPageNumber(); 
			}
		}
		ServiceRequest op = PageLinksOperation.create(
				getBaseContext(), service, this, doc, firstPage, lastPage, this
		);
		service.submitRequest(op, this);
		// Turned off again in onItemLoaded when the response arrives.
		setLoading(true);
	}

	protected void showActives() {
		SectionAdapter listSections = new SectionAdapter(this);
		// The loop stops at the first page with a non-empty links list, so at most one links
		// section is added however many pages have links.
		for( PageMetadata page : activePages ) {
			List<LinkData> lds = page.getLinks();
			DebugLog.debug(TAG, "ld: "+(lds==null?"NULL":lds.size()));
			if( lds != null && !lds.isEmpty() ) {
				LinksSectionItem linksSection = new LinksSectionItem(this);
				DebugLog.debug(TAG, "addSection links");
				listSections.addSection(getResources().getString(R.string.links), linksSection);	
				break;
			}
		}
		// The adapter is set even with no sections, which leaves the list empty.
		activesList.setAdapter(listSections);
		
	}
	
}
