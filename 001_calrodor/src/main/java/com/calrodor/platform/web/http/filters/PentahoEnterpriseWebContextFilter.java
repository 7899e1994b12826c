/*
 * Redirects logged-in users to the license manager page when the platform license fails
 * verification, and otherwise hands the request to the inherited web-context filter. doFilter
 * applies four tests in order: the request is a GET, it has a remote user, its path is outside
 * ALLOWED_PATHS, and it accepts text/html. Only when all four pass does it call isLicenseValid, so
 * non-GET calls, anonymous or non-HTML requests and the license pages themselves are never
 * redirected. addCustomInfo writes the same validity result as a script variable.
 */
package com.calrodor.platform.web.http.filters;

import com.calrodor.commons.dsc.InvalidLicenseException;
import com.calrodor.commons.dsc.LicenseVerifier;
import com.calrodor.commons.dsc.params.PParam;
import com.calrodor.messages.ProMessages;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.pentaho.platform.util.StringUtil;
import org.pentaho.platform.web.http.filters.PentahoWebContextFilter;

public class PentahoEnterpriseWebContextFilter extends PentahoWebContextFilter {

  public static final String LICENSE_MANAGER_PAGE = "/api/repos/admin-plugin/resources/licenseManagerModule/licenseManagerAdmin.html";
  /**
   * Entries are matched as prefixes of the context-relative URI, so every file under
   * /content/common-ui/resources/ is exempt. This keeps the license page and what it loads
   * reachable while the license is invalid; dropping LICENSE_MANAGER_PAGE from the list would
   * redirect that page to itself.
   */
  public static final String[] ALLOWED_PATHS = {LICENSE_MANAGER_PAGE, "/content/common-ui/resources/", "/api/licenseManager/getLicenses"};

  @Override
  public void doFilter( ServletRequest req, ServletResponse res, FilterChain chain ) throws IOException,
  ServletException {
    // Check license validity
    HttpServletRequest request = (HttpServletRequest) req;
    // The context path is cut off before matching, e.g. /app/api/licenseManager/getLicenses with
    // context /app becomes /api/licenseManager/getLicenses, which matches an allowed prefix.
    if ( "GET".equals( request.getMethod() ) && isUserLoggedIn( request ) && !isAllowedPath( request.getRequestURI().substring( request.getContextPath().length() ) ) ) {
      // Only on text/html pages
      if ( request.getHeader( "Accept" ) != null && request.getHeader( "Accept" ).contains( "text/html" ) ) {
        if ( !isLicenseValid() ) {
          // redirect user
          ( (HttpServletResponse) res ).sendRedirect( request.getContextPath() + LICENSE_MANAGER_PAGE );
          return;
        }
      }
    }
    super.doFilter( req, res, chain );
  }

  private boolean isAllowedPath( String path ) {
    for ( String allPath : ALLOWED_PATHS ) {
      if ( path.startsWith( allPath ) ) {
        return true;
      }
    }
    return false;
  }

  protected void addCustomInfo( OutputStream out ) throws IOException {
    // license valid flag
    out.write( ( "var IS_VALID_PLATFORM_LICENSE = " + isLicenseValid() + ";\n\n" ).getBytes() ); //$NON-NLS-1$
  }

  /**
   * Only InvalidLicenseException turns the result to false; any other exception from the verifier
   * propagates to the caller.
   */
  protected boolean isLicenseValid() {
    boolean status = true;
    try {
      LicenseVerifier.verify( new PParam( ProMessages.BUNDLE_REF_NAME ) );
    } catch ( InvalidLicenseException e1 ) {
      status = false;
    }
    return status;
  }

  protected boolean isUserLoggedIn( HttpServletRequest request ) {
    // A null or empty remote user counts as not logged in, so anonymous requests skip the license
    // check.
    return !StringUtil.isEmpty( request.getRemoteUser() );
  }
}
