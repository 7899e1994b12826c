package com.raltarel.qp.core.aaa.shiro;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;

/*
 * Filter for Basic Authentication
 */
public class QPBasicAuthenticationFilter extends BasicHttpAuthenticationFilter {

	private static final String CENTRAL_PATH = "qsystem/rest";

	private DataSource agentDataSource;

	private DataSource centralDataSource;

	/**
	 * 
	 * This filter is derived from {@link BasicHttpAuthenticationFilter}. If
	 * username and password is successfully authenticated then the session
	 * attributes for user are set here.
	 *
	 */
	@Override
	protected boolean onLoginSuccess(AuthenticationToken token, Subject subject, ServletRequest request,
			ServletResponse response) throws Exception {
		// The parent's result decides whether the chain continues; it is kept and returned
		// unchanged after the session is filled in.
		boolean continueWebContainerFilterChain = super.onLoginSuccess(token, subject, request, response);

		// Runs only after a successful login, so the session is created here if it does not exist
		// yet.
		QPSessionFilterUtil.setSessionAttributes(subject, ((HttpServletRequest) request).getSession(), agentDataSource,
				centralDataSource);

		return continueWebContainerFilterChain;
	}

	/**
	 * Marks the current thread for central authentication when the context
	 * path belongs to the central REST API.
	 */
	@Override
	protected boolean isLoginAttempt(ServletRequest request, ServletResponse response) {
		String contextPath = WebUtils.getContextPath((HttpServletRequest) request);
		// A plain substring test, so any context path containing this text, at any position,
		// selects central authentication.
		if (contextPath.contains(CENTRAL_PATH)) {
			// The flag is set on the thread before the parent decides whether this is a login
			// attempt. It is never removed here, so it stays on a reused thread until other code
			// clears it.
			ThreadContext.put("CENTRAL_AUTH", true);
		}

		return super.isLoginAttempt(request, response);
	}

	/**
	 * Uses the full request URI as the path to match against
	 */
	@Override
	protected String getPathWithinApplication(ServletRequest request) {
		// The full request URI, context path included, so path patterns must include the context
		// path.
		return WebUtils.getRequestUri(WebUtils.toHttp(request));
	}

	public void setAgentDataSource(DataSource agentDataSource) {
		this.agentDataSource = agentDataSource;
	}

	public void setCentralDataSource(DataSource centralDataSource) {
		this.centralDataSource = centralDataSource;
	}

}
