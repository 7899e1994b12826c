package com.raltarel.qp.core.aaa.shiro;

import java.util.Map;

import org.codelibs.spnego.SpnegoPrincipal;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.RememberMeAuthenticationToken;

/**
 * SSO (Kerberos) authentication token for SPNEGO.
 */
public class SSOAuthenticationToken implements AuthenticationToken, RememberMeAuthenticationToken {

    // Public Class Constants --------------------------------------------------

    /**
     * Name of HTTP request map entry.
     */
    public static final String REQUEST_KEY = "request";

    /**
     * Name of http response map entry.
     */
    public static final String RESPONSE_KEY = "response";

    /**
     * SPNEGO Principal implementation.
     */
    private SpnegoPrincipal spnegoPrincipal;

    /**
     * Map of credentials.
     */
    private Map credentialsMap;

    /**
     * Remember me flag.
     */
    private boolean rememberMe = false;

    /**
     * Constructor for this class.
     * 
     * @param credentialsMap
     *            Map of credentials.
     */
    public SSOAuthenticationToken(Map credentialsMap) {

        this.credentialsMap = credentialsMap;
    }

    // Public Instance Methods -------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public Object getPrincipal() {

        // The principal stays null unless set explicitly; the realm takes the user name from the
        // SPNEGO result, not from this token.
        return getSpnegoPrincipal();
    }

    /**
     * {@inheritDoc}
     */
    public Object getCredentials() {

        return getCredentialsMap();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isRememberMe() {

        // Remember-me is always false, because no setter exists for it.
        return rememberMe;
    }

    // Public Properties -------------------------------------------------------

    /**
     * Returns the <code>spnegoPrincipal</code> property of this object.
     * 
     * @return SPNEGO Principal implementation.
     */
    public SpnegoPrincipal getSpnegoPrincipal() {

        return spnegoPrincipal;
    }

    /**
     * Sets the <code>spnegoPrincipal</code> property of this object.
     * 
     * @param principal
     *            SPNEGO Principal implementation.
     */
    public void setSpnegoPrincipal(SpnegoPrincipal principal) {

        this.spnegoPrincipal = principal;
    }

    /**
     * Returns the <code>credentialsMap</code> property of this object.
     * 
     * @return Map of credentials.
     */
    public Map getCredentialsMap() {

        return credentialsMap;
    }

    /**
     * Sets the <code>credentialsMap</code> property of this object.
     * 
     * @param credentialsMap
     *            Map of credentials.
     */
    public void setCredentialsMap(Map credentialsMap) {

        this.credentialsMap = credentialsMap;
    }
}
