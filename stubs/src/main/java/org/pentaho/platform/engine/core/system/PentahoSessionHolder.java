/* Stand-in for the BI host platform's session holder: the session of the current thread. */
package org.pentaho.platform.engine.core.system;

import org.pentaho.platform.api.engine.IPentahoSession;

public class PentahoSessionHolder {

  private static final ThreadLocal<IPentahoSession> SESSION = new InheritableThreadLocal<IPentahoSession>();

  public static IPentahoSession getSession() {
    return SESSION.get();
  }

  public static void setSession(IPentahoSession session) {
    SESSION.set(session);
  }

  public static void removeSession() {
    SESSION.remove();
  }
}
