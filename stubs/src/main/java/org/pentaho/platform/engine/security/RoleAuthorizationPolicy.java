/* Stand-in for the BI host platform's authorization policy: an action is allowed when the current
   user holds one of the roles bound to it. */
package org.pentaho.platform.engine.security;

import java.util.List;
import java.util.Map;

import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.context.SecurityContextHolder;

public class RoleAuthorizationPolicy implements IAuthorizationPolicy {

  private Map<String, List<String>> roleBindings;

  /**
   * @param roleBindings the roles allowed each action
   */
  public void setRoleBindings(Map<String, List<String>> roleBindings) {
    this.roleBindings = roleBindings;
  }

  public boolean isAllowed(String actionName) {
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    List<String> roles = roleBindings.get(actionName);
    if (auth == null || roles == null || auth.getAuthorities() == null) {
      return false;
    }
    for (GrantedAuthority authority : auth.getAuthorities()) {
      if (roles.contains(authority.getAuthority())) {
        return true;
      }
    }
    return false;
  }
}
