/* Stand-in for the OLAP engine's member: name, hierarchy, parent and properties. */
package mondrian.olap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Member {

  private final String name;
  private final Hierarchy hierarchy;
  private final Member parent;
  private final Map<String, Object> properties = new HashMap<String, Object>();

  public Member(String name, Hierarchy hierarchy, Member parent) {
    this.name = name;
    this.hierarchy = hierarchy;
    this.parent = parent;
    properties.put("$name", name);
  }

  /**
   * Builds a member on a level of its hierarchy and adds it to that level; a member with no parent
   * given sits under the All member.
   */
  public Member(String name, Level level, Member parent) {
    this(name, level.getHierarchy(), parent == null ? level.getHierarchy().getAllMember() : parent);
    level.getMembers().add(this);
  }

  public String getName() {
    return name;
  }

  public String getUniqueName() {
    return (parent == null ? hierarchy.getUniqueName() : parent.getUniqueName()) + ".[" + name + "]";
  }

  public Hierarchy getHierarchy() {
    return hierarchy;
  }

  public Dimension getDimension() {
    return hierarchy.getDimension();
  }

  public Member getParentMember() {
    return parent;
  }

  public List<Member> getAncestorMembers() {
    List<Member> ancestors = new ArrayList<Member>();
    for (Member m = parent; m != null; m = m.getParentMember()) {
      ancestors.add(m);
    }
    return ancestors;
  }

  public Object getPropertyValue(String propertyName) {
    return properties.get(propertyName);
  }
}
