package com.lorsavia.android.HealthDataManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.json.ServiceRequest;
import com.lorsavia.android.HealthDataManagement.service.operation.ArticleOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.CollectionOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.DocumentOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.SearchOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.SubscriberOperation;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.SearchMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import org.codehaus.jackson.node.ObjectNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Operations submitted to the bound service, as the screens submit them, against the content
 * server stand-in started from a data file written here.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends AppTestSupport {
    private static final String DATA = "{'collection':{'collection':'t_lib','searchUrl':'/pages/search'},"
            + "'documents':[{'documentId':7,'url':'/pub/seven','title':'Seventh','shortTitle':'Sev',"
            + "'requiresSubscription':true,'articles':[{'articleId':'a1','title':'Sleep and memory',"
            + "'teaser':'t1','articleBody':'<p>Night shifts</p>'},{'articleId':'a2','title':'Walking',"
            + "'teaser':'t2','articleBody':'<p>Steps a day</p>'}]}],"
            + "'accounts':[{'email':'ann@example.com','subscriberId':'sub-ann','subscribed':true},"
            + "{'email':'max@example.com','subscriberId':'sub-max','deviceLimitReached':true}]}";

    /** Records what the service calls back, as a screen would. */
    static class Recorder implements ServiceCallback {
        WSBase loaded;
        WSBase failed;
        int kind;
        boolean called;

        @Override
        public void onItemLoaded(WSBase item, int requestId) {
            loaded = item;
            kind = requestId;
            called = true;
        }

        @Override
        public void onItemUpdated(WSBase item, int requestId) {
            failed = item;
            kind = requestId;
            called = true;
        }

        @Override
        public void onServiceConnected() {
        }

        @Override
        public void onServiceDisconnected() {
        }
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        startServer((ObjectNode) MAPPER.readTree(DATA.replace('\'', '"')));
        bindService();
        context = RuntimeEnvironment.getApplication();
    }

    private Recorder run(ServiceRequest op, Recorder recorder) {
        service.submitRequest(op, recorder);
        waitFor(() -> recorder.called);
        return recorder;
    }

    private DocumentMetadata document() {
        Recorder r = new Recorder();
        run(CollectionOperation.create(context, service, r), r);
        return ((CollectionMetadata) r.loaded).getDocuments().get(0);
    }

    @Test
    public void collectionHoldsTheDataFilesDocuments() {
        Recorder r = new Recorder();
        run(CollectionOperation.create(context, service, r), r);
        CollectionMetadata collection = (CollectionMetadata) r.loaded;
        assertEquals(2, r.kind);
        assertEquals("t_lib", collection.getCollection());
        DocumentMetadata doc = collection.getDocuments().get(0);
        assertEquals(7, doc.getDocumentId());
        assertEquals("/pub/seven", doc.getUrl());
        assertEquals("Sev", doc.getShortTitle());
        assertFalse(doc.isHasAccess());
        assertTrue(collection.getSearchUrl().startsWith("http://127.0.0.1:8765/pages/search"));
    }

    @Test
    public void articleListAndSingleArticle() {
        DocumentMetadata doc = document();
        Recorder list = new Recorder();
        run(ArticleOperation.create(context, service, list, doc), list);
        ArticlesMetadata articles = (ArticlesMetadata) list.loaded;
        assertEquals(5, list.kind);
        assertEquals(2, articles.getArticles().size());
        assertEquals("Walking", articles.getArticles().get(1).getTitle());

        Recorder one = new Recorder();
        run(ArticleOperation.createForArticle(context, service, one, doc, "a1", false), one);
        ArticlesMetadata single = (ArticlesMetadata) one.loaded;
        assertEquals(1, single.getArticles().size());
        assertEquals("Sleep and memory", single.getArticles().getFirst().getTitle());
        assertEquals("<p>Night shifts</p>", single.getArticles().getFirst().getArticleBody());
    }

    @Test
    public void searchAnswersWithSearchMetadata() {
        Recorder r = new Recorder();
        run(SearchOperation.create(context, service, r, document(), "steps"), r);
        assertEquals(6, r.kind);
        assertTrue(r.loaded instanceof SearchMetadata);
    }

    @Test
    public void signInSucceedsForAKnownEmailAndFailsOtherwise() {
        Recorder ok = new Recorder();
        run(SubscriberOperation.createWithEmail(context, service, ok, "ann@example.com", null), ok);
        SubscriberMetadata signedIn = (SubscriberMetadata) ok.loaded;
        assertEquals("success", signedIn.getStatus());
        assertEquals("sub-ann", signedIn.getSubscriberId());

        Recorder unknown = new Recorder();
        run(SubscriberOperation.createWithEmail(context, service, unknown, "bob@example.com", null), unknown);
        assertFalse("success".equals(unknown.loaded.getStatus()));

        Recorder limited = new Recorder();
        run(SubscriberOperation.createWithEmail(context, service, limited, "max@example.com", null), limited);
        assertTrue(limited.loaded.getMessage().contains("deviceLimitReached"));
    }

    @Test
    public void aFailedRequestCallsOnItemUpdated() {
        server.stop();
        server = null;
        Recorder r = new Recorder();
        run(CollectionOperation.create(context, service, r), r);
        assertNull(r.loaded);
        assertEquals(2, r.kind);
        assertEquals("com.lorsavia.error", r.failed.getStatus());
    }

    /** The collection's cache is plain text, the document's is encrypted: both are read back. */
    @Test
    public void cachedRepliesAreDeliveredWhenOffline() {
        assertEquals("Sev", document().getShortTitle());
        Recorder details = new Recorder();
        run(DocumentOperation.create(context, service, details, "/pub/seven", null), details);
        server.stop();
        server = null;
        setOffline(true);

        Recorder collection = new Recorder();
        run(CollectionOperation.create(context, service, collection), collection);
        assertEquals("Sev", ((CollectionMetadata) collection.loaded).getDocuments().get(0).getShortTitle());
        Recorder cachedDetails = new Recorder();
        run(DocumentOperation.create(context, service, cachedDetails, "/pub/seven", null), cachedDetails);
        assertEquals("Seventh", ((DocumentDetails) cachedDetails.loaded).getTitle());
    }

    /** Both request slots are taken by requests then cancelled: they must not call back, yet free their slots. */
    @Test
    public void cancelledRequestsNeverCallBackAndFreeTheirSlots() {
        Recorder cancelled = new Recorder();
        synchronized (server) { // the server answers nothing until both are cancelled
            service.submitRequest(CollectionOperation.create(context, service, cancelled), cancelled);
            service.submitRequest(CollectionOperation.create(context, service, cancelled), cancelled);
            service.cancelRequestsFor(cancelled);
        }
        Recorder later = new Recorder();
        service.submitRequest(CollectionOperation.create(context, service, later), later);
        waitFor(() -> later.called);
        settle(300);
        assertFalse(cancelled.called);
    }
}
