/* Stand-in for the OLAP engine's role that hands every question to the role it wraps. */
package mondrian.olap;

public class DelegatingRole implements Role {

  protected final Role role;

  public DelegatingRole(Role role) {
    this.role = role;
  }

  public Access getAccess(Schema schema) {
    return role.getAccess(schema);
  }

  public Access getAccess(Cube cube) {
    return role.getAccess(cube);
  }

  public Access getAccess(Hierarchy hierarchy) {
    return role.getAccess(hierarchy);
  }

  public Access getAccess(Level level) {
    return role.getAccess(level);
  }

  public Access getAccess(Member member) {
    return role.getAccess(member);
  }

  public HierarchyAccess getAccessDetails(Hierarchy hierarchy) {
    return role.getAccessDetails(hierarchy);
  }
}
