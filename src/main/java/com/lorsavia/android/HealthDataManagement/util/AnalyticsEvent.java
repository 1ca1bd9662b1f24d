/*
 * Builds a timed WebTrends custom event. The inherited Timer starts when the object is
 * constructed, and the constructor also fills a shared params map with the device, device-type and
 * store values. Package-level setters add more entries to that same map and return it. finish()
 * stops the timer and caps the elapsed time. It then replaces params with a new map holding only
 * the device keys, the time, a fixed "WT.dl" and the names from getFieldNames(), and sends the
 * event only if the elapsed time is positive.
 */
package com.lorsavia.android.HealthDataManagement.util;

import com.lorsavia.android.HealthDataManagement.LorsaviaApplication;
import com.webtrends.mobile.analytics.IllegalWebtrendsParameterValueException;
import com.webtrends.mobile.analytics.WebtrendsDataCollector;

import java.util.HashMap;
import java.util.Map;

/**
 * Generate a WebTrends Customevent
 */
public class AnalyticsEvent extends Timer {

  private static final String EVENT_NAME = "WTEvent";
  /**
   * Empty by default, so finish() copies no extra fields unless a subclass overrides
   * getFieldNames().
   */
  private static String[] trackedFields = new String[]{};
  String category, action, label, extra, detail;
  Map<String, String> params;

  protected AnalyticsEvent() {
    super();
    params = new HashMap<String, String>();
    params.put("WT.z_device", "Android");
    params.put("WT.z_device_type", LorsaviaApplication.isTablet() ? "Tablet" : "Phone");
    params.put("WT.z_store", LorsaviaApplication.isAmazonStore() ? "Amazon" : "Google");
  }

  public AnalyticsEvent(String category, String action, Class ownerClass) {
    this();
    this.category = category;
    this.action = action;
    this.ownerClass = ownerClass;
  }

  /**
   * The content group is recorded only when a view name is given too; a null documentView leaves
   * both keys unset.
   */
  Map<String,String> setPageNames(final String documentView, final String documentName) {
    if (documentView != null) {
      params.put("WT.cg_n", documentView);
      if (documentName != null) {
        setContentGroup(documentName);
      }
    }
    return params;
  }

  Map<String,String> setViewType(String viewType) {
    params.put("WT.z_vt", viewType);
    params.put("WT.z_view", "1");
    return params;
  }

  Map<String, String> setClipName(final String clipName) {
    params.put("WT.clip_n", clipName);
    return params;
  }

  Map<String, String> setContentGroup(final String contentGroup) {
    params.put("WT.cg_s", contentGroup);
    return params;
  }

  Map<String, String> setSource(final String viewHierarchy, final String origin, final String clicked) {
    // The three parts are joined with " - ", so "home", "list", "item" become "home - list -
    // item"; a null part shows up as the text "null".
    params.put("WT.z_source", viewHierarchy + " - " + origin + " - " + clicked);
    return params;
  }

  Map<String, String> addParam(String name, String value) {
    params.put(name, value);
    return params;
  }

  /*
   * Readable summary of the timer state and the event parameters
   */
  String describe() {
    // Timer fields and event fields are joined with " : ", then every parameter is appended as
    // name=>value in HashMap iteration order, which is unspecified.
    StringBuilder sb = new StringBuilder();
    sb.append(running).append(" : ");
    sb.append(startTime).append(" : ");
    sb.append(elapsedSeconds).append(" : ");
    sb.append(ownerClass).append(" : ");
    sb.append(category).append(" : ");
    sb.append(action).append(" : ");
    sb.append(label).append(" : ");
    for (String name : params.keySet()) {
      sb.append(" ").append(name).append("=>").append(params.get(name));
    }
    return sb.toString();
  }

  @Override
  public void finish() {
    super.finish();

    // limit max time to no more than 5 minutes
    elapsedSeconds = Math.min(5 * 60, elapsedSeconds);

    // now, make sure we're passing in proper params
    Map<String, String> goodParams = new HashMap<String, String>();
    goodParams.put("WT.dl", "999");
    // Float concatenation gives text such as "12.5".
    goodParams.put("WT.z_time", "" + elapsedSeconds);
    goodParams.put("WT.z_device", params.get("WT.z_device"));
    goodParams.put("WT.z_device_type", params.get("WT.z_device_type"));
    goodParams.put("WT.z_store", params.get("WT.z_store"));

    // Only names returned here carry over; anything added through the setters or addParam but not
    // listed is dropped when params is replaced below.
    for (String name : getFieldNames()) {
      String value = params.get(name);
      if (value != null) {
        goodParams.put(name, value);
      } else {
        DebugLog.warning(EVENT_NAME, "field not defined: " + name);
      }
    }

    params = goodParams;
    // Timer sets the elapsed time to 0 when the start time was missing, and a zero delta
    // suppresses the call.
    if (elapsedSeconds > 0) {
      sendImmediately();
    } else {
        DebugLog.warning(EVENT_NAME, "Not making call, because delta is 0");
    }
  }

  /**
   * Send the WebTrends custom event
   */
  public void send() {
    // Makes the same collector call as sendImmediately(); a rejected parameter value is logged,
    // not rethrown.
    try {
      WebtrendsDataCollector.getInstance().onCustomEvent(category, action, params);
    } catch (IllegalWebtrendsParameterValueException ex) {
      DebugLog.error("WTEvent", ex.getMessage());
    }
  }

  /**
   * Send the WebTrends custom event
   */
  public void sendImmediately() {
    try {
      WebtrendsDataCollector.getInstance().onCustomEvent(category, action, params);
    } catch (IllegalWebtrendsParameterValueException ex) {
      DebugLog.error("WTEvent", ex.getMessage());
    }
  }

  /*
   * names of the parameters passed on when the event finishes
   */
  public String[] getFieldNames() {
    return trackedFields;
  }

}
