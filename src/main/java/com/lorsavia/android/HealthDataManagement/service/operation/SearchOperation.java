package com.lorsavia.android.HealthDataManagement.service.operation;

import android.content.Context;

import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.JsonServiceHandler;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.SearchMetadata;

import java.util.Map;

/**
 * Create a request operation that searches a document.
 */
public class SearchOperation extends JsonServiceOperation {

	private static final String logTag = "WSSearchOperation";
	private static final String fileName = "WSSearch.json";

	private static final Class metadataClass = SearchMetadata.class;
	
	public SearchOperation(final Context ctx, final LorsaviaService service,
		final ServiceCallback callback) {
		super(service, 6);

		this.handler = new JsonServiceHandler(callback, metadataClass);
		setCacheEnabled(false);
	}

	/**
	 * Create an operation that retrieves a search response.
	 * 
	 * @param ctx
	 *            the context
	 * @param service
	 *            the LorsaviaService instance
	 * @param callback
	 *            the listener that will receive events
	 * @param docMetadata
	 *            the issue metadata
	 * @param terms
	 *            the search terms to look for
	 *            
	 * @return the new service operation
	 */
	public static SearchOperation create(Context ctx, LorsaviaService service, ServiceCallback callback, DocumentMetadata docMetadata, String terms) {
		// maxCharacters is always "30". terms goes in as given, without the Uri.encode step
		// BugReporter applies.
		SearchOperation self = new SearchOperation(ctx, service, callback);

		Map<String, String> nvps = self.newParams();
		nvps.put("searchQuery", terms);
		nvps.put("maxCharacters", "30");

		// With docMetadata, the document's URL is the third buildUrl argument. Without it, that
		// argument is null, as in the other operations.
		if (docMetadata != null) {
			self.url = JsonServiceOperation.buildUrl(ctx, fileName, docMetadata.getUrl(), nvps);
		} else {
			self.url = JsonServiceOperation.buildUrl(ctx, fileName, null, nvps);
		}
		
		return self;
	}
	
}
