/*
 * Finds the installed certificate whose subject equals the product's subject, checks its alias and
 * version pattern, then returns it; with no match it throws DscException naming the subject.
 */
package com.calrodor.commons.dsc;

/**
 * Verifies the installed DSC certificate of a product.
 */
public class DscVerifier {

  public static PentahoDscContent verify(IPentahoDscParam param) throws DscException {
    for (PentahoDscContent content : DscParser.listContents()) {
      if (param.getSubject().equals(content.getSubject())) {
        DscParser.verifyAlias(content.getAlias(), content.getVersionPattern());
        return content;
      }
    }
    throw new DscException("No valid license is installed for " + param.getSubject());
  }
}
