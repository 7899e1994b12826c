/* Stand-in for the BI host platform's system configuration: each configuration is the properties
   file <id>.properties in the solution's system folder; a property "set.key" is key in set. */
package org.pentaho.platform.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.pentaho.platform.api.engine.IConfiguration;
import org.pentaho.platform.api.engine.ISystemConfig;
import org.pentaho.platform.engine.core.system.PentahoSystem;

public class SystemConfig implements ISystemConfig {

  public String getProperty(String placeholder) {
    int dot = placeholder.indexOf('.');
    try {
      return getConfiguration(placeholder.substring(0, dot)).getProperties().getProperty(placeholder.substring(dot + 1));
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Gives a file-backed configuration for any id, even with no such file, where the platform's
   * SystemConfig returns only registered configurations and null for others.
   */
  public IConfiguration getConfiguration(final String id) {
    final File file = new File(PentahoSystem.getApplicationContext().getSolutionPath("system/" + id + ".properties"));
    return new IConfiguration() {
      public String getId() {
        return id;
      }

      public Properties getProperties() throws IOException {
        Properties props = new Properties();
        if (file.isFile()) {
          InputStream in = new FileInputStream(file);
          try {
            props.load(in);
          } finally {
            in.close();
          }
        }
        return props;
      }

      public void update(Properties properties) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
          properties.store(out, id);
        } finally {
          out.close();
        }
      }
    };
  }
}
