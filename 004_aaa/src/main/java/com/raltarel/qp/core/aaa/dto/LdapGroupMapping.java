/*
 * Mutable holder tying an LDAP group name to a mapping string of one of two kinds, DOMAIN_ACTION
 * or TARGET.
 */
package com.raltarel.qp.core.aaa.dto;

/**
 * Class that holds data about mapping between LdapGroup and certain item
 *
 */
public class LdapGroupMapping {
    public enum LdapGroupMappingType {DOMAIN_ACTION, TARGET};
    private String ldapGroup;
    private LdapGroupMappingType mappingType;
    private String mapping;

    public LdapGroupMapping() {

    }

    public LdapGroupMapping(String ldapGroup, LdapGroupMappingType mappingType, String mapping) {
        this.ldapGroup = ldapGroup;
        this.mapping = mapping;
        this.mappingType = mappingType;
    }

    public String getLdapGroup() {
        return ldapGroup;
    }

    public void setLdapGroup(String ldapGroup) {
        this.ldapGroup = ldapGroup;
    }

    public LdapGroupMappingType getMappingType() {
        return mappingType;
    }

    public void setMappingType(LdapGroupMappingType mappingType) {
        this.mappingType = mappingType;
    }

    public String getMapping() {
        return mapping;
    }

    public void setMapping(String mapping) {
        this.mapping = mapping;
    }

    /**
     * Equality uses only ldapGroup, so two mappings for the same group with a different type or
     * mapping are equal; in a HashSet the second add is rejected. Two null groups are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means an instance of a subclass never equals a plain
        // LdapGroupMapping.
        if (o == null || getClass() != o.getClass()) return false;

        LdapGroupMapping that = (LdapGroupMapping) o;

        if (ldapGroup != null ? !ldapGroup.equals(that.ldapGroup) : that.ldapGroup != null) return false;

        return true;
    }

    /**
     * Hashes only ldapGroup to stay consistent with equals; a null group hashes to 0.
     */
    @Override
    public int hashCode() {
        return ldapGroup != null ? ldapGroup.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "LdapGroupMapping{" +
                "ldapGroup='" + ldapGroup + '\'' +
                ", mappingType=" + mappingType +
                ", mapping='" + mapping + '\'' +
                '}';
    }
}
