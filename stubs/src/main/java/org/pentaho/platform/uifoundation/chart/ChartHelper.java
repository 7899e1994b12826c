/* Stand-in for the BI host platform's chart helper. The stand-in renders no chart: it adds a message saying so. */
package org.pentaho.platform.uifoundation.chart;

import java.util.List;

import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoSession;

public class ChartHelper {

  public static boolean doChart(String definitionPath, IParameterProvider parameterProvider, StringBuffer content,
      IPentahoSession userSession, List messages, Object logger) {
    messages.add("No chart engine: " + definitionPath + " is not rendered");
    return false;
  }
}
