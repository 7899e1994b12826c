package com.calrodor.platform.web.http.api.resources.services;

import com.calrodor.messages.ProMessages;
import com.calrodor.platform.web.http.api.resources.LDAPResource;
import com.calrodor.platform.web.http.api.resources.services.common.Attribute;
import com.calrodor.platform.web.http.api.resources.services.common.AttributeSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.dom4j.DocumentException;
import org.pentaho.platform.api.engine.IApplicationContext;
import org.pentaho.platform.api.engine.IAuthorizationPolicy;
import org.pentaho.platform.api.engine.IConfiguration;
import org.pentaho.platform.api.engine.ISystemConfig;
import org.pentaho.platform.engine.core.system.PentahoSystem;
import org.pentaho.platform.plugin.services.security.userrole.ldap.search.LdapSearch;
import org.pentaho.platform.util.PasswordHelper;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.ldap.LdapAuthoritiesPopulator;
import org.springframework.security.ldap.LdapUserSearch;

public class LDAPService {

	/**
	 * Label of the distinguished name in the safe string output.
	 */
	private static final String dnKey = "dn";

	/**
	 * Shown in place of the values of attributes whose IDs contain passwordMarker.
	 */
	private static final String hiddenValue = "(hidden)"; //$hide-string$

	private static final String attributesKey = "attributes"; //$hide-string$

	private static final String passwordMarker = "PASSWORD";

	private static final String conversionFailedMessage = "Could not convert to string."; //$hide-string$

	private static final String administerSecurityPermission = "org.pentaho.security.administerSecurity";

	private static final String fileUrlPrefix = "file:"; //$hide-string$;

	public static final String userSearchFilterKey = "userSearch.searchFilter"; //$hide-string$

	public static final String userSearchBaseKey = "userSearch.searchBase"; //$hide-string$

	public static final String populatorSearchSubtreeKey = "populator.searchSubtree"; //$hide-string$

	public static final String populatorRolePrefixKey = "populator.rolePrefix"; //$hide-string$

	public static final String populatorGroupSearchFilterKey = "populator.groupSearchFilter"; //$hide-string$

	public static final String populatorGroupSearchBaseKey = "populator.groupSearchBase"; //$hide-string$

	public static final String populatorGroupRoleAttributeKey = "populator.groupRoleAttribute"; //$hide-string$

	public static final String populatorConvertToUpperCaseKey = "populator.convertToUpperCase"; //$hide-string$

	public static final String contextSourceProviderUrlKey = "contextSource.providerUrl"; //$hide-string$

	public static final String contextSourcePasswordKey = "contextSource.password"; //$hide-string$

	public static final String contextSourceUserDnKey = "contextSource.userDn"; //$hide-string$

	public static final String allAuthoritiesSearchFilterKey = "allAuthoritiesSearch.searchFilter"; //$hide-string$

	public static final String allAuthoritiesSearchBaseKey = "allAuthoritiesSearch.searchBase"; //$hide-string$

	public static final String allAuthoritiesRoleAttributeKey = "allAuthoritiesSearch.roleAttribute"; //$hide-string$	

	public static final String allUsernamesSearchUsernameAttributeKey = "allUsernamesSearch.usernameAttribute"; //$hide-string$	
	
	public static final String allUsernamesSearchBaseKey = "allUsernamesSearch.searchBase"; //$hide-string$	
	
	public static final String adminUserKey = "adminUser"; //$hide-string$	

	public static final String adminRoleKey = "adminRole"; //$hide-string$	

	public static final String errorMessageKey = "errorMessage"; //$hide-string$	
	
	public final String singleTenantAdminDefaultAuthorityNameKey = "singleTenantAdminDefaultAuthorityName"; //$hide-string$
	
	public final String singleTenantAdminDefaultUserNameKey = "singleTenantAdminDefaultUserName"; //$hide-string$

	public final String singleTenantAdminAuthorityNameKey = "singleTenantAdminAuthorityName"; //$hide-string$
	
	public final String singleTenantAdminUserNameKey = "singleTenantAdminUserName"; //$hide-string$

	//the value part of "adminRole" for the configured role attribute
	private String adminRoleValue = "";
	
	//the return value for "doAllAuthoritiesSearchTest";
	private String allAuthoritiesResult = "";
	
	
	/**
	 * The properties that must be present and non-empty.
	 */
	private static final String[] requiredLdapPropertyKeys = {
			userSearchFilterKey,
			userSearchBaseKey,
			adminUserKey,
			adminRoleKey,
			contextSourceProviderUrlKey,
			contextSourceUserDnKey,
			contextSourcePasswordKey,
			allAuthoritiesRoleAttributeKey,
			allAuthoritiesSearchFilterKey
	};
	
	/**
	 * Logs under LDAPResource's category, not this class's.
	 */
	private static final Logger logger = Logger.getLogger(LDAPResource.class);

	/**
	 * The authorization policy against which we check permissions on our
	 * behaviors.
	 */
	protected IAuthorizationPolicy authorizationPolicy;

	public static ISystemConfig systemConfig;

	private PasswordHelper passwordHelper = new PasswordHelper();

	/**
	 * Remembered between calls to doChildrenOfLdapTreeNode, so follow-up tree requests can omit
	 * the connection values.
	 */
	private String lastProviderUrl, lastUserDn, lastPassword;

	/**
	 * Creates the service with the given system configuration.
	 * 
	 * @param systemConfig
	 */
	public LDAPService(final ISystemConfig systemConfig) {
		super();
		// The configuration is held in a static field, so the most recently constructed service
		// sets it for all instances.
		LDAPService.systemConfig = systemConfig;
	}

	/**
	 * 
	 * @return an attribute set containing the previously set attributes
	 * 
	 */
	public AttributeSet getAttributeValues() throws IllegalAccessException,
			IOException, DocumentException {

		// The permission is checked before any configuration is read.
		if (getPolicy().isAllowed(administerSecurityPermission) == false) {
			throw new IllegalAccessException();
		}

		IConfiguration iconfig_ldap = systemConfig.getConfiguration("ldap");
		Properties props = iconfig_ldap.getProperties();

		Set<Attribute> attrs = new HashSet<Attribute>();
		// Every stored ldap key becomes an attribute. The security provider is added separately
		// below.
		for (Map.Entry<Object, Object> e : props.entrySet()) {
			attrs.add(getAttribute(e.getKey().toString(), e.getValue()
					.toString()));
		}

		// We need to load out the security.provider as well
		IConfiguration iconfig_sec = systemConfig.getConfiguration("security");

		String provider = "";

		if (iconfig_sec != null) {
			// provider is null when the security configuration has no "provider" key. It stays ""
			// when that configuration is absent.
			provider = iconfig_sec.getProperties().getProperty("provider");
		}		

		attrs.add(getAttribute("securityProvider", provider));

		return new AttributeSet(attrs);
	}

	public void setAttributeValues(AttributeSet attrs)
			throws IllegalAccessException, IOException, NamingException,
			DocumentException {

		// The permission is checked before any configuration is read or written.
		if (getPolicy().isAllowed(administerSecurityPermission) == false) {
			throw new IllegalAccessException();
		}

		IConfiguration iconfig = systemConfig.getConfiguration("ldap");
		Properties props = iconfig.getProperties();
		
		String provider = "";

		for (Attribute attr : attrs.getAttributes()) {
			
			// securityProvider is not an ldap property. It is written to the security
			// configuration's "provider" key at the end.
			if(attr.getKey().equals("securityProvider")){
				provider = attr.getValue();
			}
			else{
				props.setProperty(attr.getKey(), attr.getValue());	
			}	
		}
		
		
		//Put the super user in the Repository.xml
		IConfiguration iconfigRepo = systemConfig.getConfiguration("repository");
		Properties repoProps = iconfigRepo.getProperties();

		// The required ldap keys are checked for every provider. Only the ldap provider runs the
		// connection tests and saves the ldap configuration.
		if (nullCheckLdapProperties(props)) {

			// Any failed test below throws before the ldap, repository or security configuration
			// is updated.
			if(provider.equals("ldap")){

				DirContextAdapter adminUser = getAdminUser(props);
				if (adminUser == null) {
					throw new IOException(ProMessages.getInstance()
							.getString("LDAPResource.ERROR_0003_ADMIN_NOT_FOUND",
									new Object[] { props.getProperty(adminUserKey) })); //$NON-NLS-1$
				}

				DirContextAdapter adminRole = getAdminRole(props);
				if (adminRole == null) {
					throw new IOException(ProMessages.getInstance()
							.getString("LDAPResource.ERROR_0010_FAILED_LOOKUP_ADMIN_ROLE",
									new Object[] { props.getProperty(adminRoleKey) })); //$NON-NLS-1$
				}				
				// determine the attribute used in the search filter
				String attribute = parseAttributeFromSearchFilter(props
						.getProperty(userSearchFilterKey));
				if (attribute == null || StringUtils.isEmpty(attribute)) {
					throw new IOException(ProMessages.getInstance()
							.getString("LDAPResource.ERROR_0004_UNABLE_TO_PARSE_ATTRIBUTE_FROM_SEARCH_FILTER", 
									new Object[] { props.getProperty(adminUserKey) })); //$NON-NLS-1$
				}
				// The username attribute for listing all users comes from the user search filter.
				// "(uid={0})" gives "uid".
				props.setProperty(allUsernamesSearchUsernameAttributeKey, attribute);

				props.setProperty(allUsernamesSearchBaseKey, props.getProperty(userSearchBaseKey));

				// get value of the attribute
				String value = adminUser.getStringAttribute(attribute);
				if (value == null || StringUtils.isEmpty(value)) {
					throw new IOException(ProMessages.getInstance()
							.getString("LDAPResource.ERROR_0005_NULL_SEARCH_FILTER_ATTRIBUTE_VALUE_FOR_ADMIN_USER", 
									new Object[] { attribute })); //$NON-NLS-1$
				}
				if (!testLdapConfigWithUserSearch(props, value)) {
					throw new IOException(
							ProMessages.getInstance()
									.getString(
											"LDAPResource.ERROR_0003_ADMIN_NOT_FOUND", new Object[] { value })); //$NON-NLS-1$
				}
				if (!testLdapConfigWithRoleSearch(props)) {
					throw new IOException(
							ProMessages.getInstance()
									.getString(
											"LDAPResource.ERROR_0007_ROLE_SEARCH_TEST_FAILED")); //$NON-NLS-1$
				}
				// This test must run after the role search, because it reads allAuthoritiesResult,
				// which that search sets. It also sets adminRoleValue, which the populator test
				// below reads. Keep these three calls in this order.
				if (!testLdapConfigIsAdminRoleReturned(props,allAuthoritiesResult)){
					throw new IOException(
							ProMessages.getInstance()
									.getString(
											"LDAPResource.ERROR_0008_ADMIN_ROLE_NOT_IN_ROLE_LIST")); //$NON-NLS-1$
				}
				if (!testLdapConfigWithPopulator(props,value,adminUser,adminRoleValue)){
					throw new IOException(
							ProMessages.getInstance()
									.getString(
											"LDAPResource.ERROR_0009_POPULATOR_TEST_FOR_ADMIN_FAILED", new Object[] { props.getProperty(adminUserKey) })); //$NON-NLS-1$
				}
				
				//Set the super user on the repository.xml
				repoProps.setProperty(singleTenantAdminUserNameKey, value);
				// write props to ldap.xml
				iconfig.update(props);
			}// end "if" provider is ldap
			else{
				//Since the user has not selected ldap, we should reset the admin user to the default value.
				repoProps.setProperty(singleTenantAdminUserNameKey, repoProps.getProperty(singleTenantAdminDefaultUserNameKey));
			}

		} else {
			throw new IOException(ProMessages.getInstance().getString(
					"LDAPResource.ERROR_0001_INVALID_CONFIGURATION")); //$NON-NLS-1$
		}
		// The repository is written in both branches, before the security provider is switched.
		iconfigRepo.update(repoProps);
		
		//Write the security provider
		
		IConfiguration iconfigSecurity= systemConfig.getConfiguration("security");
		Properties props_security = iconfigSecurity.getProperties();
		props_security.setProperty("provider", provider);
		iconfigSecurity.update(props_security);
	}

	/**
	 * Executes file based LDAP user search (one specified via the userSearch
	 * bean in the ldap security applicationContext).
	 * 
	 * @param providerurl
	 * @param userdn
	 * @param password
	 * @param usersearchbase
	 * @param usersearchfilter
	 * @param username
	 * @return
	 */
	public String userTest(String providerurl, String userdn, String password,
			String usersearchbase, String usersearchfilter, String username)
			throws IOException {

		DirContextOperations o = getUser(providerurl, userdn, password,
				usersearchbase, usersearchfilter, username);
		// Returns the string "false" rather than null when no user is found.
		// testLdapConfigWithUserSearch depends on this.
		return (o != null) ? this.safeToString(o) : Boolean.FALSE.toString();
	}

	/**
	 * Tests the specified settings against the Spring LDAP configuration.
	 * Executes a search for groups (needs userdn that meets the user search
	 * filter) and retrieves them.
	 * 
	 * @param providerurl
	 * @param userdn
	 * @param password
	 * @param searchBase
	 * @param searchFilter
	 * @param roleAttribute
	 * @return
	 */
	public String doAllAuthoritiesSearchTest(String providerurl,
			String userdn, String password, String searchBase,
			String searchFilter, String roleAttribute) throws IOException {
		
		Properties props = new Properties();
		props.put(contextSourceProviderUrlKey, providerurl);
		props.put(contextSourceUserDnKey, userdn);
		props.put(contextSourcePasswordKey, passwordHelper.getPassword(password));
		props.put(allAuthoritiesSearchBaseKey, searchBase);
		props.put(allAuthoritiesSearchFilterKey, searchFilter);		
		props.put(allAuthoritiesRoleAttributeKey, roleAttribute);
		FileSystemXmlApplicationContext temp = this.createTempContext(props);

		String result = "";

		List<GrantedAuthority> auths = new ArrayList<GrantedAuthority>();
		try {
			LdapSearch search = (LdapSearch) temp
					.getBean("allAuthoritiesSearch"); //$NON-NLS-1$
			auths = search.search(new Object[] {});
		} catch (RuntimeException e) {
			logger.error(e);
			return Boolean.FALSE.toString();
		} finally {
			temp.close();
		}	

		// Renders the list as "{a,b}". The admin role test parses this format.
		result = ArrayUtils.toString(auths.toArray());
		return result;
	}

	protected IAuthorizationPolicy getPolicy() {
		if (this.authorizationPolicy == null) {
			this.authorizationPolicy = PentahoSystem
					.get(IAuthorizationPolicy.class);
		}
		return this.authorizationPolicy;
	}

	protected Attribute getAttribute(String k, String v) {
		return new Attribute(k, v);
	}

	/**
	 * Used for LDAP tests. Converts DirContextOperations object to string to be
	 * used in logging/exceptions/etc. Will hide passwords
	 * 
	 * @param ctx
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String safeToString(DirContextOperations ctx) {

		ToStringBuilder builder = new ToStringBuilder(ctx,
				ToStringStyle.MULTI_LINE_STYLE);

		builder.append(dnKey, ctx.getDn());
		builder.append(attributesKey, safeToString(ctx.getAttributes()));
		return builder.toString();

	}

	@SuppressWarnings("unchecked")
	public String safeToString(Attributes attrs) {

		StringBuffer sb = new StringBuffer();

		NamingEnumeration<String> names = attrs.getIDs();
		sb.append("{"); //$hide-string$

		int x = 0;

		try {

			while (names.hasMore()) {
				String current = names.next();
				
				// Puts a separator before every entry except the first.
				if (x++ > 0) {
					sb.append(", "); //$hide-string$
				}

				// Any attribute ID containing "PASSWORD" in any case, such as "userPassword", has
				// its value replaced.
				if (-1 == current.toUpperCase().indexOf(passwordMarker)) {
					sb.append(current).append("=") //$hide-string$
							.append(attrs.get(current));
				} else {
					sb.append(current).append("=") //$hide-string$
							.append(hiddenValue);
				}
			}
		} catch (NamingException e) {
			logger.debug(e);
			return conversionFailedMessage;
		}

		sb.append("}"); //$hide-string$

		return sb.toString();
	}

	/**
	 * Executes file based ldap provider test (spring config with bean name
	 * contextSource)
	 * 
	 * @param providerurl
	 * @param userdn
	 * @param password
	 * @return
	 */
	public String doProviderTest(String providerurl, String userdn,
			String password) throws IOException {
		ContextSource contextSource = null;
		
		// All three values are required. Any empty one returns "false" without building a context.
		if(StringUtils.isEmpty(userdn) ||StringUtils.isEmpty(providerurl) ||StringUtils.isEmpty(password)){
			return Boolean.toString(false);
		}

		Properties props = new Properties();		
		props.put("contextSource.providerUrl", providerurl);
		props.put("contextSource.userDn", userdn);
		props.put("contextSource.password", passwordHelper.getPassword(password));
		Properties properties = addRepositoryProperties(props);
		FileSystemXmlApplicationContext file_context;
		try{
			file_context = createTempContext(properties);
			contextSource = (ContextSource) file_context.getBean("contextSource"); //$NON-NLS-1$			
		}
		catch(Throwable e){
			logger.debug(e);
			return Boolean.toString(false);
		}


		DirContext ctx = null;
		try {
			ctx = contextSource.getReadOnlyContext();
		} catch (org.springframework.ldap.NamingException e) {
			logger.debug(e);
			return Boolean.toString(false);
		} finally {
			LdapUtils.closeContext(ctx);
			file_context.close();
		}

		return Boolean.toString(true);
	}

	public DirContextOperations getUser(String providerurl, String userdn,
			String password, String userBase, String userFilter, String username)
			throws IOException {
		
		Properties props = new Properties();
		props.put(contextSourceProviderUrlKey, providerurl);
		props.put(contextSourceUserDnKey, userdn);
		props.put(contextSourcePasswordKey, passwordHelper.getPassword(password));
		props.put(userSearchBaseKey, userBase);
		props.put(userSearchFilterKey, userFilter);

		FileSystemXmlApplicationContext temp = this.createTempContext(props);

		DirContextOperations result = null;

		try {
			result = ((LdapUserSearch) temp.getBean("userSearch"))
					.searchForUser(username);
		} catch (RuntimeException e) {
			logger.error(e);
		} finally {
			temp.close();
		}

		return result;
	}

	public String userRolesTest(String providerurl, String userdn,
			String password, String groupSearchBase, String groupSearchFilter, String convertToUpperString, 
			String groupRoleAttribute, String rolePrefix, String searchSubtree, String username, String userDistinguishedName) throws IOException {

		Properties props = new Properties();
		props.put(contextSourceProviderUrlKey, providerurl);
		props.put(contextSourceUserDnKey, userdn);
		props.put(contextSourcePasswordKey, passwordHelper.getPassword(password));
		props.put(populatorConvertToUpperCaseKey, convertToUpperString);
		props.put(populatorGroupRoleAttributeKey, groupRoleAttribute);
		props.put(populatorGroupSearchBaseKey,groupSearchBase);
		props.put(populatorGroupSearchFilterKey, groupSearchFilter);
		props.put(populatorRolePrefixKey, rolePrefix);
		props.put(populatorSearchSubtreeKey, searchSubtree);

		FileSystemXmlApplicationContext temp = this.createTempContext(props);

		GrantedAuthority[] auths = null;
		
		try {
		// The DN string must parse. A malformed one throws inside the try and yields "false".
		DirContextAdapter dca = new DirContextAdapter(new DistinguishedName(userDistinguishedName));
		LdapAuthoritiesPopulator pop = (LdapAuthoritiesPopulator) temp.getBean("populator");
			auths = pop.getGrantedAuthorities(dca, username);
		} catch (RuntimeException e) {
			logger.error(e);
			return Boolean.FALSE.toString();
		} finally {
			temp.close();
		}
		return ArrayUtils.toString(auths);

	}

	/**
	 * Executes file based ldap contextSource (spring config with bean name
	 * contextSource)for list of nodes
	 * 
	 * @param id
	 * @return list of children of node specified in id
	 */
	public String doChildrenOfLdapTreeNode(String id, String providerUrl,
			String userDn, String password) throws IOException, JSONException, NamingException {

		FileSystemXmlApplicationContext temp = null;
		String baseDn = "";
		//
		String newId = id;
		
		Properties props = new Properties();
		// An empty argument reuses the value remembered from an earlier call. The first call must
		// supply all three, because Properties rejects a null value with a NullPointerException.
		if (providerUrl != null && providerUrl.length() > 0){//if this is first request we pickup the values from interface
			props.put(contextSourceProviderUrlKey, providerUrl);
			this.lastProviderUrl = providerUrl;
		} else { // use the last values got from interface
			props.put(contextSourceProviderUrlKey, lastProviderUrl);
		}
		if (userDn != null && userDn.length() > 0){
			props.put(contextSourceUserDnKey, userDn);
			this.lastUserDn = userDn;
		} else {
			props.put(contextSourceUserDnKey, lastUserDn);
		}
		if (password != null && password.length() > 0){
			props.put(contextSourcePasswordKey, passwordHelper.getPassword(password));
			// The password is remembered after passing through PasswordHelper, so it is not
			// processed again when reused.
			this.lastPassword = passwordHelper.getPassword(password);
		} else {
			props.put(contextSourcePasswordKey, lastPassword);
		}
		Properties properties = addRepositoryProperties(props);
		ContextSource contextSource;
		try {
			temp = this.createTempContext(properties);
			contextSource = (ContextSource) temp
					.getBean("contextSource"); //$NON-NLS-1$
		} catch (Throwable e) {
			return Boolean.toString(false);
		}
		
		DirContext ctx = null;
		try	{
			ctx = contextSource.getReadOnlyContext();
		} catch (org.springframework.ldap.NamingException e)	{
			return Boolean.toString(false);
		} finally {
			temp.close();
		}		
		String dotsSeparatedBaseDn="";
		DistinguishedName dn = (DistinguishedName)ctx.getEnvironment().get("org.springframework.ldap.base.path");
		if (dn != null) {
			dotsSeparatedBaseDn=dn.toString();
		}
		//if we don't have defined base we look it up through the default naming context
		if (ctx.getEnvironment().containsKey("org.springframework.ldap.base.path") == false ){
			javax.naming.directory.Attribute namingContextsAttr = null;
			Attributes attrs = null;
			attrs = ctx.getAttributes("",new String[] {"defaultNamingContext"} );
			if(attrs != null) {
				namingContextsAttr = attrs.get("defaultNamingContext");
			}
			if(namingContextsAttr != null) {
				@SuppressWarnings("rawtypes")
				NamingEnumeration namingContexts = namingContextsAttr.getAll();
				if (namingContexts.hasMore()) {
					baseDn = (String) namingContexts.next();
				}
			}
		}
		JSONArray result = new JSONArray();
		// An empty id means the top of the tree. id must not be null.
		if (newId.equals("")) { //we are at top of tree - forming tree nodes
			NamingEnumeration children = ctx.listBindings(baseDn);
			while (children.hasMoreElements()) {
				Binding child = (Binding) children.next();
				JSONObject obj = new JSONObject();
				// $ref holds the DN without the base suffix, so the tree can send it back as the
				// id of a later request.
				obj.put("$ref", this.parseBaseContext(child.getNameInNamespace(), dotsSeparatedBaseDn));
				obj.put("name", child.getName());
				// Every node is reported as having children. Leaves are only found out when they
				// are expanded.
				obj.put("children", true);//true = has more children
				result.put(obj);
			}
			return result.toString();
		} else { //process the bindings of the child we are searching for.
			String name = newId;
			if (newId.contains(",")) {
				// The display name is the first RDN. "ou=sales,dc=corp" shows as "ou=sales".
				name = newId.substring(0, newId.indexOf(","));
			}
			JSONObject result2 = new JSONObject();
			result2.put("id", newId);
			result2.put("name", name);
			// Users selects the first subfolder (ou=mainou,dc=...) and
			// calls listBindings with id=ou=mainou,dc=...
			NamingEnumeration children = ctx.listBindings(newId);

			// Returned is the second level children
			// (ou=secondoouc=ou=mainou,dc=...)
			while (children.hasMore()) {
				Binding child = (Binding) children.next();
				JSONObject obj = new JSONObject();
				obj.put("$ref", this.parseBaseContext(child.getNameInNamespace(), dotsSeparatedBaseDn));
				obj.put("name", child.getName());
				obj.put("children", true);
				result.put(obj);
			}

			result2.put("children", result);
			return result2.toString();
		}
	}
	
	
	/**
	 * Creates a temporary application context on the file system based on all
	 * of the existing spring configuration plus the beans loaded from the
	 * passed in properties.
	 * 
	 * @param props
	 * @return
	 */
	public FileSystemXmlApplicationContext createTempContext(Properties props)
			throws IOException {

		FileOutputStream outputStream = null;
		File xfile = null;
		File xfile2 = null;
		File pfile = null;
		File pfile2 = null;

		Object[] properties = null;
		// Index 0 is for the ldap file, index 1 for the repository file.
		String[] xmlPrefixes = { "tmp", "repository.tmp" };
		String[] spacePrefixes = { fileUrlPrefix, "" };

		try {

			// bean xml
			String template = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN 2.0//EN\" \"http://www.springframework.org/dtd/spring-beans-2.0.dtd\"><beans><bean id=\"propertyPlaceholderConfigurerSecurityLdap\" class=\"org.springframework.beans.factory.config.PropertyPlaceholderConfigurer\"><property name=\"ignoreUnresolvablePlaceholders\" value=\"true\"/><property name=\"location\" value=\"{0}\" /></bean></beans>"; //$NON-NLS-1$
			String template2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE beans PUBLIC \"-//SPRING//DTD BEAN 2.0//EN\" \"http://www.springframework.org/dtd/spring-beans-2.0.dtd\"><beans><bean id=\"propertyPlaceholderConfigurerRepository\" class=\"org.springframework.beans.factory.config.PropertyPlaceholderConfigurer\"><property name=\"ignoreUnresolvablePlaceholders\" value=\"true\"/><property name=\"location\" value=\"{0}\" /></bean></beans>"; //$NON-NLS-1$

			///
			// start processing ldap.xml
			///

			// merge repositiory.xml properties with properties provided by UI
			// and set properties
			Properties properties2 = addRepositoryProperties(props);

			// Use Pentaho API to get the ldap config props and override them
			// with the merged properties
			IConfiguration config_ldap = systemConfig.getConfiguration("ldap");
			Properties ldapProps = config_ldap.getProperties();

			// Merged values override the stored ldap configuration before everything is written
			// out under the "ldap." prefix.
			for (String tmpProp : properties2.stringPropertyNames()) {
				ldapProps.setProperty(tmpProp, properties2.getProperty(tmpProp));
			}

			// Spring with native properties
			Properties ldapProps2 = new Properties();
			// All spring properties must begin with "ldap."
			for (Object _p : ldapProps.keySet()) {
				// "contextSource.providerUrl" becomes "ldap.contextSource.providerUrl". The
				// placeholders in the ldap spring files are resolved against these prefixed names.
				ldapProps2.setProperty("ldap." + _p.toString(), ldapProps.getProperty(_p.toString()));
			}
			// The temporary context is always built as an ldap provider, whatever provider is
			// currently configured.
			ldapProps2.setProperty("security.provider", "ldap");

			properties = new Object[] { ldapProps2 };

			// Runs once, with index 0. The ldap file gets prefix "tmp", and its location gets the
			// "file:" prefix.
			for (int i = 0; i < 1; i++) {
				Properties properties1 = (Properties) properties[i];
				pfile = File.createTempFile(xmlPrefixes[i], ".properties");
				outputStream = FileUtils.openOutputStream(pfile);
				properties1.store(outputStream, null);
				// Forward slashes keep the "file:" location valid for Spring on Windows paths too.
				String s = FilenameUtils.separatorsToUnix(pfile.getPath());
				// MessageFormat parses the template, so the template must keep no single quotes
				// and no braces other than {0}.
				String s1 = MessageFormat.format(template, new Object[] { spacePrefixes[i] + s });
				xfile = File.createTempFile(xmlPrefixes[i], ".xml");
				FileUtils.writeStringToFile(xfile, s1);
			}

			///
			// end processing ldap.xml
			///

			// the ldap properties file is written, close its stream
			IOUtils.closeQuietly(outputStream);
			outputStream = null;

			///
			// Start processing repository.xml
			///

			IConfiguration config_repo = systemConfig
					.getConfiguration("repository");
			Properties repoProps = config_repo.getProperties();

			// Now override with the merged properties
			for (String tmpProp : properties2.stringPropertyNames()) {
				repoProps.setProperty(tmpProp, properties2.getProperty(tmpProp));
			}

			// Spring properties must be prefixed
			Properties repoProps2 = new Properties();

			for (Object _p : repoProps.keySet()) {
				repoProps2.setProperty("repository." + _p.toString(),
						repoProps.getProperty(_p.toString()));
			}

			properties = new Object[] { repoProps2 };

			for (int i = 0; i < 1; i++) {
				Properties properties1 = (Properties) properties[i];
				// The repository file always uses the "repository.tmp" prefix with the "file:"
				// location prefix.
				pfile2 = File.createTempFile(xmlPrefixes[1], ".properties");
				outputStream = FileUtils.openOutputStream(pfile2);
				properties1.store(outputStream, null);
				String s = FilenameUtils.separatorsToUnix(pfile2.getPath());
				String s1 = MessageFormat.format(template2,
						new Object[] { spacePrefixes[0] + s });
				xfile2 = File.createTempFile(xmlPrefixes[1], ".xml");
				FileUtils.writeStringToFile(xfile2, s1);
			}

			///
			// repository.xml process ends
			///
		} finally {
			if (outputStream != null) {
				IOUtils.closeQuietly(outputStream);
			}
		}

		// Now we have to create the context
		IApplicationContext ctx = PentahoSystem.getApplicationContext();
		String file = null;
		List<String> filePaths = new ArrayList<String>();

		// Pass out the spring files we'll want to leverage in our temporary
		// context
		file = ctx.getSolutionPath("system" + File.separator + "pentahoObjects.spring.xml");
		filePaths.add(FilenameUtils.separatorsToUnix(fileUrlPrefix + file));

		file = null;
		file = ctx.getSolutionPath("system" + File.separator + "applicationContext-spring-security.xml");
		filePaths.add(FilenameUtils.separatorsToUnix(fileUrlPrefix + file));

		file = null;
		file = ctx.getSolutionPath("system" + File.separator + "applicationContext-spring-security-superuser.xml");
		filePaths.add(FilenameUtils.separatorsToUnix(fileUrlPrefix + file));

		file = null;
		file = ctx.getSolutionPath("system" + File.separator + "applicationContext-spring-security-ldap.xml");
		filePaths.add(FilenameUtils.separatorsToUnix(fileUrlPrefix + file));

		file = null;
		file = ctx.getSolutionPath("system" + File.separator + "applicationContext-common-authorization.xml");
		filePaths.add(FilenameUtils.separatorsToUnix(fileUrlPrefix + file));

		file = null;
		file = ctx.getSolutionPath("system" + File.separator + "applicationContext-pentaho-security-ldap.xml");
		filePaths.add(FilenameUtils.separatorsToUnix(fileUrlPrefix + file));

		file = null;
		file = ctx.getSolutionPath("system" + File.separator + "repository.spring.xml");
		filePaths.add(FilenameUtils.separatorsToUnix(fileUrlPrefix + file));

		// The temporary placeholder files come after the system spring files. Both configurers
		// ignore unresolvable placeholders, so each one leaves the other's keys to it.
		if (xfile != null) {
			filePaths
					.add(FilenameUtils.separatorsToUnix(fileUrlPrefix + xfile.getAbsolutePath()));
		}

		if (xfile2 != null) {
			filePaths
					.add(FilenameUtils.separatorsToUnix(fileUrlPrefix + xfile2.getAbsolutePath()));
		}

		String[] paths = filePaths.toArray(new String[0]);

		try {
			return new FileSystemXmlApplicationContext(paths);
		} finally {
			// the context has read the files while it was built
			FileUtils.deleteQuietly(pfile);
			FileUtils.deleteQuietly(xfile);
			FileUtils.deleteQuietly(pfile2);
			FileUtils.deleteQuietly(xfile2);
		}
	}

	/**
	 * 
	 * Mash up repository.xml properties passed in on UI by existing
	 * repository.xml
	 * 
	 * @param props
	 * @return
	 * @throws IOException
	 */

	public Properties addRepositoryProperties(Properties props)
			throws IOException {

		IConfiguration config_repo = systemConfig.getConfiguration("repository");
		Properties repoProps = config_repo.getProperties();

		// Mash up the properties, letting the repository.xml properties
		// override any passed in from the UI

		Properties result = new Properties();
		result.putAll(props);
		// Repository values are added last, so a key present in both wins from repository.xml over
		// the value passed in.
		result.putAll(repoProps);

		return result;

	}

	/**
	 * Looks up admin user as specified by adminUser property
	 * 
	 * @param props
	 * @return
	 * @throws IOException
	 * @throws NamingException
	 */
	protected DirContextAdapter getAdminUser(Properties props)
			throws IOException, NamingException {
		FileSystemXmlApplicationContext temp = null;
		Properties tempProperties = null;
		
		tempProperties = new Properties();

		tempProperties.put(contextSourceProviderUrlKey, props
				.getProperty(contextSourceProviderUrlKey));
		tempProperties.put(contextSourceUserDnKey, props
				.getProperty(contextSourceUserDnKey));
		
		tempProperties.put(contextSourcePasswordKey, props
				.getProperty(contextSourcePasswordKey));		

		temp = createTempContext(addRepositoryProperties(tempProperties));

		DirContext ctx = ((ContextSource) temp.getBean("contextSource"))
				.getReadOnlyContext();

		try {
			// adminUser must be a full DN. The cast relies on the context source returning
			// DirContextAdapter objects from lookups.
			return (DirContextAdapter) ctx.lookup(props.getProperty(adminUserKey));
		} catch (NamingException e) {
			throw new NamingException(ProMessages.getInstance().getString("LDAPResource.ERROR_0002_FAILED_LOOKUP_ADMIN", new Object[] { props.getProperty(adminUserKey), e.getMessage() })); //$NON-NLS-1$
		} finally {
			LdapUtils.closeContext(ctx);
			temp.close();
		}
	}	
	/**
	 * Checks that all required ldap properties are present and non-empty
	 * 
	 * @param props
	 */
	protected boolean nullCheckLdapProperties(Properties props)	{
		boolean result = true;

		for (String k : requiredLdapPropertyKeys) {
			// A missing key and an empty value both fail. All keys are checked, even after the
			// first failure.
			if (props.containsKey(k)) {
				if (StringUtils.isEmpty(props.getProperty(k))) {
					result = false;
				}
			} else {
				result = false;
			}
		}

		return result;
	}
		
	/**
	 * Looks up admin role as specified by adminRole property
	 * 
	 * @param props
	 * @return
	 * @throws IOException
	 * @throws NamingException
	 */
	protected DirContextAdapter getAdminRole(Properties props)
			throws IOException, NamingException {
		FileSystemXmlApplicationContext temp = null;
		Properties tempProperties = null;
		
		tempProperties = new Properties();

		tempProperties.put(contextSourceProviderUrlKey, props
				.getProperty(contextSourceProviderUrlKey));
		tempProperties.put(contextSourceUserDnKey, props
				.getProperty(contextSourceUserDnKey));
		
		tempProperties.put(contextSourcePasswordKey, props
				.getProperty(contextSourcePasswordKey));		

		temp = createTempContext(addRepositoryProperties(tempProperties));

		DirContext ctx = ((ContextSource) temp.getBean("contextSource"))
				.getReadOnlyContext();

		try {
			// adminRole must be a full DN, as for the admin user lookup.
			return (DirContextAdapter) ctx.lookup(props.getProperty(adminRoleKey));
		} catch (NamingException e) {
			throw new NamingException(ProMessages.getInstance().getString("LDAPResource.ERROR_0010_FAILED_LOOKUP_ADMIN_ROLE", new Object[] { props.getProperty(adminRoleKey), e.getMessage() })); //$NON-NLS-1$
		} finally {
			LdapUtils.closeContext(ctx);
			temp.close();
		}
	}

	/**
	 * parses an ldap search filter for an attribute and returns it.
	 * 
	 * Example: if search filter is myAttr={0} will return "myAttr"
	 * 
	 * @param searchFilter
	 * @return
	 */
	protected String parseAttributeFromSearchFilter(String searchFilter) {
		String sbADisplayName = "";
		// parse search filter if absolutely necessary
		if (searchFilter.contains("{0}")) { //$NON-NLS-1$
			// Matches an attribute name of word characters or dots directly followed by "={0}".
			// "(&(objectClass=person)(uid={0}))" yields "uid={0}, ". A space before "{0}", as in
			// "uid= {0}", gives no match, and the result stays "".
			Pattern p = Pattern.compile("[\\w.]+\\=\\{0\\}"); //$NON-NLS-1$
			Matcher m = p.matcher(searchFilter);

			// take the first match we find... a lot of assumption going on
			// with this parse logic so we need to find the best method
			while (m.find()) {
				sbADisplayName += m.group() + ", "; //$NON-NLS-1$
			}
			// no match leaves the name empty
			if (sbADisplayName.length() > 0) {
				// Only the first match survives, because the cut is at the first "={0}". "uid={0},
				// cn={0}, " becomes "uid".
				sbADisplayName = sbADisplayName.substring(0, sbADisplayName
						.indexOf("={0}")); //$NON-NLS-1$
			}
		}
		return sbADisplayName;
	}

	/**
	 * tests that a particular search filter (userSearch) returns correct result
	 * 
	 * @param props
	 * @param attributeValue
	 * @return
	 */
	protected boolean testLdapConfigWithUserSearch(Properties props,
			String attributeValue) throws IOException {
		String result = userTest(props.getProperty(contextSourceProviderUrlKey),
				props.getProperty(contextSourceUserDnKey),
				props.getProperty(contextSourcePasswordKey),
				props.getProperty(userSearchBaseKey),
				props.getProperty(userSearchFilterKey), attributeValue);

		// The user search only passes if the rendered entry contains the searched value. "false"
		// is the result when no user is found.
		if (result == null || result.equals("") || result.equals(Boolean.FALSE.toString()) || result.contains(attributeValue) == false) {
			return false;
		}

		return true;
	}

	/**
	 * tests roles search for 1 or more roles for any user
	 * 
	 * @param props
	 * @return
	 */
	protected boolean testLdapConfigWithRoleSearch(Properties props)
			throws IOException {
		// Stored in a field rather than returned, so testLdapConfigIsAdminRoleReturned can parse
		// the same list without a second search.
		allAuthoritiesResult = doAllAuthoritiesSearchTest(props.getProperty(contextSourceProviderUrlKey),
				props.getProperty(contextSourceUserDnKey),
				props.getProperty(contextSourcePasswordKey),
				props.getProperty(allAuthoritiesSearchBaseKey),
				props.getProperty(allAuthoritiesSearchFilterKey),
				props.getProperty(allAuthoritiesRoleAttributeKey));

		// "{}" is ArrayUtils.toString of an empty list. "false" means the search threw.
		if (allAuthoritiesResult == null || allAuthoritiesResult.equals("") || allAuthoritiesResult.equals("{}") || allAuthoritiesResult.equals(Boolean.FALSE.toString())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Attempt to validate admin role exists in list of roles returned as json.
	 * checks for containment ignoring case
	 * 
	 * @param props
	 * @return
	 */
	protected boolean testLdapConfigIsAdminRoleReturned(Properties props, String allAuthoritiesSearchResult)	{
		//first, parse allAuthorities to be able to compare.
		String[] adminRoles = props.getProperty(adminRoleKey).split(",");
		if(adminRoles != null && adminRoles.length > 0){
			for(String adminRole : adminRoles)
			{
				// Takes the first comma-separated part of adminRole whose lower-cased text
				// contains "<roleAttribute>=", and keeps the text after its first "=". With
				// adminRole "cn=Administrator,ou=roles" and roleAttribute "cn", adminRoleValue
				// becomes "Administrator". If no part matches, the field keeps the value stored by
				// an earlier call.
				if(adminRole.toLowerCase().contains(props.getProperty(allAuthoritiesRoleAttributeKey).toLowerCase().concat("=")))
				{
					adminRoleValue = adminRole.split("=")[1];
					break;
				}
			}
		}
		
		String allAuthorities = allAuthoritiesSearchResult.replace("{", "");
		allAuthorities = allAuthorities.replace("}", "");
		
		// The search result looks like "{Administrator,Users}". With the braces stripped, each
		// comma-separated entry is compared to adminRoleValue ignoring case. Spaces are not
		// trimmed, so " Users" would not equal "users".
		String [] allroles = allAuthorities.split(",");
		
		if(!adminRoleValue.equals("")){
			for(String  currRole : allroles){
				if(adminRoleValue.toLowerCase().equals(currRole.toLowerCase())){
					return true;
				}
			}			
		}

		return false;
	}
		
	/**
	 * test set of populator bean jobs
	 * 
	 * @param props
	 * @param attributeValue
	 * @return
	 */
	protected boolean testLdapConfigWithPopulator(Properties props,
			String attributeValue, DirContextAdapter adminUser, String adminRole) throws IOException,
			NameNotFoundException {

		String result = userRolesTest(props.getProperty(contextSourceProviderUrlKey),
				props.getProperty(contextSourceUserDnKey),
				props.getProperty(contextSourcePasswordKey),
				props.getProperty(populatorGroupSearchBaseKey),
				props.getProperty(populatorGroupSearchFilterKey),
				props.getProperty(populatorConvertToUpperCaseKey),
				props.getProperty(populatorGroupRoleAttributeKey),
				props.getProperty(populatorRolePrefixKey),
				props.getProperty(populatorSearchSubtreeKey), attributeValue, adminUser.getNameInNamespace());


		// "{}" also comes back when the populator returns null, because ArrayUtils.toString
		// renders null as "{}".
		if (result == null || result.equals("") || result.equals("{}") || result.equals(Boolean.FALSE.toString())) {
			return false;
		}

		result = result.replace("{", "");
		result = result.replace("}", "");
		String [] allroles = result.split(",");
		for(String  currRole : allroles){
			if(adminRole.toLowerCase().equals(currRole.toLowerCase())){
				return true;
			}
		}
		return false;
	}

	protected String parseBaseContext(String absoluteDistinguishedName, String baseContext) {
		// A null or empty base returns the DN unchanged.
		if (absoluteDistinguishedName != null && baseContext != null && !baseContext.isEmpty()) {
			String absoluteBaseContext = baseContext;
			// Strips the base context suffix from the full DN, so the name is relative to the
			// base. "ou=staff,dc=corp,dc=local" with base "dc=corp,dc=local" gives "ou=staff". The
			// first occurrence of ",<base>" is cut, and everything after it is dropped.
			int lastIndexOfBaseContext = absoluteDistinguishedName.indexOf("," + absoluteBaseContext);
			if (lastIndexOfBaseContext >= 0) {
				absoluteDistinguishedName = absoluteDistinguishedName.substring(0, lastIndexOfBaseContext);
			}
		}
		return absoluteDistinguishedName;
	}
}
