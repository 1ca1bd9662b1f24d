/*
 * Lets the service queue, cancel and run network work without knowing its concrete type;
 * BaseServiceOperation is the shown implementation.
 */
package com.lorsavia.android.HealthDataManagement.service.json;

import org.apache.http.client.HttpClient;

/**
 * The unit of work that LorsaviaService queues. The service tags each request with its
 * requester, hands it the shared HttpClient and calls execute, which must start the work on its
 * own thread and return at once. A started request reports back through
 * LorsaviaService.finishRequest when it is done.
 */
public interface ServiceRequest {

    /**
     * Takes a String, but getTag hands it back as an Object.
     */
    public void setTag(String tag);

    public Object getTag();

    /**
     * Stops the request from delivering its reply. Returns true when a pending request may be
     * dropped from its queue.
     */
    public boolean cancel();

    /**
     * BaseServiceOperation uses this client in openInputStream, so it has to be set before
     * execute.
     */
    public void setHttpClient(HttpClient client);

    public void execute();

    public String getUrl();
}
