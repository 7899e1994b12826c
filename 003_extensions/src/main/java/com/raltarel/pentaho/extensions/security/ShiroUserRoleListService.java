package com.raltarel.pentaho.extensions.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.pentaho.platform.api.engine.IUserRoleListService;
import org.pentaho.platform.api.mt.ITenant;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.util.Assert;

/**
 * Pentaho role and user lookup backed by a UserDetailsService; roles come from a fixed configured
 * list, and listing users is not supported.
 */
public class ShiroUserRoleListService implements IUserRoleListService, InitializingBean {

	private UserDetailsService userDetailsService;
	
	private HashMap<String, String> orchestraToPentahoRolesMap;
	
	private Comparator<String> roleComparator;

	private Comparator<String> usernameComparator;

	private List<String> allRoles;
	
	private List<String> systemRoles;
	
	
	
	/** Get list of all roles which are controlled by security plugin */
	public List<String> getSystemRoles() {
		return systemRoles;
	}

	public List<String> getAllRoles(ITenant tenant) {
		// Returns a fresh copy on every call, so callers may sort or change it without touching
		// the configured list; the tenant is ignored.
		List<String> results = new ArrayList<String>(allRoles);
		if (null != roleComparator) {
			Collections.sort(results, roleComparator);
		}
		return results;
	}

	/**
	 * Get a list of all roles, sorted by the role comparator if one is set
	 * 
	 * */
	public List<String> getAllRoles() {
		List<String> results = new ArrayList<String>(allRoles);
		if (null != roleComparator) {
			Collections.sort(results, roleComparator);
		}
		return results;
	}

	/**
	 * Listing users is not supported; always returns null
	 * 
	 * */
	public List<String> getAllUsers() {
		return null;
	}

	public List<String> getAllUsers(ITenant tenant) {
		return null;
	}

	/**
	 * Listing users in a role is not supported; always returns null
	 * 
	 * @param tenant
	 *            tenant with which the role and users are associated (mapped to
	 *            a tenant)
	 * @param role
	 *            role for which the users are sought
	 * */
	public List<String> getUsersInRole(ITenant tenant, String role) {
		return null;
	}

	/**
	 * Set all roles available to the application.
	 * 
	 * @param allRoles
	 *            All roles to be made available
	 */
	public void setAllRoles(List<String> allRoles) {
		// Copies the list so later changes to the caller's list are not seen here; a null argument
		// throws.
		this.allRoles = new ArrayList<String>(allRoles);
	}

	/**
	 * Spring calls this after injection; startup fails unless allRoles and userDetailsService were
	 * both set.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(this.allRoles, "allRoles was null.");
		Assert.notNull(this.userDetailsService, "userDetailsService was null.");
	}

	/**
	 * The tenant is ignored; whatever loadUserByUsername throws for an unknown user reaches the
	 * caller.
	 */
	public List<String> getRolesForUser(ITenant tenant, String username) {
		UserDetails userDetails = userDetailsService.loadUserByUsername(username);
		return authoritiesToList(userDetails.getAuthorities());
	}

	/**
	 * A null authorities array gives an empty list, not null.
	 */
	private List<String> authoritiesToList(GrantedAuthority[] authorities) {
		List<String> roles = new ArrayList<String>();
		if (authorities != null) {
			for (GrantedAuthority grantedAuthority : authorities) {
				roles.add(grantedAuthority.getAuthority());
			}
		}
		return roles;
	}

	public UserDetailsService getUserDetailsService() {
		return userDetailsService;
	}
	public void setUserDetailsService(UserDetailsService userDetailsService) {
		this.userDetailsService = userDetailsService;
	}
	public HashMap<String, String> getOrchestraToPentahoRolesMap() {
		return orchestraToPentahoRolesMap;
	}
	public void setOrchestraToPentahoRolesMap(HashMap<String, String> orchestraToPentahoRolesMap) {
		this.orchestraToPentahoRolesMap = orchestraToPentahoRolesMap;
	}
	public Comparator<String> getRoleComparator() {
		return roleComparator;
	}
	public void setRoleComparator(Comparator<String> roleComparator) {
		this.roleComparator = roleComparator;
	}
	public Comparator<String> getUsernameComparator() {
		return usernameComparator;
	}
	public void setUsernameComparator(Comparator<String> usernameComparator) {
		this.usernameComparator = usernameComparator;
	}

	public void setSystemRoles(List<String> systemRoles) {
		this.systemRoles = systemRoles;
	}
}
