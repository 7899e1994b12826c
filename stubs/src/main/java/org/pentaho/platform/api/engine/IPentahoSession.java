/* Stand-in for the BI host platform's user session: name, attributes and authentication state. */
package org.pentaho.platform.api.engine;

public interface IPentahoSession {

  String getName();

  String getId();

  Object getAttribute(String attributeName);

  void setAttribute(String attributeName, Object value);

  Object removeAttribute(String attributeName);

  boolean isAuthenticated();

  void setAuthenticated(String name);

  void setNotAuthenticated();

  void destroy();
}
