package com.raltarel.qp.core.aaa.shiro;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.web.filter.PathMatchingFilter;
import org.apache.shiro.web.util.WebUtils;

/**
 * http filter that redirects a request to its path without the first path segment
 *
 */
public class QPRestRedirectFilter extends PathMatchingFilter {

    /**
     * @param request
     *            request for the url
     * @return path within the host
     */
    protected String getPathWithinApplication(ServletRequest request) {
        return WebUtils.getRequestUri(WebUtils.toHttp(request));
    }

    /**
     * Always redirects and never calls chain.doFilter, so the request ends at this filter.
     */
    public void doFilterInternal(ServletRequest request, ServletResponse response, FilterChain chain) throws ServletException, IOException {
        process(request, response, chain);

    }

    /**
     * Redirects the request without continuing the filter chain.
     *
     * @param request
     *            the incoming ServletRequest
     * @param response
     *            the outgoing ServletResponse
     * @param filterChain
     *            the filterChain to execute
     * @throws ServletException
     *             if an error occurs
     * @throws IOException
     *             if an error occurs
     */
    private void process(ServletRequest request, ServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        final HttpServletRequest httpRequest=(HttpServletRequest)request;
        String requestURI = httpRequest.getRequestURI();
        String redirectURL = getRestURL(requestURI);
        // The redirect target has no query string and is not prefixed with the context path,
        // because the last argument is false.
        WebUtils.issueRedirect(request, response, redirectURL, null, false);
    }

    /**
     * <p>
     * Return the part of the request starting at the first '/' after its first character,
     * with a run of leading slashes reduced to a single '/', or "/" if there is none
     * </p>
     * 
     * @param request
     * @return
     */
    final protected String getRestURL(String request) {
        int i = 0;
        for (char c : request.toCharArray()) {
            // Skips index 0, so a leading slash does not count. For example, "/rest/x" becomes
            // "/x", "//a" becomes "/a" and "/rest" becomes "/".
            if (c == '/' && i > 0) {
                return toLocalPath(request.substring(i));
            }
            i++;
        }
        return "/";
    }

    private static String toLocalPath(String path) {
        int start = 0;
        // Strips every leading slash and backslash, so the redirect stays a local path. For
        // example, "//host/x" becomes "/host/x" instead of a URL on another host.
        while (start < path.length() && (path.charAt(start) == '/' || path.charAt(start) == '\\')) {
            start++;
        }
        return "/" + path.substring(start);
    }

}
