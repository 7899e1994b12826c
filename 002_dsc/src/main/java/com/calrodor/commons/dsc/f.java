package com.calrodor.commons.dsc;

/**
 * Thrown when a license check or a license change is refused.
 */
public class f extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Checked, so callers of the licence operations must handle a refusal. cause may be null.
   */
  public f(String message, Throwable cause) {
    super(message, cause);
  }
}
