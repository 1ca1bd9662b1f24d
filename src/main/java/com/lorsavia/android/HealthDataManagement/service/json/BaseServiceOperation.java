/*
 * Shared plumbing for network operations. Construction fixes the url; LorsaviaService then sets
 * the HttpClient and calls execute, and the subclass's run uses openInputStream, readStream and
 * the cache path helpers before reporting back. cancel may be called from any thread while run is
 * working, and the volatile flags and abortLock are what the two threads share. openInputStream
 * publishes its live request in the request field so cancel can abort it, and clears that field
 * once the reply has arrived.
 */
package com.lorsavia.android.HealthDataManagement.service.json;

import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.auth.CipherUtil;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.ServiceHandler;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Base of the requests that LorsaviaService runs: each runs on its own thread, fetches its url
 * with the service's shared HttpClient, and keeps a cache file named from the url.
 *
 * A cache file lives in a folder under the app's cache dir named from the url without its
 * query (scheme dropped, other characters than letters, digits, '.', '_' and '-' made '_'), and is
 * named by the MD5 of the full url with its query. getCacheFilePath, cachePath and getCachePath
 * all name that same file.
 *
 * Caching switches: readFromCache serves the cached copy before the network; cacheData has the
 * reply written to the cache. Both start on. setCacheable and setUseCache only decide whether
 * the cache is served first, so the reply is still written and stays the offline fallback;
 * setCacheEnabled turns both on or off.
 */
public abstract class BaseServiceOperation implements ServiceRequest, Runnable {
    private static final String TAG = "BaseServiceOperation";

    protected String url;
    protected LorsaviaService service;
    protected ServiceHandler handler;
    protected String cacheFilePath;
    protected boolean readFromCache = true;
    protected boolean refreshAfterCache = false;
    protected boolean cacheData = true;
    protected boolean includePayload = true;
    /**
     * Set by cancel, which may run on a different thread from the operation, hence volatile.
     */
    protected volatile boolean delivered = false;
    protected boolean postRequired = false;
    protected boolean downloadOnly = false;
    /**
     * Checked by openInputStream before each attempt and by subclasses before they reply; nothing
     * here resets it once it is true.
     */
    protected volatile boolean cancelled = false;
    /**
     * Set just before httpClient.execute and cleared once the reply arrives; cancel aborts
     * whatever it finds here.
     */
    protected volatile HttpUriRequest request;
    protected HttpClient httpClient;

    private String tag;
    private Map<String, String> params;
    private boolean retryable = true;
    private boolean post = false;
    private long cacheDuration = 0;
    /**
     * Pairs cancel's abort with the clearing of request after execute returns, so abort never hits
     * a request whose reply is already being read.
     */
    private final Object abortLock = new Object();

    public BaseServiceOperation(LorsaviaService service) {
        this.service = service;
    }

    public BaseServiceOperation(LorsaviaService service, String wsServiceName, String path,
            ServiceHandler handler) {
        this(service);
        this.handler = handler;
        // The url is built once here; entries put into getParams() later do not change this
        // string.
        this.url = JsonServiceOperation.buildUrl(service, wsServiceName, path, getParams());
    }

    @Override
    public void execute() {
        // Each call starts a fresh thread running run(), so calling execute twice runs the
        // operation twice on the same fields.
        new Thread(this).start();
    }

    @Override
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public Object getTag() {
        return tag;
    }

    /**
     * Stops the reply from reaching the handler (a reply already sent to it is dropped) and
     * aborts the HTTP request while it still waits for its reply; a reply already started is read
     * to its end and dropped. A running operation still ends with service.finishRequest.
     */
    @Override
    public boolean cancel() {
        // Both flags are set before the abort, so when the aborted execute throws, the loop in
        // openInputStream sees cancelled and stops instead of trying again.
        cancelled = true;
        delivered = true;
        synchronized (abortLock) {
            if (request != null) {
                request.abort();
            }
        }
        ServiceHandler replies = handler;
        // Passing null clears every pending message and callback on this handler, not only those
        // from this operation.
        if (replies != null) {
            replies.removeCallbacksAndMessages(null);
        }
        return true;
    }

    @Override
    public void setHttpClient(HttpClient client) {
        this.httpClient = client;
    }

    @Override
    public String getUrl() {
        return url;
    }

    protected Cipher createEncryptCipher() {
        return null;
    }

    protected Cipher createDecryptCipher() {
        return null;
    }

    protected SecretKey getSecretKey() {
        return CipherUtil.getKey();
    }

    protected Cipher getCipherInstance() throws GeneralSecurityException {
        return CipherUtil.getCipherInstance();
    }

    public HttpPost getPostRequest() {
        return new HttpPost(url);
    }

    /**
     * GETs the url, or POSTs getPostRequest() when setPost(true) or postRequired. Returns the
     * body stream of a 200 reply, or null; a failure is tried once more unless setRetryable(false).
     */
    protected InputStream openInputStream(String url) {
        // Makes at most two attempts. With retryable on, a failed attempt 0 loops to attempt 1,
        // and the check after attempt 1 breaks; with it off, the first failure breaks. A cancel
        // between attempts ends the loop through its condition, and every failing path returns
        // null.
        for (int attempt = 0; !cancelled; attempt++) {
            // Built fresh for each attempt; note that getPostRequest posts to the url field, not
            // to this method's argument.
            HttpUriRequest req = (post || postRequired) ? getPostRequest() : new HttpGet(url);
            // Published before execute blocks, so a cancel during the wait can abort it; the abort
            // surfaces as the IOException below.
            request = req;
            try {
                HttpResponse response = httpClient.execute(req);
                // Cleared under the lock cancel uses, so once this runs cancel finds nothing to
                // abort and the body can be read to its end.
                synchronized (abortLock) {
                    request = null;
                }
                HttpEntity entity = response.getEntity();
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && entity != null) {
                    // The caller owns this stream and must close it; readStream and
                    // BitmapStitcher.store both do.
                    return entity.getContent();
                }
                DebugLog.error(TAG, response.getStatusLine() + " from " + url);
                // Drains and releases a non-200 body so the shared client's connection can be
                // reused; a null entity is accepted.
                EntityUtils.consume(entity);
            } catch (IOException x) {
                DebugLog.error(TAG, "Error requesting " + url + ": " + x);
            }
            if (!retryable || attempt > 0) {
                break;
            }
        }
        return null;
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding only after all bytes are gathered keeps intact any multi-byte UTF-8
            // character that straddles two reads.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    public static void writeToFile(String data, String path) throws IOException {
        CacheWriter.writeToFile(data, path);
    }

    public Map<String, String> getParams() {
        // Created on first use. newParams swaps in a fresh map, after which a map obtained earlier
        // is no longer the one returned.
        if (params == null) {
            params = new HashMap<String, String>();
        }
        return params;
    }

    public Map<String, String> newParams() {
        params = new HashMap<String, String>();
        return params;
    }

    public Map<String, String> getRequestArguments() {
        return getParams();
    }

    /**
     * The cache file for url, named by key; its folder is created so the file can be written.
     */
    public String getCacheFilePath(String url, String cacheKey) {
        // Only this path creates the folder; cachePath and getCachePath just name the file, and an
        // existing folder is left as it is.
        new File(cacheFolder(url)).mkdirs();
        return cachePath(url, cacheKey);
    }

    public String getCacheKey() {
        return StringUtils.md5(url);
    }

    public String getCacheFolder() {
        return cacheFolder(url);
    }

    public String getFileName() {
        return getCacheKey();
    }

    public static String getCachePath(String folder, String key) {
        return new File(folder, key).getPath();
    }

    public static String cachePath(String url, String fileName) {
        return getCachePath(cacheFolder(url), fileName);
    }

    static String cacheFolder(String url) {
        String name = url;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int scheme = name.indexOf("://");
        if (scheme >= 0) {
            name = name.substring(scheme + 3);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(LorsaviaApplication.getInstance().getCacheDir(), name).getPath();
    }

    public void setCacheable(boolean cacheable) {
        readFromCache = cacheable;
    }

    public boolean isCacheable() {
        return readFromCache;
    }

    public void setUseCache(boolean useCache) {
        readFromCache = useCache;
    }

    public void setCacheEnabled(boolean enabled) {
        readFromCache = enabled;
        cacheData = enabled;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    public void setPost(boolean post) {
        this.post = post;
    }

    /**
     * A download-only run still reports to its handler, and always writes the cache.
     */
    public void setDownloadOnly(boolean downloadOnly) {
        this.downloadOnly = downloadOnly;
        // Turning download-only off leaves cacheData as it was, so the cache keeps being written
        // until setCacheEnabled(false).
        if (downloadOnly) {
            cacheData = true;
        }
    }

    public long getCacheDuration() {
        return cacheDuration;
    }

    /**
     * Builds the GET for url and points cacheFilePath at url's cache file.
     */
    protected HttpUriRequest createRequest(String url, long cacheDuration) {
        this.cacheDuration = cacheDuration;
        // The key is the MD5 of the argument, so it matches getCacheKey only when the argument
        // equals the url field; the cache folder is also created here as a side effect.
        cacheFilePath = getCacheFilePath(url, StringUtils.md5(url));
        return new HttpGet(url);
    }
}
