/*
 * Fixes the subject to Platform and the code to P.
 */
package com.calrodor.commons.dsc.params;

/**
 * The BI platform.
 */
public class PParam extends AbstractDscParam {

  public PParam(String bundleName) {
    super("Platform", "P");
  }
}
