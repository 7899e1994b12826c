/* Stand-in for the ETL server's environment. */
package org.pentaho.di.core;

public class KettleEnvironment {

  /**
   * The stand-in engine needs no set-up.
   */
  public static void init(boolean simpleJndi) {
  }
}
