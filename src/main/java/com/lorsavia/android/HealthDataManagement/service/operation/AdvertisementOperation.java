package com.lorsavia.android.HealthDataManagement.service.operation;

import android.content.Context;

import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.JsonServiceHandler;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;

import java.util.Map;

/**
 * Operation class for the AdvertisementOperation
 */
public class AdvertisementOperation extends JsonServiceOperation {

	private static final String logTag = "AdvertisementOperation";
	private static final String fileName = "WSAdvertisement.json";

	private static final Class metadataClass = AdvertisementMetadata.class;
	
	/**
	 * Caching starts off for every variant. Only createSponsored turns it back on.
	 */
	public AdvertisementOperation(final Context ctx, final LorsaviaService service,
		final ServiceCallback callback) {
		super(service, 1);

		this.handler = new JsonServiceHandler(callback, metadataClass);
		setCacheEnabled(false);
	}

	/**
	 * Create an operation that retrieves a list of advertisements.
	 * 
	 * @param ctx
	 *            the context
	 * @param service
	 *            the LorsaviaService instance
	 * @param callback
	 *            the listener that will receive events
	 * @return the new service operation
	 */
	public static AdvertisementOperation createAll(Context ctx, LorsaviaService service, ServiceCallback callback) {
		// Asks for every advertisement with returntype "all". The request uses the default method
		// and is not cached.
		AdvertisementOperation self = new AdvertisementOperation(ctx, service, callback);

		Map<String, String> nvps = self.newParams();
		nvps.put("returntype", "all");

		self.url = JsonServiceOperation.buildUrl(ctx, fileName, null, nvps);
		return self;
	}
	
	/**
	 * Create an operation that retrieves the default advertisement.
	 * 
	 * @param ctx
	 *            the context
	 * @param service
	 *            the LorsaviaService instance
	 * @param callback
	 *            the listener that will receive events
	 * @return the new service operation
	 */
	public static AdvertisementOperation createDefault(Context ctx, LorsaviaService service, ServiceCallback callback) {
		// Passes a null parameter map, so this class adds no query parameters of its own.
		AdvertisementOperation self = new AdvertisementOperation(ctx, service, callback);

		self.url = JsonServiceOperation.buildUrl(ctx, fileName, null, null);
		return self;
	}
	
	/**
	 * Create an operation that retrieves a sponsored advertisement.
	 * 
	 * @param ctx
	 *            the context
	 * @param service
	 *            the LorsaviaService instance
	 * @param callback
	 *            the listener that will receive events
	 * @return the new service operation
	 */
	public static AdvertisementOperation createSponsored(Context ctx, LorsaviaService service, ServiceCallback callback) {
		// This is the only variant sent as a POST with caching on. setCacheEnabled(true) has to
		// come after the constructor, which turned caching off.
		AdvertisementOperation self = new AdvertisementOperation(ctx, service, callback);
		
		Map<String, String> nvps = self.newParams();
		nvps.put("type", "sponsored");

		self.url = JsonServiceOperation.buildUrl(ctx, fileName, null, nvps);
		self.setPost(true);

		self.setCacheEnabled(true);
		return self;
	}
	
}
