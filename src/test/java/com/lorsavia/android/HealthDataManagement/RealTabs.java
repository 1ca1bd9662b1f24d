/*
 * Tab-screen tests can run the real tab framework through these shadows. The empty shadows for
 * TabHost, TabSpec, TabActivity and ActivityGroup override nothing, so every call reaches the
 * framework's own methods. The LocalActivityManager shadow builds each tab's activity with a
 * Robolectric controller. TabHost asks startActivity for a tab's window; the shadow keeps one
 * controller per tab id and the current id, and the getters read that state back.
 */
package com.lorsavia.android.HealthDataManagement;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part of a tab screen under Robolectric: the framework's own TabHost, TabSpec and
 * TabActivity code runs (Robolectric's shadows of them add no tab indicators), and each tab's
 * activity is started the way the system's LocalActivityManager would, created and resumed
 * without a window of its own, so its content goes into the tab host. Registered for every test
 * in robolectric.properties.
 */
public class RealTabs {

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    /**
     * Extending ShadowActivity keeps the plain activity behaviour; TabsAndLibraryTest builds on
     * this class to change how dialogs are shown.
     */
    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivity {
    }

    @Implements(ActivityGroup.class)
    public static class Group extends ShadowActivity {
    }

    @Implements(LocalActivityManager.class)
    public static class Activities {
        /**
         * One controller per tab id, kept for the manager's lifetime; nothing here finishes or
         * destroys a tab activity.
         */
        private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
        private String currentId;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws Exception {
            ActivityController<? extends Activity> controller = started.get(id);
            if (controller == null) {
                // The activity class comes from the intent's explicit component. An intent without
                // one, or one naming a class that cannot be loaded, throws out of this method.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
                started.put(id, controller);
            } else if (!id.equals(currentId)) {
                // Selecting the current tab again does not resume it a second time.
                controller.resume();
            }
            // The new tab is resumed before the old one is paused. On the first call currentId is
            // null, so nothing is paused.
            if (currentId != null && !id.equals(currentId) && started.containsKey(currentId)) {
                started.get(currentId).pause();
            }
            currentId = id;
            // TabHost's intent content strategy takes this window's decor view as the tab's
            // content.
            return controller.get().getWindow();
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<? extends Activity> controller = started.get(id);
            // An id never started gives null; so does getCurrentActivity before any tab has been
            // started.
            return controller == null ? null : controller.get();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return getActivity(currentId);
        }

        @Implementation
        protected String getCurrentId() {
            return currentId;
        }

        /**
         * The host's lifecycle is not passed on, so tab activities stay in whatever state
         * startActivity left them.
         */
        @Implementation
        protected void dispatchResume() {
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
        }

        @Implementation
        protected void dispatchStop() {
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
        }

        @Implementation
        protected void dispatchCreate(android.os.Bundle state) {
        }
    }
}
