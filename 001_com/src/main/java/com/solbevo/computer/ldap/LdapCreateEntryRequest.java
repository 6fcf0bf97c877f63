/*
 * Collects attributes for a new entry at a fixed DN, with text and binary overloads per attribute.
 */
package com.solbevo.computer.ldap;

public abstract class LdapCreateEntryRequest extends LdapEntry {
    protected LdapCreateEntryRequest(String dn) {
        super(dn);
    }

    public abstract void addAttribute(AttributeDef attribute, String... values);

    public abstract void addAttribute(AttributeDef attribute, byte[]... values);
}
