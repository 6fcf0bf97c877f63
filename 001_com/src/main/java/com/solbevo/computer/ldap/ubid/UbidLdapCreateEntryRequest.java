/*
 * Collects the attributes of a new entry as UnboundID Attribute objects in call order, which a
 * caller in the same package reads through getAttributes to build the add. Each addAttribute call
 * appends a new Attribute, so two calls for the same attribute give two list items rather than one
 * merged attribute.
 */
package com.solbevo.computer.ldap.ubid;

import com.solbevo.computer.ldap.AttributeDef;
import com.solbevo.computer.ldap.LdapCreateEntryRequest;

import com.unboundid.ldap.sdk.Attribute;

import java.util.ArrayList;
import java.util.List;

/**
 * The attributes of an entry to add, as UnboundID attributes.
 */
public class UbidLdapCreateEntryRequest extends LdapCreateEntryRequest {

    private final List<Attribute> attributes = new ArrayList<>();

    UbidLdapCreateEntryRequest(String dn) {
        super(dn);
    }

    @Override
    public void addAttribute(AttributeDef attribute, String... values) {
        attributes.add(new Attribute(attribute.getAttributeName(), values));
    }

    @Override
    public void addAttribute(AttributeDef attribute, byte[]... values) {
        attributes.add(new Attribute(attribute.getAttributeName(), values));
    }

    /**
     * Returns the field itself, so changes by the caller show up in this request.
     */
    List<Attribute> getAttributes() {
        return attributes;
    }
}
