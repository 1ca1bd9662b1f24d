/*
 * Requests the messages for this device from the messages endpoint and maps the reply straight
 * into MessageMetadata through the generic JSON handler. create adds a fixed appType of "android"
 * and the phone id from AccessChecker to the default parameters, and passes no document URL. The
 * constructor makes every instance non-cacheable.
 */
package com.lorsavia.android.HealthDataManagement.service.operation;

import android.content.Context;

import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.JsonServiceHandler;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.MessageMetadata;

import java.util.Map;

public class MessagesOperation extends JsonServiceOperation {
    private static final String TAG = "MessagesOperation";
    
    private static final String ENDPOINT = "WSMessages.json";
    
    private static final Class<MessageMetadata> MESSAGE_METADATA_CLASS = MessageMetadata.class;
    
    public MessagesOperation(Context context, LorsaviaService service, ServiceCallback delegate) {
        super(service, 9);
        this.handler = new JsonServiceHandler(delegate, MESSAGE_METADATA_CLASS);
        setCacheable(false);
    }
    
    public static MessagesOperation create(Context context, LorsaviaService service, 
            ServiceCallback delegate) {
        MessagesOperation op = new MessagesOperation(context, service, delegate);
        
        Map<String, String> params = op.getParams();
        params.put("appType", "android");
        // The phone id is read from AccessChecker anew on each create call.
        params.put("phoneId", AccessChecker.getPhoneId());
        
        op.url = buildUrl(context, ENDPOINT, null, params);
        
        return op;
    }
 
}
