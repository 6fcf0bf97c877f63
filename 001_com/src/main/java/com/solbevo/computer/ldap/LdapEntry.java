/*
 * Base for every directory entry type, holding a DN fixed at construction.
 */
package com.solbevo.computer.ldap;

public abstract class LdapEntry {
    private final String dn;

    protected LdapEntry(String dn) {
        this.dn = dn;
    }

    public String getDn() {
        return dn;
    }
}
