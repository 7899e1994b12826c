package com.raltarel.qp.core.aaa.filter;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.authc.LogoutFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QPLogoutFilter extends LogoutFilter {
    private static final Logger log = LoggerFactory.getLogger(QPLogoutFilter.class);

    private static final String BI_LOGOUT_PATH = "/businessintelligence/Logout";
    private static final String AGENT_ID_KEY = "agent.id";
    private static final String CENTRAL_KEY = "central";
    private static final String BI_URL_KEY = "bi.url";
    private static final String ORIGIN_KEY = "origin";
    private static final String CENTRAL_HTTP_PROTOCOL_KEY = "central.http.protocol";
    private static final String CENTRAL_RUNTIME_PORT_KEY = "central.runtime.port";

    /*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.shiro.web.filter.authc.LogoutFilter#preHandle( javax.servlet.ServletRequest,
	 * javax.servlet.ServletResponse)
	 */
    @Override
    protected boolean preHandle(ServletRequest request, ServletResponse response) throws Exception {
        // Fetched before super.preHandle logs the subject out, so cleanPentahoSession can still
        // read its principal when it logs a failure.
        Subject subject = getSubject(request, response);
        resetJSessionIdCookie(response);

        // Reading the property twice guards against null; any value other than exactly "central"
        // skips the BI call.
        if (System.getProperty(AGENT_ID_KEY) != null && System.getProperty(AGENT_ID_KEY).equals(CENTRAL_KEY)) {
            cleanPentahoSession(request, subject);
        }
        return super.preHandle(request, response);
    }

    private void resetJSessionIdCookie(ServletResponse response) {
        if (response instanceof HttpServletResponse) {
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // An empty value with max age 0 tells the browser to delete the cookie; the path must
            // match the one the cookie was set with, or the browser keeps it.
            Cookie c = new Cookie("JSESSIONID", "");
            c.setMaxAge(0);
            // NOTE: if the BI URL changes, then the path needs to change Too
            c.setPath("/businessintelligence");
            httpResponse.addCookie(c);
        }
    }

    private void cleanPentahoSession(ServletRequest request, Subject subject) {
        String biUrl = System.getProperty(BI_URL_KEY);
        // Without bi.url there is nothing to log out of, and buildDefaultLogoutUrl is never
        // reached.
        if (biUrl == null) {
            return;
        }
        if (biUrl.endsWith("/")) {
            biUrl = biUrl.substring(0, biUrl.length() - 1);
        }

        // A logout started from the BI side (origin=bi) is not sent back to BI.
        if (request.getParameter(ORIGIN_KEY) != null && (request.getParameter(ORIGIN_KEY).equals("bi"))) {
            return;
        }
        
        URL url = null;
        HttpURLConnection connection = null;
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpReq = (HttpServletRequest) request;
            try {
                // An absolute bi.url is used directly; otherwise the local default URL is built,
                // which throws IllegalArgumentException when no protocol property is set.
                String biPath = biUrl.startsWith("http") ? biUrl + "/Logout" : buildDefaultLogoutUrl();
                url = new URL(biPath);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                final StringBuilder cookieBuf = new StringBuilder();
                // Forwards every cookie except JSESSIONID, so the BI server sees the user's BI
                // session cookies. For cookies a=1 and b=2 the buffer holds "a=1; b=2; ".
                for (Cookie c : httpReq.getCookies()) {
                    if (!c.getName().equals("JSESSIONID")) {
                        cookieBuf.append(c.getName() + "=" + c.getValue() + "; ");
                    }
                }
                // Drops the trailing "; ", giving "a=1; b=2"; an empty buffer is left as is.
                if (cookieBuf.length() > 1) {
                    cookieBuf.setLength(cookieBuf.length() - 2);
                }

                connection.addRequestProperty("Cookie", cookieBuf.toString());
                // A redirect answer is not followed, so only the BI logout endpoint itself is hit.
                connection.setInstanceFollowRedirects(false);
                // call to trigger the actual logout...
                connection.getInputStream();

            } catch (IllegalArgumentException iae) {
                // Reached when no protocol property is set or the URL is rejected; logged as an
                // error because it is a setup problem, not a per-user one.
                log.error(iae.getMessage());
            } catch (Throwable t) {
                // Covers I/O errors, including HTTP error statuses raised by getInputStream, which
                // are expected when the BI session has already ended.
                Object principal = subject.getPrincipal();
                if (principal != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Failed to clear out BI session for user: " + principal, t);
                    } else {
                        log.info("Tried to clear out a non existing or already evicted BI session for Orchestra user [{}]. Enable debug on class to get more info.", principal, this.getClass().getName());

                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Tried to clear out a non-existing session for a null user.", t);
                    }

                }
            } finally {
                // Runs on success and failure alike, so the connection is released either way.
                if (connection != null) {
                    connection.disconnect();
                }

            }
        }

    }

    private String buildDefaultLogoutUrl() {
        String protocol = System.getProperty(CENTRAL_HTTP_PROTOCOL_KEY);
        if (protocol != null) {
            return protocol + "://127.0.0.1:" + System.getProperty(CENTRAL_RUNTIME_PORT_KEY) + BI_LOGOUT_PATH;
        } else {
            throw new IllegalArgumentException("Cannot build BI logout URL, no http or https protocol definied in JVM args. Check your -D arguments.");
        }

    }

}
