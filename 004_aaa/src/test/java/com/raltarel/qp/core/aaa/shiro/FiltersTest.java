/*
 * Runs one embedded Jetty server with three contexts. /qsystem/rest and /central each load their
 * own Shiro ini through EnvironmentLoaderListener and put QPShiroFilter in front of a login
 * servlet and a catch-all WhoAmI servlet; /businessintelligence only hosts a logout stub.
 * Databases, a JNDI binding and an in-memory LDAP directory are prepared before the server starts.
 * The tests then drive the server over HTTP through QPTestSupport.http, whose text they check to
 * start with the status code, and they carry the session cookie from a login response into later
 * requests. All fields are static and shared by every test for the life of the class.
 */
package com.raltarel.qp.core.aaa.shiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.env.EnvironmentLoaderListener;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.platform.web.http.stubs.LogoutServlet;

import com.raltarel.qp.core.aaa.QPTestSupport;
import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

public class FiltersTest {

	private static Server server;
	/**
	 * Kept so a test can take the filter instance and inspect its chain resolver.
	 */
	private static FilterHolder shiroFilter;
	private static InMemoryDirectoryServer directory;
	/**
	 * Holds the real port, which is only known after start because the server is created with port
	 * 0.
	 */
	private static String base;

	/** Shows the signed-in user, the session attributes and the module check for branch 1. */
	public static class WhoAmI extends HttpServlet {
		private static final long serialVersionUID = 1L;

		/**
		 * Counts every GET that reaches this servlet, so another test class can tell whether a
		 * request got past the filter.
		 */
		static final java.util.concurrent.atomic.AtomicInteger CALLS = new java.util.concurrent.atomic.AtomicInteger();

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			CALLS.incrementAndGet();
			String check;
			try {
				// Checks module voiceconfig on branch 1; a refusal is turned into its error code
				// name, such as E1094 in the tests, instead of failing the request.
				SecurityUtil.checkPermission("voiceconfig", 1);
				check = "permitted";
			} catch (AAAException e) {
				check = e.getCode().name();
			}
			// Writes one pipe-separated line that the tests match by prefix; the last field shows
			// the CENTRAL_AUTH thread-context value, which prints null when unset.
			resp.getWriter().print(SecurityUtil.getCurrentUserName() + "|" + SecurityUtil.getLocale() + "|"
					+ SecurityUtil.getDirection() + "|" + SecurityUtil.getFirstName() + "|" + SecurityUtil.getLastName() + "|"
					+ SecurityUtil.getUserId() + "|" + check + "|central=" + ThreadContext.get("CENTRAL_AUTH"));
		}
	}

	/** The login page: shows the failure message of the last attempt. */
	public static class LoginPage extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			// Echoes the shiroLoginFailure request attribute, so the text "null" means no failure
			// was recorded for this request.
			resp.getWriter().print("login page|" + req.getAttribute("shiroLoginFailure"));
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		JdbcDataSource agent = QPTestSupport.agentDatabase("agent-web");
		JdbcDataSource central = QPTestSupport.centralDatabase("central-web");
		// Adds a central account with id 14 that the module-list check later lets through.
		QPTestSupport.execute(central, "INSERT INTO users VALUES (14, 'superadmin', 'superpw', 'ACTIVE', 'Super', 'Admin')");
		// Makes the central database reachable by JNDI name before the Shiro contexts are started.
		QPTestSupport.bind("jdbc/qp_central_web", central);
		directory = QPTestSupport.directory("/directory.ldif");
		// Writes the directory's port into the agent database's LDAP settings with the flag true;
		// RealmsTest shows that false makes LDAP logins fail.
		QPTestSupport.ldapSettings(agent, directory.getListenPort(), true);

		server = new Server(0);
		ServletContextHandler qp = new ServletContextHandler(ServletContextHandler.SESSIONS);
		qp.setContextPath("/qsystem/rest");
		qp.setInitParameter("shiroConfigLocations", "classpath:filters.ini");
		qp.addEventListener(new EnvironmentLoaderListener());
		// Only REQUEST dispatches pass through the filter, so forwards and includes skip it.
		shiroFilter = qp.addFilter(QPShiroFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		qp.addServlet(LoginPage.class, "/login.jsp");
		// Any path not matched by /login.jsp lands here, for example /whoami, /basic/whoami and
		// /modules/list.
		qp.addServlet(WhoAmI.class, "/*");
		ServletContextHandler centralApp = new ServletContextHandler(ServletContextHandler.SESSIONS);
		centralApp.setContextPath("/central");
		centralApp.setInitParameter("shiroConfigLocations", "classpath:central.ini");
		centralApp.addEventListener(new EnvironmentLoaderListener());
		centralApp.addFilter(QPShiroFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		centralApp.addServlet(LoginPage.class, "/login.jsp");
		centralApp.addServlet(WhoAmI.class, "/*");
		// This context has no Shiro filter; it only records logout calls for the logout test.
		ServletContextHandler bi = new ServletContextHandler(ServletContextHandler.SESSIONS);
		bi.setContextPath("/businessintelligence");
		bi.addServlet(LogoutServlet.class, "/Logout");
		server.setHandler(new HandlerCollection(qp, centralApp, bi));
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		directory.shutDown(true);
	}

	private static String sessionCookie(String response) {
		// The value stops at ';' or ']' because headers appear inside brackets in the response
		// text, as the Location assertion shows.
		Matcher m = Pattern.compile("JSESSIONID=([^;\\]]+)").matcher(response);
		// Returns null when the response set no session cookie.
		return m.find() ? "JSESSIONID=" + m.group(1) : null;
	}

	private static String formLogin(String context, String user, String password) throws Exception {
		// Credentials go in the query string of a POST; only the password is URL-encoded, so user
		// names must already be URL-safe.
		return QPTestSupport.http("POST", base + context + "/login.jsp?username=" + user + "&password="
				+ URLEncoder.encode(password, "UTF-8"));
	}

	private static String basic(String path, String user, String password) throws Exception {
		// Builds the Basic scheme value: base64 of "user:password" in UTF-8.
		String auth = Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
		return QPTestSupport.http("GET", base + path, "Authorization", "Basic " + auth);
	}

	@Test
	public void formLoginSetsTheSessionAttributesOfEachRealm() throws Exception {
		// Each row holds the context, user, password and expected WhoAmI prefix; for example,
		// lisa's user id is expected to be "lisa".hashCode(), and only joe passes the voiceconfig
		// check.
		String[][] users = {{"/qsystem/rest", "joe", "joepw", "joe|en|ltr|Joe|Agent|1|permitted"},
				{"/central", "cora", "corapw", "cora|fr|ltr|Cora|Central|11|E1094"},
				{"/qsystem/rest", "lisa", "lisapw", "lisa|ar|ltr|Lisa|Sales|" + "lisa".hashCode() + "|E1094"}};
		for (String[] user : users) {
			String login = formLogin(user[0], user[1], user[2]);
			// A successful form login answers with a 302 redirect that carries the new session
			// cookie.
			assertTrue(login, login.startsWith("302"));
			String page = QPTestSupport.http("GET", base + user[0] + "/whoami", "Cookie", sessionCookie(login));
			assertTrue(page, page.startsWith("200\n" + user[3]));
		}

		String failed = formLogin("/qsystem/rest", "joe", "wrong");
		// A wrong password renders the login page again with 200 and a failure attribute that is
		// not null.
		assertTrue(failed, failed.startsWith("200") && failed.contains("login page|") && !failed.contains("|null"));
		// Without a cookie, a protected path redirects instead of reaching WhoAmI.
		assertTrue(QPTestSupport.http("GET", base + "/qsystem/rest/whoami").startsWith("302"));
	}

	@Test
	public void basicLoginModulesIpAndRedirectFilters() throws Exception {
		// The suffix central=true shows that a Basic login by a central user left CENTRAL_AUTH set
		// in the thread context during the request.
		String central = basic("/qsystem/rest/basic/whoami", "cora", "corapw");
		assertTrue(central, central.endsWith("|central=true"));
		assertTrue(basic("/qsystem/rest/basic/whoami", "cora", "wrong").startsWith("401"));

		assertTrue(basic("/qsystem/rest/modules/list", "cora", "corapw").contains("\ncora|"));
		assertTrue(basic("/qsystem/rest/modules/list", "superadmin", "superpw").contains("\nsuperadmin|"));
		// cora and superadmin reach the module list, while dan gets 401.
		assertTrue(basic("/qsystem/rest/modules/list", "dan", "danpw").startsWith("401"));

		// Under /ip/open a request with no credentials runs as anonymous, and the voiceconfig
		// check refuses it with E1094.
		String anonymous = QPTestSupport.http("GET", base + "/qsystem/rest/ip/open/x");
		assertTrue(anonymous, anonymous.contains("anonymous|") && anonymous.contains("|E1094|"));
		assertFalse(QPTestSupport.http("GET", base + "/qsystem/rest/ip/closed/x").contains("anonymous|"));

		String redirect = QPTestSupport.http("GET", base + "/qsystem/rest/redirect/accounts/7");
		// The redirect path drops the /qsystem prefix and keeps the rest:
		// /qsystem/rest/redirect/accounts/7 becomes base + /rest/redirect/accounts/7.
		assertTrue(redirect, redirect.startsWith("302\nLocation: [" + base + "/rest/redirect/accounts/7]"));

		assertTrue(((QPShiroFilter) shiroFilter.getFilter()).getFilterChainResolver() instanceof QPFilterChainResolver);
	}

	@Test
	public void logoutExpiresTheCookieAndEndsTheBiSession() throws Exception {
		// Logout reads these properties; they are cleared in finally so later tests don't see
		// them.
		System.setProperty("agent.id", "central");
		System.setProperty("bi.url", base + "/businessintelligence");
		try {
			String login = formLogin("/qsystem/rest", "joe", "joepw");
			// The SSO cookie is sent along so the test can check it was handed on to the BI logout
			// stub.
			String logout = QPTestSupport.http("GET", base + "/qsystem/rest/logout", "Cookie",
					sessionCookie(login) + "; SSOcookie=token-1");
			// Logout redirects and expires JSESSIONID on the /businessintelligence path.
			assertTrue(logout, logout.startsWith("302") && logout.contains("JSESSIONID=; Path=/businessintelligence"));
			assertEquals("SSOcookie=token-1", LogoutServlet.getCalls().get(LogoutServlet.getCalls().size() - 1));
			// The old session cookie no longer signs in after logout.
			assertTrue(QPTestSupport.http("GET", base + "/qsystem/rest/whoami", "Cookie", sessionCookie(login)).startsWith("302"));
		} finally {
			System.clearProperty("agent.id");
			System.clearProperty("bi.url");
		}
	}
}
