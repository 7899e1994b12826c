/* Stand-in for the BI host platform's web service request handler. The stand-in has no action engine: it runs no action. */
package org.pentaho.platform.web.http.request;

import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IRuntimeContext;
import org.pentaho.platform.engine.core.output.SimpleOutputHandler;

public class HttpWebServiceRequestHandler {

  private String processId;
  private String actionPath;

  /**
   * The stub ignores every argument, unlike the platform's handler, which keeps them for the run.
   */
  public HttpWebServiceRequestHandler(IPentahoSession session, String instanceId, SimpleOutputHandler outputHandler,
      IParameterProvider parameterProvider, Object urlFactory) {
  }

  public void setProcessId(String processId) {
    this.processId = processId;
  }

  public void setActionPath(String actionPath) {
    this.actionPath = actionPath;
  }

  /**
   * @return no runtime context: no action is run
   */
  public IRuntimeContext handleActionRequest(int timeout, int timeoutSeconds) {
    return null;
  }
}
