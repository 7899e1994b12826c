/* Stand-in for the BI host platform's named property set. */
package org.pentaho.platform.api.engine;

import java.io.IOException;
import java.util.Properties;

public interface IConfiguration {

  String getId();

  Properties getProperties() throws IOException;

  void update(Properties properties) throws IOException;
}
