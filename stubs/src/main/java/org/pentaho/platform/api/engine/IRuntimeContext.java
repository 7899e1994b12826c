/* Stand-in for the BI host platform's runtime context of an executed action. */
package org.pentaho.platform.api.engine;

public interface IRuntimeContext {

  IActionParameter getOutputParameter(String name);

  void dispose();
}
