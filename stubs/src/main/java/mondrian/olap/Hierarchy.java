/* Stand-in for the OLAP engine's hierarchy: levels and the All member. */
package mondrian.olap;

public class Hierarchy {

  private final String name;
  private final Dimension dimension;
  private final Level[] levels;
  private final Member allMember;

  /**
   * Builds the hierarchy with an All member and one level a name, each holding no member yet.
   */
  public Hierarchy(String name, String... levelNames) {
    this.name = name;
    this.dimension = new Dimension();
    this.allMember = new Member("All " + name, this, null);
    this.levels = new Level[levelNames.length];
    for (int i = 0; i < levelNames.length; i++) {
      levels[i] = new Level(levelNames[i], this);
    }
  }

  public String getName() {
    return name;
  }

  public String getUniqueName() {
    return "[" + name + "]";
  }

  public Dimension getDimension() {
    return dimension;
  }

  public Level[] getLevels() {
    return levels;
  }

  public Member getAllMember() {
    return allMember;
  }
}
