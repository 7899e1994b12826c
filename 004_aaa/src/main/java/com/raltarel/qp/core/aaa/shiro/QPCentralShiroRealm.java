package com.raltarel.qp.core.aaa.shiro;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;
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
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple JDBC Realm for queuepoint application. Based on Shiro's JDBC Realm but
 * using a jndi datasource and set of queries that works with the qp_central
 * DB schema.
 *
 * See the various <tt>xxxQuery</tt> properties below for the queries used by
 * this implementation.
 *
 * This Realm also supports using external connections, perhaps managed by an
 * ORM, such as Hibernate. To take advantage of this option, use the
 * {@link #setConnection(Connection)} method. If a connection is not set, it
 * will be lazily-loaded by a datasource from jndi according to the
 * {@link #setDataSourceJndi(String)} method setting. The connection used for an
 * operation is closed by this realm when the operation is done.
 *
 */
public class QPCentralShiroRealm extends AuthorizingRealm {

	private static final Logger	log							= LoggerFactory.getLogger(QPCentralShiroRealm.class);

	public static final String	REALM_NAME					= "centralRealm";

	/*--------------------------------------------
	|             C O N S T A N T S             |
	============================================*/
	private static final String	SQL_DEFAULT_USER_QUERY		= "select id, password from users where username = ? and status = 'ACTIVE'";

	private static final String	SQL_DEFAULT_BRANCH_QUERY	= "select branch_id from user_selected_branch where user_id = ?";

	/**
	 * The ?1 placeholder is bound as parameter 1. The second column is the literal '*', which
	 * becomes the action part of each permission string.
	 */
	public static final String	SQL_DEFAULT_PERMISSION_QUERY		= "SELECT DISTINCT module_id , '*' FROM users_roles ur LEFT JOIN role_modules rm ON ur.role_id = rm.role_id WHERE ur.user_id = ?1";

	/*--------------------------------------------
	|    I N S T A N C E   V A R I A B L E S    |
	============================================*/

	private String	authenticationQuery			= SQL_DEFAULT_USER_QUERY;

	private String	rolePermissionQuery			= SQL_DEFAULT_PERMISSION_QUERY;

	private String	permissionTargetQuery		= SQL_DEFAULT_BRANCH_QUERY;

	protected String	dataSourceJndi		= "jdbc/qp_central";

	/**
	 * Especially useful for TransactionManagers or Testing. If a
	 * connection is not set, one will be lazily acquired via the
	 * {@link #setDataSourceJndi(String)} lookup before an operation and closed
	 * manually by this realm.
	 */
	private Connection			connection;

	public QPCentralShiroRealm() {
		if (log.isDebugEnabled()) {
			log.debug("Creating QP Central Realm");
		}
	}

	/**
	 * This implementation expects a {@link UsernamePasswordToken}. The
	 * resulting principals hold the lower-cased username and the user id,
	 * keyed off of this realm's {@link #getName() name}.
	 * 
	 * @see org.apache.shiro.realm.AuthenticatingRealm#doGetAuthenticationInfo(org.apache.shiro.authc.AuthenticationToken)
	 */
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authenticationToken) throws AuthenticationException {

		// Any token that is not a UsernamePasswordToken fails here with a ClassCastException, not
		// with an AuthenticationException.
		UsernamePasswordToken token = (UsernamePasswordToken) authenticationToken;

		String username = token.getUsername();

		if (username == null) {
			throw new AccountException("Null usernames are not allowed by this realm.");
		}
		// Usernames are matched and stored lower-cased, so the login is case-insensitive only if
		// the database holds lower-case names.
		username = username.toLowerCase();

		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Stays 0 when no row is found, but that case throws before the id is used.
		Integer userId = 0;
		String credentials = null;
		try {
			c = getConnection();

			ps = c.prepareStatement(authenticationQuery);
			ps.setString(1, username);

			rs = ps.executeQuery();
			boolean found = false;
			// If several rows match, the last row wins.
			while (rs.next()) {
				found = true;
				userId = rs.getInt(1);
				credentials = rs.getString(2);
			}
			if (!found) {
				throw new UnknownAccountException("No account found for user [" + username + "]");
			}

			// An account row with a null password is refused outright instead of being compared.
			if (credentials == null) {
				log.info("User [{}] is not allowed to logon; password is not set.", username);
				throw new AuthenticationException("User [" + username + "] is not allowed to logon; password is not set.");
			}

			// The username is the primary principal and the user id is added second; authorization
			// reads the id back by type.
			SimplePrincipalCollection principals = new SimplePrincipalCollection(username, super.getName());

			principals.add(userId, super.getName());

			SimpleAuthenticationInfo info = new SimpleAuthenticationInfo(principals, credentials, super.getName());

			return info;
		} catch (SQLException e) {
			final String message = "There was a SQL error while authenticating user [" + username + "]";
			if (log.isErrorEnabled()) {
				log.error(message, e);
			}
			// Rethrow any SQL errors as an authentication exception
			throw new AuthenticationException(message, e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
			JdbcUtils.closeConnection(c);
		}
	}

	/**
	 * This implementation expects the primary principal to be either a
	 * principal collection holding the username and the user id, or the user
	 * id (Integer) itself.
	 * 
	 * @see org.apache.shiro.realm.AuthorizingRealm#doGetAuthorizationInfo(org.apache.shiro.subject.PrincipalCollection)
	 */
	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {

		SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();

		if (principals == null) {
			throw new AuthorizationException("PrincipalCollection method argument cannot be null.");
		}

		Integer userId = null;
		String username = null;
		Object primaryPrincipal = principals.getPrimaryPrincipal();
		// When the primary principal is a collection, the username is its primary principal and
		// the id is its first Integer.
		if (primaryPrincipal instanceof PrincipalCollection) {
			username = ((PrincipalCollection) primaryPrincipal).getPrimaryPrincipal().toString();
			userId = ((PrincipalCollection) primaryPrincipal).oneByType(Integer.class);
		} else if (primaryPrincipal instanceof Integer) {
			userId = (Integer) primaryPrincipal;
		} else {
			throw new IllegalArgumentException("Primary principal is [" + primaryPrincipal + "]. It should be a userId (Integer)");
		}

		Set<String> roleSet = new HashSet<String>();
		Set<String> permissionSet = new HashSet<String>();

		// superadmin gets the admin role and every permission without any database lookup.
		if ("superadmin".equalsIgnoreCase(username)) {
			info.addRole("admin");
			info.addStringPermission("*");
		} else {

			// This runs before the role query and on its own connection. A failure here throws
			// AuthorizationException and is not caught by the handler below.
			String permissionTargets = getPermissionTargets(userId, username);

			Connection c = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			String role;

			try {
				c = getConnection();

				// Retrieve roles and permissions from database
				ps = c.prepareStatement(rolePermissionQuery);
				// If userId is null this unboxing throws, and the handler below catches it, which
				// leaves the info empty.
				ps.setInt(1, userId);
				rs = ps.executeQuery();
				while (rs.next()) {

					role = rs.getString(1);
					roleSet.add(role);
					StringBuilder permissionsString = new StringBuilder(role).append(":");
					// Builds role:action:targets, for example module 5 with branches 3 and 7 gives
					// "5:*:3,7".
					permissionsString.append(rs.getString(2)).append(':').append(permissionTargets);
					permissionSet.add(permissionsString.toString());
				}

				info.setRoles(roleSet);
				info.setStringPermissions(permissionSet);

			} catch (Exception e) {
				// The message is written only when debug is enabled, even though it is logged at
				// error level.
				if (log.isDebugEnabled()) {
					final String message = "Encountered a database error while authorizing user [" + username
							+ "]. The user may still be authorized in other security realms.";
					log.error(message, e);
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
				JdbcUtils.closeStatement(ps);
				JdbcUtils.closeConnection(c);
			}

		}

		return info;
	}

	private String getPermissionTargets(Integer userId, String username) {

		StringBuilder targets = new StringBuilder();

		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			c = getConnection();

			ps = c.prepareStatement(permissionTargetQuery);
			ps.setInt(1, userId);
			rs = ps.executeQuery();
			while (rs.next()) {
				Integer id = rs.getInt(1);
				// A branch id of 0 means every branch: the result becomes "*" and any ids gathered
				// before it stay in front of it.
				if (id.intValue() == 0) {
					targets.append('*');
					break;
				} else {
					// Example: ids 3 and 7 give "3,7," here, and the trailing comma is removed
					// below.
					targets.append(id).append(',');
				}
			}
			// Remove trailing separator; "3,*" keeps its '*'. No branches give "-", which matches
			// no branch.
			int len = targets.length();
			if (len > 0 && targets.charAt(len - 1) == ',') {
				targets.deleteCharAt(len - 1);
			}
			return targets.length() > 0 ? targets.toString() : "-";

		} catch (Exception e) {
			final String message = "Database error. Could not retrieve user [" + username + "] permissions";
			log.error(message, e);
			throw new AuthorizationException(message, e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeStatement(ps);
			JdbcUtils.closeConnection(c);
		}
	}

	/**
	 * A connection set from outside is returned as is, but every operation still closes it after
	 * use, so it serves only one operation.
	 */
	Connection getConnection() throws SQLException {
		if (this.connection == null) {
			return lookupConnection();
		}
		return this.connection;
	}

	void setConnection(Connection c) {
		this.connection = c;
	}

	public Connection lookupConnection() throws SQLException {

		try {
			InitialContext ic = new InitialContext();
			DataSource ds = (DataSource) ic.lookup(dataSourceJndi);
			return ds.getConnection();
		} catch (NamingException e) {
			log.debug("Could not lookup datasource [{}] : {}", dataSourceJndi, e.getMessage());
			throw new SQLException("Could not lookup datasource [" + dataSourceJndi + "]", e);
		}
	}

	// PUBLIC SETTERS AND GETTERS

	public void setDataSourceJndi(String dataSourceJndi) {
		this.dataSourceJndi = dataSourceJndi;
	}

	public String getAuthenticationQuery() {
		return authenticationQuery;
	}

	public void setAuthenticationQuery(String authenticationQuery) {
		this.authenticationQuery = authenticationQuery;
	}

	public String getRolePermissionQuery() {
		return rolePermissionQuery;
	}

	public void setRolePermissionQuery(String rolePermissionQuery) {
		this.rolePermissionQuery = rolePermissionQuery;
	}

	public String getPermissionTargetQuery() {
		return permissionTargetQuery;
	}

	public void setPermissionTargetQuery(String permissionTargetQuery) {
		this.permissionTargetQuery = permissionTargetQuery;
	}

}
