/* Stand-in for the BI host platform's parameter provider over a map. */
package org.pentaho.platform.engine.core.solution;

import java.util.HashMap;
import java.util.Map;

import org.pentaho.platform.api.engine.IParameterProvider;

public class SimpleParameterProvider implements IParameterProvider {

  private final Map parameters;

  public SimpleParameterProvider() {
    this(new HashMap());
  }

  public SimpleParameterProvider(Map parameters) {
    this.parameters = parameters;
  }

  public void setParameter(String name, Object value) {
    parameters.put(name, value);
  }

  public Object getParameter(String name) {
    return parameters.get(name);
  }

  public String getStringParameter(String name, String defaultValue) {
    Object value = parameters.get(name);
    return value == null ? defaultValue : value.toString();
  }
}
