/*
 * Account data built on User, marked as a JAXB root element, that adds sets of branch ids, roles,
 * modules and permissions. The copy constructor produces a trimmed copy of another account.
 */
package com.raltarel.qp.core.aaa.dto;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Account extends User {

    private static final long serialVersionUID = 1L;
    
    private Set<Integer> branchIds;

    private Set<String> roles;

	private Set<String> modules;

	private Set<String> permissions;

    public Account() {
	}

    public Account(String userName, String firstName, String lastName, String locale) {
        super(userName, firstName, lastName, locale);
    }
    
	public Account(Integer id, String userName, String firstName,
			String lastName) {
		super(id, userName, firstName, lastName);
	}

    /**
     * Trims user name, first and last name, direction and each role. A null user name or a null
     * role throws NullPointerException. Modules and permissions are not copied and stay null.
     */
    public Account(Account account) {
        super(account.getUserName().trim(),
                (account.getFirstName() != null) ? account.getFirstName().trim() : null,
                (account.getLastName() != null) ? account.getLastName().trim() : null,
                account.getLocale());

        super.setDirection((account.getDirection() != null) ? account.getDirection().trim() : null);

        Integer id = account.getId();
        // The id is copied only when positive, so 0 or a negative id is not set by this
        // constructor.
        if(id != null && id > 0) {
            super.setId(id);
        }

        // A null role set stays null rather than becoming empty; roles equal after trimming
        // collapse, e.g. "admin" and " admin " become one entry.
        if(account.getRoles() != null) {
            Set<String> roles = new HashSet<String>();
            for (String role : account.getRoles()) {
                roles.add(role.trim());
            }
            this.roles = roles;
        }

        // The same Set instance is shared with the source, so changes to one account's branch ids
        // show in the other.
        branchIds = account.branchIds;
    }

    public Set<Integer> getBranchIds() {
        return branchIds;
    }

    public void setBranchIds(Set<Integer> branchIds) {
        this.branchIds = branchIds;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }
    
    public Set<String> getModules() {
        return modules;
    }

    public void setModules(Set<String> modules) {
        this.modules = modules;
    }


    public Set<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<String> permissions) {
        this.permissions = permissions;
    }
}
