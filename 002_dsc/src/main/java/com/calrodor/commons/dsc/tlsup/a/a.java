package com.calrodor.commons.dsc.tlsup.a;

import com.calrodor.commons.dsc.tlsup.util.EncodedString;

/**
 * The same encoded string under its short name.
 */
public class a extends EncodedString {

  /**
   * Adds nothing to EncodedString, so toString gives the same hex text.
   */
  public a(long[] encoded) {
    super(encoded);
  }
}
