/*
 * Provides the host-side setup shared by the Robolectric tests. It serves a JSON document from a
 * local content server on port 8765, registers the binder of the app's LorsaviaService so
 * activities that bind to it connect, switches connectivity on and off, and pumps the main looper
 * either until a condition holds or for a fixed time. Tests call startServer and then bindService
 * before building any activity. The server field keeps the one server per test so that stopServer
 * can shut it down afterwards. Small helpers read texts and the intents of started activities.
 */
package com.lorsavia.android.HealthDataManagement;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;

import contentserver.ContentServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the host does for a run: the content server stand-in on the port strings.xml names, the
 * app's own service bound when an activity asks for it, and the main looper driven.
 */
public abstract class AppTestSupport {
    /**
     * One shared Jackson 1 mapper is used both to read the sample data and to write the served
     * file.
     */
    protected static final ObjectMapper MAPPER = new ObjectMapper();
    protected ContentServer server;
    protected LorsaviaService service;

    /** The shipped sample data, for a test to add its accounts or purchases to. */
    protected static ObjectNode sampleData() throws Exception {
        // Each call reads the file anew, so a test can change the returned tree without affecting
        // other tests. The path is relative to the working directory.
        return (ObjectNode) MAPPER.readTree(new File("stubs/contentserver/sample-content.json"));
    }

    protected void startServer(ObjectNode data) throws Exception {
        // ContentServer.start takes a file, so the possibly edited tree is written to a temporary
        // file first. deleteOnExit removes that file when the JVM ends.
        File file = File.createTempFile("content", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), MAPPER.writeValueAsString(data).getBytes(StandardCharsets.UTF_8));
        server = ContentServer.start(file, 8765);
    }

    /** Registers the binder of the app's own service, as the host does for a bindService. */
    protected LorsaviaService bindService() {
        Context app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs its onCreate. The instance is kept in the
        // field so a test can reach the very service the app binds to.
        service = Robolectric.setupService(LorsaviaService.class);
        // Maps the service's component name to its binder, so a bindService call from the app for
        // that component connects to this instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, LorsaviaService.class), service.onBind(new Intent()));
        return service;
    }

    protected static void setOffline(boolean offline) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the app finds no connection; otherwise it sees a connected
        // Wi-Fi network.
        if (offline) {
            shadowOf(cm).setActiveNetworkInfo(null);
        } else {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each idle, so one that already holds returns at once.
        // Otherwise the loop fails once 10 s of real time have passed.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives background threads, such as requests to the server, time to
                // finish before the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for a while, for work with nothing to wait on. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Keeps idling for the full time even when nothing is queued. A millis of zero or less
        // returns at once.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static LorsaviaApplication app() {
        // The cast assumes the test application is the app's LorsaviaApplication.
        return (LorsaviaApplication) RuntimeEnvironment.getApplication();
    }

    /** The next activity the app started, as the system records it. */
    protected static Intent nextStarted() {
        // Each call removes the intent it returns from the recorded queue and returns null once
        // the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static String text(View view) {
        // Throws ClassCastException for a view that is not a TextView.
        return ((TextView) view).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    protected static String message(Dialog dialog) {
        return text(dialog.findViewById(android.R.id.message));
    }

    @After
    public void stopServer() {
        // A test that never started a server leaves the field null, and the null check skips the
        // stop for it.
        if (server != null) {
            server.stop();
        }
    }
}
