/*
 * Requests the collection description for this phone from the collection endpoint and parses it
 * into CollectionMetadata. Every successful parse, whether of a network reply or of the cached
 * text read by fetchCollection, also stores the collection and subscriber id on the application
 * singleton and saves its state. fetchCollection lets callers parse the cached reply directly and
 * get the result back.
 */
package com.lorsavia.android.HealthDataManagement.service.operation;

import android.content.Context;

import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.lorsavia.android.HealthDataManagement.auth.AccessChecker;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.JsonServiceHandler;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class CollectionOperation extends JsonServiceOperation {
    private static final String TAG = "CollectionOperation";
    
    private static final String ENDPOINT = "WSCollection.json";
    
    private static final Class<CollectionMetadata> COLLECTION_METADATA_CLASS = CollectionMetadata.class;
    
    public CollectionOperation(Context context, LorsaviaService service, ServiceCallback delegate) {
        super(service, 2);
        this.handler = new CollectionServiceHandler(delegate, COLLECTION_METADATA_CLASS);
        setCacheable(false);
    }
    
    public static CollectionOperation create(Context context, LorsaviaService service, 
            ServiceCallback delegate) {
        CollectionOperation op = new CollectionOperation(context, service, delegate);
        
        Map<String, String> params = op.getParams();
        params.put("phoneId", AccessChecker.getPhoneId());
        
        op.url = buildUrl(context, ENDPOINT, null, params);
        
        return op;
    }
 
    /**
     * Parses the cached WSCollection response, creating the request first if there is none yet.
     * 
     * @return the collection metadata, or null if nothing could be read
     */
    public CollectionMetadata fetchCollection() {
        try {
            // Created lazily so readCache has a request to read from; it uses the current url and
            // cache duration, so url must already be set, as create does.
            if (this.request == null) {
                this.request = super.createRequest(this.url, getCacheDuration());
            }
            String response = super.readCache();
            
            if (response != null) {
                // The cast holds because the constructor installs a CollectionServiceHandler, so
                // this parse also updates the application state.
                JsonServiceHandler jsonHandler = (JsonServiceHandler) handler;
                WSBase metadata = jsonHandler.parse(response, JsonServiceHandler.mapper); 
                return (CollectionMetadata) metadata;
            }
        } catch (Exception e1) {
            // Any exception, including a ClassCastException when the parsed value is not
            // CollectionMetadata, ends here and the method returns null, the same as an empty
            // cache.
            e1.printStackTrace();
        } 
        return null;
    }
    
    class CollectionServiceHandler extends JsonServiceHandler {        
        public CollectionServiceHandler(ServiceCallback delegate, Class<CollectionMetadata> metadata) {
            super(delegate, metadata);
        }
        
        /**
         * Lets the base class map the JSON, then copies the result onto the application:
         * collection first, then subscriber id, then saveState so both are persisted together.
         * Results of any other type are returned unchanged and not stored.
         */
        @Override
        public WSBase parse(String response, ObjectMapper mapper) throws Exception { 
            WSBase retVal = super.parse(response, mapper);
            
            // Store the collection info from the server on the application
            if (retVal != null && retVal instanceof CollectionMetadata) {
                LorsaviaApplication app = LorsaviaApplication.getInstance();
                
                app.setCollection((CollectionMetadata) retVal);
                app.setSubscriberId(((CollectionMetadata) retVal).getSubscriberId());
                app.saveState();
            }
            
            return retVal;
        }
    }
    
}
