/*
 * Builds a Mondrian role for the current Pentaho user as soon as it is constructed. It reads the
 * user's authentication and maps each authority to the cube names it may see. It then collects the
 * user's branch keys, either from the session attribute "branches" or from the account fetched
 * through the shiro client. The schema is fully granted, mapped cubes get ALL and the rest NONE.
 * In each cube that has a "Branch" hierarchy, only members of the "Branch" level whose key matches
 * a collected branch are granted.
 */
package com.raltarel.pentaho.extensions.mondrian.role;

import com.raltarel.pentaho.extensions.security.QPShiroClient;
import com.raltarel.qp.core.aaa.dto.Account;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mondrian.olap.Access;
import mondrian.olap.Cube;
import mondrian.olap.Hierarchy;
import mondrian.olap.Id;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.Role;
import mondrian.olap.RoleImpl;
import mondrian.olap.Schema;
import mondrian.rolap.RolapMemberBase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pentaho.platform.api.engine.IPentahoSession;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.security.SecurityHelper;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;

public class BranchUserRole extends RoleImpl {

  private final Authentication auth;
  /**
   * Held as Double so session strings, integer account ids and member keys compare equally; for
   * example "12", Integer 12 and a member key 12 all become 12.0.
   */
  private Set<Double> branches = new HashSet<Double>();
  private final Log log = LogFactory.getLog(BranchUserRole.class);
  private QPShiroClient shiroClient;
  /**
   * Maps an authority name to the list of cube names that authority may see.
   */
  private Map<String, List<String>> roleCubes;

  public BranchUserRole(Schema schema, QPShiroClient shiroClient, Map<String, List<String>> roleCubes) {
    super();
    this.shiroClient = shiroClient;
    // Must be set before defineGrantsForUser runs, because getRoleCubes reads these authorities.
    auth = SecurityHelper.getInstance().getAuthentication(PentahoSessionHolder.getSession(), false);
    this.roleCubes = roleCubes;
    defineGrantsForUser(schema);
  }

  private void defineGrantsForUser(Schema schema) {

    IPentahoSession session = PentahoSessionHolder.getSession();
    List<String> rolesCubeList = getRoleCubes();
    // Fills branches before the member loop below reads it.
    getBranchesFromSession(session);

    // Schema-wide ALL is the base; each cube is then granted or denied on its own.
    grant(schema, Access.ALL);

    for (Cube cube : schema.getCubes()) {
      if (rolesCubeList.contains(cube.getName())) {
        grant(cube, Access.ALL);
      }
      else
      {
        grant(cube, Access.NONE);
      }
      log.debug("Grant on cube: " + cube);

      // Looks up the hierarchy without failing; a cube without it gets null and keeps only its
      // cube grant.
      Hierarchy hierarchy =
          cube.lookupHierarchy(new Id.NameSegment("Branch", Id.Quoting.QUOTED), false);
      if (hierarchy != null) {
        log.debug("Grant on hierarchy: " + hierarchy.getName());
        Level topLevel = null;
        Level[] levels = hierarchy.getLevels();
        for (int i = 0; i < levels.length; i++) {
          if (levels[i].getName().equals("Branch")) {
            topLevel = levels[i];
            break;
          }
        }
        Access access = Access.NONE;
        // CUSTOM lets the member grants below decide visibility, and PARTIAL rollup makes parent
        // totals include only visible children.
        grant(hierarchy, Access.CUSTOM, null, null, Role.RollupPolicy.PARTIAL);
        // The All member is denied first and reopened below only when no branch member matched.
        grant(hierarchy.getAllMember(), Access.NONE);
        boolean foundMember = false;
        List<Member> members = schema.getSchemaReader().getLevelMembers(topLevel, true);
        for (Member member : members) {
          // The key goes through its string form to a double, so key 7 matches branch 7.0; a
          // non-numeric key throws NumberFormatException and aborts construction of the role.
          if (branches.contains(Double.parseDouble(((RolapMemberBase) member).getKey().toString()))) {
            foundMember = true;
            grant(member, Access.ALL);
            log.debug("Grant on member: " + member.getName());
          }
          else {
            log.debug("Branch with key: "
                + Double.parseDouble(((RolapMemberBase) member).getKey().toString())
                + " was not granted.");
          }
        }
        // With no matching member, a session named superadmin in any case gets ALL on the All
        // member; everyone else stays at NONE.
        if (!foundMember) {
          if (session.getName().equalsIgnoreCase("superadmin")) {
            log.debug("All branches allowed for superadmin");
            access = Access.ALL;
          }
          else {
            log.debug("Branches not found deny all member");
          }
          grant(hierarchy.getAllMember(), access);
        }
      }
    }
  }

  private List<String> getRoleCubes()
  {
    // The anonymous list's initializer gathers the cube names of every authority present in
    // roleCubes. Authorities missing from the map add nothing, and duplicate names are harmless
    // for the contains check.
    return new ArrayList<String>() {{
        for (GrantedAuthority grantedAuthority : auth.getAuthorities()) {
          if (roleCubes.get(grantedAuthority.getAuthority()) != null) {
            addAll(roleCubes.get(grantedAuthority.getAuthority()));

          }
        }
      }};
  }

  private void getBranchesFromSession(IPentahoSession session)
  {
    // The session attribute takes precedence; the shiro client is asked only when it is absent.
    // Each entry is parsed with parseDouble, so a non-numeric id throws.
    if (session.getAttribute("branches") != null) {
      String[] ids = (String[]) session.getAttribute("branches");
      if (ids != null) {
        for (String id : ids) {
          branches.add(Double.parseDouble(id));
          log.debug("Branch added from session: " + id);
        }
      }
    }
    else {
      String userName =  session.getName();
      if (userName != null) {
        // A null account or empty id set leaves branches empty, so every Branch hierarchy falls to
        // the no-match case above.
        Account account = shiroClient.getUnauthenticatedAccount(userName);
        if (account != null) {
          Set<Integer> ids = account.getBranchIds();
          if (ids != null && ids.size() > 0) {
            for (Integer id : ids) {
              branches.add(Double.valueOf(id.doubleValue()));
              log.debug("Branch added from QP shiro call: " + id);
            }
          }
        }
      }
    }
  }
}
