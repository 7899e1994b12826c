/*
 * Authenticates username/password tokens by binding to an LDAP server, and builds a user's roles
 * and permissions from their LDAP groups through group mappings loaded from the database. The LDAP
 * properties, the group mappings and the set of branch-agnostic module ids are held in instance
 * fields. They are reloaded from the DataSource by updateConfig, which both the authentication and
 * authorization entry points call first, at most once per update interval. The account
 * "superadmin", in any case, is never handled here. Authentication for it, or while LDAP is
 * disabled, always ends in an AuthenticationException.
 */
package com.raltarel.qp.core.aaa.shiro;

import com.raltarel.qp.core.aaa.dto.LdapGroup;
import com.raltarel.qp.core.aaa.dto.LdapGroupMapping;
import com.raltarel.qp.core.aaa.dto.LdapUser;
import com.raltarel.qp.core.aaa.util.DbUtil;
import com.raltarel.qp.core.aaa.util.LdapConfigurationUtil;
import com.raltarel.qp.core.aaa.util.LdapUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.sql.DataSource;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shiro LDAP Security Realm.
 *
 */
public class QPLdapRealm extends AuthorizingRealm {

    private static final Logger log = LoggerFactory.getLogger(QPLdapRealm.class);
    private static final String APPLICATIONS_TABLE = "applications";
    private static final String APPLICATION_MODULES_TABLE = "application_modules";
    /**
     * Each row is a module id with its application's branch_app flag; getBranchAgnosticModules
     * keeps the ids whose flag is false.
     */
    private static final String SQL_GET_BRANCH_AGNOSTIC_APPS = "SELECT m.id, a.branch_app FROM applications a JOIN application_modules m ON m.application_id = a.id";
    
    public static final String REALM_NAME = "ldapRealm";
    /**
     * Fifteen seconds between configuration reloads.
     */
    private static final int DEFAULT_UPDATE_INTERVAL_MILLIS = 15000;
    static final String PASSWORD_MUST_NOT_BE_EMPTY = "Password must not be empty!";
    
    /**
     * Zero makes the first updateConfig call always reload, since the current time minus zero
     * exceeds the interval.
     */
    private long lastUpdate = 0L;
    private long updateInterval = DEFAULT_UPDATE_INTERVAL_MILLIS;
    private DataSource dataSource;
    private Map<String, List<LdapGroupMapping>> groupMappingMap;
    private Map<String, String> ldapConfiguration;
    /**
     * Null until updateConfig first runs; buildAuthorizationInfo reads it without a null check, so
     * a refresh must have happened first.
     */
    private Set<String> branchAgnosticModules;
    private DbUtil dbUtil;
    
    public QPLdapRealm() {
        // Installs a default DbUtil; setDbUtil may replace it before the realm is used.
        setDbUtil(new DbUtil());
    }

    @Override
    protected void onInit() {
        super.onInit();  
        if (log.isDebugEnabled()) {
            log.debug("Initialized Shiro LDAP Security realm");
        }      
    }
    
    /*
     *  Tries to authenticate with LDAP
     */
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // Must run before isLdapEnabled, which reads the field directly and reports false while
        // the configuration is still null.
        updateConfig();
        UsernamePasswordToken upToken = (UsernamePasswordToken) token;
        
        if (isLdapEnabled() && !"superadmin".equalsIgnoreCase(upToken.getUsername())) {
            // Rejects a null or empty password before any bind is attempted.
            String password = preventEmptyPasswordAccordingToRFC4513Sec512(upToken);
            String accountName;
            try {
                // A null account name and a thrown LDAP authentication exception are both treated
                // as a failed bind.
                accountName = LdapUtil.authenticate(upToken.getUsername(), password, getLdapConfiguration());
            } catch (com.raltarel.qp.core.aaa.exception.AuthenticationException e) {
                // A failed bind falls through to the same exception as when LDAP is disabled.
                accountName = null;
            }
            if (accountName != null) {
                // API returned a valid response so populate AuthenticationInfo
                return buildAuthenticationInfo(upToken.getUsername(), upToken.getPassword());
            } 
        }
        
        // Reached for a disabled LDAP, the superadmin account or a failed bind, all with the same
        // message.
        throw new AuthenticationException("LDAP not enabled.");
    }

    /**
     * According to RFC 4513 section 5.1.2 an empty password results in an unauthenticated bind, which we
     * do not desire, therefore this method raises an AuthenticationException.
     * 
     * @param upToken
     * @return The password if password is not empty, otherwise an AuthenticationException is raised.
     */
    private String preventEmptyPasswordAccordingToRFC4513Sec512(UsernamePasswordToken upToken) {
        char[] password = upToken.getPassword();
        if (password == null) {
            // should never happen, but to prevent NPE
            throw new AuthenticationException(PASSWORD_MUST_NOT_BE_EMPTY); 
        }

        // Converting the array lets an all-empty password be caught by isEmpty.
        String passwordStr = String.valueOf(password);
        if (passwordStr.isEmpty()) {
            throw new AuthenticationException(PASSWORD_MUST_NOT_BE_EMPTY);
        }
        return passwordStr;
    }

    /**
     * @param username
     * @param password
     * @return populated SimpleAuthenticationInfo with given username in lowercase and given password. 
     */
    protected AuthenticationInfo buildAuthenticationInfo(String username, char[] password) {
        // The principal is stored lowercased, and doGetAuthorizationInfo later looks the user up
        // by this name.
        username = username.toLowerCase();
        return new SimpleAuthenticationInfo(username, password, getName());
    }

    /*
     *  Returns authorization data from LDAP
     */
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // Default result with no roles, returned whenever LDAP is disabled, the user is not found
        // or a lookup fails.
        Set<String> empty = Collections.emptySet();
        AuthorizationInfo simpleAuthorizationInfo = new SimpleAuthorizationInfo(empty);
        
        updateConfig();
        Object primaryPrincipal = principals.getPrimaryPrincipal();
        String userName = null;
        // A nested principal collection yields its first String principal; for any other type
        // userName stays null.
        if (primaryPrincipal instanceof PrincipalCollection) {
            userName = ((PrincipalCollection) primaryPrincipal).byType(String.class).iterator().next();
        } else if (primaryPrincipal instanceof String) {
            userName = (String) primaryPrincipal;
        }
        if (isLdapEnabled() && !"superadmin".equalsIgnoreCase(userName)) {
            LdapContext ctx = null;
            try {
                // The context is opened with the configured connection settings and is closed in
                // the finally block even if it was never opened.
                ctx = LdapUtil.openDefaultContext(getLdapConfiguration());
                // The field is already loaded by the getLdapConfiguration call on the line above.
                LdapUser user = LdapUtil.getUser(userName, ctx, ldapConfiguration);
                if (user != null) {
                    List<LdapGroup> groups = user.getLdapGroups();
                    simpleAuthorizationInfo = buildAuthorizationInfo(groups);
                    if (log.isTraceEnabled()) {
                        log.trace("Effective user permissions for user  {}: {}", new Object[]{userName, simpleAuthorizationInfo.getStringPermissions()});
                    }
                }
            } catch (NamingException e) {
                // A NamingException is logged as a configuration problem; the user then gets the
                // empty authorization.
                log.warn("LDAP realm is not configured correctly : {}", e.getMessage());
            } catch (Exception e) {
                // Any other failure is logged and also results in no roles or permissions.
                log.error("Failed to get LDAP authorization information for user {}. Error: {}", userName, e.getMessage());
            } finally {
                LdapUtil.closeContext(ctx);
            }
        }
        return simpleAuthorizationInfo;
    }

    /**
     * @param groups list of LdapGroup
     * @return An object to populate user's assigned permissions and roles
     */
    private AuthorizationInfo buildAuthorizationInfo(List<LdapGroup> groups) {
        Set<String> roleSet = new HashSet<String>();
        Set<String> permissionSet = new HashSet<String>();
        Set<Integer> instanceSet = new HashSet<Integer>();

        // Maps the LDAP groups to roles, permissions and instances
        LdapConfigurationUtil.performLdapGroupMappings(groups, getMappingConfiguration(), roleSet, permissionSet, instanceSet);
        boolean branchAgnostic = false;
        // One role matching a branch-agnostic module id is enough; for example, roles {"reports"}
        // with "reports" in the set gives true.
        for (String role : roleSet) {
            if (branchAgnosticModules.contains(role)) {
                branchAgnostic = true;
                break;
            }
        }
        // The result replaces the set, so only the returned permissions are granted.
        permissionSet = LdapConfigurationUtil.addInstancesToPermissions(permissionSet, instanceSet, branchAgnostic);
        
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo(roleSet);
        info.addStringPermissions(permissionSet);
        return info;
    }

    /**
     * @return mapping of LDAP groups to various supported services
     */
    public Map<String, List<LdapGroupMapping>> getMappingConfiguration() {
        // Loaded lazily only if updateConfig has not filled it yet; later refreshes replace it.
        if (groupMappingMap == null) {
            groupMappingMap = LdapConfigurationUtil.getMappingConfiguration(dataSource, dbUtil);
        }
        return groupMappingMap;
    }

    /**
     * @return Map containing configuration of properties used to access the LDAP server
     */
    public Map<String, String> getLdapConfiguration() {
        if (ldapConfiguration == null) {
            ldapConfiguration = LdapConfigurationUtil.getConfiguration(dataSource, dbUtil);
        }
        return ldapConfiguration;
    }
    
    /**
     * @return if the LDAP configuration is indicating that LDAP is enabled
     */
    protected boolean isLdapEnabled() {
        Boolean enabled = false;
        if (ldapConfiguration != null) {
            // parseBoolean gives false for a missing key or any value other than "true" in any
            // case.
            enabled = Boolean.parseBoolean(ldapConfiguration.get("aaa.ldap.enabled"));
        }
        return enabled;
    }
    
    /**
     * Update LDAP configuration
     */
    private void updateConfig() {
        long now = System.currentTimeMillis();
        // With lastUpdate 100000, a call at 114000 sees 14000, not above 15000, so nothing
        // reloads; a call at 115001 reloads.
        if (now - lastUpdate > updateInterval) {
            groupMappingMap = LdapConfigurationUtil.getMappingConfiguration(dataSource, dbUtil);
            ldapConfiguration = LdapConfigurationUtil.getConfiguration(dataSource, dbUtil);
            branchAgnosticModules = getBranchAgnosticModules(dataSource);
            // Set only after all three loads succeed, so if one of them throws, the next call
            // retries.
            lastUpdate = now;
        }
    }

    /**
     * @param dataSource
     *            Returns list of registered modules that are not branch specific
     *      
     */
    private Set<String> getBranchAgnosticModules(DataSource dataSource) {
        Set<String> results = new HashSet<String>();
        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = dataSource.getConnection();
            String[] requiredTables = new String[] {APPLICATIONS_TABLE, APPLICATION_MODULES_TABLE };
            // Before the schema exists the query is skipped, and an empty set means no module
            // counts as branch-agnostic.
            if (dbUtil.tablesExist(connection, requiredTables)) {
                ps = connection.prepareStatement(SQL_GET_BRANCH_AGNOSTIC_APPS);
                rs = ps.executeQuery();
                while (rs.next()) {
                    // JDBC getBoolean returns false for SQL NULL, so a null branch_app marks the
                    // module as branch-agnostic.
                    if (!rs.getBoolean(2)) {
                        results.add(rs.getString(1));
                    }
                }
             } else {              
                log.debug("Can not check for branch agnostic modules because necessary tables {} have not been created yet", Arrays.toString(requiredTables));
            }
           
        } catch (SQLException e) {
            // The error is only logged, and the ids collected before it are still returned.
            log.error("Error when checking for branch agnostic modules. Error: " + e.getMessage());
        } finally {
            // Closed in reverse order of opening; each close call tolerates the null left when an
            // earlier step failed.
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            JdbcUtils.closeConnection(connection);
        }
        return results;
    }
    
    /**
     * @return configured DataSource
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * @param dataSource
     *            the desired value
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * @param groupMappingMap The new group Mapping Configuration
     */
    protected void setGroupMappingMap(Map<String, List<LdapGroupMapping>> groupMappingMap) {
        // The injected map lasts only until the next reload in updateConfig replaces it.
        this.groupMappingMap = groupMappingMap;
    }

    /**
     * @param ldapConfiguration The new LDAP configuration
     */
    protected void setLdapConfiguration(Map<String, String> ldapConfiguration) {
        // Also replaced on the next reload, and the first updateConfig call always reloads.
        this.ldapConfiguration = ldapConfiguration;
    }

    /**
     * This DbUtil is used for the table-existence check and for loading both configurations.
     */
    public void setDbUtil(DbUtil dbUtil) {
        this.dbUtil = dbUtil;
    }

}
