/* Stand-in for the ETL server's log channel: writes through commons-logging under its subject. */
package org.pentaho.di.core.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogChannel implements LogChannelInterface {

  private final Log log;

  public LogChannel(String subject) {
    log = LogFactory.getLog(subject);
  }

  public boolean isDebug() {
    return log.isDebugEnabled();
  }

  public void logBasic(String message) {
    log.info(message);
  }

  public void logDebug(String message) {
    log.debug(message);
  }

  public void logError(String message, Throwable e) {
    log.error(message, e);
  }
}
