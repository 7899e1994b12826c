/* Stand-in for the BI host platform's system listener: started and stopped with the platform. */
package org.pentaho.platform.api.engine;

public interface IPentahoSystemListener {

  boolean startup(IPentahoSession session);

  void shutdown();
}
