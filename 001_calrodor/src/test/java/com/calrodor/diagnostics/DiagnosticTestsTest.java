/*
 * Exercises the diagnostic tests one at a time, each against a small environment built for that
 * test: an empty temporary solution folder set as the application context, a hand-written object
 * factory, an in-memory H2 database, a local GreenMail SMTP server, or the shipped solution folder
 * with the platform beans. Helper methods index the returned displays by id, read result codes,
 * and render a test's XML under a diagnostic root. tearDown clears the object factory and the
 * application context so one test's platform setup does not carry into the next.
 */
package com.calrodor.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Test;
import org.pentaho.platform.api.engine.ICacheManager;
import org.pentaho.platform.api.engine.IPentahoObjectFactory;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.ObjectFactoryException;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.SimpleCacheManager;
import org.pentaho.platform.engine.core.system.StandaloneApplicationContext;

import com.calrodor.HostTestSupport;
import com.calrodor.diagnostics.api.IDiagnosticDisplay;
import com.calrodor.diagnostics.api.IDiagnosticTest;
import com.calrodor.diagnostics.api.IDiagnosticTestResult;
import com.calrodor.diagnostics.api.IDiagnosticTestResult.ResultCode;
import com.calrodor.diagnostics.tempdir.ClasspathTest;
import com.calrodor.diagnostics.tempdir.DataSourceTest;
import com.calrodor.diagnostics.tempdir.EmailTest;
import com.calrodor.diagnostics.tempdir.HibernateConfigTest;
import com.calrodor.diagnostics.tempdir.JavaSystemPropertiesTest;
import com.calrodor.diagnostics.tempdir.PentahoVersionInfoTest;
import com.calrodor.diagnostics.tempdir.PentahoXmlTester;
import com.calrodor.diagnostics.tempdir.TempDirectoryTester;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class DiagnosticTestsTest {

  @After
  public void tearDown() {
    // PentahoSystem holds these values statically, so they are reset after each test.
    PentahoSystem.registerObjectFactory(null);
    PentahoSystem.setApplicationContext(null);
  }

  /** The result of each display by id; plain attributes have no result. */
  private static Map<String, IDiagnosticDisplay> byId(List<? extends IDiagnosticDisplay> displays) {
    // Later displays with the same id replace earlier ones, so each id maps to the last display
    // that carries it.
    Map<String, IDiagnosticDisplay> map = new HashMap<String, IDiagnosticDisplay>();
    for (IDiagnosticDisplay display : displays) {
      map.put(display.getId(), display);
    }
    return map;
  }

  private static ResultCode code(Map<String, IDiagnosticDisplay> results, String id) {
    // The cast to IDiagnosticTestResult means this helper may only be used on ids that belong to
    // results, not to plain attributes.
    return ((IDiagnosticTestResult) results.get(id)).getResultCode();
  }

  private static String xml(IDiagnosticTest test) {
    Element root = DocumentHelper.createDocument().addElement("diagnostic");
    // Serialises what toXml returns for a fresh root element, so the assertions can search the
    // text.
    return test.toXml(root).asXML();
  }

  private static File solution() throws Exception {
    File solution = Files.createTempDirectory("solution").toFile();
    // A new empty temp folder becomes the solution path, so each test starts with no system files
    // and creates only the ones it needs. No servlet context is given.
    PentahoSystem.setApplicationContext(new StandaloneApplicationContext(solution.getPath(), "http://localhost:8080/", null));
    return solution;
  }

  @Test
  public void classpathTestListsTheWebappLibraries() throws Exception {
    File webapp = Files.createTempDirectory("webapp").toFile();
    new File(webapp, "WEB-INF/lib").mkdirs();
    // One empty jar in WEB-INF/lib is enough; its file name is the value expected from the
    // webappLibClasspath display.
    new File(webapp, "WEB-INF/lib/reporting.jar").createNewFile();
    ServletContextHandler handler = new ServletContextHandler();
    // The test reads the libraries through the servlet context, whose resource base is the temp
    // webapp.
    handler.setResourceBase(webapp.getPath());
    ClasspathTest test = new ClasspathTest();
    test.setServletContext(handler.getServletContext());
    assertEquals("reporting.jar", byId(test.performTest()).get("webappLibClasspath").getValue());
    assertTrue(xml(test).contains("systemClasspath"));
  }

  @Test
  public void dataSourceTestConnectsEachDataSource() throws Exception {
    final ICacheManager cache = new SimpleCacheManager();
    // The anonymous factory answers every lookup with the same cache, cast to the requested class,
    // whatever the key. That is how DataSourceTest finds the data sources put into the cache
    // below.
    PentahoSystem.registerObjectFactory(new IPentahoObjectFactory() {
      public <T> T get(Class<T> c, IPentahoSession s) {
        return c.cast(cache);
      }

      public <T> T get(Class<T> c, String key, IPentahoSession s) throws ObjectFactoryException {
        return get(c, s);
      }

      public void init(String configFile, Object context) {
      }
    });
    Map<String, IDiagnosticDisplay> none = byId(new DataSourceTest().performTest());
    // With nothing in the cache, the test gives a NoDataSource warning.
    assertEquals(ResultCode.WARN, code(none, "NoDataSource"));

    JdbcDataSource good = new JdbcDataSource();
    good.setURL("jdbc:h2:mem:diag");
    JdbcDataSource broken = new JdbcDataSource();
    // An unknown setting in the URL makes H2 reject the connection, giving a data source that
    // exists but cannot connect.
    broken.setURL("jdbc:h2:mem:diag;NO_SUCH_SETTING=1");
    cache.putInRegionCache("DataSource", "SampleData", good);
    cache.putInRegionCache("DataSource", "Broken", broken);
    DataSourceTest test = new DataSourceTest();
    List<? extends IDiagnosticDisplay> results = test.performTest();
    // Results are expected in name order: Broken sorts before SampleData.
    assertEquals("Broken", results.get(0).getName());
    // A data source that cannot connect is reported as WARN, not FAIL, under the id
    // DataSource.<name>.
    assertEquals(ResultCode.WARN, code(byId(results), "DataSource.Broken"));
    assertEquals(ResultCode.PASS, code(byId(results), "DataSource.SampleData"));
    assertTrue(xml(test).contains("DataSource.SampleData"));
  }

  /**
   * Writes a minimal email_config.xml under system/smtp-email that points at localhost on the
   * given port with authentication off. send becomes the mail.run.send.test flag, which the
   * assertions below show decides whether EmailTest actually sends a message.
   */
  private static void emailConfig(File solution, int port, boolean send) throws Exception {
    File dir = new File(solution, "system/smtp-email");
    dir.mkdirs();
    FileWriter out = new FileWriter(new File(dir, "email_config.xml"));
    out.write("<email-smtp><properties><mail.smtp.host>localhost</mail.smtp.host><mail.smtp.port>" + port
        + "</mail.smtp.port><mail.transport.protocol>smtp</mail.transport.protocol><mail.smtp.auth>false</mail.smtp.auth>"
        + "</properties><mail.from.default>bi@localhost</mail.from.default><mail.run.send.test>" + send
        + "</mail.run.send.test></email-smtp>");
    out.close();
  }

  @Test
  public void emailTestSendsThroughTheConfiguredServer() throws Exception {
    File solution = solution();
    Map<String, IDiagnosticDisplay> unconfigured = byId(new EmailTest().performTest());
    // Before any config file exists, the file check fails and the send display reports that e-mail
    // is not configured.
    assertEquals(ResultCode.FAIL, code(unconfigured, "EmailFileExists"));
    assertEquals("E-mail is not configured", unconfigured.get("SendEmailTest").getValue());

    // Port 0 lets GreenMail bind to a free port, which is read back through getSmtp().getPort().
    GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    greenMail.start();
    try {
      emailConfig(solution, greenMail.getSmtp().getPort(), false);
      Map<String, IDiagnosticDisplay> skipped = byId(new EmailTest().performTest());
      // With the flag set to false, the test only reports that the send was skipped, and the
      // server receives nothing.
      assertEquals("The send test was not run", skipped.get("SendEmailTest").getValue());
      assertEquals(0, greenMail.getReceivedMessages().length);

      emailConfig(solution, greenMail.getSmtp().getPort(), true);
      Map<String, IDiagnosticDisplay> sent = byId(new EmailTest().performTest());
      // The display's value is passed as the assertion message, so a failed send shows its reason.
      assertEquals(sent.get("SendEmailTest").getValue(), ResultCode.PASS, code(sent, "SendEmailTest"));
      assertEquals(1, greenMail.getReceivedMessages().length);
      // Exactly one mail arrives, with the subject Test message.
      assertEquals("Test message", greenMail.getReceivedMessages()[0].getSubject());
    } finally {
      greenMail.stop();
    }
  }

  @Test
  public void tempDirectoryTesterCreatesWritesAndReads() throws Exception {
    File solution = solution();
    // Without a system/tmp folder, the existence check fails.
    Map<String, IDiagnosticDisplay> missing = byId(new TempDirectoryTester().performTest());
    assertEquals(ResultCode.FAIL, code(missing, TempDirectoryTester.EXISTS_TEST_ID));
    // Once the folder exists, creating, writing and reading a file in it all pass.
    new File(solution, "system/tmp").mkdirs();
    Map<String, IDiagnosticDisplay> results = byId(new TempDirectoryTester().performTest());
    assertEquals(ResultCode.PASS, code(results, TempDirectoryTester.CREATE_TEST_ID));
    assertEquals(ResultCode.PASS, code(results, TempDirectoryTester.WRITE_TEST_ID));
    assertEquals(ResultCode.PASS, code(results, TempDirectoryTester.READ_TEST_ID));
  }

  @Test
  public void pentahoXmlTesterChecksTheSolutionSettings() throws Exception {
    // Points at the shipped solution folder and registers the object factory over
    // platform-beans.xml, so the settings checked come from the real system files.
    PentahoSystem.setApplicationContext(new StandaloneApplicationContext(
        new File("../server/pentaho-solutions").getAbsolutePath(), "http://localhost:8080/businessintelligence/", null));
    HostTestSupport.objectFactory("platform-beans.xml");
    PentahoXmlTester test = new PentahoXmlTester();
    // Without a request, the tester returns null and its XML contains no attributes.
    assertEquals(null, test.performTest());
    assertFalse(xml(test).contains("<attribute"));
    // A bare Jetty Request is enough to let the tester run.
    test.setRequest(new Request(null, null));
    Map<String, IDiagnosticDisplay> results = byId(test.performTest());
    // The expected values follow the shipped files: the server URL given to the context, an audit
    // listener that can be instantiated, a failing check for the kettle system listener, log level
    // INFO, and no version helper.
    assertEquals("http://localhost:8080/businessintelligence/", results.get("fully-qualified-server-url").getValue());
    assertEquals(ResultCode.PASS, code(results, "com.calrodor.repository.audit.AuditReportingSystemListener_Instanceable"));
    assertEquals(ResultCode.FAIL, code(results, "system-listeners/kettle"));
    assertEquals("INFO", results.get("log-level").getValue());
    assertEquals(ResultCode.FAIL, code(results, "IVersionHelperNotNullTestResult"));
  }

  private static void write(File dir, String name, String text) throws Exception {
    FileWriter out = new FileWriter(new File(dir, name));
    out.write(text);
    out.close();
  }

  @Test
  public void pentahoXmlTesterReportsIncompleteEntries() throws Exception {
    File system = new File(solution(), "system");
    system.mkdirs();
    // Template for a Spring beans file whose one bean takes a list; %s is filled with the list
    // entries for each file written below.
    String list = "<beans><bean><constructor-arg><list>%s</list></constructor-arg></bean></beans>";
    // The report-config entry has a name but no value, which the tester reports as a failed
    // report-config/value check.
    write(system, "pentaho.xml", "<pentaho-system><report-config><entry name='x'/></report-config></pentaho-system>");
    // A startup action bean with only one property set; its missing fields appear as null in the
    // id system-actions/Update/null/null.
    write(system, "sessionStartupActions.xml", String.format(list, "<bean><property name='a' value='Update'/></bean>"));
    write(system, "systemListeners.xml", String.format(list, "<ref bean='kettle'/>"));
    write(system, "adminPlugins.xml", String.format(list, "<ref bean='publisher'/>"));
    HostTestSupport.objectFactory("platform-beans.xml");
    PentahoXmlTester test = new PentahoXmlTester();
    test.setRequest(new Request(null, null));
    Map<String, IDiagnosticDisplay> results = byId(test.performTest());
    assertEquals(ResultCode.FAIL, code(results, "report-config/value"));
    assertEquals(ResultCode.FAIL, code(results, "nullNotNullTestResult"));
    assertEquals("Update", results.get("system-actions/Update/null/null").getName());
  }

  @Test
  public void versionPropertiesAndHibernateTestsReport() throws Exception {
    // With no object factory registered, no version helper is found and the version test warns.
    assertEquals(ResultCode.WARN, code(byId(new PentahoVersionInfoTest().performTest()), "platformVersion"));
    assertEquals(System.getProperty("java.version"),
        byId(new JavaSystemPropertiesTest().performTest()).get("java.version").getValue());
    // The Hibernate configuration seen here is expected to use the H2 dialect.
    assertEquals("org.hibernate.dialect.H2Dialect",
        byId(new HibernateConfigTest().performTest()).get("hibernate.dialect").getValue());
  }
}
