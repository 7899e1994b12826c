/*
 * Names of the aaa application and its parameter groups, attribute names used within the
 * aaa.ldap.ua group, an LDAP group update event name and two SPNEGO configuration parameter keys.
 * Each group name extends its parent with a dot.
 */
package com.raltarel.qp.core.aaa.constants;

/**
 * This class contains constants to work with this module via application parameters.
 *
 */
public class UserApplicationConstants {
    public final static String APPLICATION_AAA = "aaa";
    public final static String APPLICATION_AAA_GROUP_LDAP = "aaa.ldap";
    public final static String APPLICATION_AAA_GROUP_LDAP_USER_ATTRIBUTE = "aaa.ldap.ua";
    public final static String APPLICATION_AAA_GROUP_SSO = "aaa.sso";

    //Attribute values for aaa.ldap.ua group
    public final static String USER_ATTR_ACCOUNT_NAME = "accountName";
    /**
     * These attribute names are the case labels in LdapUser.setField, which routes five of them
     * (all but loginCode) into User fields instead of its field map.
     */
    public final static String USER_ATTR_FIRST_NAME = "firstName";
    public final static String USER_ATTR_LAST_NAME = "lastName";
    public final static String USER_ATTR_LOCALE = "locale";
    public final static String USER_ATTR_RTL = "rtl";
    public final static String USER_ATTR_LOGIN_CODE = "loginCode";

    //Events
    public final static String EVT_LDAP_GROUP_UPDATE = "LDAP_GROUP_UPDATE";

    //Application Parameter values
    public final static String APP_PARAM_AAA_SSO_KRB5_CONF = "aaa.sso.spnego.krb5.conf";
    public final static String APP_PARAM_AAA_SSO_LOGIN_CONF = "aaa.sso.spnego.login.conf";
}
