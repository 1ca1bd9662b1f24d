/*
 * Loading runs in a fixed order: onCreate wires the buttons and connects to the service,
 * onServiceConnected hands the image view the service and calls loadDocument, which either asks
 * for access and waits for onAccessGranted or submits a PagesOperation whose answer arrives in
 * onItemLoaded. Pages are held once a non-empty list arrives, and showPage is the one place that
 * moves pageIndex, sets folio and buttons, loads the image and writes the page number back to the
 * application. onResume compares the application's document and page with what is shown and
 * reloads or jumps to follow changes made elsewhere.
 */
package com.lorsavia.android.HealthDataManagement.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.service.operation.PagesOperation;
import com.lorsavia.android.HealthDataManagement.util.AnalyticsTracker;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.widgets.WSImageView;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PageMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The page replica: shows the current document's pages as images, one at a time, starting at the
 * application's current page, with next and previous buttons and a button to the page's links.
 * Without access to the document it asks for it, as SecureActivity does for articles.
 */
public class ReplicaActivity extends SecureActivity {

	private static final String TAG = "ReplicaActivity";

	private WSImageView pageView;
	private TextView folioView;
	private View previousButton;
	private View nextButton;

	private DocumentMetadata document;
	private List<PageMetadata> pages;
	/**
	 * An index into pages, not a page number; showPage keeps it within the list.
	 */
	private int pageIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.replica);

		pageView = (WSImageView) findViewById(R.id.replica_page);
		pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		folioView = (TextView) findViewById(R.id.replica_folio);
		previousButton = findViewById(R.id.replica_previous);
		nextButton = findViewById(R.id.replica_next);

		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(pageIndex - 1);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPage(pageIndex + 1);
			}
		});
		findViewById(R.id.replica_links).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pages != null) {
					List<PageMetadata> shown = new ArrayList<PageMetadata>();
					// Only the page on screen goes to the links list.
					shown.add(pages.get(pageIndex));
					openActives(shown);
				}
			}
		});

		connectService();
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.trackReplicaScreen();
	}

	@Override
	public void onServiceConnected() {
		// The image view needs the service before any page image is loaded.
		pageView.setService(service);
		loadDocument();
	}

	/**
	 * Another screen may have moved the reader to another document or page meanwhile (go to page,
	 * back from a purchase).
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Before the first pages arrive, or while a load is pending, there is nothing to compare,
		// and onItemLoaded will show the right page.
		if (service != null && pages != null) {
			if (getLorsaviaApplication().getCurrentDocument() != document) {
				loadDocument();
			} else if (pages.get(pageIndex).getPageNumber() != getLorsaviaApplication().getCurrentPage()) {
				showPage(indexOfPage(getLorsaviaApplication().getCurrentPage()));
			}
		}
	}

	private void loadDocument() {
		document = getLorsaviaApplication().getCurrentDocument();
		// Cleared before the request so that onResume and the links button do nothing until the
		// new list arrives.
		pages = null;
		if (document == null) {
			// Without a current document there is nothing to show, so the screen closes.
			finish();
			return;
		}
		if (!AccessChecker.hasAccess(document)) {
			setLoading(false);
			// The purchase screen finishes its job for the replica that sent the reader there.
			getLorsaviaApplication().setListenerActivity(this);
			verifyAccess(document);
			return;
		}
		setLoading(true);
		// The answer comes back through this screen's item callbacks.
		PagesOperation op = PagesOperation.create(getBaseContext(), service, this, document, this);
		service.submitRequest(op, this);
	}

	@Override
	protected void onAccessGranted() {
		loadDocument();
	}

	@Override
	public void onItemLoaded(WSBase item, int requestCode) {
		setLoading(false);
		// Only a pages answer to request code 4 with at least one page is kept; anything else, an
		// empty list included, goes to the error path.
		if (requestCode == 4 && item instanceof PagesMetadata) {
			List<PageMetadata> list = ((PagesMetadata) item).getPages();
			if (list != null && !list.isEmpty()) {
				pages = list;
				showPage(indexOfPage(getLorsaviaApplication().getCurrentPage()));
				return;
			}
		}
		onItemUpdated(item, requestCode);
	}

	@Override
	public void onItemUpdated(WSBase item, int requestCode) {
		DebugLog.error(TAG, "no pages for " + (document == null ? null : document.getUrl()) + " : "
				+ (item == null ? null : item.getMessage()));
		setLoading(false);
		// Offline gets the offline dialog; any other failure shows the error in the page view.
		if (isOffline()) {
			showOfflineDialog();
		} else {
			pageView.showError();
		}
	}

	/**
	 * The index of the page numbered pageNumber; the first page when there is none.
	 */
	private int indexOfPage(int pageNumber) {
		// With pages numbered 1 to 10 in order, page 5 gives index 4 and page 99 gives 0.
		for (int i = 0; i < pages.size(); i++) {
			if (pages.get(i).getPageNumber() == pageNumber) {
				return i;
			}
		}
		return 0;
	}

	private void showPage(int index) {
		// Out-of-range steps, such as previous on the first page, are ignored and the page stays.
		if (pages == null || index < 0 || index >= pages.size()) {
			return;
		}
		pageIndex = index;
		PageMetadata page = pages.get(index);
		// Written back so that onResume and other screens see the page the reader is on.
		getLorsaviaApplication().setCurrentPage(page.getPageNumber());
		folioView.setText(page.getFolio());
		// With 10 pages, index 0 disables previous and index 9 disables next.
		previousButton.setEnabled(index > 0);
		nextButton.setEnabled(index < pages.size() - 1);
		pageView.loadImage(page.getImage(), true);

		List<PageMetadata> shown = new ArrayList<PageMetadata>();
		shown.add(page);
		AnalyticsTracker.trackIssuePageView(document, shown);
	}
}
