/*
 * Submits collection and document operations to the bound service and records each callback. A
 * small data file feeds the server. The online calls write the caches that the offline calls later
 * read. Separate tests check that a failed cache write after delivery raises no error, and that
 * cancelled requests never call back yet release their capacity.
 */
package com.lorsavia.android.HealthDataManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.json.BaseServiceOperation;
import com.lorsavia.android.HealthDataManagement.service.json.ServiceRequest;
import com.lorsavia.android.HealthDataManagement.service.operation.CollectionOperation;
import com.lorsavia.android.HealthDataManagement.service.operation.DocumentOperation;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.io.File;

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
    /**
     * Single quotes keep the JSON readable in Java; setUp swaps them for double quotes before
     * parsing. Document 7's url is the one the document operations request.
     */
    private static final String DATA = "{'collection':{'collection':'t_lib'},"
            + "'documents':[{'documentId':7,'url':'/pub/seven','title':'Seventh','shortTitle':'Sev',"
            + "'requiresSubscription':true}]}";

    /** Records what the service calls back, as a screen would. */
    static class Recorder implements ServiceCallback {
        /**
         * Holds the last item delivered, or null if only an update arrived.
         */
        WSBase loaded;
        boolean called;
        boolean failed;

        @Override
        public void onItemLoaded(WSBase item, int requestId) {
            loaded = item;
            called = true;
        }

        @Override
        public void onItemUpdated(WSBase item, int requestId) {
            // An update callback counts as a failure here; the tests expect only onItemLoaded.
            called = true;
            failed = true;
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
        // Waits for either callback, so callers still check which one arrived.
        waitFor(() -> recorder.called);
        return recorder;
    }

    private DocumentMetadata document() {
        Recorder r = new Recorder();
        run(CollectionOperation.create(context, service, r), r);
        // The cast assumes the collection loaded successfully.
        return ((CollectionMetadata) r.loaded).getDocuments().get(0);
    }

    /** The collection's cache is plain text, the document's is encrypted: both are read back. */
    @Test
    public void cachedRepliesAreDeliveredWhenOffline() {
        assertEquals("Sev", document().getShortTitle());
        Recorder details = new Recorder();
        // This online request writes the document cache that the offline request below must find.
        run(DocumentOperation.create(context, service, details, "/pub/seven", null), details);
        server.stop();
        server = null;
        // The server is stopped as well as marked offline, so the replies below can only come from
        // the caches.
        setOffline(true);

        Recorder collection = new Recorder();
        run(CollectionOperation.create(context, service, collection), collection);
        assertEquals("Sev", ((CollectionMetadata) collection.loaded).getDocuments().get(0).getShortTitle());
        Recorder cachedDetails = new Recorder();
        run(DocumentOperation.create(context, service, cachedDetails, "/pub/seven", null), cachedDetails);
        assertEquals("Seventh", ((DocumentDetails) cachedDetails.loaded).getTitle());
    }

    /** A reply whose cache file cannot be written (a folder stands in its place) is delivered, and no error follows. */
    @Test
    public void aCacheWriteFailureAfterDeliveryReportsNoError() {
        Recorder recorder = new Recorder();
        CollectionOperation op = CollectionOperation.create(context, service, recorder);
        // A directory at the cache file's path makes the later file write fail. assertTrue also
        // proves the path did not already exist.
        assertTrue(new File(BaseServiceOperation.cachePath(op.getUrl(), op.getFileName())).mkdirs());
        run(op, recorder);
        // Gives the failed write time to report before failed is checked.
        settle(300);
        assertEquals("Sev", ((CollectionMetadata) recorder.loaded).getDocuments().get(0).getShortTitle());
        assertFalse(recorder.failed);
    }

    /** Both request slots are taken by requests then cancelled: they must not call back, yet free their slots. */
    @Test
    public void cancelledRequestsNeverCallBackAndFreeTheirSlots() {
        Recorder cancelled = new Recorder();
        synchronized (server) { // the server answers nothing until both are cancelled
            service.submitRequest(CollectionOperation.create(context, service, cancelled), cancelled);
            // Both requests share one recorder, so the one cancelRequestsFor call covers both.
            service.submitRequest(CollectionOperation.create(context, service, cancelled), cancelled);
            service.cancelRequestsFor(cancelled);
        }
        Recorder later = new Recorder();
        // If the cancelled requests had kept their slots, this request would never run and the
        // wait would fail.
        service.submitRequest(CollectionOperation.create(context, service, later), later);
        waitFor(() -> later.called);
        // Leaves time for any late callback from a cancelled request to arrive before asserting it
        // never came.
        settle(300);
        assertFalse(cancelled.called);
    }
}
