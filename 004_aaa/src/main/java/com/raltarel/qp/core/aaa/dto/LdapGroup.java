/*
 * Plain holder for an LDAP group's name and distinguished name, with a toString that prints both.
 * It does not override equals or hashCode, so instances compare by identity.
 */
package com.raltarel.qp.core.aaa.dto;

/**
 * Value object which holds all relevant info about LDAP group
 *
 */
public class LdapGroup {
    private String name;
    private String DN;

    public LdapGroup() {

    }

    public LdapGroup(String name, String DN) {
        this.name = name;
        this.DN = DN;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDN() {
        return DN;
    }

    public void setDN(String DN) {
        this.DN = DN;
    }

    @Override
    public String toString() {
        return "LdapGroup{" +
                "name='" + name + '\'' +
                ", DN='" + DN + '\'' +
                '}';
    }
}
