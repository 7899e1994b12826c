/* Stand-in for the BI host platform's UUID utilities. */
package org.pentaho.platform.util;

import java.util.UUID;

public class UUIDUtil {

  public static String getUUIDAsString() {
    return UUID.randomUUID().toString();
  }
}
