package com.raltarel.pentaho.extensions.security.filter;

import com.raltarel.pentaho.extensions.security.QPShiroClient;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;

/**
 * Clean up resources allocated during a REST call when the request contains the following query parameter: endSession=true
 * 
 * When detecting this parameter, the filter will:
 * 1. Stop the current shiro session
 * 2. Inform shiro that logout has been performed
 *
 */
public class OrchestraPentahoRestSessionCleanFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(OrchestraPentahoRestSessionCleanFilter.class );
    private QPShiroClient shiroClient;
	private static final String SESSION_CLOSE_PARAM = "endSession";
	private static final String SESSION_CLOSE_TRUE = "true";
    
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String sessionClose = request.getParameter(SESSION_CLOSE_PARAM);
	    if (sessionClose != null && sessionClose.equalsIgnoreCase(SESSION_CLOSE_TRUE)) {
	    	log.debug("Cleaning up resources for the Rest call");
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			try {
				// Without an authentication in the context this fails like any other step below.
				String username = authentication.getName();
				// destroy shiro session
				Session session = SecurityUtils.getSubject().getSession();
				session.stop();
				log.debug("session stopped successfully");
				//inform shiro that logout has been performed
				shiroClient.logout(username);
				log.debug("logout user successfully");
			} catch (Exception e) {
				log.warn("Error while closing the session or logging out user : " + e.getMessage());
			}
		} else {
			log.debug("Session close is not set. Skipping  Rest SessionClean Filter");
		}
		chain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		//do nothing
	}

	@Override
	public void destroy() {
		//do nothing
	}
        public  void setShiroClient(QPShiroClient shiroClient) {
		this.shiroClient = shiroClient;
	}
}
