package com.raltarel.qp.core.aaa.util;

import com.raltarel.qp.core.aaa.dto.LdapGroup;
import com.raltarel.qp.core.aaa.dto.LdapGroupMapping;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.shiro.util.JdbcUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *Common methods and parameters exposed by this class will be used in sync with the agent
 *when reading LDAP configuration and role mappings
 */
public class LdapConfigurationUtil {
	
	private static final Logger log = LoggerFactory.getLogger(LdapConfigurationUtil.class);
	
	private static final String SQL_AGENT_MAPPING_TABLE = "ldap_mappings";
	private static final String SQL_AGENT_SYSTEM_PARAMETER_TABLE = "system_parameter";
	private static final String SQL_AGENT_LDAP_MAPPING_QUERY =  "SELECT ldap_group, mapping_type, mapping FROM "+SQL_AGENT_MAPPING_TABLE;
	private static final String SQL_AGENT_LDAP_CONFIG_QUERY =  "SELECT id, value FROM "+SQL_AGENT_SYSTEM_PARAMETER_TABLE+" WHERE id LIKE 'aaa.ldap%'";
	
	/**
	 * Will read the mappings configuration values from the database and store it in the returned map
	 * 
	 * @param dataSource The datasource to read from
	 * @param dbUtil The DBUtil to use for current environment
	 * @return a new, non-null map containing ldap group to have a list of mappings. This method shall catch all exceptions in the resource database
	 */
	public static final Map<String,List<LdapGroupMapping>> getMappingConfiguration(DataSource dataSource, DbUtil dbUtil) {
		
		// A null dataSource gives the shared immutable empty map, not a new mutable one.
		if(dataSource != null) {
			
			Map<String,List<LdapGroupMapping>> map = new HashMap<String, List<LdapGroupMapping>>();
			Connection c=null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try {

				c = dataSource.getConnection();
								
				if(dbUtil.tablesExist(c, SQL_AGENT_MAPPING_TABLE)) {
					
					ps = c.prepareStatement(SQL_AGENT_LDAP_MAPPING_QUERY);
					rs = ps.executeQuery();
					while(rs.next()) {
						
						String ldapGroup = rs.getString(1);
						// valueOf is case-sensitive and throws on a mapping_type that is not an
						// enum constant name. The catch below then drops every row read so far and
						// the method returns the empty map.
						LdapGroupMapping.LdapGroupMappingType mapType = LdapGroupMapping.LdapGroupMappingType.valueOf(rs.getString(2));
						String mapping = rs.getString(3);
						
						LdapGroupMapping groupMapping = new LdapGroupMapping(ldapGroup, mapType, mapping);
						// Rows are grouped by ldap_group, and each group's list keeps the order
						// the rows were read.
						List<LdapGroupMapping> ldapGroupMappings = map.get(ldapGroup);
						
						if(ldapGroupMappings != null) {
							ldapGroupMappings.add(groupMapping);
						}
						else {
							ldapGroupMappings = new ArrayList<LdapGroupMapping>(3);
							ldapGroupMappings.add(groupMapping);
							map.put(ldapGroup, ldapGroupMappings);
						}
					}
				}
				else {
					log.debug("Can not read LDAP group mappings because necessary table '{}' has not been created yet",SQL_AGENT_MAPPING_TABLE);
				}
				
				return map;
				
			} catch (Exception e) {
				log.error(e.getMessage(),e);
			}
			finally {
				JdbcUtils.closeResultSet(rs);	
				JdbcUtils.closeStatement(ps);
				JdbcUtils.closeConnection(c);
			}
		}
		
		return Collections.emptyMap();
		
	}
	
	/**
	 * Will read LDAP configurations from the system_parameter table
	 * 
	 * @param dataSource The datasource to read from
	 * @param dbUtil The DBUtil to use for current environment
	 * @return a non-null map of configuration keys to values, empty on any error
	 */
	public static Map<String,String> getConfiguration(DataSource dataSource, DbUtil dbUtil) {
		
		if(dataSource != null) {
			
			Map<String,String> map = new HashMap<String, String>();
			Connection c=null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try {
				c = dataSource.getConnection();
				if(dbUtil.tablesExist(c, SQL_AGENT_SYSTEM_PARAMETER_TABLE)) {
					ps = c.prepareStatement(SQL_AGENT_LDAP_CONFIG_QUERY);				
					rs = ps.executeQuery();
					
					while(rs.next()) {					
						String key = rs.getString(1);
						String value = rs.getString(2);
						// A repeated id keeps the last value read.
						map.put(key, value);
					}	
				}
				else {
					log.debug("Can not read LDAP configuration form agent db because necessary table '{}' has not been created yet",SQL_AGENT_SYSTEM_PARAMETER_TABLE);
				}		
				
				return map;
				
			} catch (Exception e) {
				log.error(e.getMessage(),e);
				
			}
			finally {
				JdbcUtils.closeResultSet(rs);	
				JdbcUtils.closeStatement(ps);
				JdbcUtils.closeConnection(c);
			}
		}
		
		return Collections.emptyMap();
	}
	
	/**
	 * Based on authenticated user groups, the various groups will be mapped to a user 
	 * so that he is assigned roles accordingly
	 * 
	 * @param groups
	 * @param mappingConfiguration
	 * @param roleSet
	 * @param permissionSet
	 * @param instanceSet
	 */
	public static final void performLdapGroupMappings(
			List<LdapGroup> groups,
			Map<String, List<LdapGroupMapping>> mappingConfiguration,
			Set<String> roleSet, 
			Set<String> permissionSet,
			Set<Integer> instanceSet
			) {
		
		// A null group list leaves all three sets untouched. mappingConfiguration must be non-null
		// whenever groups is non-empty.
		if(groups == null) {
			return;
		}
		
		for (LdapGroup group : groups) {
			
			List<LdapGroupMapping> mappings = mappingConfiguration.get(group.getName());
			
			if(mappings == null) {
				continue;
			}
			
			for (Iterator<LdapGroupMapping> iterator = mappings.iterator(); iterator.hasNext();) {
				LdapGroupMapping mapping = iterator.next();				
				if(mapping == null) {
					continue;
				}
				
				// Mapping types other than DOMAIN_ACTION and TARGET are ignored. A null type
				// throws from the switch.
				switch (mapping.getMappingType()) {
					case DOMAIN_ACTION:
						addPermissions(roleSet,permissionSet,mapping.getMapping());
					break;
					
					case TARGET:
						addInstances(instanceSet,mapping.getMapping());
					break;
					
					default:
					break;
				}				
			}
		}
	}
	
	/**
	 * Splits on ';' and records each whole permission plus its first ':' segment as a role. For
	 * example, "rep:view;adm:edit" gives roles {rep, adm} and both permissions. An empty mapping
	 * adds "" to both sets, and a null mapping throws.
	 */
	public static final void addPermissions(Set<String> roleSet, Set<String> permissionSet, String mapping) {
		
		String permissions[] = mapping.split(";");
		
		for (String permission : permissions) {
			
			String[] permissionParts = permission.split(":");
			
			roleSet.add(permissionParts[0]);
			permissionSet.add(permission);
		}
	}
	
	/**
	 * Splits on ',' and keeps only entries that parse as int. For example, "3,7,x" adds 3 and 7.
	 * An entry with spaces around the number fails to parse and is skipped.
	 */
	public  static final void addInstances(Set<Integer> instanceSet, String mapping) {
		
		String instances[] = mapping.split(",");
		
		for (String instance : instances) {
			
			try {
				instanceSet.add(Integer.parseInt(instance));
			}
			catch (NumberFormatException e) {
				if(log.isDebugEnabled()) {
					log.debug("Could not map given group {} to an branch instance [{}]",mapping,instance);
				}
			}
		}
	}
	
	/**
	 * Appends the branch instances to every permission, as permission:instances.
	 * The instances part is "*" when branch agnostic, a comma separated list of the
	 * instances otherwise, or "-" when there are none.
	 */
	public static final Set<String> addInstancesToPermissions(Set<String> permissionSet, Set<Integer> instanceSet, boolean branchAgnostic) {
		
		// For example, {"rep:view"} with {3,7} gives "rep:view:3,7", with the instance order
		// following the set's iteration. With no instances it gives "rep:view:-". With
		// branchAgnostic it gives "rep:view:*", and instanceSet is never read.
		StringBuilder sb = new StringBuilder();
				
		if(branchAgnostic) {
			sb.append("*");
		}
		else {
			for (Integer instance : instanceSet) {
				 sb.append(instance);
				 sb.append(",");
			 }
			
			 //Remove last ','
			 if(instanceSet.size() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			 }
			 else {
				 sb.append("-");
			 }
		}
			 
		String instances = sb.toString();
		// Returns a new set; permissionSet is not modified.
		Set<String> newSet = new HashSet<String>(permissionSet.size());
		 
		for (String permission : permissionSet) {
			 newSet.add(permission +":"+ instances);
		}

		return newSet;
	}
	
}
