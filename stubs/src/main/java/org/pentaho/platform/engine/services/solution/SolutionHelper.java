/* Stand-in for the BI host platform's solution helper. The stand-in has no action engine: every action ends in the failed status. */
package org.pentaho.platform.engine.services.solution;

import java.io.OutputStream;
import java.util.Map;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IRuntimeContext;
import org.pentaho.platform.api.engine.ISolutionEngine;

public class SolutionHelper {

  /** Status of an action that failed to run. */
  public static final int RUNTIME_STATUS_FAILURE = 8;

  public static ISolutionEngine execute(String description, IPentahoSession session, String actionPath,
      Map parameters, OutputStream outputStream) {
    return new ISolutionEngine() {
      public int getStatus() {
        return RUNTIME_STATUS_FAILURE;
      }

      public IRuntimeContext getExecutionContext() {
        return null;
      }
    };
  }
}
