/* Stand-in for the BI host platform's static logger: writes through commons-logging under the caller's class. */
package org.pentaho.platform.util.logging;

import org.apache.commons.logging.LogFactory;

public class Logger {

  private static org.apache.commons.logging.Log log(Object caller) {
    return LogFactory.getLog(caller instanceof Class ? (Class<?>) caller : caller == null ? Logger.class : caller.getClass());
  }

  public static void error(Object caller, String message) {
    log(caller).error(message);
  }

  public static void error(Object caller, String message, Throwable t) {
    log(caller).error(message, t);
  }
}
