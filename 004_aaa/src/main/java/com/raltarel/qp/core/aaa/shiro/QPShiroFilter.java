/*
 * Starts Shiro with the web environment's security manager and resolver, swapping Shiro's
 * path-matching resolver for QPFilterChainResolver over the same chains, and forces UTF-8 decoding
 * for login page requests.
 */
package com.raltarel.qp.core.aaa.shiro;

import java.io.UnsupportedEncodingException;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.web.env.WebEnvironment;
import org.apache.shiro.web.filter.mgt.FilterChainResolver;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.servlet.ShiroFilter;
import org.apache.shiro.web.util.WebUtils;

/**
 * Raltarel Platform implementation of {@link ShiroFilter}.
 * 
 */
public class QPShiroFilter extends ShiroFilter {

    /**
     * Custom <code>init()</code> implementation with custom <code>FilterChainResolver</code> for enabling direct access to Shiro filter chain manager.
     */
    @Override
    public void init() throws Exception {

        // getRequiredWebEnvironment throws if no Shiro WebEnvironment is registered in the servlet
        // context, so the filter cannot start without one.
        WebEnvironment env = WebUtils.getRequiredWebEnvironment(getServletContext());
        setSecurityManager(env.getWebSecurityManager());

        FilterChainResolver resolver = env.getFilterChainResolver();

        if (resolver != null && resolver instanceof PathMatchingFilterChainResolver) {
            QPFilterChainResolver qpResolver = new QPFilterChainResolver();
            // The new resolver reuses the original's filter chain manager and path matcher, so the
            // configured chains keep working. Any other resolver is used unchanged, and a null one
            // leaves none set.
            qpResolver.setFilterChainManager(((PathMatchingFilterChainResolver) resolver).getFilterChainManager());
            qpResolver.setPathMatcher(((PathMatchingFilterChainResolver) resolver).getPathMatcher());
            setFilterChainResolver(qpResolver);
        } else if (resolver != null) {
            setFilterChainResolver(resolver);
        }
    }

    /**
     * Forces the request character encoding to <code>UTF-8</code> for the default Shiro login page.
     */
    @Override
    protected ServletRequest wrapServletRequest(HttpServletRequest orig) {

        try {

            // The encoding must be set before any request parameter is read, so it is done here
            // ahead of wrapping. getRequestURI includes the context path, so only URIs that begin
            // with /login.jsp match.
            if (orig.getRequestURI().startsWith("/login.jsp")) {
                orig.setCharacterEncoding("UTF-8");
            }
        } catch (UnsupportedEncodingException e) { // ignored
        }

        return super.wrapServletRequest(orig);
    }
}
