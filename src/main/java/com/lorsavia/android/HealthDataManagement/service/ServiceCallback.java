package com.lorsavia.android.HealthDataManagement.service;

import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * ServiceClient uses an activity as this callback when it implements it, and
 * BoundServiceConnection calls the connect and disconnect methods.
 */
public interface ServiceCallback {
    
    // these methods are called when the lorsavia service is
    // connected or disconnected
    public void onServiceConnected();
    public void onServiceDisconnected();
    
    public void onItemLoaded(WSBase item, int requestId);
    
    public void onItemUpdated(WSBase item, int requestId);

}
