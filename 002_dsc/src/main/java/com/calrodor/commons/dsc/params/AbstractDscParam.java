/*
 * Stores the subject and code that a subclass passes in and returns them unchanged; both are
 * final, so a parameter never changes after construction.
 */
package com.calrodor.commons.dsc.params;

import com.calrodor.commons.dsc.IPentahoDscParam;

/**
 * A product parameter: its subject and code.
 */
public abstract class AbstractDscParam implements IPentahoDscParam {

  private final String subject;
  private final String code;

  protected AbstractDscParam(String subject, String code) {
    this.subject = subject;
    this.code = code;
  }

  public String getSubject() {
    return subject;
  }

  public String getCode() {
    return code;
  }
}
