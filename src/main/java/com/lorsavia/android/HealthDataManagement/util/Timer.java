/*
 * Measures wall-clock seconds between start() and finish(), and starts as soon as it is
 * constructed. start() is ignored while the timer runs. finish() stores the elapsed time, or 0
 * when the start time is missing, and leaves an earlier result unchanged if the timer is not
 * running.
 */
package com.lorsavia.android.HealthDataManagement.util;

import java.util.Date;

public class Timer {

  private static final String TAG = "Timer";
  Class ownerClass;
  Long startTime;
  Float elapsedSeconds;
  boolean running = false;

  public Timer() {
    DebugLog.debug(TAG, "constructor");
    start();
  }

  public void start() {
    if (running) {
      DebugLog.warning(TAG, "start: timer is already running");
    }
    else {
      DebugLog.debug(TAG, "start " + this);
      running = true;
      // Clears the previous result so a stale value isn't read while the timer runs.
      elapsedSeconds = null;
      startTime = new Date().getTime();
    }
  }

  protected void finish() {
    if (running) {
      DebugLog.debug(TAG, "finish " + this);
      running = false;
      if (startTime != null && startTime > 0) {
        long finishTime = new Date().getTime();
        // Float division keeps fractions: 2500 ms gives 2.5.
        elapsedSeconds = (finishTime - startTime) / 1000f;
      }
      else {
        DebugLog.error(TAG, "finish: missing start time");
        elapsedSeconds = 0f;
      }
    }
    else {
      DebugLog.warning(TAG, "finish: timer is not running");
    }
  }
}
