/*
 * At startup, runs the table-preparation PDI job as the system user, then registers a repeating
 * scheduler job that runs AuditJobAction with the update job path. startup blocks until the
 * preparation job ends and fails with a RuntimeException if the job reports errors or anything
 * throws. Both job paths and the repeat interval come from setters, which must be called before
 * startup to take effect. The interval is raised to at least 30 minutes, and no new job is created
 * when one whose name contains AuditJob already exists.
 */
package com.calrodor.repository.audit;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.job.Job;
import org.pentaho.di.job.JobMeta;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IPentahoSystemListener;
import org.pentaho.platform.api.scheduler2.IJobFilter;
import org.pentaho.platform.api.scheduler2.IScheduler;
import org.pentaho.platform.api.scheduler2.SchedulerException;
import org.pentaho.platform.api.scheduler2.SimpleJobTrigger;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.engine.security.SecurityHelper;

public class AuditSystemListener implements Serializable, IPentahoSystemListener {

  private static final long serialVersionUID = -6222953136541146394L;
  /**
   * The default paths are solution-relative and are resolved through the application context when
   * the jobs run.
   */
  private static final String PREPARE_AUDIT_TRANSFORM_JOB_PATH =
    "system/audit/dialects/h2/PrepareAuditTransformFileInput.kjb";
  private static final String AUDIT_TRANSFORM_JOB_PATH =
    "system/audit/dialects/h2/AuditTransform.kjb";
  private static final String AUDIT_JOB_NAME = "AuditJob";

  /**
   * This is static and has no setter, so the 1800-second floor cannot be lowered for one instance.
   */
  private static int minRepeatIntervalSeconds = 60*30; // every 30 minutes
  private static int defaultRepeatIntervalSeconds = 60*30; // every 30 minutes
  private int repeatIntervalSeconds = defaultRepeatIntervalSeconds;
  private String initializeAuditTablesJob = PREPARE_AUDIT_TRANSFORM_JOB_PATH;
  private String updatedAuditTablesJob = AUDIT_TRANSFORM_JOB_PATH;
  
  public boolean startup(IPentahoSession session) {
    try 
    {
      // The callable runs under the system identity; any exception it throws reaches the catch
      // below and is wrapped.
      SecurityHelper.getInstance().runAsSystem(new Callable<Void>() {
        public Void call() throws Exception {
          String auditPath = PentahoSystem.getApplicationContext().getSolutionPath(initializeAuditTablesJob);
          KettleEnvironment.init(false);
          JobMeta jobMeta = new JobMeta(auditPath, null);
          Job job = new Job(null, jobMeta);
          job.start();
          job.waitUntilFinished();
          long errs = job.getResult().getNrErrors();
          if ( errs > 0 ) {
            throw new RuntimeException( "Error executing a pdi job "+Long.toString(errs) );
          }
          // Scheduling happens only after the preparation job finished without errors, so a failed
          // run leaves nothing scheduled.
          scheduleAuditJob( getEffectiveRepeatIntervalSeconds() );
          return null;
        }
      });
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
    

    return true;
  } 

  protected void scheduleAuditJob(int intervalSeconds) throws Exception {
    // The scheduler is looked up under the name IScheduler2, the same one isAuditJobScheduled
    // queries.
    IScheduler scheduler = PentahoSystem.get( IScheduler.class, "IScheduler2", null );
    if ( !isAuditJobScheduled() ) {
      final String JOB_NAME = AUDIT_JOB_NAME; //$NON-NLS-1$
      Map<String, Serializable> params = new HashMap<String, java.io.Serializable>();
      params.put(AuditJobAction.AUDIT_JOB_PATH_KEY, updatedAuditTablesJob);
      // The trigger starts now, has no end date, uses a repeat count of -1 and fires every
      // intervalSeconds, e.g. 1800 with the default.
      SimpleJobTrigger trigger = new SimpleJobTrigger(new Date(), null, -1, intervalSeconds);
      scheduler.createJob(JOB_NAME, AuditJobAction.class, params, trigger);
    }
  }

  protected boolean isAuditJobScheduled() throws SchedulerException {
    IScheduler scheduler = PentahoSystem.get( IScheduler.class, "IScheduler2", null );
    List<org.pentaho.platform.api.scheduler2.Job> jobs = scheduler.getJobs( new IJobFilter() {
      @Override
      public boolean accept( org.pentaho.platform.api.scheduler2.Job job ) {
        // This is a substring match, so any job whose name contains AuditJob, such as MyAuditJob2,
        // counts as already scheduled.
        return job.getJobName().contains(AUDIT_JOB_NAME);
      }
    } );
    return (jobs != null) && jobs.size() > 0;
  }
  
  public int getEffectiveRepeatIntervalSeconds( ) {
    // Example: a configured 600 gives 1800, while 3600 stays 3600.
    return Math.max( minRepeatIntervalSeconds, this.repeatIntervalSeconds );
  }
  
  public void shutdown() {

  }

  public int getRepeatIntervalSeconds() {
    return repeatIntervalSeconds;
  }

  /**
   * Values below 1800 are stored as given but raised when the job is scheduled.
   */
  public void setRepeatIntervalSeconds( int repeatIntervalSeconds ) {
    this.repeatIntervalSeconds = repeatIntervalSeconds;
  }

  public void setInitializeAuditTablesJob( String initializeAuditTablesJob ) {
    this.initializeAuditTablesJob = initializeAuditTablesJob;
  }

  public String getInitializeAuditTablesJob() {
    return initializeAuditTablesJob;
  }

  public void setUpdatedAuditTablesJob( String updatedAuditTablesJob ) {
    this.updatedAuditTablesJob = updatedAuditTablesJob;
  }

  public String getUpdatedAuditTablesJob() {
    return updatedAuditTablesJob;
  }
}
