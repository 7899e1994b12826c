/* Stand-in for the BI host platform's system settings read from the system folder under the solution path. */
package org.pentaho.platform.engine.core.system;

import java.io.File;

public class PathBasedSystemSettings extends SystemSettings {

  protected File getFile(String settingsFile) {
    return new File(PentahoSystem.getApplicationContext().getSolutionPath("system/" + settingsFile));
  }
}
