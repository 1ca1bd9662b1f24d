/*
 * Holds one binding to LorsaviaService for an activity. BoundServiceConnection writes boundService
 * and bound and then notifies callback. The callback is the activity itself when it implements
 * ServiceCallback, unless one is given explicitly.
 */
package com.lorsavia.android.HealthDataManagement.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class ServiceClient {

    Activity activity;
    /**
     * Created during field initialization, before the constructor assigns activity and callback;
     * the connection reads them only when binding callbacks arrive.
     */
    ServiceConnection connection = new BoundServiceConnection(this);
    LorsaviaService boundService;
    ServiceCallback callback;

    boolean bound = false;

    public ServiceClient(Activity client) {
        activity = client;
        if (client instanceof ServiceCallback) {
            callback = (ServiceCallback) client;
        }
    }

    public ServiceClient(Activity client, ServiceCallback clientCallback) {
        activity = client;
        callback = clientCallback;
    }

    public void bind() {
        // bindService is called from a new thread through the application context. The
        // connection's callbacks arrive later on the main thread, so the service is not available
        // when bind returns.
        new Thread() {
            @Override
            public void run() {
                activity.getApplicationContext().bindService(
                        new Intent(activity, LorsaviaService.class), connection,
                        Context.BIND_AUTO_CREATE);
            }
        }.start();
    }

    public void unbind() {
        // Detach our existing connection.
        if (bound) {
            activity.getApplicationContext().unbindService(connection);
            bound = false;
        }
    }

    public boolean isBound() {
        return bound;
    }

    /**
     * Changes the flag only; it neither binds nor unbinds.
     */
    public void setBound(boolean bound) {
        this.bound = bound;
    }

    public LorsaviaService getService() {
        return boundService;
    }

    public void setService(LorsaviaService service) {
        this.boundService = service;
    }

}
