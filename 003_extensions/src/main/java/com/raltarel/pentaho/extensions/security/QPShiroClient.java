/*
 * Declares account lookup, login, logout and session-token operations against the account service,
 * leaving local or remote handling to implementations.
 */
package com.raltarel.pentaho.extensions.security;

import com.raltarel.qp.core.aaa.dto.Account;

public interface QPShiroClient {
  Account login(String username, Object credentials);

  Account getSessionAccount(String token);

  Account getAccount(String username);

  void logout(String sessionToken);

  Account getUnauthenticatedAccount(String username);

  void touchSession(String token);

  boolean checkSession(String token);

}
