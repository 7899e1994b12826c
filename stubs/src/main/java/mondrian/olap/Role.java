/* Stand-in for the OLAP engine's role interface: access to schema elements. */
package mondrian.olap;

public interface Role {

  enum RollupPolicy {
    FULL, PARTIAL, HIDDEN
  }

  interface HierarchyAccess {
    Access getAccess(Member member);
  }

  Access getAccess(Schema schema);

  Access getAccess(Cube cube);

  Access getAccess(Hierarchy hierarchy);

  Access getAccess(Level level);

  Access getAccess(Member member);

  HierarchyAccess getAccessDetails(Hierarchy hierarchy);
}
