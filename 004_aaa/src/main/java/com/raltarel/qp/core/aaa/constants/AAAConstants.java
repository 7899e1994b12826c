/*
 * Shared keys and fixed values for the AAA module: configuration parameter names grouped by dotted
 * prefix (LDAP, SSO with SPNEGO, user rules, session expiry), short session parameter names, text
 * direction markers, and the anonymous user's id and name. As interface fields they are all
 * implicitly public, static and final.
 */
package com.raltarel.qp.core.aaa.constants;

public interface AAAConstants {

    /**
     * Every AAA_LDAP_* key below begins with this prefix, including the aaa.ldap.ua.* user
     * attribute keys.
     */
    String AAA_LDAP_PREFIX = "aaa.ldap.";
    String AAA_LDAP_BASE_CONTEXT = "aaa.ldap.baseContext";
    String AAA_LDAP_BASE_FILTER = "aaa.ldap.baseFilter";
    String AAA_LDAP_BIND_CREDENTIAL = "aaa.ldap.bindCredential";
    String AAA_LDAP_BIND_DN = "aaa.ldap.bindDn";
    String AAA_LDAP_ENABLED = "aaa.ldap.enabled";
    String AAA_LDAP_RECURSION = "aaa.ldap.recursion";
    String AAA_LDAP_ROLE_ATTRIBUTE_ID = "aaa.ldap.roleAttributeId";
    String AAA_LDAP_ROLE_ATTRIBUTE_ID_NAME = "aaa.ldap.roleAttributeIdName";
    String AAA_LDAP_ROLE_ATTRIBUTE_IS_DN = "aaa.ldap.roleAttributeIsDn";
    String AAA_LDAP_ROLE_CONTEXT_DN = "aaa.ldap.roleContextDn";
    String AAA_LDAP_ROLE_FILTER = "aaa.ldap.roleFilter";
    String AAA_LDAP_ROLE_SEARCH_FILTER = "aaa.ldap.roleSearchFilter";
    String AAA_LDAP_SEARCH_SCOPE = "aaa.ldap.searchScope";
    String AAA_LDAP_SEARCH_TIME_LIMIT = "aaa.ldap.searchTimeLimit";
    String AAA_LDAP_SECURITY_PROTOCOL = "aaa.ldap.securityProtocol";
    /**
     * These keys join UserApplicationConstants.APPLICATION_AAA_GROUP_LDAP_USER_ATTRIBUTE, a dot
     * and a USER_ATTR_* name, e.g. "aaa.ldap.ua" + "." + "firstName" gives
     * "aaa.ldap.ua.firstName".
     */
    String AAA_LDAP_UA_ACCOUNT_NAME = "aaa.ldap.ua.accountName";
    String AAA_LDAP_UA_LASTNAME = "aaa.ldap.ua.lastName";
    String AAA_LDAP_UA_FIRSTNAME = "aaa.ldap.ua.firstName";
    String AAA_LDAP_UA_LOCALE = "aaa.ldap.ua.locale";
    String AAA_LDAP_UA_LOGIN_CODE = "aaa.ldap.ua.loginCode";
    String AAA_LDAP_UA_RTL = "aaa.ldap.ua.rtl";
    String AAA_LDAP_URLS = "aaa.ldap.urls";
    String AAA_LDAP_USER_ATTRIBUTES = "aaa.ldap.userAttributes";
    String AAA_LDAP_SECURITY_AUTHENTICATION = "aaa.ldap.securityAuthentication";
    String AAA_LDAP_REFERRAL = "aaa.ldap.referral";

    /**
     * Every SSO key starts with "aaa.sso."; all but the first sit under the longer
     * "aaa.sso.spnego." prefix.
     */
    String AAA_SSO_ENABLED = "aaa.sso.enabled";
    String AAA_SSO_SPNEGO_ALLOW_BASIC = "aaa.sso.spnego.allow.basic";
    String AAA_SSO_SPNEGO_ALLOW_DELEGATION = "aaa.sso.spnego.allow.delegation";
    String AAA_SSO_SPNEGO_ALLOW_LOCALHOST = "aaa.sso.spnego.allow.localhost";
    String AAA_SSO_SPNEGO_ALLOW_UNSECURE_BASIC = "aaa.sso.spnego.allow.unsecure.basic";
    String AAA_SSO_SPNEGO_LOGGER_LEVEL = "aaa.sso.spnego.logger.level";
    String AAA_SSO_SPNEGO_LOGIN_CLIENT_MODULE = "aaa.sso.spnego.login.client.module";
    String AAA_SSO_SPNEGO_LOGIN_SERVER_MODULE = "aaa.sso.spnego.login.server.module";
    String AAA_SSO_SPNEGO_PREAUTH_PASSWORD = "aaa.sso.spnego.preauth.password";
    String AAA_SSO_SPNEGO_PREAUTH_USERNAME = "aaa.sso.spnego.preauth.username";
    String AAA_SSO_SPNEGO_PROMPT_NTLM = "aaa.sso.spnego.prompt.ntlm";

    /**
     * Keys for user rules: login code bounds, retry limit and regex-named validation patterns for
     * passwords and user names.
     */
    String AAA_USER_LOGIN_CODE_MAX = "aaa.user.loginCodeMax";
    String AAA_USER_LOGIN_CODE_MIN = "aaa.user.loginCodeMin";
    String AAA_USER_MAX_LOGIN_RETRIES = "aaa.user.maxLoginRetries";
    String AAA_USER_PASSWORD_VALIDATION_PATTERN = "aaa.user.passwordValidationPattern";
    String AAA_USER_USERNAME_VALIDATION_PATTERN = "aaa.user.usernameValidationPattern";

    //Known user ids
	int ANONYMOUS_USER_ID = 0;
	
	//Known user names
	String ANONYMOUS_USER = "anonymous";
	
	/**
	 * Session parameter names are lowercase short keys and differ from the uppercase direction
	 * values RTL_IDENTIFIER and LTR_IDENTIFIER below.
	 */
	String SESSION_PRM_RTL = "rtl";
	String SESSION_PRM_LTR = "ltr";
	String SESSION_PRM_FIRST_NAME = "fn";
	String SESSION_PRM_LAST_NAME = "ln";
	String SESSION_PRM_LOCALE = "lc";
	String SESSION_PRM_UNIT_ID = "uid";
	String SESSION_PRM_APPLICATION = "app";
	String SESSION_PRM_USER_ID = "userid";
	
	/**
	 * LdapUser.setField stores one of these two values as the user's direction, chosen from the
	 * "rtl" attribute.
	 */
	String RTL_IDENTIFIER = "RTL";
	String LTR_IDENTIFIER = "LTR";
	
    /**
     * A boxed Integer, unlike the other value constants, paired with the
     * AAA_SESSION_EXPIRE_HTTP_TIMEOUT key; the number carries no unit here.
     */
    Integer DEFAULT_SESSION_EXPIRE_HTTP_TIMEOUT = 30;
    String AGENT_HTTP_PORT = "agent.http.port";
	String AAA_SESSION_EXPIRE_HTTP_PORT = "aaa.session-expire.http.port";
	String AAA_SESSION_EXPIRE_HTTP_TIMEOUT = "aaa.session-expire.http.timeout";

    /**
     * A session attribute to indicate that user that has started the session
     * is an LDAP principal.
     */
    String IS_LDAP_PRINCIPAL = "IS_LDAP_PRINCIPAL";
}
