/*
 * Scheduled action that runs a PDI job file whose solution-relative path is set through the
 * auditJobPath property, blocking until the job finishes. Any error count from the job, or any
 * exception while loading or running it, is rethrown as a RuntimeException so the run ends in
 * failure.
 */
package com.calrodor.repository.audit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.di.core.KettleEnvironment;
import org.pentaho.di.job.Job;
import org.pentaho.di.job.JobMeta;
import org.pentaho.platform.api.action.IAction;
import org.pentaho.platform.engine.core.system.PentahoSystem;

public class AuditJobAction implements IAction {

  public Log getLogger() {
    return LogFactory.getLog(AuditJobAction.class);
  }

  /**
   * AuditSystemListener puts the update job path under this key in the scheduler job parameters.
   */
  public static final String AUDIT_JOB_PATH_KEY = "auditJobPath";

  private String auditJobPath;
  
  public void setAuditJobPath(String auditJobPath) {
    this.auditJobPath = auditJobPath;
  }
  
  public String getAuditJobPath() {
    return this.auditJobPath;
  }

  public void execute() { 
    try 
    {
      String auditPath = PentahoSystem.getApplicationContext().getSolutionPath(auditJobPath);
      KettleEnvironment.init(false);
      JobMeta jobMeta = new JobMeta(auditPath, null);
      Job job = new Job(null, jobMeta);
      job.start();
      job.waitUntilFinished();
      int errs = job.getErrors();
      long errsMs = job.getResult().getNrErrors();
      // Both the job's own error count and the result's error count are checked; the message joins
      // them with no separator, so 1 and 2 print as 12.
      if ( errs > 0 || errsMs > 0 ) {
        throw new RuntimeException( "Error executing a pdi job "+Integer.toString(errs)+Long.toString(errsMs) );
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  } 
}
