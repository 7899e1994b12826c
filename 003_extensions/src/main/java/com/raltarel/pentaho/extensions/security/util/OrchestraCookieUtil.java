package com.raltarel.pentaho.extensions.security.util;

import javax.servlet.http.Cookie;

/**
 * Reads the session keys that the Orchestra central and the BI server keep in cookies.
 */
public class OrchestraCookieUtil {

    /**
     * @return the value of the cookie with the given name, or null when there is none
     */
    public static String getSessionKey(Cookie[] cookies, String name) {
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Names match case-sensitively. The first cookie with the name wins, so a later
                // cookie with the same name is never read.
                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
