/*
 * Servlet filter that logs a request into the Pentaho platform from an SSO session cookie. It asks
 * the Shiro client for the account behind the cookie value. If the current Pentaho session is not
 * already authenticated as that user, it builds a Spring Security authentication from the user's
 * authorities and starts the Pentaho session with locale and branch attributes. A shared map
 * remembers which JSESSIONID goes with each SSO key, and logout requests use it to clean up the BI
 * session. Failures become QAuthException; when security.preauth is true, the session is
 * invalidated and the client is redirected to the configured central URL, otherwise the request
 * passes through unauthenticated.
 */
package com.raltarel.pentaho.extensions.security.filter;

import com.raltarel.pentaho.extensions.security.QPShiroClient;
import com.raltarel.pentaho.extensions.security.exception.QAuthException;
import com.raltarel.pentaho.extensions.security.exception.QAuthExceptionCode;
import com.raltarel.pentaho.extensions.security.util.OrchestraCookieUtil;
import com.raltarel.qp.core.aaa.dto.Account;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.ISystemConfig;
import org.pentaho.platform.engine.core.solution.PentahoSessionParameterProvider;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.security.Authentication;
import org.springframework.security.concurrent.ConcurrentSessionController;
import org.springframework.security.concurrent.NullConcurrentSessionController;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.event.authentication.AuthenticationSuccessEvent;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;

public class OrchestraPentahoClusteredPreAuthFilter implements Filter, ApplicationEventPublisherAware {
	
	private static final Log log = LogFactory.getLog(OrchestraPentahoClusteredPreAuthFilter.class);
	
	/**
	 * System config key. Only the value "true", in any case, makes a failed authentication
	 * redirect instead of passing the request on.
	 */
	static final String SECURITY_PREAUTH = "security.preauth";	
	
    /**
     * Name of the cookie whose value is the SSO session key. It is also used to rebuild the Cookie
     * header when replaying a logout.
     */
    private String ssoCookie;
    
	private UserDetailsService userDetailsService;
	
	private QPShiroClient shiroClient;
	
	private ApplicationEventPublisher applicationEventPublisher;
	
	/**
	 * Receives registerSuccessfulAuthentication for each login that createSpringUserSession
	 * creates.
	 */
	private ConcurrentSessionController sessionController = new NullConcurrentSessionController();
	
	/**
	 * Maps each SSO session key to the JSESSIONID seen with it. All requests through this filter
	 * instance share it, hence the concurrent map. Entries are added on authenticated requests and
	 * removed on logout.
	 */
	private ConcurrentHashMap<String, String> sessionMap = new ConcurrentHashMap<String, String>();
	
	@Override
	public void init(FilterConfig config) throws ServletException {
		
	}

	@Override
	public void destroy() {
	
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			
        HttpServletRequest httpReq = (HttpServletRequest)request;
        HttpServletResponse httpRes = (HttpServletResponse)response;
        
        // Session bound to the current thread. It is compared with the SSO account to decide
        // whether a new login is needed.
        IPentahoSession springUserSession = PentahoSessionHolder.getSession();
        // Both cookie values are checked for null below, because a request may lack either cookie.
        String sessionKey = OrchestraCookieUtil.getSessionKey(httpReq.getCookies(), ssoCookie);
        String jSessionId = OrchestraCookieUtil.getSessionKey(httpReq.getCookies(), "JSESSIONID");   

        // Logout is handled before any authentication check and never falls through to it.
        // logoutSession passes the request down the chain only in some of its cases.
        if(httpReq.getServletPath().endsWith("/Logout")){
        	/*Process Orchestra independent logout*/
            logoutSession(request, response, chain, httpReq, sessionKey, jSessionId);
            return;
        }

        // Becomes true only when an account is found and a matching Pentaho session exists or is
        // created. False leads to the QAuthException below.
        boolean authenticated = false;
        try {  
            if (sessionKey != null) {
                if (log.isDebugEnabled())
                    log.debug("Session key found");            	
				
                Account account = shiroClient.getSessionAccount(sessionKey);                
                if(account != null) {
					String user = account.getUserName();
                    if (log.isDebugEnabled())
                        log.debug("User [" + user + " ] is authenticated");
                    
	                // Already logged in as the same user, so no new login happens. The JSESSIONID
	                // is recorded only if no key maps to it yet, so a JSESSIONID already stored
	                // under any key is left as it is.
	                if (springUserSession.isAuthenticated() && springUserSession.getName().equals(user)) {
	                    if (jSessionId != null && (!sessionMap.containsValue(jSessionId)))
	                        sessionMap.put(sessionKey, jSessionId);
	                    authenticated = true;
	                } else {
	                    if (log.isDebugEnabled())
	                        log.debug("Pentaho session not authenticated");
	                    // Unauthenticated session, or one held by a different user: a full login
	                    // follows. A user with no authorities makes createSpringUserSession throw
	                    // AUTHORIZATION_FAILED, which ends in the catch below. In this branch the
	                    // JSESSIONID is stored unconditionally, replacing any earlier one for this
	                    // key.
	                    authenticated = createSpringUserSession(springUserSession, account);  
	                    if (jSessionId != null)
	                        sessionMap.put(sessionKey, jSessionId);
	                }
				}
            }
            if (authenticated) {
                chain.doFilter(request, response);
            } else {
            	// Reached only when there is no SSO cookie or the Shiro client returned no
            	// account, because createSpringUserSession either returns true or throws.
            	throw new QAuthException(QAuthExceptionCode.AUTHENTICATION_FAILED,
		                "Not authenticated, perhaps request contained no SSOcookie or Account was not found?");
            }
        } catch (QAuthException e) {
            if (log.isDebugEnabled())
                log.debug("QAuthException caught in pre-auth filter, message: " + e.getMessage());
            
            // Only QAuthException is handled here; any other exception leaves doFilter unchanged.
            ISystemConfig sysConfig = PentahoSystem.get(ISystemConfig.class);
    		Boolean preauth = sysConfig.getProperty(SECURITY_PREAUTH).equalsIgnoreCase("true");
    		
    		// In pre-auth mode the Pentaho session is ended and the browser is sent to the central
    		// URL. Otherwise the request continues down the chain without an authenticated
    		// session.
    		if (preauth) {
    			redirectTo(httpRes, springUserSession, sysConfig);
    		} else {
    			chain.doFilter(request, response);
    		}
    		
        } 
	}
	/**
	 * Without a sessionKey (SSOcookie) nothing is done.
	 * 
	 * With a sessionKey but no JSESSIONID cookie, and a JSESSIONID remembered for that key, the request URL
	 * is requested again with both cookies attached so the BI session is cleaned up. Otherwise the remembered
	 * entry is dropped and the request continues down the chain.
	 * */	
	private void logoutSession(ServletRequest request, ServletResponse response, FilterChain chain, HttpServletRequest httpReq,
			String sessionKey, String jSessionId) throws IOException, ServletException {
		if (sessionKey != null) {	        	
			// A logout without JSESSIONID cannot reach the BI session directly, so the remembered
			// JSESSIONID is replayed in a separate request. The chain is not called in this
			// branch.
			if (jSessionId == null && sessionMap.containsKey(sessionKey)) {
				requestLogoutWithJSessionAttached (httpReq, sessionKey, sessionMap.get(sessionKey));
				sessionMap.remove(sessionKey);			
			} else {
				sessionMap.remove(sessionKey);
	            chain.doFilter(request, response);
			}
		}
	}

	/**
	 * Sends a GET to the same URI on this server's local address and port, carrying both cookies,
	 * so that it can be processed as a logout that includes JSESSIONID. Errors are logged and
	 * swallowed, and the connection is disconnected in every case.
	 */
	private void requestLogoutWithJSessionAttached (HttpServletRequest httpReq, String sessionKey, String jSessionId) {
	    URL url = null;
	    HttpURLConnection connection = null;
        try {
        	url = new URL(httpReq.getScheme(), httpReq.getLocalAddr(), httpReq.getLocalPort(), httpReq.getRequestURI());
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            StringBuilder cookieBuf = new StringBuilder();
            // With ssoCookie "sso", key "abc" and JSESSIONID "123", the header is "sso=abc;
            // JSESSIONID=123".
            cookieBuf.append(ssoCookie).append("=").append(sessionKey).append("; ")
            		 .append("JSESSIONID=").append(jSessionId);
            
            connection.addRequestProperty("Cookie", cookieBuf.toString());
            // Opening the input stream is what sends the request; the response body is not read.
            connection.getInputStream();         
        } catch (Throwable t) {
			log.error("Something failed when explicitly trying to clear " +
					"Orchestra BI session info for JSESSIONID'" + jSessionId +"'");
		}
		finally {
			if(null!=connection) {
				connection.disconnect();						
			}
		}
	}
	/**
	 * Logs the account's user into Spring Security and the Pentaho session. It returns true
	 * whenever it returns; a null or empty authority list throws AUTHORIZATION_FAILED instead of
	 * returning false.
	 */
	private boolean createSpringUserSession(IPentahoSession springUserSession, Account account) {
         
    	boolean authenticated = true;
    	
        String user = account.getUserName();
        
		UserDetails userDetails = userDetailsService.loadUserByUsername(user);
		if (userDetails.getAuthorities() == null || userDetails.getAuthorities().length == 0) {
			throw new QAuthException(QAuthExceptionCode.AUTHORIZATION_FAILED, 
					"User has no authorities for accessing Raltarel BI");
		} else {                    		
    		// No credentials are kept, only the user name and the authorities from the user
    		// details service.
    		Authentication auth = new UsernamePasswordAuthenticationToken(user, null, userDetails.getAuthorities());                    		                    		
    		SecurityContextHolder.getContext().setAuthentication(auth);
    		// Marking the session authenticated as this user is what lets later requests with the
    		// same account skip this method in doFilter.
    		springUserSession.setAuthenticated(user);
    		
    		// Falls back to "en" when the account has no locale; the value is stored as
    		// locale_override.
    		Object locale = account.getLocale();
            if (null == locale) {
            	locale = "en";
            }
            if (log.isDebugEnabled())
                log.debug("Setting locale to: " + locale);
    		springUserSession.setAttribute("locale_override", locale);                    		

			// Branch ids are stored twice, as a String array and as comma-joined text in a
			// StringBuilder, not a String. For ids {3, 7} this gives ["3","7"] and "3,7". A null
			// set gives an empty array and empty text. The order follows the set's iteration
			// order.
			Set<Integer> branchIds = account.getBranchIds();
    		String[] branchesList = new String[branchIds==null?0:branchIds.size()];
    		StringBuilder branchesString = new StringBuilder();
    		int i=0;
    		if (branchIds != null) {
    			for(Integer branchId : branchIds) {    		
    				branchesList[i]=branchId.toString();
    				if(i> 0) {
    					branchesString.append(",");
    				} 
    				branchesString.append(""+branchId);
    				
    				i++;
    			}
    		}

    		springUserSession.setAttribute("branches", branchesList);
    		springUserSession.setAttribute("branchIds", branchesString);
    	            		
    		// Starts the platform session from the session's own parameters, which now include the
    		// locale and branch attributes.
    		IParameterProvider sessionParameters = new PentahoSessionParameterProvider(springUserSession);                    		
    		PentahoSystem.sessionStartup(springUserSession, sessionParameters);
    		sessionController.registerSuccessfulAuthentication(auth);
                                            			
            // Publishing needs Spring to have called setApplicationEventPublisher. Without it the
            // login still succeeds and only a warning is logged.
            if (applicationEventPublisher != null) {
            	applicationEventPublisher.publishEvent(new AuthenticationSuccessEvent(auth));
            } else {
            	log.warn("No applicationEventPublisher instance. Cannot publish AuthenticationSuccessEvent");
            }                                           
		}
		return authenticated;
	}

    /**
     * Invalidates the session, which matters only if it is authenticated, then redirects to the
     * URL in security.central.orchestra.url.
     */
    private void redirectTo(HttpServletResponse httpRes, IPentahoSession userSession, ISystemConfig sysConfig)
			throws IOException {
    	if (userSession != null) {
    		invalidateSession(userSession);
    	}
    	httpRes.sendRedirect(sysConfig.getProperty("security.central.orchestra.url"));		
	}
    
    /**
     * Clears both the Pentaho session and the Spring security context, so neither keeps the user.
     * An unauthenticated session is left untouched.
     */
    private void invalidateSession(IPentahoSession session) {

		if (session.isAuthenticated()) {
			session.setNotAuthenticated();
			session.destroy();
			SecurityContextHolder.getContext().setAuthentication(null);
		}

	}

    
	/**
	 * Setters for dependency injection. userDetailsService and shiroClient are used in doFilter
	 * without null checks, so both must be set before requests arrive.
	 */
	public void setSsoCookie(String ssoCookie) {
		this.ssoCookie = ssoCookie;
	}
	public void setUserDetailsService(UserDetailsService userDetailsService) {
		this.userDetailsService = userDetailsService;
	}
	public void setShiroClient(QPShiroClient shiroClient) {
		this.shiroClient = shiroClient;
	}

	@Override
	public void setApplicationEventPublisher(
			ApplicationEventPublisher applicationEventPublisher) {
		this.applicationEventPublisher = applicationEventPublisher;		
	}
}
