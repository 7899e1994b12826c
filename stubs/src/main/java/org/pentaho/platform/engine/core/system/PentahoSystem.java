/* Stand-in for the BI host platform's system: object factory, application context, system settings, cache manager, system
   listeners, initialisation status and the system entry and exit points. */
package org.pentaho.platform.engine.core.system;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IApplicationContext;
import org.pentaho.platform.api.engine.ICacheManager;
import org.pentaho.platform.api.engine.IParameterProvider;
import org.pentaho.platform.api.engine.IPentahoObjectFactory;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.api.engine.IPentahoSystemListener;
import org.pentaho.platform.api.engine.ISystemSettings;
import org.pentaho.platform.api.engine.ObjectFactoryException;

public class PentahoSystem {

  public static final int SYSTEM_NOT_INITIALIZED = -1;
  public static final int SYSTEM_INITIALIZED_OK = 0;
  public static final int SYSTEM_LISTENERS_FAILED = 1;
  public static final int SYSTEM_OTHER_FAILED = 16;

  private static int initializedStatus = SYSTEM_NOT_INITIALIZED;
  private static final Log log = LogFactory.getLog(PentahoSystem.class);
  private static IPentahoObjectFactory objectFactory;
  private static IApplicationContext applicationContext;
  private static ICacheManager cacheManager = new SimpleCacheManager();
  private static List<IPentahoSystemListener> listeners = new ArrayList<IPentahoSystemListener>();

  public static void registerObjectFactory(IPentahoObjectFactory factory) {
    objectFactory = factory;
  }

  public static IPentahoObjectFactory getObjectFactory() {
    return objectFactory;
  }

  public static void setSystemListeners(List<IPentahoSystemListener> systemListeners) {
    listeners = systemListeners;
  }

  /**
   * Starts the system listeners with a system session; a listener that fails or answers false
   * marks the system as failed.
   */
  public static boolean init(IApplicationContext context) {
    applicationContext = context;
    initializedStatus = SYSTEM_INITIALIZED_OK;
    StandaloneSession session = new StandaloneSession("system");
    for (IPentahoSystemListener listener : listeners) {
      try {
        if (!listener.startup(session)) {
          addInitializationFailureMessage(SYSTEM_LISTENERS_FAILED, listener.getClass().getName());
        }
      } catch (RuntimeException e) {
        addInitializationFailureMessage(SYSTEM_LISTENERS_FAILED, listener.getClass().getName() + ": " + e);
      }
    }
    return getInitializedOK();
  }

  public static void shutdown() {
    for (IPentahoSystemListener listener : listeners) {
      listener.shutdown();
    }
  }

  public static boolean getInitializedOK() {
    return initializedStatus == SYSTEM_INITIALIZED_OK;
  }

  public static void addInitializationFailureMessage(int failureBit, String message) {
    initializedStatus |= failureBit;
    log.error(message);
  }

  public static void setApplicationContext(IApplicationContext context) {
    applicationContext = context;
  }

  public static IApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public static ISystemSettings getSystemSettings() {
    return new PathBasedSystemSettings();
  }

  public static ICacheManager getCacheManager(IPentahoSession session) {
    return cacheManager;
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

  /**
   * Called when a request enters the platform outside a web request.
   */
  public static void systemEntryPoint() {
  }

  /**
   * Called when that request leaves: the thread's session is dropped.
   */
  public static void systemExitPoint() {
    PentahoSessionHolder.removeSession();
  }
}
