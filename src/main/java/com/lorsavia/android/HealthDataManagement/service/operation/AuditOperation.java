/*
 * Sends one audit record to the audit endpoint and, once the server reports success, hands the
 * stored audit row id back to the audits helper so it can update or remove that row. create builds
 * the URL from the document URL, the encoded access time and the phone id, and the constructor
 * turns caching off for every audit. AuditServiceHandler keeps the row id and helper from
 * construction until the reply arrives in handleMessage.
 */
package com.lorsavia.android.HealthDataManagement.service.operation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.JsonServiceHandler;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.android.HealthDataManagement.util.AuditsHelper;
import com.lorsavia.android.HealthDataManagement.util.DebugLog;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

/**
 * Sends an audit record to the server. When the send succeeds, the audit row is
 * handed back to the audits helper.
 */
public class AuditOperation extends JsonServiceOperation {
    private static final String TAG = "WSAuditOperation";

    private static final String ENDPOINT = "WSAudit.json";
    
    private static final Class<WSBase> WS_BASE_CLASS = WSBase.class;

    public AuditOperation(Context context, LorsaviaService service, ServiceCallback delegate,
            AuditsHelper auditHelper, long row_id) {
        super(service, 10);
        this.handler = new AuditServiceHandler(delegate, WS_BASE_CLASS, auditHelper, row_id);
        DebugLog.debug(TAG, "Creating handler");
        setCacheable(false);
    }

    /**
     * The accessedTime value is URL-encoded, since it holds a space. The phoneId is added from
     * AccessChecker for every audit.
     */
    public static AuditOperation create(Context context, LorsaviaService service,
            String docUrl, String accessedTime,
            ServiceCallback delegate, AuditsHelper auditHelper, long row_id) {
        DebugLog.debug(TAG, "createAuditOperation: row_id: " + row_id + " doc_url: " + docUrl);
        
        AuditOperation op = new AuditOperation(context, service, delegate, auditHelper, row_id);
        
        Map<String, String> params = op.getParams();
        params.put("accessedTime", Uri.encode(accessedTime));
        params.put("phoneId", AccessChecker.getPhoneId());
        
        op.url = buildUrl(context, ENDPOINT, docUrl, params);
        
        return op;
    }

    
    /**
     * Handler that passes the audit row of a successful send to the audits helper.
     */
    static class AuditServiceHandler extends JsonServiceHandler {
        /**
         * Row id of the stored audit, set once in the constructor and passed to
         * updateOrDeleteAudit on success.
         */
        private long row_id;
        private AuditsHelper callback;
        
        public AuditServiceHandler(ServiceCallback cb, Class jsonClass, AuditsHelper auditHelper, long row_id) {
            super(cb, jsonClass);
            DebugLog.debug(TAG, "AuditServiceHandler delegate=" + cb + " row_id="+row_id);
            this.row_id = row_id;
            this.callback = auditHelper;
        }
        
        /**
         * Runs the base handler first, then reads the status int and payload string from the
         * message bundle. With no bundle the status stays 1 and the helper is not called; a bundle
         * without the status key gives 0 from Bundle.getInt, which counts as success.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            DebugLog.debug(TAG, "AuditServiceHandler.handleMessage " + msg + " row_id="+row_id);
            
            int status = 1;
            String payload = null;
            
            Bundle b = msg.getData();
            if (b != null) {
                status = b.getInt("com.lorsavia.status");
                payload = b.getString("com.lorsavia.payload");
                
                if (payload != null) {
                    payload.trim();
                }
            }
            
            // status 0 means the send succeeded
            if (status == 0 && row_id > -1) {
                this.callback.updateOrDeleteAudit(this.row_id);
            }
            
            // The helper reference is cleared after handling, whatever the outcome.
            this.callback = null;
        }
    }
}
