/* Stand-in for the OLAP engine's dimension: the schema it belongs to, set when the schema is built. */
package mondrian.olap;

public class Dimension {

  Schema schema;

  public Schema getSchema() {
    return schema;
  }
}
