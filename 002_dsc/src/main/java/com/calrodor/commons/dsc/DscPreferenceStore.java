package com.calrodor.commons.dsc;

import java.util.prefs.Preferences;

/**
 * Reads values stored for a certificate in the preferences.
 */
public class DscPreferenceStore {

  /**
   * Gives defaultValue when the key is absent. node must not be null.
   */
  public static String get(Preferences node, String key, String defaultValue) {
    return node.get(key, defaultValue);
  }
}
