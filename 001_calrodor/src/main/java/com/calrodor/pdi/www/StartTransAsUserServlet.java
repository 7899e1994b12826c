/*
 * Executes a transformation as the user named by the thread's current platform session, then in
 * finally removes whatever session becomeUser left and restores the saved one, so the calling
 * thread keeps its original session even when execution throws.
 */
package com.calrodor.pdi.www;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.www.StartTransServlet;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.security.SecurityHelper;

public class StartTransAsUserServlet extends StartTransServlet {

  private static final long serialVersionUID = 7739400628068991231L;

  private static Class<?> messageClass = StartTransAsUserServlet.class;

  @Override
  protected void executeTrans(Trans trans) throws KettleException {
    if (log.isDebug()) {
      log.logDebug(BaseMessages.getString(messageClass, "StartTransAsUserServlet.Log.Executing")); //$NON-NLS-1$
    }

    // Captured before becomeUser so it can be put back afterwards.
    IPentahoSession session = PentahoSessionHolder.getSession();
    SecurityHelper.getInstance().becomeUser(session.getName());
    try {
      super.executeTrans(trans);
    } finally {
      PentahoSessionHolder.removeSession();
      PentahoSessionHolder.setSession(session);
    }
  }
}
