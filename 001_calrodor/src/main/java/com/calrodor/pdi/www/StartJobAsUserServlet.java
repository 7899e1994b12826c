/*
 * Runs a job with the servlet itself registered as job listener; jobStarted, the only callback
 * with a body, switches the firing thread to the user named by that thread's platform session.
 */
package com.calrodor.pdi.www;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.job.Job;
import org.pentaho.di.job.JobListener;
import org.pentaho.di.www.StartJobServlet;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.security.SecurityHelper;

public class StartJobAsUserServlet extends StartJobServlet implements JobListener {

  private static final long serialVersionUID = 8295658274624282857L;

  private static Class<?> messageClass = StartJobAsUserServlet.class;

  @Override
  protected void runJob(Job job) throws KettleException {
    if (log.isDebug()) {
      log.logDebug(BaseMessages.getString(messageClass, "StartJobAsUserServlet.Log.Executing")); //$NON-NLS-1$
    }
    // Registered before super.runJob so the start event reaches this listener.
    job.addJobListener(this);
    super.runJob(job);
  }

  public void jobFinished(Job job) throws KettleException {
  }

  public void jobStarted(Job job) throws KettleException {
    if (log.isDebug()) {
      log.logDebug(BaseMessages.getString(messageClass, "StartJobAsUserServlet.Log.CallbackReceived")); //$NON-NLS-1$
    }

    // Unlike the transformation servlets, nothing here restores the previous session after
    // becomeUser.
    SecurityHelper.getInstance().becomeUser(PentahoSessionHolder.getSession().getName());
  }

}
