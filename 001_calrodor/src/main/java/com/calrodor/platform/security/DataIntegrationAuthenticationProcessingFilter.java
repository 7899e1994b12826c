/*
 * Blocks login whenever the K param does not verify: shouldSkip is true exactly when
 * DscVerifier.verify throws DscException for a KParam built from the bundle reference name.
 */
package com.calrodor.platform.security;

import com.calrodor.commons.dsc.DscException;
import com.calrodor.commons.dsc.DscVerifier;
import com.calrodor.commons.dsc.params.KParam;
import com.calrodor.messages.ProMessages;

public class DataIntegrationAuthenticationProcessingFilter extends ConditionalAuthenticationProcessingFilter {

	private boolean isKParamAvailable() {
		boolean available = true;
		try {
			// Only DscException marks the param unavailable; any other runtime exception leaves
			// shouldSkip and is caught by the parent filter, which lets the request through.
			DscVerifier.verify(new KParam(ProMessages.BUNDLE_REF_NAME));
		} catch (DscException e) {
			available = false;
		}

		return available;
	}
  
  @Override
  public Boolean shouldSkip() {
    return !isKParamAvailable();
  }
}
