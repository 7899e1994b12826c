/* Stand-in for the BI host platform's solution engine: status and context of an executed action. */
package org.pentaho.platform.api.engine;

public interface ISolutionEngine {

  int getStatus();

  IRuntimeContext getExecutionContext();
}
