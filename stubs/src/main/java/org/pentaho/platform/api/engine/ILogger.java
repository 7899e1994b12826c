/* Stand-in for the BI host platform's logger interface. */
package org.pentaho.platform.api.engine;

public interface ILogger {

  void debug(String message);

  void info(String message);

  void warn(String message);

  void error(String message);

  void error(String message, Throwable error);
}
