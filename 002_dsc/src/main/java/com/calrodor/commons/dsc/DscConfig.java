package com.calrodor.commons.dsc;

/**
 * Settings of the DSC library, from system properties.
 */
public class DscConfig {

  /**
   * Boolean.getBoolean is true only when the property equals "true", ignoring case. An unset
   * property gives false.
   */
  public static boolean isDebugEnabled() {
    return Boolean.getBoolean("com.calrodor.commons.dsc.debug");
  }
}
