/* Stand-in for the BI host platform's filter that keeps a platform session in each HTTP session
   and binds it to the request thread; the session takes the name of the signed-in user. */
package org.pentaho.platform.web.http.filters;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.StandaloneSession;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

public class HttpSessionPentahoSessionIntegrationFilter implements Filter {

  public static final String PENTAHO_SESSION_KEY = "pentaho-session-context";

  public void init(FilterConfig filterConfig) {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpSession httpSession = ((HttpServletRequest) request).getSession(true);
    IPentahoSession session = (IPentahoSession) httpSession.getAttribute(PENTAHO_SESSION_KEY);
    if (session == null) {
      session = new StandaloneSession("anonymous", httpSession.getId());
      httpSession.setAttribute(PENTAHO_SESSION_KEY, session);
    }
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    if (auth != null && auth.isAuthenticated() && !session.isAuthenticated()) {
      session.setAuthenticated(auth.getName());
    }
    PentahoSessionHolder.setSession(session);
    try {
      chain.doFilter(request, response);
    } finally {
      PentahoSessionHolder.removeSession();
    }
  }

  public void destroy() {
  }
}
