/* Stand-in for the ETL server's Carte singleton: the slave server configuration, by default system/kettle/slave-server-config.xml
   under the solution. */
package org.pentaho.di.www;

import org.pentaho.platform.engine.core.system.PentahoSystem;

public class CarteSingleton {

  private static SlaveServerConfig slaveServerConfig;

  public static synchronized SlaveServerConfig getSlaveServerConfig() {
    if (slaveServerConfig == null) {
      slaveServerConfig = new SlaveServerConfig(
          PentahoSystem.getApplicationContext().getSolutionPath("system/kettle/slave-server-config.xml"));
    }
    return slaveServerConfig;
  }

  public static synchronized void setSlaveServerConfig(SlaveServerConfig config) {
    slaveServerConfig = config;
  }
}
