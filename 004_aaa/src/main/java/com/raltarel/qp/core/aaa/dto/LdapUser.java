/*
 * User subtype filled from LDAP attribute values. setField routes the known attribute names into
 * the inherited User fields and stores any other name in a map, next to the user's list of groups.
 * The id is computed from the user name, not stored.
 */
package com.raltarel.qp.core.aaa.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import com.raltarel.qp.core.aaa.constants.AAAConstants;
import com.raltarel.qp.core.aaa.constants.UserApplicationConstants;

/**
 * Extends {@link User} and holds more data which can be
 * loaded or saved in the LDAP system.
 *
 */
public class LdapUser extends User implements Serializable {
    private List<LdapGroup> ldapGroups;
    private HashMap<String, Serializable> fields;

    /**
     * Computed on each call: the user name's String.hashCode, or -1 with no name, e.g. the name
     * "a" gives 97. Two names with equal hash codes yield the same id.
     */
    @Override
    public Integer getId() {
        return this.getUserName() != null ? this.getUserName().hashCode() : -1;
    }

    /**
     * fields stays null until setField or setFields is called, so this returns null before then.
     */
    public Serializable getField(String name) {
        if(fields == null) {
            return null;
        }
        else {
            return fields.get(name);
        }
    }

    public void setField(String name, Serializable value) {
        // The map is created before the switch, so even a call with a known attribute name leaves
        // fields non-null.
        if(fields == null) {
            fields = new HashMap<String, Serializable>();
        }

        //TODO: Need to implement this in other way
        switch (name) {
            case UserApplicationConstants.USER_ATTR_ACCOUNT_NAME:
                super.setUserName((String) value);
                break;
            case UserApplicationConstants.USER_ATTR_FIRST_NAME:
                super.setFirstName((String) value);
                break;
            case UserApplicationConstants.USER_ATTR_LAST_NAME:
                super.setLastName((String) value);
                break;
            case UserApplicationConstants.USER_ATTR_LOCALE:
                super.setLocale((String) value);
                break;
            case UserApplicationConstants.USER_ATTR_RTL:
                // Only text equal to "true", ignoring case, gives RTL; anything else, such as
                // "yes" or "1", gives LTR. A null value throws NullPointerException.
                Boolean rtl = Boolean.parseBoolean(value.toString());
                super.setDirection(rtl ? AAAConstants.RTL_IDENTIFIER : AAAConstants.LTR_IDENTIFIER);
                break;
            default:
                fields.put(name, value);
        }
    }

    public HashMap<String, Serializable> getFields() {
        return fields;
    }

    public void setFields(HashMap<String, Serializable> fields) {
        this.fields = fields;
    }

    public List<LdapGroup> getLdapGroups() {
        return ldapGroups;
    }

    public void setLdapGroups(List<LdapGroup> ldapGroups) {
        this.ldapGroups = ldapGroups;
    }

    /**
     * Reports the computed id, so it prints -1 when the user name is null.
     */
    @Override
    public String toString() {
        return "LdapUser={" +
                "id=" + getId() +
                ", userName='" + getUserName() + '\'' +
                ", firstName='" + getFirstName() + '\'' +
                ", lastName='" + getLastName() + '\'' +
                ", locale='" + getLocale() + '\'' +
                ", direction='" + getDirection() + '\'' +
                ", ldapGroups=" + ldapGroups +
                ", fields=" + fields +
                '}';
    }
}
