/* Stand-in for the ETL server's job. The stand-in runs no entries: a job counts one error when its definition did not load
   or a listener failed, and records the user it ran as. */
package org.pentaho.di.job;

import java.util.ArrayList;
import java.util.List;

import org.pentaho.di.core.Result;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;

public class Job {

  private final JobMeta jobMeta;
  private final List<JobListener> listeners = new ArrayList<JobListener>();
  private final Result result = new Result();
  private String executingUser;
  private int errors;

  public Job(Object repository, JobMeta jobMeta) {
    this.jobMeta = jobMeta;
  }

  public JobMeta getJobMeta() {
    return jobMeta;
  }

  public void addJobListener(JobListener listener) {
    listeners.add(listener);
  }

  public void start() {
    try {
      for (JobListener listener : listeners) {
        listener.jobStarted(this);
      }
      executingUser = PentahoSessionHolder.getSession() == null ? null : PentahoSessionHolder.getSession().getName();
      if (jobMeta.getLoadError() != null) {
        errors++;
      }
      for (JobListener listener : listeners) {
        listener.jobFinished(this);
      }
    } catch (KettleException e) {
      errors++;
    }
    result.setNrErrors(errors);
  }

  /**
   * Empty because start has already run the whole job here. Kettle's start begins a thread, and
   * this call waits for it.
   */
  public void waitUntilFinished() {
  }

  public Result getResult() {
    return result;
  }

  public int getErrors() {
    return errors;
  }

  public String getExecutingUser() {
    return executingUser;
  }
}
