/*
 * Spring Security provider that checks username/password tokens through the shiro client. It then
 * loads authorities from the configured UserDetailsService and returns a new authenticated token.
 * That token keeps the submitted name as principal, along with the original credentials and
 * details. Any failure, including a rejected login or a null account, is logged and rethrown as
 * AuthenticationServiceException.
 */
package com.raltarel.pentaho.extensions.security;

import com.raltarel.qp.core.aaa.dto.Account;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationException;
import org.springframework.security.AuthenticationServiceException;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.providers.AuthenticationProvider;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;

public class ShiroAuthenticationProvider implements AuthenticationProvider {
  private static final Logger log = LoggerFactory
      .getLogger(ShiroAuthenticationProvider.class);
  private QPShiroClient shiroClient;
  private UserDetailsService userDetailsService;

  @Override
  public Authentication authenticate(Authentication authentication)
      throws AuthenticationException {

    String username = authentication.getName();

    try {
      Account account = shiroClient.login(authentication.getName(),
          authentication.getCredentials());
      // Authorities are looked up by the returned account's user name, while the result keeps the
      // submitted name as principal; a null account throws here and is caught below.
      UserDetails userDetails = userDetailsService.loadUserByUsername(account.getUserName());
      return createSuccessAuthentication(username, authentication,
          userDetails.getAuthorities());

    } catch (Exception e) {
      log.error(e.getMessage());
      // Every failure, whatever its cause, surfaces as AuthenticationServiceException with the
      // original as cause.
      throw new AuthenticationServiceException(e.getMessage(), e);
    }

  }

  @Override
  public boolean supports(Class authentication) {
    // Accepts both Spring's and Shiro's username/password token classes.
    return (UsernamePasswordAuthenticationToken.class
        .isAssignableFrom(authentication))
        || (UsernamePasswordToken.class.isAssignableFrom(authentication));
  }

  protected Authentication createSuccessAuthentication(Object principal,
                                                       Authentication authentication, GrantedAuthority[] grantedAuthorities) {

    // The three-argument constructor yields a token marked authenticated; copying the details
    // keeps request information from the incoming token.
    UsernamePasswordAuthenticationToken result = new UsernamePasswordAuthenticationToken(
        principal, authentication.getCredentials(), grantedAuthorities);
    result.setDetails(authentication.getDetails());

    return result;
  }

  public void setShiroClient(QPShiroClient shiroClient) {
    this.shiroClient = shiroClient;
  }

  public void setUserDetailsService(UserDetailsService userDetailsService) {
    this.userDetailsService = userDetailsService;
  }
}
