package com.lorsavia.android.HealthDataManagement.service.operation;

import android.content.Context;

import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.JsonServiceHandler;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;

import java.util.Map;

/**
 * Create a request operation that fetches the in-app product list.
 */
public class InAppProductListOperation extends JsonServiceOperation {

	private static final String logTag = "WSInAppProductListOperation";
	private static final String fileName = "WSInAppProductList.json";

	private static final Class metadataClass = InAppProductsMetadata.class;
	
	public InAppProductListOperation(final Context ctx, final LorsaviaService service,
		final ServiceCallback callback) {
		// This is the only operation in this package that sets encryption on. Caching is off, so
		// each request goes to the server.
		super(service, 11);

		this.handler = new JsonServiceHandler(callback, metadataClass);
		setCacheEnabled(false);
        setEncrypted(true);
	}

	/**
	 * Create an operation that retrieves an app in-app purchase product list.
	 * 
	 * @param ctx
	 *            the context
	 * @param service
	 *            the LorsaviaService instance
	 * @param callback
	 *            the listener that will receive events
	 * @return the new service operation
	 */
	public static InAppProductListOperation create(Context ctx, LorsaviaService service,
		ServiceCallback callback) {
		InAppProductListOperation self = new InAppProductListOperation(ctx, service, callback);

		Map<String, String> nvps = self.newParams();

		// The map addAuthParams returns replaces nvps, so "store" is added to that map.
		nvps = AccessChecker.addAuthParams(nvps);
		
		// Add the store to the web service
		if(LorsaviaApplication.isAmazonStore())
		{
			nvps.put("store", "amazon");			
		}
		else
		{
			nvps.put("store", "google");						
		}

		
		self.url = JsonServiceOperation.buildUrl(ctx, fileName, null, nvps);
		return self;
	}
	
}
