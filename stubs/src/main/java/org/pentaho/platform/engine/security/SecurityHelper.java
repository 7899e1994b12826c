/* Stand-in for the BI host platform's security helper: the Spring Security authentication of the current thread, running code as
   another user, and the administrator check through the authorization policy. */
package org.pentaho.platform.engine.security;

import java.util.concurrent.Callable;

import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.StandaloneSession;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.userdetails.UsernameNotFoundException;

public class SecurityHelper {

  public static final String SYSTEM_USER = "system";
  public static final String ADMINISTER_SECURITY = "org.pentaho.security.administerSecurity";

  private static final SecurityHelper INSTANCE = new SecurityHelper();

  public static SecurityHelper getInstance() {
    return INSTANCE;
  }

  public Authentication getAuthentication(IPentahoSession session, boolean allowAnonymous) {
    return SecurityContextHolder.getContext().getAuthentication();
  }

  /**
   * Makes the thread run as the user: a new authenticated session and an authentication with the
   * user's authorities from the host's user details service; a user it does not know has none.
   */
  public void becomeUser(String principalName) {
    StandaloneSession session = new StandaloneSession(principalName);
    session.setAuthenticated(principalName);
    PentahoSessionHolder.setSession(session);
    GrantedAuthority[] authorities = new GrantedAuthority[0];
    UserDetailsService users = PentahoSystem.get(UserDetailsService.class, session);
    try {
      if (users != null) {
        authorities = users.loadUserByUsername(principalName).getAuthorities();
      }
    } catch (UsernameNotFoundException e) {
      // no authorities
    }
    SecurityContextHolder.getContext().setAuthentication(
        new UsernamePasswordAuthenticationToken(principalName, null, authorities));
  }

  public <T> T runAsUser(String principalName, Callable<T> callable) throws Exception {
    IPentahoSession session = PentahoSessionHolder.getSession();
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    try {
      becomeUser(principalName);
      return callable.call();
    } finally {
      PentahoSessionHolder.setSession(session);
      SecurityContextHolder.getContext().setAuthentication(auth);
    }
  }

  public <T> T runAsSystem(Callable<T> callable) throws Exception {
    return runAsUser(SYSTEM_USER, callable);
  }

  /**
   * The session's user is an administrator when the authorization policy lets it administer
   * security.
   */
  public boolean isPentahoAdministrator(IPentahoSession session) {
    IAuthorizationPolicy policy = PentahoSystem.get(IAuthorizationPolicy.class, session);
    return policy != null && policy.isAllowed(ADMINISTER_SECURITY);
  }
}
