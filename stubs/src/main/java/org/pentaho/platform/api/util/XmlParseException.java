/* Stand-in for the BI host platform's XML parse failure. */
package org.pentaho.platform.api.util;

public class XmlParseException extends Exception {

  private static final long serialVersionUID = 1L;

  public XmlParseException(String message, Throwable cause) {
    super(message, cause);
  }
}
