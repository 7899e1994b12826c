/*
 * Checks audit storage and scheduling against the solution at ../server/pentaho-solutions: a DAO
 * write read back through Hibernate, a tracker row that startup creates once and then keeps, and
 * an audit job that is scheduled once and runs its PDI job file. Tests that start the platform
 * keep the Spring context in a field, so tearDown can close it and clear the static object factory
 * and application context.
 */
package com.calrodor.repository.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Test;
import org.pentaho.platform.api.scheduler2.IScheduler;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.core.system.StandaloneApplicationContext;
import org.pentaho.platform.engine.core.system.StandaloneSession;
import org.pentaho.platform.repository.hibernate.HibernateUtil;
import org.pentaho.platform.scheduler2.quartz.QuartzScheduler;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.calrodor.HostTestSupport;

public class AuditTrailTest {

  /**
   * Resolved against the working directory when the class loads.
   */
  private static final String SOLUTION = new File("../server/pentaho-solutions").getAbsolutePath();

  private XmlWebApplicationContext context;

  /**
   * Clearing both static registrations keeps a closed Spring context from being reached by a later
   * test.
   */
  @After
  public void tearDown() {
    if (context != null) {
      context.close();
    }
    PentahoSystem.registerObjectFactory(null);
    PentahoSystem.setApplicationContext(null);
  }

  @Test
  public void auditEntryIsStoredAndReadsBack() throws Exception {
    // 1.25 is exactly representable as a double, so its stored value compares equal to BigDecimal
    // 1.25; compareTo ignores scale, so 42.50 still matches 42.5.
    new AuditLogDAO().auditAll("job-1", "inst-1", "/public/report.prpt", "report", "joe", "instance_start",
        "report", "started", new BigDecimal("42.5"), 1.25);
    Session session = HibernateUtil.getSession();
    try {
      List<?> rows = session.createQuery("from AuditLogEntry where jobId = 'job-1'").list();
      assertEquals(1, rows.size());
      AuditLogEntry entry = (AuditLogEntry) rows.get(0);
      assertEquals("inst-1", entry.getInstId());
      assertEquals("joe", entry.getActor());
      assertEquals("started", entry.getMessageTxtValue());
      assertEquals(0, new BigDecimal("42.5").compareTo(entry.getMessageNumValue()));
      assertEquals(0, new BigDecimal("1.25").compareTo(entry.getDuration()));
    } finally {
      HibernateUtil.closeSession();
    }
  }

  /**
   * Fetches the tracker by its fixed key and closes the thread's session afterwards, so each read
   * starts from a new session instead of a cached copy.
   */
  private static ProAuditTransformTracker tracker() {
    try {
      return (ProAuditTransformTracker) HibernateUtil.getSession().get(ProAuditTransformTracker.class, "AUDIT_TRACKER_KEY");
    } finally {
      HibernateUtil.closeSession();
    }
  }

  @Test
  public void trackerRowIsCreatedOnceAndKept() {
    assertTrue(new AuditReportingSystemListener().startup(new StandaloneSession("system")));
    ProAuditTransformTracker created = tracker();
    // A newly created tracker row starts with both ids at 0.
    assertEquals(Long.valueOf(0), created.getMinAuditId());
    assertEquals(Long.valueOf(0), created.getMaxAuditId());

    // Setting the max id to 7 and then running startup again shows that startup keeps an existing
    // row instead of resetting it.
    created.setMaxAuditId(Long.valueOf(7));
    HibernateUtil.makePersistent(created);
    HibernateUtil.closeSession();
    new AuditReportingSystemListener().startup(new StandaloneSession("system"));
    assertEquals(Long.valueOf(7), tracker().getMaxAuditId());
  }

  /**
   * Loads audit-beans.xml, keeps its context for tearDown, installs an application context on the
   * given solution and returns the scheduler bean named IScheduler2.
   */
  private IScheduler startPlatform(String solution) {
    context = (XmlWebApplicationContext) HostTestSupport.objectFactory("audit-beans.xml")
        .getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
    PentahoSystem.setApplicationContext(new StandaloneApplicationContext(solution, "http://localhost:8080/", null));
    return PentahoSystem.get(IScheduler.class, "IScheduler2", null);
  }

  @Test
  public void auditJobIsScheduledOnceAndRuns() throws Exception {
    IScheduler scheduler = startPlatform(SOLUTION);
    AuditSystemListener listener = new AuditSystemListener();
    assertTrue(listener.startup(new StandaloneSession("system")));
    // A second startup must also succeed without adding a job, so exactly one job, AuditJob, is
    // listed.
    assertTrue(listener.startup(new StandaloneSession("system")));
    assertEquals(1, scheduler.getJobs(null).size());
    assertEquals("AuditJob", scheduler.getJobs(null).get(0).getJobName());

    AuditJobAction action = new AuditJobAction();
    // The job path is resolved under the solution root.
    action.setAuditJobPath("system/audit/dialects/h2/AuditTransform.kjb");
    action.execute();
    // A job file that does not exist makes execute throw a RuntimeException.
    action.setAuditJobPath("system/audit/dialects/h2/Missing.kjb");
    try {
      action.execute();
      fail();
    } catch (RuntimeException expected) {
    }
  }

  @Test
  public void aPreparationJobWithErrorsFailsStartup() {
    IScheduler scheduler = startPlatform(SOLUTION);
    AuditSystemListener listener = new AuditSystemListener();
    // A preparation job that does not exist must make startup fail with a message that contains
    // "Error executing a pdi job 1".
    listener.setInitializeAuditTablesJob("system/audit/dialects/h2/Missing.kjb");
    try {
      listener.startup(new StandaloneSession("system"));
      fail();
    } catch (RuntimeException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("Error executing a pdi job 1"));
    }
  }
}
