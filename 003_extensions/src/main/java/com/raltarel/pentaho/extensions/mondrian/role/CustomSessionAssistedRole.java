/*
 * Wraps an existing Mondrian role and narrows member access in hierarchies whose name contains
 * "Branch" to the branch names in the session attribute "branches". The constructor delegates to a
 * mutable clone of the given role and stores the names trimmed and upper-cased. Direct member
 * checks and the hierarchy access details handed out by getAccessDetails both go through
 * getAccess(Member, Access), so the branch rule applies either way. Hierarchy and level checks are
 * delegated unchanged.
 */
package com.raltarel.pentaho.extensions.mondrian.role;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mondrian.olap.Access;
import mondrian.olap.DelegatingRole;
import mondrian.olap.Hierarchy;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.Role;
import mondrian.olap.RoleImpl;

import org.pentaho.platform.api.engine.ILogger;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.util.logging.SimpleLogger;

public class CustomSessionAssistedRole extends DelegatingRole {
  private final ILogger log = new SimpleLogger(CustomSessionAssistedRole.class);
  /**
   * Normalised branch names; null means no branch filtering at all.
   */
  private Set<String> branches = new HashSet<String>();

  public CustomSessionAssistedRole(Role role) {
    // The cast requires a RoleImpl; any other Role type throws ClassCastException here.
    super(((RoleImpl) role).makeMutableClone());
    IPentahoSession session = PentahoSessionHolder.getSession();
    String[] br = ((String[]) session.getAttribute("branches"));
    // without the attribute the role's own access is kept
    if (br == null) {
      branches = null;
      return;
    }
    for (String b : br) {
      branches.add(b.trim().toUpperCase());
    }
  }

  /**
   * Null details pass through; non-null details are wrapped so member checks made through them
   * still meet the branch rule.
   */
  public Role.HierarchyAccess getAccessDetails(Hierarchy hierarchy) {
    Role.HierarchyAccess ha = super.getAccessDetails(hierarchy);
    if (ha == null)
      return ha;
    else
      return new CustomHierarchyAccess(ha);
  }

  public class CustomHierarchyAccess extends RoleImpl.DelegatingHierarchyAccess {

    public CustomHierarchyAccess(Role.HierarchyAccess hierarchyAccess) {
      super(hierarchyAccess);
    }

    /**
     * Takes the wrapped hierarchy access answer, then lets the enclosing role's branch rule
     * override it.
     */
    public Access getAccess(Member member) {
      Access access = hierarchyAccess.getAccess(member);
      return CustomSessionAssistedRole.this.getAccess(member, access);
    }

  }

  public Access getAccess(Hierarchy hierarchy) {
    Access access = role.getAccess(hierarchy);
    log.debug("getAccess(Hierarchy): hierarchy.getName() = " + hierarchy.getName());
    log.debug("getAccess(Hierarchy): hierarchy.getUniqueName() = " + hierarchy.getUniqueName());
    return access;
  }

  public Access getAccess(Member member) {
    Access access = role.getAccess(member);
    return getAccess(member, access);
  }

  /**
   * Inside a Branch hierarchy the result replaces the incoming access, and can even raise NONE to
   * ALL. For example, with branches {"NORTH"}, a store whose ancestor is named "North" gets ALL,
   * and a member "South" with no matching ancestor gets NONE. Outside such hierarchies the access
   * is returned unchanged.
   */
  protected Access getAccess(Member member, Access access) {
    log.debug("getAccess(Member, Access): member.getName() = " + member.getName());
    log.debug("getAccess(member, Access): member.getUniqueName() = " + member.getUniqueName());
    if (branches == null)
      return access;

    boolean grantAccess = false;

    // TODO : Do not hard code the "Branch" string.
    if (member.getHierarchy().getName().contains("Branch")) {
      // a member is visible if it or any of its ancestors is one of the user's branches
      List<Member> members = member.getAncestorMembers();
      for (Member mem : members) {
        if (branches.contains(mem.getName().trim().toUpperCase())) {
          grantAccess = true;
        }
      }

      if (branches.contains(member.getName().trim().toUpperCase())) {
        grantAccess = true;
      }

      access = (grantAccess == true) ? Access.ALL : Access.NONE;
    }
    return access;
  }

  /**
   * Level access is not filtered; only member checks carry the branch rule.
   */
  public Access getAccess(Level level) {
    log.debug("getAccess(Level): level.getName() = " + level.getName());
    log.debug("getAccess(Level): level.getUniqueName() = " + level.getUniqueName());
    return role.getAccess(level);
  }

}
