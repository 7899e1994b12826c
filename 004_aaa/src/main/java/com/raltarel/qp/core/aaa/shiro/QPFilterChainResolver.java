package com.raltarel.qp.core.aaa.shiro;

import javax.servlet.ServletRequest;

import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.util.WebUtils;

/**
 * Resolves filter chains against the full request URI instead of the path within the application.
 */
public class QPFilterChainResolver extends
		PathMatchingFilterChainResolver {

	/**
	 * Uses the full request URI as the path to match against
	 */
	@Override
	protected String getPathWithinApplication(ServletRequest request) {
		// Includes the context path, so the configured chain patterns must include it too.
		return WebUtils.getRequestUri(WebUtils.toHttp(request));
	}
}
