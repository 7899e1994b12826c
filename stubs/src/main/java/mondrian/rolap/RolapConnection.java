/* Stand-in for the OLAP engine's relational OLAP connection. */
package mondrian.rolap;

import mondrian.olap.Connection;

public class RolapConnection extends Connection {

  public RolapConnection(RolapSchema schema) {
    super(schema);
  }
}
