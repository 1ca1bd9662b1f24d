// Stand-in for the Webtrends analytics SDK's data collector, which no package registry serves.
// It sends nothing over the network: it records each event it is given in the Android log.
package com.webtrends.mobile.analytics;

import android.util.Log;

import java.util.Arrays;
import java.util.Map;

/** Stand-in analytics collector: logs every event it is given. */
public class WebtrendsDataCollector {
    private static final String TAG = "WebtrendsStandIn";
    private static WebtrendsDataCollector instance;

    public static synchronized WebtrendsDataCollector getInstance() {
        if (instance == null) {
            instance = new WebtrendsDataCollector();
        }
        return instance;
    }

    public void onActivityStart(String eventPath, Map<String, String> customData)
            throws IllegalWebtrendsParameterValueException {
        record("activityStart", eventPath, null, null, customData, "");
    }

    public void onButtonClick(String eventPath, String eventDesc, String eventType, Map<String, String> customData)
            throws IllegalWebtrendsParameterValueException {
        record("buttonClick", eventPath, eventDesc, eventType, customData, "");
    }

    public void onScreenView(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
            String contentGroup) throws IllegalWebtrendsParameterValueException {
        record("screenView", eventPath, eventDesc, eventType, customData, " contentGroup=" + contentGroup);
    }

    public void onSearchEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
            String searchPhrase, String searchResult) throws IllegalWebtrendsParameterValueException {
        record("search", eventPath, eventDesc, eventType, customData,
                " phrase=" + searchPhrase + " result=" + searchResult);
    }

    public void onAdImpressionEvent(String eventPath, String eventDesc, String eventType,
            Map<String, String> customData, String[] adNames) throws IllegalWebtrendsParameterValueException {
        record("adImpression", eventPath, eventDesc, eventType, customData, " ads=" + Arrays.toString(adNames));
    }

    public void onCustomEvent(String eventPath, String eventDesc, Map<String, String> customData)
            throws IllegalWebtrendsParameterValueException {
        record("custom", eventPath, eventDesc, null, customData, "");
    }

    public void onMediaEvent(String eventPath, String eventDesc, String eventType, Map<String, String> customData,
            String contentGroup, String mediaName, String mediaType, String mediaEventType)
            throws IllegalWebtrendsParameterValueException {
        record("media", eventPath, eventDesc, eventType, customData, " contentGroup=" + contentGroup
                + " media=" + mediaName + " mediaType=" + mediaType + " mediaEvent=" + mediaEventType);
    }

    private void record(String kind, String eventPath, String eventDesc, String eventType,
            Map<String, String> customData, String extra) throws IllegalWebtrendsParameterValueException {
        if (eventPath == null || eventPath.length() == 0) {
            throw new IllegalWebtrendsParameterValueException(kind + " event without an event path");
        }
        Log.i(TAG, kind + " path=" + eventPath + " desc=" + eventDesc + " type=" + eventType
                + " data=" + customData + extra);
    }
}
