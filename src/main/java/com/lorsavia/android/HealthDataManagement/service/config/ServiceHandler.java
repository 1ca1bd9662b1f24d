/*
 * Shared base for the reply handlers: the status codes and Bundle keys used in reply message data,
 * plus a requestId that image handlers compare with their view's requestId to drop replies to
 * older requests.
 */
package com.lorsavia.android.HealthDataManagement.service.config;

import android.os.Handler;

public class ServiceHandler extends Handler {

	public static final int STATUS_OK = 0;
	public static final int STATUS_ERROR = 1;

	public static final String KEY_STATUS = "com.lorsavia.status";
	public static final String KEY_PAYLOAD = "com.lorsavia.payload";
	public static final String KEY_ERROR = "com.lorsavia.error";
	public static final String KEY_URL = "com.lorsavia.url";
	public static final String KEY_CACHE_FILE = "com.lorsavia.cachefile";
	public static final String KEY_CACHE_DATA = "com.lorsavia.cacheData";
	public static final String KEY_ENCRYPT_DATA = "com.lorsavia.encryptData";
	
	public long requestId;
	
}
