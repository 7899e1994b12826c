/*
 * Runs a job after registering a listener whose jobStarted switches the thread that fires it to
 * the user named by that thread's current platform session, logging the change; no session is
 * restored afterwards.
 */
package com.calrodor.pdi.www;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.job.Job;
import org.pentaho.di.job.JobAdapter;
import org.pentaho.di.www.RunJobServlet;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.security.SecurityHelper;

public class RunJobAsUserServlet extends RunJobServlet {

  @Override
  protected void runJob(Job job) {
    job.addJobListener(new JobAdapter() {

      public void jobStarted(Job job) throws KettleException  {
        SecurityHelper.getInstance().becomeUser(PentahoSessionHolder.getSession().getName());
        log.logBasic("Converted thread session to standalone");
      }

    });

    super.runJob(job);
  }

}
