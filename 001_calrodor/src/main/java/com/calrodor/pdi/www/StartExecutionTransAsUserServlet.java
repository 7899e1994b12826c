/*
 * Starts a transformation's threads with the servlet itself registered as listener, so
 * transStarted switches the thread firing it to the user of that thread's platform session; the
 * session held before starting is put back once startThreads returns or throws. Only transStarted
 * has a body.
 */
package com.calrodor.pdi.www;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransListener;
import org.pentaho.di.www.StartExecutionTransServlet;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.security.SecurityHelper;

public class StartExecutionTransAsUserServlet extends StartExecutionTransServlet implements TransListener {

  private static final long serialVersionUID = 6199790356297013431L;
  
  private static Class<?> messageClass = StartExecutionTransAsUserServlet.class;
  
  @Override
  protected void startThreads(Trans trans) throws KettleException {
    if (log.isDebug()) {
      log.logDebug(BaseMessages.getString(messageClass, "StartExecutionTransAsUserServlet.Log.Executing")); //$NON-NLS-1$
    }

    // Hold on to the current session; transStarted switches the thread to its user.
    IPentahoSession savedSession = PentahoSessionHolder.getSession();
    // The same servlet instance is added as listener to each transformation it starts.
    trans.addTransListener(this);
    
    try {
      super.startThreads(trans);
    } finally {
      PentahoSessionHolder.setSession(savedSession);           
    }

  }
  
  public void transActive(Trans trans) {
  }

  public void transFinished(Trans trans) throws KettleException {
  }

  /**
   * Reads the session at callback time, so it acts on the session of whichever thread fires the
   * start event.
   */
  public void transStarted(Trans trans) throws KettleException {
    IPentahoSession session = PentahoSessionHolder.getSession();
        
    if (log.isDebug()) {
      log.logDebug(BaseMessages.getString(messageClass, "StartExecutionTransAsUserServlet.Log.CallbackReceived")); //$NON-NLS-1$
    }

    SecurityHelper.getInstance().becomeUser(session.getName());
  }
  
  public void onTransIdle(Trans trans) {
  }
}
