/* Stand-in for the BI host platform's version helper interface. */
package org.pentaho.platform.api.util;

public interface IVersionHelper {

  String getVersionInformation(Class clazz);
}
