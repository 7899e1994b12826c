/*
 * Shiro realm that authenticates SSOAuthenticationToken logins through SPNEGO, using the servlet
 * request and response carried in the token. onInit builds the SpnegoAuthenticator from database
 * parameters read through SSOUtil and from the JVM's Kerberos and JAAS configuration properties.
 * On success it also installs a matcher that accepts any info with a principal.
 * doGetAuthenticationInfo checks the SSO flag on each call, builds the authenticator lazily if
 * earlier setup failed, runs the SPNEGO exchange and returns the user part of the principal name
 * as a String username. A failure, an unfinished negotiation or a disabled flag each end in
 * AuthenticationException.
 */
package com.raltarel.qp.core.aaa.shiro;

import com.raltarel.qp.core.aaa.SSOUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.codelibs.spnego.SpnegoAuthenticator;
import org.codelibs.spnego.SpnegoHttpServletResponse;
import org.codelibs.spnego.SpnegoPrincipal;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.ietf.jgss.GSSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SPNEGO/SSO (Kerberos) authentication realm.
 */
public class QPSSORealm extends AuthenticatingRealm {

    // Private Class Constants -------------------------------------------------

    /**
     * Logger for this class instance.
     */
    private static final Logger logger = LoggerFactory.getLogger(QPSSORealm.class);

    // Public Class Constants --------------------------------------------------

    /**
     * Realm name.
     */
    public static final String REALM_NAME = "ssoRealm";

    // Private Instance Fields -------------------------------------------------

    /**
     * Database source for this <code>QPSSORealm</code>.
     */
    private DataSource dataSource;

    /**
     * SPNEGO SSO authenticator.
     */
    private transient SpnegoAuthenticator authenticator = null;

    // Public Instance Methods -------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean supports(AuthenticationToken token) {
        // Only SSOAuthenticationToken instances are accepted, so other token types go to the
        // remaining realms and doGetAuthenticationInfo here only sees tokens whose credentials are
        // the request/response map.
        boolean supports = false;

        if (token instanceof SSOAuthenticationToken) {
            supports = true;
        }

        return supports;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onInit() {

        // The base initialisation runs first whatever the SSO flag says. The SPNEGO setup below is
        // skipped entirely unless aaa.sso.enabled parses as true, which leaves authenticator null
        // and the default credentials matcher in place.
        super.onInit();

        // initialize SSO
        if (Boolean.parseBoolean(SSOUtil.getParameterValue(dataSource, "aaa.sso.enabled"))) {

            try {
                // Each SPNEGO library property is copied from the database parameter of the same
                // name under the aaa.sso prefix, except the Kerberos and JAAS configuration file
                // locations, which come from JVM system properties.
                Map<String, String> map = new HashMap<String, String>();

                map.put("spnego.allow.basic", SSOUtil.getParameterValue(dataSource, "aaa.sso.spnego.allow.basic"));
                map.put("spnego.allow.localhost", SSOUtil.getParameterValue(dataSource, "aaa.sso.spnego.allow.localhost"));
                map.put("spnego.allow.unsecure.basic", SSOUtil.getParameterValue(dataSource, "aaa.sso.spnego.allow.unsecure.basic"));
                map.put("spnego.login.client.module", SSOUtil.getParameterValue(dataSource, "aaa.sso.spnego.login.client.module"));
                map.put("spnego.krb5.conf", System.getProperty("java.security.krb5.conf"));
                map.put("spnego.login.conf", System.getProperty("java.security.auth.login.config"));
                map.put("spnego.preauth.username", SSOUtil.getParameterValue(dataSource, "aaa.sso.spnego.preauth.username"));
                map.put("spnego.preauth.password", SSOUtil.getParameterValue(dataSource, "aaa.sso.spnego.preauth.password"));
                map.put("spnego.login.server.module", SSOUtil.getParameterValue(dataSource, "aaa.sso.spnego.login.server.module"));
                map.put("spnego.prompt.ntlm", SSOUtil.getParameterValue(dataSource, "aaa.sso.spnego.prompt.ntlm"));
                map.put("spnego.allow.delegation", SSOUtil.getParameterValue(dataSource, "aaa.sso.spnego.allow.delegation"));
                map.put("spnego.logger.level", SSOUtil.getParameterValue(dataSource, "aaa.sso.spnego.logger.level"));
                map.put("spnego.exclude.dirs", SSOUtil.getParameterValue(dataSource, "aaa.sso.spnego.exclude.dirs"));

                // Constructing the authenticator may throw any of the exceptions caught below. In
                // that case the error is only logged, authenticator stays null and the custom
                // matcher is not installed, so doGetAuthenticationInfo retries this setup on its
                // next call.
                authenticator = new SpnegoAuthenticator(map);
                setCredentialsMatcher(new SSOCredentialsMatcher());

            } catch (LoginException le) {
                logger.error("Failed to login during SSO pre-authentication: " + le.getMessage());
            } catch (GSSException gsse) {
                logger.error("GSS exception thrown during SSO pre-authentication: " + gsse.getMessage());
            } catch (PrivilegedActionException pae) {
                logger.error("Privileged action exception during SSO pre-authentication: " + pae.getMessage());
            } catch (FileNotFoundException fnfe) {
                logger.error("File not found exception during SSO pre-authentication: " + fnfe.getMessage());
            } catch (URISyntaxException uri) {
                logger.error("URI syntax exception during SSO pre-authentication: " + uri.getMessage());
            }
        }
    }

    /**
     * Returns authentication info for user, if authentication did succeed.
     * 
     * @return authentication info for user
     * @throws AuthenticationException
     *             if exception occured
     **/
    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {

        // The flag is reread from the database on every attempt, so switching it off takes effect
        // without re-initialising the realm. When it is off, the else branch rejects the attempt
        // with an exception.
        if (Boolean.parseBoolean(SSOUtil.getParameterValue(dataSource, "aaa.sso.enabled"))) {

            // The token's credentials must be a map holding the servlet request under REQUEST_KEY
            // and the response under RESPONSE_KEY. The response is wrapped so that any status the
            // authenticator writes can be detected afterwards through isStatusSet.
            HttpServletRequest httpRequest = (HttpServletRequest) ((HashMap<String, Object>) token.getCredentials()).get(SSOAuthenticationToken.REQUEST_KEY);
            SpnegoHttpServletResponse spnegoResponse = new SpnegoHttpServletResponse((HttpServletResponse) ((HashMap<String, Object>) token.getCredentials()).get(SSOAuthenticationToken.RESPONSE_KEY));
            SpnegoPrincipal principal;

            try {

                // initialize lazily if not done yet
                if (authenticator == null) {
                    // While setup keeps failing, every attempt repeats the whole of onInit,
                    // including all of its database parameter reads.
                    onInit();
                }
                // onInit logs a failed set-up and leaves the authenticator null
                if (authenticator == null) {
                    throw new AuthenticationException("SSO authenticator is not available.");
                }

                // perform the SSO authentication
                principal = authenticator.authenticate(httpRequest, spnegoResponse);

            } catch (GSSException gsse) {
                // the header value may carry credentials, so it is not logged
                String msg = "HTTP Authorization Header= [hidden]. Reported reason: " + gsse.getMessage() + ".";
                // Both failure kinds are logged and rethrown wrapped, so the caller gets an
                // AuthenticationException that carries the original cause.
                logger.error(msg);
                throw new AuthenticationException(gsse);
            } catch (IOException ioe) {
                String msg = "IO Exception while performing SSO authentication= [hidden]. Reported reason: " + ioe.getMessage() + ".";
                logger.error(msg);
                throw new AuthenticationException(ioe);
            }

            // we need to return back to client for neg token understanding
            if (spnegoResponse.isStatusSet()) {
                throw new AuthenticationException("Context/auth loop not yet complete for SSO attempt");
            }

            if (null == principal) {

                String msg = "SSO principal was null.";
                logger.error(msg);
                throw new AuthenticationException(msg);
            }

            // SSO principal will be of the format USER_NAME@DOMAIN.TLD
            // capture only the user part (the field at index 0)
            String[] username = principal.getName().split("@", 2);

            // For example, a principal name jdoe@REALM yields jdoe, and a name without @ is kept
            // whole. That plain String becomes the principal under this realm's name, which
            // QPSessionFilterUtil later looks up by username. The delegated credential is stored
            // but never compared by SSOCredentialsMatcher.
            return new SimpleAuthenticationInfo(username[0], principal.getDelegatedCredential(), getName());

        } else {
            throw new AuthenticationException("SSO is not enabled, proceeding to next authentication realm.");
        }
    }

    // Public Properties -------------------------------------------------------

    /**
     * Sets the <code>dataSource</code> property of this object.
     * 
     * @param dataSource
     *            Database source for this <code>QPSSORealm</code>.
     */
    public void setDataSource(DataSource dataSource) {

        // Must be set before onInit runs, because both onInit and every authentication attempt
        // read the SSO parameters through this source.
        this.dataSource = dataSource;
    }

    // Private Inner Classes ---------------------------------------------------

    /**
     * Implicit credentials matcher for this realm.
     */
    private class SSOCredentialsMatcher implements CredentialsMatcher {

        /**
         * {@inheritDoc}
         */
        public boolean doCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) {

            // Credentials are not compared: any info with at least one principal matches.
            // doGetAuthenticationInfo returns info only after the SPNEGO exchange produced a
            // principal and throws in every other case.
            boolean isAuthenticated = false;

            if (!info.getPrincipals().isEmpty()) {
                isAuthenticated = true;
            }

            return isAuthenticated;
        }
    }
}
