package com.calrodor.commons.dsc;

import com.calrodor.commons.dsc.params.PParam;

/**
 * Checks that a product holds a valid license.
 */
public class LicenseVerifier {

  /**
   * Same check as DscVerifier.verify, with DscException turned into InvalidLicenseException.
   */
  public static PentahoDscContent verify(PParam param) throws InvalidLicenseException {
    try {
      return DscVerifier.verify(param);
    } catch (DscException e) {
      throw new InvalidLicenseException(e.getMessage(), e);
    }
  }
}
