/*
 * Tracks a time-limited allowance: a duration, a cap on actions and a name. Callers set the public
 * timestamp and actionsTaken fields directly.
 */
package com.lorsavia.android.HealthDataManagement.util;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Countdown implements Externalizable {

  public long timestamp;
  public int actionsTaken;
  int durationMs;
  int maxActions;
  String name;

  public Countdown(int seconds, int maxActions, String name) {
    // Stored in milliseconds, so 90 seconds becomes 90000.
    this.durationMs = seconds * 1000;
    this.maxActions = maxActions;
    this.name = name;
  }

  public int getRemainingSeconds() {
    // With durationMs 90000 and 30500 ms elapsed since timestamp, this gives 59500 and returns 59;
    // past the deadline, integer division truncates toward zero, so -1500 gives -1.
    int remaining = (int)(durationMs - (System.currentTimeMillis() - timestamp));
    return remaining / 1000;
  }

  public int getMaxActions() {
    return maxActions;
  }

  public String getName() {
    return name;
  }

  @Override
  public void writeExternal(ObjectOutput objectOutput) throws IOException {
    // Only timestamp and actionsTaken are written; durationMs, maxActions and name are not restored
    // by readExternal.
    objectOutput.writeLong(timestamp);
    objectOutput.writeInt(actionsTaken);
  }

  @Override
  public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
    timestamp = objectInput.readLong();
    actionsTaken = objectInput.readInt();
  }
}
