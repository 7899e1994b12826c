package com.calrodor.commons.dsc;

/**
 * Names the product whose DSC certificate is checked.
 */
public interface IPentahoDscParam {

  String getSubject();

  /**
   * The key under which DscParamRegistry stores the param, e.g. "P".
   */
  String getCode();
}
