/*
 * Requests page link data for one page of a document from the page-links endpoint, sized to the
 * drawing area, and maps the reply into PagesMetadata. create measures the activity's screen
 * bounds and sends a page mode, while createForPageList takes height and width from a
 * PageListSource and sends no page mode. Both ask for a batch of one page starting at curPage and
 * need a non-null DocumentMetadata for its URL. Every instance is cacheable.
 */
package com.lorsavia.android.HealthDataManagement.service.operation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.adapters.PageListSource;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.JsonServiceHandler;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.PagesMetadata;

import java.util.Map;

public class PageLinksOperation extends JsonServiceOperation {
    // Pagelinks is cacheable
    private static final String TAG = "PageLinksOperation";
    
    private static final String ENDPOINT = "WSPageLinks.json";
    
    private static final Class PAGES_METADATA_CLASS = PagesMetadata.class;
    
    public PageLinksOperation(Context context, LorsaviaService service, ServiceCallback delegate) {
        super(service, 7);
        this.handler = new JsonServiceHandler(delegate, PAGES_METADATA_CLASS);
        setCacheable(true);
    }

    public static PageLinksOperation create(Context context, LorsaviaService service, 
            ServiceCallback delegate, DocumentMetadata docData, int curPage, int lastPage, Activity activity) {
        PageLinksOperation op = new PageLinksOperation(context, service, delegate);
        
        Map<String, String> params = op.getParams();
        
        // Single-page mode applies only when curPage equals lastPage. For example, page 5 of
        // 5 sends pageMode "1", and page 4 of 5 sends "2".
        boolean singlePage = curPage == lastPage; 
        params.put("pageMode", singlePage ? "1" : "2");
        params.put("startPage", "" + curPage);
        params.put("batchSize", "1");
        
        // Height is bottom minus top and width is right minus left; a 720 by 1280 rect at the
        // origin gives height 1280 and width 720, passed to setPageSizes in that order.
        Rect size = LorsaviaApplication.getScreenBounds(activity);  
        setPageSizes(params, 
                size.bottom - size.top,
                size.right - size.left,
                context);
        
        op.url = buildUrl(context, ENDPOINT, docData.getUrl(), params);
        
        return op;
    }

    public static PageLinksOperation createForPageList(Context context, LorsaviaService service, 
        ServiceCallback delegate, DocumentMetadata docData, int curPage, 
        PageListSource pageListSource) {
        PageLinksOperation op = new PageLinksOperation(context, service, delegate);

        Map<String, String> params = op.getParams();
        params.put("startPage", "" + curPage);
        params.put("batchSize", "1");

        // Here the size comes from the page list rather than the screen, again passed height
        // first, then width.
        int width = pageListSource.getPageWidth();
        setPageSizes(params, 
                pageListSource.getPageHeight(),
                width,
                context);

        op.url = buildUrl(context, ENDPOINT, docData.getUrl(), params);

        return op;
    }
}
