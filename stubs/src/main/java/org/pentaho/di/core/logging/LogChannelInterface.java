/* Stand-in for the ETL server's log channel interface. */
package org.pentaho.di.core.logging;

public interface LogChannelInterface {

  boolean isDebug();

  void logBasic(String message);

  void logDebug(String message);

  void logError(String message, Throwable e);
}
