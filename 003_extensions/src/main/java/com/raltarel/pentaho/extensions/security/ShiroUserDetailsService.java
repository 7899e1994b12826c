/*
 * Builds Spring Security users for Pentaho by name. Four fixed system names get six administrative
 * authorities without any lookup. Other names are looked up through the shiro client, first with
 * getAccount and then getUnauthenticatedAccount. The account's modules are then mapped to Pentaho
 * role names through orchestraToPentahoRolesMap. Passwords are set to empty strings.
 */
package com.raltarel.pentaho.extensions.security;

import com.raltarel.qp.core.aaa.dto.Account;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.userdetails.User;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.userdetails.UsernameNotFoundException;

public class ShiroUserDetailsService implements UserDetailsService {
  private static final Logger log = LoggerFactory
      .getLogger(ShiroUserDetailsService.class);
  private QPShiroClient shiroClient;
  private HashMap<String, String> orchestraToPentahoRolesMap;

  public UserDetails loadUserByUsername(String username)
      throws UsernameNotFoundException, DataAccessException {
    User user = null;
    // get rid of tenant name
    username = username.split("-")[0];
    // Compared after cutting at the first "-", so "superadmin-t1" becomes "superadmin" and takes
    // this branch.
    if ((username.equals("pentahoRepoAdmin")) || (username.equals("admin"))
        || (username.equals("system")) || (username.equals("superadmin"))) {
      user = new User(
          username,
          "",
          true,
          true,
          true,
          true,
          new GrantedAuthorityImpl[] {
              new GrantedAuthorityImpl("Administrator"),
              new GrantedAuthorityImpl("Admin"),
              new GrantedAuthorityImpl("SysAdmin"),
              new GrantedAuthorityImpl("Authenticated"),
              new GrantedAuthorityImpl("HardwareReport"),
              new GrantedAuthorityImpl("DefaultReport") });

    } else {
      // An exception from getAccount is not caught here; only the fallback lookup's failure is
      // logged and treated as no account.
      Account account = shiroClient.getAccount(username);
      if (account == null) {
        try {
          account = shiroClient.getUnauthenticatedAccount(username);
        } catch (Exception ex) {
          log.error("Fail get user on cached tenant", ex);
        }

      }
      if (account == null) {
        // Both lookups empty means the name is rejected.
        throw new UsernameNotFoundException("No Orchestra account found for user", username);
      } else {
        // The account is enabled and unexpired, with unexpired credentials and no lock.
        user = new User(username, "", true, true, true, true,
            buildGrantedAuthoritiesFromQPModules(account.getModules()));
      }

    }

    return user;
  }

  private GrantedAuthority[] buildGrantedAuthoritiesFromQPModules(
      Set<String> modules) {
    // Modules without a mapping are skipped, and modules mapping to the same role collapse into
    // one authority. For example, A→Report, B→Report and unmapped C give just Report; no mapped
    // modules gives an empty array.
    Set<GrantedAuthority> authoritySet = new HashSet<GrantedAuthority>();

    for (String module : modules) {
      if (orchestraToPentahoRolesMap.containsKey(module)) {
        authoritySet.add(new GrantedAuthorityImpl(orchestraToPentahoRolesMap.get(module)));
      }
    }

    return authoritySet.toArray(new GrantedAuthority[0]);
  }

  public void setOrchestraToPentahoRolesMap(HashMap<String, String> orchestraToPentahoRolesMap) {
    this.orchestraToPentahoRolesMap = orchestraToPentahoRolesMap;
  }

  public void setShiroClient(QPShiroClient shiroClient) {
    this.shiroClient = shiroClient;
  }
}
