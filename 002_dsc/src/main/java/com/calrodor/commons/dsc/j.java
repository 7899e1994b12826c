/*
 * Verifies a product's license through DscVerifier and rethrows any DscException as the checked f,
 * with the same message and cause.
 */
package com.calrodor.commons.dsc;

import com.calrodor.commons.dsc.params.PParam;

/**
 * License check of a product.
 */
public class j {

  public static PentahoDscContent a(PParam param) throws f {
    try {
      return DscVerifier.verify(param);
    } catch (DscException e) {
      throw new f(e.getMessage(), e);
    }
  }
}
