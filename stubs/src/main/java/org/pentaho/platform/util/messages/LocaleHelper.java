/* Stand-in for the BI host platform's locale helper: the thread's locale and the system encoding. */
package org.pentaho.platform.util.messages;

import java.util.Locale;

public class LocaleHelper {

  private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

  public static void setLocale(Locale locale) {
    LOCALE.set(locale);
  }

  public static Locale getLocale() {
    Locale locale = LOCALE.get();
    return locale == null ? Locale.getDefault() : locale;
  }

  public static String getSystemEncoding() {
    return "UTF-8";
  }
}
