/* Stand-in for the BI host platform's simple logger: writes through commons-logging under the caller's class. */
package org.pentaho.platform.util.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.ILogger;

public class SimpleLogger implements ILogger {

  private final Log log;

  public SimpleLogger(Object caller) {
    log = LogFactory.getLog(caller instanceof Class ? (Class<?>) caller : caller.getClass());
  }

  public void debug(String message) {
    log.debug(message);
  }

  public void info(String message) {
    log.info(message);
  }

  public void warn(String message) {
    log.warn(message);
  }

  public void error(String message) {
    log.error(message);
  }

  public void error(String message, Throwable error) {
    log.error(message, error);
  }
}
