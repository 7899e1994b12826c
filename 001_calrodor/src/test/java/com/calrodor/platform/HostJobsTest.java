/*
 * Starts the platform from a copy of the solution folder, then starts an embedded Jetty server
 * under /businessintelligence with the sign-in filters, the web context filter, four UI servlets,
 * a home page and the role-bound ETL servlet, and checks their answers over HTTP. Requests sign in
 * with Basic auth against the platform's user details service, and every user's password is
 * password. One server is shared by all tests: start builds it once and stop shuts it down.
 */
package com.calrodor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.web.http.filters.HttpSessionPentahoSessionIntegrationFilter;
import org.springframework.security.AuthenticationManager;
import org.springframework.security.providers.ProviderManager;
import org.springframework.security.providers.dao.DaoAuthenticationProvider;
import org.springframework.security.ui.AbstractProcessingFilter;
import org.springframework.security.ui.basicauth.BasicProcessingFilter;
import org.springframework.security.ui.basicauth.BasicProcessingFilterEntryPoint;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.wrapper.SecurityContextHolderAwareRequestFilter;

import com.calrodor.HostTestSupport;
import com.calrodor.pdi.www.RoleBoundCarteServlet;
import com.calrodor.platform.security.DataIntegrationAuthenticationProcessingFilter;
import com.calrodor.platform.security.PlatformAuthenticationProcessingFilter;
import com.calrodor.platform.web.http.filters.PentahoEnterpriseWebContextFilter;

/** The start's servlets, sign-in filters and ETL-server servlets, registered as the start does. */
public class HostJobsTest {

  /**
   * Static because the JUnit class-level setup and teardown methods must share it.
   */
  private static Server server;
  private static String base;

  /** The page after sign-in. */
  public static class Home extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      resp.getWriter().print("home of " + req.getRemoteUser());
    }
  }

  /**
   * Configures a form sign-in filter for the given URL. afterPropertiesSet checks the setup, so it
   * must run after the setters. A successful sign-in goes to /Home and a failed one to /Login with
   * login_error=1.
   */
  private static <T extends AbstractProcessingFilter> T login(T filter, String url, AuthenticationManager manager) throws Exception {
    filter.setAuthenticationManager(manager);
    filter.setFilterProcessesUrl(url);
    filter.setDefaultTargetUrl("/Home");
    filter.setAuthenticationFailureUrl("/Login?login_error=1");
    filter.afterPropertiesSet();
    return filter;
  }

  @BeforeClass
  public static void start() throws Exception {
    // The platform must be running first, because the user details service below is fetched from
    // PentahoSystem.
    HostTestSupport.startPlatform();
    DaoAuthenticationProvider dao = new DaoAuthenticationProvider();
    dao.setUserDetailsService(PentahoSystem.get(UserDetailsService.class));
    ProviderManager manager = new ProviderManager();
    manager.setProviders(java.util.Collections.singletonList(dao));
    BasicProcessingFilter basic = new BasicProcessingFilter();
    basic.setAuthenticationManager(manager);
    BasicProcessingFilterEntryPoint entryPoint = new BasicProcessingFilterEntryPoint();
    entryPoint.setRealmName("BI Server");
    basic.setAuthenticationEntryPoint(entryPoint);

    server = new Server(0);
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/businessintelligence");
    // Filters run in array order on every path: the two form sign-ins, then Basic auth, then the
    // session integration, request wrapping and web context filters, so the later filters see the
    // authenticated user.
    Filter[] filters = {login(new PlatformAuthenticationProcessingFilter(), "/j_spring_security_check", manager),
        login(new DataIntegrationAuthenticationProcessingFilter(), "/kettle/j_spring_security_check", manager), basic,
        new HttpSessionPentahoSessionIntegrationFilter(), new SecurityContextHolderAwareRequestFilter(),
        new PentahoEnterpriseWebContextFilter()};
    for (Filter filter : filters) {
      context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
    }
    // Servlets are added by class name and are loaded from the com.calrodor.ui.servlet package
    // when the server starts.
    for (String name : new String[] {"AuditReportList", "AuditReport", "Diagnostics", "UserService"}) {
      context.addServlet("com.calrodor.ui.servlet." + name, "/" + name);
    }
    context.addServlet(Home.class, "/Home");
    // Each init parameter below pairs a path under /kettle with a servlet class name.
    ServletHolder kettle = context.addServlet(RoleBoundCarteServlet.class, "/kettle/*");
    kettle.setInitParameter("/startTrans", "com.calrodor.pdi.www.StartTransAsUserServlet");
    kettle.setInitParameter("/startExec", "com.calrodor.pdi.www.StartExecutionTransAsUserServlet");
    kettle.setInitParameter("/startJob", "com.calrodor.pdi.www.StartJobAsUserServlet");
    kettle.setInitParameter("/runJob", "com.calrodor.pdi.www.RunJobAsUserServlet");
    server.setHandler(context);
    server.start();
    // The real port is read after start, because the server was created on port 0.
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/businessintelligence";
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  /**
   * Returns the status, the Location header and the body joined by spaces, for example a 302 with
   * its URL and an empty body. Redirects are not followed, so the Location can be checked. headers
   * is read as name, value pairs, and an odd last entry is ignored.
   */
  private static String request(String method, String path, String user, String... headers) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
    c.setRequestMethod(method);
    c.setInstanceFollowRedirects(false);
    c.setRequestProperty("Accept", "*/*");
    if (user != null) {
      c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":password").getBytes()));
    }
    for (int i = 0; i + 1 < headers.length; i += 2) {
      c.setRequestProperty(headers[i], headers[i + 1]);
    }
    int code = c.getResponseCode();
    String location = c.getHeaderField("Location") == null ? "" : c.getHeaderField("Location");
    // For codes of 400 and above, the body comes from the error stream. The \A delimiter reads the
    // whole body as one token.
    try (Scanner s = new Scanner(code < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
      return code + " " + location + " " + (s.useDelimiter("\\A").hasNext() ? s.next() : "");
    }
  }

  @Test
  public void servletsAnswerWithTheLicenceRefusal() throws Exception {
    for (String servlet : new String[] {"/AuditReportList", "/AuditReport", "/Diagnostics", "/UserService"}) {
      String answer = request("GET", servlet, "admin");
      // For the admin user, each servlet must answer 500 with the licence refusal text.
      assertTrue(answer, answer.startsWith("500") && answer.contains("No valid license is installed for Platform"));
    }
  }

  @Test
  public void signInLetsAdminsInAndRedirectsPagesToTheLicenceManager() throws Exception {
    // Form sign-in by admin redirects to /Home, while suzy's sign-in and the kettle sign-in answer
    // 307.
    assertTrue(request("POST", "/j_spring_security_check?j_username=admin&j_password=password", null).startsWith("302 " + base + "/Home"));
    assertTrue(request("POST", "/j_spring_security_check?j_username=suzy&j_password=password", null).startsWith("307"));
    assertTrue(request("POST", "/kettle/j_spring_security_check?j_username=admin&j_password=password", null).startsWith("307"));

    // For suzy, an HTML request to /Home is redirected to the licence manager page, while a JSON
    // request reaches the page itself. The trailing space comes from the empty body.
    assertEquals("302 " + base + PentahoEnterpriseWebContextFilter.LICENSE_MANAGER_PAGE + " ",
        request("GET", "/Home", "suzy", "Accept", "text/html"));
    assertEquals("200  home of suzy", request("GET", "/Home", "suzy", "Accept", "application/json"));
    assertTrue(request("GET", "/content/common-ui/resources/x.js", "suzy", "Accept", "text/html").startsWith("404"));
  }

  @Test
  public void etlServersRunAsTheUserWithTheBoundRole() throws Exception {
    for (String servlet : new String[] {"/startTrans", "/startExec", "/startJob"}) {
      // The job servlets load the audit job file from the solution; the transformation servlets
      // take the name t1.
      String job = servlet.endsWith("Job") ? "../server/pentaho-solutions/system/audit/dialects/h2/AuditTransform.kjb" : "t1";
      assertEquals(servlet, "200  <webresult><result>OK</result><name>" + job + "</name><user>suzy</user></webresult>",
          request("GET", "/kettle" + servlet + "?name=" + job, "suzy"));
      // tiffany is refused with 401 on each start servlet. runJob still runs for her and reports
      // ERROR for a job file that does not exist.
      assertTrue(request("GET", "/kettle" + servlet + "?name=" + job, "tiffany").startsWith("401"));
    }
    assertTrue(request("GET", "/kettle/runJob?name=missing.kjb", "tiffany").endsWith("<result>ERROR</result><name>missing.kjb</name><user>tiffany</user></webresult>"));
  }
}
