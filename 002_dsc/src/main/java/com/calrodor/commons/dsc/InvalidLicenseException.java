package com.calrodor.commons.dsc;

/**
 * Thrown by {@link LicenseVerifier} when no valid license is installed for a product.
 */
public class InvalidLicenseException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Keeps the DscException as cause and its message unchanged.
   */
  public InvalidLicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}
