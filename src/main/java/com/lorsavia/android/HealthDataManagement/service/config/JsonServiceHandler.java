/*
 * Turns a JSON reply message into a callback on a weakly held ServiceCallback. handleMessage reads
 * the status from the message Bundle. On STATUS_OK with a payload that is a JSON object, it parses
 * the payload through the shared static mapper into a map, and the value stored under the response
 * class's simple name is the result. It delivers that result, then writes the payload to the cache
 * file if the Bundle asks for caching. Every other outcome (no Bundle, error status, non-object
 * payload, exception) ends in reportError, which sends onItemUpdated a WSBase whose status is
 * KEY_ERROR.
 */
package com.lorsavia.android.HealthDataManagement.service.config;

import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.HealthDataManagement.auth.CipherUtil;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.json.CacheWriter;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

/**
 * Handles messages for one of LorsaviaService's operations that return a JSON response.
 */
public class JsonServiceHandler extends ServiceHandler {

	public static final ObjectMapper mapper;
	static {
		mapper = new ObjectMapper();
		// Dates in replies must match this pattern, with the zone given as an RFC 822 offset such
		// as -0800; the mapper is static, so this format applies to every handler.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S ZZZ");
		mapper.getDeserializationConfig().setDateFormat(sdf);
		// JSON fields with no matching property are skipped instead of failing the whole parse.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	private static final String logTag = "JSONServiceHandler";
	protected WeakReference<ServiceCallback> listener;
	
	public final Class responseClass; 

	/**
	 * Construct with a listener and a return type (class) for the JSON.
	 */
	public JsonServiceHandler(ServiceCallback l, Class theClass) {
		// The listener is held weakly; once it has been collected, every callback below is skipped
		// and the reply is dropped without notice.
		this.listener = new WeakReference(l);
		this.responseClass = theClass;
	}

	@Override
	public void handleMessage(Message m) {
		Bundle b = m.getData();

		// Defaulting to STATUS_ERROR means a null Bundle never reaches the payload read below and
		// goes straight to the error report.
		int statusCode = STATUS_ERROR;
		if (b != null) {
			statusCode = b.getInt(KEY_STATUS);
		}

		if (statusCode == STATUS_OK) {
			String payload = b.getString(KEY_PAYLOAD);
			if (payload != null) {
				payload = payload.trim();
			}

			if (payload != null && payload.startsWith("{") && payload.endsWith("}")) {
				try {

					// Empty objects are read as null
					payload = payload.replaceAll("\\{\\}","null");
					// Every {} in the text is replaced, nested ones too, so {"SearchMetadata":{}}
					// becomes {"SearchMetadata":null}, parse returns null, and the branch below
					// calls onItemLoaded with null.
					WSBase obj = parse(payload, mapper);

					// isInstance is false for null, so a missing key or a null value also takes
					// this branch; a non-null object of another class goes to onItemUpdated, a
					// null one to onItemLoaded, and nothing is cached.
					if (!isExpectedType(obj)) {
						if (listener != null && listener.get() != null) {
							if (obj != null) {
								DebugLog.error(logTag, "Wrong return from webservice, expecting "
									+ responseClass.getName() + " but got " + obj.getClass().getName());
								listener.get().onItemUpdated(obj, m.what);
							} else {
								listener.get().onItemLoaded(obj, m.what);
							}
						}
						return;
					}
						
					if (obj != null) {
						if (listener != null && listener.get() != null) {
							// A listener exception is caught here so it cannot skip the caching
							// step or cause a second, error callback.
							try {
								listener.get().onItemLoaded(obj, m.what);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}						
						
					// Caching runs after delivery. With KEY_ENCRYPT_DATA set, the UTF-8 bytes are
					// encrypted into the cache file. Otherwise the text is written as is.
					// A failed write removes the cache file; the reply was already delivered, so no
					// error follows it.
					if(b.getBoolean(KEY_CACHE_DATA)) {
						try {
							if(b.getBoolean(KEY_ENCRYPT_DATA)) {
								FileOutputStream cacheFileOut = new FileOutputStream(b.getString(KEY_CACHE_FILE));
								InputStream iEnc = new ByteArrayInputStream(payload.getBytes("UTF-8"));
								CipherUtil.encryptStream(iEnc, cacheFileOut, CipherUtil.getKey());
							} else {
								CacheWriter.writeToFile(payload, b.getString(KEY_CACHE_FILE));
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							deleteCacheFile(b);
						}
					}
					// Returning keeps a delivered reply from also reaching the error report below.
					return;
					
				} catch (Exception ex) {
					ex.printStackTrace();
					deleteCacheFile(b);
				}
			} else {
				// A payload not wrapped in braces, such as a JSON array or an absent string, is
				// reported as an error.
				DebugLog.error(logTag, "invalid json data");
			}
		}
		
		if (listener != null) {
			
			// Without a Bundle the message is a fixed text; with one, an empty or absent KEY_ERROR
			// value is replaced by a generic text.
			String errorMsg = (b != null) ? b.getString(KEY_ERROR) : logTag + " Message data is null";
			
			if(b != null && (errorMsg == null || errorMsg.length() == 0))
			{
				errorMsg = logTag  + " WS error";
			}
			
			this.reportError(m, errorMsg);
		}
	}

	public boolean isExpectedType(WSBase wsObj) {
		return responseClass.isInstance(wsObj);
	}


	/**
	 * Deletes the cache file named in the bundle, if it exists.
	 */
	private boolean deleteCacheFile(Bundle b) {
		try {
			String fileName = b.getString(KEY_CACHE_FILE);
			if (fileName != null) {
				File f = new File(fileName);
				if(f.exists()) {
					return f.delete();
				}
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	private void reportError(Message inMessage, String errorMsg) {
		WSBase errorBase = new WSBase();
		errorBase.setStatus(KEY_ERROR);
		errorBase.setMessage(errorMsg);
		
		if (listener != null && listener.get() != null) {
			listener.get().onItemUpdated(errorBase, inMessage.what);
		}
	}

	public WSBase parse(String json, ObjectMapper mapper) throws Exception {

		// Reads the top-level object as a map from String to responseClass, so each value is bound
		// to the expected type.
		JavaType type = TypeFactory.mapType(Map.class, String.class, responseClass);

		Map<String, ? extends WSBase> results = mapper.readValue(json, type);

		String key = responseClass.getName();
		// "com.lorsavia.webreader.view.data.response.SearchMetadata" becomes "SearchMetadata".
		if(key.lastIndexOf('.')>0) {
			key = key.substring(key.lastIndexOf('.') + 1);	
		}

		// Returns null when the reply has no entry under that name.
		return results.get(key);
	}

	public ServiceCallback getListener() {
		if(listener !=null  && listener.get() != null) {
			return listener.get();
		}
		
		return null;
	}

	/**
	 * Sets the listener of the ServiceHandler
	 * 
	 * @param icl The ServiceCallback to add to the handler
	 */
	public void setListener(ServiceCallback icl) 
	{
		this.listener = new WeakReference<ServiceCallback>(icl);
	}
	
}
