package com.calrodor.commons.dsc.tlsup.codec;

/**
 * The same encoded string under the name the codec callers use.
 */
public class EncodedString extends com.calrodor.commons.dsc.tlsup.util.EncodedString {

  /**
   * The array is kept by reference, as in the superclass.
   */
  public EncodedString(long[] encoded) {
    super(encoded);
  }
}
