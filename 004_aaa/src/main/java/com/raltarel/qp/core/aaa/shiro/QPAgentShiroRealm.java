/*
 * Acts as a Shiro realm that authenticates users and builds their roles and permissions from SQL
 * tables in one of two databases. A call reads the central database only when a central DataSource
 * exists and the current thread's ThreadContext holds a CENTRAL_AUTH value; otherwise it reads the
 * agent database. The central DataSource is looked up through JNDI at construction and can be
 * replaced by a setter. The agent DataSource must be supplied through setDataSource. On the
 * central path, each module becomes a permission scoped to the user's branches, or to all branches
 * when one of the user's modules is branch-agnostic. The set of branch-agnostic modules is loaded
 * once and then cached. On the agent path, stored permissions are used, and two-part permissions
 * get the user's branches appended.
 */
package com.raltarel.qp.core.aaa.shiro;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.JdbcUtils;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QPAgentShiroRealm extends AuthorizingRealm {

	private static final Logger log = LoggerFactory.getLogger(QPAgentShiroRealm.class);

	public static final String REALM_NAME = "agentRealm";

	/**
	 * Column 1 holds the stored credential; matching it against the submitted password is left to
	 * the realm's credentials matcher.
	 */
	private static final String SQL_DEFAULT_USER_QUERY = "select password from users where username = ?";

	private static final String SQL_DEFAULT_PERMISSION_QUERY = "select permission from user_permissions "
			+ "where user_id = (select id from users where username = ?)";

	private static final String SQL_DEFAULT_BRANCHES_QUERY = "select branch from user_branches "
			+ "where user_id = (select id from users where username = ?)";

    /**
     * Reaches modules through the user's roles; column 1 is the user's numeric id and column 2 a
     * module id, which the central path uses as a role name.
     */
    private static final String centralGetModulesQuery = "select distinct u.id, rm.module_id from users u, users_roles ur, role_modules rm "
            + "where u.username = ? AND u.id = ur.user_id AND ur.role_id = rm.role_id";

    /**
     * Keyed by the numeric user id from the modules query, not by user name.
     */
    private static final String centralGetBranchesQuery = "select ub.branch_id  from user_selected_branch ub where ub.user_id = ?";

    /**
     * Lists every module with a flag saying whether its application is bound to branches;
     * setupBranchAgnosticModules keeps the ones flagged false.
     */
    private static final String centralGetBranchModulesQuery = "select distinct m.id, a.branch_app from application_modules m, applications a where m.application_id = a.id";


	private DataSource agentDataSource;
	private DataSource centralDataSource;
	
	/**
	 * Null until the first central authorization fills it. It is volatile so that later calls on
	 * other threads see the set once it has been assigned.
	 */
	private volatile Set<String> branchAgnosticModules;

	/**
	 * If the JNDI lookup fails, centralDataSource stays null and every call uses the agent
	 * database unless setCentralDataSource provides one.
	 */
	public QPAgentShiroRealm() {
		log.debug("Creating QP Agent Realm");
		try {
			InitialContext context = new InitialContext();
			this.centralDataSource = (DataSource) context.lookup("jdbc/qp_central");
		} catch (Throwable e) {
			log.debug("Could not retrieve central datasource. Perfectly normal if it is a distributed agent : {}",
					e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.shiro.realm.AuthorizingRealm#doGetAuthenticationInfo( org.apache.shiro.authc.AuthenticationToken)
	 */
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken)
			throws AuthenticationException {

		// The cast assumes a UsernamePasswordToken; any other token type fails with
		// ClassCastException.
		UsernamePasswordToken token = (UsernamePasswordToken) authenticationToken;
		String username = token.getUsername();

		// Null username is invalid
		if (username == null) {
			throw new AccountException("error.login.nullUserName");
		}

		// Usernames are looked up in lowercase
		username = username.toLowerCase();

		AuthenticationInfo authenticationInfo = null;
		// CENTRAL_AUTH is read per thread, so the same realm instance can authenticate against
		// either database depending on the calling thread.
		if ((centralDataSource != null) && (ThreadContext.get("CENTRAL_AUTH") != null)) {
			authenticationInfo = getAuthenticationInfoFromDB(username,centralDataSource);
		} else {
			authenticationInfo = getAuthenticationInfoFromDB(username,agentDataSource);
		}
		return authenticationInfo;
	}

	/**
	 * Returns the lowercase user name as principal and the stored password as credentials, tagged
	 * with this realm's name. The password comparison itself happens afterwards in Shiro.
	 */
	private AuthenticationInfo getAuthenticationInfoFromDB(String username, DataSource dataSource) throws AuthenticationException {
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String credentials = null;
		try {
			c = dataSource.getConnection();
			ps = c.prepareStatement(SQL_DEFAULT_USER_QUERY);
			ps.setString(1, username);

			rs = ps.executeQuery();

			boolean found = false;
			// With several matching rows the last row's password is kept.
			while (rs.next()) {
				found = true;
				credentials = rs.getString(1);
			}

			// No row gives UnknownAccountException, while a row with a null password gives a plain
			// AuthenticationException, so callers can tell an unknown user from one without a
			// password.
			if (!found) {
				throw new UnknownAccountException("error.login.noSuchUser:" + username);
			}

			if (credentials == null) {
				log.info("User [{}] is not allowed to logon; password is not set.", username);
				throw new AuthenticationException("error.login.noPasswordSet");
			}

			return new SimpleAuthenticationInfo(username, credentials, super.getName());

		} catch (SQLException e) {
			String message = "There was a SQL error while authenticating user [" + username + "]. ";

			if (log.isDebugEnabled()) {
				log.debug(message + " : " + e.getMessage());
			}

			// Rethrow as an authentication exception
			throw new AuthenticationException("error.login.serviceUnavailable", e);
		} finally {
			// Closes in reverse order of opening and runs on return and on throw alike.
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
			JdbcUtils.closeConnection(c);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.shiro.realm.AuthorizingRealm#doGetAuthorizationInfo(org.apache. shiro.subject.PrincipalCollection)
	 */
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		if (principals == null) {
			throw new AuthorizationException("PrincipalCollection method argument cannot be null.");
		}

		SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
		String username = QPShiroUtil.getUserName(principals);

		// The superadmin name, in any letter case, gets the admin role and the "*" permission
		// without any database query.
		if ("superadmin".equalsIgnoreCase(username)) {
			info.addRole("admin");
			info.addStringPermission("*");
		} else if ((centralDataSource != null) && (ThreadContext.get("CENTRAL_AUTH") != null)) {
			info = getAuthorizationInfoFromCentralDb(username, info);
		} else {
			info = getAuthorizationInfoFromAgentDb(username, info);
		}
		return info;
	}

	/**
	 * Each stored permission's first segment becomes a role, so "voiceconfig:read" gives the role
	 * "voiceconfig". Permissions with one part or three or more parts, such as
	 * "voiceconfig:read:3", are kept unchanged. A null permission list gives empty role and
	 * permission sets.
	 */
	private SimpleAuthorizationInfo getAuthorizationInfoFromAgentDb(String username, SimpleAuthorizationInfo info) {
		// Never null, since getBranchesFromAgentDb always returns a string, so isEmpty below is
		// valid.
		String branchesString = getBranchesFromAgentDb(username);
		List<String> permissionsList = getPermissionsFromAgentDb(username);

		Set<String> roleSet = new HashSet<String>();
		Set<String> permissionSet = new HashSet<String>();
		if ((permissionsList != null) && (permissionsList.size() > 0)) {
			for (String permission : permissionsList) {
				String[] permissionParts = permission.split(":");
				roleSet.add(permissionParts[0]);

				StringBuilder sb = new StringBuilder(permission);
				// With branches "1,2", "voiceconfig:read" becomes "voiceconfig:read:1,2"; with no
				// branches it becomes "voiceconfig:read:-", which matches no branch.
				if (permissionParts.length == 2) {
					// Two-part permissions like voiceconfig:read are narrowed to the user's branches
					sb.append(":").append(branchesString.isEmpty() ? "-" : branchesString);
				}
				permissionSet.add(sb.toString());
			}
		}
		info.setRoles(roleSet);
		info.setStringPermissions(permissionSet);
		return info;
	}


	/**
	 * Joins the user's branch values with commas in row order; rows "1" and "2" give "1,2". No
	 * rows give "", and a failure before the first row also gives "".
	 */
	protected String getBranchesFromAgentDb(String username) {
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sb = new StringBuilder();
		try {
			// Read branches
			c = getConnection();
			ps = c.prepareStatement(SQL_DEFAULT_BRANCHES_QUERY);
			ps.setString(1, username);
			rs = ps.executeQuery();
			while (rs.next()) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(rs.getString(1));
			}

		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				String message = "Encountered a database error while retireiveing branches for user ["
						+ username + "]";
				log.debug(message + " : " + e.getMessage());
			}
			// Continue with the branches read so far
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
			JdbcUtils.closeConnection(c);
		}
		return sb.toString();
	}

	/**
	 * Returns null, not an empty list, when there are no rows or the query fails, so callers must
	 * check for null.
	 */
	protected List<String> getPermissionsFromAgentDb(String username) {
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<String> permissions = null;

		try {
			// Read permissions
			c = getConnection();
			ps = c.prepareStatement(SQL_DEFAULT_PERMISSION_QUERY);
			ps.setString(1, username);
			rs = ps.executeQuery();
			while (rs.next()) {
				if (permissions == null) {
					permissions = new ArrayList<String>();
				}
				permissions.add(rs.getString(1));
			}

		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				String message = "Encountered a database error while retrieving permissions for user ["
						+ username + "]";
				log.debug(message + " : " + e.getMessage());
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
			JdbcUtils.closeConnection(c);
		}
		return permissions;
	}

	
	/**
	 * Every module id becomes a role and a permission "module:*:branches"; modules "12" and "15"
	 * with branches "3,5" give "12:*:3,5" and "15:*:3,5". One connection is shared with the helper
	 * methods and closed only here. If anything fails, the info is returned as it was passed in.
	 */
	private SimpleAuthorizationInfo getAuthorizationInfoFromCentralDb(String username, SimpleAuthorizationInfo info) {
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = centralDataSource.getConnection();
			ps = c.prepareStatement(centralGetModulesQuery);
			ps.setString(1, username);

			rs = ps.executeQuery();
			int i = 0;
			// Stays 0 when the user has no modules, in which case the role set is empty as well.
			Integer userDbId = 0;
			Set<String> roleSet = new HashSet<String>();
			while (rs.next()) {
				if (i == 0) {
					userDbId = rs.getInt(1);
				}
				roleSet.add(rs.getString(2));
			}
			
			// The cache is filled using the same open connection.
			if (branchAgnosticModules == null) {
				setupBranchAgnosticModules(c);
			}
			
			// A single branch-agnostic module widens the branch scope of every permission the user
			// gets, not only of that module.
			boolean isBranchAgnostic = false;
			for (String role : roleSet) {
				if (branchAgnosticModules.contains(role)) {
					isBranchAgnostic = true;
				}
			}
			String branchesString;
			if (isBranchAgnostic) {
				branchesString = "*";
			} else {
				branchesString = getCentralBranchesForUser(c, userDbId);
			}
			
			Set<String> permissionSet = new HashSet<String>(roleSet.size() + 2);
			for (String role : roleSet) {
				StringBuilder sb = new StringBuilder(role).append(":*:").append(branchesString);
				permissionSet.add(sb.toString());
			}

			info.setRoles(roleSet);
			info.setStringPermissions(permissionSet);
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				String message = "Encountered a database error while authorizing user ["	+ username + "]. "
						+ "The user may still be authorized in other security realms.";
				log.debug(message + " : " + e.getMessage());
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
			JdbcUtils.closeConnection(c);
		}
		return info;
	}
	
	/**
	 * Uses the caller's connection and leaves it open. A SQL error is logged, and the branches
	 * read before it, or "-", are returned.
	 */
	protected String getCentralBranchesForUser(Connection c, Integer userDbId) {
		StringBuilder branchIds = new StringBuilder();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(centralGetBranchesQuery);
			ps.setInt(1, userDbId);
			rs = ps.executeQuery();
			while (rs.next()) {
				Integer branchId = rs.getInt(1);
				branchIds.append(branchId).append(',');
			}
		} catch (SQLException sqle) {
			log.error("Could not retrieve branches for user with database id [{}] : {}", userDbId, sqle
					.getMessage());
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
		}
		// Drops the last comma, e.g. "3,5," becomes "3,5"; no branches give "-", which matches no
		// branch.
		if ((branchIds.length() > 0) && (branchIds.charAt(branchIds.length() - 1) == ',')) {
			branchIds.deleteCharAt(branchIds.length() - 1);
		}
		return branchIds.length() > 0 ? branchIds.toString() : "-";
	}
	
	/**
	 * The field is assigned in finally, so after a SQL error the cache holds whatever was read,
	 * possibly an empty set. It is not queried again, since the field is then no longer null.
	 */
	protected void setupBranchAgnosticModules(Connection c) {
		Set<String> modules = new HashSet<String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(centralGetBranchModulesQuery);
			rs = ps.executeQuery();
			while (rs.next()) {
				// False in the second column marks a module whose application is not bound to
				// branches.
				boolean branchApp = rs.getBoolean(2);
				if (!branchApp) {
					modules.add(rs.getString(1));
				}
			}
		} catch (SQLException sqle) {
			log.error("Could not retrieve branch agnostic modules : {}", sqle.getMessage());
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
			branchAgnosticModules = modules;
		}
	}


	/**
	 * Always uses the agent DataSource, never the central one.
	 */
	protected final Connection getConnection() throws SQLException {
		return getDataSource().getConnection();
	}

	public DataSource getDataSource() {
		return this.agentDataSource;
	}

	/**
	 * Sets the agent DataSource, which is used by the authentication fallback and by every
	 * agent-database authorization query.
	 */
	public void setDataSource(DataSource dataSource) {
		this.agentDataSource = dataSource;
	}

	public void setCentralDataSource(DataSource dataSource) {
		this.centralDataSource = dataSource;
	}

}
