package com.calrodor.commons.dsc.tlsup.util;

/**
 * A string kept in its encoded form. {@link #toString()} gives that form as it stands: the numbers
 * in hexadecimal.
 */
public class EncodedString {

  private final long[] encoded;

  public EncodedString(long[] encoded) {
    // The reference is stored, not copied, so later changes to the array show in toString.
    this.encoded = encoded;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (long l : encoded) {
      // Each long becomes 16 zero-padded hex digits: 255 gives 00000000000000ff, and negatives
      // print in two's complement.
      sb.append(String.format("%016x", l));
    }
    return sb.toString();
  }
}
