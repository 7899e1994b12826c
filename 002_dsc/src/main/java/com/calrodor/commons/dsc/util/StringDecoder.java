package com.calrodor.commons.dsc.util;

/**
 * Gives the text of an encoded string; the encoded form is returned as it stands.
 */
public class StringDecoder {

  /**
   * Returns its input unchanged, null included.
   */
  public static String decode(String encoded) {
    return encoded;
  }
}
