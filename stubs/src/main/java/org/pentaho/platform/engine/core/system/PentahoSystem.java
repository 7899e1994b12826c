/* Stand-in for the BI host platform's system: the object factory and the session start-up. */
package org.pentaho.platform.engine.core.system;

import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoObjectFactory;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.ObjectFactoryException;

public class PentahoSystem {

  private static IPentahoObjectFactory objectFactory;

  public static void registerObjectFactory(IPentahoObjectFactory factory) {
    objectFactory = factory;
  }

  public static IPentahoObjectFactory getObjectFactory() {
    return objectFactory;
  }

  public static <T> T get(Class<T> interfaceClass) {
    return get(interfaceClass, null, PentahoSessionHolder.getSession());
  }

  public static <T> T get(Class<T> interfaceClass, IPentahoSession session) {
    return get(interfaceClass, null, session);
  }

  /**
   * @return the object, or null when there is no factory or it has none for the interface
   */
  public static <T> T get(Class<T> interfaceClass, String key, IPentahoSession session) {
    if (objectFactory == null) {
      return null;
    }
    try {
      return objectFactory.get(interfaceClass, key, session);
    } catch (ObjectFactoryException e) {
      return null;
    }
  }

  /**
   * Runs the session start-up actions; the stand-in has none configured, so it only makes the
   * session the current one.
   */
  public static void sessionStartup(IPentahoSession session, IParameterProvider sessionParameters) {
    PentahoSessionHolder.setSession(session);
  }
}
