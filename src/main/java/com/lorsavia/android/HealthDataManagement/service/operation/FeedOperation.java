/*
 * Requests the list of feeds from the feed endpoint and parses the reply into FeedMetadata. The
 * two factories differ only in whether a batchSize parameter is sent. The constructor turns off
 * retrying and caching for every instance. FeedServiceHandler reads the reply as a map whose
 * "linked-list" entry holds the FeedData objects, with a fixed pattern for their dates.
 */
package com.lorsavia.android.HealthDataManagement.service.operation;

import android.content.Context;

import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.JsonServiceHandler;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.cms.data.FeedData;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

public class FeedOperation extends JsonServiceOperation {  
    private static final String TAG = "FeedOperation";
    
    private static final String ENDPOINT = "WSFeed.json";
    
    public FeedOperation(Context context, LorsaviaService service, ServiceCallback delegate) {
        super(service, 3);
        this.handler = new FeedServiceHandler(delegate);
        setRetryable(false);
        setCacheable(false);
    }
    
    public static FeedOperation create(Context context, LorsaviaService service, ServiceCallback delegate) {
        FeedOperation op = new FeedOperation(context, service, delegate);
        
        // Only the default parameters are sent, so the request carries no batchSize.
        op.url = buildUrl(context, ENDPOINT, null, null);
        
        return op;
    }

    public static FeedOperation createWithBatchSize(Context context, LorsaviaService service,
            ServiceCallback delegate, int batchSize) {
        FeedOperation op = new FeedOperation(context, service, delegate);
        Map<String, String> params = op.getParams();
        // The size is sent as its decimal text, e.g. 20 becomes "20"; zero or negative values are
        // sent unchecked.
        params.put("batchSize", "" + batchSize);
        op.url = buildUrl(context, ENDPOINT, null, params);
        
        return op;
    }
    
    static class FeedServiceHandler extends JsonServiceHandler
    {
        /**
         * Dates in the reply carry a four-digit year, month and day, a 24-hour time, and a
         * fraction of a second after the dot.
         */
        private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";
        
        public FeedServiceHandler(ServiceCallback delegate) {
            super(delegate, FeedMetadata.class);
        }
        
        /**
         * The reply must be an object keyed by "linked-list"; a missing key leaves the feed list
         * null.
         */
        @Override
        public WSBase parse(String response, ObjectMapper mapper) throws Exception{
            
            LinkedList<FeedData> feeds = null;
            
            JavaType contentType = TypeFactory.collectionType(LinkedList.class,
                    FeedData.class);
            JavaType type = TypeFactory.mapType(Map.class, TypeFactory.fastSimpleType(String.class), contentType);

            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            // The format is set on the mapper passed in, before readValue, so it applies to this
            // parse and also to later reads that share that mapper.
            mapper.getDeserializationConfig().setDateFormat(dateFormat);
            Map<String, LinkedList<FeedData>> feedsMap = mapper.readValue(response, type);
            feeds = feedsMap.get("linked-list");
            
            FeedMetadata feedMetadata = new FeedMetadata();
            feedMetadata.setFeeds(feeds);
            
            return feedMetadata;
        }
        
    }
}
