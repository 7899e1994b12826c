/* Stand-in for the ETL server's failure. */
package org.pentaho.di.core.exception;

public class KettleException extends Exception {

  private static final long serialVersionUID = 1L;

  public KettleException(String message) {
    super(message);
  }

  public KettleException(String message, Throwable cause) {
    super(message, cause);
  }

  public KettleException(Throwable cause) {
    super(cause);
  }
}
