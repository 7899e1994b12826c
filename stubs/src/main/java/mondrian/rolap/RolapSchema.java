/* Stand-in for the OLAP engine's relational OLAP schema: loaded schemas are kept by name, each with its internal connection. */
package mondrian.rolap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mondrian.olap.Cube;
import mondrian.olap.Schema;

public class RolapSchema extends Schema {

  private static final Map<String, RolapSchema> POOL = new ConcurrentHashMap<String, RolapSchema>();

  private final RolapConnection internalConnection;

  public RolapSchema(String name, Cube... cubes) {
    super(name, cubes);
    internalConnection = new RolapConnection(this);
    POOL.put(name, this);
  }

  public static RolapSchema get(String name) {
    return POOL.get(name);
  }

  public RolapConnection getInternalConnection() {
    return internalConnection;
  }
}
