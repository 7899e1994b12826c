/*
 * Wraps JNDI access to an LDAP directory for login and user lookup, configured entirely by a
 * settings map keyed with "aaa.ldap.*" names. authenticate binds with the service account via
 * openDefaultContext and locates the user's entry with findUserDN. It then checks the password by
 * opening a second context as that user through openContext, which tries each configured URL in
 * turn. getUser and findLdapGroups search with controls from getSearchControls and turn the
 * results into LdapUser and LdapGroup objects; getUser depends on the static attribute-name map
 * that getDefaultUserAttributes fills during the same call. The other helpers close JNDI resources
 * quietly, format exceptions and search controls for the log, and map an LdapUser plus permission
 * sets into an Account.
 */
package com.raltarel.qp.core.aaa.util;

import com.raltarel.qp.core.aaa.dto.Account;
import com.raltarel.qp.core.aaa.dto.LdapGroup;
import com.raltarel.qp.core.aaa.dto.LdapUser;
import com.raltarel.qp.core.aaa.exception.AuthenticationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CannotProceedException;
import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InsufficientResourcesException;
import javax.naming.InterruptedNamingException;
import javax.naming.InvalidNameException;
import javax.naming.LimitExceededException;
import javax.naming.LinkException;
import javax.naming.LinkLoopException;
import javax.naming.MalformedLinkException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.naming.NoInitialContextException;
import javax.naming.NoPermissionException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.ReferralException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidSearchControlsException;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, and the only shared mutable state is attributeNameMap, so callers never
 * need an instance.
 */
public class LdapUtil {

    private static final Logger log = LoggerFactory.getLogger(LdapUtil.class);

    /**
     * JDK LDAP context factory, used when the settings map has no entry under
     * Context.INITIAL_CONTEXT_FACTORY.
     */
    private static final String DEFAULT_CONTEXT_FACTORY_CLASSNAME = "com.sun.jndi.ldap.LdapCtxFactory";

    /**
     * Maps a directory attribute id to the LdapUser field name it fills, for example givenName to
     * firstName. It is static and shared by all callers. getDefaultUserAttributes writes it and
     * getUser reads it, so getUser must build its attribute list, which fills the map, before it
     * parses results. Entries are only added or overwritten, never removed.
     */
    private static ConcurrentHashMap<String, String> attributeNameMap = new ConcurrentHashMap<String, String>();

    /**
     * Binds with the configured service account. The stored credential is decrypted first; if
     * SecurityUtil.decrypt throws, the raw setting is used as the password, so an unencrypted
     * value in aaa.ldap.bindCredential still works. The bind DN is taken from aaa.ldap.bindDn as
     * it is, with no base context appended.
     */
    public static final LdapContext openDefaultContext(Map<String, String> settings) throws NamingException {
        String user = settings.get("aaa.ldap.bindDn");
        String pass = null;
        try {
            pass = SecurityUtil.decrypt(settings.get("aaa.ldap.bindCredential"));
        } catch (Exception exe) {
            log.warn("Could not decrypt LDAP/AD bind user password.");
            pass = settings.get("aaa.ldap.bindCredential");
        }
        return openContext(user, pass, settings);
    }

    /**
     * On success, returns the value of the user's account-name attribute, not the DN. The bind DN
     * is the search result's relative name joined to aaa.ldap.baseContext: for example
     * 'uid=u1,ou=People' and 'dc=corp' give 'uid=u1,ou=People,dc=corp'. The password is then
     * checked by binding as that DN.
     */
    public static final String authenticate(String userName, String credentials, Map settings)
            throws AuthenticationException {
        if (log.isTraceEnabled()) {
            log.trace("Authenticating user " + userName);
        }
        LdapContext context = null;
        LdapContext userContext = null;
        try {
            // The service context is used only for the user search, but it stays open until the
            // finally block.
            context = openDefaultContext(settings);
            final String[] userData = findUserDN(userName, context, settings);
            final String userDN = userData[0];
            // findUserDN returns nulls instead of throwing when the user is missing or the search
            // fails, so a null DN falls through to the final exception.
            if (userDN == null) {
                if (log.isTraceEnabled()) {
                    log.trace("UserDN is null for user " + userName);
                }
            } else {
                String baseCtxDn = (String) settings.get("aaa.ldap.baseContext");
                // SearchResult.getName is relative to the search base, so the base DN is appended
                // to form the full bind principal. From here on userName holds that DN, so later
                // log and exception messages show the DN and not the login name.
                userName = userDN + "," + baseCtxDn;

                if (log.isTraceEnabled()) {
                    log.trace("Attempting to authenticate for userName:{} and DN:{}", userName, userDN);
                }

                // User is authenticated if connection could be established with
                // the given
                // credential details
                if (credentials != null && !credentials.isEmpty()
                        && (userContext = openContext(userName, credentials, settings)) != null) {
                    // Reached only with a non-empty password. openContext leaves
                    // SECURITY_CREDENTIALS out when the password is empty, so without the check
                    // above the bind would be made with no password at all. A rejected password
                    // makes openContext throw, which lands in the catch below.
                    if (log.isTraceEnabled()) {
                        log.trace("Successful authentication for user {} with DN {}", userName, userDN);
                    }

                    // The user context is still closed in finally on success; only the account
                    // name is returned.
                    return userData[1];
                }
            }
        } catch (Exception e) {
            final String message = "Failed to authenticate LDAP user " + userName;
            // Naming errors are logged at warn and other exceptions at debug, each with a stack
            // trace at debug. Nothing is rethrown from here.
            logException(e, message);
        } finally {
            // Both calls tolerate null, which covers failures that happen before either context
            // was opened.
            closeContext(context);
            closeContext(userContext);
        }

        // Every failure path ends here, including an unknown user, an empty password, a failed
        // bind and any exception, so callers cannot tell them apart. Both the service-bind context
        // and the authenticated user's context are closed.
        throw new AuthenticationException("Could not authenticate user " + userName);
    }

    /**
     * Opens an LdapContext by trying each whitespace-separated URL from aaa.ldap.urls in order and
     * returning the first that connects, so later URLs act as fallbacks. The settings supply the
     * factory (default: the JDK LDAP factory), the authentication mechanism (default 'simple') and
     * referral handling. A null or empty principal or credential is left out of the environment,
     * not passed as an empty value. If every URL fails, the last NamingException is logged and
     * rethrown.
     */
    public static final LdapContext openContext(String principal, String credentials, Map settings)
            throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();

        // The factory is looked up with the JNDI constant itself as the settings key, unlike the
        // other settings, which use aaa.ldap.* names.
        final String factory = (String) settings.get(Context.INITIAL_CONTEXT_FACTORY);
        env.put(Context.INITIAL_CONTEXT_FACTORY, factory != null ? factory : DEFAULT_CONTEXT_FACTORY_CLASSNAME);
        if (principal != null && principal.length() > 0) {
            env.put(Context.SECURITY_PRINCIPAL, principal);
        }

        final String authentication = (String) settings.get("aaa.ldap.securityAuthentication");
        env.put(Context.SECURITY_AUTHENTICATION, authentication != null && authentication.length() != 0
                ? authentication : "simple");

        if (credentials != null && !credentials.isEmpty()) {
            env.put(Context.SECURITY_CREDENTIALS, credentials);
        }

        // Only a value that Boolean.parseBoolean reads as true, such as 'true' or 'TRUE', selects
        // 'follow'. Anything else, including a missing setting, makes the context ignore
        // referrals.
        final String followReferrals = (String) settings.get("aaa.ldap.referral");
        env.put("java.naming.referral",
                followReferrals != null && Boolean.parseBoolean(followReferrals) ? "follow" : "ignore");

        String urlsString = (String) settings.get("aaa.ldap.urls");
        final String[] urls = urlsString.split("\\s+");

        LdapContext context = null;

        NamingException namingException = null;
        // The same env table is reused for every attempt, so each per-URL entry must be set or
        // removed on every pass.
        for (final String url : urls) {
            try {
                env.put(Context.PROVIDER_URL, url);
                if (url.startsWith("ldaps://")) {
                    env.put(Context.SECURITY_PROTOCOL, "ssl");
                } else {
                    // Removing the key matters after an ldaps URL has failed. Otherwise a
                    // following plain ldap URL would inherit the ssl protocol setting from the
                    // previous pass.
                    env.remove(Context.SECURITY_PROTOCOL);
                }
                if (log.isTraceEnabled()) {
                    // filterContextConfiguration removes the password from the copy that is
                    // logged.
                    log.trace("Attempting to open LDAP initial context with configuration {}",
                            filterContextConfiguration(env));
                }
                context = new InitialLdapContext(env, null);
                // Stops at the first URL that connects; later URLs are never contacted.
                break;
            } catch (NamingException ne) {
                // Only the most recent failure is kept for rethrowing; earlier failures appear
                // only in the debug log.
                namingException = ne;
                if (log.isDebugEnabled()) {
                    log.debug("LDAP : Failed to open context : " + ne.getMessage(), ne);
                }
                continue;
            }
        }

        if (context == null && namingException != null) {
            final String message = "Unable to connect to any LDAP context from list of LDAP URLs";
            logException(namingException, message);
            throw namingException;
        }

        return context;
    }

    /**
     * Searches aaa.ldap.roleContextDn with aaa.ldap.roleSearchFilter. The directory context
     * substitutes roleFilter for the filter's {0} placeholder and escapes it as a filter value.
     * Each hit becomes an LdapGroup holding its full DN and the value of its
     * aaa.ldap.roleAttributeIdName component. The search controls are built with no attributes, so
     * entries come back without attribute values; only their names are used.
     */
    public static final List<LdapGroup> findLdapGroups(String roleFilter, LdapContext ldapContext,
            final Map<String, String> settings) {
        final SearchControls searchControls = getSearchControls(settings);
        final String roleCtxDn = settings.get("aaa.ldap.roleContextDn");
        final String roleSearchFilter = settings.get("aaa.ldap.roleSearchFilter");
        final Object[] filterArgs = { roleFilter };
        if (log.isTraceEnabled()) {
            log.trace("Finding LDAP groups, searchControls:{}, roleCtxDn:{}, roleSearchFilter:{}",
                    searchControlsToString(searchControls), roleCtxDn, roleSearchFilter);
        }
        NamingEnumeration<SearchResult> results = null;
        try {
            final List<LdapGroup> groups = new ArrayList<LdapGroup>();
            results = ldapContext.search(roleCtxDn, roleSearchFilter, filterArgs,
                    searchControls);
            while (results.hasMore()) {
                final SearchResult result = results.next();
                // getName is relative to roleCtxDn, so the group name is parsed only from the
                // components below the search base. getNameInNamespace gives the full DN that is
                // stored on the group.
                String name = result.getName();
                String fullName = result.getNameInNamespace();
                String strippedName = parseGroupName(name, settings.get("aaa.ldap.roleAttributeIdName"));
                if (log.isTraceEnabled()) {
                    log.trace("Found LDAP group, name:{}, fullName:{}, strippedName:{}", name, fullName, strippedName);
                }
                final LdapGroup group = new LdapGroup();
                // strippedName is null when the relative name has no component whose key matches
                // the setting.
                group.setName(strippedName);
                group.setDN(fullName);
                groups.add(group);
            }
            return groups;
        } catch (NamingException e) {
            logException(e, e.getMessage());
            return Collections.emptyList();
        } finally {
            // Runs on both paths; closeEnumeration ignores the null left behind when the search
            // call itself fails.
            closeEnumeration(results);
        }

    }

    /**
     * Returns the value of the first comma-separated component whose key exactly equals
     * groupAttributeId: for example 'cn=Admins,ou=Groups' with 'cn' gives 'Admins'. The comparison
     * is case-sensitive, so 'CN=Admins' does not match 'cn'. Returns null when no component
     * matches.
     */
    private static String parseGroupName(final String name, final String groupAttributeId) {
        String[] parts = name.split(",");
        for (String part : parts) {
            String[] tuple = part.split("=");
            if (tuple[0].equals(groupAttributeId)) {
                return tuple[1];
            }
        }
        return null;

    }

    /**
     * Builds search controls from the settings. aaa.ldap.searchScope selects object (0), one-level
     * (1) or subtree (2) scope, matching the SearchControls constants, and
     * aaa.ldap.searchTimeLimit sets the limit in milliseconds. A missing or unrecognised scope
     * keeps subtree, and a missing limit keeps 10000 ms. A non-numeric limit makes
     * Integer.parseInt throw NumberFormatException to the caller.
     */
    public static final SearchControls getSearchControls(final Map<String, String> settings,
            final String... attributes) {
        int searchTimeLimit = 10000;
        int searchScope = 2;
        String param = settings.get("aaa.ldap.searchScope");
        if (param != null) {
            if ("SUBTREE_SCOPE".equalsIgnoreCase(param)) {
                searchScope = 2;
            } else if ("OBJECT_SCOPE".equalsIgnoreCase(param)) {
                searchScope = 0;
            } else if ("ONELEVEL_SCOPE".equalsIgnoreCase(param)) {
                searchScope = 1;
            }
        }

        param = settings.get("aaa.ldap.searchTimeLimit");
        if (param != null) {
            searchTimeLimit = Integer.parseInt(param);
        }

        final SearchControls controls = new SearchControls();
        // The returned attributes are exactly the varargs. A call with none passes an empty array,
        // which asks the server for no attribute values.
        controls.setReturningAttributes(attributes);
        controls.setSearchScope(searchScope);
        controls.setTimeLimit(searchTimeLimit);
        return controls;
    }

    /**
     * Looks up one user under aaa.ldap.baseContext with aaa.ldap.baseFilter, substituting username
     * for {0}. Returns a two-element array: index 0 is the entry name relative to the base DN, and
     * index 1 is the value of the attribute named by aaa.ldap.ua.accountName, the only attribute
     * requested. Both stay null when nothing matches or the search call throws. When several
     * entries match, only the first is used.
     */
    public static String[] findUserDN(final String username, final LdapContext context,
            final Map<String, String> settings) {
        final String[] resultArray = new String[2];
        final String accountNameAttributeId = settings.get("aaa.ldap.ua.accountName");

        final SearchControls searchCtls = getSearchControls(settings, accountNameAttributeId);

        final String baseCtxDn = settings.get("aaa.ldap.baseContext");
        final String userSearchFilter = settings.get("aaa.ldap.baseFilter");

        final Object[] filterArgs = { username };
        NamingEnumeration<SearchResult> results = null;
        try {
            if (log.isTraceEnabled()) {
                log.trace(
                        "Attempting to find user DN for user {}, account name attribute:{}, baseDN:{}, filter:{}, username:{}, searchControls:{}",
                        username, accountNameAttributeId, baseCtxDn, userSearchFilter, username,
                        searchControlsToString(searchCtls));
            }

            results = context.search(baseCtxDn, userSearchFilter, filterArgs, searchCtls);
            if (results.hasMore()) {
                log.trace("Search succeeded.");
                SearchResult result = results.next();
                String dn = result.getName();
                resultArray[0] = dn;
                // Only the first value of a multi-valued account-name attribute is kept.
                resultArray[1] = result.getAttributes().get(accountNameAttributeId).get().toString();
                if (log.isTraceEnabled()) {
                    log.trace("Located user, dn:{}, accountName:{}", resultArray[0], resultArray[1]);
                }
            } else {
                log.trace("Failed to locate user {}, search returned no matches.", username);
            }
        } catch (Exception e) {
            // Passes debug=true, so a naming error here gets its headline at debug and not at
            // warn.
            logException(e, "Failed to find LDAP user DN for user " + username, true);
        } finally {
            closeEnumeration(results);
        }

        return resultArray;
    }

    /**
     * Builds an LdapUser from the entries that match username under aaa.ldap.baseContext. The
     * attributes requested are the configured default user attributes, then filterAttributes, then
     * the role attribute. Values of the role attribute become LdapGroups. Other attributes are
     * copied into fields through attributeNameMap, and those with no mapping are skipped. Returns
     * null when nothing matches or when an error occurs before any entry has been fully parsed.
     */
    public static final LdapUser getUser(String username, LdapContext context, Map<String, String> settings,
            String... filterAttributes) {
        // This call also fills attributeNameMap, which the parsing loop below relies on, so it
        // must stay ahead of the search.
        final String[] searchAttributes = addDefaultAttributeIdToSearchAttributes(settings, filterAttributes);

        final SearchControls searchCtls = getSearchControls(settings, searchAttributes);

        final String baseCtxDn = settings.get("aaa.ldap.baseContext");
        final String userSearchFilter = settings.get("aaa.ldap.baseFilter");

        final Object[] filterArgs = { username };
        LdapUser ldapUser = null;
        NamingEnumeration<SearchResult> results = null;

        try {

            if (log.isTraceEnabled()) {
                log.trace("Attempting to locate LDAP user {}, baseDN:{}, filter:{}, attributes:{}, searchControls:{}",
                        username, baseCtxDn, userSearchFilter, arrayToString(searchAttributes),
                        searchControlsToString(searchCtls));
            }
            results = context.search(baseCtxDn, userSearchFilter, filterArgs, searchCtls);
            log.trace("Search succeeded.");
            while (results.hasMore()) {
                log.trace("Parsing LDAP result.");
                SearchResult result = results.next();
                // create new object in case we get an exception,
                // and since search enumeration may contain multiple
                // entries but this implementation uses the last one
                // as result
                LdapUser ldapUserTmp = new LdapUser();
                Attributes attributes = result.getAttributes();
                NamingEnumeration<? extends Attribute> attributesEnumeration = attributes.getAll();
                while (attributesEnumeration.hasMoreElements()) {
                    Attribute attribute = attributesEnumeration.nextElement();
                    String attributeId = attribute.getID();
                    log.trace("Checking LDAP attribute {}", attributeId);

                    // An exact, case-sensitive match on the attribute id. The role attribute is
                    // checked before the field map, so it never becomes a plain field even if it
                    // is also mapped.
                    if (settings.get("aaa.ldap.roleAttributeId").equals(attributeId)) {
                        log.trace("Attribute {} matches group setting.", attributeId);
                        ldapUserTmp.setLdapGroups(getLdapGroups(attribute, context, settings));
                    } else {
                        String mappedField = attributeNameMap.get(attributeId);
                        if (mappedField != null) {
                            // Only the first value of a multi-valued mapped attribute is stored.
                            Serializable value = (Serializable) attribute.get();
                            ldapUserTmp.setField(mappedField, value);
                            log.trace("Attribute {} matches known field {}, value:{}", attributeId, mappedField, value);
                        } else {
                            log.trace("Ignoring attribute {}", attributeId);
                        }
                    }

                }
                // Assigned only after all of an entry's attributes have been parsed. An exception
                // midway therefore leaves ldapUser at the previous complete entry, or null; with
                // several matches the last complete entry wins.
                ldapUser = ldapUserTmp;
                if (log.isTraceEnabled()) {
                    log.trace("Constructed LDAP user: {}", ldapUser.toString());
                }
            }
        } catch (Exception e) {
            // When an earlier entry has already produced a user, the failure is logged only at
            // debug level and that user is still returned.
            if (ldapUser == null || log.isDebugEnabled()) {
                final String message = "Failed to get user : " + username;
                logException(e, message);
            }
        } finally {
            closeEnumeration(results);
        }

        return ldapUser;
    }

    /**
     * Treats every value of the role attribute as a group DN and pairs it with the simple name
     * parsed from its aaa.ldap.roleAttributeIdName component. Duplicates collapse and order is not
     * kept, because the values pass through a HashSet in getAllAttributeValues.
     */
    private static List<LdapGroup> getLdapGroups(Attribute attribute, LdapContext context, Map<String, String> settings)
            throws NamingException {
        Collection groupDNs = getAllAttributeValues(attribute);
        List<LdapGroup> groups = new ArrayList<LdapGroup>(groupDNs.size());
        for (Object group : groupDNs) {
            String groupName = (String) group;
            String simpleName = parseGroupName(groupName.toString(),
                    settings.get("aaa.ldap.roleAttributeIdName"));
            LdapGroup ldapGroup = new LdapGroup(simpleName, groupName);
            if (log.isTraceEnabled()) {
                log.trace("Constructed LDAP Group, simpleName:{}, groupName:{}", simpleName, groupName);
            }
            groups.add(ldapGroup);
        }
        return groups;
    }

    /**
     * Returns the default attributes, then the caller's, then aaa.ldap.roleAttributeId last.
     * Example: two defaults and one extra give a length of 4. Arrays.copyOf pads slots 2 and 3
     * with null, the loop fills slot 2, and the role attribute fills slot 3. A null varargs array
     * is treated as empty.
     */
    private static final String[] addDefaultAttributeIdToSearchAttributes(final Map<String, String> settings,
            String[] attributes) {
        if (attributes == null) {
            attributes = new String[0];
        }
        String defaultUserAttributes[] = getDefaultUserAttributes(settings);
        String[] searchAttributes = Arrays.copyOf(defaultUserAttributes,
                attributes.length + defaultUserAttributes.length + 1);
        int i = defaultUserAttributes.length;
        for (String attribute : attributes) {
            searchAttributes[i++] = attribute;
        }
        searchAttributes[i] = settings.get("aaa.ldap.roleAttributeId");
        return searchAttributes;
    }

    /**
     * Reads the comma-separated field names from aaa.ldap.userAttributes. Each is replaced by the
     * directory attribute id stored under aaa.ldap.ua.<name>, and the reverse mapping goes into
     * attributeNameMap. Example: 'firstName,lastName' with aaa.ldap.ua.firstName=givenName and
     * aaa.ldap.ua.lastName=sn returns [givenName, sn] and maps givenName to firstName. Names are
     * not trimmed, so a space after a comma becomes part of the key.
     */
    private static String[] getDefaultUserAttributes(Map<String, String> settings) {
        String[] userAttributes = settings.get("aaa.ldap.userAttributes").split(",");
        for (int i = 0; i < userAttributes.length; i++) {
            final String attribute = userAttributes[i];
            final String key = "aaa.ldap.ua." + attribute;
            final String value = settings.get(key);
            userAttributes[i] = value;
            // A field with no aaa.ldap.ua entry yields a null id, which ConcurrentHashMap rejects
            // with a NullPointerException.
            attributeNameMap.put(value, attribute);
        }
        return userAttributes;
    }

    /**
     * Tolerates null and never throws, so it can run in finally blocks without replacing an
     * exception that is already in flight.
     */
    public static final void closeContext(LdapContext context) {
        try {
            if (context != null) {
                context.close();
            }
        } catch (NamingException e) {
            log.error("Exception while closing LDAP context. ", e);
        }
    }

    /**
     * Collects every value of a possibly multi-valued attribute, cast to String, into a HashSet,
     * so duplicates are dropped and order is lost. The enumeration is closed even if reading fails
     * partway.
     */
    public static final Collection<String> getAllAttributeValues(Attribute attr) throws NamingException {
        Set<String> values = new HashSet<String>();
        NamingEnumeration ne = null;
        try {
            ne = attr.getAll();
            while (ne.hasMore()) {
                String value = (String) ne.next();
                values.add(value);
            }
        } finally {
            closeEnumeration(ne);
        }
        return values;
    }

    /**
     * Same contract as closeContext: ignores null, logs and swallows any close failure.
     */
    public static final void closeEnumeration(NamingEnumeration ne) {

        try {
            if (ne != null) {
                ne.close();
            }
        } catch (NamingException e) {
            log.error("Exception while closing NamingEnumeration: ", e);
        }
    }

    /**
     * When SecurityUtil.isLdapUser() is true, keeps only the branches for which
     * SecurityUtil.hasPermission(module, id) holds, in their original order. Otherwise the same
     * list instance is returned unfiltered.
     */
    public static final List<Integer> getFilteredBranches(String module, List<Integer> allBranches) {
        if (SecurityUtil.isLdapUser()) {
            List<Integer> filteredBranches = new ArrayList<Integer>();
            for (Integer branchId : allBranches) {
                if (SecurityUtil.hasPermission(module, branchId)) {
                    filteredBranches.add(branchId);
                }
            }
            return filteredBranches;
        } else {
            return allBranches;
        }
    }

    /**
     * Copies six identity and display fields from the LdapUser and attaches the four given sets;
     * no LDAP access happens here.
     */
    public static final Account transformToAccount(LdapUser user, Set<Integer> branchIds,
            Set<String> roles, Set<String> modules, Set<String> permissions) {
        Account account = new Account();
        account.setId(user.getId());
        account.setUserName(user.getUserName());
        account.setFirstName(user.getFirstName());
        account.setLastName(user.getLastName());
        account.setLocale(user.getLocale());
        account.setDirection(user.getDirection());
        account.setBranchIds(branchIds);
        account.setRoles(roles);
        account.setModules(modules);
        account.setPermissions(permissions);
        return account;
    }

    /**
     * Uses warn for the headline of a naming error.
     */
    private static void logException(final Exception e, final String message) {
        logException(e, message, false);
    }

    /**
     * A naming error gets a structured headline through logNamingException, at warn, or at debug
     * when debug is true. Any other exception gets only a one-line debug message. Every exception
     * is then logged again at debug with its stack trace.
     */
    private static void logException(final Exception e, final String message, final boolean debug) {
        if (e instanceof NamingException) {
            logNamingException((NamingException) e, message, debug);
        } else {
            log.debug(message + ", error=" + e.getMessage());
        }
        log.debug(message, e);
    }

    /**
     * Writes the headline at warn or debug. Then, only when debug logging is on, it writes one
     * debug line chosen by the exception type. Subclasses are tested inside their parent's branch,
     * as with LinkLoopException under LinkException and the authentication errors under
     * NamingSecurityException. A new check for a subclass placed after its parent's branch would
     * never be reached.
     */
    protected static void logNamingException(final NamingException exception, final String message,
            final boolean debug) {
        if (debug) {
            log.debug("LDAP error: " + message);
        } else {
            log.warn("LDAP error: " + message);
        }

        // The detail string is built only when debug is enabled, so no formatting work is done
        // otherwise.
        if (exception != null && log.isDebugEnabled()) {
            final String genericExceptionInformation = getGenericExceptionInformation(exception);

            if (exception instanceof CannotProceedException) {
                CannotProceedException cpe = (CannotProceedException) exception;
                final String altName = getStringFromName(cpe.getAltName());
                final String remainingNewName = getStringFromName(cpe.getRemainingNewName());
                log.debug(
                        "Unable to proceed navigating the LDAP tree, altName={}, remainingNewName={}, generic information={}",
                        new Object[] { altName, remainingNewName, genericExceptionInformation });
            } else if (exception instanceof CommunicationException) {
                log.debug(
                        "Communication error when attempting to communicate with the LDAP server, error information={}",
                        genericExceptionInformation);
            } else if (exception instanceof ConfigurationException) {
                log.debug("Configuration towards LDAP server is incorrect, error information={}",
                        genericExceptionInformation);
            } else if (exception instanceof ContextNotEmptyException) {
                log.debug("Attempted to destroy a context that was not empty, error information={}",
                        genericExceptionInformation);
            } else if (exception instanceof InsufficientResourcesException) {
                log.debug("Insufficient resources to perform LDAP operation, error information={}",
                        genericExceptionInformation);
            } else if (exception instanceof InterruptedNamingException) {
                log.debug("LDAP search was interrupted, error information={}", genericExceptionInformation);
            } else if (exception instanceof InvalidNameException) {
                log.debug("LDAP search encountered an invalid name, error information={}", genericExceptionInformation);
            } else if (exception instanceof InvalidSearchControlsException) {
                log.debug("Search controls for LDAP search is invalid, error information={}",
                        genericExceptionInformation);
            } else if (exception instanceof InvalidSearchFilterException) {
                log.debug("Search filter for LDAP search is invalid, error information={}",
                        genericExceptionInformation);
            } else if (exception instanceof LimitExceededException) {
                log.debug("A limit was exceeded when performing ldap search, error information={}",
                        genericExceptionInformation);
            } else if (exception instanceof LinkException) {
                // LinkException's subclasses change only the message text; the link fields are
                // read the same way for all three cases.
                LinkException le = (LinkException) exception;
                String errorMessage = "A problem was encountered when resolving a link, "
                        + "resolved name={}, remaining name={}, link error explanation={}, error information={}";
                if (exception instanceof LinkLoopException) {
                    errorMessage = "A loop, or limit on max number of links, was encountered when resolving links "
                            + "during LDAP search, resolved name={}, remaining name={}, link error explanation={}, error information={}";
                } else if (exception instanceof MalformedLinkException) {
                    errorMessage = "A malformed link was encountered when performing an LDAP search, "
                            + "resolved name={}, remaining name={}, link error explanation={}, error information={}";
                }
                final String resolvedName = getStringFromName(le.getLinkResolvedName());
                final String remainingName = getStringFromName(le.getLinkRemainingName());
                final String linkExplanation = le.getLinkExplanation();
                log.debug(errorMessage,
                        new Object[] { resolvedName, remainingName, linkExplanation, genericExceptionInformation });
            } else if (exception instanceof NameAlreadyBoundException) {
                log.debug(
                        "A problem with a name that was already bound was encountered during LDAP search, error information={}",
                        genericExceptionInformation);
            } else if (exception instanceof NameNotFoundException) {
                log.debug("An object with the specified name was not found, error information={}",
                        genericExceptionInformation);
            } else if (exception instanceof NamingSecurityException) {
                String errorMessage = "A security exception was encountered when performing an LDAP search, error information={}";
                // Written fully qualified because the imported AuthenticationException is this
                // project's own class.
                if (exception instanceof javax.naming.AuthenticationException) {
                    errorMessage = "Unable to authenticate towards the LDAP server, error information={}";
                } else if (exception instanceof AuthenticationNotSupportedException) {
                    errorMessage = "The attempted authentication mechanism was not supported by the LDAP server, error information={}";
                } else if (exception instanceof NoPermissionException) {
                    errorMessage = "Insufficient permissions when reading data from LDAP server, error information={}";
                }
                log.debug(errorMessage, genericExceptionInformation);
            } else if (exception instanceof NoInitialContextException) {
                log.debug(
                        "Unable to create an initial context implementation for communicating towards LDAP, error information={}",
                        genericExceptionInformation);
            } else if (exception instanceof NoSuchAttributeException) {
                log.debug("The requested attribute does not exist in LDAP, error information={}",
                        genericExceptionInformation);
            } else if (exception instanceof NotContextException) {
                log.debug(
                        "Unable to continue context resolution since the resolved object is not of the proper type, error information={}",
                        genericExceptionInformation);
            } else if (exception instanceof OperationNotSupportedException) {
                log.debug("The attempted operation is not supported, error information={}", genericExceptionInformation);
            } else if (exception instanceof PartialResultException) {
                log.debug(
                        "A partial result was retrieved from LDAP, not all data is present, error information={}",
                        genericExceptionInformation);
            } else if (exception instanceof ReferralException) {
                ReferralException re = (ReferralException) exception;
                // Referral info is the provider's object for the referral that was not followed,
                // logged through its toString.
                final Object referralInfo = re.getReferralInfo();
                log.debug("Unable to follow LDAP referral, referral information={}, error information={}",
                        referralInfo, genericExceptionInformation);
            } else if (exception instanceof ServiceUnavailableException) {
                log.debug("LDAP service is unavailable, error information={}", genericExceptionInformation);
            } else {
                log.debug("An unidentified LDAP error occurred. Error: {}", exception.getMessage());
            }

        } else {
            log.debug("An LDAP error occurred. Exception is null.");
        }

    }

    /**
     * Produces text such as
     * {resolvedName=[dc=corp],remainingName=[null],resolvedObject=[null],explanation=[...],exception
     * class=javax.naming.NameNotFoundException}. A null or empty name prints as null, because
     * getStringFromName returns null and StringBuilder appends it as that word.
     */
    private static String getGenericExceptionInformation(NamingException exception) {
        final StringBuilder builder = new StringBuilder(100);
        final Name resolvedName = exception.getResolvedName();
        final Object resolvedObject = exception.getResolvedObj();
        final Name remainingName = exception.getRemainingName();
        final String explanation = exception.getExplanation();

        builder.append("{resolvedName=[");
        builder.append(getStringFromName(resolvedName));
        builder.append("],remainingName=[");
        builder.append(getStringFromName(remainingName));
        builder.append("],resolvedObject=[");
        if (resolvedObject != null) {
            builder.append(resolvedObject.toString());
        } else {
            builder.append("null");
        }
        builder.append("],explanation=[");
        if (explanation != null) {
            builder.append(explanation);
        } else {
            builder.append("null");
        }
        builder.append("],exception class=");
        builder.append(exception.getClass().getCanonicalName());
        builder.append("}");
        return builder.toString();
    }

    /**
     * An LdapName already renders as a DN string, while other Name types are joined with commas.
     * An empty component adds no comma before itself: for example parts a, '', b give 'a,b'. A
     * null or empty name returns null.
     */
    private static String getStringFromName(Name resolvedName) {
        if (resolvedName != null && !resolvedName.isEmpty()) {
            if (resolvedName instanceof LdapName) {
                return resolvedName.toString();
            } else {
                final Enumeration<String> portions = resolvedName.getAll();
                if (portions != null && portions.hasMoreElements()) {
                    final StringBuilder builder = new StringBuilder(100);
                    while (portions.hasMoreElements()) {
                        final String portion = portions.nextElement();
                        if (portion != null && !portion.isEmpty() && builder.length() > 0) {
                            builder.append(",");
                        }
                        builder.append(portion);

                    }
                    return builder.toString();
                }
            }
        }
        return null;
    }

    /**
     * Formats the scope number, time limit and requested attributes for trace logging only.
     */
    private static String searchControlsToString(SearchControls searchControls) {
        final StringBuilder builder = new StringBuilder();
        builder.append("{searchScope=");
        builder.append(searchControls.getSearchScope());
        builder.append(",timeLimit=");
        builder.append(searchControls.getTimeLimit());
        builder.append(",attributes=");
        final String[] attributes = searchControls.getReturningAttributes();
        builder.append(arrayToString(attributes));
        builder.append("}");
        return builder.toString();
    }

    /**
     * Joins with commas and no spaces; null or empty input gives an empty string.
     */
    private static String arrayToString(final String[] attributes) {
        final StringBuilder builder = new StringBuilder();
        if (attributes != null && attributes.length != 0) {
            boolean first = true;
            for (final String attribute : attributes) {
                if (!first) {
                    builder.append(",");
                }
                builder.append(attribute);
                first = false;
            }
        }
        return builder.toString();
    }

    /**
     * Copies the environment and removes SECURITY_CREDENTIALS, so trace logging of the connection
     * settings does not write the password. The live env that is passed to InitialLdapContext is
     * left unchanged.
     */
    private static Hashtable<String, String> filterContextConfiguration(Hashtable<String, String> env) {
        final Hashtable<String, String> newEnv = new Hashtable<String, String>();
        newEnv.putAll(env);

        newEnv.remove(Context.SECURITY_CREDENTIALS);
        return newEnv;
    }
}
