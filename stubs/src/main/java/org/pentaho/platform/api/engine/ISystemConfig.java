/* Stand-in for the BI host platform's system configuration: named property sets. */
package org.pentaho.platform.api.engine;

public interface ISystemConfig {

  /**
   * @param placeholder "set.key"
   */
  String getProperty(String placeholder);

  IConfiguration getConfiguration(String id);
}
