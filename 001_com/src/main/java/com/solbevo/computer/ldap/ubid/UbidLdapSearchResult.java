package com.solbevo.computer.ldap.ubid;

import com.solbevo.computer.ldap.AttributeDef;
import com.solbevo.computer.ldap.LdapSearchResult;
import com.solbevo.computer.ldap.LdapSearchResultEntry;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * Search results converted from UnboundID entries. Attributes named in AttributeDef are stored
 * under the constant's name (so getAttribute finds them), binary ones as bytes; others keep the
 * name the server gave.
 */
public class UbidLdapSearchResult extends LdapSearchResult {

    void add(Entry entry) {
        addEntry(toResultEntry(entry));
    }

    static LdapSearchResultEntry toResultEntry(Entry entry) {
        LdapSearchResultEntry result = new LdapSearchResultEntry(entry.getDN());
        for (Attribute attr : entry.getAttributes()) {
            AttributeDef def = find(attr.getBaseName());
            String key = def != null ? def.name() : attr.getName();
            if (AttributeDef.isBinary(key)) {
                result.addAttribute(key, attr.getValueByteArrays());
            } else {
                result.addAttribute(key, attr.getValues());
            }
        }
        return result;
    }

    private static AttributeDef find(String ldapName) {
        for (AttributeDef def : AttributeDef.values()) {
            if (def.getAttributeName().equalsIgnoreCase(ldapName)) {
                return def;
            }
        }
        return null;
    }
}
