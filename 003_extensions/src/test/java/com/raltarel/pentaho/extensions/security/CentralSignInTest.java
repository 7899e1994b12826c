package com.raltarel.pentaho.extensions.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Scanner;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.env.EnvironmentLoaderListener;
import org.apache.shiro.web.util.WebUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.platform.api.engine.IPentahoObjectFactory;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.config.SystemConfig;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.StandaloneApplicationContext;
import org.pentaho.platform.web.http.filters.HttpSessionPentahoSessionIntegrationFilter;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.context.HttpSessionContextIntegrationFilter;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.ProviderManager;
import org.springframework.security.ui.basicauth.BasicProcessingFilter;
import org.springframework.security.ui.basicauth.BasicProcessingFilterEntryPoint;

import com.raltarel.pentaho.extensions.security.filter.OrchestraPentahoClusteredPreAuthFilter;
import com.raltarel.pentaho.extensions.security.filter.OrchestraPentahoRestSessionCleanFilter;
import com.raltarel.pentaho.extensions.security.filter.OrchestraPentahoSessionTouchingFilter;
import com.raltarel.pentaho.extensions.security.filter.OrchestraSessionExpiredFilter;
import com.raltarel.qp.core.aaa.dto.Account;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import stubs.qp.CentralSecurityService;

/** The BI host signing users in through the QP central in the same server, wired as the start does. */
public class CentralSignInTest {

  private static Server server;
  private static String base;
  private static File solution;
  /**
   * Kept so the role list test uses the same user details service as the filters.
   */
  private static ShiroUserDetailsService userDetails;
  /**
   * Kept so a test can reach the Shiro environment that the listener stored in the servlet
   * context.
   */
  private static ServletContextHandler context;

  /** Shows the platform session and the authentication of the request. */
  public static class WhoAmI extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      IPentahoSession session = PentahoSessionHolder.getSession();
      Authentication auth = SecurityContextHolder.getContext().getAuthentication();
      // Output reads name|locale override|branches|authorities. A missing attribute or
      // authentication prints as null, and a String array prints as, for example, [1, 2].
      String[] branches = (String[]) session.getAttribute("branches");
      resp.getWriter().print(session.getName() + "|" + session.getAttribute("locale_override") + "|"
          + (branches == null ? null : Arrays.toString(branches)) + "|"
          + (auth == null ? null : Arrays.toString(auth.getAuthorities())));
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    JdbcDataSource agent = new JdbcDataSource();
    // DB_CLOSE_DELAY=-1 keeps the in-memory database after this connection closes, so later
    // connections by the same name still see the rows. NON_KEYWORDS=VALUE lets the schema use
    // VALUE as a column name.
    agent.setURL("jdbc:h2:mem:qp_signin;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE");
    try (Connection c = agent.getConnection()) {
      RunScript.execute(c, new InputStreamReader(CentralSignInTest.class.getResourceAsStream("/sql/qp_agent.sql"), "UTF-8"));
      // The permission prefixes reports and voiceconfig are the modules the REST login test
      // expects. The branch rows give 1 and 2, and the fr:false locale column shows up as fr in
      // the session.
      c.createStatement().execute("INSERT INTO users VALUES (1, 'joe', 'joepw', 'fr:false', 'Joe', 'Agent');"
          + "INSERT INTO user_permissions VALUES (1, 'reports:view'); INSERT INTO user_permissions VALUES (1, 'voiceconfig:a');"
          + "INSERT INTO user_branches VALUES (1, '1'); INSERT INTO user_branches VALUES (1, '2');");
    }
    // The Jetty context factory is set before the first InitialContext is created, so the client's
    // lookup of qp/SecurityService reaches this binding.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
    InitialContext jndi = new InitialContext();
    jndi.createSubcontext("qp").bind("SecurityService", new CentralSecurityService());

    solution = Files.createTempDirectory("solution").toFile();
    new File(solution, "system").mkdirs();
    // Writes security.properties with preauth off before the platform is pointed at the folder.
    preauth(false);
    PentahoSystem.setApplicationContext(new StandaloneApplicationContext(solution.getPath(), null, null));
    // Every lookup gets a new SystemConfig cast to the requested type, so a request for any other
    // type would fail on the cast.
    PentahoSystem.registerObjectFactory(new IPentahoObjectFactory() {
      public <T> T get(Class<T> c, IPentahoSession s) {
        return c.cast(new SystemConfig());
      }

      public <T> T get(Class<T> c, String key, IPentahoSession s) {
        return get(c, s);
      }

      public void init(String configFile, Object context) {
      }
    });

    // This one client instance is handed to the provider, the user details service and every
    // filter below.
    QPShiroClientBean client = new QPShiroClientBean();
    client.setSecurityServiceJndi("qp/SecurityService");
    client.setEvictTimeMillis(0);
    userDetails = new ShiroUserDetailsService();
    userDetails.setShiroClient(client);
    // Maps a permission's module to a Pentaho role: reports gives Administrator and voiceconfig
    // gives Power User. The first test looks for both among the authorities.
    HashMap<String, String> roles = new HashMap<String, String>();
    roles.put("reports", "Administrator");
    roles.put("voiceconfig", "Power User");
    userDetails.setOrchestraToPentahoRolesMap(roles);
    ShiroAuthenticationProvider provider = new ShiroAuthenticationProvider();
    provider.setShiroClient(client);
    provider.setUserDetailsService(userDetails);
    ProviderManager manager = new ProviderManager();
    manager.setProviders(Collections.singletonList(provider));
    // Basic credentials go through the manager to the Shiro provider. The Spring entry point
    // answers a failed login with 401, which the first test expects.
    BasicProcessingFilter basic = new BasicProcessingFilter();
    basic.setAuthenticationManager(manager);
    basic.setAuthenticationEntryPoint(new BasicProcessingFilterEntryPoint());
    // Three of the session filters read the token from the SSOcookie cookie; the REST clean filter
    // is given no cookie name.
    OrchestraPentahoClusteredPreAuthFilter preAuth = new OrchestraPentahoClusteredPreAuthFilter();
    preAuth.setSsoCookie("SSOcookie");
    preAuth.setShiroClient(client);
    preAuth.setUserDetailsService(userDetails);
    OrchestraSessionExpiredFilter expired = new OrchestraSessionExpiredFilter();
    expired.setSsoCookie("SSOcookie");
    expired.setShiroClient(client);
    OrchestraPentahoSessionTouchingFilter touching = new OrchestraPentahoSessionTouchingFilter();
    touching.setSsoCookie("SSOcookie");
    touching.setShiroClient(client);
    OrchestraPentahoRestSessionCleanFilter clean = new OrchestraPentahoRestSessionCleanFilter();
    clean.setShiroClient(client);

    // Port 0 lets the system choose a free port, which is read back below to build base.
    server = new Server(0);
    // SESSIONS gives the context HTTP sessions, where the Spring security context and the Pentaho
    // session are kept between requests.
    context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/businessintelligence");
    context.setInitParameter("shiroConfigLocations", "classpath:central-shiro.ini");
    context.addEventListener(new EnvironmentLoaderListener());
    context.addFilter(com.raltarel.qp.core.aaa.shiro.QPShiroFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    // Jetty calls filters in the order they are added, so this array is the chain order. The
    // security context is restored from the HTTP session, basic credentials are checked and the
    // Pentaho session is bound. Then the expired, pre-auth, touching and clean filters run. One
    // holder serves both paths, so each filter is a single instance.
    for (Filter filter : new Filter[] {new HttpSessionContextIntegrationFilter(), basic,
        new HttpSessionPentahoSessionIntegrationFilter(), expired, preAuth, touching, clean}) {
      FilterHolder holder = new FilterHolder(filter);
      context.addFilter(holder, "/bi/*", EnumSet.of(DispatcherType.REQUEST));
      context.addFilter(holder, "/check_orchestra_login", EnumSet.of(DispatcherType.REQUEST));
    }
    context.addServlet(WhoAmI.class, "/bi/*");
    context.addServlet(WhoAmI.class, "/check_orchestra_login");
    // Jersey serves only the class named here, with POJO JSON mapping for the returned accounts.
    ServletHolder rest = context.addServlet(ServletContainer.class, "/qsystem/rest/*");
    rest.setInitParameter("com.sun.jersey.config.property.resourceConfigClass", "com.sun.jersey.api.core.ClassNamesResourceConfig");
    rest.setInitParameter("com.sun.jersey.config.property.classnames", "stubs.qp.SecurityResource");
    rest.setInitParameter("com.sun.jersey.api.json.POJOMappingFeature", "true");
    server.setHandler(context);
    server.start();
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/businessintelligence";
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
    // Clears the static platform state so later test classes start without this factory or
    // context.
    PentahoSystem.registerObjectFactory(null);
    PentahoSystem.setApplicationContext(null);
  }

  private static void preauth(boolean on) throws IOException {
    // Rewrites the whole file on each call. With preauth on, the second test expects a request
    // carrying an ended token to be redirected.
    FileWriter out = new FileWriter(new File(solution, "system/security.properties"));
    out.write("preauth=" + on + "\ncentral.orchestra.url=http://localhost/central/login\n");
    out.close();
  }

  /** "code|location|SSOcookie|body" of a request. */
  private static String[] http(String method, String path, String basicUser, String token) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
    c.setRequestMethod(method);
    // Redirects are not followed, so a test can see the 302 and its Location header.
    c.setInstanceFollowRedirects(false);
    if (basicUser != null) {
      // basicUser is name:password, encoded as is into the Basic header.
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(basicUser.getBytes()));
    }
    if (token != null) {
      c.setRequestProperty("Cookie", "SSOcookie=" + token);
    }
    int code = c.getResponseCode();
    String cookie = null;
    for (String h : c.getHeaderFields().getOrDefault("Set-Cookie", Collections.<String>emptyList())) {
      // Skips a cookie being cleared with the deleteMe value, and the last match wins. 10 is the
      // length of SSOcookie=, so a header of SSOcookie=abc; Path=/ gives abc.
      if (h.startsWith("SSOcookie=") && !h.startsWith("SSOcookie=deleteMe")) {
        cookie = h.substring(10, h.indexOf(';'));
      }
    }
    String body = "";
    // HttpURLConnection throws from getInputStream for codes of 400 and above, so the error stream
    // is read instead. It can be null, which leaves the body empty.
    java.io.InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
    if (in != null) {
      try (Scanner s = new Scanner(in, "UTF-8")) {
        // The \A delimiter makes the whole stream a single token.
        body = s.useDelimiter("\\A").hasNext() ? s.next() : "";
      }
    }
    return new String[] {String.valueOf(code), c.getHeaderField("Location"), cookie, body};
  }

  /**
   * Signs in through the REST login with basic credentials and returns the token taken from the
   * Set-Cookie header.
   */
  private static String centralLogin() throws Exception {
    return http("POST", "/qsystem/rest/security/login", "joe:joepw", null)[2];
  }

  @Test
  public void restLoginGivesTheAccountWithModulesAndAuthoritiesFollowTheRolesMap() throws Exception {
    String[] login = http("POST", "/qsystem/rest/security/login", "joe:joepw", null);
    // The order of modules in the JSON is not fixed, so both orders are accepted.
    assertTrue(login[3], login[3].contains("\"modules\":[\"reports\",\"voiceconfig\"]") || login[3].contains("\"modules\":[\"voiceconfig\",\"reports\"]"));
    assertTrue(login[3].contains("\"branchIds\":[1,2]"));
    String me = http("GET", "/bi/me", "joe:joepw", null)[3];
    assertTrue(me, me.startsWith("joe|") && me.contains("Administrator") && me.contains("Power User"));
    // A wrong password must get 401 from basic auth, and the REST login must not set a token
    // cookie.
    assertEquals("401", http("GET", "/bi/me", "joe:wrong", null)[0]);
    assertNull(http("POST", "/qsystem/rest/security/login", "joe:wrong", null)[2]);
  }

  @Test
  public void ssoCookieSignsInTouchesAndIsCheckedUntilLogout() throws Exception {
    String token = centralLogin();
    String me = http("GET", "/bi/me", null, token)[3];
    // The token alone signs the user in, and the session is expected to carry the locale fr and
    // branches 1 and 2.
    assertTrue(me, me.startsWith("joe|fr|[1, 2]|"));
    // The login-check path answers OK for a live token and EXPIRED once the central logout has
    // ended it.
    assertEquals("OK", http("GET", "/check_orchestra_login", null, token)[3]);
    http("DELETE", "/qsystem/rest/security/logout?token=" + token, null, null);
    assertEquals("EXPIRED", http("GET", "/check_orchestra_login", null, token)[3]);

    // An unknown token leaves an anonymous session with no locale, no branches and no
    // authentication.
    assertTrue(http("GET", "/bi/me", null, "unknown")[3].startsWith("anonymous|null|null|null"));
    // Preauth is on only for this request; the finally block turns it off again so the other tests
    // see the default.
    preauth(true);
    try {
      String[] redirect = http("GET", "/bi/me", null, token);
      assertEquals("302", redirect[0]);
      assertEquals("http://localhost/central/login", redirect[1]);
    } finally {
      preauth(false);
    }
  }

  @Test
  public void restCallWithEndSessionEndsTheUsersSession() throws Exception {
    // With endSession=true, the request is still served under basic auth, but the session it
    // created is expected to end. Its token comes back in the cookie and then checks as EXPIRED.
    String[] call = http("GET", "/bi/report?endSession=true", "joe:joepw", null);
    assertTrue(call[3], call[3].startsWith("joe|"));
    assertEquals("EXPIRED", http("GET", "/check_orchestra_login", null, call[2])[3]);
  }

  @Test
  public void userRoleListServiceListsRolesSortedAndAUsersRoles() throws Exception {
    ShiroUserRoleListService service = new ShiroUserRoleListService();
    // getAllRoles() keeps the given order until a comparator is set. After setRoleComparator,
    // getAllRoles(null) is expected to come back sorted case-insensitively.
    service.setAllRoles(Arrays.asList("Power User", "Administrator", "Authenticated"));
    service.setSystemRoles(Arrays.asList("Administrator"));
    service.setUserDetailsService(userDetails);
    // Called after all setters, as Spring would call it.
    service.afterPropertiesSet();
    assertEquals(Arrays.asList("Power User", "Administrator", "Authenticated"), service.getAllRoles());
    service.setRoleComparator(String.CASE_INSENSITIVE_ORDER);
    assertEquals(Arrays.asList("Administrator", "Authenticated", "Power User"), service.getAllRoles(null));
    assertEquals(Arrays.asList("Administrator"), service.getSystemRoles());
    // The roles expected for admin come from the shared user details service and are listed
    // alphabetically.
    assertEquals(Arrays.asList("Admin", "Administrator", "Authenticated", "DefaultReport", "HardwareReport", "SysAdmin"),
        service.getRolesForUser(null, "admin"));
  }

  @Test
  public void localAccountIsTheSignedInUsersOnly() throws Exception {
    // Builds a subject on the security manager of the running Shiro environment and logs it in
    // directly, without going through HTTP.
    Subject joe = new Subject.Builder(WebUtils.getRequiredWebEnvironment(context.getServletContext()).getSecurityManager()).buildSubject();
    joe.login(new UsernamePasswordToken("joe", "joepw"));
    QPShiroClientBean local = new QPShiroClientBean();
    local.setSecurityServiceJndi("qp/SecurityService");
    // Subject.execute binds the subject to the thread for the call, so the local client sees the
    // signed-in user and returns null when asked for another name.
    assertNull(joe.execute(() -> local.getAccount("ann")));
    assertEquals("joe", joe.execute(() -> local.getAccount("joe")).getUserName());
  }

  @Test
  public void remoteClientUsesTheRestContract() throws Exception {
    QPShiroClientBean remote = new QPShiroClientBean();
    // Given the server's base URL, this client uses the REST resource rather than the JNDI
    // binding.
    remote.setUrl(base);
    remote.setEvictTimeMillis(0);
    remote.afterPropertiesSet();
    Account account = remote.login("joe", "joepw");
    assertEquals("joe", account.getUserName());
    assertEquals(new java.util.HashSet<Integer>(Arrays.asList(1, 2)), account.getBranchIds());
    assertEquals("joe", remote.getUnauthenticatedAccount("joe").getUserName());

    String token = centralLogin();
    // A token from the REST login can be read by the client. After logout, checkSession is false
    // and reading the account is expected to throw.
    assertEquals("Agent", remote.getSessionAccount(token).getLastName());
    remote.touchSession(token);
    assertTrue(remote.checkSession(token));
    remote.logout(token);
    assertFalse(remote.checkSession(token));
    try {
      remote.getSessionAccount(token);
      fail();
    } catch (RuntimeException expected) {
    }
  }
}
