/*
 * Holds shared AAA constants and extracts a username String from a Shiro principal collection.
 */
package com.raltarel.qp.core.aaa.shiro;

import org.apache.shiro.subject.PrincipalCollection;

/**
 * Raltarel Platform AAA utility constants and methods.
 */
public class QPShiroUtil {

    // Public Class Constants --------------------------------------------------

    /**
     * Central authentication marker.
     */
    public static final String CENTRAL_AUTH = "CENTRAL_AUTH";

    // Protected Class Constants -----------------------------------------------

    /**
     * QP Administrator role!
     */
    protected static final String ADMIN_ROLE = "admin";

    /**
     * Super administrator user name.
     */
    protected static final String ADMIN_USER = "superadmin";

    // Protected Class Methods -------------------------------------------------

    protected static final String getUserName(PrincipalCollection principals) {

        // The primary principal may itself be a PrincipalCollection, in which case that inner
        // collection's primary principal is converted with toString, while a String is returned as
        // is. Any other type, such as an Integer id, and a null primary principal both throw
        // IllegalArgumentException.
        Object primaryPrincipal = principals.getPrimaryPrincipal();
        String username;

        if (primaryPrincipal instanceof PrincipalCollection) {
            PrincipalCollection collection = (PrincipalCollection) primaryPrincipal;
            username = collection.getPrimaryPrincipal().toString();
        } else if (primaryPrincipal instanceof String) {
            username = primaryPrincipal.toString();
        } else {
            throw new IllegalArgumentException("Primary principal is [" + primaryPrincipal + "]. It should be a username String");
        }

        return username;
    }
}
