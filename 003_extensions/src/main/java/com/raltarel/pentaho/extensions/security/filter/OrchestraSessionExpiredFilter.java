/*
 * Servlet filter that answers the check_orchestra_login path with a plain-text status. It returns
 * OK when the request's SSO cookie names a session that the Shiro client's checkSession accepts,
 * and EXPIRED otherwise, including when the cookie is missing. These requests are answered here
 * and never passed on; all other paths go down the chain unchanged.
 */
package com.raltarel.pentaho.extensions.security.filter;

import com.raltarel.pentaho.extensions.security.QPShiroClient;
import com.raltarel.pentaho.extensions.security.util.OrchestraCookieUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class OrchestraSessionExpiredFilter implements Filter {
	
	private static final String CHECK_ORCHESTRA_LOGIN = "check_orchestra_login";
	private static final String OK = "OK";
	private static final String EXPIRED = "EXPIRED";
	
	private String ssoCookie;
	private QPShiroClient shiroClient;
	   
	
	public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpReq = (HttpServletRequest)request;
		HttpServletResponse httpRes = (HttpServletResponse)response;
		
		// The leading slash is stripped, so "/check_orchestra_login" matches, while a longer path
		// such as "/check_orchestra_login/x" does not.
		if (StringUtils.removeStart(httpReq.getServletPath(), "/").equals(CHECK_ORCHESTRA_LOGIN)) {
			String sessionKey = OrchestraCookieUtil.getSessionKey(httpReq.getCookies(), ssoCookie);
			// The null check short-circuits, so checkSession is never called without a key.
			if (sessionKey != null && shiroClient.checkSession(sessionKey)) {
				httpRes.setStatus(HttpServletResponse.SC_OK);
				httpRes.getWriter().print(OK);
			} else {
				// Expiry is reported with status 200 and only the body differs, so callers must
				// read the text rather than the status.
				httpRes.setStatus(HttpServletResponse.SC_OK);
				httpRes.getWriter().print(EXPIRED);
			}			
		} else {
			chain.doFilter(request, response);
		}

	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void destroy() {
	}
	
	public void setSsoCookie(String ssoCookie) {
		this.ssoCookie = ssoCookie;
	}

	public void setShiroClient(QPShiroClient shiroClient) {
		this.shiroClient = shiroClient;
	}

}
