/*
 * Starts an in-process Kerberos KDC for realm EXAMPLE.COM with a service principal for HTTP on
 * localhost and one user. It writes a JAAS file with client and server login entries, then starts
 * a Jetty /sso context configured from sso.ini with QPShiroFilter and the login and WhoAmI
 * servlets from FiltersTest. SSO settings are stored in the agent database as aaa.sso.* system
 * parameters that name those JAAS entries and the service credentials. The tests check that a
 * request without credentials gets a Negotiate challenge without reaching the servlet, that a
 * client-built token signs in and yields a session, and that form login still works with SSO
 * switched off.
 */
package com.raltarel.qp.core.aaa.shiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Base64;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.servlet.DispatcherType;
import javax.servlet.SessionTrackingMode;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.shiro.web.env.EnvironmentLoaderListener;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.raltarel.qp.core.aaa.QPTestSupport;

/** Kerberos single sign-on through the SSO realm and the SPNEGO path of the form filter. */
public class SingleSignOnTest {

	private static SimpleKdcServer kdc;
	private static JdbcDataSource agent;
	private static String base;
	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		// The KDC work files, including its krb5.conf, and the JAAS file all go in this temporary
		// directory.
		File dir = Files.createTempDirectory("kdc").toFile();
		int kdcPort;
		// Opens and closes a socket on port 0 only to learn a free port for the KDC's TCP
		// listener.
		try (ServerSocket s = new ServerSocket(0)) {
			kdcPort = s.getLocalPort();
		}
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcHost("localhost");
		kdc.setKdcRealm("EXAMPLE.COM");
		kdc.setKdcTcpPort(kdcPort);
		kdc.setAllowUdp(false);
		kdc.init();
		// The service name matches the spnego.preauth.username setting and the HTTP@localhost
		// service name that ticket() asks for.
		kdc.createPrincipal("HTTP/localhost@EXAMPLE.COM", "httppw");
		kdc.createPrincipal("joe@EXAMPLE.COM", "joepw");
		kdc.start();
		File jaas = new File(dir, "login.conf");
		FileWriter out = new FileWriter(jaas);
		// The entry names must match the spnego.login.client.module and spnego.login.server.module
		// settings; the server entry keeps its key and acts only as acceptor.
		out.write("spnego-client {\n com.sun.security.auth.module.Krb5LoginModule required;\n};\n"
				+ "spnego-server {\n com.sun.security.auth.module.Krb5LoginModule required storeKey=true isInitiator=false;\n};\n");
		out.close();
		// Points the JDK's Kerberos code at the krb5.conf in the KDC work directory and at the
		// JAAS file.
		System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
		System.setProperty("java.security.auth.login.config", jaas.toURI().toString());

		agent = QPTestSupport.agentDatabase("agent-sso");
		// Each pair becomes a system_parameter row named aaa.sso.<key>; the basic, localhost, NTLM
		// and delegation options are all set to false.
		String[][] settings = {{"enabled", "true"}, {"spnego.allow.basic", "false"}, {"spnego.allow.localhost", "false"},
				{"spnego.allow.unsecure.basic", "false"}, {"spnego.login.client.module", "spnego-client"},
				{"spnego.login.server.module", "spnego-server"}, {"spnego.preauth.username", "HTTP/localhost"},
				{"spnego.preauth.password", "httppw"}, {"spnego.prompt.ntlm", "false"},
				{"spnego.allow.delegation", "false"}, {"spnego.logger.level", "1"}};
		for (String[] setting : settings) {
			QPTestSupport.execute(agent, "INSERT INTO system_parameter VALUES ('aaa.sso." + setting[0] + "', '" + setting[1] + "')");
		}

		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/sso");
		// Cookie-only tracking makes the session id come back as a JSESSIONID cookie rather than
		// in the URL.
		context.getSessionHandler().setSessionTrackingModes(EnumSet.of(SessionTrackingMode.COOKIE));
		context.setInitParameter("shiroConfigLocations", "classpath:sso.ini");
		context.addEventListener(new EnvironmentLoaderListener());
		context.addFilter(QPShiroFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(FiltersTest.LoginPage.class, "/login.jsp");
		context.addServlet(FiltersTest.WhoAmI.class, "/*");
		server.setHandler(context);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/sso";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		kdc.stop();
	}

	/** A SPNEGO token for the service on localhost, from the user's Kerberos login. */
	private static String ticket(final String user, final String password) throws Exception {
		// The handler answers the name and password prompts of the Kerberos login module.
		LoginContext login = new LoginContext("spnego-client", new CallbackHandler() {
			public void handle(Callback[] callbacks) {
				for (Callback callback : callbacks) {
					if (callback instanceof NameCallback) {
						((NameCallback) callback).setName(user);
					} else if (callback instanceof PasswordCallback) {
						((PasswordCallback) callback).setPassword(password.toCharArray());
					}
				}
			}
		});
		login.login();
		// The token is built while acting as the logged-in subject, so GSS uses that subject's
		// Kerberos credentials.
		byte[] token = Subject.doAs(login.getSubject(), new PrivilegedExceptionAction<byte[]>() {
			public byte[] run() throws Exception {
				GSSManager manager = GSSManager.getInstance();
				GSSContext context = manager.createContext(manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE),
						new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
				// Only the first token is produced, from empty input, and sent in a single
				// request.
				return context.initSecContext(new byte[0], 0, 0);
			}
		});
		return Base64.getEncoder().encodeToString(token);
	}

	@Test
	public void negotiateChallengeThenKerberosTicketSignsIn() throws Exception {
		// The counter is shared with FiltersTest, so the test compares against this baseline
		// rather than zero.
		int calls = FiltersTest.WhoAmI.CALLS.get();
		HttpURLConnection plain = (HttpURLConnection) new URL(base + "/app").openConnection();
		assertEquals(401, plain.getResponseCode());
		assertEquals("Negotiate", plain.getHeaderField("WWW-Authenticate"));
		// An unchanged count shows the filter answered the challenge itself without calling the
		// servlet.
		assertEquals(calls, FiltersTest.WhoAmI.CALLS.get());

		String signedIn = QPTestSupport.http("GET", base + "/app", "Authorization", "Negotiate " + ticket("joe", "joepw"));
		assertTrue(signedIn, signedIn.startsWith("302"));
		Matcher cookie = Pattern.compile("JSESSIONID=[^;\\]]+").matcher(signedIn);
		assertTrue(cookie.find());
		String page = QPTestSupport.http("GET", base + "/app", "Cookie", cookie.group());
		// The Kerberos user gets the same WhoAmI fields as the agent database account joe.
		assertTrue(page, page.startsWith("200\njoe|en|ltr|Joe|Agent|1|"));
	}

	@Test
	public void formLoginWorksWithSingleSignOnDisabled() throws Exception {
		// Turns SSO off for this test only; finally restores it because the server and database
		// are shared with the other test.
		QPTestSupport.execute(agent, "UPDATE system_parameter SET value = 'false' WHERE id = 'aaa.sso.enabled'");
		try {
			// With SSO off, an unauthenticated request is redirected to login instead of being
			// challenged with 401.
			assertTrue(QPTestSupport.http("GET", base + "/app").startsWith("302"));
			String login = QPTestSupport.http("POST", base + "/login.jsp?username=joe&password=joepw");
			assertTrue(login, login.startsWith("302"));
		} finally {
			QPTestSupport.execute(agent, "UPDATE system_parameter SET value = 'true' WHERE id = 'aaa.sso.enabled'");
		}
	}
}
