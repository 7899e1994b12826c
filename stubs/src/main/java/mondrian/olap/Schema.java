/* Stand-in for the OLAP engine's schema: its cubes and a schema reader. */
package mondrian.olap;

public class Schema {

  private final String name;
  private final Cube[] cubes;

  public Schema(String name, Cube... cubes) {
    this.name = name;
    this.cubes = cubes;
    for (Cube cube : cubes) {
      for (Hierarchy hierarchy : cube.getHierarchies()) {
        hierarchy.getDimension().schema = this;
      }
    }
  }

  public String getName() {
    return name;
  }

  public Cube[] getCubes() {
    return cubes;
  }

  public SchemaReader getSchemaReader() {
    return new SchemaReader();
  }
}
