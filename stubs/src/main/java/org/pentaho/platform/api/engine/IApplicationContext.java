/* Stand-in for the BI host platform's application context: solution and output paths, server URL and the web context. */
package org.pentaho.platform.api.engine;

public interface IApplicationContext {

  String getSolutionRootPath();

  String getSolutionPath(String path);

  String getFileOutputPath(String path);

  String getFullyQualifiedServerURL();

  Object getContext();
}
