/*
 * Blocks login only when the P param fails to verify and the session also lacks the repository
 * read, repository create and security administration permissions. The permission check reads the
 * IAuthorizationPolicy from PentahoSystem for the current Pentaho session.
 */
package com.calrodor.platform.security;

import com.calrodor.commons.dsc.DscException;
import com.calrodor.commons.dsc.DscVerifier;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.messages.ProMessages;

import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;

public class PlatformAuthenticationProcessingFilter extends ConditionalAuthenticationProcessingFilter {

  @Override
  public Boolean shouldSkip() {
    // Both conditions must fail: a verified P param alone, or all three permissions alone, lets
    // login proceed. The permission check runs only when the param is missing.
    return !isPParamAvailable() && !hasRequiredPermissions();
  }

  private boolean isPParamAvailable() {
    boolean available = true;
    try {
      DscVerifier.verify(new PParam(ProMessages.BUNDLE_REF_NAME));
    } catch (DscException e) {
      available = false;
    }

    return available;
  }

  private boolean hasRequiredPermissions() {
    // All three actions must be allowed; the first refusal short-circuits the rest.
    return getAuthorizationPolicy().isAllowed("org.pentaho.repository.read") &&
           getAuthorizationPolicy().isAllowed("org.pentaho.repository.create") && 
           getAuthorizationPolicy().isAllowed("org.pentaho.security.administerSecurity");
  }

  /**
   * Returns null when PentahoSystem is not initialized. hasRequiredPermissions then throws a
   * NullPointerException, which the parent filter's catch turns into normal login processing.
   */
  private IAuthorizationPolicy getAuthorizationPolicy() {
    if (PentahoSystem.getInitializedOK()) {
      return PentahoSystem.get(IAuthorizationPolicy.class, PentahoSessionHolder.getSession());
    }
    return null;
  }
}
