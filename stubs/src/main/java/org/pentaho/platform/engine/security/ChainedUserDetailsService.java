/* Stand-in for the BI host platform's user details chain: the first of its services that knows a
   user answers for it. */
package org.pentaho.platform.engine.security;

import java.util.List;

import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.userdetails.UsernameNotFoundException;

public class ChainedUserDetailsService implements UserDetailsService {

  private List<UserDetailsService> services;

  public void setServices(List<UserDetailsService> services) {
    this.services = services;
  }

  public UserDetails loadUserByUsername(String username) {
    for (UserDetailsService service : services) {
      try {
        return service.loadUserByUsername(username);
      } catch (UsernameNotFoundException e) {
        // the next service may know the user
      }
    }
    throw new UsernameNotFoundException(username);
  }
}
