package com.calrodor.commons.dsc;

/**
 * Thrown when a DSC certificate cannot be read, verified or loaded.
 */
public class DscException extends RuntimeException {

  /**
   * Unchecked, so callers are not forced to catch it despite the throws clauses.
   */
  private static final long serialVersionUID = 1L;

  public DscException(String message) {
    super(message);
  }

  public DscException(String message, Throwable cause) {
    super(message, cause);
  }
}
