/* Stand-in for the BI host platform's scheduler failure. */
package org.pentaho.platform.api.scheduler2;

public class SchedulerException extends Exception {

  private static final long serialVersionUID = 1L;

  public SchedulerException(Throwable cause) {
    super(cause);
  }
}
