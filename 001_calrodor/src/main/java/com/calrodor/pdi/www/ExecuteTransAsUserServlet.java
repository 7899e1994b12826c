/*
 * Runs a transformation as the user named by the thread's current platform session: it calls
 * becomeUser with that name, delegates to the standard execution, and in finally removes the
 * thread's session and puts the saved one back, so the request thread ends with its original
 * session whether execution succeeds or throws.
 */
package com.calrodor.pdi.www;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.www.ExecuteTransServlet;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.security.SecurityHelper;

public class ExecuteTransAsUserServlet extends ExecuteTransServlet {

  private static final long serialVersionUID = 6750540629752182269L;

  private static Class<?> messageClass = ExecuteTransAsUserServlet.class;

  @Override
  protected void executeTrans(Trans trans) throws KettleException {
    if (log.isDebug()) {
      log.logDebug(BaseMessages.getString(messageClass, "ExecuteTransAsUserServlet.Log.Executing")); //$NON-NLS-1$
    }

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
