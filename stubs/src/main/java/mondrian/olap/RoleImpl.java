/* Stand-in for the OLAP engine's role: records grants and answers access from them. */
package mondrian.olap;

import java.util.HashMap;
import java.util.Map;

public class RoleImpl implements Role {

  private final Map<Schema, Access> schemaGrants = new HashMap<Schema, Access>();
  private final Map<Cube, Access> cubeGrants = new HashMap<Cube, Access>();
  private final Map<Hierarchy, Access> hierarchyGrants = new HashMap<Hierarchy, Access>();
  private final Map<Member, Access> memberGrants = new HashMap<Member, Access>();

  public void grant(Schema schema, Access access) {
    schemaGrants.put(schema, access);
  }

  public void grant(Cube cube, Access access) {
    cubeGrants.put(cube, access);
  }

  /**
   * This stub ignores the level bounds and rollup policy; Mondrian's RoleImpl keeps them with the
   * hierarchy grant.
   */
  public void grant(Hierarchy hierarchy, Access access, Level topLevel, Level bottomLevel,
      RollupPolicy rollupPolicy) {
    hierarchyGrants.put(hierarchy, access);
  }

  public void grant(Member member, Access access) {
    memberGrants.put(member, access);
  }

  public Access getAccess(Schema schema) {
    Access access = schemaGrants.get(schema);
    return access == null ? Access.NONE : access;
  }

  public Access getAccess(Cube cube) {
    Access access = cubeGrants.get(cube);
    return access == null ? Access.NONE : access;
  }

  public Access getAccess(Hierarchy hierarchy) {
    Access access = hierarchyGrants.get(hierarchy);
    return access == null ? Access.ALL : access;
  }

  /**
   * Here a level just takes its hierarchy's access; Mondrian's RoleImpl also weighs the granted
   * top and bottom levels.
   */
  public Access getAccess(Level level) {
    return getAccess(level.getHierarchy());
  }

  /**
   * In a hierarchy with custom access, a member takes its own grant, else the nearest granted
   * ancestor's, else none.
   */
  public Access getAccess(Member member) {
    Access hierarchyAccess = getAccess(member.getHierarchy());
    if (hierarchyAccess != Access.CUSTOM) {
      return hierarchyAccess;
    }
    for (Member m = member; m != null; m = m.getParentMember()) {
      if (memberGrants.containsKey(m)) {
        return memberGrants.get(m);
      }
    }
    return Access.NONE;
  }

  public HierarchyAccess getAccessDetails(final Hierarchy hierarchy) {
    if (getAccess(hierarchy) != Access.CUSTOM) {
      return null;
    }
    return new HierarchyAccess() {
      public Access getAccess(Member member) {
        return RoleImpl.this.getAccess(member);
      }
    };
  }

  public RoleImpl makeMutableClone() {
    RoleImpl clone = new RoleImpl();
    clone.schemaGrants.putAll(schemaGrants);
    clone.cubeGrants.putAll(cubeGrants);
    clone.hierarchyGrants.putAll(hierarchyGrants);
    clone.memberGrants.putAll(memberGrants);
    return clone;
  }

  public static class DelegatingHierarchyAccess implements HierarchyAccess {

    protected final HierarchyAccess hierarchyAccess;

    public DelegatingHierarchyAccess(HierarchyAccess hierarchyAccess) {
      this.hierarchyAccess = hierarchyAccess;
    }

    public Access getAccess(Member member) {
      return hierarchyAccess.getAccess(member);
    }
  }
}
