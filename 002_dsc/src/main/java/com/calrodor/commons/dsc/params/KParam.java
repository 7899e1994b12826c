package com.calrodor.commons.dsc.params;

/**
 * The data integration server.
 */
public class KParam extends AbstractDscParam {

  /**
   * bundleName is ignored. The subject is always DataIntegration and the code K.
   */
  public KParam(String bundleName) {
    super("DataIntegration", "K");
  }
}
