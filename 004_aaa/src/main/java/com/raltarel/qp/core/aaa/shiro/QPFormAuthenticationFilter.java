/*
 * Authenticates users through a login form, trying SPNEGO single sign-on first when it is enabled.
 * A denied request tries SSO only when the "aaa.sso.enabled" parameter, read through the agent
 * data source, is true. A successful SSO or form login ends in onLoginSuccess, which copies user
 * data into the HTTP session through QPSessionFilterUtil using both data sources. Both setters
 * must run before requests arrive, because the SSO check and the session setup read these data
 * sources.
 */
package com.raltarel.qp.core.aaa.shiro;

import com.raltarel.qp.core.aaa.SSOUtil;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.codelibs.spnego.SpnegoHttpServletResponse;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.FormAuthenticationFilter;
import org.apache.shiro.web.servlet.ShiroHttpServletRequest;
import org.apache.shiro.web.util.WebUtils;

public class QPFormAuthenticationFilter extends
		FormAuthenticationFilter {

	private DataSource agentDataSource;
	private DataSource centralDataSource;

	public QPFormAuthenticationFilter() throws Exception {
	}

	/**
	 * This method is overridden to send the failure message, rather than the
	 * exception class name, to the view layer
	 */
	@Override
	protected void setFailureAttribute(ServletRequest request, AuthenticationException ae) {
		// The message stays null when no exception is given, so the view gets a null failure
		// attribute.
		String message = null;
		if (ae != null) {
			message = ae.getMessage();
		}
		request.setAttribute(getFailureKeyAttribute(), message);
	}

	@Override
	protected boolean onLoginSuccess(AuthenticationToken token, Subject subject, ServletRequest request,
			ServletResponse response) throws Exception {
		boolean continueWebContainerFilterChain = super.onLoginSuccess(token, subject, request, response);
		QPSessionFilterUtil.setSessionAttributes(subject, ((HttpServletRequest) request).getSession(), agentDataSource,
				centralDataSource);
		return continueWebContainerFilterChain;
	}
	
	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
		// SSO is tried only when it is enabled, no saved request is found, failMessage is absent
		// as both attribute and parameter, and the URL is not login.jsp. A redirect to the login
		// page after a failed attempt therefore goes to the form instead of retrying SSO. The cast
		// assumes Shiro has already wrapped the request.
		if (Boolean.parseBoolean(SSOUtil.getParameterValue(agentDataSource, "aaa.sso.enabled")) 
				&& WebUtils.getSavedRequest(null) == null && request.getAttribute("failMessage")== null 
				&& request.getParameter("failMessage")== null 
				&& !((ShiroHttpServletRequest)request).getRequestURL().toString().contains("/login.jsp")) {
			SpnegoHttpServletResponse spnegoResponse = new SpnegoHttpServletResponse((HttpServletResponse) response);
			try {
				Subject subject = getSubject(request, spnegoResponse);
				final ServletRequest finalRequest = request;
				// The token carries the request and the SPNEGO wrapper under the keys "request"
				// and "response".
				AuthenticationToken ssoAuthenticationToken = new SSOAuthenticationToken(new HashMap<String, Object>() {{
					put("request", finalRequest);
					put("response", spnegoResponse);
				}});
				subject.login(ssoAuthenticationToken);
				// The original response, not the wrapper, goes to onLoginSuccess, which sets the
				// session attributes and returns the superclass result.
				return onLoginSuccess(ssoAuthenticationToken, subject, request, response);
			} catch (AuthenticationException e) {
				// If SPNEGO already wrote a status, such as the 401 challenge, the response is sent as
				// is and the request stops here. Otherwise the user falls back to the form login page.
				if (spnegoResponse.isStatusSet()) {
					return false;
				} else {
					saveRequestAndRedirectToLogin(request, response);
					return false;
				}
			}
		}
		// Without SSO, the standard form handling applies: a login submission is processed, and
		// any other request is saved and redirected to the login page.
		return super.onAccessDenied(request, response);
	}

	public void setAgentDataSource(DataSource agentDataSource) {
		this.agentDataSource = agentDataSource;
	}

	public void setCentralDataSource(DataSource centralDataSource) {
		this.centralDataSource = centralDataSource;
	}
	
	/**
	 * Uses the full request URI as the path to match against
	 */
	@Override
	protected String getPathWithinApplication(ServletRequest request) {
		return WebUtils.getRequestUri(WebUtils.toHttp(request));
	}
	
	@Override
	protected void redirectToLogin(ServletRequest request, ServletResponse response) throws IOException {
		String loginUrl = getLoginUrl();
		// Passing false for contextRelative sends the configured login URL as it is, without
		// prefixing the context path.
		WebUtils.issueRedirect(request, response, loginUrl, null, false);
	}
}
