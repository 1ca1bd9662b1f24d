/*
 * Bound service that runs HTTP requests on one shared static client and limits how many run at
 * once. Plain requests and JsonServiceOperation requests each have their own active list, pending
 * list and lock, with at most two of each kind running. Submit methods tag a request with
 * requester.toString() and either start it or queue it; the priority variants queue at the front.
 * finishRequest removes a request from its active list and starts the next pending one, so each
 * started request must be finished or its slot stays taken. The two cancel methods drop
 * cancellable pending requests and signal active ones.
 */
package com.lorsavia.android.HealthDataManagement.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.lorsavia.android.HealthDataManagement.service.json.BitmapStitcher;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.android.HealthDataManagement.service.json.ServiceRequest;

import java.util.LinkedList;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class LorsaviaService extends Service {

    private static final String TAG = "LorsaviaService";
    /**
     * Cap on concurrently executing non-channel requests; extra requests wait in pendingRequests
     * in FIFO order unless submitted as priority.
     */
    private static final int MAX_ACTIVE_REQUESTS = 2;
    private static final int MAX_ACTIVE_CHANNEL_REQUESTS = 2;

    /**
     * Static, so every service instance and every getHttpClient caller share one client.
     * resetHttpClient swaps it, while requests already started keep the client set on them in
     * startRequest.
     */
    private static DefaultHttpClient httpClient = createHttpClient();
    private LinkedList<ServiceRequest> pendingRequests;
    private LinkedList<JsonServiceOperation> pendingChannelRequests;
    private LinkedList<ServiceRequest> activeRequests;
    private LinkedList<JsonServiceOperation> activeChannelRequests;
    /**
     * requestLock guards activeRequests and pendingRequests, and channelLock guards the two
     * channel lists, so the two kinds queue and finish independently.
     */
    private final Object requestLock = new Object();
    private final Object channelLock = new Object();

    // This is the object that receives interactions from clients.
    private final IBinder binder = new LocalBinder();

    public static DefaultHttpClient createHttpClient() {
        BasicHttpParams params = new BasicHttpParams();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Plain sockets on port 80 serve http and SSL sockets on port 443 serve https.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        
        // Reads may wait 60000 ms (60 s) for data, but opening a connection gives up after 3000 ms
        // (3 s).
        HttpConnectionParams.setSoTimeout(params, 60000);
        HttpConnectionParams.setConnectionTimeout(params, 3000);

        // check connections for staleness before using them
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        
        // use a fixed socket buffer size on this specific device
        String model = Build.MODEL;
        // Both the model and the product must match, ignoring case; every other device keeps the
        // library's default buffer size.
        if (model.equalsIgnoreCase("ARD6400L") && Build.PRODUCT.equalsIgnoreCase("htc_mecha")) {
            HttpConnectionParams.setSocketBufferSize(params, 8192);
        }
        
        // A thread-safe connection manager lets up to four requests (two plain, two channel) use
        // this single client at the same time.
        ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(connManager, params);
    }

    public static void resetHttpClient() {
        httpClient = createHttpClient();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The lists exist only after onCreate, and every submit, finish and cancel method relies
        // on them.
        activeRequests = new LinkedList<ServiceRequest>();
        activeChannelRequests = new LinkedList<JsonServiceOperation>();
        pendingRequests = new LinkedList<ServiceRequest>();
        pendingChannelRequests = new LinkedList<JsonServiceOperation>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Class used for the client Binder. Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        public LorsaviaService getService() {
            // Return this instance so clients can call public methods
            return LorsaviaService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    public void submitRequest(ServiceRequest request, Object requester) {
        // Checked only when assertions are enabled; otherwise a null requester fails with a
        // NullPointerException at toString.
        assert (requester != null) : "Service requester should not be null";

        // JsonServiceOperation requests count against the channel limit, never against
        // MAX_ACTIVE_REQUESTS.
        if (request instanceof JsonServiceOperation) {
            submitChannelRequest((JsonServiceOperation)request, requester);
        } else {
            // Cancellation later matches on this string, so requesters whose toString values are
            // equal share requests; with Object's default toString that means the same instance.
            request.setTag(requester.toString());
    
            synchronized (requestLock) {
                // startRequest runs while requestLock is held, so execute is called inside the
                // lock.
                if (activeRequests.size() < MAX_ACTIVE_REQUESTS) {
                    startRequest(request);
                } else {
                    pendingRequests.add(request);
                }
            }
        }
    }

    public void submitPriorityRequest(ServiceRequest request, Object requester) {
        assert (requester != null) : "Service requester should not be null";

        if (request instanceof JsonServiceOperation) {
            submitPriorityChannelRequest((JsonServiceOperation)request, requester);
        } else {
            request.setTag(requester.toString());
    
            synchronized (requestLock) {
                if (activeRequests.size() < MAX_ACTIVE_REQUESTS) {
                    startRequest(request);
                } else {
                    // The request goes to the head of the queue, e.g. pending [A, B] plus priority
                    // P gives [P, A, B], so P starts on the next free slot; an empty list gives
                    // the same one-element result.
                    if (pendingRequests.size() > 0) {
                        pendingRequests.add(0, request);
                    } else {
                        pendingRequests.add(request);
                    }
                }
            }
        }
    }

    public void submitChannelRequest(JsonServiceOperation request, Object requester) {
        assert (requester != null) : "Service requester should not be null";

        request.setTag(requester.toString());

        synchronized (channelLock) {
            if (activeChannelRequests.size() < MAX_ACTIVE_CHANNEL_REQUESTS) {
                startChannelRequest(request);
            } else {
                pendingChannelRequests.add(request);
            }
        }
    }

    public void submitPriorityChannelRequest(JsonServiceOperation request, Object requester) {
        assert (requester != null) : "Service requester should not be null";

        request.setTag(requester.toString());

        synchronized (channelLock) {
            if (activeChannelRequests.size() < MAX_ACTIVE_CHANNEL_REQUESTS) {
                startChannelRequest(request);
            } else {
                // Same head-of-queue rule as the plain priority path, applied to the channel
                // queue.
                if (pendingChannelRequests.size() > 0) {
                    pendingChannelRequests.add(0, request);
                } else {
                    pendingChannelRequests.add(request);
                }
            }
        }
    }

    /**
     * Caller must hold requestLock; the slot is counted before execute starts.
     */
    private void startRequest(ServiceRequest request) {
        activeRequests.add(request);
        request.setHttpClient(httpClient);
        request.execute();
    }

    private void startChannelRequest(JsonServiceOperation request) {
        // Callers already hold channelLock, and Java monitors are reentrant, so this nested block
        // takes the lock again without waiting.
        synchronized (channelLock) {
            activeChannelRequests.add(request);
            request.setHttpClient(httpClient);
            request.execute();
        }
    }

    /**
     * Must be called once for each started request. Removing a request that is not active changes
     * nothing, yet a pending request still starts if a slot is free.
     */
    public void finishRequest(ServiceRequest request) {
        if (request instanceof JsonServiceOperation) {
            finishChannelRequest((JsonServiceOperation)request);
        } else {
            synchronized (requestLock) {
                activeRequests.remove(request);
                startNextPendingRequest();
            }
        }
    }

    public void finishChannelRequest(JsonServiceOperation request) {
        synchronized (channelLock) {
            activeChannelRequests.remove(request);
            startNextPendingChannelRequest();
        }
    }

    /**
     * Starts at most one pending request for each finished one; the caller holds requestLock.
     */
    private void startNextPendingRequest() {
        if (pendingRequests.size() > 0) {
            if (activeRequests.size() < MAX_ACTIVE_REQUESTS) {
                ServiceRequest request = pendingRequests.removeFirst();

                startRequest(request);
            }
        }
    }

    private void startNextPendingChannelRequest() {
        if (pendingChannelRequests.size() > 0) {
            if (activeChannelRequests.size() < MAX_ACTIVE_CHANNEL_REQUESTS) {
                JsonServiceOperation request = pendingChannelRequests.removeFirst();

                startChannelRequest(request);
            }
        }
    }

    public void cancelRequestsFor(Object requester) {
        // Requests match when their stored tag equals this string, the same toString form used
        // when they were submitted.
        String tag = requester.toString();

        synchronized (requestLock) {
            // remove any tagged requests that haven't started yet

            // send cancel to tagged requests to stop them
            try {
                LinkedList<ServiceRequest> toRemove = new LinkedList<ServiceRequest>();
                for (ServiceRequest request : pendingRequests) {
                    Object rTag = request.getTag();
                    if (rTag != null && rTag.equals(tag)) {
                        // A pending request is dropped only when cancel returns true; one whose
                        // cancel returns false stays queued and will still be started.
                        if (request.cancel()) {
                            toRemove.add(request);
                        }
                    }
                }
                
                pendingRequests.removeAll(toRemove);
    
                // Active requests are only asked to cancel and stay in the list until
                // finishRequest is called for them, so their slots remain occupied until then.
                for (ServiceRequest request : activeRequests) {
                    Object rTag = request.getTag();
                    if (rTag != null && rTag.equals(tag)) {
                        request.cancel();
                    }
                }
            } catch (Exception e) {
                // ignored
            }
        }

        // The channel queues are handled under their own lock after the plain ones, so the two
        // kinds are not cancelled as one atomic step.
        synchronized (channelLock) {
            // remove any tagged requests that haven't started yet

            // send cancel to tagged requests to stop them
            try {
                LinkedList<JsonServiceOperation> toRemove = new LinkedList<JsonServiceOperation>();
                for (JsonServiceOperation request : pendingChannelRequests) {
                    Object rTag = request.getTag();
                    if (rTag != null && rTag.equals(tag)) {
                        if (request.cancel()) {
                            toRemove.add(request);
                        }
                    }
                }
                
                pendingChannelRequests.removeAll(toRemove);
                
                for (JsonServiceOperation request : activeChannelRequests) {
                    Object rTag = request.getTag();
                    if (rTag != null && rTag.equals(tag)) {
                        request.cancel();
                    }
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Matches only BitmapStitcher requests with an equal URL whose isCacheable is true; channel
     * requests are never touched.
     */
    public void cancelUrlRequests(String url) {
        synchronized (requestLock) {
            try {
                LinkedList<ServiceRequest> toRemove = new LinkedList<ServiceRequest>();
                for (ServiceRequest request : pendingRequests) {
                    if (request instanceof BitmapStitcher && request.getUrl().equals(url) && ((BitmapStitcher)request).isCacheable()) {
                        if (request.cancel()) {
                            toRemove.add(request);
                        }
                    }
                }
                pendingRequests.removeAll(toRemove);
                for (ServiceRequest request : activeRequests) {
                    if (request instanceof BitmapStitcher && request.getUrl().equals(url) && ((BitmapStitcher)request).isCacheable()) {
                        request.cancel();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the current static client, which is the new one after resetHttpClient.
     */
    public static HttpClient getHttpClient() {
        return httpClient;
    }

}
