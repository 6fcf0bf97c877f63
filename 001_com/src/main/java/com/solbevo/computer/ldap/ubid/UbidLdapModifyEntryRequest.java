/*
 * Turns the abstract modify calls into UnboundID Modification objects appended in call order,
 * which getModifications hands to a caller in the same package. Replace, add and delete calls map
 * to REPLACE, ADD and DELETE, and addAttribute and addAttributeValues produce the same ADD
 * modification. deleteAttribute sends DELETE with no values, which removes the whole attribute,
 * while deleteAttributeValues removes only the values listed.
 */
package com.solbevo.computer.ldap.ubid;

import com.solbevo.computer.ldap.AttributeDef;
import com.solbevo.computer.ldap.LdapModifyEntryRequest;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes to an entry, as UnboundID modifications in the order given.
 */
public class UbidLdapModifyEntryRequest extends LdapModifyEntryRequest {

    /**
     * Order is kept because LDAP applies the modifications of one request in sequence, so REPLACE
     * then ADD gives a different entry than ADD then REPLACE.
     */
    private final List<Modification> modifications = new ArrayList<>();

    UbidLdapModifyEntryRequest(String dn) {
        super(dn);
    }

    private void add(ModificationType type, AttributeDef attribute, String... values) {
        modifications.add(new Modification(type, attribute.getAttributeName(), values));
    }

    private void add(ModificationType type, AttributeDef attribute, byte[]... values) {
        modifications.add(new Modification(type, attribute.getAttributeName(), values));
    }

    @Override
    public void replaceAttribute(AttributeDef attribute, String... values) {
        // In LDAP a REPLACE with no values removes the attribute, so an empty values array deletes
        // it.
        add(ModificationType.REPLACE, attribute, values);
    }

    @Override
    public void replaceAttribute(AttributeDef attribute, byte[]... values) {
        add(ModificationType.REPLACE, attribute, values);
    }

    /**
     * Adding an attribute and adding values to it are the same LDAP operation.
     */
    @Override
    public void addAttribute(AttributeDef attribute, String... values) {
        add(ModificationType.ADD, attribute, values);
    }

    @Override
    public void addAttribute(AttributeDef attribute, byte[]... values) {
        add(ModificationType.ADD, attribute, values);
    }

    @Override
    public void deleteAttribute(AttributeDef attribute) {
        // A DELETE that names no values removes every value of the attribute.
        modifications.add(new Modification(ModificationType.DELETE, attribute.getAttributeName()));
    }

    @Override
    public void addAttributeValues(AttributeDef attribute, String... values) {
        // Produces exactly the same ADD modification as addAttribute.
        add(ModificationType.ADD, attribute, values);
    }

    @Override
    public void addAttributeValues(AttributeDef attribute, byte[]... values) {
        add(ModificationType.ADD, attribute, values);
    }

    @Override
    public void deleteAttributeValues(AttributeDef attribute, String... values) {
        // A DELETE with values removes only those values and leaves the others on the attribute.
        add(ModificationType.DELETE, attribute, values);
    }

    @Override
    public void deleteAttributeValues(AttributeDef attribute, byte[]... values) {
        add(ModificationType.DELETE, attribute, values);
    }

    /**
     * Returns the field itself, not a copy.
     */
    List<Modification> getModifications() {
        return modifications;
    }
}
