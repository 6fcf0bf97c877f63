/*
 * Accumulates changes to an existing entry at one DN. The changes cover replacing, adding and
 * deleting whole attributes, and adding or deleting individual values. Every change kind comes in
 * String and byte[] forms, matching the split between text and binary attributes in AttributeDef.
 */
package com.solbevo.computer.ldap;

public abstract class LdapModifyEntryRequest extends LdapEntry {
    protected LdapModifyEntryRequest(String dn) {
        super(dn);
    }

    public abstract void replaceAttribute(AttributeDef attribute, String... values);

    public abstract void replaceAttribute(AttributeDef attribute, byte[]... values);

    public abstract void addAttribute(AttributeDef attribute, String... values);

    public abstract void addAttribute(AttributeDef attribute, byte[]... values);

    public abstract void deleteAttribute(AttributeDef attribute);

    public abstract void addAttributeValues(AttributeDef attribute, String... values);

    public abstract void addAttributeValues(AttributeDef attribute, byte[]... values);

    public abstract void deleteAttributeValues(AttributeDef attribute, String... values);

    public abstract void deleteAttributeValues(AttributeDef attribute, byte[]... values);
}
