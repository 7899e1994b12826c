/* Stand-in for the BI host platform's LDAP search interface. */
package org.pentaho.platform.plugin.services.security.userrole.ldap.search;

import java.util.List;

public interface LdapSearch {

  List search(Object[] filterArgs);
}
