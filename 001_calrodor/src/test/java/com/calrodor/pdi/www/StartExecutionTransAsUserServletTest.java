/*
 * Checks that when a transformation fails to start, StartExecutionTransAsUserServlet.startThreads
 * passes the KettleException on and leaves in place the session PentahoSessionHolder held before
 * the call.
 */
package com.calrodor.pdi.www;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.trans.Trans;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.StandaloneSession;

public class StartExecutionTransAsUserServletTest {

  @Test
  public void aStartThatFailsKeepsTheRequestSession() {
    IPentahoSession session = new StandaloneSession("suzy");
    PentahoSessionHolder.setSession(session);
    try {
      // The anonymous Trans throws from startThreads, which forces the failure path without
      // running any steps.
      new StartExecutionTransAsUserServlet().startThreads(new Trans("t1") {
        @Override
        public void startThreads() throws KettleException {
          throw new KettleException("not started");
        }
      });
      fail();
    } catch (KettleException expected) {
    }
    // assertSame checks identity: the holder must still hold the original session object, not
    // merely an equal one.
    assertSame(session, PentahoSessionHolder.getSession());
  }
}
