/* Stand-in for the BI host platform's parameter provider interface. */
package org.pentaho.platform.api.engine;

public interface IParameterProvider {

  Object getParameter(String name);

  String getStringParameter(String name, String defaultValue);
}
