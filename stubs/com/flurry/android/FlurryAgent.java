// Stand-in for the Flurry analytics SDK's agent, which no package registry serves. It sends
// nothing over the network: it records sessions and events in the Android log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Stand-in analytics agent: logs session starts and ends and every event it is given. */
public final class FlurryAgent {
    private static final String TAG = "FlurryStandIn";

    private FlurryAgent() {
    }

    /**
     * apiKey is ignored, whereas the SDK sends the session under that key.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session start " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end " + context.getClass().getSimpleName());
    }

    public static void onEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event " + eventId + " " + parameters);
    }
}
