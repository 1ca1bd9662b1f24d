/*
 * Requests the page data for a whole document from the pages endpoint, sized to the activity's
 * screen, and maps the reply into PagesMetadata. The constructor marks every instance cacheable
 * and encrypted, and create needs a non-null DocumentMetadata for the document URL.
 */
package com.lorsavia.android.HealthDataManagement.service.operation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.JsonServiceHandler;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.util.Map;

public class PagesOperation extends JsonServiceOperation {
    private static final String TAG = "PagesOperation";
    
    private static final String ENDPOINT = "WSPages.json";
    
    private static final Class PAGES_METADATA_CLASS = PagesMetadata.class;
    
    public PagesOperation(Context context, LorsaviaService service, ServiceCallback delegate) {
        super(service, 4);
        this.handler = new JsonServiceHandler(delegate, PAGES_METADATA_CLASS);
        setCacheable(true);
        setEncrypted(true);
    }
    
    public static PagesOperation create(Context context, LorsaviaService service, 
                ServiceCallback delegate, DocumentMetadata docData, Activity activity) {
        PagesOperation op = new PagesOperation(context, service, delegate);
        
        Map<String, String> params = op.getParams();
        params.put("pruneArticleIds", "true");
        params.put("populateLinks", "false");
        // The largest heap the runtime will try to use, in bytes, sent as decimal text, e.g. a 256
        // MB limit becomes "268435456".
        params.put("maxMemory", "" + Runtime.getRuntime().maxMemory());
        // As in the page-links request, height is bottom minus top and width is right minus left,
        // passed to setPageSizes in that order.
        Rect size = LorsaviaApplication.getScreenBounds(activity);  
        setPageSizes(params, 
                size.bottom - size.top,
                size.right - size.left,
                context);        
        
        op.url = buildUrl(context, ENDPOINT, docData.getUrl(), params);
        
        return op;
    }
    
}
