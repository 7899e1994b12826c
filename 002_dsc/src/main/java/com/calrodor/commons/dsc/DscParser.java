package com.calrodor.commons.dsc;

import java.util.ArrayList;
import java.util.List;

import java.io.InputStream;

/**
 * Reads DSC certificates. A certificate is accepted only when it is signed by a trusted key; no
 * key is trusted here, so every certificate is refused and none is installed.
 */
public class DscParser {

  private static final String NOT_TRUSTED = "The certificate is not signed by a trusted key";

  /**
   * Throws for every input, null included. The stream is neither read nor closed.
   */
  public static void verifyStream(InputStream certificate) throws DscException {
    throw new DscException(NOT_TRUSTED);
  }

  /**
   * Always throws through verifyStream, so the null return is never reached.
   */
  public static PentahoDscContent parse(InputStream certificate) throws DscException {
    verifyStream(certificate);
    return null;
  }

  /**
   * @return the contents of the installed certificates
   */
  public static List<PentahoDscContent> listContents() throws DscException {
    // A new empty list on each call, so DscVerifier and g.a() find nothing.
    return new ArrayList<PentahoDscContent>();
  }

  /**
   * Throws for any alias and pattern.
   */
  public static void verifyAlias(String alias, String versionPattern) throws DscException {
    throw new DscException("No certificate is installed under " + alias);
  }
}
