/*
 * Builds requests for the article endpoint and turns its JSON replies into an ArticlesMetadata
 * holding a linked list of ArticleData. Callers use one of the two static factories, which
 * construct the operation, fill its parameter map and assign the URL; the reply later reaches
 * ArticleServiceHandler.parse. create asks for the articles of a document without their contents,
 * while createForArticle asks for one article by id and sets encryption by where the request came
 * from. The parser accepts either a wrapped list or a single wrapped article, and returns metadata
 * whose list may be empty or null.
 */
package com.lorsavia.android.HealthDataManagement.service.operation;

import android.content.Context;

import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.config.JsonServiceHandler;
import com.lorsavia.android.HealthDataManagement.service.json.JsonServiceOperation;
import com.lorsavia.android.HealthDataManagement.util.StringUtils;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.LinkedList;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

public class ArticleOperation extends JsonServiceOperation { 
    private static final String TAG = "ArticleOperation";
    
    private static final String ENDPOINT = "WSArticle.json";
    private static final String FEED_ENDPOINT = "WSFeed.json";
    
    private static final Class ARTICLES_METADATA_CLASS = com.lorsavia.webreader.view.data.response.ArticlesMetadata.class;
    
    /**
     * The handler is built here around the caller's callback, so both factories report through
     * that same delegate.
     */
    public ArticleOperation(Context context, LorsaviaService service, ServiceCallback delegate, DocumentMetadata dMeta) {
        super(service, 5);
        this.handler = new ArticleServiceHandler(delegate);
    }

    public static ArticleOperation create(Context context, LorsaviaService service, 
        ServiceCallback delegate, DocumentMetadata dMeta) {
        
        ArticleOperation op = new ArticleOperation(context, service, delegate, dMeta);
        
        // getParams gives the operation's own map, and the values put into it are then handed to
        // buildUrl with the endpoint and document URL.
        Map<String, String> params = op.getParams();
        // Don't get the article contents at this time
        params.put("includeContents", "false");
        // Without document metadata the URL has only the default parameters, so
        // includeContents=false is not sent.
        if (dMeta != null) {
            op.url = buildUrl(context, ENDPOINT, dMeta.getUrl(), params);
        } else {
            op.url = buildUrl(context, ENDPOINT, null, null);
        }
        return op;
    }

    
    public static ArticleOperation createForArticle(Context context, LorsaviaService service, 
        ServiceCallback delegate, DocumentMetadata dMeta, String guid, boolean fromFeedView) {
        
        ArticleOperation op = new ArticleOperation(context, service, delegate, dMeta);
        
        Map<String, String> params = op.getParams();
        
        // if they passed in a null guid make sure we 
        // don't send the literal parameter "null" to the server.
        if (guid != null) {
            params.put("articleId", guid);
        }        
        
        if (dMeta != null) {
            op.url = buildUrl(context, ENDPOINT, dMeta.getUrl(), params);
        } else {
            // The parameter map is passed even when dMeta is null, so articleId still reaches
            // buildUrl in that case, unlike create.
            op.url = buildUrl(context, ENDPOINT, null, params);
        }
        
        // Requests opened from the feed view are built unencrypted; when fromFeedView is false the
        // operation gets setEncrypted(true).
        op.setEncrypted(!fromFeedView);
        
        return op;
    }
    
    /**
     * Parses either a linked list of articles or a single ArticleData object.
     */
    static class ArticleServiceHandler extends JsonServiceHandler
    {
        public ArticleServiceHandler(ServiceCallback delegate) {
            super(delegate, ArticlesMetadata.class);
        }
        
        /**
         * Chooses the shape by an exact text prefix: a reply such as {"linked-list":[...]} is read
         * as a map of string to LinkedList<ArticleData>, anything else as a map of string to one
         * ArticleData under "ArticleData". Leading whitespace or a different first key sends the
         * text down the single-article path.
         */
        @Override
        public WSBase parse(String response, ObjectMapper mapper) throws Exception{
            
            LinkedList<ArticleData> articles = null;
            
            if (response.startsWith("{\"linked-list\"")) {
                JavaType contentType = TypeFactory.collectionType(LinkedList.class,
                        ArticleData.class);
                JavaType type = TypeFactory.mapType(Map.class, 
                        TypeFactory.fastSimpleType(String.class), contentType);
                
                Map<String, LinkedList<ArticleData>> articlesMap = mapper.readValue(response, type);
                // If the key is absent the list stays null, and setArticles receives that null.
                articles = articlesMap.get("linked-list");
            } else {
                JavaType articleJavaType = TypeFactory.type(ArticleData.class);

                JavaType type = TypeFactory.mapType(Map.class, 
                        TypeFactory.fastSimpleType(String.class), articleJavaType);
                
                Map<String, ArticleData> articleMap = mapper.readValue(response, type);
                // The single-article path starts from an empty list, so a reply without an
                // ArticleData entry yields an empty list rather than null.
                articles = new LinkedList<ArticleData>();
                ArticleData ad = articleMap.get("ArticleData");
                if (ad != null) {

                    // encode the numeric entities in the article body
                    if (ad.getArticleBody() != null) {
                        // Only the single-article path re-encodes numeric entities in the body;
                        // articles from the list path pass through unchanged.
                        ad.setArticleBody(StringUtils.encodeNumericEntities(ad.getArticleBody()));
                    }
                    articles.add(ad);
                }
            }            
            
            // A fresh ArticlesMetadata is built here, so the articles list is the only field this
            // parser sets on the result.
            ArticlesMetadata articlesMetadata = new ArticlesMetadata();
            articlesMetadata.setArticles(articles);     
            
            return articlesMetadata;
        }
        
    }
}
