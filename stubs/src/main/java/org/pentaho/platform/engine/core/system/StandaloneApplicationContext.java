/* Stand-in for the BI host platform's application context over a solution folder. */
package org.pentaho.platform.engine.core.system;

import java.io.File;

import org.pentaho.platform.api.engine.IApplicationContext;

public class StandaloneApplicationContext implements IApplicationContext {

  private final String solutionRootPath;
  private final String serverUrl;
  private final Object context;

  public StandaloneApplicationContext(String solutionRootPath, String serverUrl, Object context) {
    this.solutionRootPath = solutionRootPath;
    this.serverUrl = serverUrl;
    this.context = context;
  }

  public String getSolutionRootPath() {
    return solutionRootPath;
  }

  public String getSolutionPath(String path) {
    return new File(solutionRootPath, path).getPath();
  }

  /**
   * Output paths are relative to the solution's system folder.
   */
  public String getFileOutputPath(String path) {
    return new File(new File(solutionRootPath, "system"), path).getPath();
  }

  public String getFullyQualifiedServerURL() {
    return serverUrl;
  }

  public Object getContext() {
    return context;
  }
}
