/*
 * Covers start-up and crash reporting. The splash test runs the real start path against the server
 * and waits until the access-denied alert remains up. The crash test installs a recording handler
 * in the system's place, registers the app's crash handler over it, and raises three crashes by
 * hand. It then checks that all three were passed on but only two reports reached the server, with
 * the expected fields.
 */
package com.lorsavia.android.HealthDataManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.lorsavia.android.HealthDataManagement.activities.SplashActivity;
import com.lorsavia.android.HealthDataManagement.util.CrashHandler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher: the licence check runs, the licence server refuses, the splash ends on
 * access_denied. Crashes go to the server through the handler the application installs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void startEndsOnAccessDeniedThroughTheLicenceCheck() throws Exception {
        startServer(sampleData());
        bindService();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Waits for the first dialog, then lets the start path run on, so a later dialog or finish
        // would show up.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        settle(2000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(splash.get().getString(R.string.access_denied), message.getText().toString());
        // The splash stays open behind the alert instead of finishing.
        assertTrue(!splash.get().isFinishing());
    }

    /** A crash is reported with the app, OS and whole trace and passed on; a third on the same day is held back. */
    @Test
    public void crashesReachTheServerTwiceADayAndArePassedOnToTheSystem() throws Exception {
        startServer(sampleData());
        // The system's handler is there before the application installs its own, as on a device.
        // Under Robolectric there is none, and an earlier test's application already installed one.
        List<Throwable> passedOn = new ArrayList<>();
        // This recorder is the handler that the registered crash handler should pass each crash on
        // to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        Field previous = CrashHandler.class.getDeclaredField("defaultHandler");
        previous.setAccessible(true);
        // The static field is private, hence the reflection; clearing it drops the handler an
        // earlier test left.
        previous.set(null, null);
        CrashHandler.register(app()); // as LorsaviaApplication.onCreate does
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        for (int i = 1; i <= 3; i++) {
            // Each crash has a cause, so the short name and trace must name both exceptions.
            installed.uncaughtException(Thread.currentThread(), new IllegalStateException("crash " + i, new IOException("disk full")));
        }
        // Every crash is passed on, including the one not reported.
        assertEquals(3, passedOn.size());
        waitFor(() -> server.getBugReports().size() == 2);
        // Waits past the second report so that a third would have arrived by now.
        settle(500);
        assertEquals(2, server.getBugReports().size());
        Map<String, String> report = server.getBugReports().get(0);
        assertEquals(app().getPackageName(), report.get("appName"));
        assertEquals(app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName, report.get("appVersion"));
        assertEquals("Android", report.get("os"));
        assertEquals("EXCEPTION", report.get("bugReportType"));
        // The short name joins the exception's class and its cause's class.
        assertEquals("class java.lang.IllegalStateException caused by class java.io.IOException", report.get("shortName"));
        assertTrue(report.get("bugReport").contains("Caused by: java.io.IOException: disk full"));
        String traces = report.get("bugReport") + server.getBugReports().get(1).get("bugReport"); // sent in any order
        assertTrue(traces.contains("crash 1") && traces.contains("crash 2") && !traces.contains("crash 3"));
    }
}
