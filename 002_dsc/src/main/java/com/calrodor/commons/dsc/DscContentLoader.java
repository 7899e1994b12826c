package com.calrodor.commons.dsc;

import com.calrodor.commons.dsc.params.PParam;

/**
 * Loads the verified certificate content of a product.
 */
public class DscContentLoader {

  /**
   * Delegates to DscVerifier, so it throws DscException when no content matches the subject.
   */
  public static PentahoDscContent loadContent(PParam param) throws DscException {
    return DscVerifier.verify(param);
  }
}
