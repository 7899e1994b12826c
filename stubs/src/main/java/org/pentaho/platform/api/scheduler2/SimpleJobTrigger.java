/* Stand-in for the BI host platform's simple trigger: start, end, repeat count (-1 for ever) and interval. */
package org.pentaho.platform.api.scheduler2;

import java.util.Date;

public class SimpleJobTrigger {

  private final Date startTime;
  private final Date endTime;
  private final int repeatCount;
  private final long repeatIntervalSeconds;

  public SimpleJobTrigger(Date startTime, Date endTime, int repeatCount, long repeatIntervalSeconds) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.repeatCount = repeatCount;
    this.repeatIntervalSeconds = repeatIntervalSeconds;
  }

  public Date getStartTime() {
    return startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public int getRepeatCount() {
    return repeatCount;
  }

  public long getRepeatInterval() {
    return repeatIntervalSeconds;
  }
}
