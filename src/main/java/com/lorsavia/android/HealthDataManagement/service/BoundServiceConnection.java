/*
 * Bridges Android service binding to a ServiceClient. On connect it unwraps the local binder,
 * stores the service on the owner, and sets bound when the service is non-null. It hands the
 * service to a LorsaviaActivity host, then notifies the callback. Disconnect clears the service
 * and the host's copy, then notifies the callback.
 */
package com.lorsavia.android.HealthDataManagement.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorsavia.android.HealthDataManagement.activities.LorsaviaActivity;

class BoundServiceConnection implements ServiceConnection {
    final ServiceClient owner;
    
    BoundServiceConnection(ServiceClient client) {
        owner = client;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binderService) {
        // This cast holds because LorsaviaService returns its own LocalBinder from onBind.
        owner.boundService = ((LorsaviaService.LocalBinder) binderService).getService();
        if (owner.boundService != null) {
            owner.bound = true;
        }
        if (owner.activity instanceof LorsaviaActivity) {
            ((LorsaviaActivity)owner.activity).setService(owner.boundService);
        }
        owner.callback.onServiceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.boundService = null;
        if (owner.activity instanceof LorsaviaActivity) {
            ((LorsaviaActivity)owner.activity).setService(null);
        }
        owner.callback.onServiceDisconnected();
    }
}
