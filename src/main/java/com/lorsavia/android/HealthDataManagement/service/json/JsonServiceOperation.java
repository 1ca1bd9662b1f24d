/*
 * Fetches a JSON document for a service call, hands it to a handler as an Android Message and
 * keeps a file cache that may be encrypted. run first resolves the cache path and may deliver
 * cached data. It then checks connectivity, reads the response and delivers it only if it looks
 * like a JSON object; each failure path falls back to the cache and then to an error message. The
 * inherited delivered flag lets the handler get at most one message per operation, and once it is
 * set, later data goes to the cache file instead. Static helpers build the request URL with
 * default query parameters and page sizes, and the two POST builders wrap the same request
 * arguments as a JSON or XML body.
 */
package com.lorsavia.android.HealthDataManagement.service.json;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;

import com.lorsavia.android.HealthDataManagement.R;
import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.auth.CipherUtil;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.ServiceHandler;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.util.StackTraces;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Abstract, so each concrete operation is a subclass. An instance serves one run, because run ends
 * by clearing its service and handler references.
 */
public abstract class JsonServiceOperation extends BaseServiceOperation implements Runnable {
    private static final String LOG_TAG = "JSONServiceOperation";

    // can be used to toggle between staging and production.
    private static boolean staging = false;

    /**
     * Copied into the what field of every Message this class sends, success or error, so one
     * handler can tell operations apart.
     */
    protected int messageWhat;

    /**
     * Key of the outer element in both the JSON and the XML request bodies built from
     * buildRequestMap.
     */
    protected String requestName = "MobileRequest";

    /**
     * Gates cipher creation: while false, both cipher factories return null, so the cache is read
     * and written as plain text.
     */
    private boolean encrypted = false;

    /**
     * Only stored and returned here.
     */
    private String label = null;

    public JsonServiceOperation(LorsaviaService service, int messageWhat) {
        super(service);
        this.messageWhat = messageWhat;
    }

    public JsonServiceOperation(LorsaviaService service, String wsServiceName, String path,
            ServiceHandler serviceHandler, int messageWhat) {
        // Unlike the other constructor, this one also passes the service name, path and handler to
        // the base class.
        super(service, wsServiceName, path, serviceHandler);
        this.messageWhat = messageWhat;
    }

    public static boolean isStaging() {
        return staging;
    }

    /**
     * The flag is static, so it switches the domain for every operation whose URL is built
     * afterwards; URLs already built keep their old domain.
     */
    public static void setStaging(boolean staging) {
        JsonServiceOperation.staging = staging;
    }

    /**
     * Joins domain, path and service name, then a sorted query string. Example: path "api",
     * service "x" and arguments {b=2, a=1} give domain + "/api/x?a=1&b=2&platform=android&..."
     * plus the other defaults in key order. A non-null arguments map is changed in place by
     * addDefaultParams.
     */
    public static String buildUrl(Context context, String wsServiceName, String path,
            Map<String, String> arguments) {
        DebugLog.debug(LOG_TAG, "wsservice: " + wsServiceName);
        DebugLog.debug(LOG_TAG, "arguments: " + arguments);
        DebugLog.debug(LOG_TAG, "path: " + path);
        // Build the service URL
        StringBuilder b = new StringBuilder();
        // The domain string is taken as is; a slash is added below only if the path lacks one, so
        // a domain ending in "/" yields a double slash.
        b.append(context.getString(staging ? R.string.serviceDomainStaging : R.string.serviceDomain));
        if (path == null)
            path = context.getString(R.string.servicePath);
        // Both checks make sure the path is bounded by slashes: "api" becomes "/api/", while
        // "/api/" is appended unchanged.
        if (!path.startsWith("/"))
            b.append('/');
        b.append(path);
        if (!path.endsWith("/"))
            b.append('/');
        b.append(wsServiceName);
        // Add the default arguments, then append every argument as the query string, sorted by
        // key. Values go in as given, because callers encode the ones that need it.
        arguments = addDefaultParams(context, arguments, true);
        // The first argument takes '?' and every later one '&'; with no arguments the URL would
        // end at the service name, but the defaults always add at least platform.
        char separator = '?';
        // The TreeMap copy sorts by key, so the same arguments always give the same URL whatever
        // the order of the caller's map.
        for (Map.Entry<String, String> argument : new TreeMap<String, String>(arguments).entrySet()) {
            b.append(separator).append(argument.getKey()).append('=').append(argument.getValue());
            separator = '&';
        }

        String url = b.toString();
        DebugLog.info(LOG_TAG, "service url: " + url);
        return url;
    }

    /**
     * Add the following query string parameters by default:
     * <ul>
     * <li>platform = "android"
     * <li>resolution = [device resolution, in portrait orientation (width x height)]
     * <li>version = [applicatation version]
     * <li>subscriberId = [id of this user]
     * </ul>
     * 
     * @param context is needed to retrieve configuration settings from the LorsaviaApplication.
     * @param arguments is the existing map of arguments (will be updated). May be null.
     * @param includeSubscriberId is not used; subscriberId is always added when it is known.
     * @return a Map containing the default arguments.
     */
    public static Map<String, String> addDefaultParams(Context context, Map<String, String> arguments,
            boolean includeSubscriberId) {
        // Set up map of arguments, if necessary
        if (arguments == null)
            arguments = new HashMap<String, String>();
        // Always overwrites any caller value for platform, whereas resolution below is kept if the
        // caller set it.
        arguments.put("platform", "android");
        try {
            // Any exception while reading display metrics is logged and the resolution key is
            // simply left out.
            if (!arguments.containsKey("resolution")) {
                Resources r = context.getResources();
                DisplayMetrics dm = r.getDisplayMetrics();
                Configuration cfg = r.getConfiguration();
                // Report the resolution in portrait orientation
                if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    arguments.put("resolution", dm.widthPixels + "x" + dm.heightPixels);
                } else {
                    // In landscape the metrics are swapped so the value stays width x height of
                    // the portrait screen: a 1920x1080 landscape display reports "1080x1920".
                    arguments.put("resolution", dm.heightPixels + "x" + dm.widthPixels);
                }
            }
        } catch (Exception x) {
            DebugLog.error(LOG_TAG, x.getMessage());
            x.printStackTrace();
        }
        // Include the application version
        try {
            // If the package lookup fails, no version key is added and the rest of the map is
            // still built.
            arguments.put("version", getAppVersion(context));
        } catch (PackageManager.NameNotFoundException x) {
            DebugLog.error(LOG_TAG, x.getMessage());
            x.printStackTrace();
        }
        // Add the subscriberId, but only if it exists
        String subscriberId = ((LorsaviaApplication)context.getApplicationContext()).getSubscriberId();
        // The id comes from the application context cast to LorsaviaApplication; that cast throws
        // ClassCastException for any other Application class and, unlike the steps above, is not
        // caught.
        if (subscriberId != null)
            arguments.put("subscriberId", subscriberId);
        return arguments;
    }

    /**
     * Looks up this app's own package with no flags, so versionName is the one declared by the
     * running build.
     */
    public static String getAppVersion(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionName;
    }
    
    @Override
    public void run() {
        // Order matters: the cache path must exist before any cache read or write, and every
        // result goes through deliverData, deliverCacheOrError or sendErrorMessage, which set
        // delivered.
        DebugLog.info(LOG_TAG, "service url: " + url);
        String cacheFile = null;

        try {
            // A path set beforehand is kept; otherwise it is derived from the URL and the cache
            // key.
            if (cacheFilePath == null)
                cacheFilePath = getCacheFilePath(url, getCacheKey());
            
            // Cached data counts only if it starts with "{" and ends with "}"; anything else is
            // logged and the network fetch goes ahead.
            if (readFromCache) {
            		DebugLog.debug(LOG_TAG, "reading from cache");
            		String cachedData = readCache();
            		
            		if (cachedData != null && cachedData.startsWith("{") && cachedData.endsWith("}")) {
            			deliverData(cachedData, false);
            			// With refreshAfterCache the cached copy has already set delivered, so the
            			// fresh network data below is only written to the cache, not sent again.
            			if (!refreshAfterCache) {
            				return;
            			}
            		} else {
            			DebugLog.debug(LOG_TAG, "Could not find cached data.");
            		}
            }
            
            // Offline is checked before opening the stream so the cache fallback is used without a
            // network attempt.
            ConnectivityManager cm = (ConnectivityManager) service.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnectedOrConnecting()) {
            	deliverCacheOrError("User is offline, could not retrieve " + url);
                return;
            }
            
            // A null stream is treated like being offline: cached data if present, else an error
            // message.
            InputStream stream = openInputStream(url);
            if (stream == null) {
                deliverCacheOrError("Error getting input stream for " + url);
                return;
            }
            
            String data = BaseServiceOperation.readStream(stream);
            if (data != null) {
                // Trimming comes before validation so whitespace around the braces does not reject
                // an otherwise valid document.
                data = data.trim();
            }
            
            // Only a brace-bounded check is made; the text is not parsed here, so a malformed
            // object can still pass.
            boolean validated = data != null && data.startsWith("{") && data.endsWith("}");
            if (validated) {
                // Network data passes the cacheData flag, while cached data is always delivered
                // with false.
                deliverData(data, cacheData);
            } else {
                deliverCacheOrError("Failure reading json data: " + data);
            }
        } catch (Exception x) {
            DebugLog.error(LOG_TAG, "Error fetching json data.");
            DebugLog.error(LOG_TAG, DebugLog.stackTraceOf(x));
            // The exception message is used as the error text if no cached data can be delivered.
            deliverCacheOrError(x.getMessage());
        } finally {
            try {
                if (cacheFile != null && new File(cacheFile).exists()) {
                	try {
                		new File(cacheFile).delete();
                	} catch (Exception x) {
                		x.printStackTrace();
                	}
                }
            } finally {
                // Runs even after the early returns above, so the service is always told the
                // request finished.
                service.finishRequest(this);
                // Clearing these means a second run on the same instance has no handler to deliver
                // to.
                service = null;
                handler = null;
            }
        }
    }

    /**
     * cacheFilePath must be set first, since a null path makes new File throw; run sets it before
     * any call here. Returns null when the file is missing or cannot be opened.
     */
    protected String readCache() {
        String cachedData = null;
        // Read the content from the cache file, if it exists.
            File cacheFile = new File(cacheFilePath);
            if (cacheFile.exists()) {
                FileInputStream is = null;
                try {
					is = new FileInputStream(cacheFile);
                } catch (Exception x) {
                    DebugLog.error(LOG_TAG, "Error reading cacheFile " + x.getMessage());
                    // An unreadable file is deleted so later reads do not fail on it again.
                    boolean fileDeleted = cacheFile.delete();
                    if (!fileDeleted) {
                        DebugLog.error(LOG_TAG, "Error deleting cachefile");
                    }
                    return null;
                }
                try {
					// if encrypted == true, this method must return decrypted cached data
					Cipher decryptCipher = createDecryptCipher();
					// With no decrypt cipher (not encrypted, or cipher setup failed) this block is
					// skipped and the file is read as plain text.
					if (decryptCipher != null) {
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						CipherUtil.decrypt(is, byteArrayOutputStream, decryptCipher);
						cachedData = byteArrayOutputStream.toString("UTF-8");
						
						// Decrypted text is accepted only if it is brace-bounded; otherwise the
						// file is retried as plain text, which also covers a plain cache read by
						// an encrypted operation.
						if (cachedData != null && cachedData.startsWith("{") && cachedData.endsWith("}")) {
							is.close();
		                    return cachedData;
						}
					}
                } catch (Exception x) {
                	DebugLog.error(LOG_TAG, "Error decrypting cacheFile " + x.getMessage());
					x.printStackTrace();
				}
				// The plain read uses the channel size to size the buffer and one read call to
				// fill it.
				try {
					// The decrypt attempt consumed the stream, so the plain read reopens the file.
					is.close();
					is = new FileInputStream(cacheFile);
					long size = is.getChannel().size();
					byte[] packageJsonBuffer = new byte[(int)size];
					// An empty file reads zero bytes, so cachedData keeps its previous value, null
					// unless the decrypt step produced text.
					if (is.read(packageJsonBuffer) > 0) {
						cachedData = new String(packageJsonBuffer, "UTF-8");
					}
                } catch (Exception x) {
                    DebugLog.error(LOG_TAG, "Error reading cacheFile " + x.getMessage());
                    // A read failure deletes the file and returns whatever text was decoded before
                    // the failure.
                    boolean fileDeleted = cacheFile.delete();
                    if (!fileDeleted) {
                        DebugLog.error(LOG_TAG, "Error deleting cachefile");
                    }
                    return cachedData;
                } finally {
                    try {
                        is.close();
                    } catch (IOException x) {
                    }
                }
            }
        return cachedData;
    }

    /**
     * Either writes the data to the cache file or sends it to the handler, never both in one call.
     * The second argument is only forwarded as the KEY_CACHE_DATA flag; the cipher alone decides
     * encryption.
     */
    private void deliverData(String data, boolean encryptCache) {
    	// Cache the data when it will not be delivered to the handler.
        Cipher encryptCipher = createEncryptCipher();
        // No handler, or a message already sent (for example, cached data delivered before a
        // refresh), means this data is only stored. Write errors are printed and otherwise
        // ignored.
        if (handler == null || delivered) {
            try {
                if (encryptCipher != null) {
                    // Write (encrypt) the data to the cache
					CipherUtil.encrypt(new ByteArrayInputStream(data.getBytes("UTF-8")),
							new FileOutputStream(cacheFilePath), encryptCipher);
                } else {
                	writeToFile(data, cacheFilePath);
                }
			} catch (Exception e1) {
				e1.printStackTrace();
			}
        }

        // delivered is set before sending so no later call in this run can send a second message.
        if (handler != null && !delivered) {
            delivered = true;
            Message msg = new Message();
            msg.what = messageWhat;
            Bundle b = new Bundle();
            // Without the payload the receiver must read the data from the file named by
            // KEY_CACHE_FILE.
            if (includePayload) {
                b.putString(ServiceHandler.KEY_PAYLOAD, data);
            }
            b.putInt(ServiceHandler.KEY_STATUS, ServiceHandler.STATUS_OK);
            b.putString(ServiceHandler.KEY_CACHE_FILE, cacheFilePath);
            // Example: a fresh network result with cacheData true sends true here; cached data
            // always sends false.
            b.putBoolean(ServiceHandler.KEY_CACHE_DATA, encryptCache);

            // Tell the receiver whether the cached data is encrypted
            if (encryptCipher == null) {
                // The receiver learns from this whether the cache file at KEY_CACHE_FILE is
                // encrypted, matching the cipher that would be used for writing.
                b.putBoolean(ServiceHandler.KEY_ENCRYPT_DATA, false);
            } else {
                b.putBoolean(ServiceHandler.KEY_ENCRYPT_DATA, true);
            }
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    /**
     * Does nothing once a message has been sent, so a fallback after cached data was delivered
     * sends no error.
     */
    private void deliverCacheOrError(String error) {
        if (!delivered) {
            // Provide the cached data, if there is any
        	String cachedData = readCache();
            if (cachedData != null) {
                // Any non-null cache text is delivered here; readCache returns plain-read text
                // without checking its braces.
                deliverData(cachedData, false);
            } else {
                sendErrorMessage(error);
            }
        }
    }

    /**
     * Sets delivered even when there is no handler, so no later data is sent for this operation.
     */
    private void sendErrorMessage(String error) {
        if (!delivered) {
            delivered = true;
            Message msg = new Message();
            msg.what = messageWhat;
            Bundle b = new Bundle();
            b.putString(ServiceHandler.KEY_URL, url);
            b.putInt(ServiceHandler.KEY_STATUS, ServiceHandler.STATUS_ERROR);
            b.putString(ServiceHandler.KEY_ERROR, error);
            msg.setData(b);
            // With no handler the error message is built but dropped.
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    }

    public int getMessageWhat() {
        return messageWhat;
    }

    /**
     * Affects only messages sent after the change; the field is read when each Message is built.
     */
    public void setMessageWhat(int messageWhat) {
        this.messageWhat = messageWhat;
    }


    /**
     * Must be set before run, since readCache and deliverData create their ciphers from it during
     * the run.
     */
    public void setEncrypted(boolean encrypted) {
    	this.encrypted = encrypted;
    }

    public boolean isEncrypted() {
    	return encrypted;
    }

    /**
     * Returns null unless CipherUtil reports the cipher loaded and encrypted is true; any failure
     * in key lookup or init also yields null, so callers fall back to plain text.
     */
    @Override
    protected Cipher createEncryptCipher() {
    	Cipher cipher = null;
    	if (CipherUtil.cipherLoaded && encrypted) {
		    try {
			    SecretKey key = getSecretKey();
				cipher = getCipherInstance();
				cipher.init(Cipher.ENCRYPT_MODE, key);
			} catch (Exception x) {
				x.printStackTrace();
				cipher = null;
			}
		} 
    	return cipher;
    }
    
    /**
     * Mirrors createEncryptCipher in decrypt mode, but logs the full stack trace; a null result
     * makes readCache read the file as plain text.
     */
    @Override
    protected Cipher createDecryptCipher() {
    	Cipher cipher = null;
    	
    	if (CipherUtil.cipherLoaded && encrypted) {
    		try {
    			SecretKey key = getSecretKey();
    			cipher = getCipherInstance();
    			cipher.init(Cipher.DECRYPT_MODE, key);
    			
    		} catch (Exception x) {
    			DebugLog.error(LOG_TAG, StackTraces.getStackTrace(x));
    			x.printStackTrace();
    			cipher = null;
    		} 
    	}
    	
    	return cipher;
    }

	/**
	 * The gap between screen height and window height is treated as space taken outside the window
	 * and is used to derive the size in the other orientation.
	 */
	public static void setPageSizes(Map<String, String> params, int windowHeight, int windowWidth, Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenHeight = dm.heightPixels;
		// A square window goes to the else branch and is treated as landscape.
		if (windowWidth < windowHeight) {
			int menuHeight = screenHeight - windowHeight;
			params.put("pageSize", windowWidth + "x" + windowHeight);
			// The sums run before the string join because Java evaluates + left to right, so
			// windowHeight + menuHeight is added as ints. Example: screen height 1920 and a
			// 1080x1800 window give a gap of 120, pageSize "1080x1800" and landscapePageSize
			// "1920x960".
			params.put("landscapePageSize", windowHeight + menuHeight + "x" + (windowWidth - menuHeight));
		} else {
			// Example: screen height 1080 and a 1920x1000 window give a gap of 80, pageSize
			// "1080x1840" and landscapePageSize "1920x1000".
			int menuHeight = screenHeight - windowHeight;
			params.put("pageSize", windowHeight + menuHeight + "x" + (windowWidth - menuHeight));
			params.put("landscapePageSize", windowWidth + "x" + windowHeight);
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Always a single entry, requestName mapped to the subclass's request arguments, so both body
	 * builders produce one outer element.
	 */
	public Map<String, Map> buildRequestMap() {
		Map<String, Map> requestMap = new HashMap<String, Map>();
		requestMap.put(requestName, getRequestArguments());
		return requestMap;
	}

	/**
	 * Builds {requestName: {key: value, ...}}, for example {"MobileRequest":{"a":"1"}}. Argument
	 * keys must be Strings, or the cast throws.
	 */
	@Override
	public HttpPost getPostRequest() {
		DebugLog.debug(LOG_TAG, "getPostRequest url: " + url);
		HttpPost httpPost = new HttpPost(url);

		Iterator<Map.Entry<String, Map>> it = buildRequestMap().entrySet().iterator();
        JSONObject requestMap = new JSONObject();
        try {
            while (it.hasNext()) {
                @SuppressWarnings("rawtypes")
				Map.Entry<String, Map> pairs = it.next();
                String request = pairs.getKey();
                @SuppressWarnings("rawtypes")
				Map argMap = pairs.getValue();
                JSONObject requestDict = new JSONObject();
                for (Object object : argMap.entrySet()) {
                    Map.Entry arg = (Map.Entry) object;
                    DebugLog.debug(LOG_TAG, "getPostRequest arg: " + arg);
                    requestDict.put((String) arg.getKey(), arg.getValue());
                }
                DebugLog.debug(LOG_TAG, "getPostRequest request: " + request);
                requestMap.put(request, requestDict);
            }
        	// Body and headers are set only after the whole object is built, so any exception
        	// leaves the request with no body or headers.
        	httpPost.setEntity(new StringEntity(requestMap.toString(), "UTF-8"));
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");
        } catch (Exception e) {
        	// The error is logged and the request is still returned, with whatever was set before
        	// the failure.
        	DebugLog.error(LOG_TAG, "ERROR: " + e.toString());
        } 
        return httpPost;
	}

	/**
	 * Builds <requestName><key>value</key>...</requestName>; keys are written raw, values are
	 * escaped. Example: key "name" and value "a<b" give "<name>a&lt;b</name>".
	 */
	public HttpPost createXmlPostRequest() {
		DebugLog.debug(LOG_TAG, "getPostRequest " + url);
		HttpPost httpPost = new HttpPost(url);

		Iterator<Map.Entry<String, Map>> it = buildRequestMap().entrySet().iterator();
        StringBuilder sb = new StringBuilder();
        try {
            while (it.hasNext()) {
                @SuppressWarnings("rawtypes")
				Map.Entry<String, Map> pairs = it.next();
                @SuppressWarnings("rawtypes")
				Map argMap = pairs.getValue();
                DebugLog.debug("pairs: " + LOG_TAG, pairs.toString());
                sb.append("<").append(pairs.getKey()).append(">");
                for (Object object : argMap.entrySet()) {
                    Map.Entry<String, String> arg = (Map.Entry<String, String>) object;
                    DebugLog.debug(LOG_TAG, "pairs2 " + arg);
                    // A value that is not a String fails the cast on its way to escapeXml, so the
                    // request is returned without a body; a null value is appended as the text
                    // "null".
                    sb.append("<").append(arg.getKey()).append(">").append(escapeXml(arg.getValue())).append("</").append(arg.getKey()).append(">");
                }
                sb.append("</").append(pairs.getKey()).append(">");
            }
            DebugLog.debug(LOG_TAG, "sb: " + sb);
        	httpPost.setEntity(new StringEntity(sb.toString(), "UTF-8"));
            httpPost.setHeader("Accept", "application/xml");
            httpPost.setHeader("Content-type", "application/xml");
        } catch (Exception e) {
        	// As in the JSON builder, a failure leaves the request without body or headers.
        	DebugLog.error(LOG_TAG, "ERROR: " + e.toString());
        } 
		return httpPost;
	}

	// Escapes a value for use as XML element text
	private static String escapeXml(String value) {
		// Null passes through unchanged, so the XML builder appends it as the text "null".
		if (value == null) {
			return null;
		}
		// & is replaced first so the entities added by the later replacements are not escaped
		// again. Example: "a<b&c" becomes "a&lt;b&amp;c".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
