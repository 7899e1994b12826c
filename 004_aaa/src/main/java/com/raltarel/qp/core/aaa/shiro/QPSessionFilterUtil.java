/*
 * Loads a logged-in user's locale code, right-to-left flag, first and last name and user id into
 * the Shiro session. setSessionAttributes takes the first realm that holds principals and whose
 * name it recognises, then routes to one of three loaders: an LDAP directory lookup, the agent
 * database (by id, or by username for SSO) or the central database. Each loader returns a
 * five-element array in a fixed order, or null when no principal yields data. Errors inside a
 * loader are logged or ignored, and the next principal is tried.
 */
package com.raltarel.qp.core.aaa.shiro;

import com.raltarel.qp.core.aaa.dto.LdapUser;
import com.raltarel.qp.core.aaa.util.DbUtil;
import com.raltarel.qp.core.aaa.util.LdapConfigurationUtil;
import com.raltarel.qp.core.aaa.util.LdapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.sql.DataSource;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raltarel Platform AAA utility class for setting session attributes.
 * 
 */
public class QPSessionFilterUtil {

    private static final Logger log = LoggerFactory.getLogger(LdapUtil.class);
    /**
     * Fallback used when an LDAP user has no usable locale; only its language code, en, reaches
     * the session.
     */
    public static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

    /** Database SELECT query to obtain user attributes from database. Parameters: user ID */
    private static final String SQL_CENTRAL_SESSION_DATA_QUERY = "SELECT l.locale_code, l.right_to_left, u.first_name, u.last_name, u.id " + "FROM users u JOIN users_language ul " + "ON u.id = ul.user_id JOIN languages l " + "ON ul.language_id = l.id " + "WHERE u.id = ?";

    /**
     * The agent query packs locale and rtl flag into the single l10n_code column, which the agent
     * loader splits on a colon. The SSO variant matches on username instead of id because SSO
     * principals carry only a name.
     */
    private static final String SQL_AGENT_SESSION_DATA_QUERY = "SELECT l10n_code, first_name, last_name, id  FROM users WHERE id = ?";
    private static final String SQL_AGENT_SESSION_DATA_QUERY_SSO = "SELECT l10n_code, first_name, last_name, id  FROM users WHERE username = ?";

    /**
     * Set session attributes based on user's realm.
     */
    public static final void setSessionAttributes(Subject subject, HttpSession httpSession, DataSource agentDataSource, DataSource centralDataSource) {

        // getSession(false) never creates a session, so for a subject without one nothing is
        // stored and no database is queried.
        Session session = subject.getSession(false);

        if (session != null) {

            Object[] sessionAttributes = getSessionAttributes(subject.getPrincipals(), agentDataSource, centralDataSource);

            if (sessionAttributes != null) {

                // Indices follow the loaders' fixed layout: 0 locale code, 1 right-to-left flag, 2
                // first name, 3 last name, 4 user id. When the loaders return null, no attribute
                // is set.
                session.setAttribute("lc", sessionAttributes[0]);
                session.setAttribute("rtl", sessionAttributes[1]);
                session.setAttribute("fn", sessionAttributes[2]);
                session.setAttribute("ln", sessionAttributes[3]);
                session.setAttribute("userid", sessionAttributes[4]);
                // The JSTL formatting locale is set on the HTTP session rather than the Shiro
                // session, as a plain code string such as en.
                Config.set(httpSession, "javax.servlet.jsp.jstl.fmt.locale", sessionAttributes[0]);
            }
        }
    }

    private final static Object[] getSessionAttributes(PrincipalCollection principals, DataSource agentDataSource, DataSource centralDataSource) {

        // Realms are tried in the collection's order. The first one with principals and a matching
        // name returns, even if its loader gives null. Realms with no principals or an unknown
        // name are passed over, and null comes back when none match.
        for (String realm : principals.getRealmNames()) {
            Collection c = principals.fromRealm(realm);

            if (!c.isEmpty()) {

                // SSO realm?
                if (realm.contains(QPSSORealm.REALM_NAME)) {

                    // For SSO, the username principal is resolved against LDAP when
                    // aaa.ldap.enabled is true in the agent database's LDAP configuration, and
                    // against the agent users table otherwise. A null configuration counts as
                    // disabled.
                    Map<String, String> ldapConfiguration = LdapConfigurationUtil.getConfiguration(agentDataSource, new DbUtil());
                    Boolean isLdapEnabled = false;

                    // obtain session attributes
                    if (ldapConfiguration != null) {
                        isLdapEnabled = Boolean.parseBoolean(ldapConfiguration.get("aaa.ldap.enabled"));
                    }

                    if (isLdapEnabled) {
                        return getSessionAttributesFromLdap(agentDataSource, c);
                    } else {
                        return getSessionAttributesFromAgentDB(agentDataSource, c);
                    }

                    // agent realm?
                } else if (realm.contains("agentRealm")) {

                    return getSessionAttributesFromAgentDB(agentDataSource, c);
                }

                // LDAP realm?
                if (realm.equals("ldapRealm")) {
                    return getSessionAttributesFromLdap(agentDataSource, c);
                }

                // central realm?
                if (realm.equals("centralRealm")) {
                    return getSessionAttributesFromCentralDB(centralDataSource, c);
                }
            }
        }

        // unknown situation
        return null;
    }

    private static Object[] getSessionAttributesFromLdap(DataSource agentDataSource, Collection c) {
        // Each principal is tried in turn until one yields a result. A nested PrincipalCollection
        // contributes its String principal and a String is used directly; anything else leaves
        // userName null and is skipped.
        for (Object o : c) {
            String userName = null;
            if (o instanceof PrincipalCollection) {
                PrincipalCollection principalCollection = (PrincipalCollection) o;
                userName = principalCollection.oneByType(String.class);
            }
            if (o instanceof String) {
                userName = o.toString();
            }

            LdapContext context = null;

            if (userName != null) {
                try {
                    // A fresh LDAP context is opened for each principal and closed in the finally
                    // block, whether the lookup succeeds or throws.
                    Map<String, String> config = LdapConfigurationUtil.getConfiguration(agentDataSource, new DbUtil());
                    context = LdapUtil.openDefaultContext(config);
                    LdapUser user = LdapUtil.getUser(userName, context, config, null);

                    Object[] result = new Object[5];

                    result[0] = getLocaleLanguageFromLdapUser(user);
                    // The rtl flag is true only for a direction of exactly RTL; a null or any
                    // other direction gives false.
                    result[1] = (user.getDirection() == null ? false : user.getDirection().equals("RTL"));
                    result[2] = user.getFirstName();
                    result[3] = user.getLastName();
                    result[4] = user.getId();

                    return result;
                } catch (NamingException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Naming exception while getting ldap session attributes for {}", userName);
                    }
                } catch (Exception e) { /* NOPMD */
                    log.warn("LDAP configuration error : Could not lookup user [{}]", userName);
                } finally {
                    LdapUtil.closeContext(context);
                }
            }
        }

        return null; // Not found

    }

    /**
     * A locale string such as pt_BR becomes the tag pt-BR, parses to Portuguese (Brazil) and
     * returns pt. A null user, a null or empty locale, or a tag that parses to the undetermined
     * locale und falls back to en.
     */
    protected static String getLocaleLanguageFromLdapUser(LdapUser user) {
        Locale retLocale = null;
        if (user != null && user.getLocale() != null && !user.getLocale().isEmpty()) {
            retLocale = Locale.forLanguageTag(fixLocaleFormat(user.getLocale()));
        }
        if (retLocale == null || retLocale.toLanguageTag().equals("und")) {
            retLocale = DEFAULT_LOCALE;
        }
        // only the language part is kept in the session
        return retLocale.getLanguage();
    }

    /**
     * Turns every underscore and space into a hyphen so that Java-style or space-separated strings
     * fit language tag syntax, e.g. en US becomes en-US. null gives the default locale's string,
     * en.
     */
    private static String fixLocaleFormat(String localeString) {
        String retLocale = DEFAULT_LOCALE.toString();
        if (localeString != null) {
            retLocale = localeString.replaceAll("_", "-").replaceAll(" ", "-");
        }
        return retLocale;
    }

    private final static Object[] getSessionAttributesFromCentralDB(DataSource centralDataSource, Collection collection) {
        // Integer user ids are taken either directly or from a nested PrincipalCollection; any
        // other principal is skipped.
        for (Object o : collection) {
            if (o instanceof PrincipalCollection) {
                PrincipalCollection principalCollection = (PrincipalCollection) o;
                o = principalCollection.oneByType(Integer.class);
            }

            if (o instanceof Integer) {
                Integer userId = (Integer) o;
                if (centralDataSource != null && userId != null) {

                    Connection c = null;
                    PreparedStatement ps = null;
                    ResultSet rs = null;

                    try {
                        c = centralDataSource.getConnection();
                        ps = c.prepareStatement(SQL_CENTRAL_SESSION_DATA_QUERY);
                        ps.setInt(1, userId);
                        rs = ps.executeQuery();

                        // session attributes
                        Object[] result = new Object[5];

                        // If the query finds no row, the returned array holds five nulls; if it
                        // finds several, the last row's values win. Either way the array is
                        // returned and the loop ends.
                        while (rs.next()) {
                            result[0] = rs.getString(1);
                            result[1] = rs.getBoolean(2);
                            result[2] = rs.getString(3);
                            result[3] = rs.getString(4);
                            result[4] = rs.getInt(5);
                        }

                        return result;
                    } catch (Exception e) {
                        // ignored, the next principal is tried
                    } finally {
                        // Handles are closed in reverse order of opening, even when an earlier
                        // step failed and left later handles null.
                        JdbcUtils.closeResultSet(rs);
                        JdbcUtils.closeStatement(ps);
                        JdbcUtils.closeConnection(c);
                    }
                }
            }
        }

        // unknown situation
        return null;
    }

    private final static Object[] getSessionAttributesFromAgentDB(DataSource agentDataSource, Collection collection) {
        for (Object o : collection) {
            Integer userId = null;
            String userName = null;

            // Get userId or if SSO we only get userName since it's not always obvious how username maps to
            // userId
            if (o instanceof PrincipalCollection) {
                // A nested collection supplies an Integer id, a direct Integer is an id, and a
                // direct String is an SSO username. When an id is present, the id query is used.
                userId = ((PrincipalCollection) o).oneByType(Integer.class);
            }
            if (o instanceof Integer) {
                userId = (Integer) o;
            } else if (o instanceof String) { // SSO
                userName = (String) o;
            }

            if ((userId != null || userName != null) && agentDataSource != null) {

                Connection c = null;
                PreparedStatement ps = null;
                ResultSet rs = null;

                try {
                    c = agentDataSource.getConnection();
                    if (userId != null) {
                        ps = c.prepareStatement(SQL_AGENT_SESSION_DATA_QUERY);
                        ps.setInt(1, userId);
                    } else if (userName != null) {
                        ps = c.prepareStatement(SQL_AGENT_SESSION_DATA_QUERY_SSO);
                        ps.setString(1, userName);
                    }
                    rs = ps.executeQuery();

                    // session attributes
                    Object[] result = new Object[5];

                    while (rs.next()) {
                        // l10n_code must hold the locale and the rtl flag separated by a colon:
                        // ar:true yields locale ar with rtl true. A value without a colon, or a
                        // null column, throws inside the try; that is logged at debug and the next
                        // principal is tried.
                        String[] l10nCodes = rs.getString(1).split(":");
                        result[0] = l10nCodes[0];
                        result[1] = Boolean.parseBoolean(l10nCodes[1]);
                        result[2] = rs.getString(2);
                        result[3] = rs.getString(3);
                        result[4] = rs.getInt(4);
                    }

                    // As with the central query, no matching row returns an array of five nulls,
                    // and several rows keep the last one.
                    return result;
                } catch (Exception e) {
                    log.debug("Error when reading session attributes from agent database: " + e.getMessage(), e);
                } finally {
                    JdbcUtils.closeResultSet(rs);
                    JdbcUtils.closeStatement(ps);
                    JdbcUtils.closeConnection(c);
                }
            }
        }

        // unknown situation
        return null;
    }

}
