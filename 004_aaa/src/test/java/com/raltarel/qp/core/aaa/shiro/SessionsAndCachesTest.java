/*
 * Runs three separate checks on the Shiro support classes; each sets up its own manager or server,
 * and the global SecurityUtils manager is reset afterwards. The session check runs a local web
 * session manager with a 200 ms timeout against a stub agent server. Reading a session without
 * validation leaves it untouched, while validating the expired session reports user, unit id and
 * session id to the agent. The cache check shows that permission changes in the database are only
 * seen after the user's entry or the whole authorization cache is dropped. The registry check
 * starts and stops a context and records its register and unregister events.
 */
package com.raltarel.qp.core.aaa.shiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.config.Ini;
import org.apache.shiro.config.IniSecurityManagerFactory;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.session.ExpiredSessionException;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.DefaultSessionContext;
import org.apache.shiro.session.mgt.DefaultSessionKey;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DefaultSubjectContext;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Test;

import com.raltarel.qp.core.aaa.QPTestSupport;
import com.raltarel.qp.core.aaa.util.SecurityUtil;

import stubs.qp.ExpireSessionServlet;

public class SessionsAndCachesTest {

	@After
	public void tearDown() {
		// Tests install a global manager, and clearing it keeps one test's manager out of the
		// next.
		SecurityUtils.setSecurityManager(null);
	}

	@Test
	public void expiringUnitSessionIsReportedToTheAgent() throws Exception {
		Server agent = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(ExpireSessionServlet.class, "/rest/admin/expireSession");
		agent.setHandler(context);
		agent.start();
		// The agent is reached on this local port; the property is cleared in finally.
		System.setProperty("agent.http.port", String.valueOf(((ServerConnector) agent.getConnectors()[0]).getLocalPort()));
		try {
			QPLocalWebSessionManager sessions = new QPLocalWebSessionManager();
			// A 200 ms timeout followed by a 300 ms sleep makes the session expired by the time it
			// is read.
			sessions.setGlobalSessionTimeout(200);
			DefaultWebSecurityManager sm = new DefaultWebSecurityManager();
			sm.setSessionManager(sessions);
			SecurityUtils.setSecurityManager(sm);

			Session session = sessions.start(new DefaultSessionContext());
			session.setAttribute(DefaultSubjectContext.PRINCIPALS_SESSION_KEY, new SimplePrincipalCollection("joe", "agentRealm"));
			// The unit id is a long beyond int range and must come back unchanged in the report.
			session.setAttribute(QPLocalWebSessionManager.SESSION_PRM_UNIT_ID, 12345678901L);
			long lastAccess = session.getLastAccessTime().getTime();
			Thread.sleep(300);

			// Reading without validation must not update the last access time or report anything
			// to the agent.
			Session untouched = SecurityUtil.getSessionWithoutValidation(session.getId());
			assertEquals(lastAccess, untouched.getLastAccessTime().getTime());
			assertTrue(ExpireSessionServlet.getCalls().isEmpty());

			try {
				// A validating read of the expired session throws and sends one report in the form
				// user/unit id/session id.
				SecurityUtil.getSession(session.getId());
				fail();
			} catch (ExpiredSessionException expected) {
			}
			assertEquals("joe/12345678901/" + session.getId(), ExpireSessionServlet.getCalls().get(0));
		} finally {
			System.clearProperty("agent.http.port");
			agent.stop();
		}
	}

	@Test
	public void cachedAuthorizationIsDroppedForAUserAndForAll() throws Exception {
		JdbcDataSource agent = QPTestSupport.agentDatabase("agent-cache");
		Ini ini = new Ini();
		ini.load("[main]\n"
				+ "securityManager = org.apache.shiro.web.mgt.DefaultWebSecurityManager\n"
				+ "agentDs = org.h2.jdbcx.JdbcDataSource\n"
				+ "agentDs.URL = jdbc:h2:mem:agent-cache;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE\n"
				+ "agentRealm = com.raltarel.qp.core.aaa.shiro.QPAgentShiroRealm\n"
				+ "agentRealm.dataSource = $agentDs\n"
				+ "securityManager.realms = $agentRealm\n"
				+ "cacheManager = com.raltarel.qp.core.aaa.shiro.QPLocalCacheManager\n"
				+ "securityManager.cacheManager = $cacheManager\n");
		SecurityManager sm = new IniSecurityManagerFactory(ini).getInstance();
		SecurityUtils.setSecurityManager(sm);
		Subject joe = new Subject.Builder(sm).buildSubject();
		joe.login(new UsernamePasswordToken("joe", "joepw"));
		assertTrue(joe.isPermitted("voiceconfig:a:1"));

		QPTestSupport.execute(agent, "DELETE FROM user_permissions WHERE user_id = 1");
		// The cached authorization still holds the deleted permission, so the check stays true.
		assertTrue(joe.isPermitted("voiceconfig:a:1"));
		// Drops only joe's cache entry, so the next check reloads from the database.
		SecurityUtil.expungeUserFromAgentRealmCache("joe");
		assertFalse(joe.isPermitted("voiceconfig:a:1"));

		QPTestSupport.execute(agent, "INSERT INTO user_permissions VALUES (1, 'voiceconfig:a')");
		// The cache now holds the reloaded empty set, so the restored row stays unseen until the
		// whole authorization cache is cleared.
		assertFalse(joe.isPermitted("voiceconfig:a:1"));
		QPLocalCacheManager.clearAuthorizationCache();
		assertTrue(joe.isPermitted("voiceconfig:a:1"));
	}

	@Test
	public void applicationsAreRegisteredOnStartAndUnregisteredOnStop() throws Exception {
		final List<String> events = new ArrayList<String>();
		QPApplicationRegistry.getInstance().registerSubscriber(new Observer() {
			// Turns each event into event:context:branch:view so the full sequence can be compared
			// as one string.
			public void update(Observable application, Object event) {
				QPApplicationRegistry.ApplicationObservable app = (QPApplicationRegistry.ApplicationObservable) application;
				events.add(event + ":" + app.get(QPApplicationRegistry.CONTEXT) + ":" + app.get(QPApplicationRegistry.BRANCH_APP)
						+ ":" + app.get(QPApplicationRegistry.VIEW_INDEX));
			}
		});
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/reports");
		context.setInitParameter(QPApplicationRegistry.APP_ID, "reports");
		context.setInitParameter(QPApplicationRegistry.BRANCH_APP, "false");
		context.setInitParameter(QPApplicationRegistry.VIEW_INDEX, "7");
		context.addEventListener(new QPApplicationRegistry());
		server.setHandler(context);
		server.start();
		// Stopping the server fires UNREGISTER after REGISTER, and both carry the same init
		// values.
		server.stop();
		assertEquals("[REGISTER:reports:false:7, UNREGISTER:reports:false:7]", events.toString());
	}
}
