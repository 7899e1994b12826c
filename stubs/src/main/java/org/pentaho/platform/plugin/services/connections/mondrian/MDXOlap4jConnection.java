/* Stand-in for the BI host platform's olap4j MDX connection: opens a stand-in OLAP connection on the schema named by "Catalog". */
package org.pentaho.platform.plugin.services.connections.mondrian;

import java.sql.SQLException;
import java.sql.Wrapper;
import java.util.Properties;

import mondrian.rolap.RolapConnection;
import mondrian.rolap.RolapSchema;

public class MDXOlap4jConnection {

  private Wrapper connection;

  /**
   * @return false when no schema of that name is loaded
   */
  public boolean connect(Properties props) {
    RolapSchema schema = RolapSchema.get(props.getProperty("Catalog", ""));
    if (schema == null) {
      return false;
    }
    final RolapConnection rolapConnection = new RolapConnection(schema);
    connection = new Wrapper() {
      public <T> T unwrap(Class<T> iface) throws SQLException {
        if (!isWrapperFor(iface)) {
          throw new SQLException("not a wrapper for " + iface);
        }
        return iface.cast(rolapConnection);
      }

      public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(rolapConnection);
      }
    };
    return true;
  }

  public Wrapper getConnection() {
    return connection;
  }
}
