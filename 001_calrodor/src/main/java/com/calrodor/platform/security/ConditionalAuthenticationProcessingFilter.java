/*
 * Servlet login filter that lets a subclass veto a login before Spring Security processes it. For
 * a request with a username, the subclass's shouldSkip runs as that user through
 * SecurityHelper.runAsUser. A true result answers with a 307 error instead of authenticating. A
 * false result, or any exception, falls through to the superclass's normal login processing.
 * Requests with no username go straight to the superclass.
 */
package com.calrodor.platform.security;

import java.io.IOException;
import java.util.concurrent.Callable;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pentaho.platform.engine.security.SecurityHelper;
import org.springframework.security.ui.webapp.AuthenticationProcessingFilter;

public abstract class ConditionalAuthenticationProcessingFilter  extends AuthenticationProcessingFilter {
  
  /**
   * Returns true to block the login request; it is evaluated inside the run-as-user call below.
   */
  public abstract Boolean shouldSkip();
    
  @Override
  public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    try {
      String username = obtainUsername(request);
      // With no username there is nothing to run as, so login handling proceeds unchanged.
      if (username == null || username.length() <= 0) {
        super.doFilterHttp(request, response, chain);
      } else {
        // The Boolean result is unboxed here, so a null from shouldSkip becomes a
        // NullPointerException, which the catch below turns into normal processing.
        if (SecurityHelper.getInstance().runAsUser(username, new Callable<Boolean>() {
          public Boolean shouldSkipAsUser() throws Exception {
            return ConditionalAuthenticationProcessingFilter.this.shouldSkip();
          }

          @Override
          public Boolean call() throws Exception {
            return shouldSkipAsUser();
          }
        })) {
          // do not pass this request down the filter chain - there is no valid license param or required permissions
          response.sendError(HttpServletResponse.SC_TEMPORARY_REDIRECT);
        } else {
          super.doFilterHttp(request, response, chain);
        }
      }
    } catch (Exception e) {
      // on any failure the request is still passed down the filter chain
      super.doFilterHttp(request, response, chain);
    }
  }
  
}
