/* Stand-in for the BI host platform's user and role list service interface. */
package org.pentaho.platform.api.engine;

import java.util.List;

import org.pentaho.platform.api.mt.ITenant;

public interface IUserRoleListService {

  List<String> getAllRoles();

  List<String> getSystemRoles();

  List<String> getAllRoles(ITenant tenant);

  List<String> getAllUsers();

  List<String> getAllUsers(ITenant tenant);

  List<String> getUsersInRole(ITenant tenant, String role);

  List<String> getRolesForUser(ITenant tenant, String username);
}
