/*
 * Servlet filter that asks the Shiro client to touch the session named by the SSO cookie value on
 * each request that carries that cookie, then passes every request on. Any exception from touching
 * is swallowed, so a failed touch never blocks the request.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OrchestraPentahoSessionTouchingFilter implements Filter {
	
	private static final Log log = LogFactory.getLog(OrchestraPentahoClusteredPreAuthFilter.class);
	
	/**
	 * Name of the cookie holding the SSO session key. Requests without this cookie skip the touch.
	 */
	private String ssoCookie;
	
	private QPShiroClient shiroClient;
	
	public OrchestraPentahoSessionTouchingFilter() {
	}
	   
	@Override
	public void init(FilterConfig config) throws ServletException {

	}

	@Override
	public void destroy() {
	
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			
        HttpServletRequest httpReq = (HttpServletRequest)request;

        String sessionKey = OrchestraCookieUtil.getSessionKey(httpReq.getCookies(), ssoCookie);        
        try {  
            if (sessionKey != null) {           
            	 shiroClient.touchSession(sessionKey);            	 
            }
        } catch (Exception e) {
        	// failures to touch the session are ignored; the request continues
        } 
        
        // Runs after the touch whether it succeeded, failed or was skipped.
        chain.doFilter(request, response);
	}


	public void setSsoCookie(String ssoCookie) {
		this.ssoCookie = ssoCookie;
	}

	public void setShiroClient(QPShiroClient shiroClient) {
		this.shiroClient = shiroClient;
	}

}
