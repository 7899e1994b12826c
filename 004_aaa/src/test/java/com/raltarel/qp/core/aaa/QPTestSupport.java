/*
 * Builds the fixtures the aaa tests share: named H2 in-memory databases loaded from the shipped
 * SQL scripts and seeded rows, and JNDI bindings through the Jetty context factory. It also
 * provides an UnboundID in-memory LDAP directory seeded from LDIF, LDAP system parameters written
 * into an agent database, and a small HTTP client that flattens a response into text. The database
 * helpers all go through execute, so seeding and later changes use the same statement loop. Every
 * method is static and keeps no state of its own; a test reaches a database again by its name.
 */
package com.raltarel.qp.core.aaa;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Scanner;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

/**
 * The QP agent and central databases (H2, from the schema 004 ships), a directory (UnboundID, in
 * memory) and small HTTP helpers for the tests.
 */
public class QPTestSupport {

	/** An in-memory H2 database with the shipped schema and the given rows. */
	public static JdbcDataSource database(String name, String schema, String... inserts) throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the database in memory after this connection closes, so later
		// connections by the same name see the schema and rows. NON_KEYWORDS=VALUE lets the
		// scripts use VALUE as an identifier.
		ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
		Connection c = ds.getConnection();
		try {
			// The script is read from /sql/ on the classpath. The inserts run only after it
			// completes, each on its own connection through execute.
			Reader script = new InputStreamReader(QPTestSupport.class.getResourceAsStream("/sql/" + schema), "UTF-8");
			RunScript.execute(c, script);
			execute(ds, inserts);
		} finally {
			c.close();
		}
		return ds;
	}

	/**
	 * Runs the statements in order on one Statement. The first failure stops the rest and its
	 * exception propagates, with the connection still closed. With no statements, it only opens
	 * and closes a connection.
	 */
	public static void execute(JdbcDataSource ds, String... statements) throws Exception {
		Connection c = ds.getConnection();
		try {
			Statement st = c.createStatement();
			for (String sql : statements) {
				st.execute(sql);
			}
		} finally {
			c.close();
		}
	}

	/** The agent database with users joe (branches 1 and 2), ann (no branches) and superadmin. */
	public static JdbcDataSource agentDatabase(String name) throws Exception {
		// Permissions are stored as module:action, with an optional third part as in
		// reports:view:7. The locale column holds a language and a flag, as in en:false.
		return database(name, "qp_agent.sql",
				"INSERT INTO users VALUES (1, 'joe', 'joepw', 'en:false', 'Joe', 'Agent')",
				"INSERT INTO users VALUES (2, 'ann', 'annpw', 'ar:true', 'Ann', 'Nobranch')",
				"INSERT INTO users VALUES (3, 'superadmin', 'superpw', 'en:false', 'Super', 'Admin')",
				"INSERT INTO user_permissions VALUES (1, 'voiceconfig:a')",
				"INSERT INTO user_permissions VALUES (1, 'reports:view:7')",
				"INSERT INTO user_permissions VALUES (2, 'voiceconfig:a')",
				"INSERT INTO user_branches VALUES (1, '1')",
				"INSERT INTO user_branches VALUES (1, '2')");
	}

	/**
	 * The central database with users cora (ACTIVE, modules 10 and 20, branches 3 and 0 = all),
	 * dan (ACTIVE, module 10, no branch) and old (LOCKED).
	 */
	public static JdbcDataSource centralDatabase(String name) throws Exception {
		// Users link to roles, roles to module codes, and modules to an application. The
		// user_selected_branch value 0 is the all-branches entry described above.
		return database(name, "qp_central.sql",
				"INSERT INTO users VALUES (11, 'cora', 'corapw', 'ACTIVE', 'Cora', 'Central')",
				"INSERT INTO users VALUES (12, 'dan', 'danpw', 'ACTIVE', 'Dan', 'Nobranch')",
				"INSERT INTO users VALUES (13, 'old', 'oldpw', 'LOCKED', 'Old', 'User')",
				"INSERT INTO users_roles VALUES (11, 100)",
				"INSERT INTO users_roles VALUES (12, 200)",
				"INSERT INTO role_modules VALUES (100, '10')",
				"INSERT INTO role_modules VALUES (100, '20')",
				"INSERT INTO role_modules VALUES (200, '10')",
				"INSERT INTO user_selected_branch VALUES (11, 3)",
				"INSERT INTO user_selected_branch VALUES (11, 0)",
				"INSERT INTO languages VALUES (1, 'fr', false)",
				"INSERT INTO users_language VALUES (11, 1)",
				"INSERT INTO applications VALUES (1, true)",
				"INSERT INTO application_modules VALUES ('10', 1)",
				"INSERT INTO application_modules VALUES ('20', 1)");
	}

	/** Binds the object under the JNDI name, replacing what was bound before. */
	public static void bind(String name, Object object) throws Exception {
		// The factory property must be set before the InitialContext is created.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		InitialContext ic = new InitialContext();
		// Creates the jdbc subcontext on first use so names under jdbc/ can be bound; later calls
		// find it and skip creation. rebind replaces any object bound earlier under the same name.
		try {
			ic.lookup("jdbc");
		} catch (NameNotFoundException e) {
			ic.createSubcontext("jdbc");
		}
		ic.rebind(name, object);
	}

	/** A directory on a free port, seeded from the LDIF resource. */
	public static InMemoryDirectoryServer directory(String ldifResource) throws Exception {
		return directory(ldifResource, null);
	}

	/** The directory, its connections and operations logged to the handler. */
	public static InMemoryDirectoryServer directory(String ldifResource, java.util.logging.Handler accessLog) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// With no schema, the server accepts whatever attributes and object classes the LDIF uses.
		config.setSchema(null);
		config.setAccessLogHandler(accessLog);
		// Port 0 lets the system pick a free port; the caller reads the real one from the returned
		// server.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// true clears the directory before importing the LDIF resource from the classpath.
		server.importFromLDIF(true, new LDIFReader(QPTestSupport.class.getResourceAsStream(ldifResource)));
		server.startListening();
		return server;
	}

	/** The LDAP settings of the agent database for the directory. */
	public static void ldapSettings(JdbcDataSource agent, int port, boolean enabled) throws Exception {
		// Both tables are emptied first, so each call replaces the settings. Only the port and the
		// enabled flag vary between calls.
		execute(agent, "DELETE FROM system_parameter", "DELETE FROM ldap_mappings",
				"INSERT INTO system_parameter VALUES ('aaa.ldap.enabled', '" + enabled + "')",
				"INSERT INTO system_parameter VALUES ('aaa.ldap.urls', 'ldap://localhost:" + port + "')",
				"INSERT INTO system_parameter VALUES ('aaa.ldap.bindDn', 'cn=admin,dc=example,dc=com')",
				"INSERT INTO system_parameter VALUES ('aaa.ldap.bindCredential', 'secret')",
				"INSERT INTO system_parameter VALUES ('aaa.ldap.baseContext', 'ou=people,dc=example,dc=com')",
				"INSERT INTO system_parameter VALUES ('aaa.ldap.baseFilter', '(uid={0})')",
				"INSERT INTO system_parameter VALUES ('aaa.ldap.userAttributes', 'accountName,firstName,lastName,locale')",
				"INSERT INTO system_parameter VALUES ('aaa.ldap.ua.accountName', 'uid')",
				"INSERT INTO system_parameter VALUES ('aaa.ldap.ua.firstName', 'givenName')",
				"INSERT INTO system_parameter VALUES ('aaa.ldap.ua.lastName', 'sn')",
				"INSERT INTO system_parameter VALUES ('aaa.ldap.ua.locale', 'preferredLanguage')",
				"INSERT INTO system_parameter VALUES ('aaa.ldap.roleAttributeId', 'memberOf')",
				"INSERT INTO system_parameter VALUES ('aaa.ldap.roleAttributeIdName', 'cn')",
				"INSERT INTO ldap_mappings VALUES ('sales', 'DOMAIN_ACTION', 'voiceconfig:read;reports:view')",
				"INSERT INTO ldap_mappings VALUES ('sales', 'TARGET', '3,4')");
	}

	/** The response code and body of a request; headers as "name: value" lines before the body. */
	public static String http(String method, String url, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		c.setInstanceFollowRedirects(false);
		// Headers come in name, value pairs, and a trailing name without a value is ignored. For
		// example, http("GET", url, "Cookie", "a=b") sends one header.
		for (int i = 0; i + 1 < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		int code = c.getResponseCode();
		StringBuilder sb = new StringBuilder().append(code).append('\n');
		for (String name : new String[] {"Location", "Set-Cookie"}) {
			if (c.getHeaderFields().get(name) != null) {
				// Header values print as lists, because getHeaderFields maps each name to a list.
				// A redirect gives, for example, 302, then Location: [/login], then the body.
				sb.append(name).append(": ").append(c.getHeaderFields().get(name)).append('\n');
			}
		}
		// Codes of 400 and above read the error stream, which can be null. Scanner then throws,
		// and the result ends after the headers.
		try (Scanner s = new Scanner(code < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
			sb.append(s.useDelimiter("\\A").hasNext() ? s.next() : "");
		} catch (RuntimeException e) {
			// no body
		}
		return sb.toString();
	}
}
