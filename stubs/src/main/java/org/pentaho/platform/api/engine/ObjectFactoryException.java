/* Stand-in for the BI host platform's object factory failure. */
package org.pentaho.platform.api.engine;

public class ObjectFactoryException extends Exception {

  private static final long serialVersionUID = 1L;

  public ObjectFactoryException(String message, Throwable cause) {
    super(message, cause);
  }
}
