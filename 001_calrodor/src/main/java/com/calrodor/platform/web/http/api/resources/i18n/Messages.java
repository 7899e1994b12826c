package com.calrodor.platform.web.http.api.resources.i18n;

import com.calrodor.commons.dsc.tlsup.a.a;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.pentaho.platform.util.messages.LocaleHelper;
import org.pentaho.platform.util.messages.MessageUtil;

/**
 * A utility class for retrieving messages out of the messages.properties and
 * picking up the right language locales.
 * 
 */
public class Messages implements Serializable {

  private static final long serialVersionUID = -1289912778834686548L;

  private static final String bundleName = "com.calrodor.platform.web.http.api.resources.i18n.messages"; 

  /**
   * Built once when the class loads and shared as a public constant.
   */
  public static final String encodedValue = new a(new long[]{-1552938459398324919L,9069024879163312286L}).toString();

  /**
   * Bundles are cached per locale. The synchronized map keeps concurrent lookups from corrupting
   * it, but two threads can still load the same bundle; the last put wins, which is harmless.
   */
  private static final Map<Locale, ResourceBundle> localeBundles = Collections
      .synchronizedMap( new HashMap<Locale, ResourceBundle>() );
      
  protected static Map<Locale, ResourceBundle> getLocales() {
    return localeBundles;
  }

  /**
   * The locale comes from LocaleHelper on each call, so the same thread can get different bundles
   * after its locale changes.
   */
  private static ResourceBundle getBundle() {
    Locale locale = LocaleHelper.getLocale();
    ResourceBundle bundle = localeBundles.get( locale );
    if ( bundle == null ) {
      bundle = ResourceBundle.getBundle( bundleName, locale );
      localeBundles.put( locale, bundle );
    }
    return bundle;
  }

  /**
   * Retrieve a message string for the given message id.
   * 
   * @param messageId
   *          the id of the message to look up from the messages.properties file
   * @return the actual String from the messages.properties, or if it cannot be
   *         found, the format of <code>!{$messageId}!</code>
   */
  public static String getString(String messageId) {
    // A missing key does not throw. It returns the id wrapped in '!', so an absent message shows
    // up as text on screen.
    try {
      return getBundle().getString( messageId );
    } catch ( MissingResourceException e ) {
      // if there is no specific message for this action, give them something
      // generic
      return '!' + messageId + '!';
    }
  }

  /**
   * Retrieve a message string for the given message id and uses the given
   * parameter to put into the output. But the parameter can in turn use the
   * <code>{n}</code> syntax to merge other message ids.
   * 
   * @param messageId
   *          the id of the message to look up from the messages.properties file
   * @param param1
   *          a replacement parameter that will be put into the message id.
   * @return the actual String from the messages.properties, or if it cannot be
   *         found, the format of <code>!{$messageId}!</code>
   */
  public static String getString(String messageId, String param1) {
    // Unlike the one-argument form, these overloads leave missing-key handling to MessageUtil.
    return MessageUtil.getString( getBundle(), messageId, new Object[] { param1 } );
  }

  /**
   * Retrieve a message string for the given message id and uses the given
   * parameter to put into the output. But the parameter can in turn use the
   * <code>{n}</code> syntax to merge other message ids.
   * 
   * @param messageId
   *          the id of the message to look up from the messages.properties file
   * @param param1
   *          a replacement parameter that will be put into the message id.
   * @param param2
   *          a replacement parameter that will be put into the message id.
   * @return the actual String from the messages.properties, or if it cannot be
   *         found, the format of <code>!{$messageId}!</code>
   */
  public static String getString(String messageId, String param1, String param2) {
    return MessageUtil.getString( getBundle(), messageId, new Object[] { param1, param2 } );
  }

  /**
   * Retrieve a message string for the given message id and uses the given
   * parameter to put into the output. But the parameter can in turn use the
   * <code>{n}</code> syntax to merge other message ids.
   * 
   * @param messageId
   *          the id of the message to look up from the messages.properties file
   * @param param1
   *          a replacement parameter that will be put into the message id.
   * @param param2
   *          a replacement parameter that will be put into the message id.
   * @param param3
   *          a replacement parameter that will be put into the message id.
   * @return the actual String from the messages.properties, or if it cannot be
   *         found, the format of <code>!{$messageId}!</code>
   */
  public static String getString(String messageId, String param1, String param2, String param3) {
    return MessageUtil.getString( getBundle(), messageId, new Object[] { param1, param2, param3 } );
  }

  /**
   * Retrieve a message string for the given message id and uses the given
   * parameter to put into the output. But the parameter can in turn use the
   * <code>{n}</code> syntax to merge other message ids.
   * 
   * @param messageId
   *          the id of the message to look up from the messages.properties file
   * @param param1
   *          a replacement parameter that will be put into the message id.
   * @param param2
   *          a replacement parameter that will be put into the message id.
   * @param param3
   *          a replacement parameter that will be put into the message id.
   * @param param4
   *          a replacement parameter that will be put into the message id.
   * @return the actual String from the messages.properties, or if it cannot be
   *         found, the format of <code>!{$messageId}!</code>
   */
  public static String getString(String messageId, String param1, String param2, String param3, String param4) {
    return MessageUtil.getString( getBundle(), messageId, new Object[] { param1, param2, param3, param4 } );
  }

  /**
   * The plain lookup happens first, so a missing key gives "!id!" formatted as an error.
   */
  public static String getErrorString(String messageId) {
    return MessageUtil.formatErrorMessage( messageId, getString( messageId ) );
  }

  public static String getErrorString(String messageId, String param1) {
    return MessageUtil.getErrorString( getBundle(), messageId, new Object[] { param1 } );
  }

  public static String getErrorString(String messageId, String param1, String param2) {
    return MessageUtil.getErrorString( getBundle(), messageId, new Object[] { param1, param2 } );
  }

  public static String getErrorString(String messageId, String param1, String param2, String param3) {
    return MessageUtil.getErrorString( getBundle(), messageId, new Object[] { param1, param2, param3 } );
  }

  /**
   * This only loads the bundle for the current locale, which checks that the properties file can
   * be found.
   */
  public static void main(String[] args) {
    getBundle();
  }
}
