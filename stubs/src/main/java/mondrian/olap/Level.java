/* Stand-in for the OLAP engine's level: its members. */
package mondrian.olap;

import java.util.ArrayList;
import java.util.List;

/**
 * A class here; Mondrian's Level is an interface.
 */
public class Level {

  private final String name;
  private final Hierarchy hierarchy;
  private final List<Member> members = new ArrayList<Member>();

  public Level(String name, Hierarchy hierarchy) {
    this.name = name;
    this.hierarchy = hierarchy;
  }

  public String getName() {
    return name;
  }

  public String getUniqueName() {
    return hierarchy.getUniqueName() + ".[" + name + "]";
  }

  public Hierarchy getHierarchy() {
    return hierarchy;
  }

  public List<Member> getMembers() {
    return members;
  }
}
