package com.raltarel.qp.core.aaa.shiro;

import com.raltarel.qp.core.aaa.constants.AAAConstants;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.ExpiredSessionException;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.SessionKey;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session Manager class which extends the DefaultWebSessionManager in Shiro implementation. Used to enable expiration
 * of unit specific session at the time of expiry.
 *
 */
public class QPLocalWebSessionManager extends DefaultWebSessionManager {

    private static final Logger log = LoggerFactory.getLogger(QPLocalWebSessionManager.class);
    public static final String SESSION_PRM_UNIT_ID = "uid";
    public static final String ANONYMOUS_USER="anonymous";

    private Integer connectionTimeout;

    /**
     * @param key
     *            the key associated with the session
     * @throws UnknownSessionException
     *             if there is no session matching the identifier
     * @return session with the provided key
     */
    public Session getSessionWithoutValidation(SessionKey key) throws UnknownSessionException {
        return super.retrieveSession(key);
    }

    /**
     * Notifies the local server of the expiry before the default handling, and always runs the
     * default handling even when the notification fails.
     */
    @Override
    protected void onExpiration(Session session, ExpiredSessionException expiredSessionException, SessionKey key) {

        String userName = getUserName(session);
        Long unitId = getUnitId(session);
        Serializable sessionId = session.getId();
        logSessionExpiry(session, userName);
        // Only sessions of units with an id greater than 10000000000 are expired remotely.
        if (userName != null && unitId != null && unitId > 10000000000L && sessionId != null) {
            log.info("Closing session for user [{}] on host {}", userName, session.getHost());

            try {
                 String expireSessionUri = getExpireSessionURI(userName, unitId, sessionId);
                 invokeRESTfulWebService("PUT", expireSessionUri, null);
            } catch (Exception e) {
                // A failed remote expiry is only logged.
                if (log.isDebugEnabled()) {
                    log.debug("Failed to expire session for userName: " + userName + ", unitId: " + unitId + ". Error: {}", e.getMessage());
                }
            }
        }
        super.onExpiration(session, expiredSessionException, key);
    }

    /**
     * Log session expired at debug level including user, unit-id and session parameters for reporting purposes
     *
     * @param session
     *            expired user's session
     * @param userName
     */
    private void logSessionExpiry(Session session, String userName) {
        if (log.isDebugEnabled()) {
            Object attributes = null;
            if (session instanceof SimpleSession) {
                attributes = ((SimpleSession) session).getAttributes();
            }
            log.debug("Closing session [{}] for user [{}] on host {}, session parameters={}", session.getId(), userName, session.getHost(), attributes);
        }
    }

    /**
     * Invoke an http service given a URL, http method, and header data set. Intended for REST protocol.
     *
     * @param requestMethod
     *            HTTP method to use, e.g "GET", "POST"
     * @param uri
     *            uri to invoke. Must use http protocol.
     * @param content
     *            content to send in input stream. Can be null.
     * @throws IOException
     *             when call cannot be completed
     */
    private void invokeRESTfulWebService(String requestMethod, String uri, String content) throws IOException {

        URL url = new URL(uri);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setRequestProperty("Content-Type", "text/plain");
        urlConnection.setRequestProperty("Accept", "text/plain");
        urlConnection.setConnectTimeout(getConnectionTimeout());
        urlConnection.setReadTimeout(getConnectionTimeout());
        urlConnection.setRequestMethod(requestMethod);
        // Output is enabled even with no content; the PUT is then sent with an empty body.
        urlConnection.setDoOutput(true);
        if (content != null) {
            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
            out.write(content);
            out.close();
        }
        urlConnection.connect();
        // Reading the response code is what waits for the request to finish, within the read
        // timeout.
        int status = urlConnection.getResponseCode();

        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_NO_CONTENT) {
            String[] messageArgs = new String[] { url.toString(), urlConnection.getHeaderField("ERROR_CODE"), urlConnection.getHeaderField("ERROR_MESSAGE") };
            // Non-success responses are only logged and never raise, so the caller's catch only
            // sees I/O failures.
            log.info("Could not invoke call to [{}]. Received error response {} : {}", messageArgs);
        }
        urlConnection.disconnect();
    }

    private String getExpireSessionURI(String userName, Long unitId, Serializable sessionId) throws UnsupportedEncodingException {
        // The aaa.session-expire.http.port property, when it is a valid integer, overrides
        // agent.http.port. If neither is set, the URL contains "null" as its port.
        String serverPort = System.getProperty("agent.http.port");

        if (Integer.getInteger("aaa.session-expire.http.port") != null) {
            serverPort = Integer.getInteger("aaa.session-expire.http.port").toString();
        }

        StringBuilder sb = new StringBuilder("http://127.0.0.1:").append(serverPort)
                .append("/rest/admin/expireSession").append("?userName=").append(URLEncoder.encode(userName, "UTF-8")).append("&unitId=").append(unitId).append("&sessionId=")
                .append(sessionId);
        return sb.toString();
    }

    public static final Long getUnitId(Session session) {
        // Returns 0 when there is no session or the uid attribute is missing or not a Long.
        Long unitId = 0L;
        if (session != null) {
            Object sessionUnitId = session.getAttribute(SESSION_PRM_UNIT_ID);
            if (sessionUnitId != null && sessionUnitId instanceof Long) {
                unitId=(Long) sessionUnitId;
            }
        }
        return unitId;
    }

    private static final Subject getSubject(Session session) {
        org.apache.shiro.mgt.SecurityManager securityManager = SecurityUtils.getSecurityManager();
        // Builds a subject for the given session without touching the subject bound to the current
        // thread.
        return new Subject.Builder(securityManager).session(session).buildSubject();
    }

    private static final String getUserName(Subject subject) {

        Object principal = subject.getPrincipal();
        if (principal instanceof PrincipalCollection) {
            return ((PrincipalCollection) principal).oneByType(String.class);
        } else if (principal instanceof String) {
            return (String) principal;
        } else {
            return ANONYMOUS_USER;
        }

    }

    private static final String getUserName(Session session) {
        if (session != null) {
            try {
                return getUserName(getSubject(session));
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Could not get subject from Session : {}", e.getMessage());
                }
            }
        }
        return ANONYMOUS_USER;
    }

    /**
     * @return the connection timeout value used when sending session expired
     * information over http.
     * The value is set in the system property: aaa.session-expire.http.timeout,
     * default value is AAAConstants.DEFAULT_SESSION_EXPIRE_HTTP_TIMEOUT.
     * Cached after reading for the first time.
     */
    private Integer getConnectionTimeout() {
        if (connectionTimeout == null) {
            // The property is read in seconds and turned into milliseconds. For example, a value
            // of 5 gives a 5000 ms connect timeout and a 5000 ms read timeout.
            connectionTimeout = 1000 * (Integer.getInteger("aaa.session-expire.http.timeout", AAAConstants.DEFAULT_SESSION_EXPIRE_HTTP_TIMEOUT));
        }
        return connectionTimeout;
    }

}
