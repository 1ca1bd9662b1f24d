/*
 * Intent subclass that carries a request type, an optional request code, a callback and three
 * flags (notify on success, notify on failure, show progress), all three flags true by default.
 * These values are plain Java fields rather than intent extras; only the Bundle passed in becomes
 * extras.
 */
package com.lorsavia.android.HealthDataManagement.service;

import android.content.Intent;
import android.os.Bundle;

/**
 * An intent that callers use to create requests to the service.
 */
public class LorsaviaServiceIntent extends Intent {
    /**
     * Extra key for a request URL; nothing in this class sets or reads it.
     */
    public static final String EXTRA_URL = "lorsavia:url";

    /*
     * Request modes.
     */
    public static final int MODE_SYNC = 0;
    public static final int MODE_ASYNC = 1;

    /**
     * The callback for this request.
     */
    private ServiceCallback listener;
    /**
     * Stays 0 unless set by the callback-first constructor or setRequestCode.
     */
    private int requestCode;
    private int requestType;
    private boolean notifyOnSuccess = true;
    private boolean notifyOnFailure = true;
    private boolean showProgress = true;

    public LorsaviaServiceIntent(int requestType, ServiceCallback listener) {
        this.requestType = requestType;
        this.listener = listener;
    }

    public LorsaviaServiceIntent(int requestType, ServiceCallback listener, Bundle extras) {
        this.requestType = requestType;
        this.listener = listener;
        putExtras(extras);
    }

    /**
     * Unlike the other constructors the callback comes first, then type, then request code; mixing
     * up the two ints swaps type and code silently.
     */
    public LorsaviaServiceIntent(ServiceCallback aCallback, int aRequestType, int aRequestCode) {
        this.listener = aCallback;
        this.requestType = aRequestType;
        this.requestCode = aRequestCode;
    }

    public LorsaviaServiceIntent(int requestType, ServiceCallback aListener, boolean aNotifyOnSuccess,
            boolean aNotifyOnFailure, boolean aShowProgress, Bundle extras) {
        // Delegates so the extras are copied first, then overrides the three default-true flags.
        this(requestType, aListener, extras);
        this.notifyOnSuccess = aNotifyOnSuccess;
        this.notifyOnFailure = aNotifyOnFailure;
        this.showProgress = aShowProgress;
    }

    /**
     * putExtras merges, so existing extras keep their values unless the new bundle has the same
     * key, which overwrites them.
     */
    public void setExtrasBundle(Bundle extras) {
        putExtras(extras);
    }
    
    public ServiceCallback getListener() {
        return listener;
    }

    public void setListener(ServiceCallback listener) {
        this.listener = listener;
    }

    public boolean isNotifyOnSuccess() {
        return notifyOnSuccess;
    }

    public void setNotifyOnSuccess(boolean notifyOnSuccess) {
        this.notifyOnSuccess = notifyOnSuccess;
    }

    public boolean isNotifyOnFailure() {
        return notifyOnFailure;
    }

    public void setNotifyOnFailure(boolean notifyOnFailure) {
        this.notifyOnFailure = notifyOnFailure;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

}
