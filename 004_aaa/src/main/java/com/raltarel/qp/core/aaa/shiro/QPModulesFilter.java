package com.raltarel.qp.core.aaa.shiro;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.CollectionUtils;
import org.apache.shiro.web.filter.authz.RolesAuthorizationFilter;
import org.apache.shiro.web.util.WebUtils;

/**
 * http use module filer to perform validation for modules.
 */
public class QPModulesFilter extends RolesAuthorizationFilter {

    /**
     * @param request request for the url
     * @return path within the host
     */
    protected String getPathWithinApplication(ServletRequest request) {
        // Returns the full request URI, including the context path, rather than the path inside
        // the application.
        return WebUtils.getRequestUri(WebUtils.toHttp(request));
    }

    /*
     * Overriden method to add extra logic so that admin users are allowed to access
     * no matter what modules has assigned.
     */
    @SuppressWarnings("unchecked")
    public boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) throws IOException {
        boolean access = false;
        Subject subject = getSubject(request, response);

        // With no roles configured, access depends only on the admin role.
        String[] rolesArray = (String[]) mappedValue;
        if (rolesArray != null && rolesArray.length > 0) {
            Set<String> roles = CollectionUtils.asSet(rolesArray);
            // Passes if the subject holds any one of the listed roles, unlike the parent filter,
            // which requires all of them.
            for (String role : roles) {
                if (subject.hasRole(role)) {
                    access = true;
                    break;
                }
            }
        }
        // Admin users are always allowed
        if (access == false && subject.hasRole("admin")) {
            access = true;
        }
        return access;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws IOException {

        String path = getPathWithinApplication(request);
        // REST calls get a plain 401 instead of the parent's login redirect or its error handling.
        if (path.contains("/rest/")) {
            WebUtils.toHttp(response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        return super.onAccessDenied(request, response);
    }

}
