/* Stand-in for the BI host platform's password helper: the stand-in keeps passwords as given. */
package org.pentaho.platform.util;

public class PasswordHelper {

  public String getPassword(String password) {
    return password;
  }
}
