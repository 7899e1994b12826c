/* Stand-in for the BI host platform's audit failure. */
package org.pentaho.platform.api.engine;

public class AuditException extends Exception {

  private static final long serialVersionUID = 1L;

  public AuditException(String message, Throwable cause) {
    super(message, cause);
  }
}
