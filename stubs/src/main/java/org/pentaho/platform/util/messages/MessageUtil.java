/* Stand-in for the BI host platform's message formatting: bundle strings with their parameters, error strings prefixed with their id. */
package org.pentaho.platform.util.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageUtil {

  public static String getString(ResourceBundle bundle, String key, Object... params) {
    try {
      return MessageFormat.format(bundle.getString(key), params);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }

  /**
   * "ERROR_0001 - text" for the id "Class.ERROR_0001_NAME".
   */
  public static String formatErrorMessage(String key, String message) {
    int end = key.indexOf("ERROR_");
    if (end >= 0 && key.length() >= end + 10) {
      return key.substring(end, end + 10) + " - " + message;
    }
    return message;
  }

  public static String getErrorString(ResourceBundle bundle, String key, Object... params) {
    return formatErrorMessage(key, getString(bundle, key, params));
  }
}
