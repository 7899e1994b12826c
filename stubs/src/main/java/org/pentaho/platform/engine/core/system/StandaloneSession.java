/* Stand-in for the BI host platform's standalone session: attributes in a map. */
package org.pentaho.platform.engine.core.system;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.pentaho.platform.api.engine.IPentahoSession;

public class StandaloneSession implements IPentahoSession {

  private final String id;
  private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
  private String name;
  private boolean authenticated;

  public StandaloneSession() {
    this("unknown");
  }

  public StandaloneSession(String name) {
    this(name, UUID.randomUUID().toString());
  }

  public StandaloneSession(String name, String id) {
    this.name = name;
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }

  public Object getAttribute(String attributeName) {
    return attributes.get(attributeName);
  }

  public void setAttribute(String attributeName, Object value) {
    if (value == null) {
      attributes.remove(attributeName);
    } else {
      attributes.put(attributeName, value);
    }
  }

  public Object removeAttribute(String attributeName) {
    return attributes.remove(attributeName);
  }

  public boolean isAuthenticated() {
    return authenticated;
  }

  public void setAuthenticated(String name) {
    this.name = name;
    this.authenticated = name != null;
  }

  public void setNotAuthenticated() {
    authenticated = false;
  }

  public void destroy() {
    attributes.clear();
  }
}
