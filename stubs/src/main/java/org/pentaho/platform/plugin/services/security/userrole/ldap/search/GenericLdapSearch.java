/* Stand-in for the BI host platform's LDAP search: the values of one attribute of the entries a
   filter finds under a base, as granted authorities. */
package org.pentaho.platform.plugin.services.security.userrole.ldap.search;

import java.util.ArrayList;
import java.util.List;

import org.springframework.ldap.core.ContextSource;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;

public class GenericLdapSearch implements LdapSearch {

  private final SpringSecurityLdapTemplate template;
  private String searchBase = "";
  private String searchFilter;
  private String roleAttribute;

  public GenericLdapSearch(ContextSource contextSource) {
    template = new SpringSecurityLdapTemplate(contextSource);
  }

  public void setSearchBase(String searchBase) {
    this.searchBase = searchBase;
  }

  public void setSearchFilter(String searchFilter) {
    this.searchFilter = searchFilter;
  }

  public void setRoleAttribute(String roleAttribute) {
    this.roleAttribute = roleAttribute;
  }

  public List search(Object[] filterArgs) {
    List authorities = new ArrayList();
    for (Object value : template.searchForSingleAttributeValues(searchBase, searchFilter, filterArgs, roleAttribute)) {
      authorities.add(new GrantedAuthorityImpl(value.toString()));
    }
    return authorities;
  }
}
