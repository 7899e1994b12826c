/* Stand-in for the OLAP engine's cube: a name and its hierarchies. */
package mondrian.olap;

public class Cube {

  private final String name;
  private final Hierarchy[] hierarchies;

  public Cube(String name, Hierarchy... hierarchies) {
    this.name = name;
    this.hierarchies = hierarchies;
  }

  public String getName() {
    return name;
  }

  public Hierarchy[] getHierarchies() {
    return hierarchies;
  }

  /**
   * Ignores unique; Mondrian then matches the unique name instead.
   */
  public Hierarchy lookupHierarchy(Id.NameSegment s, boolean unique) {
    for (Hierarchy h : hierarchies) {
      if (h.getName().equals(s.name)) {
        return h;
      }
    }
    return null;
  }

  public String toString() {
    return name;
  }
}
