/*
 * Holds one parameter per product code, built in the static block: P, then K. The LinkedHashMap
 * keeps that order, a repeated code would replace the earlier entry, and getParams hands out a
 * read-only view.
 */
package com.calrodor.commons.dsc;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.calrodor.commons.dsc.params.KParam;
import com.calrodor.commons.dsc.params.PParam;

/**
 * The known product parameters, by code.
 */
public class DscParamRegistry {

  private static final Map<String, IPentahoDscParam> PARAMS = new LinkedHashMap<String, IPentahoDscParam>();

  static {
    register(new PParam(null));
    register(new KParam(null));
  }

  private static void register(IPentahoDscParam param) {
    PARAMS.put(param.getCode(), param);
  }

  public static Map<String, IPentahoDscParam> getParams() {
    return Collections.unmodifiableMap(PARAMS);
  }
}
