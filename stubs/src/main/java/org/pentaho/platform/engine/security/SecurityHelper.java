/* Stand-in for the BI host platform's security helper: the Spring Security authentication of the current thread. */
package org.pentaho.platform.engine.security;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

public class SecurityHelper {

  private static final SecurityHelper INSTANCE = new SecurityHelper();

  public static SecurityHelper getInstance() {
    return INSTANCE;
  }

  public Authentication getAuthentication(IPentahoSession session, boolean allowAnonymous) {
    return SecurityContextHolder.getContext().getAuthentication();
  }
}
