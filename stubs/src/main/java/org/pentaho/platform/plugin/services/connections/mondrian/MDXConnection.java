/* Stand-in for the BI host platform's MDX connection: opens a stand-in OLAP connection on the schema named by "Catalog". */
package org.pentaho.platform.plugin.services.connections.mondrian;

import java.util.Properties;

import mondrian.olap.Connection;
import mondrian.olap.Role;
import mondrian.olap.Util;
import mondrian.rolap.RolapConnection;
import mondrian.rolap.RolapSchema;

public class MDXConnection {

  private Connection nativeConnection;

  public void setProperties(Properties properties) {
    Util.PropertyList list = new Util.PropertyList();
    for (String name : properties.stringPropertyNames()) {
      list.put(name, properties.getProperty(name));
    }
    init(list);
  }

  protected void init(Util.PropertyList properties) {
    nativeConnection = new RolapConnection(RolapSchema.get(properties.get("Catalog")));
  }

  public Connection getConnection() {
    return nativeConnection;
  }

  public void setRole(Role role) {
    nativeConnection.setRole(role);
  }
}
