/* Stand-in for the BI host platform's string utilities. */
package org.pentaho.platform.util;

public class StringUtil {

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
