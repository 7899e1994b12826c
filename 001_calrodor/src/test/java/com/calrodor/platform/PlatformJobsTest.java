/*
 * Exercises several platform pieces on their own: a Spring-backed object factory over an embedded
 * Jetty servlet context, the stats dialect picked from the Hibernate dialect property, the license
 * error page template, and the version-check data built from user counts. The tests share static
 * PentahoSystem state, so any test that installs an application context relies on tearDown to
 * clear it. The dialect test changes the shared Hibernate configuration and puts the saved value
 * back in a finally block, so later tests see the dialect they started with.
 */
package com.calrodor.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.ServletContext;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.hibernate.cfg.Configuration;
import org.junit.After;
import org.junit.Test;
import org.pentaho.platform.api.engine.ICacheManager;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.StandaloneApplicationContext;
import org.pentaho.platform.repository.hibernate.HibernateUtil;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.calrodor.core.system.PentahoEEVersionCheckDataProvider;
import com.calrodor.core.system.UsageMonitor;
import com.calrodor.core.system.UserCountListener;
import com.calrodor.plugin.core.LicenseErrorTemplate;
import com.calrodor.platform.web.http.context.WebSpringPentahoObjectFactory;
import com.calrodor.ui.servlet.ServerStatsDialect;
import com.calrodor.util.SubscriptionVersionHelper;

public class PlatformJobsTest {

  /**
   * Clearing the static application context after each test stops one test's solution path or
   * servlet context from leaking into the next.
   */
  @After
  public void tearDown() {
    PentahoSystem.setApplicationContext(null);
  }

  /**
   * The root web application context is stored on the servlet context only after refresh, so a
   * lookup through the servlet context finds a Spring context whose beans are already loaded.
   */
  private static ServletContext springWebContext() {
    ServletContext servletContext = new ServletContextHandler().getServletContext();
    XmlWebApplicationContext ac = new XmlWebApplicationContext();
    ac.setServletContext(servletContext);
    ac.setConfigLocations(new String[] {"classpath:platform-beans.xml"});
    // refresh() reads platform-beans.xml and creates the beans; the factory gets no beans from a
    // context that was never refreshed.
    ac.refresh();
    servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ac);
    return servletContext;
  }

  @Test
  public void objectFactoryGivesTheBeansOfTheWebContext() throws Exception {
    WebSpringPentahoObjectFactory factory = new WebSpringPentahoObjectFactory();
    factory.init(null, springWebContext());
    ICacheManager cacheManager = factory.get(ICacheManager.class, null, null);
    // Getting the same instance twice shows the cache manager is handed out as one shared bean,
    // not built anew on each lookup.
    assertSame(cacheManager, factory.get(ICacheManager.class, null, null));
    try {
      // Passing a plain string where a servlet context belongs must raise IllegalArgumentException
      // with a message that starts with ERROR_0001.
      factory.init(null, "not a servlet context");
      fail();
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("ERROR_0001"));
    }
    // The flag is read first, so the check only proves that checkLicense leaves it as it was,
    // whatever earlier tests set it to.
    boolean before = PentahoSystem.getInitializedOK();
    WebSpringPentahoObjectFactory.checkLicense();
    assertEquals(before, PentahoSystem.getInitializedOK());
  }

  @Test
  public void dialectFollowsTheHibernateDialect() {
    Configuration configuration = HibernateUtil.getConfiguration();
    // Each pair is a Hibernate dialect class and the name of the detected dialect; for example,
    // H2Dialect is expected to map to HSQLDB.
    String[][] cases = {{"org.hibernate.dialect.MySQL5Dialect", "MYSQL5"}, {"org.hibernate.dialect.Oracle10gDialect", "ORACLE"},
        {"org.hibernate.dialect.PostgreSQLDialect", "POSTGRESQL"}, {"org.hibernate.dialect.H2Dialect", "HSQLDB"}};
    // The saved dialect is restored in the finally block, even when an assertion fails part way
    // through.
    String saved = configuration.getProperty("dialect");
    try {
      for (String[] c : cases) {
        configuration.setProperty("dialect", c[0]);
        assertEquals(c[1], ServerStatsDialect.detect().name());
      }
      // Oracle is chosen again so its table name and date pattern can be checked on their own.
      configuration.setProperty("dialect", "org.hibernate.dialect.Oracle10gDialect");
      assertEquals("instances", ServerStatsDialect.detect().getInstancesTable());
      assertEquals("dd-MMM-yyyy", ServerStatsDialect.detect().getDateFormat());
    } finally {
      configuration.setProperty("dialect", saved);
    }
  }

  @Test
  public void versionHelperReportsItsOwnClass() {
    assertTrue(new SubscriptionVersionHelper().getVersionInformation().contains(SubscriptionVersionHelper.class.getName()));
  }

  @Test
  public void licenseErrorTemplateFillsTheTemplateOrFallsBack() throws Exception {
    // A fresh temporary directory holds no template yet, so the first render must return the fixed
    // fallback text.
    File solution = Files.createTempDirectory("solution").toFile();
    PentahoSystem.setApplicationContext(new StandaloneApplicationContext(solution.getPath(), "http://localhost:8080/", null));
    assertEquals("Could Not Load Error Template", LicenseErrorTemplate.render("Expired", "Renew it"));
    // The template is looked up at system/custom/license_error_template.html under the solution
    // root; %error% and %text% take the first and second render arguments.
    File custom = new File(solution, "system/custom");
    custom.mkdirs();
    FileOutputStream out = new FileOutputStream(new File(custom, "license_error_template.html"));
    out.write("<h1>%error%</h1><p>%text%</p>".getBytes());
    out.close();
    assertEquals("<h1>Expired</h1><p>Renew it</p>", LicenseErrorTemplate.render("Expired", "Renew it"));
  }

  @Test
  public void versionCheckDataCountsUsersAndReportsTheLicenceRefusal() {
    ServletContextHandler handler = new ServletContextHandler();
    ServletContext servletContext = handler.getServletContext();
    // contextInitialized is expected to put a UsageMonitor on the servlet context under
    // USAGE_MONITOR_ATTRIBUTE, where it is read back below.
    new UserCountListener().contextInitialized(new javax.servlet.ServletContextEvent(servletContext));
    UsageMonitor monitor = (UsageMonitor) servletContext.getAttribute(UserCountListener.USAGE_MONITOR_ATTRIBUTE);
    // Two increments and one decrement leave a count of 1 after it reached 2; the assertions below
    // look for both figures among the reported values.
    monitor.incrementUsers();
    monitor.incrementUsers();
    monitor.decrementUsers();
    // The servlet context that carries the monitor goes into the application context, so the data
    // provider can reach the monitor through it.
    PentahoSystem.setApplicationContext(new StandaloneApplicationContext("solution", "http://localhost:8080/", servletContext));

    Map info = new PentahoEEVersionCheckDataProvider().getExtraInformation();
    // The processor count is compared as a string because the map holds its figures as text.
    assertTrue(info.containsValue(Integer.toString(Runtime.getRuntime().availableProcessors())));
    assertTrue(info.containsValue("1"));
    assertTrue(info.containsValue("2"));
    // No license verifies, so the provider is expected to report the refusal text built from the
    // Platform subject.
    assertTrue(info.toString(), info.containsValue("No valid license is installed for Platform"));
  }
}
