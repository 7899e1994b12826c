/* Stand-in for the ETL server's environment: initialised once. */
package org.pentaho.di.core;

public class KettleEnvironment {

  private static boolean initialized;

  public static void init(boolean simpleJndi) {
    initialized = true;
  }

  public static boolean isInitialized() {
    return initialized;
  }
}
