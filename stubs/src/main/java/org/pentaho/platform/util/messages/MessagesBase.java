/* Stand-in for the BI host platform's message bundle base: strings of the bundle named by the subclass. */
package org.pentaho.platform.util.messages;

import java.util.ResourceBundle;

public class MessagesBase {

  private final String bundleName;

  protected MessagesBase(String bundleName) {
    this.bundleName = bundleName;
  }

  private ResourceBundle getBundle() {
    return ResourceBundle.getBundle(bundleName, LocaleHelper.getLocale(), getClass().getClassLoader());
  }

  public String getString(String key, Object... params) {
    return MessageUtil.getString(getBundle(), key, params);
  }

  public String getErrorString(String key, Object... params) {
    return MessageUtil.getErrorString(getBundle(), key, params);
  }
}
