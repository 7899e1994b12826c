package com.calrodor.commons.dsc;

import com.calrodor.commons.dsc.params.PParam;

/**
 * Provides the verified certificate content of a product.
 */
public class DscContentProvider {

  /**
   * Gives the same result as DscContentLoader.loadContent and keeps nothing between calls.
   */
  public static PentahoDscContent getContent(PParam param) throws DscException {
    return DscContentLoader.loadContent(param);
  }
}
