/* Stand-in for the BI host platform's access refusal. */
package org.pentaho.platform.api.engine;

public class PentahoAccessControlException extends Exception {

  private static final long serialVersionUID = 1L;

  public PentahoAccessControlException(String message) {
    super(message);
  }
}
