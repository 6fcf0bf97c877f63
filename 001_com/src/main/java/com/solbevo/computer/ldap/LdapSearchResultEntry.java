/*
 * One search hit: a DN plus attribute values keyed by name. Each value is stored as text or as
 * bytes, depending on which addAttribute overload filled it.
 */
package com.solbevo.computer.ldap;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

public class LdapSearchResultEntry extends LdapEntry {
    private final Map<String, LdapAttributeValue> attributes = new HashMap<>();

    public LdapSearchResultEntry(String dn) {
        super(dn);
    }

    public void addAttribute(String attrName, String... values) {
        // put replaces any earlier value under the same name, so adding an attribute twice keeps
        // only the last call's values.
        attributes.put(attrName, new LdapAttributeValue.StringValue(values));
    }

    public void addAttribute(String attrName, byte[]... values) {
        attributes.put(attrName, new LdapAttributeValue.BinaryValue(values));
    }

    public LdapAttributeValue getAttribute(AttributeDef attrDef) {
        // Looks up by the constant's name() with exact case, and returns null when that attribute
        // was never added.
        return attributes.get(attrDef.name());
    }

    public Map<String, LdapAttributeValue> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("dn: " + this.getDn() + "\n");
        // Iterates a HashMap, so attribute order in the output is unspecified.
        for (final Map.Entry<String, LdapAttributeValue> attr : this.attributes.entrySet()) {
            final String attrName = attr.getKey();
            final LdapAttributeValue value = attr.getValue();
            if (value instanceof LdapAttributeValue.StringValue) {
                for (String v : value.getValues()) {
                    builder.append(attrName + ": " + v + "\n");
                }
            } else {
                for (byte[] v : value.getBinaryValues()) {
                    // Bytes are hex-encoded; for example {0x0a, 0xff} prints as 0aff.
                    builder.append(attrName + ": " + Hex.encodeHexString(v) + "\n");
                }
            }
        }

        return builder.toString();
    }
}
