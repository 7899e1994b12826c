/* Stand-in for the ETL server's messages: the bundle messages/messages of the class's package. */
package org.pentaho.di.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class BaseMessages {

  public static String getString(Class<?> packageClass, String key, Object... params) {
    try {
      ResourceBundle bundle = ResourceBundle.getBundle(packageClass.getPackage().getName() + ".messages.messages",
          java.util.Locale.getDefault(), packageClass.getClassLoader());
      return MessageFormat.format(bundle.getString(key), params);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }
}
