/*
 * Builds a request for the details of one document, identified by its URL, and maps the JSON reply
 * straight into DocumentDetails through the generic JSON handler. The constructor marks every
 * instance cacheable and encrypted, and create sends no parameters beyond the defaults from
 * getParams.
 */
package com.lorsavia.android.HealthDataManagement.service.operation;

import android.app.Activity;
import android.content.Context;

import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.JsonServiceHandler;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.webreader.view.data.DocumentDetails;

public class DocumentOperation extends JsonServiceOperation {
    private static final String TAG = "DocumentOperation";
    
    private static final String ENDPOINT = "WSDocument.json";
    
    private static final Class DOCUMENT_DETAILS_CLASS = DocumentDetails.class;
    
    public DocumentOperation(Context context, LorsaviaService service, ServiceCallback delegate, String docUrl) {
        super(service, 13);
        this.handler = new JsonServiceHandler(delegate, DOCUMENT_DETAILS_CLASS);
        // Both flags are set before create assigns the URL, so every instance carries them.
        setCacheable(true);
        setEncrypted(true);
    }

    public static DocumentOperation create(Context context, LorsaviaService service, 
            ServiceCallback delegate, String docUrl, Activity activity) {
        DocumentOperation op = new DocumentOperation(context, service, delegate, docUrl);
        
        op.url = buildUrl(context, ENDPOINT, docUrl, op.getParams());
        
        return op;
    }
    
}
