/* Stand-in for the BI host platform's parameter provider over a session's attributes and name. */
package org.pentaho.platform.engine.core.solution;

import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoSession;

public class PentahoSessionParameterProvider implements IParameterProvider {

  private final IPentahoSession session;

  public PentahoSessionParameterProvider(IPentahoSession session) {
    this.session = session;
  }

  public Object getParameter(String name) {
    return "name".equals(name) ? session.getName() : session.getAttribute(name);
  }

  public String getStringParameter(String name, String defaultValue) {
    Object value = getParameter(name);
    return value == null ? defaultValue : value.toString();
  }
}
