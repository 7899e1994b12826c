/* Stand-in for the BI host platform's version helper: the implementation title and version of a class's package. */
package org.pentaho.platform.util;

import org.pentaho.platform.api.util.IVersionHelper;

public class VersionHelper implements IVersionHelper {

  public String getVersionInformation(Class clazz) {
    Package pkg = clazz.getPackage();
    String title = pkg == null ? null : pkg.getImplementationTitle();
    String version = pkg == null ? null : pkg.getImplementationVersion();
    return (title == null ? clazz.getName() : title) + " " + (version == null ? "unknown version" : version);
  }
}
