/*
 * Builds Shiro security managers from ini text that declares two H2 in-memory data sources plus
 * the realm lines a test passes in, then logs subjects in with username and password tokens and
 * checks principals, roles, permissions and the exception type of refusals. It covers the agent
 * realm, which reads agent tables or central ones when CENTRAL_AUTH is set in the thread context,
 * the central realm found through JNDI, and the LDAP realm and helper. The LDAP checks also count
 * directory connections to show that an authentication leaves none open. QPTestSupport creates the
 * databases under the same names the ini URLs point to.
 */
package com.raltarel.qp.core.aaa.shiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.config.Ini;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

import com.raltarel.qp.core.aaa.QPTestSupport;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

public class RealmsTest {

	/**
	 * The URLs must name the same in-memory databases QPTestSupport filled, such as agent-realms.
	 * DB_CLOSE_DELAY=-1 keeps them alive between connections, and NON_KEYWORDS=VALUE lets a table
	 * use value as a column name, as system_parameter does.
	 */
	private static SecurityManager manager(String realms) {
		Ini ini = new Ini();
		ini.load("[main]\n"
				+ "agentDs = org.h2.jdbcx.JdbcDataSource\n"
				+ "agentDs.URL = jdbc:h2:mem:agent-realms;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE\n"
				+ "centralDs = org.h2.jdbcx.JdbcDataSource\n"
				+ "centralDs.URL = jdbc:h2:mem:central-realms;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE\n"
				+ realms);
		return new IniSecurityManagerFactory(ini).getInstance();
	}

	private static Subject login(SecurityManager sm, String user, String password) {
		// Each login uses a new subject bound to the given manager, not to the global
		// SecurityUtils manager.
		Subject subject = new Subject.Builder(sm).buildSubject();
		subject.login(new UsernamePasswordToken(user, password));
		return subject;
	}

	/**
	 * Passes only if login throws an AuthenticationException of the expected class; the
	 * AssertionError from fail is not caught here.
	 */
	private static void refused(SecurityManager sm, String user, String password, Class<? extends Exception> expected) {
		try {
			login(sm, user, password);
			fail(user);
		} catch (AuthenticationException e) {
			assertTrue(e.getClass().getName(), expected.isInstance(e));
		}
	}

	@Test
	public void agentRealmReadsTheAgentTablesOrTheCentralOnes() throws Exception {
		QPTestSupport.agentDatabase("agent-realms");
		QPTestSupport.centralDatabase("central-realms");
		SecurityManager sm = manager("agentRealm = com.raltarel.qp.core.aaa.shiro.QPAgentShiroRealm\n"
				+ "agentRealm.dataSource = $agentDs\n"
				+ "agentRealm.centralDataSource = $centralDs\n"
				+ "securityManager.realms = $agentRealm\n");

		// Upper-case JOE is accepted, and the principal comes back lower-case.
		Subject joe = login(sm, "JOE", "joepw");
		assertEquals("joe", joe.getPrincipal());
		assertTrue(joe.hasRole("voiceconfig") && joe.hasRole("reports"));
		// Permissions take the form module:action:branch; joe holds voiceconfig on branch 2 but
		// not on branch 3.
		assertTrue(joe.isPermitted("voiceconfig:a:2"));
		assertFalse(joe.isPermitted("voiceconfig:a:3"));
		assertTrue(joe.isPermitted("reports:view:7"));
		assertFalse(login(sm, "ann", "annpw").isPermitted("voiceconfig:a:5"));
		Subject superadmin = login(sm, "superadmin", "superpw");
		assertTrue(superadmin.hasRole("admin") && superadmin.isPermitted("anything:at:all"));
		refused(sm, "joe", "wrong", IncorrectCredentialsException.class);
		refused(sm, "nobody", "pw", UnknownAccountException.class);

		// With CENTRAL_AUTH true, the same realm reads the central tables, where roles are numeric
		// ids such as 10 and 20. It is removed in finally so the thread context doesn't leak into
		// other tests.
		ThreadContext.put("CENTRAL_AUTH", true);
		try {
			Subject cora = login(sm, "cora", "corapw");
			assertTrue(cora.hasRole("10") && cora.hasRole("20"));
			assertTrue(cora.isPermitted("20:edit:3"));
			assertFalse(cora.isPermitted("20:edit:8"));
			assertFalse(login(sm, "dan", "danpw").isPermitted("10:view:5"));
		} finally {
			ThreadContext.remove("CENTRAL_AUTH");
		}
	}

	@Test
	public void centralRealmLogsInActiveUsersFromItsJndiDataSource() throws Exception {
		QPTestSupport.bind("jdbc/qp_central_realm", QPTestSupport.centralDatabase("central-jndi"));
		SecurityManager sm = manager("centralRealm = com.raltarel.qp.core.aaa.shiro.QPCentralShiroRealm\n"
				+ "centralRealm.dataSourceJndi = jdbc/qp_central_realm\n"
				+ "securityManager.realms = $centralRealm\n");

		// Mixed-case Cora is accepted, so the lookup ignores case.
		Subject cora = login(sm, "Cora", "corapw");
		assertTrue(cora.hasRole("10"));
		assertTrue(cora.isPermitted("10:view:42"));
		assertFalse(login(sm, "dan", "danpw").isPermitted("10:view:3"));
		// The account old is refused as unknown, which matches the test's rule that only active
		// users log in.
		refused(sm, "old", "oldpw", UnknownAccountException.class);
	}

	@Test
	public void ldapAuthenticationClosesItsConnections() throws Exception {
		// Tracks open directory connections: +1 for each CONNECT log message, -1 for each
		// DISCONNECT.
		final AtomicInteger open = new AtomicInteger();
		InMemoryDirectoryServer directory = QPTestSupport.directory("/directory.ldif", new Handler() {
			public void publish(LogRecord record) {
				open.addAndGet(record.getMessage().contains(" CONNECT ") ? 1 : record.getMessage().contains(" DISCONNECT ") ? -1 : 0);
			}

			public void flush() {
			}

			public void close() {
			}
		});
		try {
			Map<String, String> settings = new HashMap<String, String>();
			settings.put("aaa.ldap.urls", "ldap://localhost:" + directory.getListenPort());
			settings.put("aaa.ldap.bindDn", "cn=admin,dc=example,dc=com");
			settings.put("aaa.ldap.bindCredential", "secret");
			settings.put("aaa.ldap.baseContext", "ou=people,dc=example,dc=com");
			settings.put("aaa.ldap.baseFilter", "(uid={0})");
			settings.put("aaa.ldap.ua.accountName", "uid");
			// Returns the value of the attribute named by aaa.ldap.ua.accountName, here uid.
			assertEquals("lisa", LdapUtil.authenticate("lisa", "lisapw", settings));
			// The disconnect may be logged after authenticate returns, so this polls every 20 ms
			// for up to 5 s before it asserts zero.
			long end = System.currentTimeMillis() + 5000;
			while (open.get() > 0 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertEquals(0, open.get());
		} finally {
			directory.shutDown(true);
		}
	}

	@Test
	public void ldapRealmBindsAndMapsGroups() throws Exception {
		JdbcDataSource agent = QPTestSupport.agentDatabase("agent-ldap");
		InMemoryDirectoryServer directory = QPTestSupport.directory("/directory.ldif");
		try {
			// Enables LDAP in the agent settings before the realm is built from them.
			QPTestSupport.ldapSettings(agent, directory.getListenPort(), true);
			String realm = "ldapDs = org.h2.jdbcx.JdbcDataSource\n"
					+ "ldapDs.URL = jdbc:h2:mem:agent-ldap;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE\n"
					+ "ldapRealm = com.raltarel.qp.core.aaa.shiro.QPLdapRealm\n"
					+ "ldapRealm.dataSource = $ldapDs\n"
					+ "securityManager.realms = $ldapRealm\n";
			SecurityManager sm = manager(realm);
			Subject lisa = login(sm, "Lisa", "lisapw");
			assertEquals("lisa", lisa.getPrincipal());
			assertTrue(lisa.hasRole("voiceconfig") && lisa.hasRole("reports"));
			assertTrue(lisa.isPermitted("reports:view:4"));
			assertFalse(lisa.isPermitted("reports:view:5"));
			try {
				login(sm, "lisa", "wrong");
				fail();
			} catch (AuthenticationException e) {
				assertEquals("LDAP not enabled.", e.getMessage());
			}

			// After the flag is switched off, a new manager is built and the correct password is
			// refused.
			QPTestSupport.ldapSettings(agent, directory.getListenPort(), false);
			refused(manager(realm), "lisa", "lisapw", AuthenticationException.class);
		} finally {
			directory.shutDown(true);
		}
	}
}
